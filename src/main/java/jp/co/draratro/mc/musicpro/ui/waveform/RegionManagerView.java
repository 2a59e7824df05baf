/*
 * Shows one track's take groups as child lane views on a ConstraintLayout and turns taps, touches
 * and drag-and-drop into move commands for the selected group or take. bind stores the track, zoom
 * scale, shared editor selection, view model and adapter callback. In compact mode it lays the
 * lanes out directly; otherwise it runs TakeAreaUtils.applyEffectAreas for every group on a thread
 * pool, blocks until a CountDownLatch shows all have finished, and rebuilds the children.
 * dispatchTouchEvent hit-tests each group's pixel span to choose an active lane and forwards later
 * events to it. onDrag converts the horizontal drop offset into a target time and passes it to
 * moveSelectedItem, which enqueues a ReplaceItemCommand or an InsertTrackCommand while a shared
 * WaveHandleView child is hidden and later repositioned.
 */
package jp.co.draratro.mc.musicpro.ui.waveform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.io.IOError;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.InsertTrackCommand;
import jp.co.draratro.mc.musicpro.command.ReplaceItemCommand;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.view.DraggableShadowImageView;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TakeAreaUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class RegionManagerView extends ConstraintLayout implements View.OnDragListener {
    /**
     * Used for two delays: the screen-cache capture after a refresh and the refresh after
     * mergeTakes.
     */
    private static final int POST_DELAY_MS = 50;
    /**
     * In onDrag, a drop that arrives sooner than this many ms after ACTION_DRAG_STARTED is
     * ignored, so a quick press and release does not move anything.
     */
    public static final int DRAG_DELAY_MS = 300;
    private Project track;
    /**
     * Pixels per millisecond. Time spans are multiplied by it for hit-testing, and drop offsets in
     * pixels are divided by it to get milliseconds.
     */
    private double timeScale;
    /**
     * Editor state shared with every lane view. When it is null, a click selects the track, and
     * drags and most touches are swallowed.
     */
    private WaveformEditorBase selection;
    private boolean isCompact;
    private BaseWaveformAdapter callback;
    private float dragStartX;
    private MixerViewModel viewModel;
    /**
     * Start time of the current drag, set again on each ACTION_DRAG_STARTED and compared against
     * DRAG_DELAY_MS at drop.
     */
    private long dragStartTime = System.currentTimeMillis();
    private boolean isDragging;
    private WaveHandleView waveHandle;
    private boolean isDragTrack;
    /**
     * Lane view that received the last ACTION_DOWN hit. Follow-up touch events and drag dimming go
     * to it, and it keeps this value until another down event hits a lane.
     */
    private TakeLaneView activeRegionView;
    private int currentScrollX = 0;
    private boolean isOpenTakes = true;
    /**
     * Iteration works on a snapshot, so refreshRegionViews can remove entries while it loops
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<TakeLaneView> regionViews = new CopyOnWriteArrayList<>();
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Sized in bind to the number of groups. Each background task counts it down in a finally
     * block, so await returns even when applyEffectAreas throws.
     */
    private CountDownLatch mergeLatch;

    public RegionManagerView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public RegionManagerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RegionManagerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public RegionManagerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * The handle is only created and constrained here; it becomes a child in populateRegionViews.
     */
    private void initView(Context context) {
        setOnDragListener(this);
        waveHandle = new WaveHandleView(context);
        layoutWaveHandle();

        setOnClickListener(this::onViewClick);
    }

    private void layoutWaveHandle() {
        // The id comes from the wall clock reduced modulo Integer.MAX_VALUE, which gives a
        // non-negative int that the ConstraintSet can address.
        waveHandle.setId((int) (System.currentTimeMillis() % Integer.MAX_VALUE));
        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.constrainWidth(waveHandle.getId(), LayoutParams.MATCH_PARENT);
        set.constrainHeight(waveHandle.getId(), getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_handle_height));
        set.connect(waveHandle.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                ConstraintSet.START, 0);
        set.connect(waveHandle.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP);
        set.applyTo(this);
        waveHandle.setVisibility(GONE);
    }

    /**
     * change the selection status by click
     * @param trackView View
     */
    private void onViewClick(View trackView) {
        // With no editor, the click selects the track. With an inactive selection, it marks the
        // track selected and may offer paste. While a drag makes the selection active, the click
        // does nothing.
        if (selection == null) {
            callback.selectTrack(track.getIndex());
        } else if (!selection.isActive()) {
            callback.setSelectedTrack(track.getIndex());
            // show the paste-only menu when something has been copied
            if (selection.getCopiedRegion() != null && !track.isOnPreset() && !track.isOrchestra() &&
                    !viewModel.isSolo()) {
                selection.setProject(track);
                selection.showPopup(this, WaveformEditorBase.MenuType.ONLY_PASTE);
            }
        }
    }

    private static void captureScreenCache() {
        AppUtils.captureScreenCache();
    }

    /** The record screen's lanes have no editor (no selection) to reset. */
    public void resetSelection() {
        if (selection != null) {
            selection.reset();
        }
    }

    /**
     * In REGION mode this returns false only when the region is already at expectTimeMs or the
     * move would pass the ten-minute limit; every other path, including a missing region or a
     * region on another track, ends in true. In TAKE mode it returns true only after a command is
     * enqueued.
     */
    public boolean moveSelectedItem(int expectTimeMs, boolean skipLog) {
        if (selection == null) {
            return false;
        }

        if (selection.getMode() == WaveformEditorBase.SelectionMode.REGION) {
            TakeGroup region = selection.findRegion();
            if (region != null && region.getRank() == expectTimeMs) {
                return false;
            }
            if (region != null && region.getIndex() == track.getIndex()) {
                // getRank acts as the start and getSortOrder as the end, so the new end is end
                // plus the shift. For example, rank 1000, end 5000 and a target of 3000 give 5000
                // + 2000 = 7000, which is then checked against the limit.
                if (((long) (region.getSortOrder() + expectTimeMs - region.getRank())) > CommonDialogs.TEN_MINUTES_MILLIS) {
                    CommonDialogs.showLengthLimitWarning();
                    return false;
                }
                TakeLaneView view = findRegionViewById(region.getGroupId());
                if (view != null) {
                    if (view.isRegionScrollable()) {
                        // A flag for syncSelectionHandle, which shows the handle again once the
                        // lane's region is scrollable.
                        setIsDragTrack(true);
                    }
                    waveHandle.setVisibility(GONE);
                    // The lane view is shifted right away for visual feedback; the model change
                    // happens through the enqueued command.
                    view.shiftEarRange(region.getGroupId(), expectTimeMs - region.getRank(), true);
                }
                CommandManager.enqueue(new ReplaceItemCommand(track, region, expectTimeMs));

                if (!skipLog) {
                    viewModel.incrementDailyCountInBackground("audio_track_move_count");
                }
            }
        } else if (selection.getMode() == WaveformEditorBase.SelectionMode.TAKE) {
            Take take = selection.findTake();
            if (take != null) {
                // A take already at the target time produces no command, and the method falls
                // through to return false.
                if (take.getRank() != expectTimeMs) { // only insert when not the same position
                    TakeGroup region = LibraryUtils.findGroupById(track.getGroups(), take.getBar());
                    if (region == null) {
                        return false;
                    }

                    long delta = expectTimeMs - take.getRank();
                    // The take's furthest clip end is capped at the group end, then shifted. For
                    // example, clips ending at 8000, a group end of 9000 and a move from 2000 to
                    // 2500 give min(8000, 9000) + 500 = 8500.
                    long endTime = Math.min(maxClipEnd(take.getTakeId(), region), region.getSortOrder()) + delta;
                    // When the take is the only one in its group, the shifted group end must also
                    // stay within the limit, not just the take's clips.
                    if (endTime <= CommonDialogs.TEN_MINUTES_MILLIS &&
                            !(region.getTakes().size() == 1 &&
                                    region.getSortOrder() + delta > CommonDialogs.TEN_MINUTES_MILLIS)) {
                        TakeLaneView view = findRegionViewById(region.getGroupId());
                        if (view != null) {
                            view.shiftEarRange(take.getTakeId(), (int) delta, false);
                        }
                        CommandManager.enqueue(new InsertTrackCommand(track, take, expectTimeMs));

                        if (!skipLog) {
                            viewModel.incrementDailyCountInBackground("audio_take_move_count");
                        }
                        return true;
                    } else {
                        CommonDialogs.showLengthLimitWarning();
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * find region by index from applied region list
     * @param groupId int
     * @return TakeGroup
     */
    public TakeGroup findRegionById(int groupId) {
        if (track != null && track.getGroups() != null) {
            for (TakeGroup item : track.getGroups()) {
                if (groupId == item.getGroupId()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the group id of each lane's bound region and returns the first match, or null.
     */
    public TakeLaneView findRegionViewById(int groupId) {
        for (TakeLaneView view : regionViews) {
            if (view.getRegion().getGroupId() == groupId) {
                return view;
            }
        }
        return null;
    }

    public boolean isCompact() {
        return isCompact;
    }

    /**
     * Works in two passes. The first refreshes lanes whose group is still in the track and removes
     * the rest. The second creates lanes for groups that have none, matching by group id.
     */
    public void refreshRegionViews() {
        if (track == null) {
            return;
        }
        /* remove region view need to be removed*/
        for (TakeLaneView view : regionViews) {
            // A null group list keeps every existing lane; membership is tested with the list's
            // contains on the group object itself.
            if ((track.getGroups() == null || track.getGroups().contains(view.getRegion()))) {
                view.setTimeWidth(timeScale);
                view.updateTimeRange();
                view.computeMaxTakeIndex();
                view.setIsOpenTakes(isOpenTakes);
                // The first argument is true only in the expanded (non-compact) layout, and the
                // height is this container's last measured height.
                view.updateViewSize(!isCompact, getMeasuredHeight());
                view.refreshLayout();
            } else {
                removeView(view);
                regionViews.remove(view);
                view.getRegion();
            }
        }
        /* add group which not created*/
        if (track.getGroups() != null) {
            for (TakeGroup region : track.getGroups()) {
                boolean contains = false;
                for (TakeLaneView view : regionViews) {
                    if (view.getRegion() != null) {
                        if (view.getRegion().getGroupId() == region.getGroupId()) {
                            contains = true;
                            break;
                        }
                    }
                }
                if (!contains) {
                    addRegionView(region);
                }
            }
        }
        // The handle is resynced only when the current project's getType() is 0 and the view is
        // not compact. The screen cache is captured 50 ms later so it follows the new layout.
        if (ProjectManager.getInstance().getCurrentProject().getType() == 0 && !isCompact) {
            syncSelectionHandle();
            MainHandler.getInstance().postDelayed(RegionManagerView::captureScreenCache, POST_DELAY_MS);
        }
    }

    /**
     * Records the offset for getCurrentScrollX and applies it to each lane so all the waveforms
     * scroll together.
     */
    public synchronized void updateScrollX(int scrollX) {
        currentScrollX = scrollX;
        for (TakeLaneView view : regionViews) {
            view.scrollWaveViews(scrollX);
        }
    }

    public void resetRegionViews() {
        // removeAllViews also drops the handle child; populateRegionViews adds it back when it
        // rebuilds.
        removeAllViews();
        populateRegionViews();
    }

    /**
     * The merge runs synchronously on the caller's thread, group by group. Only the view refresh
     * is posted to the main handler.
     */
    public void mergeTakes(List<TakeGroup> regions) {
        if (regions == null) {
            return;
        }

        for (TakeGroup region : regions) {
            TakeAreaUtils.applyEffectAreas(getContext(), region, -1);
        }

        MainHandler.getInstance().postDelayed(this::refreshAfterMerge, POST_DELAY_MS);
    }

    private void refreshAfterMerge() {
        refreshRegionViews();
    }

    private void populateRegionViews() {
        // Lanes are rebuilt only when the track has at least one group and this view is VISIBLE.
        // Otherwise the container stays empty, without even the handle.
        regionViews.clear();
        if (track.getGroups() != null && track.getGroups().size() > 0 && getVisibility() == VISIBLE) {
            for (TakeGroup region : track.getGroups()) {
                addRegionView(region);
            }

            // The handle is added after the lanes so it sits above them. It gets a fresh id and
            // constraints because removeAllViews detached it.
            waveHandle.setVisibility(GONE);
            addView(waveHandle);
            waveHandle.setId((int) (System.currentTimeMillis() % Integer.MAX_VALUE));
            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            set.constrainWidth(waveHandle.getId(), LayoutParams.MATCH_PARENT);
            set.constrainHeight(waveHandle.getId(), getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_handle_height));
            set.connect(waveHandle.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                    ConstraintSet.START, 0);
            set.connect(waveHandle.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP);
            set.applyTo(this);
        }
    }

    /**
     * Moves the handle to the selected group's start. If moveSelectedItem flagged a region drag,
     * the handle is shown again when that lane is scrollable. The flag is cleared only when a
     * region is found.
     */
    public void syncSelectionHandle() {
        if (selection == null) {
            return;
        }
        TakeGroup take = selection.findRegion();
        if (take != null) {
            setHandleStartTime(take.getRank());

            if (isDragTrack) {
                TakeLaneView view = findRegionViewById(take.getGroupId());
                if (view != null) {
                    if (view.isRegionScrollable()) {
                        waveHandle.setVisibility(VISIBLE);
                    }
                }
                setIsDragTrack(false);
            }
        }
    }

    /**
     * Only the lanes receive the new scale; timeScale here is changed by bind and updateTimeScale.
     */
    public void applyZoom(float newScale) {
        for (TakeLaneView view : regionViews) {
            view.updateMaxTime(newScale);
        }
    }

    public void refreshRegionState() {
        for (TakeLaneView view : regionViews) {
            view.invalidateRegion();
        }
    }

    /**
     * track must be non-null. isOpenTakes is reset to the opposite of isCompact, which replaces
     * any value set through setTrack.
     */
    public void bind(Project track,
                     double timeSpan,
                     WaveformEditorBase selection,
                     MixerViewModel viewModel,
                     BaseWaveformAdapter callback, boolean isCompact, int maxTime) {
        this.track = track;
        this.timeScale = timeSpan;
        this.selection = selection;
        this.viewModel = viewModel;
        this.callback = callback;
        this.isCompact = isCompact;
        isOpenTakes = !isCompact;
        // With no groups the count is zero, so await returns immediately and the lanes are rebuilt
        // at once.
        mergeLatch = new CountDownLatch(track.getGroups() == null ? 0 : track.getGroups().size());
        waveHandle.setMaxDuration(maxTime);
        if (isCompact) {
            refreshRegionViews();
        } else {
            // Each group's merge is a separate pool task. Only IOError is caught and logged; the
            // latch is counted down either way.
            for (TakeGroup region : track.getGroups() == null ? List.<TakeGroup>of() : track.getGroups()) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TakeAreaUtils.applyEffectAreas(getContext(), region, -1);
                        } catch (IOError e) {
                            LogUtils.errorWithThrowable("mergeTake error", e);
                        } finally {
                            mergeLatch.countDown();
                        }
                    }
                });
            }
            try {
                // Blocks the calling thread until every task has finished, so the lanes are built
                // from merged data.
                mergeLatch.await();
            } catch (InterruptedException e) {
                LogUtils.errorWithThrowable("countDownLatch", e);
            } finally {
                // In a finally block so the lanes are rebuilt even if the wait is interrupted.
                resetRegionViews();
            }
        }
    }

    /**
     * The lanes are refreshed with the new scale before the handle's maximum duration is updated
     * and it is redrawn.
     */
    public void updateTimeScale(double newScale, int maxTime) {
        timeScale = newScale;
        refreshRegionViews();
        waveHandle.setMaxDuration(maxTime);
        waveHandle.invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gates are checked in order: no editor, solo, and a down event on a track the
        // selection cannot use. Each returns true, so the event never reaches the child lanes.
        if (selection == null && !viewModel.isMute() && !viewModel.isArmed()) {
            /*
             * without a selection this view handles the event itself unless muted or armed
             * */
            onTouchEvent(event);
            return true;
        } else if (selection == null) {
            /* if selection not exist then do nothing */
            return true;
        } else if (viewModel.isSolo()) {
            /*
             * we do not handle any event when solo
             * */
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && !selection.canUse(track)) {
            /*
             * the selection cannot be used on this track
             * */
            return true;
        }

        // The last touch x is compared against lane positions from getLocationInWindow, so both
        // are window coordinates.
        float x = ViewUtil.getLastTouchX();

        int[] loc = new int[2];

        // Once a lane owns the gesture, moves and ups skip hit-testing. During moves the dragged
        // selection view also gets the event so it can follow the finger.
        if (event.getAction() != MotionEvent.ACTION_DOWN && activeRegionView != null) {
            /*
             * forward follow-up events to the region view that received the down event
             * */
            activeRegionView.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_MOVE && selection != null) {
                DraggableShadowImageView rv = selection.getSelection();
                if (rv != null) {
                    rv.onTouchEvent(event);
                }
            }
        } else {
            boolean hit = false;
            for (TakeLaneView region : regionViews) {
                region.getLocationInWindow(loc);
                TakeGroup item = region.getRegion();
                if (item != null) {
                    int start = loc[0];
                    // The hit span starts at the lane's left edge, pushed right by the group's
                    // start minus the lane's earliest take start when the group starts later. For
                    // example, left 100, rank 3000, minimum take start 1000 and scale 0.1 give
                    // start 300.
                    if (item.getRank() > region.getTakeMinStartTime()) {
                        if (region.getTakeMinStartTime() >= 0) {
                            start = (int) (loc[0] + (region.getRegion().getRank() - region.getTakeMinStartTime()) * timeScale);
                        } else {
                            // With a negative minimum take start, the whole group start is used as
                            // the pixel offset.
                            start = (int) (loc[0] + region.getRegion().getRank() * timeScale);
                        }
                    }
                    // Width is the group length times the scale. With end 8000 in the example
                    // above, end = 300 + 5000 × 0.1 = 800, and both inequalities are strict, so
                    // the edges miss.
                    int end = (int) (start + (item.getSortOrder() - item.getRank()) * timeScale);
                    if (start < x && x < end) {
                        hit = true;
                        // Only a down event picks the active lane. A non-down event that reaches
                        // this loop and hits just stops the search.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            activeRegionView = region;
                            if (getChildAt(getChildCount() - 1) != region) {
                                // bring the touched region view above the other children
                                waveHandle.bringToFront();
                                region.bringToFront();
                            }
                            activeRegionView.onTouchEvent(event);
                        }
                        break;
                    }
                }
            }

            // Reached only for events that fall outside every lane's span.
            if (!hit) {
                // With something selected, a miss clears the selection (and its popup) and the
                // event is not handled further.
                if (selection.getMode() != WaveformEditorBase.SelectionMode.NONE) {
                    selection.reset();
                    return true;
                }
                onTouchEvent(event);
                return true;
            }
        }

        // After any manual forwarding above, the event still goes through the normal ViewGroup
        // dispatch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Keeps the handle's current length. For example, a start of 4000 with a duration of 2500 sets
     * the end to 6500.
     */
    public void setHandleStartTime(int startMs) {
        long duration = waveHandle.getDurationMs();
        waveHandle.setStartTimeMs(startMs);
        waveHandle.setEndTimeMs(startMs + duration);
        waveHandle.invalidate();
    }

    /**
     * The lane's view id is its group id, which the ConstraintSet uses. Width and start margin
     * come from the lane itself. In compact mode both the lane height and its wave height are
     * zero.
     */
    private void addRegionView(TakeGroup region) {
        ConstraintSet regionSet = new ConstraintSet();
        TakeLaneView regionView = new TakeLaneView(getContext(), null, waveHandle);
        regionView.bind(region, track, timeScale, selection, viewModel, this, isOpenTakes, callback);
        regionViews.add(regionView);
        regionView.setId(region.getGroupId());
        addView(regionView);
        regionSet.clone(this);
        regionSet.constrainWidth(regionView.getId(), regionView.getRegionViewWidth());
        regionSet.constrainHeight(regionView.getId(), isCompact ? 0 : regionView.getRegionViewHeight());
        regionSet.connect(regionView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                ConstraintSet.START, regionView.getRegionStartMargin());
        regionSet.connect(regionView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP);
        regionSet.applyTo(this);
        if (isCompact) {
            regionView.setRegionWaveHeight(0);
        }
    }

    /**
     * Passes false as the first argument to every lane, the same value refreshRegionViews uses in
     * compact mode.
     */
    public void updateRegionHeights(int height) {
        for (TakeLaneView view : regionViews) {
            view.updateViewSize(false, height);
        }
    }

    /**
     * calculate max end time of all clip in the take
     * @param takeId take id
     * @param region take region
     * @return max end time
     */
    private long maxClipEnd(int takeId, TakeGroup region) {
        long endTime = 0;
        for (Segment segment : region.getSegments()) {
            if (segment.getTakeId() == takeId) {
                endTime = Math.max(segment.getEndTime(), endTime);
            }
        }
        return endTime;
    }

    public int getCurrentScrollX() {
        return currentScrollX;
    }

    public boolean getIsOpenTakes() {
        return isOpenTakes;
    }

    public CopyOnWriteArrayList<TakeLaneView> getRegionViewList() {
        return regionViews;
    }

    public Project getTrack() {
        return track;
    }

    public int getTrackId() {
        return track != null ? track.getIndex() : -1;
    }

    /**
     * The threshold is a pixel dimension resource, compared with horizontal movement only. STARTED
     * records the position and time, LOCATION marks a real drag and dims the item, DROP computes
     * the target, and ENDED restores everything. Unlisted actions return false.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        final int action = event.getAction();
        int longestDragTime = getContext().getResources().getDimensionPixelSize(ResourceIds.Drawable2.drag_threshold);
        if (selection == null) {
            return true;
        }
        switch (action) {
            case DragEvent.ACTION_DRAG_LOCATION:
                // Once isDragging is set it stays set until drop or end, so moving back inside the
                // threshold keeps the item dimmed.
                if (Math.abs((event.getX() - dragStartX)) > longestDragTime) {
                    updateSelectionAlpha(true, action);
                    isDragging = true;
                } else {
                    updateSelectionAlpha(isDragging, action);
                }
                break;
            case DragEvent.ACTION_DRAG_STARTED:
                selection.setActive(true);
                dragStartX = event.getX();
                if (waveHandle != null) {
                    waveHandle.setVisibility(GONE);
                }
                dragStartTime = System.currentTimeMillis();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                selection.setActive(false);
                if (activeRegionView != null) {
                    activeRegionView.setDrag(false);
                }

                updateSelectionAlpha(false, action);
                isDragging = false;
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
                updateSelectionAlpha(false, action);
                break;
            case DragEvent.ACTION_DROP: {
                // A drop is ignored when it comes too soon after the start or when movement never
                // passed the threshold.
                final long timeSpan = System.currentTimeMillis() - dragStartTime;
                if (timeSpan < DRAG_DELAY_MS) {
                    break;
                }

                if (!isDragging) {
                    break;
                }
                isDragging = false;
                float x;
                x = event.getX();
                if (selection.getSelection() != null) {
                    selection.getSelection().setCanMove(false);
                }

                int timeMs = 0;
                if (selection.getMode() == WaveformEditorBase.SelectionMode.REGION) {
                    TakeGroup take = selection.findRegion();
                    if (take == null) {
                        throw new NullPointerException("can't get region when try moving region!");
                    }
                    TakeLaneView view = findRegionViewById(take.getGroupId());
                    if (view != null) {
                        // The lane's own recorded start x replaces the one from
                        // ACTION_DRAG_STARTED when the lane is found.
                        dragStartX = view.getDragStartX();
                    }
                    // For example, x = 450, a start x of 250 and a scale of 0.1 give an offset of
                    // 2000 ms; added to a rank of 3000 that makes 5000, and negative results are
                    // clamped to 0.
                    timeMs = (int) ((x - dragStartX) / timeScale);
                    timeMs = take.getRank() + timeMs;
                    if (timeMs < 0) {
                        timeMs = 0;
                    }
                } else if (selection.getMode() == WaveformEditorBase.SelectionMode.TAKE) {
                    Take take = selection.findTake();
                    if (take == null) {
                        throw new NullPointerException("can't get take when try moving take!");
                    }
                    TakeLaneView view = findRegionViewById(take.getBar());
                    if (view != null) {
                        dragStartX = view.getDragStartX();
                    }

                    timeMs = (int) ((x - dragStartX) / timeScale);
                    timeMs = take.getRank() + timeMs;
                    MediaItem region = findRegionById(take.getBar());
                    // When the group starts after the take, the target is limited so the shifted
                    // group start stays at 0 or later. For example, group rank 2000, take rank 500
                    // and target −2500 give −1000, so the target becomes 500 − 2000 = −1500, which
                    // moves the group start to exactly 0.
                    if (region != null && region.getRank() > take.getRank()) {
                        if ((region.getRank() + timeMs - take.getRank() < 0)) {
                            timeMs = take.getRank() - region.getRank();
                        }
                    } else if (timeMs < 0) {
                        timeMs = 0;
                    }
                } else {
                    // With no region or take selected, the drop is consumed without moving
                    // anything.
                    return true;
                }
                // The result of moveSelectedItem is ignored; the drop is always reported as
                // handled.
                moveSelectedItem(timeMs, false);
                return true;
            }
            default:
                return false;
        }
        return true;
    }

    public void setIsDragTrack(boolean isDragTrack) {
        this.isDragTrack = isDragTrack;
    }

    /**
     * set whether the view is open view
     * @param isOpenView true: open view false: close view
     */
    public void setIsOpenTakes(boolean isOpenView) {
        // The refresh applies the new open state to every lane.
        isOpenTakes = isOpenView;
        refreshRegionViews();
    }

    public void setRegionViewList(CopyOnWriteArrayList<TakeLaneView> list) {
        // Replaces only the list reference; the child views are not added or removed.
        this.regionViews = list;
    }

    public void setTrack(Project track) {
        // The open state comes from the track, and no refresh happens here.
        this.track = track;
        this.isOpenTakes = track.isStartBarSet();
    }

    /**
     * Dims only the item being moved to 0.3: the whole active lane in REGION mode when its group
     * is the selected one, or the take's wave view in TAKE mode. Inside the REGION branch, the
     * local named selection holds the lane's group.
     */
    private void updateSelectionAlpha(boolean isDragOut, int action) {
        if (activeRegionView != null && selection != null) {
            if (selection.getMode() == WaveformEditorBase.SelectionMode.REGION) {
                TakeGroup activeRegion = selection.findRegion();
                TakeGroup selection = activeRegionView.getRegion();
                if (activeRegion != null && selection != null) {
                    if (activeRegion.getGroupId() == selection.getGroupId()) {
                        activeRegionView.setAlpha(isDragOut ? .3f : 1f);
                    }
                }
            } else if (selection.getMode() == WaveformEditorBase.SelectionMode.TAKE) {
                Take take = selection.findTake();
                if (take != null) {
                    int id = take.getTakeId();
                    View view = activeRegionView.getTakeWaveView(id);
                    if (view != null) {
                        view.setAlpha(isDragOut ? .3f : 1f);
                    }
                }
            }
        }
    }
}
