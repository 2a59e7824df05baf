package jp.co.draratro.mc.musicpro.util;

import android.content.DialogInterface;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.WaitDialog;

/**
 * <h3>Class description</h3> <pre>
 * waiting dialog the singleton manager.
 *
 *   When using it, Please call the static instance acquisition method.
 * </pre>
 */
public final class WaitDialogManager {

    /** instance to be held */
    private static WaitDialogManager instance = null;

    /** dialog */
    private WaitDialog dialog = null;

    private static final int DELAY_MS = 500;

    /** ダイアログをキャンセル可能にするか */
    public boolean cancelable = true;
    private Runnable dismissTask;

    /**
     * constructor
     */
    private WaitDialogManager() {
        // Kept in a field so the same Runnable instance can be passed to removeCallbacks.
        dismissTask = this::dismissDialog;
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The reference is cleared even when the dialog was not showing, so the next show builds a
        // new dialog for the current activity.
        dialog = null;
    }

    /**
     * Instance acquisition
     *
     * @return instance a the singleton few
     */
    public static WaitDialogManager getInstance() {
        // There is no locking, so first-time calls must come from a single thread to share one
        // instance.
        if (instance == null) {
            instance = new WaitDialogManager();
        }
        return instance;
    }


    private void showDialog() {
        // Nothing is shown while DialogManager reports another dialog showing. An existing dialog
        // is reused, and a new one is created only when an activity exists.
        if (DialogManager.getInstance().isShowing()) {
            return;
        }

        if (dialog != null) {
            if (!dialog.isShowing()) {
                try {
                    dialog.setCancelable(cancelable);
                    dialog.show();
                } catch (Exception e) {
                    LogUtils.debug("Net wait dialog Loading exception:" + e);
                }
            }
        } else {
            // dialog creation
            if(AppUtils.getActivity() == null ) return;
            dialog = new WaitDialog(AppUtils.getActivity(), ResourceIds.Style.WaitDialogTheme);
            dialog.setCancelable(cancelable);
            try {
                dialog.show();
            } catch (Exception e) {
                LogUtils.debug("Net wait dialog Loading exception:" + e);
            }
        }
    }

    /**
     * Dismisses the dialog after DELAY_MS.
     */
    public void dismissDelayed() {
        try {
            // While the dialog is showing, show can cancel this pending dismissal.
            MainHandler.getInstance().postDelayed(dismissTask, DELAY_MS);
        } catch (IllegalStateException e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Dialog hide
     */
    public void dismiss() {
        dismissDialog();
    }

    /**
     * The listener applies only to the current dialog. It is lost once dismissDialog drops that
     * dialog.
     */
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }

    /**
     * Shows the dialog, or cancels a pending delayed dismissal if it is already showing.
     */
    public void show() {
        if (dialog != null && dialog.isShowing()) {
            MainHandler.getInstance().removeCallbacks(dismissTask);
        } else {
            // Showing is posted to the main handler, not done immediately.
            MainHandler.getInstance().post(()->this.showDialog());
        }
    }
}
