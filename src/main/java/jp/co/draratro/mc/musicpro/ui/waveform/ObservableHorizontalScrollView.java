/*
 * A horizontal scroll view that passes each scroll position to a listener and detects the end of
 * scrolling by debouncing. Each scroll change posts a 50 ms check on the main handler. The end
 * listener fires only if no newer scroll position has been recorded by the time that check runs.
 * Touch handling sets TOUCH_SCROLL once a drag passes the slop. On up or cancel with no pending
 * scroll, it sets IDLE and reports the end. canScroll and scrollState are static, so every
 * instance shares them.
 */
package jp.co.draratro.mc.musicpro.ui.waveform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.util.MainHandler;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * The slop is in raw pixels and is not scaled for screen density.
     */
    private static final int TOUCH_SLOP = 10 ;

    private ScrollEndListener scrollEndListener;
    private ScrollViewListener scrollViewListener;
    protected final static AtomicReference<Boolean> canScroll = new AtomicReference<>(true);
    protected final static AtomicReference<ScrollState> scrollState = new AtomicReference<>(ScrollState.IDLE);
    /**
     * currentScrollX holds -1 until the first scroll change.
     */
    public int currentScrollX = -1;
    public int settledScrollX = 0;
    private boolean userScrolling = false;
    private float touchStartX;

    public enum ScrollState {
        IDLE, TOUCH_SCROLL
    }

    // interface for listening scroll stop event.
    public interface ScrollEndListener {
        void onScrollEnd();
    }

    public interface ScrollViewListener {
        void onScrollChanged(int x, int y);
    }

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollState getScrollState() {
        return scrollState.get();
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(x, y);
        }
        currentScrollX = x;
        // userScrolling stays true until a delayed check confirms that the position has stopped
        // changing.
        userScrolling = true;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                settledScrollX = x;
                // For example, scrolls to 100 and then to 120 within 50 ms post two checks. The
                // first sees 100 against 120 and does nothing. The second sees 120 against 120 and
                // fires.
                if (settledScrollX == currentScrollX) {
                    if (scrollEndListener != null) {
                        scrollEndListener.onScrollEnd();
                    }

                    scrollState.set(ScrollState.IDLE);
                    userScrolling = false;
                }
            }
        }, 50);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While scrolling is disabled, every touch is consumed and nothing scrolls.
        if (!canScroll.get())
            return true;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float touchX = ev.getX();

                // The distance is measured from the ACTION_DOWN point, not from the last move.
                // Once it passes the slop, the state stays TOUCH_SCROLL until an up, cancel or
                // settled scroll resets it.
                float dx = Math.abs(touchX - touchStartX);
                if (dx > TOUCH_SLOP) {
                    scrollState.set(ScrollState.TOUCH_SCROLL);
                }

                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Need to check if the scroller is scrolling here to make sure
                // that the scroll end listener is not invoked while scroller is settling
                if (!userScrolling){
                    scrollState.set(ScrollState.IDLE);
                    if (scrollEndListener != null)
                        scrollEndListener.onScrollEnd();
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setCanScroll(boolean canScroll) {
        // The flag is static, so this enables or disables scrolling for all instances at once.
        this.canScroll.set(canScroll);
    }

    public void setScrollEndListener(ScrollEndListener scrollEndListener) {
        this.scrollEndListener = scrollEndListener;
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }
}
