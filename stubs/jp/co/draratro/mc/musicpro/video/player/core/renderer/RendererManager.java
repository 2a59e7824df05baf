package jp.co.draratro.mc.musicpro.video.player.core.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoSource;

/**
 * Stand-in for the GL renderer: no GL context is made. It keeps the surface, the sizes and the
 * active sources as the sequencers hand them over; a draw request latches each active source's
 * latest frame (VideoSource.updateFrame), posts one plain frame (a solid fill, drawn with a
 * hardware canvas) to the surface, so that the preview shows it and an encoder's input surface
 * receives it, and reports the drawn frame to the listener, which is the data flow that playback
 * and export wait on.
 */
public class RendererManager {

    /**
     * Told after each frame request has been handled.
     */
    public interface Listener {
        void onFrameDrawn();
    }

    private final List<VideoSource> activeSources = new ArrayList<>();
    private Listener listener;
    private Surface surface;
    private boolean created;
    private int surfaceWidth;
    private int surfaceHeight;
    private int videoWidth;
    private int videoHeight;
    private long lastDrawTimeUs = -1;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void initialize(Surface surface) {
        this.surface = surface;
    }

    public void onSurfaceCreated() {
        created = true;
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public synchronized void activateSource(VideoSource source) {
        if (!activeSources.contains(source)) {
            activeSources.add(source);
        }
    }

    public synchronized void deactivateSource(VideoSource source) {
        activeSources.remove(source);
    }

    /**
     * A request at the time already drawn is skipped unless forced.
     */
    public synchronized void requestDraw(long timeUs, boolean force) {
        if (!created || (!force && timeUs == lastDrawTimeUs)) {
            return;
        }
        for (VideoSource source : activeSources) {
            if (source.getSurfaceTexture() != null) {
                source.updateFrame();
            }
        }
        if (surface != null && surface.isValid()) {
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawColor(Color.DKGRAY);
            surface.unlockCanvasAndPost(canvas);
        }
        lastDrawTimeUs = timeUs;
        if (listener != null) {
            listener.onFrameDrawn();
        }
    }

    /**
     * Forgets the last drawn time, so the next request draws again.
     */
    public synchronized void resetRenderer() {
        lastDrawTimeUs = -1;
    }

    public synchronized void finish() {
        activeSources.clear();
        created = false;
        surface = null;
    }
}
