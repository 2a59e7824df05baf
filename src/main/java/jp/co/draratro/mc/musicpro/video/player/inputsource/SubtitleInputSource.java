/*
 * A video source with no decoder and no audio that paints subtitle text onto its SurfaceTexture
 * with a SubtitleItem. The source owns a single render task, created on first request, whose loop
 * draws once, marks a frame as rendered and signals ready. The loop then takes integer messages
 * from a queue, redrawing on request and producing one rendered frame per message. setSubtitleData
 * hands new layout data to the drawer and queues a redraw once the task exists. Seeks only queue a
 * frame, without redrawing.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import app.video.constants.VideoConstants;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleItem;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleLayoutResult;

public class SubtitleInputSource extends VideoSource {

    protected final String subtitleText;
    private final long durationUs;
    private final SubtitleItem drawer;

    private SubtitleLayoutResult subtitleData;
    private SubtitleRenderThread renderer;
    /**
     * When true, the source reports itself as endless.
     */
    private boolean updatesEnabled = false;
    private boolean drawsBackground = false;
    /**
     * Written by the render thread and read by other threads through hasRenderedFrame, hence
     * volatile.
     */
    private volatile boolean frameRendered = false;

    public SubtitleInputSource(long id, String subtitleText, long durationUs, SubtitleItem drawer, SubtitleLayoutResult subtitleData, int level) {
        super(id, level);
        this.subtitleText = subtitleText;
        this.durationUs = durationUs;
        this.drawer = drawer;
        // Runs before any render task exists, so here it only configures the drawer.
        setSubtitleData(subtitleData);
    }

    public SubtitleInputSource(long id, String subtitleText, long durationUs, SubtitleItem drawer, SubtitleLayoutResult subtitleData, int level, boolean updatesEnabled, boolean drawsBackground) {
        super(id, level);
        this.subtitleText = subtitleText;
        this.durationUs = durationUs;
        this.drawer = drawer;
        this.updatesEnabled = updatesEnabled;
        this.drawsBackground = drawsBackground;
        setSubtitleData(subtitleData);
    }

    @Override
    public boolean usesDecoder() {
        return false;
    }

    @Override
    public boolean hasRenderedFrame() {
        return frameRendered;
    }

    @Override
    public boolean isEndless() {
        return updatesEnabled;
    }

    @Override
    protected RenderTask createRenderTask() {
        // Returns the same task on every call once it is created, so redraw requests from
        // setSubtitleData reach the running loop.
        if (renderer == null) {
            renderer = new SubtitleRenderThread();
        }
        return renderer;
    }

    @Override
    protected void setBufferSize(SurfaceTexture surfaceTexture, int width, int height) {
        // The buffer size is chosen only from the layout's aspect ratio; the width and height
        // arguments are not used. Landscape and portrait 16:9 swap the same two constants.
        switch (subtitleData.getAspectRatio()) {
            case _16_9:
                surfaceTexture.setDefaultBufferSize(VideoConstants.WIDTH_FHD, VideoConstants.HEIGHT_FHD);
                break;
            case _9_16:
                surfaceTexture.setDefaultBufferSize(VideoConstants.HEIGHT_FHD, VideoConstants.WIDTH_FHD);
                break;
            case _1_1:
                surfaceTexture.setDefaultBufferSize(VideoConstants.HEIGHT_SQUARE, VideoConstants.HEIGHT_SQUARE);
                break;
            case _21_9:
                surfaceTexture.setDefaultBufferSize(VideoConstants.WIDTH_LARGE, VideoConstants.HEIGHT_FHD);
                break;
            case _4_5:
                surfaceTexture.setDefaultBufferSize(VideoConstants.HEIGHT_SQUARE, VideoConstants.HEIGHT_4_5);
                break;
            default:
                // Any other aspect ratio value stops setup with an exception.
                throw new IllegalArgumentException("Illegal aspect ratio");
        }
    }

    public void setSubtitleData(SubtitleLayoutResult subtitleData) {
        this.subtitleData = subtitleData;
        drawer.applyRenderInfo(subtitleData);
        if (renderer != null) {
            renderer.requestRedraw();
        }
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public int getRotation() {
        // Rotation, width and height are fixed at 0; the surface size comes from setBufferSize
        // instead.
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public boolean hasAudioTrack() {
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() + "{" +
                "duration=" + String.format(Locale.US, "%,d us", getDurationUs()) +
                ", update=" + frameRendered +
                ", text=" + subtitleText +
                '}';
    }

    private final class SubtitleRenderThread extends RenderTask {

        private static final int MSG_SEEK = 0;
        private static final int MSG_REDRAW = 1;

        /**
         * Capacity 1000; put blocks callers while it is full.
         */
        private final ArrayBlockingQueue<Integer> messageQueue = new ArrayBlockingQueue<>(1000);
        private volatile boolean running = true;

        private void requestRedraw() {
            enqueueRedraw();
        }

        /**
         * Draws once and marks the frame rendered before signalling ready. After that, each
         * message produces one rendered frame.
         */
        private void runLoop() {
            drawSubtitle();
            frameRendered = true;
            signalReady();
            try {
                // Thread.interrupted clears the flag while checking it; an interrupt during take
                // ends the loop through the catch.
                while (running && !Thread.interrupted()) {
                    int msg = messageQueue.take();
                    switch (msg) {
                        // A redraw repaints the canvas and falls through. Seeks, unknown values
                        // and the release value only reach renderFrame, so every message yields
                        // exactly one frame.
                        case MSG_REDRAW:
                            drawSubtitle();
                        default:
                        case MSG_SEEK:
                    }
                    renderFrame();
                }
            } catch (InterruptedException e) {
                LogUtils.debugWithTag("VideoProjectSubtitles", SubtitleInputSource.this + " got interruption.");
            }
        }

        private void drawSubtitle() {
            // A fresh Surface wraps the texture for each draw and is released in finally, so none
            // outlives the call.
            Surface surface = new Surface(surfaceTexture);
            try {
                // A null dirty rectangle locks the whole surface; if no layout data is set, the
                // canvas is posted without drawing.
                Canvas canvas = surface.lockCanvas(null);
                canvas.save();
                if (subtitleData != null) {
                    drawer.draw(canvas, subtitleData);
                }
                canvas.restore();
                surface.unlockCanvasAndPost(canvas);
            } catch (IllegalArgumentException | Surface.OutOfResourcesException e) {
                // Drawing failures are logged, and the loop keeps going.
                LogUtils.errorWithThrowable("VideoProjectSubtitles", e);
            } finally {
                surface.release();
            }
        }

        @Override
        float getAspectRatio() {
            // Requires subtitleData to be set.
            return subtitleData.getAspectRatio().getRatio().floatValue();
        }

        @Override
        void prepare(long amountUs) {
        }

        @Override
        boolean seek(long targetTimeUs, boolean allowForward) {
            try {
                // Just add a job to the queue for the thread to pick up.
                messageQueue.put(MSG_SEEK);
            } catch (InterruptedException e) {
                LogUtils.debugWithTag("VideoProjectSubtitles", SubtitleInputSource.this + " got interruption.");
                Thread.currentThread().interrupt();
            }
            return true;
        }

        @Override
        void release() {
            // Clears the flag, then adds a value matching no message so that a take blocked in the
            // loop wakes, renders once and exits. add does not wait for space; on a full queue it
            // throws instead.
            running = false;
            messageQueue.add(Integer.MAX_VALUE);
        }

        private void enqueueRedraw() {
            try {
                messageQueue.put(MSG_REDRAW);
            } catch (InterruptedException e) {
                LogUtils.debugWithTag("VideoProjectSubtitles", SubtitleInputSource.this + " got interruption.");
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                runLoop();
            } catch (Throwable e) {
                // Catch all errors so that an uncaught error does not end the app.
                LogUtils.errorWithTagAndThrowable("VideoProjectSubtitles", "Unexpected fatal error.", e);
            } finally {
                // finish runs after the loop ends, whether normally, by interrupt or by error.
                finish(false);
            }
        }
    }
}
