/*
 * Shows the microphone warning under a fixed tag and keeps its two buttons apart: the OK button
 * only records the "do not show again" choice, and only when the box is checked. The button
 * labelled with the warning action runs the caller's callback.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.view.View;

import androidx.fragment.app.Fragment;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;

public class ConfirmDialogHelper
{
    /**
     * A null callback is allowed; the click then has no further effect.
     */
    private static boolean onConfirmClick(ConfirmCallback callback, DialogNormal dialog, View view) {
        if (callback != null)
            callback.onConfirmed();
        return false;
    }

    /**
     * When the box is unticked, an OK click changes nothing stored.
     */
    private static boolean onRememberChecked(Fragment fragment, DialogNormal dialog, View view) {
        if (dialog.isChecked()) {
            PreferenceStore preferenceStore = new PreferenceStore(fragment.getContext());
            preferenceStore.setMicWarningDoNotShow(true);
        }
        return false;
    }

    public void show(Fragment fragment, ConfirmCallback callback) {
        new DialogNormal<>()
                .setMessage(R.string.mic_warning_message)
                .setCheckText(R.string.do_not_show_again)
                .setOkButton(null, (dialog, view) -> onRememberChecked(fragment, dialog, view))
                .setCancelButton(R.string.mic_warning_action, (dialog, view) -> onConfirmClick(callback, dialog, view))
                .showOnce(fragment, ConfirmDialogHelper.class.getSimpleName());
    }

    public interface ConfirmCallback
    {
        void onConfirmed();
    }
}
