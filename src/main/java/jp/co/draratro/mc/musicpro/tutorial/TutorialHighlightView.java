/*
 * Draws a stroked rectangle in the tutorial highlight colour on top of whatever the view itself
 * renders, marking the area a tutorial step points at. The rectangle starts empty, so nothing is
 * drawn until setRect supplies a real one.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * ハイライト対象の枠を描画するView
 */
public class TutorialHighlightView extends View {
    private Paint strokePaint;
    private Rect highlightRect;

    //ターゲットRectangle表示サイズ
    private static final int STROKE_WIDTH_DP = AppUtils.dpToPx(4);

    //色
    private int strokeColor = getContext().getColor(R.color.tutorial_highlight);

    public TutorialHighlightView(Context context) {
        super(context);
        initPaint(context);
    }

    public TutorialHighlightView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public TutorialHighlightView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    public TutorialHighlightView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(context);
    }

    private void initPaint(Context context) {
        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        // STROKE_WIDTH_DP already holds pixels, since dpToPx ran when the constant was
        // initialised.
        strokePaint.setStrokeWidth(STROKE_WIDTH_DP);

        highlightRect = new Rect();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        // Drawn after super.draw so the frame sits above the view's own content.
        canvas.drawRect(highlightRect, strokePaint); // HighlightPos
    }

    /**
     * Keeps the caller's Rect instance rather than copying it, and requests no redraw; the new
     * frame appears at the next draw of the view.
     */
    public void setRect(Rect rect) {
        if (rect == null) {
            throw new NullPointerException("rect is null");
        }
        this.highlightRect = rect;
    }
}
