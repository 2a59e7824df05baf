/*
 * Holds the state that all waveform controllers share: durations in milliseconds, content width in
 * pixels, scale in pixels per millisecond and tick duration. It also links scrolling between a
 * track adapter and a WaveformLayout in both directions. The constructor subscribes to the
 * adapter's scroll callbacks, and bindLayout later subscribes to the layout's, so scrolls that
 * start in the layout are handled only after bindLayout. Either scroll path ends in the syncScroll
 * hook, and scroll end refreshes the bottom view through updateBottomScroll. Subclasses set
 * positionListener and maxDuration, often through alignPosition.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.controller;

import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;

public class BaseWaveformController {
    public static final int MILLIS_PER_MINUTE = (int) TimeUnit.MINUTES.toMillis(1);
    public static final int MILLIS_PER_SECOND = (int) TimeUnit.SECONDS.toMillis(1);

    public interface PositionListener {
        void onPositionChanged(int newPos, boolean finalPos);
    }

    protected PositionListener positionListener;
    protected int totalDuration;
    protected int maxDuration;
    protected int contentWidth;
    protected BaseWaveformAdapter adapter;
    protected double scale;
    protected int tickDuration;
    protected WaveformLayout waveformLayout;

    public BaseWaveformController(BaseWaveformAdapter adapter) {
        this.adapter = adapter;
        adapter.setScrollViewListener(this::onAdapterScroll);
        adapter.setScrollEndListener(this::onAdapterScrollEnd);
    }

    /**
     * An adapter scroll moves the layout's timeline to the same offset; it does not scroll the
     * adapter rows again.
     */
    private void onAdapterScroll(int left, int top) {
        updateLayoutScroll(left, top);
        syncScroll(left, top);
    }

    private void onAdapterScrollEnd() {
        updateBottomScroll();
    }

    /**
     * A layout scroll moves every adapter row through scrollAllTo.
     */
    private void onLayoutScroll(int offsetX, int offsetY) {
        adapter.scrollAllTo(offsetX, offsetY);
        syncScroll(offsetX, offsetY);
    }

    private void onLayoutScrollEnd() {
        updateBottomScroll();
    }

    /**
     * Updates totalDuration to the furthest end (position + offset) of all tracks
     */
    protected void updateTotalDuration() {
        // Starting from 0 means an empty track list gives totalDuration 0; tracks ending at 5000
        // and 8000 ms give 8000.
        int max = 0;
        for (Project project : adapter.getTracks()) {
            if (max < project.getPosition() + project.getOffset()) {
                max = project.getPosition() + project.getOffset();
            }
        }
        totalDuration = max;
    }

    /**
     * Collapses the expanded track and unchecks the volume toggle.
     */
    public void prepare() {
        adapter.collapseIfExpanded();
        waveformLayout.setVolumeChecked(false);
    }

    protected int alignPosition(int newSize) {
        TempoSettings tempoSettings = ProjectManager.getInstance().getProjectSettings();
        // Without project tempo settings the size is returned unaligned.
        if (tempoSettings != null) {
            // Milliseconds become bars, rounded up: 5000 ms at 120 bpm with 4 playable beats is 10
            // beats, or 2.5 bars, so 3 bars.
            int totalBars = (int) Math.ceil(newSize * 1f / MILLIS_PER_MINUTE * tempoSettings.getBpm()
                    / tempoSettings.getPlayableBeatCount());
            // Converts totalBars + 1 bars back to milliseconds with the inverse formula, leaving
            // room past the last bar.
            newSize = (int) ((totalBars + 1) * tempoSettings.getPlayableBeatCount()
                    / tempoSettings.getBpm() * MILLIS_PER_MINUTE);
        }
        return newSize;
    }

    public PositionListener getPositionListener() {
        return positionListener;
    }

    public BaseWaveformAdapter getAdapter() {
        return adapter;
    }

    protected void updateBottomScroll() {
        // Does nothing until bindLayout has run.
        if (waveformLayout != null) {
            waveformLayout.getBottomScrollView().updateCurrentTime();

        }
    }

    /**
     * Must run before the layout-dependent methods; it hands the adapter to the layout and routes
     * the layout's scroll events here.
     */
    public void bindLayout(WaveformLayout waveformLayout) {
        this.waveformLayout = waveformLayout;
        waveformLayout.setTrackAdapter(adapter);
        waveformLayout.setScrollListener(this::onLayoutScroll);
        waveformLayout.setScrollEndListener(this::onLayoutScrollEnd);
    }

    /**
     * Hook for subclasses: called after a scroll, to sync other scroll views.
     */
    protected void syncScroll(int offsetX, int offsetY) {
        // Default no-op
    }

    public void updateLayoutScroll(int newX, int newY) {
        if (waveformLayout != null) {
            waveformLayout.scrollTimelineTo(newX, newY);
        }
    }
}
