/*
 * A plain Dialog that shows the message_hoas_not_allow_dialog layout with only a close button, no
 * title and a transparent background. Its width is taken from a dimension resource but capped at
 * the screen width, and a touch outside does not cancel it. The show method first marks the window
 * not focusable, hides the navigation bar once the dialog is shown, and then allows focus again.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class FixedWidthDialog extends Dialog {

    public FixedWidthDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before setContentView, which is why the title is removed at
        // the start.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.message_hoas_not_allow_dialog, null);

        root.findViewById(R.id.message_hoas_not_allow_close_button).setOnClickListener(this::onCloseClicked);

        setContentView(root);

        Window window=getWindow();

        int dialogWidth = AppUtils.getResources().getDimensionPixelSize(R.dimen.message_hoas_not_allow_dialog_wide);
        int deviceWidth = AppUtils.getResources().getDisplayMetrics().widthPixels;

        // For example, a 600px dimension on a 480px-wide screen yields a 480px-wide window, while
        // the height wraps the content.
        window.setLayout((dialogWidth > deviceWidth) ? deviceWidth : dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(false);
    }
    @Override
    public void show() {
        // Set the dialog to not focusable.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        // Hide the navigation bar while the dialog is shown.
        getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.navigationBars()) ;

        // Set the dialog to focusable again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void onCloseClicked(View v) {
        dismiss();
    }
}
