/*
 * Lays out a scrolling timeline in which one tick, TICK_SECONDS bars long, spans contentWidth
 * pixels. setScrollPosition derives tickDuration, scale and a bar-rounded maxDuration from the
 * tempo settings, totalDuration and a seek position. updateScrollLayout then pushes these values
 * to the layout and the adapter. Scrolling near the end grows maxDuration by one tick at a time up
 * to CommonDialogs.TEN_MINUTES_MILLIS. Position updates rebuild the layout only when the new
 * length reaches maxDuration. Before bindLayout, updateScrollLayout returns early, so bindLayout
 * re-applies the layout once maxDuration is known.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.controller;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.TrackVolumeAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class ScrollWaveformController extends BaseWaveformController {

    public static final int TICK_DIVISOR = 10;
    public static final int TICK_SECONDS = 60;

    public ScrollWaveformController(TrackVolumeAdapter adapter) {
        super(adapter);

        // One tick spans the window width minus the start margin.
        contentWidth = AppUtils.getWindowWidth() - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.waveform_start_margin);
        updateTotalDuration();
        // With no track content, tickDuration and scale stay 0 until a position update arrives.
        if (totalDuration != 0) {
            setScrollPosition(0);
        }

        positionListener = this::onPositionUpdate;
    }

    /**
     * totalDuration is always stored, but the layout is rebuilt only when newMax is at least the
     * current maxDuration.
     */
    private void onPositionUpdate(int newMax, boolean resetScroll) {
        totalDuration = newMax;
        if (maxDuration > newMax) {
            return;
        }

        // Passing the seekbar position keeps maxDuration from ending before the pointer; it falls
        // back to 0 when unbound.
        int position = waveformLayout != null ? waveformLayout.getSeekbarPosition() : 0;
        setScrollPosition(position);
    }

    private void onScrollChanged(int left, int top) {
        // Extends by one tick when left - top falls below a tenth of tickDuration, stopping at ten
        // minutes.
        if (left - top < tickDuration / TICK_DIVISOR) {
            if (maxDuration < CommonDialogs.TEN_MINUTES_MILLIS) {
                maxDuration = Math.min(maxDuration + tickDuration, CommonDialogs.TEN_MINUTES_MILLIS);
                updateScrollLayout();
            }
        }
    }

    @Override
    protected void updateBottomScroll() {
        if (waveformLayout != null) {
            waveformLayout.updatePointerPosition();
        }
    }

    @Override
    public void bindLayout(WaveformLayout waveformLayout) {
        super.bindLayout(waveformLayout);

        waveformLayout.setPositionChangeListener(this::onScrollChanged);

        // A nonzero maxDuration means setScrollPosition already ran while unbound and its layout
        // update was skipped.
        if (maxDuration != 0) {
            updateScrollLayout();
        }
    }

    public void setScrollPosition(int position) {
        // Durations here are in milliseconds
        TempoSettings tempoSettings = ProjectManager.getInstance().getProjectSettings();
        if (tempoSettings != null) {
            // At 120 bpm with 4 playable beats, 60 * 4 / 120 gives 2 minutes, so tickDuration is
            // 120000 ms; with a contentWidth of 1000 the scale is about 0.0083 px per ms.
            tickDuration = (int) (TICK_SECONDS * tempoSettings.getPlayableBeatCount()
                    / tempoSettings.getBpm() * MILLIS_PER_MINUTE);
            scale = contentWidth * 1f / tickDuration;

            // Round the total duration up to whole bars
            maxDuration = (int) ((int) Math.ceil(totalDuration * 1f / MILLIS_PER_MINUTE * tempoSettings.getBpm()
                    / tempoSettings.getPlayableBeatCount()) * tempoSettings.getPlayableBeatCount()
                    / tempoSettings.getBpm() * MILLIS_PER_MINUTE);
            // Adds whole ticks until the seek position fits, stopping at the ten-minute cap.
            while (position > maxDuration && maxDuration < CommonDialogs.TEN_MINUTES_MILLIS) {
                maxDuration += tickDuration;
            }

            // Guarantees at least one tick, so an empty project still shows a full tick of
            // timeline.
            maxDuration = Math.max(maxDuration, tickDuration);
            // Clamp if needed
            maxDuration = Math.min(maxDuration, CommonDialogs.TEN_MINUTES_MILLIS);

            updateScrollLayout();
        }
    }

    public int getTickDuration() {
        return tickDuration;
    }

    public double getScale() {
        return scale;
    }

    /** Width in pixels that one tick of the wave view spans on screen. */
    public int getWaveViewWidth() {
        return contentWidth;
    }

    public void refreshLayout() {
        // Uses the smaller screen dimension, not the window width as the constructor does, and
        // needs a bound layout for the seekbar read.
        contentWidth = AppUtils.getScreenMinDimension() - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.waveform_start_margin);
        updateTotalDuration();
        setScrollPosition(waveformLayout.getSeekbarPosition());
        // Also covers the case where no tempo settings exist and setScrollPosition did nothing.
        updateScrollLayout();
    }

    public void updateScrollLayout() {
        if (waveformLayout == null) {
            return;
        }
        // The bar is never narrower than one tick; the adapter's wave width adds another
        // contentWidth on top of it.
        int barWidth = Math.max((int) (scale * maxDuration), contentWidth);
        waveformLayout.setScale(scale, contentWidth);
        adapter.setScale(scale, maxDuration);
        adapter.setWaveWidth(contentWidth + barWidth);
        waveformLayout.setupSeekbar(barWidth, maxDuration, false);
    }
}
