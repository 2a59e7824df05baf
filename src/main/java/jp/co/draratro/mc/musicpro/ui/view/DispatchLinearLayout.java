/*
 * A LinearLayout that can swallow every touch event before dispatch, as an optional interceptor
 * decides.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class DispatchLinearLayout extends LinearLayout {

    private TouchInterceptor touchInterceptor;

    public DispatchLinearLayout(Context context) {
        super(context);
    }

    public DispatchLinearLayout(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The interceptor is asked on each event, including ACTION_DOWN. When it returns true,
        // neither the children nor this layout's own handling see the event, yet the event counts
        // as consumed.
        if (touchInterceptor != null && touchInterceptor.intercept()) return true;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passing null restores normal dispatch.
     */
    public void setDispatchTouchLister(TouchInterceptor touchInterceptor) {
        this.touchInterceptor = touchInterceptor;

    }
    public interface TouchInterceptor {
        boolean intercept();
    }
}
