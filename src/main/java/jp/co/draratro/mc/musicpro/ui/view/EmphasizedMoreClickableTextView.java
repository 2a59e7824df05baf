/*
 * Turns text into styled, clickable spans. Plain text is parsed as HTML, and each underlined range
 * becomes a tappable link that reports its zero-based order to an OnSpanClickListener. Each such
 * range is restyled with the emphasized text appearance at the view's own text size. After
 * styling, the first "%d" in the text is replaced by the value given to setIntValue, so that value
 * must be set before setEmphasizedText or setEmphasizedClickedListener runs.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.HtmlCompat;

import jp.co.draratro.mc.musicpro.ResourceIds;

public class EmphasizedMoreClickableTextView extends AppCompatTextView {

    public interface OnSpanClickListener {
        void onSpanClick(View v, int spanIndex);
    }

    private static final String PLACEHOLDER = "%d";
    private int intValue;

    public EmphasizedMoreClickableTextView(Context context) {
        super(context);
    }

    public EmphasizedMoreClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmphasizedMoreClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private CharSequence toSpanned(CharSequence text) {
        // Spanned input is kept as is so its spans, such as underlines from an earlier pass,
        // survive. Plain text goes through HTML with each newline turned into <br/>, because HTML
        // parsing would otherwise fold raw line breaks into spaces.
        if (text instanceof Spanned) return text;
        return HtmlCompat.fromHtml(text.toString().replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_COMPACT);
    }

    private void applyEmphasizedSpans(CharSequence text, OnSpanClickListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder(toSpanned(text));
        UnderlineSpan[] underlines = builder.getSpans(0, builder.length(), UnderlineSpan.class);

        int index = 0;
        for (UnderlineSpan span : underlines) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            // Copied into a per-iteration final so each ClickableSpan reports its own position;
            // the first underline found gets 0.
            int spanIndex = index++;

            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    listener.onSpanClick(widget, spanIndex);
                }
            }, start, end, 0);

            builder.setSpan(new TextAppearanceSpan(getContext(), ResourceIds.Style.emphasizedTextAppearance), start, end, 0);
            // The int constructor takes pixels, so passing getTextSize keeps the emphasized range
            // at the view's current size.
            builder.setSpan(
                    new AbsoluteSizeSpan(((int) getTextSize())),
                    start, end, 0
            );
        }

        // Put the int value in place of the placeholder
        String raw = builder.toString();
        int idx = raw.indexOf(PLACEHOLDER);
        // Only the first "%d" is replaced, and the two-character width matches the placeholder;
        // replacing inside the builder keeps the spans set above.
        builder.replace(idx, idx + 2, String.valueOf(intValue));

        setText(builder);
        setHighlightColor(getContext().getColor(ResourceIds.Dimen.linkHighlight));
        // A ClickableSpan only receives taps when a link movement method is set.
        setMovementMethod(LinkMovementMethod.getInstance());
    }


    public void setEmphasizedClickedListener(OnSpanClickListener listener) {
        // Reapplies to the text already shown, which setText has made Spanned, so its underline
        // spans are found again.
        applyEmphasizedSpans(getText(), listener);
    }

    public void setIntValue(int value) {
        this.intValue = value;
    }


    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Every text set on this view, including text from XML attributes, passes through here and
        // is read as HTML unless already Spanned.
        CharSequence spanned = toSpanned(text);
        super.setText(spanned, type);
    }


    public void setEmphasizedText(CharSequence text, OnSpanClickListener listener) {
        applyEmphasizedSpans(text, listener);
    }

}
