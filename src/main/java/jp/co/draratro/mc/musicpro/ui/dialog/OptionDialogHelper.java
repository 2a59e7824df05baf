/*
 * Lets the user pick the microphone setting from a single-choice list that starts at the stored
 * index. On OK it saves the new index, notifies the caller and logs the change through
 * TaskExecutor. The dialog built by the latest show call is kept in a field, so dismissDialog and
 * isDialogShowing act on it. Before the first show, dismissDialog does nothing and isDialogShowing
 * reports false.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.view.View;

import androidx.fragment.app.Fragment;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class OptionDialogHelper {
    private DialogNormal dialogHelper;

    private static void applyOption(int i) {
        AnalyticsEvents.logMicPriorityChanged(i);
    }

    private static boolean onPositiveClick(PreferenceStore preferenceStore, ActionCallback callback, DialogNormal dialog, View view) {
        preferenceStore.setMicSettings(dialog.getSelectedIndex());
        if (callback != null)
            callback.onSettingChanged();

        // Inverts the index into the logged value: index 0 logs 1, and any other index, for
        // example 2, logs 0.
        int mode = (dialog.getSelectedIndex() == 0 ? 1 : 0);
        TaskExecutor.getInstance().execute(() -> {
            applyOption(mode);
        });
        return false;
    }

    public void dismissDialog() {
        if (dialogHelper != null) {
            dialogHelper.dismiss();
        }
    }

    public boolean isDialogShowing() {
        if (dialogHelper != null) {
            return dialogHelper.isShowing();
        }
        return false;
    }

    public void show(Fragment fragment, ActionCallback callback) {
        PreferenceStore preferenceStore = new PreferenceStore(fragment.getContext());

        int selectedIndex = preferenceStore.getMicSettings();
        dialogHelper = new DialogNormal<>();
        // The note message is added only when AppUtils.isNotMusicProExclusive() is true; the
        // title, list and buttons are set either way.
        if (AppUtils.isNotMusicProExclusive()) {
            dialogHelper.setMessage(R.string.mic_setting_note);
        }
        dialogHelper.setTitle(R.string.mic_setting_title)
                .setSingleChoice(R.array.mic_setting_options, selectedIndex, null, null)
                .setOkButton(null, (dialog, view) -> {
                    return onPositiveClick(preferenceStore, callback, dialog, view);
                })
                .setCancelButton(null)
                .showWithFragment(fragment);
    }

    public interface ActionCallback
    {
        void onSettingChanged();
    }
}
