/*
 * Draws evenly spaced vertical tick lines that start at offset and repeat every scale pixels
 * across the width. setGrid stores both values and requests a redraw with postInvalidate. Until a
 * non-zero scale is set, nothing is drawn.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ColorPalette;

public class MarkView extends View {

    private Paint paint;
    private float offset;
    private float scale;

    public MarkView(Context context) {
        this(context, null);
    }

    public MarkView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ColorPalette.getColor(getContext(), R.color.command_layer_color));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(AppUtils.getDimensionSizeRes(R.dimen.im_reverse_to_recording));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setGrid(float offset, float scale) {
        this.offset = offset;
        this.scale = scale;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero scale would make the float division infinite, which the int cast turns into the
        // largest int and a near-endless loop.
        if (scale == 0) {
            return;
        }
        // Width 100, offset 10 and scale 30 give size 3, so lines are drawn at x 10, 40, 70 and
        // 100.
        int size = (int) ((getWidth() - offset) / scale);
        float height = getResources().getDimensionPixelSize(R.dimen.bg_quick_time_set_label_rec);
        for (int i = 0; i <= size; i++) {
            float gridX = offset + i * scale;
            // Each line runs from -height up to 0, which is above the view's own bounds.
            canvas.drawLine(gridX, -height, gridX, 0, paint);
        }
    }

}
