/*
 * Draws outlined text by painting a hidden second TextView, built from the same attributes but
 * with a stroke-style paint in the outline color, underneath the normal text. Overrides forward
 * text, gravity, padding, layout params, measure and layout to that view so both render the glyphs
 * in the same place.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.ColorPalette;

public class StrokeTextView extends AppCompatTextView {
    private TextView textView;

    public StrokeTextView(@NonNull Context context) {
        super(context);
        initTextView(context, null);
    }

    public StrokeTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initTextView(context, attrs);
    }

    public StrokeTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextView(context, attrs);
    }

    /**
     * The inner view takes the same attributes, so size and typeface match; its paint is switched
     * to stroke style, so it draws only glyph outlines of the given width.
     */
    private void initTextView(Context context, AttributeSet attrs) {
        textView = new TextView(context, attrs);
        textView.setTextColor(ColorPalette.getColor(context, ResourceIds.Dimen.dimen_U));
        textView.setGravity(getGravity());

        Paint outlinePaint = textView.getPaint();

        outlinePaint.setStrokeWidth(getResources().getDimensionPixelSize(ResourceIds.Drawable2.drawable_H));
        outlinePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first so the normal fill covers its inner half.
        textView.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        textView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        CharSequence sequence = textView.getText();

        // Copies the text into the outline view when it differs, then measures again and measures
        // the outline view with the same specs so both lay out alike.
        if ((sequence == null) || (!sequence.equals(getText()))) {
            textView.setText(getText());
            postInvalidate();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        // textView is null until initTextView runs, which is after the superclass constructor.
        if (textView != null) {
            textView.setGravity(gravity);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        textView.setLayoutParams(params);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        textView.setPadding(left, top, right, bottom);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (textView != null) {
            textView.setText(text);
        }
    }
}
