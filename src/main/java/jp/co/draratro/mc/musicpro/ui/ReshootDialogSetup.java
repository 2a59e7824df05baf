/*
 * When run, attaches a dismiss listener carrying startTime to the reshoot dialog's Dialog; if that
 * Dialog is not created yet, nothing is attached.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Dialog;

class ReshootDialogSetup implements Runnable {
    final VideoEditFragment fragment;
    final long startTime;

    ReshootDialogSetup(VideoEditFragment aFragment, long aStartTime) {
        fragment = aFragment;
        startTime = aStartTime;
    }

    @Override
    public void run() {
        Dialog dialog = VideoEditFragment.getReshootDialog(fragment).getDialog();
        if (dialog != null) {
            dialog.setOnDismissListener(new ReshootDismissListener(this));
        }
    }
}
