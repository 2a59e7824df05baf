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

public class EmphasizedClickableTextView extends AppCompatTextView {

    public EmphasizedClickableTextView(Context context) {
        super(context);
    }

    public EmphasizedClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmphasizedClickableTextView(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
    }
    /**
     * An interface which will be called while clicked for some regions.
     */
    public interface EmphasizedClickListener {
        /**
         * Executes once the region is clicked.
         *
         * @param widget A view in which the region is clicked.
         */
        void onClick(View widget);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Every setText goes through toSpanned. Already-spanned text, such as the result of
        // applyClickableSpans, passes through unchanged.
        super.setText(toSpanned(text), type);
    }

    private CharSequence toSpanned(CharSequence text) {
        if(text instanceof Spanned) return text;
        // Plain text is parsed as HTML. Newlines become <br/> because HTML would otherwise
        // collapse them.
        return HtmlCompat.fromHtml(text.toString().replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_COMPACT);
    }

    //region Internal logic

    private void applyClickableSpans(final CharSequence text, final EmphasizedClickListener listener) {
        CharSequence baseText = toSpanned(text);
        // use spannableStringBuilder to customize your text
        SpannableStringBuilder spanText = new SpannableStringBuilder(baseText);
        // search for the string which need to be set the UnderLineSpan
        UnderlineSpan[] uSpans = spanText.getSpans(0,spanText.length(), UnderlineSpan.class);

        int firstStartIndex;
        int firstEndIndex;

        // Each underlined range becomes clickable and gets the emphasized appearance while keeping
        // the view's current text size.
        for (UnderlineSpan uSpan: uSpans) {
            firstStartIndex = spanText.getSpanStart(uSpan);
            firstEndIndex = spanText.getSpanEnd(uSpan);

            // actually set the ClickSpan here when clicking
            // spanText will change to clickable and changing color
            final ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The listener must be non-null by the time a range is clicked.
                    listener.onClick(widget);
                }
            };
            spanText.setSpan(clickableSpan, firstStartIndex, firstEndIndex, 0);
            spanText.setSpan(new TextAppearanceSpan(getContext(), ResourceIds.Style.emphasized_text_appearance), firstStartIndex, firstEndIndex, 0);
            spanText.setSpan(new AbsoluteSizeSpan((int)getTextSize()), firstStartIndex, firstEndIndex, 0);
        }
        this.setText(spanText);
        this.setHighlightColor(this.getContext().getColor(ResourceIds.Dimen.link_highlight_color));
        // LinkMovementMethod is needed for the ClickableSpans to receive taps.
        this.setMovementMethod(LinkMovementMethod.getInstance());
    }
    //endregion

    //region Public
    /**
     * Sets click listener for this {@link EmphasizedClickListener}.
     *
     * @param listener Emphasized clicked listener.
     * @see android.text.Spanned
     */
    public void setEmphasizedClickedListener(EmphasizedClickListener listener){
        // Applies to the current text. Calling this again adds another set of spans on top of the
        // existing ones.
        applyClickableSpans(this.getText(), listener);
    }

    public void setTextWithClickListener(CharSequence text, EmphasizedClickListener listener){
        applyClickableSpans(text, listener);
    }
    //endregion

}
