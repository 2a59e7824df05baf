/*
 * Adds pinch zoom to waveform controllers, with zoomFactor defined as contentWidth divided by
 * availableWidth. The zoom level comes from MixerViewModel's level LiveData, observed only after
 * POST_DELAY_MS when this is a WaveformZoomController. It is applied through applyZoomFactor and
 * applyLayoutWidth, which derive the scale in pixels per millisecond and pass it to the layout,
 * the adapter and the timeline. Touch events feed a ScaleGestureDetector: begin records the focus
 * and scroll state, each step rescales and rescrolls, and end logs the zoom. bindLayout must run
 * before gestures or level updates because they use waveformLayout and seekBar.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.controller;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.MediaSeekBar;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class ZoomWaveformController extends BaseWaveformController {
    protected final ScaleGestureDetector scaleDetector;
    /**
     * startWidth is contentWidth when the gesture began; scrollStart is the content x under the
     * focus at that moment.
     */
    protected float startWidth;
    protected float scrollStart;
    protected float lastScaleFactor;
    /**
     * focusRatio is the focus position as a fraction of usableWidth, the width left after any
     * handle offset.
     */
    protected float focusRatio;
    protected float usableWidth;
    protected MixerViewModel viewModel;
    /**
     * Zero means no level has loaded yet, and applyZoomFactor then does nothing.
     */
    protected float zoomFactor = 0;
    protected int leftOffset;
    protected int handleOffset;
    protected int availableWidth;
    protected MediaSeekBar seekBar;
    protected boolean hasOffset;
    private boolean usePostDelay;
    private static int POST_DELAY_MS = 80;

    public ZoomWaveformController(BaseWaveformAdapter adapter, MixerViewModel viewModel, LifecycleOwner lifecycleOwner) {
        super(adapter);

        // Delay the first load for the waveform zoom controller.
        usePostDelay = this instanceof WaveformZoomController;

        scaleDetector = new ScaleGestureDetector(AppUtils.getAppContext(), new ScaleListener(this));
        this.viewModel = viewModel;
        viewModel.refreshLevelAsync(usePostDelay);

        if (usePostDelay) {
            // The level observer is registered only after the delay, on the main handler.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewModel.getLevel().observe(lifecycleOwner, this::onLevelLoaded);
                }

                private void onLevelLoaded(Float zoom) {
                    zoomFactor = zoom;
                    applyZoomFactor();
                }
            }, POST_DELAY_MS);
        } else {
            viewModel.getLevel().observe(lifecycleOwner, this::onZoomLoaded);
        }
    }

    private static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * The weak reference keeps the detector from holding the controller alive; callbacks are
         * dropped once it is collected.
         */
        private final WeakReference<ZoomWaveformController> controllerRef;

        public ScaleListener(ZoomWaveformController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            ZoomWaveformController controller = controllerRef.get();
            if (controller != null) {
                controller.handleScale(detector);
            }
            // SimpleOnScaleGestureListener's onScale returns false, so the detector keeps
            // accumulating and getScaleFactor stays relative to the gesture start.
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
            ZoomWaveformController controller = controllerRef.get();
            if (controller != null) {
                controller.handleScaleBegin(detector);
            }
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
            ZoomWaveformController controller = controllerRef.get();
            if (controller != null) {
                controller.handleScaleEnd();
            }
            super.onScaleEnd(detector);
        }
    }

    private void applyZoom(boolean scrollRight, float newZoom) {
        // With availableWidth 1000 and zoom 2.5 the content becomes 2500 px; zooming below 1 is
        // not possible.
        zoomFactor = Math.max(1f, newZoom); // Stay within sane bounds
        contentWidth = (int) (availableWidth * zoomFactor);

        seekBar.setLayout(scrollRight, true, contentWidth);
        // Keeps the content point under the focus fixed: a start width of 1000, scroll 0 and focus
        // 300 give 2500 / 1000 * 300 - 300 = 450.
        float newScroll = contentWidth / startWidth * scrollStart - usableWidth * focusRatio;
        adapter.setScrollPosition(newScroll);
        applyLayoutWidth();
    }

    private void onZoomLoaded(Float newZoom) {
        zoomFactor = newZoom;
        applyZoomFactor();
    }

    private void logZoomScaling() {
        int startScaling = SettingsPreferences.getInstance(AppUtils.getAppContext()).getStartScaling();

        int scalingValue = (int) zoomFactor;

        int screenType = 1;
        // Screen type is 2 for a TrimWaveformController and 1 for every other controller; the
        // logged scaling is zoomFactor truncated.
        if (!(this instanceof PlaybackWaveformController)) {
            if (this instanceof TrimWaveformController) {
                screenType = 2;
            }
        }
        AnalyticsEvents.logWaveformScalingChanged(AppUtils.getAppContext(), screenType, startScaling, scalingValue);
    }

    public void onTouchEvent(MotionEvent e) {
        scaleDetector.onTouchEvent(e);
    }

    public void applyLayoutWidth() {
        // 2000 px over 8000 ms gives 0.25 px per ms; the layout receives the viewport width, while
        // the adapter receives the full content width.
        scale = contentWidth * 1f / maxDuration;
        waveformLayout.setScale(scale, availableWidth);
        adapter.setScale(scale, maxDuration);
        adapter.setWaveWidth(contentWidth);
        waveformLayout.initTimeline(contentWidth, maxDuration);
    }

    @Override
    public void bindLayout(WaveformLayout waveformLayout) {
        super.bindLayout(waveformLayout);

        seekBar = waveformLayout.getSeekBar();
    }

    protected void applyZoomFactor() {
        if (zoomFactor != 0 && availableWidth != 0) {
            contentWidth = (int) (zoomFactor * availableWidth);
            applyLayoutWidth();
        }
    }

    public void handleScale(ScaleGestureDetector detector) {
        if (detector.getScaleFactor() != lastScaleFactor) {
            boolean scrollRight = detector.getScaleFactor() > lastScaleFactor;

            if (seekBar.isThumbTouched(scrollRight)) {
                // Divides by the previous cumulative factor, so only the change since the last
                // step multiplies zoomFactor.
                float newZoom = detector.getScaleFactor() * zoomFactor / lastScaleFactor;
                lastScaleFactor = detector.getScaleFactor();
                applyZoom(scrollRight, newZoom);
            }
        }
    }

    public void handleScaleBegin(ScaleGestureDetector detector) {
        // Re-derives the zoom from the current width, at least 1, since the width may have changed
        // since the last load.
        zoomFactor = Math.max(contentWidth * 1f / availableWidth, 1);
        waveformLayout.registerLayoutListener();
        lastScaleFactor = detector.getScaleFactor();
        // Focus is measured from the waveform's left edge, not from the screen's.
        float focus = detector.getFocusX() - leftOffset;

        int handleSize = hasOffset ? handleOffset : 0;
        usableWidth = availableWidth - handleSize;
        scrollStart = waveformLayout.getScrollPosition() + focus;
        startWidth = contentWidth;
        focusRatio = focus / usableWidth;

        // Stores the starting zoom, truncated, for the log written when the gesture ends.
        SettingsPreferences.getInstance(AppUtils.getAppContext()).setStartScaling((int) zoomFactor);
    }

    protected void handleScaleEnd() {
        // Logging runs on the task executor, off the gesture thread.
        TaskExecutor.getInstance().execute(this::logZoomScaling);
        waveformLayout.unregisterLayoutListener();
    }

    /**
     * Subclasses override this to turn the current width back into a zoom level and save it.
     */
    public void updateZoomPosition() {
        // no-op
    }
}
