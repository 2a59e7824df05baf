/*
 * A lazily created singleton that holds at most one dialog, built with the current activity and
 * the dialog theme. When a dialog exists, isShowing reports its live state. Otherwise it reports
 * the flag set through setShowRequested, which lets callers mark a pending show. Each call to show
 * builds a new dialog and overwrites the held reference.
 */
package jp.co.draratro.mc.musicpro.util;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.FixedWidthDialog;

public final class DialogManager {
    private static DialogManager instance;

    private FixedWidthDialog dialog;

    private boolean showRequested;

    private DialogManager() {
    }

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Clearing the reference makes isShowing fall back to the showRequested flag.
        dialog = null;
    }

    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return showRequested;
    }

    public void setShowRequested(boolean requested) {
        showRequested = requested;
    }

    /**
     * Creates and shows the dialog.
     */
    public void show() {
        dialog = new FixedWidthDialog(AppUtils.getActivity(), ResourceIds.Style.DialogTheme);
        dialog.show();
    }
}
