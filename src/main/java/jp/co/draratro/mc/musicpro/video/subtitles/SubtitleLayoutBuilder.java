/*
 * Turns subtitle text and its style into one rectangle per line inside a view rectangle. The
 * constructor lays out the text with StaticLayout, places the line rects from the style's display
 * position and alignment, flips and widens them, and keeps their union as the text bounds. build
 * adds the text split at newlines and its Bidi direction.
 */
package jp.co.draratro.mc.musicpro.video.subtitles;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.display.AspectRatio;

/**
 * All line geometry is computed in the constructor; build only packages it.
 */
public class SubtitleLayoutBuilder {

    static final String NEWLINE = "\n";

    private final RectF viewRect;
    private final SubtitleItem style;
    private final String text;
    private final List<RectF> lineRects;
    private final RectF textBounds;
    private final AspectRatio aspectRatio;

    public SubtitleLayoutBuilder(RectF viewRect, SubtitleItem renderInfo, String text,
            AspectRatio aspectRatio) {
        this.viewRect = viewRect;
        this.style = renderInfo;
        this.text = text;
        this.aspectRatio = aspectRatio;
        // computeLineRects must run before alignLineRects, and the bounds are taken from the
        // aligned rects.
        this.lineRects = alignLineRects(computeLineRects());
        textBounds = unionBounds(lineRects);
    }

    // Flip each rect vertically within the view and widen it around its centre.
    private List<RectF> alignLineRects(List<RectF> rect) {
        List<RectF> alignedRects = new ArrayList<RectF>();
        for (RectF r : rect) {
            float alignRectX = r.centerX();
            // Mirrors vertically: a rect whose bottom is at 200 in a view 1080 high gets its
            // centre at 880. Its width grows to 2/1.8 of itself, so a rect 180 wide becomes 200
            // wide, while its height is kept.
            float alignRectY = viewRect.height() - r.bottom;

            alignedRects.add(new RectF(
                    alignRectX - (r.width() / 1.8F),
                    alignRectY - (r.height() / 2),
                    alignRectX + (r.width() / 1.8F),
                    alignRectY + (r.height() / 2)
            ));
        }

        return alignedRects;
    }

    /**
     * Smallest rect covering all the line rects, starting from a copy of the first one; an empty
     * list gives an all-zero rect.
     */
    private RectF unionBounds(List<RectF> rect) {
        if (rect.size() > 0) {
            RectF unionBounds = new RectF(rect.get(0));

            for (RectF r : rect) {
                // Update left
                if (r.left < unionBounds.left) {
                    unionBounds.left = r.left;
                }

                // Update right
                if (r.right > unionBounds.right) {
                    unionBounds.right = r.right;
                }

                // Update top
                if (r.top < unionBounds.top) {
                    unionBounds.top = r.top;
                }

                // Update bottom
                if (r.bottom > unionBounds.bottom) {
                    unionBounds.bottom = r.bottom;
                }
            }
            return unionBounds;
        }
        return new RectF(0, 0, 0, 0);
    }

    private StaticLayout createStaticLayout() {
        float textSize = style.getTextSize();

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(style.getTypeface());

        // The layout width is fifty times the view width, so lines wrap only when they are wider
        // than that, e.g. 96,000 px for a view 1920 wide.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint,
                (int) (viewRect.width() * 50.0F));

        return builder
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1f)
                .setIncludePad(false)
                .build();
    }

    /**
     * Builds one rect per layout line, starting at the bottom and stepping upward. Null or empty
     * text yields a single empty rect, so the later steps always have one.
     */
    private List<RectF> computeLineRects() {
        List<RectF> resultRects = new ArrayList<>();

        if (TextUtils.isEmpty(text)) {
            resultRects.add(new RectF());
            return resultRects;
        }

        StaticLayout staticLayout = createStaticLayout();

        Paint.FontMetrics metrics = staticLayout.getPaint().getFontMetrics();
        // The line height is the font's full extent: metrics.top is negative, so its absolute
        // value is added to bottom.
        final float textHeight = Math.abs(metrics.top) + metrics.bottom;

        Paint.Align textAlign = style.getAlignment();
        PointF textPosition = style.getDisplayPosition();

        // Top edge of the first line: the view bottom minus the vertical offset minus one line
        // height, e.g. 1080 - 100 - 60 = 920.
        final float bottom = viewRect.bottom - textPosition.y - textHeight;

        int lineCount = staticLayout.getLineCount();
        float y = bottom;

        // Each following line moves up by 0.8 line heights, so neighbouring rects overlap; with a
        // height of 60 the tops are 920, 872 and 824.
        for (int i = 0; i < lineCount; y -= (textHeight * 0.8)) {
            float w = staticLayout.getLineWidth(i);
            float x;

            // Every line except the last is narrowed.
            if (lineCount > ++i) {
                // i was already advanced by the test above, which is the loop's only increment, so
                // the last line keeps its full width.
                w -= 50.0F;
            }

            if (textAlign == Paint.Align.CENTER) {
                // CENTER centres the line on the x offset and LEFT starts it there; any other
                // alignment puts the right edge on the view's right side and ignores the x offset.
                x = viewRect.left + textPosition.x - w / 2;
            } else if (textAlign == Paint.Align.LEFT) {
                x = viewRect.left + textPosition.x;
            } else {
                x = viewRect.right -  w ;
            }
            resultRects.add(new RectF(x, y, x + w, y + textHeight));
        }

        return resultRects;
    }

    /**
     * Limit -1 keeps trailing empty strings, so "a\n" gives two lines. Null or empty text gives no
     * lines, while computeLineRects still gives one rect.
     */
    private List<String> splitLines() {
        String[] lines = new String[0];
        if (!TextUtils.isEmpty(text)) {
            // Split text into lines at NEWLINE
            lines = text.split(NEWLINE, -1);
        }

        return Arrays.asList(lines);
    }

    public SubtitleLayoutResult build() {
        // The direction defaults to left-to-right when the text has no strong characters;
        // isRightToLeft is true only when all of the text runs right to left.
        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        List<RectF> lineRectsCopy = new ArrayList<>(this.lineRects);
        List<String> lineList = splitLines();

        return new SubtitleLayoutResult(lineList, lineRectsCopy, textBounds, viewRect, bidi.isRightToLeft(), aspectRatio);
    }

}
