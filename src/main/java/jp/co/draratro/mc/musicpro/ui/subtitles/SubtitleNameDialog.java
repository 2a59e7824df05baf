/*
 * Edits a subtitle name in a bottom-anchored dialog. onCreateView fills the edit field from the
 * NAME_KEY argument, forwards every text change to onNameEdited, and sends the Done action, the
 * close button and the back key all through dismiss. dismiss commits the current text through
 * onNameCommitted and reports a dialog top of 0. After the first layout, the field takes focus,
 * the soft keyboard is requested, and a layout watcher reports the dialog top once the keyboard
 * has raised it past a threshold. setScreenHeight and setListener should be called before the view
 * is ready.
 */
package jp.co.draratro.mc.musicpro.ui.subtitles;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.BaseDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.view.SubtitleEditText;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * SubtitleNameDialog displays a dialog containing an edit text to update subtitle name
 *
 */

public class SubtitleNameDialog extends BaseDialog {

    public static final String NAME_KEY = "name";

    private View rootView;
    private SubtitleEditText editText;
    private SubtitleNameListener listener;
    /**
     * Set through setScreenHeight and 0 by default; the keyboard threshold is measured from it.
     */
    private int screenHeight;

    public interface SubtitleNameListener {
        void onDialogTopChanged(int yPos);
        void onNameCommitted(String name);
        void onNameEdited(String text);
    }

    // Reports the dialog position once the keyboard has pushed it up far enough
    private void watchKeyboardPosition() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            final Window window = dialog.getWindow();
            if (window == null) return;

            window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int[] location = new int[2];
                    rootView.getLocationOnScreen(location);
                    int targetHeight = screenHeight - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_Q);
                    // location[1] is the root view's top in screen pixels, so a smaller value
                    // means the dialog sits higher.
                    if (location[1] < targetHeight && listener != null) {
                        listener.onDialogTopChanged(location[1]);
                        window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
            });
        }
    }


    /**
     * The close button also goes through dismiss, so it commits the typed name as well.
     */
    private void onCancelClick(View v) {
        dismiss();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes Done; other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // dismiss commits the name
            dismiss();
            return true;
        }
        return false;
    }


    private void onBackPressed() {
        dismiss();
    }

    /**
     * Posted from onCreateView, so focus, keyboard and position tracking start after the view is
     * attached and laid out.
     */
    private void onViewReady() {
        editText.requestFocus();
        showKeyboard();
        watchKeyboardPosition();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) AppUtils.getAppContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it; the request is skipped when
            // the system service is not available.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Set the subtitle name to show in the edit text.
     *
     * @param name subtitle name
     */
    public void setName(String name) {
        // Stored as an argument and read in onCreateView, so it must be set before the view is
        // created.
        withArgument(NAME_KEY, name);
    }

    public boolean isDialogShown() {
        return getShowsDialog();
    }

    /**
     * Needed before the view is ready, because watchKeyboardPosition reads it.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Set a listener to receive callback about the dialog's UI events
     *
     * @param listener {@link SubtitleNameListener}.
     */
    public void setListener(SubtitleNameListener listener) {
        this.listener = listener;
    }


    /**
     * Commits only when the view exists; editText is null before onCreateView, and then only the
     * top of 0 is reported.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            if (editText != null) {
                listener.onNameCommitted(editText.getText().toString());
            }
            listener.onDialogTopChanged(0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, for the style to apply.
        setStyle(DialogFragment.STYLE_NORMAL, ResourceIds.Style.style_U);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.Mipmap.mipmap_N0, container, false);
        // Defaults to an empty name; the cursor is then placed after the last character.
        String name = getArgument(NAME_KEY, String.class, "");
        editText = rootView.findViewById(ResourceIds.Layout2.layout_x1);
        editText.setText(name);
        editText.setSelection(name.length());

        rootView.findViewById(ResourceIds.Layout2.layout_R6).setOnClickListener(this::onCancelClick);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onNameEdited(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(this::onEditorAction);
        // The back key goes through dismiss, so it commits the name rather than discarding it.
        editText.setBackKeyListener(this::onBackPressed);
        editText.post(this::onViewReady);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            final Window dialogWindow = dialog.getWindow();
            if (dialogWindow == null) {
                return;
            }

            final WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // Anchored to the bottom and full width. A dim amount of 0 together with
            // FLAG_DIM_BEHIND leaves the screen behind it visibly undimmed.
            params.gravity = Gravity.BOTTOM;
            params.dimAmount = 0f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialogWindow.setAttributes(params);

            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

}
