/*
 * Lets track rows be reordered vertically by holding a finger still on a row's header zone.
 * startDragsOnHold installs a touch listener that arms a timed helper.startDrag. ItemTouchHelper
 * then asks getMovementFlags, which allows the drag only outside export and mix mode and tells the
 * adapter the drag began. onMove swaps entries of the shared tracks list while the row is dragged.
 * clearView ends the drag: it reopens the row's takes, calls notifyTracksChanged once and bumps a
 * daily counter off the UI thread. setTracks and setRecyclerView must both be called before the
 * listener is installed or any drag happens.
 */
package jp.co.draratro.mc.musicpro.ui.waveform;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.WaveformTrackAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class TrackDragCallback extends ItemTouchHelper.Callback {
    /**
     * onMove swaps entries of this list in place; it is null until setTracks runs, so that call
     * must come before any drag moves a row.
     */
    private List<Project> tracks;
    /**
     * Used for adapter lookups and for posting the hold timer instead of the RecyclerView the
     * framework passes in; startDragsOnHold dereferences it at once, so setRecyclerView must come
     * first.
     */
    private RecyclerView recyclerView;
    /**
     * Milliseconds between a qualifying ACTION_DOWN and the posted helper.startDrag.
     */
    private static final int DRAG_DELAY_MS = 500;

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press never starts a drag, so a drag begins only through an explicit
        // ItemTouchHelper.startDrag call (startDragsOnHold, after DRAG_DELAY_MS on the header zone).
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int type = target.getItemViewType();
        // Type 4 is the row after the last track (position >= tracks.size()). Swapping with it
        // would index past tracks, so it is never a drop target.
        if (type == 4) {
            return false;
        } else {
            // For neighboring rows, swapping the two entries matches notifyItemMoved(fromPos,
            // toPos); e.g. dragging row 0 over row 1 puts row 0's track at index 1.
            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            Collections.swap(tracks, fromPos, toPos);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyItemMoved(fromPos, toPos);
            }

            // Returning true tells ItemTouchHelper the move happened, so it keeps tracking the
            // dragged holder at its new position for the next onMove.
            return true;
        }
    }

    /**
     * Swiping is off and getMovementFlags grants no swipe directions, so nothing needs handling
     * here.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * Forwards drag start or end to the adapter, which collapses the row's take lists on start and
     * reopens them on release for looping tracks; the adapter is cast to WaveformTrackAdapter, so
     * this works only with that adapter attached.
     */
    private void updateItemDragState(RecyclerView.ViewHolder item, boolean isStop) {
        View childView = item.itemView;
        if (childView != null) {
            RecyclerView.ViewHolder itemVh = recyclerView.getChildViewHolder(childView);
            WaveformTrackAdapter adapter = (WaveformTrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                if (isStop) {
                    adapter.onDragReleased(itemVh);
                } else {
                    adapter.onDragStarted(itemVh);
                }
            }
        }
    }

    /**
     * True when the last touch x recorded by ViewUtil is at most drawable_Z1's pixel size; e.g.
     * with a 200 px zone, a touch at x=150 may drag and one at x=250 may not.
     */
    private boolean isReorderEnabled() {
        return ViewUtil.getLastTouchX() <= AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_Z1);
    }

    public void setTracks(List<Project> tracks) {
        this.tracks = tracks;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * A finger held still for DRAG_DELAY_MS on a row's header zone starts that row's drag through
     * helper, unless the volume panel shows (the adapter's expanded flag: its sliders and step
     * buttons lie in that zone too). A move past the touch slop, a lift or a child taking the touch
     * (a lane's scroll) cancels the start.
     */
    public void startDragsOnHold(ItemTouchHelper helper) {
        // The listener only watches: onInterceptTouchEvent always returns false, so the
        // RecyclerView and its children still get every event.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // Row under the last armed ACTION_DOWN; startDrag reads it when the timer fires.
            private RecyclerView.ViewHolder held;
            // The down position is kept to measure later moves against the touch slop.
            private float downX;
            private float downY;
            // One Runnable instance, so removeCallbacks cancels exactly the pending post.
            private final Runnable startDrag = () -> helper.startDrag(held);

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    View row = rv.findChildViewUnder(downX = e.getX(), downY = e.getY());
                    if (row != null && isReorderEnabled() && !((BaseWaveformAdapter) rv.getAdapter()).isExpanded()) {
                        held = rv.getChildViewHolder(row);
                        // When the timer runs out, helper.startDrag asks getMovementFlags again,
                        // so export or mix mode turned on during the hold still blocks the drag.
                        rv.postDelayed(startDrag, DRAG_DELAY_MS);
                    }
                } else if (e.getActionMasked() != MotionEvent.ACTION_MOVE || Math.hypot(e.getX() - downX,
                        e.getY() - downY) > ViewConfiguration.get(rv.getContext()).getScaledTouchSlop()) {
                    rv.removeCallbacks(startDrag);
                }
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                // After a disallow request RecyclerView stops passing events to
                // onInterceptTouchEvent, so the slop and lift checks there could no longer cancel
                // the timer.
                if (disallowIntercept) {
                    recyclerView.removeCallbacks(startDrag);
                }
            }
        });
    }

    /**
     * Every holder may be a drop target here; the trailing type-4 row is refused in onMove
     * instead.
     */
    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
        return true;
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs once the dragged row settles, after all onMove swaps, and reopens its take lists if
        // the track loops.
        updateItemDragState(viewHolder, true);
        BaseWaveformAdapter adapter = (BaseWaveformAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            // Runs once per drag with the final order, not once per onMove swap.
            adapter.notifyTracksChanged();
        }
        // clearView also runs for a drag that ended without moving, so this counts finished drags
        // rather than actual reorders; the store write goes through TaskExecutor.
        TaskExecutor.getInstance().execute(TrackDragCallback::recordSwapCount);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        WaveformTrackAdapter adapter = (WaveformTrackAdapter) this.recyclerView.getAdapter();
        // Only track holders get UP and DOWN drag flags, and only when neither export nor mix mode
        // is on and the last touch is in the reorder zone; no flags makes startDrag do nothing.
        if (viewHolder instanceof BaseWaveformAdapter.WaveformViewHolder && adapter != null && !adapter.isExportMode() && !adapter.isMixEnabled() && this.isReorderEnabled()) {
            // Granting flags also tells the adapter the drag started, collapsing the row's takes
            // each time flags are granted.
            this.updateItemDragState(viewHolder, false);
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        } else {
            return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
        }
    }

    /**
     * Static, so the task run on TaskExecutor holds no reference to this callback.
     */
    private static void recordSwapCount() {
        ProjectStore.getInstance(null).incrementDailyCount("audio_track_order_swap_count");
    }
}
