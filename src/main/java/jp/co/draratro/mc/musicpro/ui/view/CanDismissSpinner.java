/*
 * An AppCompatSpinner that exposes onDetachedFromWindow as public.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class CanDismissSpinner extends AppCompatSpinner {

    public CanDismissSpinner(Context context) {
        super(context);
    }

    public CanDismissSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanDismissSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This only delegates to the superclass, but widening it to public lets holders of the spinner
     * trigger that detach handling directly.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
