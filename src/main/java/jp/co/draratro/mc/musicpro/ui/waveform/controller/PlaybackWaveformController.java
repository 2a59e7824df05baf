package jp.co.draratro.mc.musicpro.ui.waveform.controller;

import androidx.lifecycle.LifecycleOwner;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.WaveformTrackAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * Zoom controller for playback. contentWidth follows the zoom factor, and maxDuration keeps one
 * spare bar past the recorded length.
 */
public class PlaybackWaveformController extends ZoomWaveformController {
    private int screenWidth;
    private int waveformHeight;

    public PlaybackWaveformController(WaveformTrackAdapter adapter, MixerViewModel viewModel, LifecycleOwner lifecycleOwner) {
        super(adapter, viewModel, lifecycleOwner);

        leftOffset = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.waveform_left_offset);
        handleOffset = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.waveform_handle_offset);
        updateTotalDuration();
        maxDuration = alignPosition(totalDuration);
        positionListener = this::onPositionUpdate;
    }

    /**
     * Callback for updated seekbar position.
     * @param newMax The new total duration.
     * @param updateSize Whether to recompute maxDuration and reapply the zoom factor. If false, the
     *                   layout only grows when the aligned duration gets larger.
     */
    private void onPositionUpdate(int newMax, boolean updateSize) {
        if (updateSize) {
            maxDuration = alignPosition(newMax);
            applyZoomFactor();
        } else {
            int newSize = alignPosition(newMax);
            // Nothing is recorded yet and only the one-bar default is shown, so the content fills
            // the available width instead of keeping the old scale.
            if (totalDuration == 0 && maxDuration == getPlaybackLimit()) {
                // Nothing recorded yet: fill the available width.
                contentWidth = availableWidth;
                maxDuration = newSize;
                applyLayoutWidth();
            } else if (newSize > maxDuration) {
                // Grow contentWidth with the duration so that the scale is preserved.
                int esize = newSize;
                // Keeps the ms-per-pixel ratio. Example: maxDuration 6000 over 600 px is 10 ms/px,
                // so a newSize of 8000 gives 800 px.
                contentWidth = (int) (esize / (maxDuration * 1f / contentWidth));
                maxDuration = newSize;
                applyLayoutWidth();
            }
        }
        // This is updated last so that the check above still sees the previous total.
        totalDuration = newMax;
    }

    private void onScreenWidthChanged(int newScreenWidth) {
        screenWidth = newScreenWidth;
        availableWidth = screenWidth - leftOffset;
        applyZoomFactor();
    }

    /**
     * Length of one bar in ms, or 0 without tempo settings.
     */
    protected int getPlaybackLimit() {
        TempoSettings tempoSettings = ProjectManager.getInstance().getProjectSettings();
        if (tempoSettings != null) {
            return (int) tempoSettings.getBarDurationMillis();
        }
        return 0;
    }

    /**
     * Full height of the bound waveform layout, taken the first time it is asked for, so that the
     * edit screen can shrink the layout in export mode and restore it afterwards.
     */
    public int getWaveformHeight() {
        if (waveformHeight == 0) {
            waveformHeight = waveformLayout.getHeight();
        }
        return waveformHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void updateAvailableWidth(boolean showHandle) {
        availableWidth = screenWidth - leftOffset;
        if (showHandle) {
            int handleOffset = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.waveform_handle_offset);
            availableWidth -= handleOffset;

        }
        applyZoomFactor();
    }

    public void refresh() {
        updateTotalDuration();
        maxDuration = alignPosition(totalDuration);
        // A zoom below 1, including the unloaded 0, is treated as 1 so the content never gets
        // narrower than the available width.
        contentWidth = (int) (Math.max(zoomFactor, 1) * availableWidth);
        applyLayoutWidth();
    }

    public void setHasOffset(boolean hasOffset) {
        this.hasOffset = hasOffset;
    }

    /**
     * Negative when the offsets exceed screenWidth, for example when updateAvailableWidth runs
     * while screenWidth is still 0.
     */
    public void checkAvailableWidth() {
        if (availableWidth < 0) {
            waveformLayout.updateWidth();
        }
    }

    @Override
    public void bindLayout(WaveformLayout waveformLayout) {
        super.bindLayout(waveformLayout);

        waveformLayout.setScreenWidthListener(this::onScreenWidthChanged);
    }

    @Override
    public void updateZoomPosition() {
        if (availableWidth != 0) {
            // Scales the zoom by the aligned duration relative to the layout's max position.
            float scaledMax = alignPosition(totalDuration) * 1f / waveformLayout.getMaxPosition();
            float newZoom = contentWidth * 1f / availableWidth * scaledMax;
            zoomFactor = newZoom;
            viewModel.setLevelAsync(newZoom, false);
        }
    }
}
