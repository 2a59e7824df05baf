package jp.co.draratro.mc.musicpro.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TouchAreaHelper {

    /**
     * Expands the touch area of a Button to its parent's drawing area.
     *
     * @param button The Button for which to expand the touch area.
     */
    public static void expandTouchArea(Button button) {
		// Posted so it runs after layout, when the parent's drawing rect has its real size.
		button.post(() -> setupTouchDelegate(button));
    }

    /**
     * Sets up the TouchDelegate for the specified  Button.
     *
     * @param button The Button for which to set up the TouchDelegate.
     */
    private static void setupTouchDelegate(Button button) {
        // The parent must be a ViewGroup. The button becomes the parent's only touch delegate,
        // replacing any earlier one.
        View parent = (View)button.getParent();
        Rect delegateArea = new Rect();
        ViewGroup group = (ViewGroup)(button.getParent());
        group.getDrawingRect(delegateArea);

        parent.setTouchDelegate(new TouchDelegate(delegateArea,button));

    }
}
