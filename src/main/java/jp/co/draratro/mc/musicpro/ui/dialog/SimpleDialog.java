/*
 * A dialog fragment that shows an optional title, an optional message and up to two buttons, all
 * from plain strings. The strings are passed in directly or taken from the network-error or
 * general-error preset. Callers show it through showWithTag, which records the tag and refuses
 * when the manager is missing, destroyed or has saved its state. It also skips showing when a
 * fragment with that tag already exists, and showInManager repeats all of this with the last tag.
 * Each button dismisses the dialog before notifying the listener.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class SimpleDialog extends BaseDialog {

    /**
     * Kept so onStart can change the background of the same window that onCreateDialog created.
     */
    private Dialog dialog;
    /**
     * Tag from the latest showWithTag call. Until then it is null, so isAlreadyShown reports false
     * and showInManager passes a null tag.
     */
    private String lastTag;

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private boolean cancelable;
    private SimpleDialogListener listener;

    public SimpleDialog(boolean cancelable, SimpleDialogListener listener, String title, String message, String positive, String negative) {
        initFields(cancelable, listener, title, message, positive, negative);
    }

    /**
     * Neither preset has a title or a negative button, so only the message and an OK-labelled
     * positive button appear.
     */
    public SimpleDialog(@NonNull SimpleDialogType type, boolean cancelable, SimpleDialogListener listener, Context context) {
        if (type == SimpleDialogType.SIMPLE_NETWORK_ERROR) {
            initFields(
                    cancelable, listener, null,
                    context.getString(R.string.network_error_message),
                    context.getString(android.R.string.ok), null
            );
        } else if (type == SimpleDialogType.SIMPLE_ERROR) {
            initFields(
                    cancelable, listener, null,
                    context.getString(R.string.error_message),
                    context.getString(android.R.string.ok), null
            );
        } else {
            // Any other value, including a null type, leaves every field at its default: not
            // cancelable, no listener and no text. onCreateDialog then hides every view.
            LogUtils.error("CommonSimpleDialog: type error");
        }
    }

    /**
     * Leaves all text null, because only the other two constructors call initFields.
     */
    public SimpleDialog() {
    }

    private void initFields(boolean cancelable, SimpleDialogListener listener, String title, String message, String positiveText, String negativeText) {
        this.cancelable = cancelable;
        this.listener = listener;

        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    private boolean isAlreadyShown(FragmentManager fm) {
        if (lastTag == null) {
            return false;
        }
        Fragment fragment = fm.findFragmentByTag(lastTag);
        return (fragment == null ? false : true);
    }

    /**
     * A view is filled only if the layout has it and its text is non-empty; null or empty text
     * hides it.
     */
    private boolean isVisibleText(View view, String text) {
        return (view != null && !TextUtils.isEmpty(text));
    }

    /**
     * Dismisses before calling the listener, so the dialog closes even when the listener is null.
     */
    private void onPositiveClick(View v) {
        dismiss();
        if (listener != null)
            listener.onPositive();
    }

    private void onNegativeClick(View v) {
        dismiss();
        if (listener != null)
            listener.onNegative();
    }

    public boolean showInManager(FragmentManager fm) {
        return showWithTag(fm, lastTag);
    }

    public boolean showWithTag(FragmentManager fm, String tag) {
        lastTag = tag;
        if (fm == null) {
            LogUtils.debug("CommonSimpleDialog : cannot show because manager is null");
            return false;
        }

        if (!fm.isDestroyed() && !fm.isStateSaved()) {
            try {
                if (!isAlreadyShown(fm)) {
                    // Goes straight to the base-class show, so this class's own show override,
                    // with its check and catch, is not run a second time.
                    super.show(fm, tag);
                }
                // true means showing returned without throwing. It is also returned when showing
                // skipped because a fragment with lastTag exists.
                return true;
            } catch (IllegalStateException e) {
                LogUtils.error("CommonSimpleDialog : " + e);
            }
        } else {
            LogUtils.debug("CommonSimpleDialog : cannot show\nisDestroyed() = " + fm.isDestroyed() + ", isStateSaved() = " + fm.isStateSaved());
        }
        return false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A non-null bundle means the fragment is being restored, and it is dismissed. This class
        // keeps the texts and the listener only in fields, not in the bundle.
        if (savedInstanceState != null) {
            dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.SimpleDialogTheme);
        // When the stored flag is false, back presses and outside touches do not close the dialog.
        setCancelable(cancelable);

        ConstraintLayout layout;
        Activity activity = getActivity();
        // Without an attached activity no layout is set, and the dialog is created empty.
        if (activity != null) {
            layout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.dialog_common_simple, null);
            TextView textView;

            textView = layout.findViewById(R.id.title);
            if (isVisibleText(textView, title)) {
                textView.setText(title);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            textView = layout.findViewById(R.id.msg);
            if (isVisibleText(textView, message)) {
                textView.setText(message);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            Button button;
            button = layout.findViewById(R.id.ok);
            if (isVisibleText(button, positiveText)) {
                button.setText(positiveText);
                button.setOnClickListener(v -> onPositiveClick(v));
            } else {
                // Buttons are only ever hidden here. A button with text keeps the visibility given
                // by the layout.
                button.setVisibility(View.GONE);
            }

            button = layout.findViewById(R.id.cancel);
            if (isVisibleText(button, negativeText)) {
                button.setText(negativeText);
                button.setOnClickListener(v -> onNegativeClick(v));
            } else {
                button.setVisibility(View.GONE);
            }

            builder.setView(layout);
        }
        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The width comes from a dimension resource and the height wraps the content; both are
        // applied again on every resume.
        int width = getResources().getDimensionPixelSize(R.dimen.simple_dialog_width);
        setWindowSize(width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreateDialog having set dialog already.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.simple_dialog_background);
    }

    @Override
    public void show(@NonNull FragmentManager fm, @Nullable String tag) {
        try {
            // The lookup uses lastTag, which showWithTag sets to its tag before showing.
            if (!isAlreadyShown(fm)) {
                super.show(fm, tag);
            }
        } catch (IllegalStateException e) {
            LogUtils.error("CommonSimpleDialog : " + e);
        }
    }

    public interface SimpleDialogListener {
        void onPositive();

        void onNegative();
    }

    public enum SimpleDialogType {
        SIMPLE_NETWORK_ERROR,
        SIMPLE_ERROR;
    }
}
