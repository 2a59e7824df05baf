/*
 * Steps an ExportVideoSequencer frame by frame at a fixed frame rate, drawing into the encoder's
 * input surface. Construction builds the sequencer from the creator's frame and clip segments and
 * caches its start and end. prepare seeks to the start. Each advanceFrame then blocks on
 * frameQueue until the sequencer's onFinished callback posts a token, renders at the current time
 * and moves to the next frame time. Progress reports pass through to the ProgressListener, and
 * release detaches both callbacks before stopping.
 */
package jp.co.draratro.mc.musicpro.video.export;

import android.view.Surface;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSequencer;
import jp.co.draratro.mc.musicpro.video.player.sequencer.Sequencer;
import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSegment;

public class VideoSequencerClient implements Sequencer.Listener,
        VideoSequencer.Callback {

    /**
     * Each onFinished adds one token and each advanceFrame takes one. put blocks once 1000 tokens
     * are waiting.
     */
    private final ArrayBlockingQueue<Object> frameQueue = new ArrayBlockingQueue<>(1000);
    private ExportVideoSequencer exportSequencer;
    private final float frameDurationUs;
    private int frameCount;
    private final SequencerInputCreator inputCreator;
    private long startUs;
    private long endUs;
    private final Surface surface;
    private final ProgressListener progressListener;
    private long currentUs;
    private final int videoWidth;
    private final int videoHeight;
    private final int rotation;

    public VideoSequencerClient(Surface surface, SequencerInputCreator inputCreator, ProgressListener progressListener,
                                int videoWidth, int videoHeight, float frameRate, int rotation) {
        this.currentUs = 0;
        this.progressListener = progressListener;
        this.surface = surface;
        this.inputCreator = inputCreator;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.rotation = rotation;

        // For example, 30 fps gives about 33,333.33 µs per frame, kept as a float.
        this.frameDurationUs = TimeUnit.SECONDS.toMicros(1L) / frameRate;
        initSequencer();
    }

    private void initSequencer() {
        exportSequencer = new ExportVideoSequencer(
                surface, videoWidth, videoHeight, rotation);
        exportSequencer.prepareSegments(inputCreator.createFrameInputs());
        exportSequencer.addSegments(inputCreator.createClipInputs());
        exportSequencer.setFrameListener(this);
        exportSequencer.setListener(this);
        startUs = exportSequencer.getStartTimeUs();
        endUs = exportSequencer.getEndTimeUs();
        // Index of the first frame time at or after the start. For example, a start of 50,000 µs
        // at 30 fps gives ceil(1.5) = 2.
        frameCount = (int) Math.ceil(startUs / frameDurationUs);
        currentUs = startUs;
        LogUtils.debugWithTag("VideoProjectExport", "mStartUs=" + startUs + ", mEndUs=" + endUs + ", durationUs=" + (endUs - startUs) + ", mFrameCount=" + frameCount);
    }

    @Override
    public void onFinished() {
        try {
            frameQueue.put(0);
        } catch (InterruptedException e) {
            LogUtils.debugWithTag("VideoProjectExport", "VideoSequencerClient got interruption.");
        }
    }

    @Override
    public void onReady(Sequencer sequencer) {
    }

    @Override
    public void onProgress(Sequencer sequencer, int progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    public void advanceFrame() throws InterruptedException {
        frameQueue.take();
        // Clamped so the last frame renders exactly at the end time and not past it.
        currentUs = Math.min(currentUs, endUs);
        exportSequencer.renderAt(currentUs);
        advanceTimestamp();
    }

    public long getDurationUs() {
        return endUs - startUs;
    }

    /**
     * Asks the sequencer each time, unlike getDurationUs, which uses the values cached at
     * construction.
     */
    public long getEndUs() {
        return exportSequencer.getEndTimeUs();
    }

    public long getCurrentUs() {
        return this.currentUs;
    }

    public long getElapsedUs() {
        return currentUs - startUs;
    }


    /**
     * The time is recomputed as count times frame length instead of being accumulated, so rounding
     * errors do not add up. For example, frame 3 at 30 fps is 100,000 µs.
     */
    public void advanceTimestamp() {
        frameCount++;
        currentUs = (long) (frameCount * frameDurationUs);
    }

    /**
     * After the seek to startUs the timestamp moves on one frame, so the first advanceFrame
     * renders at the next frame time.
     */
    public void prepare() throws InterruptedException {
        exportSequencer.seek(startUs);
        advanceTimestamp();
        LogUtils.debugWithTag("VideoProjectExport", "Ready to use.");
    }

    /**
     * Both callbacks are detached before stop, so no callback arrives during it. After this call
     * advanceFrame can no longer be used.
     */
    public void release() {
        LogUtils.debugWithTag("VideoProjectExport", "Shut down the video sequencer.");
        exportSequencer.setFrameListener(null);
        exportSequencer.setListener(null);
        exportSequencer.stop();
        exportSequencer = null;
    }

    /**
     * Frame inputs are prepared as the base segments, and clip inputs are added on top of them.
     */
    public interface SequencerInputCreator {
        List<VideoSegment> createFrameInputs();

        List<VideoSegment> createClipInputs();
    }
}
