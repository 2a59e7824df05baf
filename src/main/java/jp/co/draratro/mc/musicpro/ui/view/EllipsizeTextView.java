/*
 * Shows text cut to fit maxLines, with an ellipsis followed by the text's last characters.
 * originalText holds the full text: onMeasure puts it back and measures, then applyEllipsis
 * displays a shortened copy. It does so with capturingText off, so setText does not replace
 * originalText. With an exact width, each setText requests a new layout, which runs this cycle
 * again.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.text.MeasuredText;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class EllipsizeTextView extends AppCompatTextView {

    private static final String ELLIPSIS = "...";
    /**
     * Number of trailing characters kept after the ellipsis, before moving back over zero-width
     * characters.
     */
    private static final int TAIL_LENGTH = 7;
    private CharSequence originalText;
    private int maxLines;
    private boolean capturingText = true;
    private boolean exactWidth;
    private CharSequence ellipsisText = ELLIPSIS;

    public EllipsizeTextView(Context context) {
        super(context);
    }

    @SuppressLint("CustomViewStyleable")
    public EllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run only after the superclass constructor, so capturingText is still
        // false while that constructor sets the text; the text is captured here instead.
        originalText = getText();
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ellipsize_text_attrs);
        ellipsisText = a.getText(ResourceIds.Styleable.ellipsize_text_attrs_ellipsis);
        if (ellipsisText == null) {
            ellipsisText = ELLIPSIS;
        }
        a.recycle();
    }

    public EllipsizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        originalText = getText();
    }

    // call when the view should compute its
    // own text width, (including padding)
    private int getContentWidth() {
        Layout layout = getLayout();
        return (layout != null) ? (layout.getWidth() - getPaddingLeft() - getPaddingRight()) : -1;
    }


    private String ellipsize(String text, int maxLines) {
        final int end = text.length(); // end index of text
        Paint paint = getPaint();
        boolean isRtl = true;
        // One character's width is taken off the line width as a margin; getContentWidth gives -1
        // when there is no layout yet.
        float width = getContentWidth() - paint.measureText(text.substring(0, 1));
        MeasuredText mt = new MeasuredText.Builder(text.toCharArray())
                .appendStyleRun(paint, end, isRtl)
                .build();
        float remainingWidth = width; // width to fit the remaining text
        // Text whose total width fits within maxLines full lines is returned as it is.
        if (maxLines * width > mt.getWidth(0, end))
            return text;

        // keep the last characters after the ellipsis, skipping zero-width ones
        int gap = end - TAIL_LENGTH; // start index of gap
        // With 20 characters the tail starts at index 13, and zero-width characters move that
        // start back.
        while (mt.getCharWidthAt(gap) == 0.0) {
            gap--;
        }
        float gapWidth = paint.measureText((String) ellipsisText); // width of gap
        float gapBackWidth = mt.getWidth(gap, end) + gapWidth;

        char[] chars = new char[text.length()];
        TextUtils.getChars(text, 0, text.length(), chars, 0);

        int count = 0; // index of current char
        int offset = 0; // start index of current line
        StringBuilder textBuilder = new StringBuilder();

        for (int line = 0; line < maxLines; line++) {
            // Lines fill greedily character by character, and the last line leaves room for the
            // ellipsis and the tail.
            remainingWidth = (line == maxLines - 1) ? width - gapBackWidth : width;

            for (; count < end; count++) {
                remainingWidth -= mt.getCharWidthAt(count);
                if (remainingWidth < 0) {
                    break;
                }
            }

            // remove spaces at end of the line
            for (; count > 0 && chars[count - 1] == ' '; count--) {
            }

            // count stops on the first character that overflows, after trailing spaces are backed
            // off, and the next line starts there.
            textBuilder.append(text.substring(offset, count));
            if (line < maxLines - 1) {
                textBuilder.append("\n");
            }

            offset = count;
        }
        textBuilder.append(ellipsisText).append(text.substring(gap, end));
        return textBuilder.toString();
    }


    private void applyEllipsis() {
        // A maxLines of 0, its starting value, is treated as 1.
        int maxLines = Math.max(1, this.maxLines);
        capturingText = false;
        try {
            // On failure the error is logged, and the full text set in onMeasure stays shown.
            setText(ellipsize((String) originalText, maxLines));
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
        capturingText = true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Measuring always starts from the full text, so an already shortened result is never
        // shortened again.
        setText(originalText);
        super.onMeasure(widthSpec, heightSpec);
        try {
            exactWidth = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY;
            applyEllipsis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMaxLines(int maxlines) {
        if (this.maxLines != maxlines) {
            super.setMaxLines(maxlines);
            this.maxLines = maxlines;
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // New text replaces originalText only outside applyEllipsis.
        if (capturingText)
            originalText = text;
        super.setText(text, type);
        if (exactWidth)
            requestLayout();
    }

}
