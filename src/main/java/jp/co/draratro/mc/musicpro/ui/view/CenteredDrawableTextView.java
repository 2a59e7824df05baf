/*
 * A check box that centers its text and shifts its left compound drawable, so that the drawable
 * and the text sit together in the middle of the view.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CenteredDrawableTextView extends AppCompatCheckBox {
    private static final String TAG = "b";

    public CenteredDrawableTextView(Context context) {
        super(context);
        centerText();
    }

    public CenteredDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerText();
    }

    public CenteredDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        centerText();
    }

    private void centerText() {
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the left (index 0) compound drawable is repositioned; without one, nothing changes.
        Drawable[] drawables = getCompoundDrawables();
        if (drawables == null) return;
        Drawable drawable = drawables[0];
        if (drawable == null) return;

        int left = 0;

        if (getGravity() == Gravity.CENTER) {
            float textWidth = getPaint().measureText(getText().toString());
            // The cast applies before the halving, so integer division follows: width 200,
            // drawable 24 and text 96 give left (200 − 24 − 96) / 2 = 40.
            left = (int) (getWidth() - drawable.getIntrinsicWidth() - textWidth) / 2;
        }

        // Bounds are set after super.onDraw has already drawn, so they take effect on the next
        // draw.
        drawable.setBounds(left, 0, left + drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }
}
