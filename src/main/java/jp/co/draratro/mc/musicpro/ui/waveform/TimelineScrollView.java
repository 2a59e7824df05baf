/*
 * Horizontal scroll view that maps its scroll position to timeline milliseconds, using a
 * pixels-per-ms scale and an origin time set by setTimeline. currentTimeMs follows the scroll: the
 * scroll methods convert ms to pixels as (time − origin) × pixelsPerMs and update it, and
 * updateCurrentTime recomputes it from getScrollX. maxScrollX, set by setCanMoveWidth, caps
 * scrollToTimeWithinBounds.
 */
package jp.co.draratro.mc.musicpro.ui.waveform;

import android.content.Context;
import android.util.AttributeSet;

public class TimelineScrollView extends ObservableHorizontalScrollView {
    private double pixelsPerMs;
    private long originTimeMs;
    private long currentTimeMs;
    private int maxScrollX;

    public TimelineScrollView(Context context) { super(context); }

    public TimelineScrollView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void updateCurrentTime() {
        // For example, scrollX 300 at 0.1 px/ms with origin 1000 gives 4000.
        currentTimeMs = (long)(getScrollX() / pixelsPerMs + originTimeMs);
    }

    public void setTimeline(double pixelsPerMs, long originTimeMs) {
        this.pixelsPerMs = pixelsPerMs;
        this.originTimeMs = originTimeMs;
        currentTimeMs = originTimeMs;
    }

    public void scrollToTimeIfIdle(long timeMs) {
        // Moves only forward in time and only while the inherited scroll state is IDLE.
        if (timeMs > currentTimeMs && scrollState.get() == ScrollState.IDLE) {
            scrollTo((int) ((timeMs - originTimeMs) * pixelsPerMs), 0);
            currentTimeMs = timeMs;
        }
    }

    public void keepInView(long timeMs, int offset) {
        long leftBound = currentTimeMs - originTimeMs;
        long rightBound = currentTimeMs + originTimeMs;
        // If the time falls within offset ms after the left bound, the view scrolls left by the
        // shortfall. For example, bound 1000, offset 500 and time 1200 give 300 ms, which is 30 px
        // at 0.1 px/ms.
        if ((timeMs > leftBound) && (timeMs < leftBound + offset)) {
            int scrollOffset = (int) ((offset - (timeMs - leftBound)) * pixelsPerMs);
            scrollTo(getScrollX() - scrollOffset, 0);
        }
        if ((timeMs < rightBound) && (timeMs > rightBound - offset)) {
            int scrollOffset = (int) ((offset - (rightBound - timeMs)) * pixelsPerMs);
            scrollTo(getScrollX() + scrollOffset, 0);
        }
    }

    public void scrollToTimeWithinBounds(long timeMs) {
        int scrollX = (int) ((timeMs - originTimeMs) * pixelsPerMs);
        // Times before the origin scroll to 0, and pixel positions past maxScrollX are clamped to
        // it.
        if (timeMs > originTimeMs && scrollX <= maxScrollX) {
            scrollTo(scrollX, 0);
        }
        if (timeMs < originTimeMs) {
            scrollTo(0, 0);
        }
        if (scrollX > maxScrollX) {
            scrollTo(maxScrollX, 0);
        }
    }

    public void setPlaybackTime(long timeMs) {
        // A time exactly at the origin matches neither branch.
        if (timeMs > originTimeMs) {
            scrollTo((int) ((timeMs - originTimeMs) * pixelsPerMs), 0);
            currentTimeMs = timeMs;
        }
        if (timeMs < originTimeMs) {
            scrollTo(0, 0);
            currentTimeMs = originTimeMs;
        }
    }

    public void setCanMoveWidth(int width) {
        maxScrollX = width;
    }
}
