package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The wait dialog that WaitDialogManager shows while a network request runs: an untitled dialog
 * holding a spinning progress indicator.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
    }
}
