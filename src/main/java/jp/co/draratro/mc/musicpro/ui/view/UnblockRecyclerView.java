/*
 * RecyclerView that passes touch input on to whatever lies around it; it still lays out and
 * scrolls from code as a normal RecyclerView.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that neither intercepts nor handles touch events.
 */
public class UnblockRecyclerView extends RecyclerView {
    public UnblockRecyclerView(@NonNull Context context) {
        super(context);
    }

    public UnblockRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UnblockRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning false means a gesture is never taken away from the children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false on ACTION_DOWN means the rest of the gesture is not sent here, so it
        // goes to the parent and this view is never dragged by touch.
        return false;
    }

}
