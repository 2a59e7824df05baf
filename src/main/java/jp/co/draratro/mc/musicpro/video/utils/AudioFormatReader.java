/*
 * Finds the sample rate that a file's first audio track decodes to by briefly running a decoder on
 * it. The returned format starts with the export sample rate and channel count, and only the
 * sample rate is replaced once the decoder reports its output format. One task feeds the decoder
 * from the extractor and another drains its output, while a third opens the wait if both end
 * without a format change. After that the pool is shut down, the caller waits for both tasks to
 * finish, and the codec and extractor are released.
 */
package jp.co.draratro.mc.musicpro.video.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.errors.ProcessingException;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NamedThreadFactory;
import jp.co.draratro.mc.musicpro.video.export.AudioFormatFactory;
import jp.co.draratro.mc.musicpro.video.export.MediaCodecUtil;
import jp.co.draratro.mc.musicpro.video.player.inputsource.EncodedOutputReaderTask;
import jp.co.draratro.mc.musicpro.video.player.inputsource.FillInputBufferTask;

public class AudioFormatReader {

    public static MediaFormat readAudioFormat(@NonNull String inputFile) {
        // Two threads for three tasks, so the watcher submitted last starts only after one of the
        // decode tasks has finished and freed a thread.
        ExecutorService executorService = Executors.newFixedThreadPool(
                2, new NamedThreadFactory(AudioFormatReader.class)
        );
        boolean isInterrupted = false;

        MediaFormat finalGlobalFormat = new MediaFormat();
        finalGlobalFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AudioFormatFactory.SAMPLE_RATE);
        finalGlobalFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AudioFormatFactory.CHANNEL_COUNT);

        // Without an extractor the preset format is returned unchanged. Without a decoder the
        // extractor is still released below.
        MediaExtractor mediaExtractor = MediaCodecUtil.createExtractor(inputFile);

        if (mediaExtractor != null) {
            MediaCodec mediaCodec = null;

            try {
                mediaCodec = MediaCodecUtil.createDecoderForFirstAudioTrack(mediaExtractor);
            } catch (IOException | ProcessingException e) {
                LogUtils.errorWithTagAndThrowable("VideoProjectExport", "Can not create audio decoder.", e);
            }

            if (mediaCodec != null) {
                // realFormatLatch opens on the first format change or once both tasks have ended.
                // countDownLatch is given to both tasks and opens when both have counted down.
                CountDownLatch realFormatLatch = new CountDownLatch(1);

                CountDownLatch countDownLatch = new CountDownLatch(2);

                final FillInputBufferTask audioDecoderReaderTask = new FillInputBufferTask(
                        mediaExtractor, mediaCodec, null, countDownLatch,
                        FillInputBufferTask.TYPE_DEFAULT
                );

                EncodedOutputReaderTask audioEncodedOutputReaderTask = new EncodedOutputReaderTask(
                        null,
                        countDownLatch,
                        mediaCodec,
                        new EncodedOutputReaderTask.EncodedDataListener() {
                            @Override
                            public void onFirstTimestamp(long firstTimestampUsec) {

                            }

                            @Override
                            public void onEncodedData(byte[] encodedBuffer, MediaCodec.BufferInfo bufferInfo) {

                            }

                            @Override
                            public void onOutputFormatChanged(MediaFormat mediaFormat) {
                                // Runs on a pool thread. The caller sees this write because it
                                // happens before countDown and the caller reads only after await
                                // returns.
                                finalGlobalFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                                realFormatLatch.countDown();
                            }

                            @Override
                            public void onEndOfStream(MediaCodec.BufferInfo bufferInfo) {

                            }
                        }
                );

                executorService.submit(audioDecoderReaderTask);
                executorService.submit(audioEncodedOutputReaderTask);
                // Without this watcher, a decode that ends with no format change would leave the
                // caller blocked forever.
                executorService.submit(() -> {
                    try {
                        countDownLatch.await();
                        realFormatLatch.countDown();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });

                try {
                    // Blocks, with no timeout, until the decoder reports its first output format
                    // or both tasks have ended.
                    realFormatLatch.await();
                } catch (InterruptedException e) {
                    isInterrupted = true;
                } finally {
                    // shutdownNow interrupts the running tasks and drops the watcher if it has not
                    // started yet, which asks decoding to stop once the format is known.
                    executorService.shutdownNow();
                }
                // The codec is stopped and released only after both tasks have counted down, so
                // neither task still holds it. An interrupt here is remembered and the wait is
                // tried once more.
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    isInterrupted = true;
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException finalException) {
                        LogUtils.errorWithTagAndThrowable("VideoProjectExport", "Unexpected interruption.", finalException);
                    }
                }
                mediaCodec.stop();
                mediaCodec.release();

            }
            mediaExtractor.release();
            // Catching InterruptedException cleared the thread's interrupt status. It is restored
            // here, after every resource has been released.
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }

        return finalGlobalFormat;
    }

}
