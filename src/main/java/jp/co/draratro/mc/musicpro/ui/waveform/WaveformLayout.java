/*
 * Provides a waveform editor panel: a vertical track list, two horizontal scroll views kept at the
 * same offset, a MediaSeekBar and a plain SeekBar that both carry the play position in
 * milliseconds, and a volume toggle that expands the adapter's rows. A scroll of either horizontal
 * view is copied to the other, then syncSeekbar decides whether the thumb is on screen and passes
 * the scroll offset to the MediaSeekBar. While the user drags the MediaSeekBar, its listener
 * clamps progress to the set range and to a window inside the visible span, nudging the scroll at
 * the edges. Call setScale before initTimeline or setupSeekbar, setTrackAdapter before anything
 * that reads the adapter or layout manager, and bindViewModel before syncSeekbar, which reads the
 * view model without a null check.
 */
package jp.co.draratro.mc.musicpro.ui.waveform;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.view.RvLinearLayoutManager;
import jp.co.draratro.mc.musicpro.ui.view.volume.volumeview.VolumeControlButton;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.RecyclerViewUtil;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class WaveformLayout extends ConstraintLayout {
    /**
     * Delay used for every posted scroll or seek, giving layout time to settle before positions
     * are applied.
     */
    public static final int SCROLL_DELAY_MS = 200;
    /**
     * startOffset is screenDurationMs divided by this in append-sample mode and in initTimeline.
     */
    private static final int START_DIVISOR = 6;
    /**
     * Ten seconds in milliseconds. It's also the start offset of audio data.
     */
    public static final int TEN_SECONDS_MS = (int)(TimeUnit.SECONDS.toMillis(1) * 10);
    /**
     * Pixels the bottom scroll view moves on each drag event that pins the thumb to an edge of the
     * visible window.
     */
    private static final int SCROLL_STEP = 20;
    private BaseWaveformAdapter adapter;
    private final RecyclerView trackList;
    private final MediaSeekBar mediaSeekBar;
    private final SeekBar seekBar;
    private final TimelineScrollView bottomScrollView;
    private final ObservableHorizontalScrollView timeLineScrollView;
    private final VolumeControlButton volumeButton;
    private final View noDataLayout;
    private final View seekbarOverlay;
    private MixerViewModel viewModel;
    private SeekbarListener seekbarListener;
    private ScreenWidthListener screenWidthListener;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private ViewTreeObserver.OnGlobalLayoutListener widthLayoutListener;
    private View volumeDetailView;

    public enum TrackingState {START, STOP}
    private boolean hideNoDataLayout = false;

    public int getMaxPosition() {
        return mediaSeekBar.getMax();
    }

    /**
     * Horizontal offset of the bottom scroll view in pixels, not milliseconds.
     */
    public int getScrollPosition() {
        return bottomScrollView.getScrollX();
    }

    public MediaSeekBar getSeekBar() {
        return mediaSeekBar;
    }

    /**
     * Returns a View visibility constant for the plain seek bar, which syncSeekbar toggles between
     * VISIBLE and INVISIBLE.
     */
    public int getSeekbarDisplay() {
        return seekBar.getVisibility();
    }

    public SeekbarListener getSeekbarListener() {
        return seekbarListener;
    }

    public int getSeekbarPosition() {
        return mediaSeekBar.getProgress();
    }

    public ObservableHorizontalScrollView getTimeLineScrollView() {
        return timeLineScrollView;
    }

    public RecyclerView getTrackList() {
        return trackList;
    }

    public VolumeControlButton getVolumeButton() {
        return volumeButton;
    }

    /**
     * Measured height, so it is 0 before the track list has been measured.
     */
    public int getWaveViewHeight() {
        return trackList.getMeasuredHeight();
    }

    /**
     * Needs setTrackAdapter to have run first, since the current adapter is passed to the button.
     */
    public void bindVolumeButton(VolumeControlButton.EnabledSource tag) {
        volumeButton.bind(adapter, tag);
    }

    public boolean isTracking() {
        return isTracking;
    }

    public boolean isTouchScrolling() {
        // scrollState is static, so this reflects the shared scroll state rather than only this
        // layout's scroll views.
        return ObservableHorizontalScrollView.scrollState.get() == ObservableHorizontalScrollView.ScrollState.TOUCH_SCROLL;
    }

    public void scrollToCurrentPosition(boolean waitLayout) {
        // The selected row is read now, so with waitLayout the delayed scroll still targets the
        // row selected at call time. Throws if no adapter is set.
        int trackIndex = adapter.getSelectedPosition();
        if (waitLayout) {
            MainHandler.getInstance().postDelayed(() -> scrollToPositionDelayed(trackIndex), SCROLL_DELAY_MS);
        } else {
            scrollTrackToPosition(trackIndex);
        }
    }

    public void setHideNoDataLayout(boolean b) {
        hideNoDataLayout = b;
    }

    public void setLayoutCanScroll(boolean enable) {
        // layoutManager is created in setTrackAdapter, so this must not run before it.
        layoutManager.setVerticalScrollEnabled(enable);
    }

    public interface PositionChangeListener{
        void onPositionChanged(int max, int currentPos);
    }
    private PositionChangeListener positionChangeListener;
    public void setPositionChangeListener(PositionChangeListener listener) {
        positionChangeListener = listener;
    }
    public void setScreenWidthListener(ScreenWidthListener screenWidthListener) {
        this.screenWidthListener = screenWidthListener;
    }
    public void setScrollEndListener(ObservableHorizontalScrollView.ScrollEndListener listener) {
        bottomScrollView.setScrollEndListener(listener);
    }

    public void setScrollListener(ObservableHorizontalScrollView.ScrollViewListener scrollListener) {
        this.scrollListener = scrollListener;
    }
    public void setSeekBarAndScrollViewDisable(boolean disable) {
        mediaSeekBar.setEnabled(disable);
        seekBar.setEnabled(disable);
        bottomScrollView.setCanScroll(disable);
    }
    public void setSeekbarDisplay(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's width in the layout, which syncSeekbar's
        // position math depends on.
        seekBar.setVisibility(show? View.VISIBLE : View.INVISIBLE);
        mediaSeekBar.setDrawThumb(show);
        if(show){
        // Syncing on show may immediately hide the bar again if the thumb lies left of the
        // timeline view.
        syncSeekbar();
        }
    }

    public void setSeekbarListener(SeekbarListener seekbarListener) {
        this.seekbarListener = seekbarListener;
    }
    /**
     * Moves both bars without scrolling or syncing visibility; applySeekbarPosition adds those
     * steps.
     */
    public void setSeekbarPosition(int position) {
        seekBar.setProgress(position);
        mediaSeekBar.setProgress(position);
    }

    public void setVolumeChecked(boolean b) {
        // Only the button and panel change here; the adapter's expanded state is left as is,
        // unlike onVolumeClick.
        volumeButton.setChecked(b);
        volumeDetailView.setVisibility(b ?  View.VISIBLE: View.GONE);
    }

    public void setVolumeClickListener(View.OnClickListener listener) {
        volumeClickListener = listener;
    }

    public void setVolumeEnable(boolean enable) {
        volumeButton.setEnabled(enable);
    }

    public void unregisterLayoutListener() {
        // Pairs with registerLayoutListener; the same listener instance is removed so the pair can
        // be repeated.
        mediaSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    public interface SeekbarListener {
        void onProgressChanged(int max, int progress, boolean fromUser);

        void onTrackingTouch(TrackingState state, int progress);
    }

    public interface ScreenWidthListener {
        void onScreenWidthChanged(int width);
    }

    private ObservableHorizontalScrollView.ScrollViewListener scrollListener;
    private boolean isTracking = false;
    /**
     * Lower bound for dragged progress; 0 means no lower bound in the drag handler.
     */
    private int seekbarStart;
    /**
     * Upper bound for dragged progress, 0 meaning none there; updateSeekbarEnd also writes it and
     * arms the plain bar's limit.
     */
    private int seekbarEndTime;
    private int timelineLength;
    /**
     * Margin in milliseconds kept between the thumb and each edge of the visible span while
     * dragging, and passed to keepInView.
     */
    public int startOffset;
    /**
     * Milliseconds visible across timelineLength pixels, derived in setScale.
     */
    private int screenDurationMs;
    /**
     * Set only by updateSeekbarEnd; while false the listener added in setupSeekbar never clamps.
     */
    private boolean limitSeekbarEnabled = false;
    private View.OnClickListener volumeClickListener;
    private RvLinearLayoutManager layoutManager;
    private View waveBackground;
    private View waveContainer;
    private View recordingLayout;
    private double pixelsPerMs;

    public WaveformLayout(@NonNull Context context) {
        this(context, null /* attrs */);
    }

    public WaveformLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0 /* defStyle */);
    }

    public WaveformLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        globalLayoutListener = this::onLayoutChanged;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaveformLayout);
        // Both sizes come from layout attributes and fall back to dimension resources, and are
        // applied as the side bar width below.
        int sideBarWidth = (int)ta.getDimension(R.styleable.WaveformLayout_sideBarWidth, AppUtils.getDimensionSizeRes(R.dimen.waveform_side_bar_width));
        int volumeHeight = (int)ta.getDimension(R.styleable.WaveformLayout_volumeButtonHeight, AppUtils.getDimensionSizeRes(R.dimen.waveform_volume_button_height));
        Drawable cursor = ta.getDrawable(R.styleable.WaveformLayout_seekbarThumb);
        // Defaults to 1 when the attribute is absent and is handed to MediaSeekBar.setFrom.
        int mode = ta.getInt(R.styleable.WaveformLayout_seekbarFrom, 1);
        ta.recycle();

        LayoutInflater.from(context).inflate(R.layout.waveform_layout, this);
        trackList = findViewById(R.id.track_list);
        mediaSeekBar = findViewById(R.id.media_seek_bar);
        mediaSeekBar.setFrom(mode);
        if (cursor != null) {
            mediaSeekBar.setThumb(cursor);
        }
        seekBar = findViewById(R.id.seek_bar);
        bottomScrollView = findViewById(R.id.bottom_scroll_view);
        timeLineScrollView = findViewById(R.id.timeline_scroll_view);
        volumeButton = findViewById(R.id.volume_button);
        noDataLayout = findViewById(R.id.no_data_layout);
        seekbarOverlay = findViewById(R.id.seekbar_overlay);

        waveBackground = findViewById(R.id.wave_background);
        waveContainer = findViewById(R.id.wave_container);
        recordingLayout = findViewById(R.id.recording_layout);
        volumeDetailView = findViewById(R.id.volume_detail);

        // The casts require bottomScrollView to sit in a LinearLayout and the volume button and
        // no-data view to be direct ConstraintLayout children of the inflated layout, or they
        // throw ClassCastException.
        LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams)bottomScrollView.getLayoutParams();
        bottomParams.leftMargin = sideBarWidth;
        bottomScrollView.setLayoutParams(bottomParams);
        ViewGroup.MarginLayoutParams volumeParams = (ConstraintLayout.LayoutParams)volumeButton.getLayoutParams();
        volumeParams.width = sideBarWidth;
        volumeParams.height = volumeHeight;
        volumeButton.setLayoutParams(volumeParams);
        ViewGroup.MarginLayoutParams noDataParams = (ConstraintLayout.LayoutParams)noDataLayout.getLayoutParams();
        noDataParams.leftMargin = sideBarWidth;
        noDataLayout.setLayoutParams(noDataParams);
        // The plain bar starts disabled so it only mirrors the MediaSeekBar's position.
        seekBar.setEnabled(false);

        // set event handler
        setupListeners();
    }

    private void updateNoDataLayout() {
        // With hideNoDataLayout set, the caller owns the view's visibility, and only the volume
        // button is kept in step with it.
        if (noDataLayout == null) {
            return;
        }
        if (hideNoDataLayout) {
            volumeButton.setEnabled(noDataLayout.getVisibility() == View.GONE);
            return;
        }
        String noData = AppUtils.getFormattedString(R.string.no_data_prefix) + AppUtils.getFormattedString(R.string.no_data_separator) + AppUtils.getFormattedString(R.string.no_data_suffix);
        // A null or empty track list both count as no data; the adapter must be set before this
        // branch runs.
        if (adapter.getTracks() == null || adapter.getTracks().size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setContentDescription(noData);
            ((TextView)noDataLayout.findViewById(R.id.no_data_text)).setText(noData);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
        // The volume button is usable only while the no-data view is gone, so an empty editor
        // cannot expand rows.
        volumeButton.setEnabled(noDataLayout.getVisibility() == View.GONE);
    }

    private void onLayoutChanged() {
        syncSeekbar();
    }

    private void scrollToPositionDelayed(int trackIndex) {
        scrollTrackToPosition(trackIndex);
    }

    private void onTimelineScrolled(int l, int t) {
        // Registered on bottomScrollView, so it copies that view's offset into timeLineScrollView.
        // The inequality check stops the mirrored scroll from echoing back through the other
        // view's listener.
        if (timeLineScrollView.getScrollX() != l) {
            timeLineScrollView.scrollTo(l, t);
            syncSeekbar();
        }
        // Called without a null check, so setScrollListener must run before either view scrolls.
        scrollListener.onScrollChanged(l, t);
    }

    /**
     * Registered on timeLineScrollView and copies into bottomScrollView; unlike the other
     * direction it syncs the seek bar on every call.
     */
    private void onBottomScrolled(int l, int t) {
        if (bottomScrollView.getScrollX() != l) {
            bottomScrollView.scrollTo(l, t);
        }
        syncSeekbar();
        scrollListener.onScrollChanged(l, t);
    }

    private void onVolumeClick(View v) {
        if (volumeClickListener != null) {
            volumeClickListener.onClick(v);
        }
        // Toggles the adapter, then reads isExpanded back so the button and panel match the
        // adapter's resulting state.
        adapter.onSetEnabled(!adapter.isExpanded());
        volumeButton.setChecked(adapter.isExpanded());
        volumeDetailView.setVisibility(adapter.isExpanded() ? View.VISIBLE : View.GONE);
    }

    private void triggerVolumeClick(View v) {
        // Pressing around performClick shows the button's pressed state and routes a panel tap
        // through onVolumeClick.
        volumeButton.setPressed(true);
        volumeButton.performClick();
        volumeButton.setPressed(false);
    }

    /**
     * Driven by the view model's mute value: true locks the volume button and both scroll
     * directions and hides both bars, false restores them and re-syncs visibility.
     */
    private void onPlaybackStateChanged(Boolean isPlaying) {
        volumeButton.setEnabled(!isPlaying);
        layoutManager.setVerticalScrollEnabled(!isPlaying);
        bottomScrollView.setCanScroll(!isPlaying);
        if (isPlaying) {
            seekBar.setVisibility(View.INVISIBLE);
            mediaSeekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            mediaSeekBar.setVisibility(View.VISIBLE);
            syncSeekbar();
        }
    }

    /**
     * Driven by the armed value: locks dragging of the MediaSeekBar and scrolling of the timeline
     * view together.
     */
    private void applySeekbarLock(Boolean lock){
        mediaSeekBar.setEnabled(!lock);
        timeLineScrollView.setCanScroll(!lock);
    }

    /**
     * Sets both bars, tells the bottom view the playback time, then re-syncs so the thumb's
     * visibility matches.
     */
    private void applySeekbarPosition(int position){
        setSeekbarPosition(position);
        bottomScrollView.setPlaybackTime(position);
        syncSeekbar();
    }
    private void setupListeners() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With a width listener set, portrait layouts return without removing this
                // listener, so it keeps firing until a landscape layout reports the width. With no
                // listener it removes itself on the first layout. The listener field is read at
                // layout time, so one set after construction is still seen.
                if (screenWidthListener != null && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
                if (screenWidthListener != null) {
                    screenWidthListener.onScreenWidthChanged(getMeasuredWidth());
                }
                // Ensure we call this only once
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        bottomScrollView.setScrollViewListener(this::onTimelineScrolled);
        timeLineScrollView.setScrollViewListener(this::onBottomScrolled);
        mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs only during a user drag; setProgress calls made outside a drag are ignored
                // here.
                if(isTracking) {
                    LogUtils.debug("VideoEditor progress changed progress:" + progress + " mSeekbarEndTime:" + seekbarEndTime + " fromUser:" + fromUser);
                    int scrollPosition = bottomScrollView.getScrollX();
                    // Converts the scroll offset to progress units, e.g. scrollX 300 with
                    // pixelsPerMs 0.5 gives 600.
                    double startMillis = scrollPosition / pixelsPerMs;
                    // The thumb is kept inside [startMillis + startOffset, startMillis +
                    // screenDurationMs - startOffset]. With startMillis 600, screenDurationMs 600 and
                    // startOffset 100, that is [700, 1100].
                    double maxTime = startMillis + startOffset;
                    double endTime = startMillis + screenDurationMs;
                    double endTimeL = endTime - startOffset;

                    // reset position
                    if (seekbarStart != 0 && progress < seekbarStart) {
                        progress = seekbarStart;
                    }
                    if (seekbarEndTime != 0 && progress > seekbarEndTime) {
                        progress = seekbarEndTime;
                    }

                    // Left edge: using the example above, progress 650 is pinned to 700 and
                    // scrollPosition 300 becomes 280. At scroll 0 there is no room left, so no pin
                    // happens.
                    if (scrollPosition != 0 && progress < maxTime) {
                        progress = (int)(startMillis + startOffset);
                        scrollPosition = scrollPosition - SCROLL_STEP;
                    }
                    // Right edge: progress 1150 is pinned to 1100 and the scroll becomes 320, but
                    // only while timelineLength + 320 stays below the MediaSeekBar's width. The
                    // pinned value uses the pre-step startMillis.
                    if (progress > endTimeL && (timelineLength + scrollPosition + SCROLL_STEP) < mediaSeekBar.getMeasuredWidth()) {
                        progress = (int)(startMillis + screenDurationMs - startOffset);
                        scrollPosition = scrollPosition + SCROLL_STEP;
                    }

                    // always follow the seekbar
                    bottomScrollView.scrollTo(scrollPosition, 0);
                    bottomScrollView.updateCurrentTime();
                    mediaSeekBar.setSeekPosition(scrollPosition);
                    mediaSeekBar.setProgress(progress);
                    LogUtils.debugWithTag("VideoEditorFragment", " seekbar progress:" + progress + " fromUser:" + fromUser);

                    // The plain bar is mirrored and shown, since a drag means the thumb is in
                    // view.
                    WaveformLayout.this.seekBar.setProgress(progress);
                    if (WaveformLayout.this.seekBar.getVisibility() == View.INVISIBLE){
                        WaveformLayout.this.seekBar.setVisibility(View.VISIBLE);
                    }
                    if(!mediaSeekBar.isDragging()) {
                        mediaSeekBar.setDrawThumb(true);
                    }
                    // Every listener gets the clamped progress, not the raw value the drag
                    // produced.
                    if (viewModel != null) {
                        viewModel.updateTimeText(progress);
                    }
                    if (positionChangeListener != null) {
                        positionChangeListener.onPositionChanged(mediaSeekBar.getMax(), progress);
                    }
                    if (seekbarListener != null) {
                        seekbarListener.onProgressChanged(mediaSeekBar.getMax(), progress, fromUser);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // disable scrollview when seekbar is tracking
                isTracking = true;
                // Horizontal scrolling is blocked during a drag so only the SCROLL_STEP nudges
                // above move the view.
                bottomScrollView.setCanScroll(false);
                if (seekbarListener != null) {
                    seekbarListener.onTrackingTouch(TrackingState.START, mediaSeekBar.getProgress());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // enable scrollview when seekbar stop tracking
                isTracking = false;
                // The stop callback always re-enables scrolling, even if it had been disabled
                // before the drag began.
                bottomScrollView.setCanScroll(true);
                if (seekbarListener != null) {
                    seekbarListener.onTrackingTouch(TrackingState.STOP, mediaSeekBar.getProgress());
                }
            }
        });
        volumeButton.setOnClickListener(this::onVolumeClick);
        volumeDetailView.setOnClickListener(this::triggerVolumeClick);
    }

    /** Redraws every track row. */
    public void refreshTracks() {
        if (adapter != null) {
            // Without an adapter this does nothing.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws every track row once the caller's setup is done (posted: the edit screen calls this
     * before its volume panel, which its adapter observer reads, exists) and, when asked, scrolls
     * back to the play position.
     */
    public void refreshTracks(boolean scrollToPosition) {
        post(this::refreshTracks);
        if (scrollToPosition) {
            // The scroll waits SCROLL_DELAY_MS, so it runs after the posted refresh has had its
            // chance to lay out rows.
            scrollToCurrentPosition(true);
        }
    }

    /**
     * Pass 0 for either end to leave that side unbounded during drags.
     */
    public void setSeekbarRange(int start, int end) {
        seekbarStart = start;
        seekbarEndTime = end;
    }

    public void bindViewModel(LifecycleOwner owner, MixerViewModel mixerViewModel) {
        viewModel = mixerViewModel;
        // Observers follow the owner's lifecycle; this must run before syncSeekbar or
        // updatePointerPosition, which read viewModel.
        viewModel.getMute().observe(owner, this::onPlaybackStateChanged);
        viewModel.getArmed().observe(owner, this::applySeekbarLock);
    }

    public void updatePlayPosition(int millis) {
        LogUtils.debugWithTag("VideoEditorFragment", " updatePlayPosition:" + millis);
        // The bars are set regardless of whether the scroll view moves.
        bottomScrollView.scrollToTimeIfIdle(millis);
        seekBar.setProgress(millis);
        mediaSeekBar.setProgress(millis);
        // Only when the plain bar is hidden is visibility re-checked, so the thumb reappears once
        // the position comes into view.
        if (seekBar.getVisibility() == View.INVISIBLE) {
            syncSeekbar();
        }
    }

    public void updatePointerPosition() {
        // Skipped whenever isMute or isSolo is true; otherwise the bottom view is scrolled so the
        // current progress stays at least startOffset from its edges.
        if (!viewModel.isMute() && !viewModel.isSolo()) {
            bottomScrollView.updateCurrentTime();
            bottomScrollView.keepInView(mediaSeekBar.getProgress(), startOffset);
            // The new scroll offset is passed to the MediaSeekBar so its thumb stays aligned with
            // the content.
            mediaSeekBar.setSeekPosition(bottomScrollView.getScrollX());
        } else {
            LogUtils.debug("do recording or playing, not need updatePointerPosition");
        }
    }

    public void setBottomScrollPosition(int x) {
        bottomScrollView.scrollToTimeWithinBounds(x);
    }

    public void scrollTimelineTo(int x, int y) {
        // Both views are scrolled only if either is off; each mirrored callback then finds the
        // offsets equal and stops.
        if (timeLineScrollView.getScrollX() != x || bottomScrollView.getScrollX() != x) {
            timeLineScrollView.scrollTo(x, y);
            bottomScrollView.scrollTo(x, y);
        }
        syncSeekbar();
    }

    public void syncSeekbar() {
        // skip update scroll position
        if (viewModel.isMute()) {
            return;
        }
        int[] locationInWindow = new int[2];
        int[] scrollContainerLocation = new int[2];
        seekBar.getLocationOnScreen(locationInWindow);
        timeLineScrollView.getLocationOnScreen(scrollContainerLocation);
        // Thumb's screen x = bar left + progress / max * width. Example: left -200 after
        // scrolling, width 2000, max 10000, progress 2500 gives -200 + 500 = 300.
        float pointLocation = locationInWindow[0] + seekBar.getProgress() * 1.0f / seekBar.getMax() * seekBar.getWidth();

        // The thumb counts as visible only at or right of the timeline view's left edge; with that
        // edge at 120, the 300 above is visible.
        if (scrollContainerLocation[0] <= pointLocation) {
            seekBar.setVisibility(View.VISIBLE);
            if (!mediaSeekBar.isDragging()) {
                mediaSeekBar.setDrawThumb(true);
            }
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            if (mediaSeekBar.isDragging()) {
                mediaSeekBar.setDrawThumb(false);
            }
        }

        // Runs in both branches so the MediaSeekBar always tracks the bottom scroll offset.
        mediaSeekBar.setSeekPosition(bottomScrollView.getScrollX());
    }

    public void seekTo(int millis, boolean addDelay) {
        // The delayed path updates the bars and visibility; the immediate path only gives the
        // bottom view the playback time and leaves both bars as they are.
        if (addDelay) {
            MainHandler.getInstance().postDelayed(() -> {
                applySeekbarPosition(millis);
            }, SCROLL_DELAY_MS);
        } else {
            bottomScrollView.setPlaybackTime(millis);
        }
    }

    public void updateWidth() {
        // Removing the previous listener first keeps at most one width listener pending across
        // repeated calls.
        getViewTreeObserver().removeOnGlobalLayoutListener(widthLayoutListener);
        widthLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Same landscape rule as the constructor-time listener: in portrait with a width
                // listener set, it waits for a later layout.
                if (screenWidthListener != null && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
                if (screenWidthListener != null) {
                    int width = getMeasuredWidth();
                    // A negative width is skipped, but the listener is still removed, so no retry
                    // happens until updateWidth is called again.
                    if (width < 0) {
                        LogUtils.error("WaveformLayout->updateWidth: wrong measure width");
                        // skip wrong measure width
                    } else {
                        LogUtils.info("WaveformLayout->updateWidth");
                        screenWidthListener.onScreenWidthChanged(width);
                    }
                }
                // Ensure we call this only once
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(widthLayoutListener);
    }

    public void registerLayoutListener() {
        mediaSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public void setCursorEnabled(boolean show) {
        mediaSeekBar.setCursorEnabled(show);
    }

    public void initTimeline(int totalWidth, int maxTime) {
        // screenDurationMs comes from setScale, so setScale must run first or startOffset is 0.
        // Example: screenDurationMs 600 / START_DIVISOR 6 = 100.
        startOffset = screenDurationMs / START_DIVISOR;
        ViewUtil.setViewWidthIfChanged(seekBar, totalWidth);
        ViewUtil.setViewWidthIfChanged(seekbarOverlay, totalWidth);
        mediaSeekBar.setWidth(totalWidth);
        mediaSeekBar.updateMax(maxTime, totalWidth);
        seekBar.setMax(maxTime);
        bottomScrollView.setCanMoveWidth(totalWidth);
    }

    /**
     * Requires setScale first for screenDurationMs and timelineLength; each call replaces the
     * plain bar's change listener.
     */
    public void setupSeekbar(int totalWidth, int maxTime, boolean appendSampleMode) {
        if (appendSampleMode) {
            // Example: screenDurationMs 600 gives startOffset 100 in append mode; otherwise it is
            // 10000 ms.
            startOffset = screenDurationMs / START_DIVISOR;
        } else {
            startOffset = TEN_SECONDS_MS;
        }
        ViewUtil.setViewWidthIfChanged(mediaSeekBar, totalWidth);
        // seekBar and its overlay are wider than mediaSeekBar by timelineLength, and seekBar's max
        // extends screenDurationMs past maxTime to match.
        ViewUtil.setViewWidthIfChanged(seekBar, timelineLength + totalWidth);
        ViewUtil.setViewWidthIfChanged(seekbarOverlay, timelineLength + totalWidth);
        mediaSeekBar.updateMax(maxTime, totalWidth);
        seekBar.setMax(maxTime + screenDurationMs);
        // limit recording seekbar to max size
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Resetting to seekbarEndTime calls back with progress equal to the end, which is
                // not greater, so the clamp does not repeat.
                if (progress > seekbarEndTime && limitSeekbarEnabled) {
                    WaveformLayout.this.seekBar.setProgress(seekbarEndTime);
                    mediaSeekBar.setProgress(seekbarEndTime);
                    LogUtils.info("LimitSeekbar reset position " + seekbarEndTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtils.debug("LimitSeekbar onStartTrackingTouch ");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtils.debug("LimitSeekbar onStopTrackingTouch ");
            }
        });
        bottomScrollView.setCanMoveWidth(totalWidth);
    }

    public void setTrackAdapter(BaseWaveformAdapter trackAdapter) {
        // A fresh pool is built on each call, keeping up to 10 recycled views each for view types
        // 5 and 6.
        adapter = trackAdapter;
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        viewPool.setMaxRecycledViews(5, 10);
        viewPool.setMaxRecycledViews(6, 10);
        trackList.setRecycledViewPool(viewPool);
        // The new manager is stored in layoutManager, which setLayoutCanScroll,
        // scrollTrackToPosition and onPlaybackStateChanged use.
        RvLinearLayoutManager noItemAnimLayoutManager = layoutManager = new RvLinearLayoutManager(getContext());
        trackList.setLayoutManager(noItemAnimLayoutManager);
        trackList.setItemViewCacheSize(11);
        // Any adapter data change re-runs updateNoDataLayout; the direct call after setAdapter
        // covers the initial state.
        RecyclerViewUtil.registerDataObserver(adapter, this::updateNoDataLayout);
        trackList.setAdapter(adapter);
        updateNoDataLayout();
    }

    public TimelineScrollView getBottomScrollView() {
        return bottomScrollView;
    }

    public void scrollTrackToPosition(int trackPosition) {
        if (trackList == null || layoutManager == null) {
            return;
        }
        // An absent or empty track list makes this a no-op, so the call is safe before tracks
        // load.
        if (adapter == null || adapter.getTracks() == null || adapter.getTracks().size() == 0) {
            return;
        }
        // -1 means no row is selected; offset 0 puts the chosen row at the top of the list.
        if(trackPosition !=-1) {
            layoutManager.scrollToPositionWithOffset(trackPosition, 0);
        }
    }

    public void showRecordingLayout() {
        // Nothing in this class reverses this switch to the recording look.
        waveBackground.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.VISIBLE);
        waveContainer.setBackgroundColor(AppUtils.getColor(R.color.recording_wave_background));
    }

    public void setBackground(int color, int height) {
        // color is a packed color int and height is passed to ViewUtil.setViewHeight unchanged.
        waveBackground.setBackgroundColor(color);
        ViewUtil.setViewHeight(waveBackground, height);
    }

    public void setScale(double pixelsPerMs, int timelineLength) {
        this.pixelsPerMs = pixelsPerMs;
        this.timelineLength = timelineLength;
        // Truncated to int: timelineLength 300 with pixelsPerMs 0.5 gives 600 ms, and half of
        // that, 300, goes to setTimeline. startOffset is not recomputed here; initTimeline or
        // setupSeekbar must follow.
        screenDurationMs = (int)(timelineLength / pixelsPerMs);
        bottomScrollView.setTimeline(pixelsPerMs,  screenDurationMs/2);
    }

    public void updateSeekbarEnd(int offset, boolean deleteBgm) {
        seekbarEndTime = offset;
        // Arms the plain bar's clamp installed by setupSeekbar, which stays on once armed.
        limitSeekbarEnabled = true;
        LogUtils.info(" update SeekbarEndTime " + offset);
        // With deleteBgm the position returns to 0; otherwise it moves only when the current
        // progress is beyond the new end, and both moves wait SCROLL_DELAY_MS.
        if (deleteBgm) {
            LogUtils.info(" update SeekbarEndTime deleteBgm to 0 after delete bgm");
            seekTo(0, true);
        } else if (getSeekbarPosition() > offset) {
            LogUtils.info(" update SeekbarEndTime to max:" + offset);
            seekTo(offset, true);
        }
    }
}
