package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView whose height is measured to fit all of its items.
 */
public class WrapContentListView extends ListView {
    public WrapContentListView(Context context) {
        super(context);
    }

    public WrapContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size lets the list measure every child. Shifting by 2 keeps the
        // value inside the 30-bit size field of a MeasureSpec.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getMeasureHeight now represents the total height of all of this
        // list' child items.
        // (we will now re-size this list so that it does not use any more
        // than that vertical space)
        ViewGroup.LayoutParams p = getLayoutParams();
        // Requires layout params, so the list must already have a parent.
        p.height = getMeasuredHeight();
    }
}
