/*
 * A constraint layout that can block horizontal drags separately in each direction. It records the
 * x position of the down event, then compares the sign of each move's displacement with the
 * matching flag. A blocked move is intercepted from the children and consumed by the layout
 * itself, while other events go through normal dispatch.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class NonSwipeAbleConstraintLayout extends ConstraintLayout {
    private float downX;
    private boolean rightToLeftEnabled = true;
    private boolean leftToRightEnabled = true;

    public NonSwipeAbleConstraintLayout(@NonNull Context context,
                                        @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null event is refused and ACTION_DOWN is always allowed. For a move, down at 100 and move
     * at 80 give -20, so rightToLeftEnabled decides. Zero movement and all other actions are
     * allowed.
     */
    private boolean isGestureAllowed(MotionEvent currentEvent) {
        if (currentEvent == null) {
            return false;
        }

        switch (currentEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = currentEvent.getX();

                return true;

            case MotionEvent.ACTION_MOVE:
                float movement = currentEvent.getX() - downX;
                if (movement > 0) {
                    return leftToRightEnabled;
                }
                if (movement < 0) {
                    return rightToLeftEnabled;
                }
                return movement == 0;
        }

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isGestureAllowed(ev)) {
            return super.onInterceptTouchEvent(ev);
        }

        // Returning true intercepts the gesture, so children stop getting it and onTouchEvent
        // consumes the blocked moves.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isGestureAllowed(ev)) {
            return super.onTouchEvent(ev);
        }

        return true;
    }

    public void setSwipeEnabledLeftToRight(boolean enable) {
        leftToRightEnabled = enable;
    }

    public void setSwipeEnabledRightToLeft(boolean enable) {
        rightToLeftEnabled = enable;
    }
}
