/*
 * Scroll container that hands every scroll offset change to one optional listener and lets callers
 * switch touch scrolling off with setCanScroll.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public class ObservableNestedScrollView extends NestedScrollView {
    /**
     * While false, the touch listener consumes the touches this view would handle itself, so its
     * own onTouchEvent never runs and drags do not scroll it; scrolling from code is unaffected.
     */
    private boolean canScroll = true;

    public ObservableNestedScrollView(Context context) {
        super(context);
        initTouchListener();
    }

    public ObservableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    public ObservableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchListener();
    }


    public interface ScrollListener {
        void onScrolled(int l, int t);
    }

    /**
     * Holds a single listener: setting another replaces it, and null turns the callbacks off.
     */
    private ScrollListener scrollListener;

    // Never scroll on its own to bring a child rectangle on screen.
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect){
        return 0;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    private void initTouchListener() {
        setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !canScroll;
            }
        });
    }
    public void setScrollViewListener(ScrollListener scrollListener){
        this.scrollListener = scrollListener;
    }
    @Override
    protected void onScrollChanged(int l , int t , int oldL , int oldT) {
        // The superclass runs first so scroll state is up to date before the listener receives the
        // new horizontal and vertical offsets.
        super.onScrollChanged(l, t, oldL, oldT);
        if (scrollListener!=null){
            scrollListener.onScrolled(l,t);
        }
    }

}
