/*
 * Drains output buffers from one MediaCodec on its own thread and hands each buffer's bytes to a
 * listener. run counts down the start latch, then loops dequeuing output with a quarter-second
 * timeout. It reports format changes, the first timestamp and every non-empty buffer until a
 * buffer carries the end-of-stream flag or the thread is interrupted. The listener then gets
 * onEndOfStream, and the done latch is counted down in every case, so waiting threads are released
 * even after an error.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class EncodedOutputReaderTask implements Runnable {
    private MediaCodec codec;
    private final EncodedDataListener listener;
    private final CountDownLatch doneLatch;
    private final CountDownLatch startLatch;
    /**
     * -1 means no timestamp has been reported yet; it is set once, from the first non-empty buffer
     * passed to the listener.
     */
    private long firstTimestampUs = -1;

    public EncodedOutputReaderTask(CountDownLatch startLatch, CountDownLatch doneLatch, MediaCodec codec, EncodedDataListener listener) {
        this.startLatch = startLatch;
        this.codec = codec;
        this.doneLatch = doneLatch;
        this.listener = listener;
    }

    private void readOutputBuffers() {
        // One BufferInfo is reused for every dequeue, so a listener must copy it if it keeps the
        // values past the call.
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (!Thread.currentThread().isInterrupted()) {
            final int outputBufferIndex = codec.dequeueOutputBuffer(info, 250000L);

            if (outputBufferIndex < 0) {
                // Other negative results, such as a timeout, are skipped and the loop polls again.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (null != listener) {
                        listener.onOutputFormatChanged(codec.getOutputFormat());
                    }
                }

                continue;
            }

            //
            // Buffer processing
            //
            final ByteBuffer buffer = codec.getOutputBuffer(outputBufferIndex);
            // The bytes are copied out because releaseOutputBuffer below hands the codec buffer
            // back.
            final byte[] bytes = new byte[info.size];

            buffer.position(info.offset);
            buffer.get(bytes, 0, info.size);

            if (null != listener && info.size > 0 && !Thread.currentThread().isInterrupted()) {
                if (firstTimestampUs < 0L) {
                    firstTimestampUs = info.presentationTimeUs;
                    listener.onFirstTimestamp(firstTimestampUs);
                }

                listener.onEncodedData(bytes, info);
            }

            codec.releaseOutputBuffer(outputBufferIndex, false);

            // Checked after the release, so the final buffer is still returned to the codec before
            // the loop ends.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }

            buffer.clear();
        }

        if (null != listener && !Thread.currentThread().isInterrupted()) {
            listener.onEndOfStream(info);
        }

        codec = null;
    }

    @Override
    public void run() {
        try {
            if (null != startLatch) {
                startLatch.countDown();
            }

            readOutputBuffers();
        } catch (Throwable t) {
            LogUtils.errorWithTagAndThrowable("VideoProjectExport", "Unexpected fatal error.", t);
        } finally {
            if (null != doneLatch) {
                doneLatch.countDown();
            }
        }
    }

    public interface EncodedDataListener {
        void onEndOfStream(MediaCodec.BufferInfo info);

        void onFirstTimestamp(long firstTimestampUs);

        void onEncodedData(byte[] bytes, MediaCodec.BufferInfo info);

        void onOutputFormatChanged(MediaFormat format);
    }
}
