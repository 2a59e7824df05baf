/*
 * Draws export frames only after every input source active at the current position has delivered a
 * frame. renderAt and seek reset the InputSourceTracker to the sources the composer reports for
 * that time and store the time in lastTime. Each source's frame-available event marks that source
 * ready, and the event that completes the set asks the renderer to draw at lastTime. The
 * renderer's listener callback is forwarded to the optional frame listener. Both sides lock on
 * this instance, so a reset and a readiness check never interleave.
 */
package jp.co.draratro.mc.musicpro.video.export;

import android.view.Surface;

import java.util.concurrent.atomic.AtomicLong;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.player.core.renderer.RendererManager;
import jp.co.draratro.mc.musicpro.video.player.inputsource.InputSourceListener;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoSource;
import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSequencer2;

/**
 * video sequencer for export video.
 */
public class ExportVideoSequencer extends jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSequencer {

    /**
     * Optional listener. notifyFrameListener skips it while it is null, and otherwise calls
     * onFinished each time the renderer fires its listener.
     */
    private Callback frameListener;

    /**
     * Ready flags keyed by source hashCode. They are rebuilt for each render position.
     */
    private final InputSourceTracker sourceTracker = new InputSourceTracker();

    /**
     * Position from the latest renderAt or seek. The draw requested from onEvent uses this value.
     */
    private final AtomicLong lastTime = new AtomicLong();


    /**
     * constructor
     *
     * @param surface   surface
     * @param width     video width
     * @param height    video height
     * @param rotation  rotation
     */
    public ExportVideoSequencer(Surface surface, int width, int height, int rotation) {
        super(surface, width, height, rotation);
    }

    private void notifyFrameListener() {
        if (frameListener != null) {
            frameListener.onFinished();
        }
    }

    @Override
    public void seek(long targetTime) {
        long startTime = getStartTimeUs();
        // The tracker and lastTime are updated under the same lock that onEvent takes, before the
        // base seek runs. This way, events raised by the seek are checked against the new flags.
        synchronized (this) {
            // set input source id.
            sourceTracker.reset(composer.getSourceIdsAt(startTime));
            lastTime.set(startTime);
        }
        super.seek(startTime);
    }

    /**
     * initialize.
     *
     * @param surface   surface
     * @param width     video width
     * @param height    video height
     * @param rotation  rotation
     */
    @Override
    protected void initialize(Surface surface, int width, int height, int rotation) {
        // The renderer is created and bound to the surface first, because VideoSequencer2 receives
        // it in its constructor.
        renderer = new RendererManager();
        renderer.setListener(ExportVideoSequencer.this::notifyFrameListener);
        renderer.initialize(surface);
        renderer.onSurfaceCreated();
        composer = new VideoSequencer2(renderer, new InputSourceListener() {
            @Override
            public void onStateChanged(int state) {
                notifyProgress(state);
            }

            @Override
            public void onEvent(VideoSource source) {
                synchronized (ExportVideoSequencer.this) {
                    LogUtils.debugWithTag("VideoProjectExport", "source='" + source + "', Frame available.");
                    // Readiness lines up with the reset list only if getSourceIdsAt yields these
                    // same hash codes. An unknown hash just adds a true flag and does not block
                    // the draw.
                    sourceTracker.markSourceReady(source.hashCode());
                    // Example with sources A and B: A's event leaves B false and draws nothing.
                    // B's event completes the set and draws at lastTime. With no active sources,
                    // isAllReady is true.
                    if (sourceTracker.isAllReady(source.hashCode())) {
                        renderer.requestDraw(lastTime.get(), true);
                    }
                }
            }
        }, true, width, height, rotation);
    }

    /**
     * render video frame data
     *
     * @param sPlaybackPosition sample position
     */
    @Override
    public void renderAt(long sPlaybackPosition) {
        synchronized (this) {
            // The reset happens before super.renderAt, so events from decoding this position are
            // matched against the new source list.
            sourceTracker.reset(composer.getSourceIdsAt(sPlaybackPosition));
            lastTime.set(sPlaybackPosition);
        }
        super.renderAt(sPlaybackPosition);
    }

    /**
     * set frame listener
     *
     * @param frameListener frame listener
     */
    public void setFrameListener(Callback frameListener) {
        this.frameListener = frameListener;
    }
}
