/*
 * Feeds transformed PCM audio into an encoder's input buffers. As a reader listener, onEncodedData
 * copies each buffer's info, runs the bytes through the PcmTransformer and puts the result on a
 * queue of at most five chunks; the producing thread blocks when the queue is full. onEndOfStream
 * queues a chunk with null data as the end marker. run drains the queue on its own thread, splits
 * each chunk across encoder input buffers with interpolated timestamps, and stops after a chunk
 * that has the end-of-stream flag or null data. The start latch is counted down before draining,
 * and the done latch is counted down in every case.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.interval.TimeInterval;

public class FillAudioEncoderTask implements Runnable, EncodedOutputReaderTask.EncodedDataListener {
    private static final String TAG = "VideoProjectPlayer";
    /**
     * A quarter of a second, the longest dequeueInputBuffer waits before the loop checks for
     * cancellation again.
     */
    private static final int DEQUEUE_TIMEOUT_US = 250000;
    private MediaCodec encoder;
    private PcmTransformer pcmTransformer;
    private TimeInterval intervalInfo;
    private MediaFormat format;
    /**
     * Bounded to five chunks, so a fast producer waits for the encoder instead of buffering
     * without limit.
     */
    private BlockingQueue<PcmChunk> pcmQueue = new LinkedBlockingQueue<>(5);
    private CountDownLatch startLatch;
    private CountDownLatch doneLatch;

    /**
     * Cancellation is signalled only by interrupting the thread that runs the task.
     */
    private static boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    public FillAudioEncoderTask(MediaCodec encoder, TimeInterval intervalInfo, PcmTransformer pcmTransformer, MediaFormat format, CountDownLatch startLatch, CountDownLatch doneLatch) {
        this.encoder = encoder;
        this.intervalInfo = intervalInfo;
        this.pcmTransformer = pcmTransformer;
        this.format = format;
        this.startLatch = startLatch;
        this.doneLatch = doneLatch;
    }

    private void drainQueue() {

        boolean done = false;
        while (!isCancelled()) {
            final PcmChunk pcm;
            try {
                pcm = pcmQueue.take();
            } catch (InterruptedException e) {
                LogUtils.debugWithTag(TAG, "FillAudioEncoderInputBufferTask Got interruption.");
                return;
            }

            // The chunk ends the stream when it carries the end-of-stream flag or no data
            if ((PcmChunk.getInfo(pcm).flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM || PcmChunk.getData(pcm) == null) {
                done = true;
            }

            // feedPcmToEncoder only returns true, so the loop ends through done or cancellation.
            if (!feedPcmToEncoder(PcmChunk.getData(pcm), PcmChunk.getInfo(pcm)) || done) {
                break;
            }
        }
    }

    private boolean feedPcmToEncoder(byte[] pcm, MediaCodec.BufferInfo info) {

        // The PTS that we're adding to the first buffer created by this call
        long pts = info.presentationTimeUs;

        // The end-of-stream flag is held back here and added only to the buffer that holds the
        // chunk's last bytes.
        int flags = info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        final boolean endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // The offset in the PCM data that we're consuming in this call
        int pcmOffset = 0;
        // Counts two bytes per sample per channel; for example, 48000 Hz stereo gives 192000 bytes
        // per second, about 5.2 microseconds per byte.
        final int bytesPerSecond = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // For example, after 4096 bytes at 192000 bytes per second, the next buffer's timestamp is
        // 21333 microseconds past the chunk's own.
        final double usPerByte = 1000000.0 / bytesPerSecond;

        // The endOfStream clause lets an empty, flagged array still queue one buffer that carries
        // the flag.
        while ((pcm == null || pcmOffset < pcm.length || (endOfStream && pcmOffset == 0)) && !FillAudioEncoderTask.isCancelled()) {
            final int encoderBufferIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);

            // No free input buffer arrived within the timeout; poll again unless cancelled.
            if (encoderBufferIndex < 0) {
                continue;
            }

            final ByteBuffer encoderBuffer = encoder.getInputBuffer(encoderBufferIndex);
            int pcmBytes;
            if (pcm != null) {
                int capacity = encoderBuffer.limit();
                encoderBuffer.position(0);
                // Copies as much of the remaining PCM as fits in this input buffer.
                encoderBuffer.put(pcm, pcmOffset, Math.min(capacity, pcm.length - pcmOffset));
                pcmBytes = encoderBuffer.position();
                pcmOffset += pcmBytes;
                if (endOfStream && pcmOffset >= pcm.length) {
                    flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
            } else {
                // final buffer
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                pcmBytes = 0;
            }

            // Data always starts at offset 0, because the buffer was filled from position 0.
            encoder.queueInputBuffer(encoderBufferIndex, 0, pcmBytes, pts, flags);

            // A null array only carries the end-of-stream flag; stop once all data is queued
            if (pcm == null || pcmOffset >= pcm.length) {
                break;
            }

            // Bump the presentation time when there's still work to do through PCM byte consumption (e.g. writing
            // into multiple input queue buffers)
            pts = info.presentationTimeUs + (long) (pcmOffset * usPerByte);
        }

        return true;
    }

    /**
     * Ignored; this task uses only the data and the end of the stream.
     */
    @Override
    public void onFirstTimestamp(long firstTimestampUs) {
    }

    @Override
    public void onOutputFormatChanged(MediaFormat newFormat) {
    }

    @Override
    public void onEncodedData(byte[] data, MediaCodec.BufferInfo info) {
        // The reader reuses one BufferInfo for every buffer, so a copy is taken before it goes to
        // the transformer and onto the queue.
        final MediaCodec.BufferInfo clonedInfo = new MediaCodec.BufferInfo();
        clonedInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);

        final byte[] transformedData = pcmTransformer.transform(data, format, clonedInfo, intervalInfo);

        try {
            // Blocks while five chunks are waiting, which holds back the reader thread.
            pcmQueue.put(new PcmChunk(transformedData, clonedInfo));
        } catch (InterruptedException e) {
            LogUtils.debugWithTag(TAG, "handlePcm(byte[], BufferInfo) Got interruption.");
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onEndOfStream(MediaCodec.BufferInfo info) {
        // serves as end of stream marker
        try {
            // drainQueue stops after feeding this chunk, and feedPcmToEncoder turns it into an
            // empty buffer flagged end-of-stream at the info's timestamp.
            pcmQueue.put(new PcmChunk(null, info));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            LogUtils.debugWithTag(TAG, "FillAudioEncoderInputBufferTask started...");

            if (null != startLatch) {
                startLatch.countDown();
            }

            drainQueue();
        } catch (Throwable t) {
            LogUtils.errorWithTagAndThrowable(TAG, "Unexpected fatal error.", t);
        } finally {
            LogUtils.debugWithTag(TAG, "FillAudioEncoderInputBufferTask Finished...");
            if (null != doneLatch) {
                doneLatch.countDown();
            }
        }
    }

    private static class PcmChunk {
        /**
         * Null for the end-marker chunk.
         */
        private final byte[] data;
        /**
         * The chunk's own copy of the info, so later changes to the caller's object do not reach
         * the queue.
         */
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        private PcmChunk(byte[] data, MediaCodec.BufferInfo info) {
            this.data = data;
            this.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        }

        static byte[] getData(PcmChunk instance) {
            return instance.data;
        }

        static MediaCodec.BufferInfo getInfo(PcmChunk instance) {
            return instance.info;
        }

    }

}
