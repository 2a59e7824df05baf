/*
 * Handles the OK button of the modal mail-delivery dialog by sending the checkbox state to the
 * server and closing the dialog once that request succeeds. While the request runs, it holds a
 * wait dialog that cannot be cancelled.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.WaitDialogManager;

class DialogOkClickListener implements View.OnClickListener {
    final Activity activity;
    final Dialog dialog;

    DialogOkClickListener(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        // When offline, nothing is sent, and pressing the error dialog's positive button closes
        // the delivery dialog without saving.
        if (NetworkUtils.isOffline(activity)) {
            NetworkUtils.showNetworkErrorDialog(activity, new SimpleDialog.SimpleDialogListener() {
                @Override
                public void onPositive() {
                    dialog.dismiss();
                }

                @Override
                public void onNegative() {
                }
            }, true);
            return;
        }
        // The wait dialog is made non-cancelable so the user cannot leave while the request is
        // still open; both callbacks make it cancelable again before dismissing it.
        WaitDialogManager.getInstance().cancelable = false;
        WaitDialogManager.getInstance().show();
        MailDeliveryController.ResultCallback callback = new MailDeliveryController.ResultCallback() {
            @Override
            public void onAgreementResult(boolean agree) {
                MailDeliveryController.setMailAgreed(agree);
                WaitDialogManager.getInstance().cancelable = true;
                WaitDialogManager.getInstance().dismissDelayed();
                // Stores the checkbox state at callback time under the current account's
                // preference key.
                MailDeliveryController.saveAgreement(MailDeliveryController.getMailCheckBox().isChecked());
                dialog.dismiss();
            }

            @Override
            public void onFailure() {
                // On failure, the box is unchecked; the delivery dialog stays open until the error
                // dialog's positive button is pressed.
                MailDeliveryController.getMailCheckBox().setChecked(false);
                WaitDialogManager.getInstance().cancelable = true;
                WaitDialogManager.getInstance().dismissDelayed();
                SimpleDialog simpleDialog = new SimpleDialog(SimpleDialog.SimpleDialogType.SIMPLE_ERROR, false, new SimpleDialog.SimpleDialogListener() {
                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative() {
                    }
                }, activity);
                BaseActivity.showCommonDialog(activity, simpleDialog, "mail_error_dialog");
            }
        };
        // The dialog binds no checked-change listener, so the checkbox value is sent here on every
        // OK press, whether or not the user touched it.
        MailDeliveryController.sendAgreement(true, MailDeliveryController.getMailCheckBox().isChecked(), callback);
    }
}
