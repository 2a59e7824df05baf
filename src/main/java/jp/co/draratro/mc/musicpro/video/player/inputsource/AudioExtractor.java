/*
 * Decodes the audio track of one media file over an edited interval and streams 16-bit PCM to an
 * ExtractListener, turning mono and 6-channel input into stereo. startExtraction submits an
 * ExtractTask to a single-thread executor; that task opens a MediaExtractor, picks the audio
 * track, and seeks to the cut start plus the requested offset. It then runs an input-filling task
 * and an output-reading task on two more threads and waits for both on a latch. Decoded buffers
 * reach decodeCallback, which retimes them, forwards them and ends the stream once the interval
 * length is reached, optionally padding the tail with silence. The start-time notification blocks
 * until signalStart or cancel releases startLatch.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import app.video.constants.VideoConstants;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NamedThreadFactory;
import jp.co.draratro.mc.musicpro.video.export.MediaCodecUtil;
import jp.co.draratro.mc.musicpro.video.interval.EditableInterval;
import jp.co.draratro.mc.musicpro.video.utils.PcmUtil;
import androidx.core.math.MathUtils;

/**
 * 音声のみを抽出・変換し、書き出し処理へ渡すためのコンポーネント。
 * 音声ファイルを抽出してデコードし、チャンネル数をステレオに変換して外部リスナーへ渡す。
 * 主な処理フロー:
 *   + 非同期抽出開始
 *   + 各種リスナーへの通知（音声フォーマット変更・サンプルデータ通知・終了）
 *   + キャンセル・完了
 */
public class AudioExtractor extends InputSourceSettings {
    public interface ExtractListener {
        void onStartTime(AudioExtractor extractor, long timeUs);
        void onOutputFormat(AudioExtractor extractor, MediaFormat format);
        void onSamples(AudioExtractor extractor, byte[] samples, MediaCodec.BufferInfo bufferInfo);
        void onEndOfStream(AudioExtractor extractor, MediaCodec.BufferInfo bufferInfo);
        void onError(int code);
        void onFinished(AudioExtractor extractor);
    }

    /**
     * Static, so decoder creation, configuration, stop and release are serialized across all
     * AudioExtractor instances.
     */
    private static final Object formatLock = new Object();
    /**
     * Static, so only one instance at a time opens and positions a MediaExtractor.
     */
    private static final Object prepareLock = new Object();
    /**
     * Silent PCM block used as tail padding; the listener always receives a fresh copy, never this
     * shared array.
     */
    private static final byte[] silenceBuffer = new byte[4096];

    static {
        Arrays.fill(silenceBuffer, (byte) 0);
    }
    private final String audioPath;
    private final EditableInterval interval;
    private ExtractListener listener;
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(AudioExtractor.this)); // 単一スレッドで抽出
    private Future<?> extractFuture;
    /**
     * Filled from the decoder's input format during track selection and 0 before that; inside
     * decodeCallback the same name refers to the callback's own field taken from the output
     * format.
     */
    private int sampleRate;
    /**
     * Set by selectTracksAndSeek; the callbacks subtract it from decoder timestamps and add
     * startUs, so the first decoded sample maps to the requested output offset.
     */
    private long startOffset; // 抽出開始位置の実サンプル時刻(us)
    /**
     * When true, the end of stream is preceded by silent buffers that run up to the interval end
     * point.
     */
    private boolean fillSilence;
    /**
     * Created only in startExtraction, so signalStart must come after that call.
     */
    private CountDownLatch startLatch; // 開始シグナル待ち用のラッチ

    public AudioExtractor(String audioPath, EditableInterval interval) {
        this.audioPath = audioPath;
        this.interval = interval;
    }

    @Override
    public long getDurationUs() {
        return interval.getMappedLength();
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public float getPlaybackSpeed() {
        return interval.getSpeed();
    }

    @Override
    public int getStartOffset() {
        return (int) interval.getEndSpeed();
    }

    @Override
    public int getQueueDepth() {
        return interval.getCurveType();
    }

    /**
     * offsetUs is a position on the output timeline; ExtractTask scales it by the playback speed.
     * ExtractTask shuts the executor down when it ends, so a call after a finished run is rejected
     * and rethrown as a RuntimeException carrying toString.
     */
    public void startExtraction(long offsetUs) {
        startLatch = new CountDownLatch(1);

        try {
            extractFuture = executor.submit(new ExtractTask(offsetUs));
        } catch (RejectedExecutionException e) {
            throw new RuntimeException(this.toString(), e);
        }
    }

    public void setFillSilence(boolean fillSilence) {
        this.fillSilence = fillSilence;
    }

    public void setListener(ExtractListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "duration=" + String.format(Locale.US, "%,d us", getDurationUs()) +
                ", cut-start=" + String.format(Locale.US, "%,d us", interval.getStartPoint().time) +
                ", cut-end=" + String.format(Locale.US, "%,d us", interval.getEndPoint().time) +
                ", audio path=" + audioPath +
                '}';
    }

    public void signalStart() {
        startLatch.countDown();
    }

    /**
     * Releases any wait on startLatch, then interrupts the extraction thread; that interrupt ends
     * startDecoding's wait, and run() then stops the worker threads and releases the codec and
     * extractor. The decode callback also calls this itself once it has sent end of stream.
     */
    public void cancel() {
        if (startLatch != null) {
            startLatch.countDown();
        }

        if (extractFuture != null) {
            extractFuture.cancel(true);
        }
    }

    /**
     * 実抽出・変換処理本体。
     */
    private class ExtractTask implements Runnable {
        /**
         * Source-time offset: the requested output offset times the playback speed, e.g. 2,000,000
         * us at speed 1.5 gives 3,000,000 us.
         */
        private final long startUs;
        private MediaExtractor extractor;
        private MediaCodec decoder;
        /**
         * Created with a count of 2 and handed to both worker tasks; it stays null when no audio
         * decoder was created, which run() checks before waiting on it.
         */
        private CountDownLatch finishLatch;
        private final ExecutorService inputExecutor =
                Executors.newSingleThreadExecutor(new NamedThreadFactory(AudioExtractor.this));
        private final ExecutorService outputExecutor =
                Executors.newSingleThreadExecutor(new NamedThreadFactory(AudioExtractor.this));
        private final EncodedOutputReaderTask.EncodedDataListener decodeCallback = new EncodedOutputReaderTask.EncodedDataListener() {
            private long bytesWritten;
            // Set once end of stream has been sent; later data and end-of-stream callbacks return
            // early, so the listener hears the end only once.
            private volatile boolean finished = false;
            // Running clock in source time: startOffset plus the length of every buffer forwarded
            // so far; 0 means nothing has been forwarded yet.
            private long outputTimeUs = 0L;
            // Both are divisors in bytesToDurationUs, so onOutputFormatChanged must set them
            // before any data or end-of-stream callback uses them.
            private int channelCount = 0;
            private int sampleRate = 0;

            // Example: with startOffset 1,000,000, startUs 500,000 and a decoder time of
            // 1,200,000, the output time is 700,000.
            private long toOutputTimeUs(long presentationTimeUs) {
                return presentationTimeUs - startOffset + startUs;
            }

            private long bytesToDurationUs(byte[] data) {
                // Frames are counted first, then converted to time: 4,096 bytes of stereo at
                // 44,100 Hz is 1,024 frames, giving 1,024,000,000 / 44,100 = 23,219 us after
                // integer division.
                return data.length / channelCount / 2 * 1000000L / sampleRate; // 16bit PCM 想定
            }

            /** 終了ストリームを通知するヘルパー */
            private void emitBuffer(MediaCodec.BufferInfo bufferInfo) {
                // The listener gets its own BufferInfo, so later edits to the caller's object do
                // not reach it.
                MediaCodec.BufferInfo newBufferInfo = new MediaCodec.BufferInfo();
                newBufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                listener.onEndOfStream(AudioExtractor.this, newBufferInfo);
                finished = true;
            }

            @Override
            public void onEndOfStream(MediaCodec.BufferInfo bufferInfo) {
                if (finished) {
                    return;
                }

                if (fillSilence) {
                    // If no data was forwarded at all, the start time is reported here, which can
                    // block on startLatch, and the clock starts at startOffset.
                    if (outputTimeUs == 0) {
                        // 先頭の無音補填が必要な場合、開始時刻を通知
                        onFirstTimestamp(startOffset);
                        outputTimeUs += startOffset;
                    }

                    long presentationTimeUs = outputTimeUs;
                    bufferInfo.presentationTimeUs = presentationTimeUs;
                    // 無音は出力側(ステレオ化後)のチャンネル数で長さを求める
                    int outChannels = (channelCount == 1 || channelCount == 6) ? 2 : channelCount;
                    // Example: for stereo output at 44,100 Hz, each 4,096-byte silent block lasts
                    // 23,219 us.
                    long durationUs = silenceBuffer.length / outChannels / 2 * 1000000L / sampleRate;

                    // 末尾までのズレを無音で埋める
                    while (interval.getEndPoint().time - presentationTimeUs > 0) {
                        presentationTimeUs += durationUs;
                        long silenceOutputTimeUs = toOutputTimeUs(presentationTimeUs);
                        MediaCodec.BufferInfo newInfo = new MediaCodec.BufferInfo();
                        newInfo.set(0, silenceBuffer.length, silenceOutputTimeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        listener.onSamples(AudioExtractor.this, Arrays.copyOf(silenceBuffer, silenceBuffer.length), newInfo);
                    }
                }

                emitBuffer(bufferInfo);
                // 以降の抽出を止める
                AudioExtractor.this.cancel();
            }

            @Override
            public void onFirstTimestamp(long presentationTimeUs) {
                // 開始シグナルを待ってから通知
                try {
                    // Blocks the calling thread until signalStart or cancel; if interrupted, it
                    // restores the interrupt flag and still sends onStartTime.
                    startLatch.await();
                } catch (InterruptedException e) {
                    LogUtils.debugWithTag("VideoProjectExport", AudioExtractor.this + " Got interruption.");
                    Thread.currentThread().interrupt();
                }

                listener.onStartTime(AudioExtractor.this, toOutputTimeUs(presentationTimeUs));
            }

            @Override
            public void onEncodedData(byte[] data, MediaCodec.BufferInfo bufferInfo) {
                if (finished) {
                    return;
                }

                bytesWritten += data.length;
                // 初回は開始オフセットを加算
                if (outputTimeUs == 0L) {
                    outputTimeUs += startOffset;
                }

                // The duration is measured on the decoder's data before any stereo conversion,
                // using the decoder's channel count, so it reflects real playback length.
                outputTimeUs += bytesToDurationUs(data);
                // Buffer times come from the decoder's own timestamps, not from the running clock.
                long presentationTimeUs = toOutputTimeUs(bufferInfo.presentationTimeUs);

                MediaCodec.BufferInfo newBufferInfo = new MediaCodec.BufferInfo();
                newBufferInfo.set(bufferInfo.offset, bufferInfo.size, presentationTimeUs, bufferInfo.flags);
                // Each 2-byte little-endian sample is written twice, once for left and once for
                // right, so 2 bytes become 4, and offset and size double.
                if (channelCount == 1) {
                    // モノラル→ステレオへ複製
                    byte[] newData = new byte[data.length * 2];
                    for (int i = 0, j = 0; i < data.length; i += 2, j += 4) {
                        newData[j] = data[i];
                        newData[j + 1] = data[i + 1];
                        newData[j + 2] = data[i];
                        newData[j + 3] = data[i + 1];
                    }
                    data = newData;
                    newBufferInfo.offset *= 2;
                    newBufferInfo.size *= 2;
                } else if (channelCount == 6) {
                    // 5.1 → ステレオへダウンミックス
                    byte[] newData = new byte[data.length / 3];
                    // Each 12-byte frame of six 16-bit samples becomes one 4-byte stereo frame.
                    // The fourth sample (bytes 6-7) is not read. Left adds (c + rs) × 0.707 and
                    // right adds (c + ls) × 0.707, then each is clamped to the 16-bit range:
                    // l=20,000, c=10,000, rs=10,000 gives 34,140, stored as 32,767.
                    for (int i = 0, j = 0; i < data.length; i += 12, j += 4) {
                        int l = PcmUtil.readShortLe(data[i], data[i+1]);
                        int r = PcmUtil.readShortLe(data[i+2], data[i+3]);
                        int c = PcmUtil.readShortLe(data[i+4], data[i+5]);
                        int rs = PcmUtil.readShortLe(data[i+8], data[i+9]);
                        int ls = PcmUtil.readShortLe(data[i+10], data[i+11]);
                        l = MathUtils.clamp((int) (l + (c + rs) * 0.707f), -0x8000, 0x7fff);
                        r = MathUtils.clamp((int) (r + (c + ls) * 0.707f), -0x8000, 0x7fff);
                        // Written back little-endian, low byte first; the shift keeps the sign
                        // bits of negative samples in the high byte.
                        newData[j  ] = (byte) (l & 0xff);
                        newData[j+1] = (byte) ((l >> 8) & 0xff);
                        newData[j+2] = (byte) (r & 0xff);
                        newData[j+3] = (byte) ((r >> 8) & 0xff);
                    }
                    data = newData;
                    // Offset and size shrink by the same factor of 3 as the data.
                    newBufferInfo.offset /= 3;
                    newBufferInfo.size /= 3;
                }

                listener.onSamples(AudioExtractor.this, data, newBufferInfo);

                // 要求された区間長に達したら終了を通知
                if (Math.abs(presentationTimeUs - interval.getLength()) <= 33333) {
                    // Reuses the decoder's BufferInfo as an empty end-of-stream marker that
                    // carries the output time of the last data buffer.
                    bufferInfo.size = 0;
                    bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    bufferInfo.presentationTimeUs = presentationTimeUs;
                    emitBuffer(bufferInfo);
                    AudioExtractor.this.cancel();
                }
            }

            @Override
            public void onOutputFormatChanged(MediaFormat mediaFormat) {
                channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                // Mono formats are reported to the listener as stereo because onEncodedData
                // doubles their samples; 6-channel formats are passed on as received.
                if (channelCount == 1 && mime != null) {
                    mediaFormat = MediaFormat.createAudioFormat(mime, sampleRate, 2);
                }

                listener.onOutputFormat(AudioExtractor.this, mediaFormat);
            }
        };

        public ExtractTask(long offsetUs) {
            this.startUs = (long) (offsetUs * getPlaybackSpeed());
        }

        /**
         * Returns true only when interrupted while waiting for the workers, which run() treats as
         * the cue for onFinished. It returns false when no audio track was found or when both
         * workers finished on their own.
         */
        private boolean startDecoding() throws IOException {
            // MediaExtractor は同期領域で生成
            synchronized (prepareLock) {
                selectTracksAndSeek();
            }

            if (decoder == null) {
                return false;
            }

            decoder.start();
            // Both worker tasks share this latch; the output task receives decodeCallback, so
            // every listener call except onError and onFinished runs on that thread or on a thread
            // it calls from.
            finishLatch = new CountDownLatch(2);
            FillInputBufferTask fillInputBufferTask = new FillInputBufferTask(extractor, decoder, null, finishLatch, FillInputBufferTask.TYPE_AUDIO_INPUT);
            inputExecutor.submit(fillInputBufferTask);
            EncodedOutputReaderTask encodedOutputReaderTask = new EncodedOutputReaderTask(null, finishLatch, decoder, decodeCallback);
            outputExecutor.submit(encodedOutputReaderTask);

            try {
                finishLatch.await();
            } catch (InterruptedException e) {
                LogUtils.debugWithTag("VideoProjectExport", AudioExtractor.this + " Got interruption.");
                // Clears the interrupt flag so that run()'s second wait on finishLatch blocks
                // normally instead of throwing at once.
                Thread.interrupted();
                return true;
            }

            return false;
        }

        /**
         * If the file has several audio tracks, the last one wins: each earlier decoder is
         * released and replaced.
         */
        private void selectTracksAndSeek() throws IOException {
            extractor = MediaCodecUtil.createExtractor(audioPath);
            int trackCount = extractor.getTrackCount();
            String mime = "";
            int audioTrack = -1;
            int videoTrack = -1;
            for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                MediaFormat format = extractor.getTrackFormat(trackIdx);
                String trackMime = format.getString(MediaFormat.KEY_MIME);
                if (trackMime.startsWith("audio/")) {
                    synchronized (formatLock) {
                        if (decoder != null) {
                            decoder.release();
                        }
                        decoder = MediaCodec.createDecoderByType(trackMime);
                        decoder.configure(format, null, null, 0);
                        sampleRate = decoder.getInputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    audioTrack = trackIdx;
                    mime = trackMime;
                } else if (trackMime.startsWith(VideoConstants.MIME_VIDEO_PREFIX)) {
                    // The video track is selected so that the seek below snaps to the video sync
                    // point at or before the cut start, and that sample time becomes the base.
                    extractor.selectTrack(trackIdx);
                    videoTrack = trackIdx;
                }
            }

            long baseUs;
            if (videoTrack >= 0) {
                extractor.seekTo(interval.getStartPoint().time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                baseUs = extractor.getSampleTime();
                extractor.unselectTrack(videoTrack);
            } else {
                baseUs = interval.getStartPoint().time;
            }

            if (audioTrack >= 0) {
                extractor.selectTrack(audioTrack);
            }

            long seekUs = baseUs + startUs;
            // MPEG audio is always sought from time 0 and then advanced sample by sample to the
            // target in the loop below.
            if (mime.contains(VideoConstants.MIME_AUDIO_MPEG)) {
                extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } else {
                extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            if (videoTrack >= 0) {
                // With video, the advance target is the cut start itself rather than the sync
                // time. Example: a cut at 5,000,000 with a sync frame at 4,800,000 and startUs 0
                // seeks to 4,800,000, then advances until a sample at or after 5,000,000.
                seekUs = interval.getStartPoint().time + startUs;
            }

            long presentationTimeUs = extractor.getSampleTime();
            // Stops at the first sample at or after seekUs, or when the extractor runs out of
            // samples and reports a negative time.
            while (presentationTimeUs >= 0 && presentationTimeUs < seekUs) {
                extractor.advance();
                long lastPresentationTimeUs = presentationTimeUs;
                presentationTimeUs = extractor.getSampleTime();
                if (lastPresentationTimeUs >= seekUs) {
                    break;
                }
            }

            if (presentationTimeUs < 0) {
                // サンプルが尽きた場合は目標時刻を使う
                startOffset = seekUs;
            } else {
                startOffset = presentationTimeUs;
            }

            if (videoTrack >= 0) {
                extractor.unselectTrack(videoTrack);
            }
        }

        @Override
        public void run() {
            boolean interrupted = false;
            try {
                interrupted = startDecoding();
            } catch (IOException e) {
                // -1 reports an I/O failure while opening the file or creating the codec; -3
                // reports any other failure.
                listener.onError(-1);
            } catch (Throwable e) {
                LogUtils.errorWithTagAndThrowable("VideoProjectExport", AudioExtractor.this + " unexpected fatal error.", e);
                listener.onError(-3);
            } finally {
                // 各 ExecutorService とコーデックを安全に終了
                inputExecutor.shutdownNow();
                // shutdownNow interrupts both worker threads; the latch wait that follows keeps
                // the decoder from being stopped until both have counted down.
                outputExecutor.shutdownNow();

                try {
                    if (finishLatch != null) {
                        finishLatch.await();
                    }
                } catch (InterruptedException e) {
                    LogUtils.errorWithTagAndThrowable("VideoProjectExport", "Got unexpected interruption.", e);
                }

                if (decoder != null) {
                    synchronized (formatLock) {
                        decoder.stop();
                        decoder.release();
                    }
                }

                if (extractor != null) {
                    extractor.release();
                }

                // onFinished is sent only when the wait for the workers was interrupted.
                if (interrupted) {
                    listener.onFinished(AudioExtractor.this);
                }

                // After this the executor accepts no new tasks, so each instance runs at most one
                // complete extraction.
                executor.shutdown();
            }
        }
    }
}
