/*
 * Darkens the whole view with the tutorial mask colour and cuts a see-through hole where a guide
 * rectangle sits. setGuideRect stores the target rectangle and builds a path inset from it, and
 * clearGuide drops the path so only the mask is painted. Each change posts an invalidate. draw
 * then paints the mask into an offscreen layer, fills the full rectangle with the frame colour,
 * and clears the inset area. What is left visible is a frame band guideInset pixels wide around
 * the hole.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class GuideView extends View {
    private Path guidePath = new Path();
    private Paint guidePaint;

    /**
     * Field initialisers run after the super constructor returns, so getContext() is already set
     * here, and the colour is ready before initPaint reads it.
     */
    private int guideColor = getContext().getColor(R.color.tutorial_guide_frame);
    /**
     * Each side of the rectangle passed to setGuideRect is pulled in by this many pixels; with a
     * 10 px inset, (100,200,300,260) becomes the path (110,210,290,250).
     */
    private int guideInset = AppUtils.dpToPx(4.0);
    private Rect guideRect;



    public GuideView(Context context) {
        super(context);
        initPaint();
    }

    public GuideView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public GuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public GuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }


    private void initPaint() {
        // A default Paint fills, so drawRect paints the whole guide rectangle solid; only the band
        // outside the inset path survives the later clear.
        guidePaint = new Paint();
        guidePaint.setStrokeWidth(1f);
        guidePaint.setColor(guideColor);
        // Gives the view a fixed default hole in pixels until setGuideRect replaces the path.
        RectF rectF = new RectF(200, 100, 500, 300);
        guidePath.addRect(rectF, Path.Direction.CW);
    }

    public void clearGuide() {
        guidePath = null;
        postInvalidate();
    }

    public void setGuideRect(Rect rect) {
        guidePath = new Path();
        guidePath.addRect(rect.left + guideInset, rect.top + guideInset, rect.right - guideInset, rect.bottom - guideInset, Path.Direction.CW);

        // Kept un-inset so draw can paint the outer edge of the frame.
        guideRect = rect;
        postInvalidate();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        Log.d("Guide", "draw");
        // The clear must hit an offscreen layer: clearing that layer's pixels lets what lies under
        // the view show through once restoreToCount composites it back.
        int layer = canvas.saveLayer(null, null);

        //fill background
        canvas.drawColor(AppUtils.getColor(R.color.tutorial_mask));

        // Order matters: the frame is drawn before clipPath so it is not confined to the inset
        // path, and the CLEAR fill afterwards empties only pixels inside the path.
        if (guidePath != null) {

            //draw guide frame first
            if(guideRect!=null) {
                canvas.drawRect(guideRect.left, guideRect.top, guideRect.right, guideRect.bottom, guidePaint);
            }

            //set guide path
            canvas.clipPath(guidePath);

            //clear the path area
            canvas.drawColor(AppUtils.getColor(R.color.tutorial_mask), PorterDuff.Mode.CLEAR);

        }
        canvas.restoreToCount(layer);
    }
}
