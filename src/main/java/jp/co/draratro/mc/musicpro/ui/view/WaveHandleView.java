/*
 * Draws a selected time range over a waveform: two handles at the pixels for startTimeMs and
 * endTimeMs, joined by bars along the top and bottom edges, with times mapped to pixels by
 * TakeAreaUtils over the drawable width and maxDuration. The listener from
 * getHandleViewTouchListener hit-tests the handles and turns drag positions back into times. It
 * clamps those times against the range edges and the bounds from updateBounds, scrolls the parent
 * scroll view near screen edges and reports to a HandleChangeListener. handlerWidth is recomputed
 * only in onDraw, so hit tests use the width from the last draw.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ColorPalette;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TakeAreaUtils;

public class WaveHandleView extends View {

    private static final String TAG = WaveHandleView.class.getSimpleName();
    /**
     * In pixels; used as the bar height both when the attribute is missing and when there are no
     * attributes.
     */
    public static final int DEFAULT_BAR_HEIGHT = 5;

    public interface HandleChangeListener {
        /**
         * eventMode is 0 when a handle is pressed, 2 on a move once a handle has moved, 1 on
         * release after a move, and 3 on release of a handle that never moved.
         */
        void onHandleAction(int eventMode, boolean isStartHandle);
    }

    // Corner radius of the handles
    private final int cornerRadius;
    /**
     * Reused on each draw; layoutHandles refills both from the current start and end pixels.
     */
    private final RectF startHandleRect = new RectF(0, 0, 0, 0);
    private final RectF endHandleRect = new RectF(0, 0, 0, 0);
    /**
     * Also the edge margin that autoScroll keeps from the window and scroll view sides.
     */
    public final int defaultHandleWidth = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.wave_handle_width);
    private final Paint paint = new Paint();
    /**
     * Handle width actually drawn, which shrinks for narrow ranges; handleWidth is the configured
     * width it starts from.
     */
    private int handlerWidth;
    private long startTimeMs;
    private long endTimeMs;
    private int barColor;
    private int barHeight;
    private int handleWidth;
    private int touchThreshold;
    private long maxDuration; //maximum value of the duration
    /**
     * 0 means the end handle may travel the full view width.
     */
    private long maxMoveTime;
    private int maxWidth;
    /**
     * Pixel limit that the start handle must stay left of; 0 turns the limit off.
     */
    private int maxStartPos;
    // Use maxWidth instead of the view width as the drawable width
    private boolean useMaxWidth = false;
    /**
     * Read only by getMaxEndTimeMs.
     */
    private long minStartTimeMs;
    /**
     * When true, drags inside the range that move no handle are passed to CaptionEditor.
     */
    private boolean canDrag;
    /**
     * Pixel limit that the end handle must stay right of; 0 turns the limit off.
     */
    private int minEndPos;
    private HandleChangeListener changeListener;
    /**
     * Found on the first autoScroll and then kept.
     */
    private ObservableHorizontalScrollView scrollView;

    public WaveHandleView(Context context) {
        super(context);
        cornerRadius = getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_handle_corner_radius);
        readAttributes(null);
    }

    public WaveHandleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        cornerRadius = getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_handle_corner_radius);
        readAttributes(attrs);
    }

    public WaveHandleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerRadius = getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_handle_corner_radius);
        readAttributes(attrs);
    }

    public WaveHandleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        cornerRadius = getResources().getDimensionPixelSize(ResourceIds.Drawable2.wave_handle_corner_radius);
        readAttributes(attrs);
    }

    private int getCanMoveWidth() {
        // With no move limit the bound is the view width; otherwise maxMoveTime is mapped to
        // pixels the same way as the handle times.
        return maxMoveTime == 0
                ? getWidth()
                : TakeAreaUtils.timeToPixel(
                maxMoveTime,
                getDrawableWidth(),
                0,
                maxDuration
        );
    }

    private int getDrawableWidth() {
        // The pixel span that times from 0 to maxDuration map onto.
        return useMaxWidth ? maxWidth : getWidth();
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.WaveHandleView);
            handleWidth = (int) a.getDimension(ResourceIds.Styleable.WaveHandleView_handleWidth, defaultHandleWidth);
            touchThreshold = (int) a.getDimension(ResourceIds.Styleable.WaveHandleView_touchThreshold, AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.wave_handle_touch_threshold));
            // Defaults to 0, which onDraw takes as no bar color: the handles use the inactive
            // color and no inner fill is drawn.
            barColor = a.getColor(ResourceIds.Styleable.WaveHandleView_barColor, 0);
            barHeight = (int) a.getDimension(ResourceIds.Styleable.WaveHandleView_barHeight, DEFAULT_BAR_HEIGHT);
            a.recycle();
        } else {
            handleWidth = defaultHandleWidth;
            touchThreshold = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.wave_handle_touch_threshold);
            barHeight = DEFAULT_BAR_HEIGHT;
        }
    }

    private void layoutHandles(int rectStartPos, int rectEndPos) {
        handlerWidth = handleWidth;

        int clipWidth = rectEndPos - rectStartPos;
        // A range narrower than two handles is split evenly between them: a 30 px range with 20 px
        // handles gives 15 px each, meeting in the middle.
        if (clipWidth < (2 * handlerWidth)) {
            handlerWidth = clipWidth / 2;
        }

        int top = 0;
        int bottom = getHeight();

        startHandleRect.left = rectStartPos;
        startHandleRect.right = rectStartPos + handlerWidth;
        startHandleRect.top = top;
        startHandleRect.bottom = bottom;

        endHandleRect.left = rectEndPos - handlerWidth;
        endHandleRect.right = rectEndPos;
        endHandleRect.top = top;
        endHandleRect.bottom = bottom;
    }

    public long getDurationMs() {
        return endTimeMs - startTimeMs;
    }

    public int getEndPos() {
        return TakeAreaUtils.timeToPixel(
                endTimeMs,
                getDrawableWidth(),
                0,
                maxDuration
        );
    }

    public long getEndTimeMs() {
        return endTimeMs;
    }

    public View.OnTouchListener getHandleViewTouchListener() {
        return new OnTouchListener() {
            // Each call returns a new listener with its own drag state, kept across events until a
            // press or release resets it.
            private boolean startDragging = false;
            private boolean endDragging = false;
            private int dragOffset;
            private boolean moved = false;
            private long lastTouchTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int viewX = (int) event.getX();
                int actualStartPos = getStartPos();
                int actualEndPos = getEndPos();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchTime = System.currentTimeMillis();
                        // Open intervals: a touch exactly on a handle's edge selects neither
                        // handle.
                        startDragging = (viewX > (actualStartPos)) && (viewX < (actualStartPos + handlerWidth));
                        endDragging = (viewX > (actualEndPos - handlerWidth)) && (viewX < (actualEndPos));

                        if (startDragging) {
                            // Keeps the grab point on the handle: with the start at 100 and a
                            // press at 108 the offset is 8, so a move to 150 puts the handle edge
                            // at 142.
                            dragOffset = viewX - actualStartPos;
                        }
                        if (endDragging) {
                            // If both hit tests passed, the end handle's offset overrides.
                            dragOffset = viewX - actualEndPos;
                        }
                        // Presses on a handle or inside the range keep the parent from taking the
                        // gesture until release.
                        if (startDragging || endDragging || (viewX > (actualStartPos)) && (viewX < (actualEndPos))) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        if ((startDragging || endDragging) && changeListener != null) {
                            changeListener.onHandleAction(0, startDragging);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Moves within 150 ms of the press are ignored; the timer is set only on
                        // press.
                        if (System.currentTimeMillis() - lastTouchTime < 150) break;
                        long currentTime = TakeAreaUtils.pixelToTime(
                                (viewX - dragOffset),
                                getDrawableWidth(),
                                0,
                                maxDuration);

                        // If thumb exceeds the right or left end, we need to manually set the
                        // pixel value
                        if (startDragging && (viewX - dragOffset) < 0) {
                            viewX = dragOffset;
                            currentTime = 0;
                        }
                        // The end handle stops at the movable width, and its time becomes
                        // maxMoveTime, or maxDuration when no limit is set.
                        if (endDragging && (viewX - dragOffset) > getCanMoveWidth()) {
                            viewX = dragOffset + getCanMoveWidth();
                            currentTime = maxMoveTime == 0 ? maxDuration : maxMoveTime;
                        }
                        // handleX is the handle edge in pixels after clamping.
                        int handleX = viewX - dragOffset;
                        long timeMs = Math.max(0, currentTime);

                        // The start handle moves only while it stays more than touchThreshold left
                        // of the end and, if set, before maxStartPos: with threshold 40 and the
                        // end at 500, a handle at 470 is refused.
                        if (startDragging && (actualEndPos - handleX) > touchThreshold && timeMs >= 0
                                && (maxStartPos == 0 || handleX < maxStartPos)) {
                            moved = true;
                            autoScroll(event);
                            setStartTimeMs(timeMs);
                            invalidate();
                        } else if (endDragging && (handleX - actualStartPos) > touchThreshold
                                && (minEndPos == 0 || handleX > minEndPos)) {
                            // The end handle mirrors the start handle, staying more than
                            // touchThreshold right of the start and past minEndPos if set.
                            moved = true;
                            autoScroll(event);
                            setEndTimeMs(timeMs);
                            invalidate();
                        }

                        // moved stays true for the rest of the gesture, so later moves report 2
                        // even when a step is refused.
                        if (moved && changeListener != null) {
                            changeListener.onHandleAction(2, startDragging);
                        }

                        // Uses the raw touch x, not the clamped value.
                        if (!moved && canDrag && event.getX() > actualStartPos && event.getX() < actualEndPos) {
                            // When drag the wave part from the waveform range
                            CaptionEditor.getInstance().onWaveDrag((int) event.getX());
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Release and cancel end the gesture alike; the parent may intercept
                        // again.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        if (changeListener != null) { // Changing update
                            if (moved) {
                                changeListener.onHandleAction(1, startDragging);
                            } else if (startDragging || endDragging) {
                                changeListener.onHandleAction(3, false);
                            }
                        }
                        // Only moved is reset here; the dragging flags are reassigned on the next
                        // press.
                        moved = false;
                        break;
                }
                // Every event is consumed, so this listener receives the whole gesture.
                return true;
            }
        };
    }

    public int getHandlerWidth() {
        return handlerWidth;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public long getMaxEndTimeMs() {
        // The latest end time: the earliest start plus the full duration.
        return minStartTimeMs + maxDuration;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public long getMinStartTimeMs() {
        return minStartTimeMs;
    }

    public int getStartPos() {
        return TakeAreaUtils.timeToPixel(
                startTimeMs,
                getDrawableWidth(),
                0,
                maxDuration
        );
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public void autoScroll(MotionEvent event) {
        // Raw x is in screen coordinates, matching the window width and the scroll view's
        // location.
        float rawX = event.getRawX();
        if (scrollView == null) {
            scrollView = AppUtils.getParentScrollView(this);
        }
        if (null != scrollView) {
            float max = AppUtils.getWindowWidth() - defaultHandleWidth;
            float min = AppUtils.getViewLocation(scrollView).x + defaultHandleWidth;
            // Scrolls by the overshoot past the margin: window 1080 and handle 30 give max 1050,
            // so raw x 1070 scrolls right by 20.
            if (rawX > max) {
                scrollView.scrollBy((int) (rawX - max), 0);
            }
            // A negative overshoot scrolls left.
            if (rawX < min) {
                scrollView.scrollBy((int) (rawX - min), 0);
            }
        }
    }

    /**
     * Stores the time only; no redraw is requested.
     */
    public void updateEndTime(long updateToTime, MotionEvent event) {
        setEndTimeMs(updateToTime);
    }

    public void updateBounds(int min, int max) {
        // min and max are times; the end handle must stay margin pixels past min's pixel, and the
        // start handle margin pixels before max's. A bound that works out to exactly 0 is treated
        // as no bound.
        int margin = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.wave_handle_bounds_margin);

        minEndPos = margin + TakeAreaUtils.timeToPixel(
                min,
                getDrawableWidth(),
                0,
                maxDuration
        );
        maxStartPos = TakeAreaUtils.timeToPixel(
                max,
                getDrawableWidth(),
                0,
                maxDuration
        ) - margin;
    }

    public void updateStartTime(long updateToTime, MotionEvent event) {
        setStartTimeMs(updateToTime);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clear the view if duration is 0
        if (startTimeMs == 0 && endTimeMs == 0) {
            // Both times at 0 is the empty state; any other pair, even two equal times, is drawn.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            return;
        }

        int height = getHeight();
        int rectStartPos = getStartPos();
        int rectEndPos = getEndPos();
        // Rebuilding the handle rectangles here also updates handlerWidth for the touch hit tests.
        layoutHandles(rectStartPos, rectEndPos);
        // Corner pairs run top-left, top-right, bottom-right, bottom-left, so the start handle
        // rounds its left corners and the end handle its right ones, leaving the outer ends of the
        // range round.
        float[] outerRadii = new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
        float[] innerRadii = new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};

        paint.setStyle(Paint.Style.FILL);
        if (barColor != 0) {
            paint.setColor(AppUtils.getColor(ResourceIds.Dimen.wave_handle_active_color));
        } else {
            paint.setColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.wave_handle_color));
        }
        paint.setAntiAlias(true);

        Path path = new Path();
        path.addRoundRect(startHandleRect, outerRadii, Path.Direction.CW);
        path.addRoundRect(endHandleRect, innerRadii, Path.Direction.CW);
        // Top and bottom bars, barHeight tall, fill the gap between the handles.
        path.addRect(rectStartPos + handlerWidth, 0, rectEndPos - handlerWidth, barHeight, Path.Direction.CW);
        path.addRect(rectStartPos + handlerWidth, height - barHeight, rectEndPos - handlerWidth, height, Path.Direction.CW);

        canvas.drawPath(path, paint);

        if (barColor != 0) {
            paint.setColor(barColor);
            int startBarRight = rectStartPos + handlerWidth;
            int endBarLeft = rectEndPos - handlerWidth;
            // Compares with the configured handleWidth: a range narrower than two full handles
            // gets a centered strip instead, e.g. start 100, end 130 and a half-width of 2 give
            // 113 to 117.
            if ((rectEndPos - rectStartPos) < (2 * handleWidth)) {
                int centerOffset = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.wave_handle_center_bar_half_width);
                startBarRight = rectStartPos + ((rectEndPos - rectStartPos) / 2) - centerOffset;
                endBarLeft = startBarRight + 2 * centerOffset;
            }
            // Fills the space between the top and bottom bars.
            canvas.drawRect(new Rect(startBarRight, barHeight, endBarLeft, height - barHeight), paint);
        }
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    public void setChangeListener(HandleChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setEndTimeMs(long endTimeMs) {
        // No redraw here; the touch listener invalidates after changing a time.
        this.endTimeMs = endTimeMs;
        LogUtils.debugWithTag(TAG, "setEndTime = " + this.endTimeMs);
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setMaxMoveTime(long maxMoveTime) {
        this.maxMoveTime = maxMoveTime;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMinStartTimeMs(long minStartTimeMs) {
        this.minStartTimeMs = minStartTimeMs;
    }

    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
        LogUtils.debugWithTag(TAG, "setStartTimeMs = " + this.startTimeMs);
    }
}
