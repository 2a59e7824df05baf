/*
 * Displays one track region as a waveform row. For looping tracks with takes expanded, it also
 * shows a vertical list of take waveforms on the same timeline. bind stores the collaborators,
 * computes the time span covering the region and its segments, and calls refreshLayout, which
 * sizes, positions and registers every wave view in a shared map keyed by a prefix plus an id.
 * Pixel positions come from times multiplied by timeWidth, shifted by takeMinStartTime. Two touch
 * listeners turn taps into snapped ear selections and ear drags into commands enqueued on
 * CommandManager. Scrolling, drag toggling and lookups from outside all go through the shared map.
 */
package jp.co.draratro.mc.musicpro.ui.waveform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.mc.musicpro.command.ApplyFilterCommand;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.RemoveRangeCommand;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.view.DraggableShadowImageView;
import jp.co.draratro.mc.musicpro.ui.view.EditorWaveView;
import jp.co.draratro.mc.musicpro.ui.view.TrackOnChecker;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.ui.view.WaveformView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ColorPalette;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TakeAreaUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.WaveformLoader;

public class TakeLaneView extends ConstraintLayout {

    /**
     * Key prefixes for waveViewMap: the region wave is stored under REGION_KEY plus its group id
     * and each take wave under TAKE_KEY plus its take id. scrollWaveViews strips TAKE_KEY by its
     * four characters, so the two prefixes must keep their current lengths and not share a start.
     */
    public static final String
        TAKE_KEY = "take",
        REGION_KEY = "region";

    /**
     * Horizontal movement in pixels, measured from the down position, beyond which a move counts
     * as dragging the whole wave rather than a tap.
     */
    private static final int DRAG_SLOP = 10;
    private static final long SCROLL_DELAY_MS = 100;
    /**
     * Moves arriving within this many milliseconds of ACTION_DOWN are ignored by both touch
     * listeners, so a short tap does not start an ear drag.
     */
    public static final long DRAG_DELAY_MS = 150;

    private Project track;
    /**
     * Popup and selection controller; touch listeners are attached only when it is non-null, and
     * both listeners call it on every down and up.
     */
    private WaveformEditorBase menuManager;
    private RegionManagerView regionManager;
    private MixerViewModel viewModel;
    private TakeAdapter takeAdapter;
    private RecyclerView takeList;
    private TakeGroup region;
    private ConstraintLayout regionContainer;
    private View regionFrame;
    /**
     * Highest position in track.getTakes() of any take that belongs to the region, or 0 when none
     * match; it sets the adapter's item count and the expanded height.
     */
    private int maxTakeIndex;
    private EditorWaveView regionWave;
    /**
     * Pixel x of the current ear midpoint in take-wave coordinates; updateEarRange uses it to find
     * neighbouring segments.
     */
    private int earPosition;
    /**
     * Ear start time captured on a take ACTION_DOWN; updateEarRange compares against it to tell
     * whether the start ear moved.
     */
    private long lastEarStartTimeMs;
    /**
     * Every wave view currently laid out, keyed as described for TAKE_KEY and REGION_KEY. Entries
     * are added on bind and refresh and are never removed here.
     */
    private final Map<String, EditorWaveView> waveViewMap = new HashMap<>();
    private boolean openTakes = true;

    private boolean trackSelected;
    /**
     * Together with takeMinStartTime, the time span in milliseconds covering the region bounds and
     * all of its segments. takeMinStartTime may be negative, and both values drive widths and
     * margins.
     */
    private int takeMaxEndTime;
    private int takeMinStartTime;
    /**
     * Pixels per millisecond: every time-to-pixel conversion in this class multiplies a time by
     * this value.
     */
    private double timeWidth;
    /**
     * Value of timeWidth at the previous refreshLayout; the region wave is re-laid out only when
     * the two differ.
     */
    private double lastTimeWidth;
    /**
     * Time of the last ACTION_DOWN on either listener, shared so that DRAG_DELAY_MS is measured
     * from the latest touch.
     */
    private long lastTouchTime;
    private BaseWaveformAdapter trackAdapter;
    /**
     * Down position converted to timeline pixels (local x plus the wave's start time times
     * timeWidth), exposed through getDragStartX for drag handling outside this view.
     */
    private float dragStartX;

    private WaveHandleView handleView;
    private DraggableShadowImageView regionTouchHandler;
    /**
     * Separate shadow handlers for region and take drags; each listener updates and attaches only
     * its own.
     */
    private DraggableShadowImageView takeTouchHandler;

    /**
     * Only this constructor stores a handle view; the region touch listener and the REGION menu
     * setup both call into handleView. The attribute set is not passed to the superclass here.
     */
    public TakeLaneView(@NonNull Context context, @Nullable AttributeSet attrs, WaveHandleView handleView) {
        super(context, null);
        regionTouchHandler = new DraggableShadowImageView(context);
        takeTouchHandler = new DraggableShadowImageView(context);
        initViews(context);
        this.handleView = handleView;
    }

    public TakeLaneView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        regionTouchHandler = new DraggableShadowImageView(context);
        takeTouchHandler = new DraggableShadowImageView(context);
        initViews(context);
    }

    public TakeLaneView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        regionTouchHandler = new DraggableShadowImageView(context);
        takeTouchHandler = new DraggableShadowImageView(context);
        initViews(context);
    }

    public TakeLaneView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        regionTouchHandler = new DraggableShadowImageView(context);
        takeTouchHandler = new DraggableShadowImageView(context);
        initViews(context);
    }

    /**
     * Inflates the lane layout into this view and caches its region container, frame, region wave
     * and take list; every constructor runs this before any other method can use those fields.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(ResourceIds.Mipmap.take_lane_view, this);
        regionContainer = findViewById(ResourceIds.Layout2.region_wave_layout);
        regionFrame = findViewById(ResourceIds.Layout2.region_frame);
        regionWave = findViewById(ResourceIds.Layout2.region_wave);
        takeList = findViewById(ResourceIds.Layout2.take_list);
    }

    /**
     * Draws the region frame border using the stroke-width dimension and a palette colour derived
     * from the region's track id. It skips when no region is bound yet, and it expects the frame
     * background to be a GradientDrawable.
     */
    private void updateRegionStroke() {
        if (regionFrame != null && region != null) {
            final Drawable drawable = regionFrame.getBackground();
            ((GradientDrawable) drawable).setStroke(getResources().getDimensionPixelSize(ResourceIds.Drawable2.region_frame_stroke),
                ColorPalette.getPaletteVariant(region.getTrackId(), false));
        }
    }

    /**
     * Holds one take row; muteController stays null until onBindViewHolder creates a
     * TrackOnChecker for the bound track.
     */
    public static class TakeViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout container;
        private EditorWaveView waveView;
        private TrackOnChecker muteController;

        public TakeViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(ResourceIds.Layout2.take_container);
            waveView = itemView.findViewById(ResourceIds.Layout2.take_wave);
        }
    }

    /**
     * Lists one row per position of track.getTakes() up to maxTakeIndex. Positions whose take is
     * not in the region are bound as hidden rows, so each row's vertical place matches the take's
     * index in the track.
     */
    private class TakeAdapter extends RecyclerView.Adapter<TakeViewHolder> {
        @NonNull
        @Override
        public TakeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TakeViewHolder(LayoutInflater.from(getContext()).inflate(ResourceIds.Mipmap.take_item,
                parent, false));
        }

        @Override
        public int getItemViewType(int position) {

            // Returning the position makes every row its own view type, so RecyclerView only
            // reuses a holder for the same position and wave state never carries over to another
            // take.
            return position;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull TakeViewHolder holder, int position) {
            // A row is hidden when the region has no takes, the position is past the track's take
            // list, or the take at that position does not belong to the region. For example,
            // region takes at track positions 1 and 3 give four rows, with positions 0 and 2
            // hidden.
            if (region.getTakes().size() <= 0 || position >= track.getTakes().size() ||
                !containsTake(track.getTakes().get(position).getTakeId())) {
                // bind "empty" to recycled view
                holder.waveView.reset();
                holder.waveView.setVisibility(GONE);
                return;
            }
            // Visibility must be restored here because a hidden binding, or layoutWaveView with
            // zero width, may have set GONE earlier.
            holder.waveView.setVisibility(VISIBLE);

            Take take = track.getTakes().get(position);
            holder.waveView.setNewMax(track.getPlaybackRate());
            // Registering the wave lets scrollWaveViews, setDrag and getTakeWaveView reach it; the
            // key is not the region key, so bindRegionView leaves its own start time and duration
            // alone.
            waveViewMap.put(TAKE_KEY + take.getTakeId(), holder.waveView);
            bindRegionView(TAKE_KEY + take.getTakeId(), holder.waveView, region);

            // The take spans its start position plus its offset, so the wave width is offset times
            // timeWidth. The container is shifted by the start's distance from takeMinStartTime.
            layoutWaveView(take.getStartPos(), take.getStartPos() + take.getOffset(), holder.waveView, holder.container);
            holder.waveView.setTakeId(take.getTakeId());
            holder.muteController = new TrackOnChecker(track);
            holder.waveView.setRegionMuteController(holder.muteController);
            holder.waveView.setStartTime(take.getStartPos());
            holder.waveView.setDuration(take.getOffset());
            // Overscan is how far the current scroll has passed the take's start in pixels; see
            // takeOffsetX for the arithmetic.
            holder.waveView.setOverscan(takeOffsetX(take, regionManager.getCurrentScrollX()));
            setWaveSelected(holder.waveView, isTrackSelected());
            // Frame gains arrive through a callback and are applied to this holder's wave with a
            // redraw.
            WaveformLoader.loadClipWaveform(take.getTakeId(), gains -> updateTakeFrameGains(holder, gains));

            // Touch editing is attached only when the take overlaps the region's time span,
            // meaning it ends after the region start and starts before getSortOrder, which this
            // class treats as the region end. Rows outside that span keep whatever listener they
            // had.
            if (take.getStartPos() + take.getOffset() > region.getStartPos() &&
                take.getStartPos() < region.getSortOrder()) {
                if (menuManager != null) {
                    holder.waveView.setOnTouchListener(createTakeTouchListener(holder.waveView, take));
                }
            }
            // The accessible description is the take name, with the file-not-found text appended
            // when the take's file is missing.
            var contentDescription = new StringBuilder(take.getName());
            if (!LibraryUtils.fileExists(take)) {
                contentDescription.append(AppUtils.getFormattedString(ResourceIds.String.file_not_found));
            }
            holder.waveView.setContentDescription(contentDescription.toString());
        }

        private static void updateTakeFrameGains(TakeViewHolder holder, short[] gains) {
            holder.waveView.setFrameGains(gains);
            holder.waveView.invalidate();
        }

        @Override
        public int getItemCount() {
            // maxTakeIndex is a zero-based position, so the row count is one more; an unmatched or
            // empty region still yields one row.
            return maxTakeIndex + 1; // Take index starts from 0
        }
    }

    /**
     * Callback for the region waveform load: applies the gains, then re-lays out the region wave
     * over the full takeMinStartTime to takeMaxEndTime span, because the width may have been
     * computed before the data arrived.
     */
    private void updateFrameGains(short[] gains) {
        regionWave.setFrameGains(gains);
        layoutWaveView(takeMinStartTime, takeMaxEndTime, regionWave, null);
        regionWave.invalidate();
    }

    /**
     * The key is accepted to match the map's forEach signature; only the view's drag flag is set.
     */
    private static void setDragForView(boolean canDrag, String key, EditorWaveView view) {
        view.setDrag(canDrag);
    }

    private void setWaveSelected(EditorWaveView view, boolean isSelected) {
        view.setIsSelected(isSelected);
    }
    /**
     * Gives a wave its region and the region's segments as effect areas. Nothing happens when the
     * group or the wave is null.
     */
    private void bindRegionView(String key, EditorWaveView targetWave, TakeGroup group) {
        if (group == null || targetWave == null) {
            return;
        }
        // Only the region wave, keyed by REGION_KEY and this group's id, takes the full min-to-max
        // time span; take waves keep the times set in onBindViewHolder.
        boolean holdRegion = key.equals(REGION_KEY + group.getGroupId());
        targetWave.setRegion(group);

        if (holdRegion) {
            targetWave.setStartTime(takeMinStartTime);
            targetWave.setDuration(takeMaxEndTime - takeMinStartTime);
        }
        targetWave.setTakeEffectAreas(group.getSegments());
    }

    /**
     * Notify the command callback of the take when its wave is visible.
     *
     * @param target the wave to be checked
     */
    private void notifyTakeVisible(EditorWaveView target) {
        // Does nothing unless a command callback is registered. The take is looked up in the
        // region by the wave's take id and may be null when none matches.
        if (CommandManager.getCallback() != null) {
            Rect tempArea = new Rect();
            target.getLocalVisibleRect(tempArea);
            // getLocalVisibleRect reports the visible part in the view's own coordinates; the
            // callback fires only when that part starts below the view's top edge.
            if (tempArea.top > 0) {
                CommandManager.getCallback().onTrackChanged(track,
                    LibraryUtils.findTakeById(region.getTakes(), target.getTakeId()));
            }
        }
    }

    /**
     * Compute take layout - start time in Milli seconds to horizontal pixels.
     *
     * @param startTime start time (in MS) of the take
     * @return horizontal position in pixel
     */
    private int timeToX(long startTime) {

        // Times earlier than the region start are clamped to it. For example, with a region start
        // of 1000 and timeWidth 0.1, a start of 500 gives 100 px and a start of 3000 gives 300 px.
        return (int) (Math.max(startTime, region.getStartPos()) * timeWidth);
    }

    /**
     * Compute view offset of take view (Overscan, scroll X to start position of take)
     * @param take the view for take
     * @param scrollX current scrolling position of view
     * @return view offset
     */
    private int takeOffsetX(Take take, int scrollX) {
        // With a null take, the result is the region wave's overscan: scroll minus the region
        // start margin minus the wave layout margin. For example, scrollX 300, takeMinStartTime
        // 1000 and timeWidth 0.1 give 300 − 100 − 0 = 200.
        int offsetX;
        if (take == null) {
            offsetX = scrollX - getRegionStartMargin() - getWaveLayoutMarginStart();
        } else {
            // For a take, the result is scroll minus the take start in pixels; with scrollX 300,
            // start 2000 and timeWidth 0.1 it is 100. The value is not clamped here and can be
            // negative.
            offsetX = (int) (scrollX - timeWidth * take.getStartPos());
        }
        return offsetX;
    }

    /**
     * Find take start time from the take id part of a wave map key.
     *
     * @param key take id part of the wave map key
     * @return take start time.
     */
    private int takeStartTimeOf(String key) {
        // The key is compared with each take id turned into a string; an empty key or an id with
        // no matching take both give 0.
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        for (Take take : track.getTakes()) {
            if (key.equals(take.getTakeId() + "")) {
                return take.getStartPos();
            }
        }
        return 0;
    }

    /**
     * Create the touch processor for take to handle touch action and slip take.
     * @param take the target for click
     * @return touch listener.
     */
    private OnTouchListener createTakeTouchListener(final EditorWaveView waveView, final Take take) {
        // State kept between events of one gesture: whether the start or end ear is being dragged,
        // whether an ear moved, and the ear pixel positions and down x captured at ACTION_DOWN.
        // One listener exists per bound take row.
        return new OnTouchListener() {
            // Pixels the finger must go past the ear midpoint, in the sense measured by
            // getEarOffset, before a dragged ear snaps to a neighbouring segment boundary.
            private static final int EDGE_TOLERANCE = 5;
            private boolean isDraggingEarStart;
            private boolean isDraggingEarEnd;
            private boolean earChanged;
            private int earStart;
            private int earEnd;
            private float touchDownX;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int eventAction = event.getAction();
                // When isTakeEditable reports true for this take, a lock toast is shown and the
                // down event is not consumed by this listener.
                if ((eventAction == MotionEvent.ACTION_DOWN) && isTakeEditable(take.getTakeId())) {
                    ViewUtil.showShortToastRes(v.getContext(), ResourceIds.String.take_locked);
                    return false;
                }
                // left and right are the region bounds in this wave's pixel space. pixelLeft and
                // pixelRight are the part of the take inside the region, found by clamping the
                // take's start and end times to the region before converting.
                int left = TakeAreaUtils.timeToPixel(region.getStartPos(), waveView.getWidth(),
                    waveView.getStartTimeMs(), waveView.getDurationMs());
                int right = TakeAreaUtils.timeToPixel(region.getSortOrder(), waveView.getWidth(),
                    waveView.getStartTimeMs(), waveView.getDurationMs());
                int pixelLeft = TakeAreaUtils.timeToPixel(Math.max(waveView.getStartTimeMs(), region.getStartPos()),
                    waveView.getWidth(), waveView.getStartTimeMs(), waveView.getDurationMs());
                int pixelRight = TakeAreaUtils.timeToPixel(Math.min(waveView.getEndTimeMs(), region.getSortOrder()),
                    waveView.getWidth(), waveView.getStartTimeMs(), waveView.getDurationMs());
                Resources resources = getContext().getResources();
                int x = (int) event.getX();
                LogUtils.debug("event x:" + x);
                // The wave's start time in timeline pixels; adding it to a local x turns the touch
                // into a position on the shared timeline for dragStartX.
                float touchOffset = (float) (waveView.getStartTimeMs() * timeWidth);
                //handle event
                switch (event.getAction() & MotionEvent.ACTION_MASK) { //get event type
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        dragStartX = touchDownX + touchOffset;
                        lastTouchTime = System.currentTimeMillis();
                        isDraggingEarStart = false;
                        isDraggingEarEnd = false;
                        earChanged = false;

                        // Ear hit-testing runs only when a range is selected and there is room to
                        // draw ears. A touch counts as grabbing the start ear inside the EAR_WIDTH
                        // band right of earStart, and the end ear inside the band left of earEnd.
                        // The parent is blocked from intercepting so an ear drag is not taken over
                        // as a scroll.
                        if (waveView.isSelectedRange()
                            && TakeAreaUtils.canFitEarSpace(waveView, TakeLaneView.this.getResources())) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            earStart = waveView.getEarStartPos();
                            earEnd = waveView.getEarEndPos();
                            isDraggingEarStart = x > earStart && x < earStart + EditorWaveView.EAR_WIDTH;
                            isDraggingEarEnd = x > earEnd - EditorWaveView.EAR_WIDTH && x < earEnd;
                            lastEarStartTimeMs = waveView.getEarStartTimeMs();
                        }
                        // The take may be moved only outside solo mode and when no ear was
                        // grabbed; the shadow handler receives this and the current geometry on
                        // every down.
                        boolean canMoveTake = !viewModel.isSolo() && !isDraggingEarStart && !isDraggingEarEnd;

                        takeTouchHandler.updateShadow(waveView, pixelLeft, pixelRight, x, 0, timeToX(waveView.getStartTimeMs()), left, right, isCurrentTake(waveView.getTakeId()));
                        takeTouchHandler.setCanMove(canMoveTake);
                        menuManager.attach();
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (event.getPointerCount() >= 2) {
                            // 2枚目の指が置かれたら、横スクロールキャンセル
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            waveView.setIsSelectedRange(false);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Moves too soon after the down are skipped, measured against the shared
                        // lastTouchTime.
                        if (System.currentTimeMillis() - lastTouchTime < DRAG_DELAY_MS) {
                            break;
                        }
                        // Midpoint in pixels of the ear positions captured at down, used to find
                        // the segments before and after the selected range.
                        int int_range = (earStart + earEnd) / 2;
                        // offset is the duration of one ear width in milliseconds, found by
                        // converting EAR_WIDTH pixels to a time and subtracting the wave start.
                        // Dragged ears are kept at least this far apart.
                        long offset = TakeAreaUtils.pixelToTimeAt(
                            EditorWaveView.EAR_WIDTH, waveView) - waveView.getStartTimeMs();
                        long time = TakeAreaUtils.pixelToTimeAt(x, waveView);

                        if (waveView.isSelectedRange()) {
                            // effect ranges around the middle of the current ear
                            Segment[] effectRanges = TakeAreaUtils.findAreasAt(
                                int_range, waveView);

                            // The start ear is clamped to the range from 0 to one ear width before
                            // the end ear; with the end at 8000 ms and an offset of 400 ms,
                            // dragging to 9000 yields 7600. Dragging far enough left snaps it to
                            // the end of the preceding segment, or to the wave start when there is
                            // none.
                            if (isDraggingEarStart) {
                                if (time < 0) {
                                    time = 0;
                                }
                                if (time > waveView.getEarEndTimeMs() - offset) {
                                    time = waveView.getEarEndTimeMs() - offset;
                                }
                                if (time < waveView.getEarEndTimeMs() - offset) {
                                    if (TakeAreaUtils.getEarOffset(x, int_range, waveView, true) < -EDGE_TOLERANCE) {
                                        if (effectRanges[0] != null) {
                                            time = effectRanges[0].getEndTime();
                                        } else {
                                            time = waveView.getStartTimeMs();
                                        }
                                    }
                                    x = TakeAreaUtils.timeToPixelAt(time, waveView);
                                } else if (time < waveView.getStartTimeMs()) {
                                    time = waveView.getStartTimeMs();
                                }
                            }
                            // The end ear mirrors the start ear. It has a floor of one ear width
                            // after the start ear, snaps to the next segment's start or the wave
                            // end, and is finally capped at TEN_MINUTES_MILLIS.
                            if (isDraggingEarEnd) {
                                if (time < waveView.getEarStartTimeMs() + offset) {
                                    time = waveView.getEarStartTimeMs() + offset;
                                }

                                if (time > waveView.getEarStartTimeMs() + offset) {
                                    if (TakeAreaUtils.getEarOffset(x, int_range, waveView, false) < -EDGE_TOLERANCE) {
                                        if (effectRanges[2] != null) {
                                            time = effectRanges[2].getStartTime();
                                        } else {
                                            time = waveView.getEndTimeMs();
                                        }
                                    }
                                    LogUtils.debug("motion event move x:" + TakeAreaUtils.timeToPixelAt(time, waveView));
                                } else if (time > waveView.getEndTimeMs()) {
                                    time = waveView.getEndTimeMs();
                                }
                                if (time > CommonDialogs.TEN_MINUTES_MILLIS) {
                                    time = CommonDialogs.TEN_MINUTES_MILLIS;
                                }
                            }

                            // The flag set here makes ACTION_UP commit the new ear range through
                            // updateEarRange.
                            if (isDraggingEarStart) {
                                earChanged = true;
                                waveView.updateEarStart(time, event);
                                waveView.invalidate();
                            } else if (isDraggingEarEnd) {
                                earChanged = true;
                                waveView.updateEarEnd(time, event);
                                waveView.invalidate();
                            }

                            // A move past DRAG_SLOP outside solo mode and without an ear grabbed
                            // marks the wave selected, closes the popup and tells the region
                            // manager that this is not a whole-track drag; the region listener
                            // passes true instead.
                            if (Math.abs(event.getX() - touchDownX) > DRAG_SLOP &&
                                !viewModel.isSolo() && !isDraggingEarStart && !isDraggingEarEnd) {
                                waveView.setIsSelected(true);
                                menuManager.dismissPopup();
                                regionManager.setIsDragTrack(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        //parent grants view touch event
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        // A tap, meaning an up with no ear drag, selects a range only when it
                        // lands strictly inside the region's pixel bounds.
                        if (!isDraggingEarStart && !isDraggingEarEnd) {
                            if (left < x && right > x) {
                                // The snap range around the tap is trimmed to the region's bounds
                                // before becoming the ear. For example, snap pixels 120–300 with
                                // left 150 and right 280 give an ear of 150–280, and an
                                // earPosition of 50 moves to the midpoint 210.
                                int [] pixelEffectRange = TakeAreaUtils.getTakeSnapPixels(
                                    x, waveView, resources);
                                if (pixelEffectRange != null) {
                                    int earLeft = Math.max(pixelEffectRange[0], left);
                                    int earRight = Math.min(pixelEffectRange[1], right);
                                    long earStartTime = TakeAreaUtils.pixelToTimeAt(earLeft, waveView);
                                    long earEndTime = TakeAreaUtils.pixelToTimeAt(earRight, waveView);

                                    waveView.setEarStartTimeMs(earStartTime);
                                    waveView.setEarEndTimeMs(earEndTime);
                                    waveView.setIsSelectedRange(true);
                                    if (earPosition < pixelEffectRange[0] || earPosition > pixelEffectRange[1]) {
                                        earPosition = (pixelEffectRange[0] + pixelEffectRange[1]) / 2;
                                    }
                                }
                                boolean canDisplayEar = TakeAreaUtils.canFitEarSpace(waveView, getResources());
                                waveView.setCanDisplayEar(canDisplayEar);

                                // When earPosition falls on another take, the ear midpoint is
                                // recomputed and the selection is committed as a comping change.
                                if (TakeAreaUtils.isOtherTakeAt(earPosition, waveView)) {
                                    earPosition = (waveView.getEarStartPos() + waveView.getEarEndPos()) / 2;
                                    updateEarRange(waveView);
                                    viewModel.logCount("audio_comping_count");
                                }
                                waveView.invalidate();
                                notifyTakeVisible(waveView);
                                // The menu is rebuilt for this take on every tap, receiving the
                                // current scale and time offset so its edits use the same
                                // geometry.
                                menuManager.initialize(WaveformEditorBase.SelectionMode.TAKE, track,
                                    waveView.getTakeId(), waveView, timeWidth, takeMinStartTime, region);
                                menuManager.setRegionManager(regionManager);
                                menuManager.setSelection(takeTouchHandler);
                                menuManager.showPopup(waveView, WaveformEditorBase.MenuType.MORE);
                            }
                        }
                        // A finished ear drag is committed the same way as comping: earPosition
                        // moves to the new midpoint before updateEarRange searches for
                        // neighbouring segments.
                        if (earChanged) {
                            earPosition = (waveView.getEarStartPos() + waveView.getEarEndPos()) / 2;
                            earChanged = false;
                            updateEarRange(waveView);
                            viewModel.logCount("audio_take_trim_count");
                        }

                        // Cleanup runs on every up, including taps outside the region: the ear
                        // flags reset, the track becomes selected and the shadow is re-attached
                        // with the final geometry.
                        isDraggingEarStart = false;
                        isDraggingEarEnd = false;
                        setTrackSelect(true);
                        syncPlaybackPosition();
                        AppUtils.captureScreenCache();
                        takeTouchHandler.attachShadow(waveView, waveView.getTakeId(), menuManager);
                        takeTouchHandler.updateShadow(waveView, pixelLeft, pixelRight, x, 0, timeToX(waveView.getStartTimeMs()), left, right, isCurrentTake(waveView.getTakeId()));
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Sync time cursor position after selection changed
     */
    private void syncPlaybackPosition() {
        // The track row is selected in the adapter only when no menu is active; a missing adapter
        // or track skips it.
        if (trackAdapter != null && track != null && !menuManager.isMenuEnabled()) {
            trackAdapter.setSelectedTrack(track.getIndex());

        }
    }

    /**
     * Adjust wave layout when play head move
     */
    private void alignWaveLayout() {
        // The container's start margin equals getWaveLayoutMarginStart, which is negative when
        // takes start before time zero, so the pre-zero part sits left of the lane origin.
        MarginLayoutParams mp = (LayoutParams) regionContainer.getLayoutParams();
        mp.setMarginStart(getWaveLayoutMarginStart());
        regionContainer.setLayoutParams(mp);
    }

    /**
     * @return start margin of the wave layout, non-zero only when takes start before time zero
     */
    private int getWaveLayoutMarginStart() {
        // For example, a takeMinStartTime of −2000 with timeWidth 0.05 gives −100 px; any start at
        // or after zero gives 0.
        int minStartTime = this.takeMinStartTime;
        if (minStartTime >= 0) {
            return 0;
        }
        return (int) (minStartTime * timeWidth);
    }

    /**
     * Create the touch processor for the region wave to handle selection and ear trimming.
     * @param target the view for click
     * @return touch listener.
     */
    private OnTouchListener createRegionTouchListener(EditorWaveView target) {
        // Per-gesture state: the ear flags, whether a trim happened, the finger's distance from
        // the grabbed ear edge, and the region time range the trim produces. The ear edge inset is
        // read once when the listener is created.
        return new OnTouchListener() {
            private int edgeInset = TakeLaneView.this.getResources().getDimensionPixelOffset(ResourceIds.Drawable2.ear_edge_inset);
            private boolean isDraggingStart = false;
            private boolean isDraggingEnd = false;
            private boolean trimmed = false;
            private int touchOffset;
            private int rangeFrom;
            private int rangeTo;
            private float touchDownX;

            // Used from the lambda below; the map key is ignored.
            private static void setDragEnabled(String ignored, EditorWaveView view) {
                view.setDrag(true);
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The parent's width bounds how far the end ear may go. It is widened by the pixel
                // length of any time before zero; for example, a width of 1080 with
                // takeMinStartTime −2000 and timeWidth 0.05 allows 1180.
                View touchableArea = (View) getParent();
                // Limit region scrollable area base on area width instead of whole screen
                int waveViewScrollLimitedWidth = touchableArea.getWidth();
                if (takeMinStartTime < 0) {
                    waveViewScrollLimitedWidth += (int) (Math.abs(takeMinStartTime) * timeWidth);
                }
                int regionToCheckWidth = target.getWidth();
                long regionXToCheckStartTimeMs = target.getStartTimeMs();
                long regionWToCheckDuration = target.getDurationMs();
                int regionEarStartX = target.getEarStartPos();
                int regionEarEndX = target.getEarEndPos();
                int left = TakeAreaUtils.timeToPixel(region.getStartPos(), target.getWidth(),
                    target.getStartTimeMs(), target.getDurationMs());
                int right = TakeAreaUtils.timeToPixel(region.getSortOrder(), target.getWidth(),
                    target.getStartTimeMs(), target.getDurationMs());

                Resources resources = TakeLaneView.this.getResources();

                // origin is the wave's start time in pixels measured from time zero on the wave's
                // own scale; it and dragOffset are handed to the shadow and dragStartX.
                int x = (int) event.getX();
                int origin = TakeAreaUtils.timeToPixel(regionXToCheckStartTimeMs, regionToCheckWidth,
                    0, target.getDurationMs());
                float dragOffset = (float) (regionXToCheckStartTimeMs * timeWidth);

                //handle event
                switch (event.getAction() & event.getActionMasked()) { //get event type
                    // The switch value equals the masked action, because the masked value's bits
                    // are a subset of the raw action's bits.
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        dragStartX = touchDownX + dragOffset;
                        lastTouchTime = System.currentTimeMillis();
                        isDraggingStart = false;
                        isDraggingEnd = false;
                        trimmed = false;

                        boolean hasEffect = TakeAreaUtils.canFitEarSpace(target, getResources());
                        // An ear can be grabbed only when ears fit and a range is selected.
                        // touchOffset records how far inside the ear the finger landed, so the ear
                        // edge does not jump to the finger. rangeFrom and rangeTo start from the
                        // region's current bounds.
                        if (hasEffect && target.isSelectedRange()) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            isDraggingStart = x > regionEarStartX && x < regionEarStartX + EditorWaveView.EAR_WIDTH;
                            isDraggingEnd = x > regionEarEndX - EditorWaveView.EAR_WIDTH && x < regionEarEndX;
                            if (isDraggingStart) {
                                touchOffset = x - regionEarStartX;
                            }
                            if (isDraggingEnd) {
                                touchOffset = x - regionEarEndX;
                            }
                            rangeFrom = region.getStartPos();
                            rangeTo = region.getSortOrder();
                        }
                        // As for takes, moving the region is allowed only outside solo mode and
                        // with no ear grabbed.
                        boolean canMove = !viewModel.isSolo() && !isDraggingStart && !isDraggingEnd;

                        regionTouchHandler.updateShadow(TakeLaneView.this, left, right, x, origin, timeToX(region.getStartPos()), 0, 0, false);
                        regionTouchHandler.setCanMove(canMove);
                        menuManager.attach();
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Multi touch: let the parent intercept touch events again
                        if (event.getPointerCount() > 1) {
                            // A second finger hands interception back to the parent so it can
                            // scroll or zoom.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        if (System.currentTimeMillis() - lastTouchTime < DRAG_DELAY_MS) {
                            break;
                        }
                        int limitPixelSize = resources
                            .getDimensionPixelSize(ResourceIds.Drawable2.ear_min_width);
                        // The target time is the ear edge position, meaning the finger minus
                        // touchOffset, converted to a time and capped at TEN_MINUTES_MILLIS.
                        long time = TakeAreaUtils.pixelToTimeAt(x - touchOffset, target);
                        if (time > CommonDialogs.TEN_MINUTES_MILLIS) {
                            time = CommonDialogs.TEN_MINUTES_MILLIS;
                        }

                        // Clamp start drag to the view when the track is on a preset
                        if (isDraggingStart && x - touchOffset < 0) {
                            // On a preset track, ear edges cannot leave the view; the start clamps
                            // to the wave start and the end to the view width and the wave end
                            // time.
                            if (track.isOnPreset()) {
                                x = touchOffset;
                                time = target.getStartTimeMs();
                            }
                        }

                        // Clamp end drag to the view width when the track is on a preset
                        if (isDraggingEnd && x - touchOffset > getWidth()) {
                            if (track.isOnPreset()) {
                                x = getWidth() + touchOffset;
                                time = target.getEndTimeMs();
                            }
                        }
                        // ear range
                        int earLeftMoveRight = x - touchOffset;
                        // Negative times are floored to 0 before any ear is updated.
                        if (target.isSelectedRange()) {
                            time = Math.max(0, time);

                            // The start ear moves only while more than ear_min_width minus the
                            // edge inset remains between it and the end ear; for example, 48 px
                            // and 8 px keep the ear over 40 px wide. rangeFrom becomes the new
                            // start time, floored at 0, and the handle view follows.
                            if (isDraggingStart && (regionEarEndX - earLeftMoveRight)
                                > (limitPixelSize - edgeInset) && time >= 0) {
                                rangeFrom = (int) TakeAreaUtils.pixelToTime(earLeftMoveRight,
                                    regionToCheckWidth, regionXToCheckStartTimeMs,
                                    regionWToCheckDuration);
                                rangeFrom = Math.max(0, rangeFrom);
                                trimmed = true;
                                target.updateEarStart(time, event);
                                target.invalidate();
                                handleView.setStartTimeMs(time);
                                handleView.invalidate();
                            } else if (isDraggingEnd && (earLeftMoveRight - regionEarStartX)
                                > (limitPixelSize - edgeInset)
                                && earLeftMoveRight <= waveViewScrollLimitedWidth) {
                                // The end ear has the same width rule and must also stay within
                                // the scroll limit computed above. rangeTo is capped at
                                // TEN_MINUTES_MILLIS, and the handle view's end follows.
                                rangeTo = (int) TakeAreaUtils.pixelToTime(earLeftMoveRight,
                                    regionToCheckWidth, regionXToCheckStartTimeMs,
                                    regionWToCheckDuration);
                                if (rangeTo > CommonDialogs.TEN_MINUTES_MILLIS) {
                                    rangeTo = CommonDialogs.TEN_MINUTES_MILLIS;
                                }
                                trimmed = true;
                                target.updateEarEnd(time, event);
                                target.invalidate();
                                handleView.setEndTimeMs(time);
                                handleView.invalidate();
                            }
                            // Moving past DRAG_SLOP without holding an ear turns on dragging for
                            // the region wave and, when takes are open, for every mapped wave,
                            // then marks a whole-track drag.
                            if (Math.abs(event.getX() - touchDownX) > DRAG_SLOP &&
                                !viewModel.isSolo() && !isDraggingStart && !isDraggingEnd) {
                                target.setDrag(true);
                                if (openTakes) {
                                    waveViewMap.forEach((key, view) -> setDragEnabled(key, view));
                                }
                                menuManager.dismissPopup();
                                regionManager.setIsDragTrack(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        //parent grants view touch event
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        // A tap on an unselected region inside its pixel bounds selects the whole
                        // region, from the start floored at 0 to getSortOrder, and copies the
                        // range to the handle view. The handle is shown only when ears fit, the
                        // track is not on a preset and no menu is active.
                        if (!regionWave.isSelectedRange()) {
                            if (x >= left && x <= right) {
                                regionWave.setEarStartTimeMs(Math.max(0, region.getStartPos()));
                                regionWave.setEarEndTimeMs(region.getSortOrder());
                                handleView.setStartTimeMs(regionWave.getEarStartTimeMs());
                                handleView.setEndTimeMs(regionWave.getEarEndTimeMs());
                                boolean canDisplayEar = TakeAreaUtils.canFitEarSpace(regionWave, getResources());

                                if (canDisplayEar && !track.isOnPreset() && !menuManager.isMenuEnabled()) {
                                    handleView.setVisibility(VISIBLE);
                                }
                                // While a menu is active, the range is neither marked selected nor
                                // given ears, but the REGION menu is still initialized and shown.
                                regionWave.setIsSelectedRange(!menuManager.isMenuEnabled());
                                regionWave.setCanDisplayEar(canDisplayEar && !menuManager.isMenuEnabled());
                                regionWave.invalidate();
                                notifyTakeVisible(target);
                                menuManager.setRegionManager(regionManager);
                                menuManager.setSelection(regionTouchHandler);
                                menuManager.setHandleView(handleView);
                                menuManager.initialize(WaveformEditorBase.SelectionMode.REGION, track,
                                    region.getGroupId(), regionWave, timeWidth, takeMinStartTime, region);
                                menuManager.showPopup(regionWave, WaveformEditorBase.MenuType.MORE);
                            }
                        }

                        // A trim is committed once per gesture as a RemoveRangeCommand over the
                        // last rangeFrom and rangeTo values, then the flag is cleared so the next
                        // gesture starts clean.
                        if (trimmed) {
                            trimmed = false;
                            CommandManager.enqueue(new RemoveRangeCommand(track, region, rangeFrom, rangeTo));
                            viewModel.logCount("audio_track_trim_count");
                        }
                        // touchOffset is reset here because it is stored on the listener and would
                        // otherwise shift the next gesture's ear positions.
                        touchOffset = 0;
                        isDraggingStart = false;
                        isDraggingEnd = false;
                        setTrackSelect(true);
                        syncPlaybackPosition();
                        regionTouchHandler.attachShadow(TakeLaneView.this, region.getGroupId(), menuManager);
                        AppUtils.captureScreenCache();
                        regionTouchHandler.updateShadow(TakeLaneView.this, left, right, x, origin, timeToX(region.getStartPos()), 0, 0, false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Compute horizontal position of time
     * @param time the time to compute
     * @return horizontal position in pixel.
     */
    private int timeToOffsetX(long time) {
        // Positions are measured from takeMinStartTime, the left edge of the lane; for example,
        // time 3000 with a minimum of 1000 and timeWidth 0.1 gives 200 px.
        return (int) ((time - takeMinStartTime) * timeWidth);
    }

    /**
     * Compute horizontal length of duration
     * @param startTime start time of duration.
     * @param endTime end time of duration.
     * @return length of duration in pixel.
     */
    private int durationToWidth(long startTime, long endTime) {
        // Also used for the region frame width; for example, 2000–5000 ms at 0.1 gives 300 px.
        return (int) ((endTime - startTime) * timeWidth);
    }

    /**
     * Refresh layout of all source views (take/region), call after taken and region is set.
     */
    @SuppressLint({"NotifyDataSetChanged", "ClickableViewAccessibility"})
    public void refreshLayout() {
        // empty region check
        if (region.getStartPos() == region.getSortOrder()) {
            // A region whose start equals getSortOrder has zero length and hides the whole lane.
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        // Without a scale, a region or a take list there is nothing to lay out, so the lane stays
        // visible but unchanged.
        if (timeWidth == 0 || region == null || track.getTakes() == null) {
            return;
        }

        // The region wave is re-laid out only when the scale changed since the last refresh;
        // updateFrameGains also re-lays it out when data arrives.
        if (lastTimeWidth != timeWidth) {
            layoutWaveView(takeMinStartTime, takeMaxEndTime, regionWave, null);
        }
        lastTimeWidth = timeWidth;
        regionWave.setNewMax(track.getPlaybackRate());
        alignWaveLayout();

        // Registering the region wave here is what makes getRegionWaveView return non-null.
        waveViewMap.put(REGION_KEY + region.getGroupId(), regionWave);
        setWaveSelected(regionWave, isTrackSelected());
        // set touch listener.
        if (menuManager != null) {
            regionWave.setOnTouchListener(createRegionTouchListener(regionWave));
        }
        regionWave.setOverscan(takeOffsetX(null, regionManager.getCurrentScrollX()));
        // The region is locked exactly when the track loops and takes are shown.
        region.setLocked(track.isLoop() && openTakes);

        // Region gains load through a callback, which calls updateFrameGains.
        WaveformLoader.loadTrackWaveform(region.getGroupId(), gains -> updateFrameGains(gains));

        bindRegionView(REGION_KEY + region.getGroupId(), regionWave, region);

        // The frame and take list appear only for a looping track with takes open. The adapter is
        // created once, on the first such refresh, and later refreshes rebind all rows.
        if (track.isLoop() && openTakes) {
            regionFrame.setVisibility(VISIBLE);
            updateRegionFrame();
            takeList.setVisibility(VISIBLE);

            if (takeAdapter == null) {
                takeList.setLayoutManager(new LinearLayoutManager(getContext()));
                takeAdapter = new TakeAdapter();
                takeList.setAdapter(takeAdapter);
            } else {
                takeAdapter.notifyDataSetChanged();

            }
        } else {
            regionFrame.setVisibility(GONE);
            takeList.setVisibility(GONE);
        }
    }

    /**
     * @see #scrollWaveViews
     */
    public void scrollToStart() {
        // −1 skips the overscan update, so every mapped wave is only redrawn.
        scrollWaveViews(-1);
    }

    /**
     * Scroll all child views to position
     *
     * @param xPos horizontal position in pixel
     */
    public void scrollWaveViews(int xPos) {
        String key;
        EditorWaveView view;
        for (Map.Entry<String, EditorWaveView> mapEntry : waveViewMap.entrySet()) {
            key = mapEntry.getKey();
            view = mapEntry.getValue();
            /*
              Only update the overscan when xPos >= 0, views are redrawn anyway.
            */
            if (xPos >= 0) {
                int scrollToX;
                // The region wave's overscan uses the same margins as takeOffsetX with a null
                // take.
                if (key.startsWith(REGION_KEY)) {
                    scrollToX = xPos - getRegionStartMargin() - getWaveLayoutMarginStart();
                }
                else {
                    // Take keys drop the four-character TAKE_KEY prefix to look up the start time;
                    // for example, xPos 500, start 2000 and timeWidth 0.1 give 300, and a start
                    // past the scroll gives a negative value that is clamped to 0 below.
                    int startTime = takeStartTimeOf(key.substring(4));
                    scrollToX = (int) (xPos - timeWidth * startTime);
                }
                view.setOverscan(Math.max(scrollToX,0));
            }
            // postInvalidate schedules the redraw through the view's message queue rather than
            // drawing immediately.
            view.postInvalidate();
        }
    }

    /**
     * Set max value and redraw. Affect all child views.
     * @param pixelsPerBeatTimes10 max value to set
     */
    public void updateMaxTime(float pixelsPerBeatTimes10) {
        // Applies to every registered wave, region and takes alike.
        for (EditorWaveView waveView : waveViewMap.values()) {
            waveView.setNewMax(pixelsPerBeatTimes10);
        }
    }

    /**
     * Redraw region wave.
     */
    public void invalidateRegion() {
        regionWave.invalidate();
    }

    /**
     * Snap the ear range of the wave to the region segments and enqueue the change as a command.
     * @param target the wave whose ear range changed
     */
    public void updateEarRange(EditorWaveView target) {
        // Commits a take ear selection. It snaps the ear to segment boundaries, merges with a
        // touching segment of the same take, and enqueues an ApplyFilterCommand carrying the
        // neighbours found around earPosition.
        boolean earStartChanged =  target.getEarStartTimeMs() != lastEarStartTimeMs;
        Segment[] effectRanges = TakeAreaUtils.sortAndFindNeighbors(
            region.getSegments(), earPosition, target);
        boolean isWaveDeleted = false;
        if (target.canDisplayEar()) {
            // An ear no wider than EAR_WIDTH pixels counts as deleting the range: the ears are
            // hidden, the selection is cleared and the region manager's selection is reset.
            isWaveDeleted = target.getEarEndPos() <= target.getEarStartPos() + EditorWaveView.EAR_WIDTH;
            if (isWaveDeleted) {
                target.setCanDisplayEar(false);
                target.setIsSelectedRange(false);
                regionManager.resetSelection();
            }
            int[] newPosition = TakeAreaUtils.getSnapRange(target.getEarStartPos(), target.getEarEndPos(), target, earStartChanged);

            long earStartTimeMs = TakeAreaUtils.pixelToTimeAt(newPosition[0], target);
            long earEndTimeMs = TakeAreaUtils.pixelToTimeAt(newPosition[1], target);

            // The first region segment of the same take that touches the ear at either edge widens
            // the ear to their union, and the snapped times are then not used. For example, a
            // segment at 2000–4000 and an ear at 4000–6000 give 2000–6000.
            boolean needMerge = false;
            for(Segment s : region.getSegments()) {
                if(s.getTakeId() == target.getTakeId() && (s.getEndTime() == target.getEarStartTimeMs() || s.getStartTime() == target.getEarEndTimeMs())) {
                    needMerge = true;
                    target.setEarStartTimeMs(Math.min(s.getStartTime(), target.getEarStartTimeMs()));
                    target.setEarEndTimeMs(Math.max(s.getEndTime(), target.getEarEndTimeMs()));
                    target.invalidate();
                    break;
                }
            }
            if(!needMerge) {
                target.setEarStartTimeMs(earStartTimeMs);
                target.setEarEndTimeMs(earEndTimeMs);
            }
        }

        // The command receives the ear times as they stand after any snapping or merging; when
        // ears are not displayed, those are the unchanged times.
        long earStartTimeMs = target.getEarStartTimeMs();
        long earEndTimeMs = target.getEarEndTimeMs();

        CommandManager.enqueue(new ApplyFilterCommand(track, region,
            LibraryUtils.findTakeById(region.getTakes(), target.getTakeId()), effectRanges, earStartTimeMs,
            earEndTimeMs, earStartChanged, isWaveDeleted));
    }

    /**
     * Layout wave view width and container start margin from a time range.
     * @param startTime start time of view
     * @param endTime end of view
     * @param wave the view to layout.
     * @param container wave view container
     */
    public void layoutWaveView(int startTime, int endTime, WaveformView wave, ConstraintLayout container) {
        // Width is the time span times timeWidth, and the container's start margin is the start's
        // distance from takeMinStartTime. For example, a take at 3000 with duration 2000, a
        // minimum of 1000 and timeWidth 0.1 gets a width of 200 and a margin of 200. A null
        // container leaves the margin alone.
        MarginLayoutParams waveformViewLayoutParams = (LayoutParams) wave.getLayoutParams();
        final long duration = startTime;
        int width = durationToWidth(duration, endTime);
        waveformViewLayoutParams.width = width;
        wave.setLayoutParams(waveformViewLayoutParams);

        if (container != null) {
            MarginLayoutParams takeWaveContainerLayoutParams = (LayoutParams) container.getLayoutParams();
            takeWaveContainerLayoutParams.setMarginStart(timeToOffsetX(duration));
            container.setLayoutParams(takeWaveContainerLayoutParams);
        }

        // hide views without width
        if (width == 0 && wave.getVisibility() != GONE) {
            // This method only hides a zero-width wave; callers set it visible again before
            // re-laying it out.
            wave.setVisibility(GONE);
        }
    }

    /**
     * Bind view model to take lane - Main entry
     *
     * @param newRegion data view model
     * @param track the track entity
     * @param timeWidth horizontal scale of the views
     * @param waveformManger manger of this view
     * @param mixerViewModel mixer view models
     * @param manager the region manager
     * @param isOpenTakesEnable true if take is expanded, false otherwise
     * @param trackAdapter the adapter of the track rows
     *
     */
    public void bind(TakeGroup newRegion, Project track, double timeWidth,
                     WaveformEditorBase waveformManger, MixerViewModel mixerViewModel,
                     RegionManagerView manager, boolean isOpenTakesEnable, BaseWaveformAdapter trackAdapter) {
        // All collaborators are stored first because updateTimeRange reads menuManager and region,
        // computeMaxTakeIndex reads track, and refreshLayout needs everything. The call order
        // below matters.
        region = newRegion;
        this.track = track;
        this.timeWidth = timeWidth;
        menuManager = waveformManger;
        viewModel = mixerViewModel;
        regionManager = manager;
        openTakes = isOpenTakesEnable;
        this.trackAdapter = trackAdapter;
        updateTimeRange();
        computeMaxTakeIndex();

        // The region wave spans the full min-to-max time range and takes its height from the track
        // adapter's row height.
        TrackOnChecker trackOnChecker = new TrackOnChecker(this.track);
        regionWave.setMenuManager(menuManager);
        regionWave.setRegionMuteController(trackOnChecker);
        regionWave.setStartTime(takeMinStartTime);
        regionWave.setDuration(takeMaxEndTime - takeMinStartTime);
        regionWave.setRegion(region);
        regionWave.invalidate();
        ViewUtil.setViewHeight(regionWave, trackAdapter.getRowHeight());
        updateRegionStroke();

        refreshLayout();
    }

    /**
     * For each region take, finds its position in the track's take list and keeps the largest;
     * takes not found in the track are ignored. It starts from 0, so no match still gives 0.
     */
    public void computeMaxTakeIndex() {
        maxTakeIndex = 0;
        for (Take i : region.getTakes()) {
            for (int j = 0; j < track.getTakes().size(); j++) {
                if (i.getTakeId() == track.getTakes().get(j).getTakeId()) {
                    maxTakeIndex = Math.max(maxTakeIndex, j);
                    break;
                }
            }
        }
    }

    public void updateRegionFrame() {
        MarginLayoutParams lp = (LayoutParams) regionFrame.getLayoutParams();
        // The frame covers only the region's own span, unlike the wave, which covers all segments.
        // Its start margin is measured from the start minimum floored at zero; for example, a
        // region at 2000–5000 with a minimum of 1000 and timeWidth 0.1 gives a margin of 100 and a
        // width of 300.
        int duration = durationToWidth(region.getStartPos(), region.getSortOrder());
        lp.width = duration;
        lp.setMarginStart((int) ((region.getStartPos() - Math.max(takeMinStartTime, 0)) * timeWidth));
        lp.height = getRegionViewHeight();
        regionFrame.setLayoutParams(lp);
    }

    public void updateViewSize(boolean isOpenTakes, int newHeight) {
        MarginLayoutParams lp = (LayoutParams) getLayoutParams();
        // The lane's width spans all segments. Its height is the expanded take list height when
        // takes are open, and the given height otherwise. The wave height follows the same choice,
        // using the standard wave dimension when open.
        lp.width = getRegionViewWidth();
        lp.height = isOpenTakes ? getRegionViewHeight() : newHeight;
        lp.setMarginStart(getRegionStartMargin());
        setLayoutParams(lp);
        if (!isOpenTakes) {
            setWaveHeight(newHeight);
        }
        else {
            setWaveHeight(getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_height));
        }
    }

    public void setWaveHeight(int height) {
        ViewUtil.setViewHeight(regionWave, height);
    }

    public void setRegionWaveHeight(int height) {
        ViewGroup.LayoutParams params = regionWave.getLayoutParams();
        params.height = height;
        regionWave.setLayoutParams(params);
    }

    public void shiftEarRange(int viewId, int scrollDelta, boolean isRegion) {
        // Shifts the ear of the wave stored under the region or take key by scrollDelta
        // milliseconds, flooring the start at 0. For example, an ear at 1000–3000 with a delta of
        // −1500 becomes 0–1500. An unknown id does nothing.
        String key = isRegion ? REGION_KEY : TAKE_KEY;
        EditorWaveView waveView = waveViewMap.get(key + viewId);
        if (waveView != null) {
            long earMin = Math.max(waveView.getEarStartTimeMs() + scrollDelta, 0);
            long earMax = waveView.getEarEndTimeMs() + scrollDelta;
            waveView.setEarStartTimeInternal(earMin, false);
            waveView.setEarEndTimeMs(earMax);
        }
    }

    public float getDragStartX() {
        return dragStartX;
    }

    public TakeGroup getRegion() {
        return region;
    }

    /**
     * @return region wave view start margin, consider view negative offsets
     */
    public int getRegionStartMargin() {
        // Only positive start times create a margin; for example, a minimum of 1000 at 0.1 gives
        // 100, and any negative minimum gives 0.
        return (int) (Math.max(takeMinStartTime, 0) * timeWidth);
    }

    public int getRegionViewHeight() {
        // When expanded, the height holds maxTakeIndex + 2 rows of wave height plus spacing (the
        // region row and one row per take position) minus one frame stroke. For example, with
        // maxTakeIndex 2, a wave of 60, spacing 8 and stroke 2, the height is 68 × 4 − 2 = 270.
        if (track.isLoop() && openTakes) {
            return (getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_height) +
                getResources().getDimensionPixelSize(ResourceIds.Drawable2.take_spacing)) *
                (maxTakeIndex + 2) - getResources().getDimensionPixelSize(ResourceIds.Drawable2.region_frame_stroke);
        }
        else {
            return getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_height);
        }
    }

    /**
     * The full width from the earliest segment start to the latest end; with −500 to 9000 at 0.1
     * it is 950 px.
     */
    public int getRegionViewWidth() {
        return (int) ((takeMaxEndTime - takeMinStartTime) * timeWidth);
    }

    /**
     * Returns null until refreshLayout has registered the region wave.
     */
    public EditorWaveView getRegionWaveView() {
        return waveViewMap.get(REGION_KEY + region.getGroupId());
    }

    public int getTakeMaxEndTime() {
        return takeMaxEndTime;
    }

    public int getTakeMinStartTime() {
        return takeMinStartTime;
    }

    /**
     * Returns the live map field itself, so changes made through it affect this view's scrolling
     * and drag handling.
     */
    public Map<String, EditorWaveView> getWaveViewMap() {
        return waveViewMap;
    }

    /**
     * Compute take layout time range
     */
    public void updateTimeRange() {

        // Starts from the region's own bounds, then widens them to every segment. For example, a
        // region at 2000–8000 with segments −500–3000 and 7000–9000 gives −500 to 9000. The new
        // minimum is reported to the menu manager when one is bound.
        takeMinStartTime = region.getStartPos();
        takeMaxEndTime = region.getSortOrder();

        // Extend the range to cover all segments of the region
        if (region.getSegments() != null) {
            for (Segment take : region.getSegments()) {
                takeMinStartTime = (int) Math.min(takeMinStartTime, take.getStartTime());
                takeMaxEndTime = (int) Math.max(takeMaxEndTime, take.getEndTime());
            }
        }
        if (menuManager != null) {
            menuManager.putTakeOffset(region.getGroupId(), takeMinStartTime);
        }
    }

    /**
     * The region can scroll only while its ears fit, a range is selected and the track is not on a
     * preset.
     */
    public boolean isRegionScrollable() {
        return TakeAreaUtils.canFitEarSpace(regionWave, getResources()) && regionWave.isSelectedRange() && !track.isOnPreset();
    }

    public EditorWaveView getTakeWaveView(int takeId) {
        return waveViewMap.get(TAKE_KEY + takeId);
    }

    /**
     * The region wave is set directly and then again through the map, which also contains it once
     * refreshLayout has run.
     */
    public void setDrag(boolean canDrag) {
        regionWave.setDrag(canDrag);
        waveViewMap.forEach((key, view) -> setDragForView(canDrag, key, view));
    }

    public void setIsOpenTakes(boolean isOpenTakes) {
        this.openTakes = isOpenTakes;
    }

    /**
     * The new scale takes effect on layout at the next refreshLayout, which compares it with
     * lastTimeWidth; the menu manager is updated at once.
     */
    public void setTimeWidth(double newTimeWidth) {
        timeWidth = newTimeWidth;
        if (menuManager != null) {
            menuManager.setPixelsPerUnit(newTimeWidth);
        }
    }

    public void setTrackSelect(boolean isSelect) {
        trackSelected = isSelect;
    }

    /**
     * Linear search of the region's takes by id; false for an empty region.
     */
    private boolean containsTake(int id) {
        for(Take t : region.getTakes()) {
            if(t.getTakeId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the id belongs to the take at maxTakeIndex, the region's highest-positioned take
     * in the track; false when that index is past the track's list.
     */
    private boolean isCurrentTake(int takeId) {
        if(maxTakeIndex < track.getTakes().size()) {
            return track.getTakes().get(maxTakeIndex).getTakeId() == takeId;
        } else {
            return false;
        }
    }

    /**
     * True only when the take exists in the track and is on, or when the track's tempo is on.
     */
    private boolean isTakeEditable(int takeId) {
        Take take = LibraryUtils.findTakeById(track.getTakes(), takeId);
        return (take != null && (take.isOn() || track.isTempoOn()));
    }

    public boolean isTrackSelected() {
        return trackSelected;
    }

}
