/*
 * A WebView for use inside a scrolling parent. A touch that starts on it asks the parent not to
 * intercept, so the page scrolls first. Once a scroll is clamped at an edge, the request is lifted
 * so the parent can take over the gesture.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FocusWebView extends WebView {
    public FocusWebView(@NonNull Context context) {
        super(context);
    }

    public FocusWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FocusWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        // let the parent intercept touch events again once scrolling reaches an edge
        if ((clampedY || clampedX) && getParent() != null) {
            // The claim is renewed only on the next ACTION_DOWN, so the parent may keep the rest
            // of this gesture.
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // keep the parent from intercepting touch events when a touch starts on this view
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.onTouchEvent(event);
    }
}
