/*
 * Pulls decoded video frames from a MediaCodec and releases them to its output surface, drawing or
 * dropping each one according to where its source time falls within a VideoInterval. run first
 * releases the start latch, then renderFrames optionally seeks to startTimeUs through seekFrame.
 * It keeps draining the decoder and paces each drawn frame through the PositionWaiter until end of
 * stream or the clip duration. Each frame is reported to the RenderCallback just before its buffer
 * is released. onRenderFinished is called once when the task ends, whether it finished, failed or
 * was interrupted.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;

public class RenderFrameTask implements Runnable {
    private static final String TAG = "RenderFrameTask";

    private final VideoInterval videoModel;
    private final CountDownLatch startLatch;
    private final String name;
    private final long startTimeUs;
    private final RenderCallback callback;
    /**
     * Not final because it is cleared when rendering ends, so the task holds no codec reference
     * afterwards.
     */
    private MediaCodec codec;
    private final PositionWaiter synchronizer;
    private final int frameRate;

    public RenderFrameTask(String name, VideoInterval videoModel, long startTimeUs, CountDownLatch startLatch, RenderCallback callback, PositionWaiter synchronizer, MediaCodec codec, int frameRate) {
        this.name = name;
        this.videoModel = videoModel;
        this.startLatch = startLatch;
        this.callback = callback;
        this.codec = codec;
        this.synchronizer = synchronizer;
        this.startTimeUs = startTimeUs;
        this.frameRate = frameRate;
    }

    /**
     * Drains output until a frame at or just before timeUs arrives, draws it and returns true.
     * Returns false on end of stream, on a frame at or past the clip duration, or on interruption.
     */
    private boolean seekFrame(long timeUs) {

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // One and a half frame durations in source time: at 30 fps, 1000000/30 = 33333 us, and if
        // the scaling leaves that unchanged, 33333*1.5 truncates to 49999 us.
        long frameTolerance = (long) (videoModel.scaleToSource((TimeUnit.SECONDS.toMicros(1L) / frameRate)) * 1.5f);
        long presentationDurationUs = videoModel.getSourceDurationUs();
        long frameSearchRange = 1000L;
        // Near the end of the clip the search range widens up to the frame tolerance
        if (timeUs >= presentationDurationUs - frameTolerance && timeUs <= presentationDurationUs + 1) {
            // With a duration of 10000000, a tolerance of 49999 and a timeUs of 9980000, the range
            // is 49999 - 20000 = 29999 us; it never drops below 1000.
            frameSearchRange = Math.max(frameTolerance - (presentationDurationUs - timeUs), 1000L);
        }

        while (!Thread.currentThread().isInterrupted()) {
            // Waits up to 250 ms for a buffer. Negative codes other than try-again fall through
            // both branches, and the loop polls again.
            int status = codec.dequeueOutputBuffer(bufferInfo, 250000L);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                LogUtils.debugWithTag("VideoProjectPlayer", "INFO_TRY_AGAIN_LATER, continue");
            } else if (status >= 0) {
                // Maps the decoder timestamp, taken relative to the clip start, into source time
                // so it can be compared with timeUs.
                long presentationTime = videoModel.scaleToSource(bufferInfo.presentationTimeUs - videoModel.getClipStartUs());
                LogUtils.debugWithTag("VideoProjectPlayer", "presentationTime=" + presentationTime + ", timeUs=" + timeUs + ", frameSearchRange=" + frameSearchRange + ", info.presentationTimeUs=" + bufferInfo.presentationTimeUs + ", getPresentationDurationUs()=" + videoModel.getSourceDurationUs());
                if (presentationTime >= timeUs - frameSearchRange && presentationTime <= videoModel.getSourceDurationUs()) {
                    if(callback != null){
                        callback.onFrameRendered(true);
                    }
                    codec.releaseOutputBuffer(status, true);
                    return true;

                } else {
                    // Skipped frames inside the clip are dropped without drawing. Frames past the
                    // clip duration are released to the surface and the callback is told true.
                    if (presentationTime > videoModel.getSourceDurationUs()) {
                        if(callback != null){
                            callback.onFrameRendered(true);
                        }
                        codec.releaseOutputBuffer(status, true);
                    } else {
                        if(callback != null){
                            callback.onFrameRendered(false);
                        }
                        codec.releaseOutputBuffer(status, false);
                    }

                    // Seeking stops at end of stream or at the clip's end without having found the
                    // target.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || presentationTime >= videoModel.getSourceDurationUs()) {
                        LogUtils.debugWithTag("VideoProjectPlayer", "End of buffer stream.");
                        break;
                    }
                }
            }
        }
        return false;
    }

    private void renderFrames() {
        // Stays true when startTimeUs is negative, which skips the seek.
        boolean advance_success = true;
        if (startTimeUs >= 0) {
            advance_success = seekFrame(startTimeUs);
            LogUtils.debugWithTag("VideoProjectPlayer", "RenderFrameTask advanceTo success=" + advance_success);
            // A failed seek ends the task without entering the render loop; run still reports
            // onRenderFinished.
            if (!advance_success) {
                codec = null;
                return;
            }
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        long clipStartTime = -1L;
        while (!Thread.currentThread().isInterrupted()) {
            int status = codec.dequeueOutputBuffer(bufferInfo, 250000L);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                LogUtils.warnWithTag("VideoProjectPlayer", "Video decoder error MediaCodec.INFO_TRY_AGAIN_LATER");
                continue;
            } else if(status >= 0) {
                long presentationTime = videoModel.scaleToSource(bufferInfo.presentationTimeUs - videoModel.getClipStartUs());
                boolean render;

                // Records the time of the first frame at or after the start; it stays -1 until
                // then.
                if (clipStartTime < 0 && presentationTime >= startTimeUs) {
                    clipStartTime = presentationTime;
                }
                // After a positive start, the upper bound is shifted by the first such frame time;
                // from a start of zero or below, the bound is the source duration alone.
                if (startTimeUs > 0) {
                    render = presentationTime >= startTimeUs && presentationTime <= (videoModel.getSourceDurationUs() + clipStartTime);
                } else {
                    render = presentationTime >= startTimeUs && presentationTime <= videoModel.getSourceDurationUs();
                }
                LogUtils.warnWithTag("VideoProjectPlayer", "render=" + render
                        + ", presentationTime=" + presentationTime
                        + ", getPresentationDurationUs()=" + videoModel.getSourceDurationUs());
                if (videoModel.getSourceDurationUs() > 0 && render) {
                    try {
                        // Blocks until the shared playback position reaches this frame, so drawn
                        // frames keep time with the other sources.
                        synchronizer.waitUntil(presentationTime);
                    } catch (InterruptedException e) {
                        // An interrupted wait drops the frame and restores the interrupt flag, so
                        // the loop exits after this buffer.
                        render = false;
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // Without pacing, any frame past the clip start is still drawn, with no wait.
                    if (presentationTime > 0 && bufferInfo.presentationTimeUs > videoModel.getClipStartUs()) {
                        render = true;
                    }
                }

                // The last frame is still reported and released before the loop ends, so the
                // surface receives it when render is true.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || presentationTime >= videoModel.getSourceDurationUs()) {
                    if(callback != null) callback.onFrameRendered(render);
                    codec.releaseOutputBuffer(status, render);
                    LogUtils.infoWithTag("VideoProjectPlayer", TAG + " last video frame is processed.");
                    break;
                } else {
                    if(callback != null) callback.onFrameRendered(render);
                    codec.releaseOutputBuffer(status, render);
                }
            }
        }
        codec = null;
    }

    @Override
    public void run() {
        try {
            // Counts down before any decoding, so whoever waits on the latch can continue as soon
            // as the task starts.
            if (startLatch != null) startLatch.countDown();
            renderFrames();
        } catch (Throwable throwable) {
            // Any error, including one from the codec, ends the task with only its message logged.
            LogUtils.debugWithTag(TAG, throwable.getMessage());
        } finally {
            if (callback != null) callback.onRenderFinished();
        }
    }

    /**
     * Called from the rendering thread: once per released output buffer, then once at the end.
     */
    public interface RenderCallback {
        void onFrameRendered(boolean render);
        void onRenderFinished();
    }
}
