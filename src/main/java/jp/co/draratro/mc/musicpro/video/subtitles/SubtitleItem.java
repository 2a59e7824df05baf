/*
 * Holds the style and placement of one subtitle: font, size, colour, alignment, rotation, an
 * anchor position with a separate drag offset, and whether a selection border shows. Layout
 * happens elsewhere. applyRenderInfo stores the text bounds and container rect from a
 * SubtitleLayoutResult, and draw then paints that result's lines onto a Canvas rotated about the
 * centre of those bounds. containsPoint undoes the same rotation so that hit tests match the
 * drawing. The typeface is fetched from FontCache by name on each use.
 */
package jp.co.draratro.mc.musicpro.video.subtitles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;

@SuppressWarnings("unused")
public class SubtitleItem implements Cloneable {
    private static final int BORDER_COLOR = 0xB3BEBEBE;
    private static final int SHADOW_RADIUS = 8;
    private static final int SHADOW_DY = 1;
    private static final int SHADOW_COLOR = 0x99000000;
    private static final float STROKE_WIDTH = 5;
    private final Paint.Align alignment;
    private final boolean hasShadow;
    private final int layer;
    private final boolean locked;
    /**
     * Both rects stay null until applyRenderInfo runs. Until then draw does nothing and
     * containsPoint returns false, and resizeText with a positive delta needs containerRect to be
     * set.
     */
    private RectF boundingRect;
    private RectF containerRect;
    private String fontName;
    private float textSize;
    private PointF position;
    /**
     * Drag displacement that getDisplayPosition adds to position. clampOffset sets it and
     * setPosition clears it to zero.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    private boolean showBorder;
    private int rotation;
    private int color;

    SubtitleItem(
            @NonNull String fontName,
            float textSize,
            @NonNull Paint.Align alignment,
            @NonNull PointF position,
            boolean locked,
            int color,
            int rotation,
            boolean hasShadow,
            int layer
    ) {
        this.fontName = fontName;
        this.textSize = textSize;
        this.alignment = alignment;
        this.rotation = rotation;
        this.position = position;
        this.locked = locked;
        this.color = color;
        this.hasShadow = hasShadow;
        this.layer = layer;
    }

    public SubtitleItem(String fontName,
                        float textSize,
                        Paint.Align alignment,
                        PointF position,
                        int color, int rotation) {
        this(fontName, textSize, alignment, position, false, color, rotation, false, -1);
    }

    /**
     * Rotates the point by minus rotation about the rect's centre, the inverse of the canvas
     * rotation in draw, which maps a screen point into the unrotated bounds. With rotation 90 and
     * centre (0, 0), the point (0, 10) maps to about (10, 0).
     */
    private PointF getrotatePoint(float x, float y, RectF rect){
        return new PointF(
                (x - rect.centerX()) * (float) Math.cos(Math.toRadians(this.rotation)) + (y - rect.centerY()) * (float) Math.sin(Math.toRadians(this.rotation)) + rect.centerX(),
                (y - rect.centerY()) * (float) Math.cos(Math.toRadians(this.rotation)) - (x - rect.centerX()) * (float) Math.sin(Math.toRadians(this.rotation)) + rect.centerY()
        );
    }

    /**
     * A new anchor zeroes the offsets, so a drag offset never carries over to it.
     */
    public void setPosition(@NonNull PointF position) {
        this.position = position;
        offsetX = 0;
        offsetY = 0;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public void applyRenderInfo(SubtitleLayoutResult renderInfo) {
        this.boundingRect = renderInfo.getTextBounds();
        this.containerRect = renderInfo.getViewRect();
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The step scales with the current size: textSize * delta / 500, so size 50 with delta 100
     * adds 10. Growth is kept only while half the new size fits the container height (60 * 0.5 =
     * 30 needs a height of 30 or more). Shrinking is kept only while the size stays above 10. A
     * rejected step leaves the size as it was, and for delta <= 0 containerRect is not read.
     */
    public void resizeText(float delta) {
        float ratio = (getTextSize() * delta) / 500;
        if ((delta > 0 && (getTextSize() + ratio) * 0.5f <= containerRect.height()) || (!(delta > 0) && 10 < (getTextSize() + ratio))) {
            setTextSize(getTextSize() + ratio);
        }
    }

    /**
     * Each offset is set so that position plus offset stays on the canvas, and a move reaching or
     * crossing an edge is pinned to that edge. With width 1000 and x 900, dx 150 gives offsetX 100
     * (display x 1000) and dx -950 gives -900 (display x 0). The new offset replaces the old one
     * rather than adding to it.
     */
    public void clampOffset(float dx, float dy, SizeF canvasSize) {
        if (position.x + dx < canvasSize.getWidth() && position.x + dx > 0) {
            offsetX = dx;
        } else {
            if (!(position.x + dx < canvasSize.getWidth())) {
                offsetX = canvasSize.getWidth() - position.x;
            } else {
                offsetX = -position.x;
            }
        }

        if (position.y + dy < canvasSize.getHeight() && position.y + dy > 0) {
            offsetY = dy;
        } else {
            if (!(position.y + dy < canvasSize.getHeight())) {
                offsetY = canvasSize.getHeight() - position.y;
            } else {
                offsetY = 0 - position.y;
            }
        }
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the position PointF and both RectF
     * objects with this item. Replacing a reference, as setPosition does, keeps the two apart, but
     * mutating a shared object changes both. Null comes back only if cloning throws, which is
     * logged.
     */
    @Override
    public SubtitleItem clone() {
        SubtitleItem clone = null;
        try {
            clone = (SubtitleItem) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtils.errorWithThrowable("VideoProjectSubtitles", e);
        }
        return clone;
    }

    /**
     * Nothing is drawn until bounds are stored and the result has line rects. lines is read at the
     * same index as lineRects, so it needs at least as many entries.
     */
    public void draw(@NonNull Canvas canvas, @Nullable SubtitleLayoutResult renderInfo) {
        if (renderInfo == null) return;
        if(this.boundingRect == null) return;

        List<RectF> lineRects = renderInfo.getLineRects();
        if (lineRects == null || lineRects.isEmpty()) return;

        Paint textPaint = new Paint();
        if (hasShadow) {
            textPaint.setShadowLayer(SHADOW_RADIUS, 0, SHADOW_DY, SHADOW_COLOR);
        }
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(getTypeface());
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(alignment);
        textPaint.setColor(color);
        List<String> lines = renderInfo.getLines();

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The full top-to-bottom extent of the text. 30% of it is added to each line
        // centre as the baseline offset: top -40, bottom 10 gives 50 and a 15 px shift.
        int textHeight = (int) (Math.abs(fontMetrics.top) + fontMetrics.bottom);

        // Rotates about the centre of the text bounds: move the origin there, rotate, move back.
        // There is no save or restore here, so this transform is still on the canvas after draw
        // returns.
        canvas.translate(boundingRect.centerX(), boundingRect.centerY());
        canvas.rotate(rotation);
        canvas.translate(-boundingRect.centerX(), -boundingRect.centerY());

        if (showBorder) {
            // Grey outline plus white corner marks as long as a fifth of the shorter side, two per
            // corner. A 200 by 100 rect gets 20 px marks.
            float borderLength = Math.min(this.boundingRect.height(),this.boundingRect.width()) / 5;
            Paint borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(STROKE_WIDTH);
            borderPaint.setColor(BORDER_COLOR);
            canvas.drawRect(this.boundingRect, borderPaint);
            Paint edgePaint = new Paint();
            edgePaint.setStrokeWidth(STROKE_WIDTH);
            edgePaint.setColor(Color.WHITE);
            canvas.drawLine(boundingRect.left, boundingRect.bottom, boundingRect.left + borderLength, boundingRect.bottom, edgePaint);
            canvas.drawLine(boundingRect.left, boundingRect.bottom, boundingRect.left, boundingRect.bottom - borderLength, edgePaint);
            canvas.drawLine(boundingRect.left, boundingRect.top, boundingRect.left + borderLength, boundingRect.top, edgePaint);
            canvas.drawLine(boundingRect.left, boundingRect.top, boundingRect.left, boundingRect.top + borderLength, edgePaint);
            canvas.drawLine(boundingRect.right, boundingRect.bottom, boundingRect.right - borderLength, boundingRect.bottom, edgePaint);
            canvas.drawLine(boundingRect.right, boundingRect.bottom, boundingRect.right, boundingRect.bottom - borderLength, edgePaint);
            canvas.drawLine(boundingRect.right, boundingRect.top, boundingRect.right - borderLength, boundingRect.top, edgePaint);
            canvas.drawLine(boundingRect.right, boundingRect.top, boundingRect.right, boundingRect.top + borderLength, edgePaint);
        }

        for (int i = 0; i < lineRects.size(); i++) {
            RectF rect = lineRects.get(i);
            // A zero-height line rect ends the whole draw, so no later line is painted either.
            if (rect.height() == 0) return;
            String line = lines.get(i);
            if (line.contains("\n")) {
                line = line.replaceAll("\n", "");
            }

            // x is the rect's centre and the paint's alignment applies to it, so LEFT or RIGHT
            // text starts or ends there rather than being centred on it.
            canvas.drawText(line, rect.centerX(), rect.centerY() + textHeight * 0.3f, textPaint);
        }
    }

    public Paint.Align getAlignment() {
        return alignment;
    }

    /**
     * Font, colour and alignment, the parts the style picker changes: equal keys, equal style.
     */
    public String getStyleKey() {
        return fontName + "/" + color + "/" + alignment;
    }

    public int getColor() {
        return color;
    }

    public Typeface getTypeface() {
        return FontCache.getTypeface(fontName);
    }

    public String getFontName() {
        return fontName;
    }

    public float getTextSize() {
        return textSize;
    }

    public PointF getPosition() {
        return position;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public PointF getDisplayPosition() {
        return new PointF((position.x + offsetX), (position.y + offsetY));
    }

    public int getRotation() {
        return rotation;
    }

    public int getTextColor() {
        return this.color;
    }

    public int getLayer() {
        return layer;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    /**
     * The point is first rotated back into the unrotated bounds, so taps hit the text where it was
     * drawn rotated.
     */
    public boolean containsPoint(float x, float y) {
        if (boundingRect == null || boundingRect.isEmpty()) {
            return false;
        } else {
            PointF rotatedPoint = getrotatePoint(x, y, this.boundingRect);
            return boundingRect.contains(rotatedPoint.x, rotatedPoint.y);
        }
    }

    public void setFontName(@NonNull String fontName) {
        this.fontName = fontName;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

}
