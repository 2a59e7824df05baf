/*
 * Hosts the project list fragment and, on creation, runs a chain of start-up dialogs. A rate-app
 * dialog opens when a new-version flag is set. After that comes either a version switch notice,
 * whose OK button continues the chain, or, when online, a mail delivery dialog followed by the
 * questionnaire, or the questionnaire alone. Back presses pass through a fixed priority: overlay
 * fragments, a pending mail submission, backup screens and the menu, before the list's selection
 * mode and finishing. The static isForeground flag tracks the screen between resume and stop, and
 * onNewIntent can ask the list to open the new-project dialog when the activity is reused.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.RateAppDialog;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.SoundFileExecutor;
import jp.co.draratro.mc.musicpro.util.questionnaire.QuestionnaireManager;
import jp.co.draratro.mc.musicpro.util.questionnaire.QuestionnaireView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectManagerActivity extends BaseActivity {
    private static final String TAG = ProjectManagerActivity.class.getName();

    /**
     * Assigned in initialize. It must be set before showMainFragment and onNewIntent use it.
     */
    private ProjectManagerFragment mainFragment;

    /**
     * Wall-clock time of the latest onResume.
     */
    private long lastResumeTime = 0;
    /**
     * Set once the mail delivery dialog is scheduled, so the questionnaire is not also shown
     * directly. After that, only the dialog's follow-up callback shows it.
     */
    private boolean mailDeliveryShown = false;

    /**
     * Static, so all instances share it. It is set true in initialize() and onResume(), and false
     * in onStop().
     */
    public static boolean isForeground = true;

    /**
     * Boolean intent extra read in onNewIntent; when absent it counts as false.
     */
    public static final String EXTRA_AUTO_OPEN_CREATE = "auto_open_create";

    /**
     * NEW_TASK with CLEAR_TASK clears the existing task and makes this activity the root of a new
     * one. Nothing happens when there is no current activity.
     */
    public static void launch() {
        Activity activity = AppUtils.getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, ProjectManagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    @Override
    public int getLayoutResId() {
        return ResourceIds.Mipmap.activityProjectManager;
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // initialize must run first because it sets mainFragment, which showMainFragment then
        // adds.
        initialize();
        showMainFragment();
        BillingStatusManager.requestPaymentStatus(true);
    }

    private void initialize() {
        isForeground = true;
        BackupUiHelper.resetSelectionA();

        PreferenceStore store = new PreferenceStore(this);
        // The flag is cleared right after the dialog is shown, so the dialog appears once each
        // time the flag is set.
        if (store.isNewVersionShowNeeded()) {
            RateAppDialog myDialogFragment = new RateAppDialog();
            myDialogFragment.show(getSupportFragmentManager(), RateAppDialog.TAG);
            store.setNewVersionShowNeeded(false);
        }

        // Uses the same class-name tag as showMainFragment, so a fragment restored after
        // recreation is reused instead of duplicated.
        mainFragment = (ProjectManagerFragment) getSupportFragmentManager().findFragmentByTag(ProjectManagerFragment.class.getName());
        if (mainFragment == null) {
            mainFragment = ProjectManagerFragment.newInstance();
        }
        // When that app is installed, the version switch notice goes first, and its button starts
        // the delivery/questionnaire chain in onVersionSwitchNoticeOk. Otherwise the chain starts
        // here. Offline, neither runs.
        if (AppUtils.isMusicProInstalled()) {
            showVersionSwitchNotice();
        } else if (!NetworkUtils.isOffline(AppUtils.getAppContext())) {
            // With a pending delivery notice, the questionnaire follows that dialog
            if (SettingsPreferences.getInstance(AppUtils.getAppContext()).isEmailDeliveryStatusSuccess()) {
                // The questionnaire is passed as the follow-up so that it runs after the delivery
                // dialog. The success flag is cleared at once, so the dialog appears once per
                // success.
                mailDeliveryShown = true;
                MailDeliveryController.showDeliveryDialogDeferred(this, this::showQuestionnaire);
                SettingsPreferences.getInstance(AppUtils.getAppContext()).setEmailDeliveryStatusSuccess(false);
            }
            if (!mailDeliveryShown) {
                showQuestionnaire();
            }
        }
    }

    /**
     * Replaces whatever fills the container and records the transaction on the back stack.
     */
    private void showMainFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ResourceIds.Layout2.fragmentContainer, mainFragment, ProjectManagerFragment.class.getName())
                .addToBackStack(null)
                .commit();
    }


    /**
     * Reads the id from the first element of the config's "status" array. A null config shows
     * nothing. A missing key or an empty array throws JSONException, which marks the questionnaire
     * menu as "notNeed".
     */
    private void showQuestionnaire() {
        try {
            JSONObject questionnaireJSONObject = MusicProApp.getAppConfig();
            LogUtils.debugWithTag(TAG, "questionnaire JSONObject: " + questionnaireJSONObject);
            if (questionnaireJSONObject != null) {
                String questionnaireId = questionnaireJSONObject.getJSONArray("status")
                        .getJSONObject(0)
                        .getString("questionnaireId");
                QuestionnaireView questionnaireView = new QuestionnaireView();
                // Expired entrances are cleared before the new id is checked.
                questionnaireView.clearExpiredEntrance();
                questionnaireView.checkAndShowEntrance(questionnaireId,
                        questionnaireJSONObject, mainFragment);
            }
        } catch (JSONException e) {
            LogUtils.errorWithTag(TAG, "questionnaire JSONException e: " + e);
            PreferenceStore.putString(QuestionnaireManager.MENU_KEY, "notNeed");
        }
    }

    private void showVersionSwitchNotice() {
        // When the user chose not to see this again, the method returns here, and the delivery and
        // questionnaire chain that onVersionSwitchNoticeOk starts does not run.
        if (SettingsPreferences.getInstance(this).isVersionSwitchNotificationDialogDoNotShow())
            return;

        final String message = AppUtils.getFormattedString(ResourceIds.String.versionSwitchNotice) + "\n\n" +
                AppUtils.getFormattedString(ResourceIds.String.versionSwitchDetail) + "\n\n" +
                AppUtils.getFormattedString(ResourceIds.String.versionSwitchHint);

        // The default check text adds the do-not-show checkbox that onVersionSwitchNoticeOk reads.
        final DialogNormal<?> myDialog = new DialogNormal<>().setMessage(message)
                .setDefaultCheckText()
                .setOkButton(this::onVersionSwitchNoticeOk);

        myDialog.show();
    }

    /**
     * Repeats initialize's online branch once the notice is dismissed. The false result is
     * returned to DialogNormal.
     */
    private boolean onVersionSwitchNoticeOk(DialogNormal<?> dialog, View v) {
        if (dialog.isChecked()) {
            SettingsPreferences.getInstance(this).setVersionSwitchNotificationDialogDoNotShow(true);
        }
        if (!NetworkUtils.isOffline(AppUtils.getAppContext())) {
            if (SettingsPreferences.getInstance(AppUtils.getAppContext()).isEmailDeliveryStatusSuccess()) {
                mailDeliveryShown = true;
                MailDeliveryController.showDeliveryDialogDeferred(this, this::showQuestionnaire);
                SettingsPreferences.getInstance(AppUtils.getAppContext()).setEmailDeliveryStatusSuccess(false);
            }
            if (!mailDeliveryShown) {
                showQuestionnaire();
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super consumes the event before any view gets it, so
        // while the menu is visible no touch reaches the window's views.
        if (MenuViewController.isMenuVisible()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Checks run in priority order, and the first handler that acts ends the back press.
        Fragment f = getSupportFragmentManager().findFragmentById(ResourceIds.Layout2.fragmentContainer);
        if (f instanceof UsageTipsFragment) {
            ((UsageTipsFragment) f).dismiss();
            return;
        }
        if (f instanceof QuestionnaireFragment) {
            ((QuestionnaireFragment) f).closeFragment();
            return;
        }
        if (f instanceof UsageTipsFragment2) {
            ((UsageTipsFragment2) f).closePage();
            return;
        }
        // A true result means the pending mail submission handled this back press.
        if (MailDeliveryController.trySubmitPending(this)) return;
        if (f instanceof BackupRestoreFragment) {
            ((BackupRestoreFragment) f).dismissSelf();
            return;
        }
        if (f instanceof BackupSelectFragment) {
            BackupSelectFragment backupFragment = (BackupSelectFragment) f;
            backupFragment.navigateBack();
            return;
        }
        if (MenuViewController.closeMenu(findViewById(ResourceIds.Layout2.menuRoot), getSupportFragmentManager())) return;
        if (f instanceof ProjectManagerFragment) {
            ProjectManagerFragment pmf = (ProjectManagerFragment) f;
            // In selection mode, the first back press only clears the selection.
            if (pmf.isSelectionMode()) {
                pmf.clearSelectionState();
                return;
            }
            // finish() does not return, so super.onBackPressed() still runs after it.
            finish();
        }

        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean autoOpenCreate = intent.getBooleanExtra(EXTRA_AUTO_OPEN_CREATE, false);
        // The new project dialog opens only when the main list is visible and the intent's extra is
        // true.
        if (mainFragment.isVisible() && autoOpenCreate) {
            mainFragment.requestNewProjectDialog(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared sound file executor is cleared on every resume.
        SoundFileExecutor.getInstance().clear();
        lastResumeTime = System.currentTimeMillis();
        isForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared in onStop, not onPause, so a partly covered screen still counts as foreground.
        isForeground = false;
    }
}
