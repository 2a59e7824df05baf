/*
 * Drives the video trim timeline: a zoomable strip of frame thumbnails with start and end handles
 * over a clip whose full length is given to setMaxMoveTime. Handle drags go through
 * onHandleChanged, which updates the duration label and seekbar and, on release, writes the range
 * into the bound VideoInterval and trimRange and enqueues a DataVideoCommand. Thumbnails come from
 * a VideoFrameExtractor that initThumbnailLoader creates, so it must run before setMaxMoveTime or
 * page loads. bindTrimInfo uses waveformLayout and therefore needs bindLayout first. alignPosition
 * is replaced so that lengths round up to the seekbar's tick step instead of whole bars.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.controller;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.video.DataVideoCommand;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.view.SeekBarTickDrawer;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.VideoEditWaveformAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.utils.VideoFrameExtractor;

public class TrimWaveformController extends ZoomWaveformController {
    /**
     * Besides the top row, one marker frame is loaded at each of 1 to TICK_COUNT - 1 twentieths of
     * the length, snapped down to TICK_INTERVAL milliseconds.
     */
    public static int TICK_INTERVAL = 100;
    public static int TICK_COUNT = 20;

    private final int thumbnailWidth;
    private WaveHandleView handleView;
    private IntervalEditor movieData;
    /**
     * The code stores the trim start in columns, the trim end in rows and the clip's full length
     * in selectedIndex.
     */
    private ImageGrid trimRange;
    private TextView durationText;
    private ObservableHorizontalScrollView scrollView;

    private VideoInterval videoInterval;
    private VideoFrameExtractor thumbnailLoader;

    public TrimWaveformController(VideoEditWaveformAdapter adapter, ObservableHorizontalScrollView scrollView,
                                  WaveHandleView handleView, TextView durationText, IntervalEditor movieData,
                                  MixerViewModel viewModel, LifecycleOwner lifecycleOwner) {
        super(adapter, viewModel, lifecycleOwner);

        this.scrollView = scrollView;
        this.handleView = handleView;
        this.durationText = durationText;
        this.movieData = movieData;

        trimRange = movieData.getTimeRange();

        // Sets the width that zoom factor 1 fills: the window width minus the trim margins.
        availableWidth = AppUtils.getWindowWidth() - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.trim_start_margin)
                - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.trim_end_margin);
        thumbnailWidth = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.trim_thumbnail_size);
        handleView.setOnTouchListener(this.handleView.getHandleViewTouchListener());
        // Scrolls of the thumbnail scroll view go to this class's onAdapterScroll, not to the base
        // one.
        scrollView.setScrollViewListener(this::onAdapterScroll);

        handleView.setChangeListener(this::onHandleChanged);
        adapter.setPageLoadListener(this::onPageLoadRequested);
    }

    /**
     * Rounds up to a multiple of the level's milliseconds per tick: with a step of 500, 1200 gives
     * remainder 200 and quotient 2, so 1500; exact multiples and 0 stay unchanged.
     */
    private int roundUpToStep(int position, int zoomLevelIndex) {
        int snapStep = SeekBarTickDrawer.getTimeLevels().get(zoomLevelIndex).getMsPerTick();
        int remainder = position % snapStep;
        int quotient = position / snapStep;
        int roundedUp = remainder != 0 ? quotient + 1 : quotient;
        return roundedUp * snapStep;
    }

    /**
     * Formats as minutes:seconds:hundredths, so 75430 ms gives 01:15:43; minutes do not wrap at
     * 60.
     */
    public static String formatTime(long ms) {
        long min = TimeUnit.MILLISECONDS.toMinutes(ms);
        long second = TimeUnit.MILLISECONDS.toSeconds(ms % MILLIS_PER_MINUTE);
        long ms10 = ms % MILLIS_PER_MINUTE % MILLIS_PER_SECOND / 10;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", min, second, ms10);
    }

    private void loadThumbnails(int frameTime, int thumbnailCount, boolean isTopRow) {
        // Converts one thumbnail's pixel width into milliseconds using the current scale, which
        // applyLayoutWidth sets.
        int frameOffset = (int) (thumbnailWidth / scale);
        thumbnailLoader
                .extractFramesAsync(frameTime, thumbnailWidth, frameOffset, thumbnailCount, row ->
                onThumbnailLoaded(isTopRow, row));
    }

    private void loadThumbnailRow(int maxDuration) {
        // Counts enough thumbnails to cover the visible width, rounding up: 1000 px with 120 px
        // thumbnails gives 8 with remainder 40, so 9.
        int thumbnailCount = availableWidth / thumbnailWidth;
        thumbnailCount = availableWidth % thumbnailWidth != 0 ? thumbnailCount + 1 : thumbnailCount;
        loadThumbnails(0, thumbnailCount, true);
        // A length of 12345 gives a delta of 617, so the first marker time 617 is snapped down to
        // 600.
        int delta = maxDuration / TICK_COUNT;
        for (int i = 1; i < TICK_COUNT; i++) {
            int frameTime = delta * i;
            frameTime = (frameTime / TICK_INTERVAL) * TICK_INTERVAL;
            loadThumbnails(frameTime, 1, false);
        }
    }

    private void onThumbnailLoaded(boolean isTopRow, int row) {
        // Only top-row results refresh adapter pages; marker frames trigger no refresh here.
        if (isTopRow) {
            ((VideoEditWaveformAdapter) adapter).refreshPages(row);
        }
    }

    private void onHandleChanged(int changed, boolean startHandleChanged) {
        // movingTime is the time of whichever handle moved; a change code of 0 starts a drag, 2
        // continues it, and any other value finishes it.
        int movingTime = (int) (startHandleChanged ? handleView.getStartTimeMs() : handleView.getEndTimeMs());

        if (changed == 0) {
            // onStartDragging
            int durationMs = (int) (handleView.getEndTimeMs() - handleView.getStartTimeMs());
            durationText.setText(formatTime(durationMs));
            // The seekbar is hidden for the whole drag and shown again on finish.
            waveformLayout.setSeekbarDisplay(false);
            waveformLayout.getSeekbarListener().onTrackingTouch(WaveformLayout.TrackingState.START, movingTime);
        } else if (changed == 2) {
            // onDragging
            if (startHandleChanged) {
                // While dragging, the side being dragged is reset to its original value in both
                // milliseconds and microseconds; the new range is written only on finish.
                int originalStartMs = videoInterval.getOriginalStartMs();
                videoInterval.setStartTimeMs(originalStartMs);
                videoInterval.setClipStartUs(TimeUnit.MILLISECONDS.toMicros(originalStartMs));
            } else {
                int originalDurationMs = videoInterval.getOriginalDurationMs();
                videoInterval.setDurationMs(originalDurationMs);
                videoInterval.setClipDurationUs(TimeUnit.MILLISECONDS.toMicros(originalDurationMs));
            }
            int durationMs = (int) (handleView.getEndTimeMs() - handleView.getStartTimeMs());
            positionTrimLabel();
            durationText.setText(formatTime(durationMs));
            // Reports the moving handle's time as the seek progress so the view follows the drag.
            waveformLayout.getSeekbarListener()
                    .onProgressChanged(waveformLayout.getMaxPosition(), movingTime, true);
        } else {
            // onDraggingFinished
            int startTimeMs = (int) handleView.getStartTimeMs();
            int endTimeMs = (int) handleView.getEndTimeMs();
            int durationMs = endTimeMs - startTimeMs;
            videoInterval.setStartTimeMs(startTimeMs);
            videoInterval.setClipStartUs(TimeUnit.MILLISECONDS.toMicros(startTimeMs));
            videoInterval.setDurationMs(durationMs);
            videoInterval.setClipDurationUs(TimeUnit.MILLISECONDS.toMicros(durationMs));
            // Clamps the seekbar into the new range, so with a range of 2000 to 5000 ms a position
            // of 1000 moves to 2000.
            if (waveformLayout.getSeekbarPosition() < startTimeMs) {
                waveformLayout.setSeekbarPosition(startTimeMs);
            }
            if (waveformLayout.getSeekbarPosition() > endTimeMs) {
                waveformLayout.setSeekbarPosition(endTimeMs);
            }
            if (waveformLayout.getSeekbarListener() != null) {
                waveformLayout.getSeekbarListener()
                        .onProgressChanged(waveformLayout.getMaxPosition(), waveformLayout.getSeekbarPosition(), true);
            }
            waveformLayout.getSeekbarListener().onTrackingTouch(WaveformLayout.TrackingState.STOP, movingTime);
            waveformLayout.setSeekbarRange(startTimeMs, endTimeMs);
            waveformLayout.setSeekbarDisplay(true);

            // The snapshot is taken before trimRange changes, so the command receives both the
            // previous range and the new one.
            ImageGrid last = trimRange.clone();
            trimRange.setColumns(startTimeMs);
            trimRange.setRows(endTimeMs);
            CommandManager.enqueue(new DataVideoCommand(movieData, last, trimRange));
            // The daily trim counter is incremented on the task executor, off the calling thread.
            TaskExecutor.getInstance().execute(TrimWaveformController::incrementTrimCount);
        }
    }

    private void onPageLoadRequested(int frameTime, int thumbnailCount) {
        loadThumbnails(frameTime, thumbnailCount, true);
    }

    /**
     * Runs 200 ms after a pinch ends: it re-applies the adapter's stored scroll offset to every
     * row and loads any thumbnail pages still missing.
     */
    private void restoreScroll() {
        int scrollX = ((VideoEditWaveformAdapter) adapter).getScrollPosition();
        adapter.scrollAllTo(scrollX, 0);
        ((VideoEditWaveformAdapter) adapter).loadMissingPages();
    }

    /**
     * Scroll-view movement goes to the layout timeline and all adapter rows; syncScroll is not
     * called on this path.
     */
    private void onAdapterScroll(int left, int top) {
        updateLayoutScroll(left, top);
        adapter.scrollAllTo(left, top);
    }

    private static void incrementTrimCount() {
        ProjectStore.getInstance(null).incrementDailyCount("video_movie_trim_count");
    }

    @Override
    public void bindLayout(WaveformLayout waveformLayout) {
        super.bindLayout(waveformLayout);
        // The handles follow the clip's frame row as the track list lays out and scrolls its rows.
        RecyclerView list = waveformLayout.getTrackList();
        list.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeHandleView());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                placeHandleView();
            }
        });
    }

    /**
     * The layout puts the handle view at the track list's top; it is moved down to the frame row
     * and shown while the list shows that row whole.
     */
    private void placeHandleView() {
        View row = ((VideoEditWaveformAdapter) adapter).getVideoItemView();
        RecyclerView list = waveformLayout.getTrackList();
        // The handles show only while the frame row is attached to the list and lies wholly within
        // its height; INVISIBLE keeps their layout space.
        boolean whole = row != null && row.getParent() == list && row.getTop() >= 0 && row.getBottom() <= list.getHeight();
        handleView.setVisibility(whole ? View.VISIBLE : View.INVISIBLE);
        if (whole) {
            handleView.setTranslationY(row.getTop());
        }
    }

    @Override
    public void applyLayoutWidth() {
        // After the base computes scale, the same scale goes to the caption editor, and the handle
        // view gets contentWidth so that handle pixels line up with the thumbnails.
        super.applyLayoutWidth();
        CaptionEditor.getInstance().setScale(scale);
        ViewUtil.setViewWidthIfChanged(handleView, contentWidth);
        handleView.setMaxDuration(maxDuration);
    }

    /**
     * Set the maximum move time for the range
     */
    public void setMaxMoveTime(int maxMove) {
        handleView.setMaxMoveTime(maxMove);
        // selectedIndex holds the full length, and bindTrimInfo clamps the end to it.
        trimRange.setSelectedIndex(maxMove);
        // maxDuration becomes maxMove rounded up to a tick step; applyZoomFactor then sets the
        // scale that loadThumbnailRow reads.
        maxDuration = alignPosition(maxMove);
        applyZoomFactor();

        // Load the thumbnails in the background.
        TaskExecutor.getInstance().execute(() -> loadThumbnailRow(maxMove));
    }

    public double getScale() {
        return scale;
    }

    public VideoInterval getTrimInfo() {
        return videoInterval;
    }

    /**
     * A hit needs y inside the handle view's window bounds and x within handlerWidth to the right
     * of the start position or to the left of the end position; offset shifts both handles left.
     */
    public boolean isOnHandle(MotionEvent event, int offset) {
        float x = event.getX();
        float y = event.getY();
        int[] location = new int[2];
        handleView.getLocationInWindow(location);
        int left = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.trim_start_margin);
        int leftHandle = handleView.getStartPos() + left - offset;
        int handlerWidth = handleView.getHandlerWidth();

        int rightHandle = handleView.getEndPos() + left - offset;
        return y > location[1] && y < location[1] + handleView.getMeasuredHeight() &&
                ((x > leftHandle && x < leftHandle + handlerWidth) || (x < rightHandle && x > rightHandle - handlerWidth));
    }

    /**
     * The hit area spans from start ms times scale to end ms times scale, plus the margin and
     * minus offset, over one thumbnail height below the row's top; it is false when the row view
     * is absent.
     */
    public boolean isOnTrimRange(MotionEvent event, int offset) {
        View target = ((VideoEditWaveformAdapter) adapter).getVideoItemView();
        if (target == null) return false;
        float x = event.getX();
        float y = event.getY();
        int[] dimens = new int[4];
        int right = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.waveform_start_margin);
        int[] location = new int[2];
        target.getLocationInWindow(location);
        dimens[0] = (int) (trimRange.getColumns() * scale) + right - offset;
        dimens[1] = location[1];
        dimens[2] = (int) (trimRange.getRows() * scale) + right - offset;
        dimens[3] = dimens[1] + AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.trim_thumbnail_size);
        return x > dimens[0] && x < dimens[2] && y > dimens[1] && y < dimens[3];
    }

    public void releaseThumbnailLoader() {
        // Can be called before initThumbnailLoader; the release is then skipped.
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
        }
    }

    public void initThumbnailLoader(String path) {
        thumbnailLoader = new VideoFrameExtractor(path);
        // trimRange receives the extractor's frame cache.
        trimRange.setBitmaps(thumbnailLoader.getFrameCache());
    }

    /**
     * The end is clamped to the full length, so a start of 2000 with a duration of 9000 and a full
     * length of 10000 gives an end of 10000.
     */
    public void bindTrimInfo(VideoInterval vi) {
        videoInterval = vi;
        int selectStartIndex = vi.getStartTimeMs();
        int selectEnd = vi.getStartTimeMs() + vi.getDurationMs();
        if (selectEnd > trimRange.getSelectedIndex()) {
            selectEnd = trimRange.getSelectedIndex();
        }
        trimRange.setColumns(selectStartIndex);
        trimRange.setRows(selectEnd);
        handleView.setStartTimeMs(selectStartIndex);
        handleView.setEndTimeMs(selectEnd);

        waveformLayout.setSeekbarPosition(selectStartIndex);
        waveformLayout.setSeekbarRange(selectStartIndex, selectEnd);
        ((VideoEditWaveformAdapter) adapter).setWaveformInfo(trimRange);
    }

    /**
     * Centres the label between the handles, shifts it by the scroll offset and clamps it: handles
     * at 100 and 500 with a label width of 80, a minimum margin of 16 and no scroll give 160 + 100
     * + 16 = 276.
     */
    public void positionTrimLabel() {
        int minLeft = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.trim_label_min_margin);
        int maxLeft = AppUtils.getWindowWidth() - durationText.getWidth() - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.trim_label_end_margin);
        int duration = handleView.getEndPos() - handleView.getStartPos();
        int center = (duration - durationText.getMeasuredWidth()) / 2;
        int newLeft = center + handleView.getStartPos() + minLeft - scrollView.getScrollX();
        newLeft = Math.min(Math.max(newLeft, minLeft), maxLeft);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) durationText.getLayoutParams();
        params.leftMargin = newLeft;
        durationText.setLayoutParams(params);
    }

    @Override
    protected int alignPosition(int newSize) {
        Context context = AppUtils.getAppContext();
        TempoSettings tempoSettings = ProjectManager.getInstanceForContext(context).getProjectSettings();
        // Picks the tick level for the span from 0 to newSize across availableWidth and rounds up
        // to that level's step.
        return roundUpToStep(newSize, SeekBarTickDrawer.findLevel(0, newSize, availableWidth, tempoSettings, 0, true, true));
    }

    @Override
    protected void updateBottomScroll() {
        // After each scroll end it also fills missing thumbnail pages and resets and redraws the
        // caption editor.
        super.updateBottomScroll();
        ((VideoEditWaveformAdapter) adapter).loadMissingPages();
        CaptionEditor editor = CaptionEditor.getInstance();
        editor.resetState();
        editor.refreshView();
    }

    @Override
    protected void syncScroll(int offsetX, int offsetY) {
        // Skips the call when the scroll view is already at offsetX.
        if (scrollView.getScrollX() != offsetX) {
            scrollView.scrollTo(offsetX, offsetY);
        }
    }

    @Override
    protected void applyZoomFactor() {
        // Requires a nonzero maxDuration because applyLayoutWidth divides by it; unlike the base
        // version, availableWidth is not checked.
        if (maxDuration != 0 && zoomFactor != 0) {
            contentWidth = (int) (zoomFactor * availableWidth);
            applyLayoutWidth();
        }
    }

    @Override
    protected void handleScaleEnd() {
        super.handleScaleEnd();

        MainHandler.getInstance().postDelayed(this::restoreScroll, 200);
    }

    @Override
    public void updateZoomPosition() {
        // The zoom is the plain width ratio, without the duration correction that
        // PlaybackWaveformController applies.
        if (availableWidth != 0) {
            float newZoom = contentWidth * 1f / availableWidth;
            zoomFactor = newZoom;
            viewModel.setLevelAsync(newZoom, false);
        }
    }
}
