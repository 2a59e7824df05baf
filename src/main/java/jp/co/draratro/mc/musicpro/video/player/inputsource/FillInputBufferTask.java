/*
 * Copies compressed samples from a MediaExtractor into a MediaCodec's input buffers on its own
 * thread. run counts down the start latch, then feedInputBuffers reads one sample per free input
 * buffer and rewrites its timestamp by source type. It then either advances to the next sample or,
 * when seeking is enabled and a gap was computed, jumps to the next sync sample past that gap. The
 * loop ends by queuing an end-of-stream buffer when the extractor runs out or the thread is
 * interrupted. The done latch is counted down even after an error.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TimingState;
import jp.co.draratro.mc.musicpro.video.utils.VideoInfoLoader;

public class FillInputBufferTask implements Runnable {
    private static final String TAG = "FillInputBufferTask";
    private static final float SD_SKIP_SPEED_THRESHOLD = 3.f;
    private static final float HD_SKIP_SPEED_THRESHOLD = 1.f;
    public static final String TYPE_VIDEO_OUTPUT = "VIDEO_OUTPUT";
    public static final String TYPE_VIDEO_INPUT = "VIDEO_INPUT";
    public static final String TYPE_AUDIO_INPUT = "AUDIO_INPUT";
    public static final String TYPE_DEFAULT = "DEFAULT";

    private final MediaExtractor extractor;
    private MediaCodec codec;
    private final CountDownLatch doneLatch;
    private final CountDownLatch startLatch;
    private final String sourceType;
    /**
     * Frame skipping needs both this flag and a positive seekGapUs.
     */
    private boolean seekEnabled = false;
    /**
     * Microseconds to jump ahead after each sample, or -1 when no skipping applies; fixed at
     * construction.
     */
    private final long seekGapUs;

    public FillInputBufferTask(MediaExtractor extractor, MediaCodec codec, CountDownLatch startLatch,
                               CountDownLatch doneLatch, String type) {
        // A speed of 1 makes computeSeekGap return -1, so this constructor never skips frames.
        this(extractor, codec, startLatch, doneLatch, 1.f, true, type);
    }

    public FillInputBufferTask(MediaExtractor extractor, MediaCodec codec, CountDownLatch startLatch,
                               CountDownLatch doneLatch, float speed, boolean hasVideo, String type) {
        this.extractor = extractor;
        this.codec = codec;
        this.startLatch = startLatch;
        this.doneLatch = doneLatch;
        this.seekGapUs = computeSeekGap(extractor, speed, hasVideo);
        this.sourceType = type;
    }

    private void feedInputBuffers() {
        boolean fillingInputBuffers = true;
        while (fillingInputBuffers && !Thread.currentThread().isInterrupted()) {
            final int inputBufferIndex = codec.dequeueInputBuffer(250000L);
            // -1 means no input buffer was free within the timeout; the loop retries until
            // interrupted.
            if (inputBufferIndex == -1) {
                if (!Thread.currentThread().isInterrupted()) {
                    continue;
                }

                break;
            }

            final ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
            if (inputBuffer == null) {
                break;
            }

            int chunkSize = extractor.readSampleData(inputBuffer, 0);
            long sampleTime = extractor.getSampleTime();

            int flags = 0;

            // A negative size means the extractor has no more samples, so an empty buffer flagged
            // end-of-stream is queued.
            if (chunkSize < 0) {
                chunkSize = 0;
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                sampleTime = 0;
                fillingInputBuffers = false;
            } else if (Thread.currentThread().isInterrupted()) {
                // On interruption the sample just read is still queued, but flagged as the last
                // one.
                fillingInputBuffers = false;
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }

            if (TYPE_VIDEO_OUTPUT.equals(sourceType) || TYPE_VIDEO_INPUT.equals(sourceType)) {
                // Video timestamps are shifted back by TimingState.sampleCount and clamped at
                // zero; every other source type gets zero.
                sampleTime = Math.max(0, (sampleTime - TimingState.sampleCount));
            } else {
                sampleTime = 0;
            }
            LogUtils.debugWithTag("VideoProjectPlayer", "FillInputBuffer from:" + sourceType + " gap:" + sampleTime);
            codec.queueInputBuffer(inputBufferIndex, 0, chunkSize, sampleTime, flags);
            if (0 < seekGapUs && seekEnabled) {
                // The gap is added to the adjusted timestamp from above, and SEEK_TO_NEXT_SYNC
                // lands on the first sync sample at or after that time.
                long gap = sampleTime + seekGapUs;
                extractor.seekTo(gap, MediaExtractor.SEEK_TO_NEXT_SYNC);
                continue;
            }
            extractor.advance();
        }

        codec = null;
    }

    private long computeSeekGap(MediaExtractor extractor, float playSpeed, boolean hasVideo) {
        long skipFrame = -1;
        // A playback speed at or below 1, or hasVideo true, disables skipping.
        if (1.0f >= playSpeed || hasVideo) {
            return skipFrame;
        }
        // Reads the format of the track that the current sample belongs to; only video tracks get
        // a gap.
        MediaFormat trackFormat = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        if (!VideoInfoLoader.isVideoMimeType(trackFormat.getString(MediaFormat.KEY_MIME))) {
            return skipFrame;
        }
        // For example, 30 frames per second gives 1000000 / 30 = 33333 microseconds per frame.
        long frameUs = TimeUnit.SECONDS.toMicros(1) / trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        // 1st: Check the source frame size
        int width = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // 2nd: Apply conversion based on the source frame size
        if (1920 < width && 1080 < height) {
            if (1.0f < playSpeed) {
                skipFrame = (long) (frameUs * playSpeed);
            }
        } else {
            // Smaller frames skip only above 3x; at 4x and 30 fps the gap is 133332 microseconds.
            if (SD_SKIP_SPEED_THRESHOLD < playSpeed) {
                skipFrame = (long) (frameUs * playSpeed);
            }
        }
        return skipFrame;
    }

    public void setSeekEnabled(boolean seekEnabled) {
        this.seekEnabled = seekEnabled;
    }

    @Override
    public void run() {
        try {
            if (null != startLatch) {
                startLatch.countDown();
            }

            feedInputBuffers();
        } catch (Throwable throwable) {
            // Errors are logged by message only and the task ends; the done latch is still counted
            // down.
            LogUtils.debugWithTag(TAG, throwable.getMessage());
        } finally {
            if (null != doneLatch) {
                doneLatch.countDown();
            }
        }
    }
}
