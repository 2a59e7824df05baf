package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Radio button whose label turns bold while checked.
 */
public class TextStyleRadioButton extends AppCompatRadioButton {
    public TextStyleRadioButton(Context context) {
        super(context);
    }

    public TextStyleRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextStyleRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //sets the font for text to be bold when it is in checked state. And sets it to normal if it is in un-checked state
        Paint paint = getPaint();

        // Reapplied on every draw, so it follows the checked state. Fake bold thickens glyphs in
        // the paint without switching typeface.
        paint.setFakeBoldText(isChecked());

        super.onDraw(canvas);
    }
}
