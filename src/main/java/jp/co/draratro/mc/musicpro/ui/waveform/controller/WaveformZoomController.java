/*
 * Maps a track duration onto the pixel width of the waveform strip and pushes the resulting scale
 * to the layout and the track adapter. The constructor installs onLengthChanged as the position
 * listener. Each new duration then does one of three things: it resets to a default length, picks
 * the default scale, or keeps the previous pixels per unit when earlier values exist. applyZoom
 * clamps the content so it is not narrower than the visible width. applyLayoutWidth then publishes
 * the scale, the tick length and the wave width.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.controller;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.TrackListAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class WaveformZoomController extends ZoomWaveformController {
    /**
     * Duration used when the track length is 0, and the divisor of the starting scale when
     * zoomFactor is -1.
     */
    public static int defaultLength = 30000;

    public WaveformZoomController(TrackListAdapter adapter, MixerViewModel viewModel, androidx.lifecycle.LifecycleOwner owner) {
        super(adapter, viewModel, owner);
        leftOffset = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_J);
        availableWidth = AppUtils.getWindowWidth() - leftOffset;
        positionListener = this::onLengthChanged;
    }

    private void applyZoom(float factor) {
        // With availableWidth 1000, maxDuration 20000 and factor 1000/30000, the width is 666, so
        // it is clamped to 1000 and maxDuration becomes 30000, keeping the same pixels per unit;
        // zoomFactor ends at 1.0.
        contentWidth = (int) (maxDuration * factor);
        if (contentWidth < availableWidth) {
            contentWidth = availableWidth;
            maxDuration = (int) (contentWidth / factor);
        }
        zoomFactor = contentWidth * 1.0f / availableWidth;
    }

    private void onLengthChanged(int duration, boolean isAnimated) {
        totalDuration = duration;
        int priorDuration = maxDuration;
        if (duration == 0) {
            maxDuration = defaultLength;
            contentWidth = availableWidth;
            zoomFactor = 1.0f;
            applyLayoutWidth();
        } else {
            maxDuration = duration;
        }

        if (duration != 0 && zoomFactor == -1f) {
            applyZoom(availableWidth * 1.0f / defaultLength);
            applyLayoutWidth();
        }
        else if (duration != 0 && contentWidth != 0 && priorDuration != 0 && zoomFactor != 0f) {
            applyZoom(contentWidth * 1.0f / priorDuration);
            applyLayoutWidth();
        }
    }

    @Override
    public void applyLayoutWidth() {
        scale = contentWidth * 1.0f / maxDuration;
        // Duration that fits in one visible width at this scale.
        tickDuration = (int) (availableWidth / scale);
        waveformLayout.setScale(scale, availableWidth);
        adapter.setScale(scale, maxDuration);
        adapter.setWaveWidth(availableWidth + contentWidth);
        waveformLayout.setupSeekbar(contentWidth, maxDuration, true);
    }

    public int getStep() {
        return tickDuration;
    }

    public double getRatio() {
        return scale;
    }

    @Override
    protected void updateBottomScroll() {
        if (waveformLayout != null) {
            waveformLayout.updatePointerPosition();
        }
    }

    @Override
    protected void applyZoomFactor() {
        if (maxDuration == 0 || zoomFactor == 0f || totalDuration == 0) {
            return;
        }
        if (zoomFactor == -1f) {
            applyZoom(availableWidth * 1.0f / defaultLength);
        } else {
            applyZoom(zoomFactor);
        }
        contentWidth = (int) (availableWidth * zoomFactor);
        applyLayoutWidth();
    }

    @Override
    public void updateZoomPosition() {
        if (availableWidth == 0) {
            return;
        }
        zoomFactor = contentWidth * 1.0f / maxDuration;
        viewModel.setLevelAsync(zoomFactor, true);
    }
}
