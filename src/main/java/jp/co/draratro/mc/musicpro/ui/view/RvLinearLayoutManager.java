/*
 * Linear layout manager whose vertical scrolling can be switched off at runtime and which keeps an
 * IndexOutOfBoundsException during child layout from escaping, logging it instead.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class RvLinearLayoutManager extends LinearLayoutManager {
    private boolean verticalScrollEnabled = true;

    public RvLinearLayoutManager(Context context) {
        super(context);
    }

    public RvLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public RvLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns the flag set by setVerticalScrollEnabled, so false stops vertical scrolling.
     */
    @Override
    public boolean canScrollVertically() {
        return verticalScrollEnabled;
    }

    /**
     * When the superclass throws IndexOutOfBoundsException, that layout pass ends and the
     * exception is only logged at debug level.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ex) {
            LogUtils.debug("crash in RecyclerView");
        }
    }

    public void setVerticalScrollEnabled(boolean verticalScrollEnabled) {
        this.verticalScrollEnabled = verticalScrollEnabled;
    }
}
