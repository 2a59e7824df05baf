/*
 * Places adapter items as square pages of itemWidth, side by side at fixed content coordinates,
 * and keeps attached only the pages that overlap the window from scrollOffset to scrollOffset +
 * viewWidth. setItemWidth must come before setWidths, which builds the page rectangles.
 * onLayoutChildren then rebuilds the visible pages and saves the Recycler and State.
 * setScrollOffset later reuses them to recycle and add pages at the window's edges. The
 * visible-position queries are computed from scrollOffset, not from the attached views.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom LayoutManager
 * Only the current page is rendered
 * Reset the page when the scroll position changed
 */
public class VideoFrameLayoutManager extends LinearLayoutManager {

    /**
     * Maps each page index to its rectangle, starting at x = 0 with height equal to itemWidth;
     * filled by computePageRects and read on every layout.
     */
    private final SparseArray<Rect> pageRects = new SparseArray<>();
    private RecyclerView.Recycler recycler;
    private RecyclerView.State state;
    private int itemWidth;
    private int viewWidth;
    private int totalWidth;
    private int scrollOffset;
    private boolean predictiveAnimations = true;

    public VideoFrameLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private void computePageRects() {
        // Rounds up: totalWidth 1000 and itemWidth 300 give 4 pages, the last spanning 900 to
        // 1200.
        int pageCount = totalWidth / itemWidth;
        if (totalWidth % itemWidth != 0) pageCount++;

        int x = 0;
        for (int position = 0; position < pageCount; position++) {
            Rect rect = new Rect(x, 0, x + itemWidth, itemWidth);
            pageRects.put(position, rect);
            x += itemWidth;
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return predictiveAnimations;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        this.recycler = recycler;
        this.state = state;
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        // Lays out one page more than the viewport needs, since the offset can start mid-page:
        // viewWidth 700, itemWidth 300 and scrollOffset 450 lay out positions 1 to 4.
        int pageCount = viewWidth / itemWidth;
        if (viewWidth % itemWidth != 0) pageCount++;

        int firstIndex = scrollOffset / itemWidth;
        int lastIndex = firstIndex + pageCount + 1;

        detachAndScrapAttachedViews(recycler);
        for (int position = firstIndex; position < lastIndex && position < state.getItemCount(); position++) {
            // Needs a rectangle for every position laid out, so setWidths must cover the adapter's
            // items.
            Rect frame = pageRects.get(position);
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            // Pages go at their absolute content position; scrollOffset picks which pages are
            // attached, not where they sit.
            layoutDecoratedWithMargins(view, frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    @Override
    public int findFirstVisibleItemPosition() {
        return scrollOffset / itemWidth;
    }

    @Override
    public int findLastVisibleItemPosition() {
        // Offset 450, viewWidth 700 and itemWidth 300 give 1149 / 300 = 3, capped at the last
        // adapter position.
        return Math.min((scrollOffset + viewWidth - 1) / itemWidth, getItemCount() - 1);
    }

    public void setPredictiveAnimations(boolean predictiveAnimations) {
        this.predictiveAnimations = predictiveAnimations;
    }

    public void setScrollOffset(int offset) {
        // The delta uses the raw offset, while the stored offset is clamped at 0.
        if (offset == scrollOffset) return;

        int delta = offset - scrollOffset;

        scrollOffset = Math.max(offset, 0);

        if (getChildCount() == 0) {
            return;
        }

        int currentStart = scrollOffset;
        int currentEnd = Math.min(scrollOffset + viewWidth, totalWidth);

        // Walks backward so that removals do not shift indices still to be visited; forward
        // scrolls drop pages wholly left of the window, backward scrolls drop pages starting past
        // its end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == null) continue;
            if (delta > 0 && getDecoratedRight(child) - currentStart < 0) {
                removeAndRecycleView(child, recycler);
            } else if (delta < 0 && getDecoratedLeft(child) - currentEnd > 0) {
                removeAndRecycleView(child, recycler);
            }
        }

        Rect currentFrame = new Rect(currentStart, 0, currentEnd, itemWidth);
        if (delta >= 0) {
            View lastChild = getChildAt(getChildCount() - 1);
            int firstPosition = currentStart / itemWidth;
            if (lastChild != null) {
                // Children stay ordered by position, so filling resumes after the last attached
                // page.
                firstPosition = getPosition(lastChild) + 1;
            }
            for (int position = firstPosition; position < state.getItemCount(); position++) {
                Rect frame = pageRects.get(position);
                // Rect.intersects needs real overlap, so a page that only touches the window's
                // edge stops the fill.
                if (!Rect.intersects(currentFrame, frame)) break;
                View view = recycler.getViewForPosition(position);
                addView(view);
                measureChildWithMargins(view, 0, 0);
                layoutDecoratedWithMargins(view, frame.left, frame.top, frame.right, frame.bottom);
            }
        } else {
            View firstChild = getChildAt(0);
            int lastPosition = (currentEnd - 1) / itemWidth;
            if (firstChild != null) {
                lastPosition = getPosition(firstChild) - 1;
            }
            for (int position = lastPosition; position >= 0; position--) {
                Rect frame = pageRects.get(position);
                if (!Rect.intersects(currentFrame, frame)) break;
                View view = recycler.getViewForPosition(position);
                // Inserting at index 0 keeps children in ascending position order.
                addView(view, 0);
                measureChildWithMargins(view, 0, 0);
                layoutDecoratedWithMargins(view, frame.left, frame.top, frame.right, frame.bottom);
            }
        }
    }

    /**
     * Must be nonzero before setWidths or any layout, since page counts and positions divide by
     * it.
     */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setWidths(int viewWidth, int totalWidth) {
        this.viewWidth = viewWidth;
        this.totalWidth = totalWidth;
        // Only rebuilds the rectangles; no layout is requested here.
        computePageRects();
    }
}
