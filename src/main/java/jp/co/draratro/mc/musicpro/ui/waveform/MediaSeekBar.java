/*
 * A seek bar that hands all drawing and zoom-level work to a SeekBarTickDrawer built by setFrom.
 * It also stops its parent from intercepting touches so that drags stay on the bar. setMax goes
 * through updateMax, which rebuilds the drawer's levels for the current width. The null checks let
 * construction and early setMax calls run before setFrom, but the unguarded methods need setFrom
 * to have run first.
 */
package jp.co.draratro.mc.musicpro.ui.waveform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import jp.co.draratro.mc.musicpro.ui.view.SeekBarTickDrawer;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class MediaSeekBar extends AppCompatSeekBar {

    private SeekBarTickDrawer tickDrawer;

    public MediaSeekBar(Context context) {
        super(context);
        setupTouchListener();
    }

    public MediaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    public MediaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTouchListener();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        // The listener returns false, so the seek bar's own touch handling still runs after the
        // parent is told not to intercept.
        super.setOnTouchListener((v, event) -> disallowParentIntercept(v, event));
    }

    private static boolean disallowParentIntercept(final View view, final MotionEvent event) {
        // This runs on every event, so a scrolling parent such as a horizontal scroll view cannot
        // take over a drag on the bar.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    public boolean isThumbTouched(boolean touchThumb) {
        return tickDrawer.canZoom(touchThumb);
    }

    public void setCursorEnabled(boolean isCursorEnabled) {
        tickDrawer.updateScaleMode(isCursorEnabled);
    }

    public boolean isDragging() {
        return tickDrawer.isShowThumb();
    }

    public void setSeekPosition(int pos) {
        tickDrawer.setScrollOffset(pos);
        invalidate();
    }

    public int getZoomLevel() {
        // This returns 0 until setFrom has created a drawer.
        return tickDrawer != null ? tickDrawer.getMaxLevel() : 0;
    }

    public void refreshWaveform() {
        if (tickDrawer != null) {
            tickDrawer.resetLevel();
            tickDrawer.updateLevel(true, true, getMeasuredWidth());
        }
    }

    /**
     * It calls super.setMax rather than setMax, because the overridden setMax calls back into this
     * method and would recurse.
     */
    synchronized public void updateMax(int max, int parentWidth) {
        super.setMax(max);
        // A width of 0 means the view has not been measured yet, so the level rebuild is skipped.
        if (tickDrawer != null && parentWidth != 0) {
            tickDrawer.resetLevel();
            tickDrawer.updateLevel(true, true, parentWidth);
        }
    }
    public void setLayout(boolean canZoom, boolean canSnap, int parentWidth) {
        tickDrawer.updateLevel(canZoom, canSnap, parentWidth);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the default track and thumb are never drawn, and nothing
        // is drawn before setFrom.
        if (tickDrawer != null) {
            tickDrawer.drawTicks(canvas);
        }
    }

    public void setDrawThumb(boolean isShow) {
        tickDrawer.setShowThumb(isShow);
    }

    /**
     * Must run before any method that reads tickDrawer without a null check. Calling it again
     * replaces the drawer and loses its level state.
     */
    public void setFrom(int from) {
        tickDrawer = new SeekBarTickDrawer(this, true, false, from);
    }

    @Override
    synchronized
    public void setMax(int max) {
        // It uses the measured width, which is 0 before the first measure, so an early call only
        // stores max.
        this.updateMax(max, this.getMeasuredWidth());
    }

    public void setWidth(int px) {
        ViewUtil.setViewWidthIfChanged(this, px);
        // This sets the measured width right away, so a later setMax or refreshWaveform sees the
        // new width before the next layout pass.
        setMeasuredDimension(px, getMeasuredHeight());
    }
}
