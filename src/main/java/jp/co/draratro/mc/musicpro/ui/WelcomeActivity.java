/*
 * Runs the launch sequence: an app-update check and a splash fragment, then onboarding screens
 * chosen from stored state, and finally ProjectManagerActivity, after which this activity
 * finishes. Each onboarding fragment reports back through onSelected with a Step, which removes
 * that fragment and picks the next stage: update notes, welcome tutorial, notice page, license
 * page or confirm dialog, privacy policy, and the permission request. handleSplashFlow needs two
 * calls: the first only sets splashReady, the second chooses the path, so the update-check
 * callback and a WELCOME step may arrive in either order. Alongside this it requests questionnaire
 * config, logs the license agreement, starts background purchase consumption and reacts to the
 * view model's observed item.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.ProjectManifest;
import jp.co.draratro.mc.musicpro.databinding.ScoreFrameBinding;
import jp.co.draratro.mc.musicpro.idd.AgreementLogSender;
import jp.co.draratro.mc.musicpro.idd.AlarmScheduler;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.idd.IddUpdateService;
import jp.co.draratro.mc.musicpro.idd.MonthlyUsageRecord;
import jp.co.draratro.mc.musicpro.service.HighQualityServiceManager;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MainViewModel;
import jp.co.draratro.mc.musicpro.util.AppUpdateHelper;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.DateUtil;
import jp.co.draratro.mc.musicpro.util.JsonAssetLoader;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.NotificationHelper;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.questionnaire.LanguageCodes;
import jp.co.draratro.mc.musicpro.util.questionnaire.QuestionnaireManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Welcome activity for application launch.
 */
public class WelcomeActivity extends BaseViewModelActivity<ScoreFrameBinding, MainViewModel> implements BaseViewModelActivity.ResultCallback {

    /**
     * Tells onSelected which onboarding screen finished; each value leads to a different next
     * stage there.
     */
    public enum Step {
        PROTOCOL,
        WELCOME,
        INSTRUCTION,
        UPDATE,
        PRIVACY
    }

    /**
     * When setRequestCode stores this value, onRestart checks permissions again and either
     * finishes or opens the project manager.
     */
    public static final int RESTART_REQUEST_CODE = 1001;
    private UpdateTutorialFragment updateFragment;
    private WelcomeTutorialFragment welcomeFragment;
    private RateAppFragment noticeFragment;
    private ProtocolFragment licenseFragment;
    private SplashVideoFragment splashFragment;
    private PrivacyPolicyFragment introFragment;
    private int requestCode;
    /**
     * Set in handleSplashFlow from the cached judgment or from detectUsCountry; it also chooses
     * the license page's limited mode.
     */
    private boolean isUs;
    /**
     * Questionnaire responses that arrive later than this many milliseconds after their callback
     * was created are ignored.
     */
    private static long splashTimeoutMs = 5000L;
    /**
     * Starts false; the first handleSplashFlow call only sets it to true, and the second call runs
     * the screen selection.
     */
    private AtomicReference<Boolean> splashReady = new AtomicReference<>(false);
    private PurchaseManager billingManager;
    private AppUpdateHelper appUpdateHelper;

    /**
     * Timing starts when this object is constructed, which requestQuestionnaire does in the same
     * statement that sends the request.
     */
    private static class QuestionnaireCallback implements AwsApiClient.ApiCallback {
        long requestStartTime = System.currentTimeMillis();

        public QuestionnaireCallback() {
        }

        @Override
        public void onResponse(JSONObject result) {
            LogUtils.info("questionnaire getQuestionnaireIdAndVer " + result.toString());
            // return if request longer than N second
            if (System.currentTimeMillis() - requestStartTime > splashTimeoutMs) {
                LogUtils.info("questionnaire return if request longer than 5s");
                return;
            }
            // Any exception from setAppConfig is caught, and the questionnaire menu falls back to
            // the notNeed setting instead of the callback failing.
            try {
                MusicProApp.setAppConfig(result);
            } catch (Exception e) {
                LogUtils.error("questionnaire onRequestCompleted E " + e.toString());
                PreferenceStore.putString(QuestionnaireManager.MENU_KEY, "notNeed");
            }
        }
    }

    /**
     * Last stage before the project manager: outside vendor platforms, a privacy policy that has
     * not been shown comes first; otherwise permissions are requested and the project manager
     * opens once they are granted.
     */
    private void proceedToWelcome(String pageLabelLast, long startTime) {
        if (!AppUtils.isVendorPlatform()
                && !SettingsPreferences.getInstance(this).hasShowPrivacyPolicy()) {
            showIntroFragment();
        } else {
            openProjectManagerLater(pageLabelLast, startTime);
        }
    }

    /**
     * Leaves notifications in place while the high-quality service is recovering; on any other
     * launch all of them are cleared.
     */
    private void cancelNotificationsUnlessRecovering() {
        if (!HighQualityServiceManager.isRecovering()) {
            NotificationHelper.cancelAllNotifications();
        }
    }

    /**
     * Button handler for the confirm dialog; it hands false back to CommonDialogs whatever the
     * checkbox state.
     */
    private boolean onLicenseDialogAccepted(String pageLabelLast, long startTime,
                                            DialogNormal dialog, View v) {
        proceedToWelcomeAfterLicense(pageLabelLast, startTime, dialog );
        return false;
    }

    /**
     * The checkbox state becomes the crash-report setting, then the project manager opens
     * directly, without the permission request that openProjectManagerLater makes.
     */
    private void proceedToWelcomeAfterLicense(String pageLabelLast, long startTime,
                                             DialogNormal dialog) {
        boolean agreeLicense = dialog.isChecked();
        viewModel.setCrashReportEnabled(WelcomeActivity.this, agreeLicense);
        openProjectManager(pageLabelLast, startTime);
    }

    /**
     * Three outcomes: the license page if the protocol was never shown, the confirm dialog if it
     * was shown but the setting is off, and otherwise proceedToWelcome.
     */
    private void proceedToLicenseCheck(String pageLabelLast, long startTime) {
        if (!viewModel.hasShownProtocol(WelcomeActivity.this)) {
            // record screen change
            AnalyticsEvents.logScreenChanged(pageLabelLast,
                            "license_page",
                                    System.currentTimeMillis() - startTime);
            showLicenseFragment();
        } else {
            if (!viewModel.isSettingOn(WelcomeActivity.this)) {
                CommonDialogs.showConfirmDialog(
                        (dialog, view) ->
                                onLicenseDialogAccepted(pageLabelLast, startTime, dialog, view));
            } else {
                proceedToWelcome(pageLabelLast, startTime);
            }
        }
    }

    private void handleSplashFlow(String pageLabelLast, long startTime) {
        if (splashReady.get()) {
            showFragment(splashFragment);

            // The judgment is cached as the string true or false; an empty value means none is
            // stored yet, so detectUsCountry runs and may store one.
            String usJudgmentInfo =
                    PreferenceStore.getString("USJudgmentInformation", "");
            if (TextUtils.isEmpty(usJudgmentInfo)) {
                isUs = detectUsCountry();
            } else {
                isUs = usJudgmentInfo.equals("true");
            }
            LogUtils.debug("us judgment info: isUs = " + isUs);

            // The manifest is chosen by region and may be null, and each comparison below checks
            // for null before reading its version.
            ProjectManifest updateManifest = JsonAssetLoader.loadUpdateData(isUs);
            // US launches always end here on the notice page or an update screen, and never reach
            // the welcome tutorial or license check directly from this method.
            if (isUs) {
                // With a stored shown version of 0, the notice page is shown instead of update
                // notes.
                if (viewModel.getShownVersion(this) == 0) {
                    // record screen changed
                    AnalyticsEvents.logScreenChanged(pageLabelLast, "notice_page",
                            System.currentTimeMillis() - startTime);

                    showNoticeFragment();
                } else if (updateManifest != null
                        && updateManifest.getProfileVersion() > viewModel.getShownVersion(this)) {
                    // Shown versions of 7 or below are reset before the update screen; the non-US
                    // branch applies the same rule.
                    if (viewModel.getShownVersion(this) <= 7) {
                        viewModel.resetShownVersion();
                    }
                    // record screen changed
                    AnalyticsEvents.logScreenChanged("splash", "update_page_1",
                            System.currentTimeMillis() - startTime);
                    updateFragment = new UpdateTutorialFragment();
                    updateFragment.setArguments(UpdateTutorialFragment.newArguments(true, isUs));
                    replaceFragment(updateFragment);
                } else {
                    // record screen changed
                    AnalyticsEvents.logScreenChanged("splash", "update_page_1",
                            System.currentTimeMillis() - startTime);
                    updateFragment = new UpdateTutorialFragment();
                    updateFragment.setNoticeFile("update_notice_us.json");
                    updateFragment.setArguments(UpdateTutorialFragment.newArguments(true, isUs));
                    replaceFragment(updateFragment);
                }
                return;
            }

            // The tutorial path saves the manifest version as shown, so later launches compare
            // against it and skip update notes for that same version.
            if (viewModel.isInstructionNeeded(WelcomeActivity.this)) {
                // record screen changed
                AnalyticsEvents.logScreenChanged(pageLabelLast,
                        "welcome_1", System.currentTimeMillis() - startTime);
                showWelcomeFragment();
                // save shown update version
                if (updateManifest != null) {
                    viewModel.saveShownVersion(this, updateManifest.getProfileVersion());
                }
            } else {
                if (updateManifest != null
                        && updateManifest.getProfileVersion() > viewModel.getShownVersion(WelcomeActivity.this)) {
                    if (viewModel.getShownVersion(this) <= 7) {
                        viewModel.resetShownVersion();
                    }
                    // The version is read again after the possible reset; if it is still 7 or more
                    // and high quality is hidden, the update screen is skipped for the license
                    // check.
                    if (viewModel.getShownVersion(this) >= 7
                            && MusicProApp.isHighQualityHidden()) {
                        proceedToLicenseCheck(pageLabelLast, startTime);
                        return;
                    }
                    // record screen changed
                    AnalyticsEvents.logScreenChanged("splash", "update_page_1",
                            System.currentTimeMillis() - startTime);
                    updateFragment = new UpdateTutorialFragment();
                    updateFragment.setArguments(UpdateTutorialFragment.newArguments(true, isUs));
                    replaceFragment(updateFragment);
                } else {
                    proceedToLicenseCheck(pageLabelLast, startTime);
                }
            }

        } else {
            // The first call only records readiness; screen selection waits for the next call.
            splashReady.set(true);
        }
    }

    /**
     * Removes the given fragment in its own transaction; callers use it to drop the screen that
     * has just finished.
     */
    private void showFragment(Fragment f) {
        getSupportFragmentManager().beginTransaction().remove(f).commit();
    }

    /**
     * Every screen goes into the one container and is added to the back stack.
     */
    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Created first, from setupListeners; its getStartTime is the time base for the later
     * screen-change logs.
     */
    private void showProtocolFragment() {
        splashFragment = new SplashVideoFragment();
        replaceFragment(splashFragment);
    }

    private void showIntroFragment() {
        introFragment = new PrivacyPolicyFragment(PrivacyPolicyFragment.PolicyMode.WELCOME);
        replaceFragment(introFragment);
    }

    /**
     * Limited mode follows isUs, so it relies on handleSplashFlow having set isUs earlier.
     */
    private void showLicenseFragment() {
        licenseFragment = new ProtocolFragment();
        licenseFragment.setLimitedMode(isUs);
        replaceFragment(licenseFragment);
    }

    private void showWelcomeFragment() {
        welcomeFragment = new WelcomeTutorialFragment();
        replaceFragment(welcomeFragment);
    }

    private void showNoticeFragment() {
        noticeFragment = new RateAppFragment();
        replaceFragment(noticeFragment);
    }

    /**
     * Skipped when the questionnaire is hidden in settings or the device is offline; the body
     * carries only the language, and after a JSONException it is sent without it.
     */
    private void requestQuestionnaire() {
        SettingsPreferences pref = SettingsPreferences.getInstance(AppUtils.getAppContext());
        if (pref.isQuestionnaireHidden()) {
            return;
        }
        if (NetworkUtils.isOffline(this)) {
            LogUtils.info("questionnaire getQuestionnaireIdAndVer but no internet ");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            String language = LanguageCodes.getLanguageCode(this);
            params.put("lang", language);
        } catch (JSONException e) {
            LogUtils.error("getQuestionnaireIdAndVer JSONException: " + e);
        }
        LogUtils.debug("questionnaire requestApiSync body: " + params.toString());
        AwsApiClient.requestApiAsync("api/v1/server/info/questionnaire",
                params, new QuestionnaireCallback());
    }

    /**
     * Called for each value the observed item emits; the record itself is not read, and the alarm
     * and service start are skipped when the monthly state equals 1.
     */
    private static void startIddUpdate(MonthlyUsageRecord monthlyUsageRecord) {
        if (DateUtil.getMonthlyState() != 1) {
            AlarmScheduler.scheduleMonthlyAlarm(AppUtils.getAppContext());
            Intent service = new Intent();
            IddUpdateService.start(AppUtils.getAppContext(), service);
        }
    }

    private void openProjectManagerLater(String pageLabelLast, long startTime) {
        // Only the granted case is handled here, and that is the only case that opens the project
        // manager.
        requestRequiredPermissions(new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                openProjectManager(pageLabelLast, startTime);
            }
        });
    }

    /**
     * The landing label for the screen-change log follows the saved project list type, audio or
     * video; the activity then finishes so Back does not return to onboarding.
     */
    private void openProjectManager(String pageLabelLast, long startTime) {
        boolean isAudioListInit = ContentPreferences
                .getInstance(AppUtils.getAppContext()).getCurrentProjectListType() == ProjectManagerFragment.TYPE_AUDIO;
        String label = isAudioListInit? "audio_list_page": "video_list_page";
        // record screen changed
        AnalyticsEvents.logScreenChanged(pageLabelLast, label,
                System.currentTimeMillis() - startTime);
        Intent intent = new Intent(this, ProjectManagerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true and writes true under USJudgmentInformation when the view model has content or
     * HasExecuteStudioTuning is the string true; otherwise it returns false and writes nothing.
     */
    private boolean checkStudioTuning() {
        if (viewModel.getHasContent()) {
            LogUtils.debug("us judgment info: hasStudioTuningTrack = "
                    + viewModel.getHasContent());
            PreferenceStore.putString("USJudgmentInformation", String.valueOf(true));
            return true;
        } else {
            String hasExecuteStudioTuning =
                    PreferenceStore.getString("HasExecuteStudioTuning", "");
            if ("true".equals(hasExecuteStudioTuning)) {
                LogUtils.debug("us judgment info: hasExecuteStudioTuning = true");
                PreferenceStore.putString("USJudgmentInformation", String.valueOf(true));
                return true;
            } else {
                LogUtils.debug("us judgment info: hasExecuteStudioTuning = false");
                return false;
            }
        }
    }

    /**
     * Builds that are not exclusive check studio-tuning state first and return false when it
     * holds. Otherwise the network country code decides: it is compared to us ignoring case and
     * cached as true or false, while an empty code returns false without caching, so the check
     * runs again on the next launch.
     */
    private boolean detectUsCountry() {
        if (!AppUtils.isMusicProExclusive()) {
            if (checkStudioTuning()) {
                return false;
            }
        }

        TelephonyManager manager =
                (TelephonyManager) AppUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = manager.getNetworkCountryIso();
        if (!TextUtils.isEmpty(countryCode)) {
            boolean networkIsUs = countryCode.equalsIgnoreCase("us");
            LogUtils.debug("us judgment info: countrycode = " + countryCode);
            LogUtils.debug("us judgment info: networkIsUs = " + networkIsUs);
            PreferenceStore.putString("USJudgmentInformation", String.valueOf(networkIsUs));
            return networkIsUs;
        }
        return false;
    }

    private static void reportStep(int step) {
        AnalyticsEvents.logForcedUpdate(step);
    }

    private void startSplashFlow() {
        handleSplashFlow("splash", splashFragment.getStartTime());
    }

    /**
     * Reporting runs on TaskExecutor so that onActivityResult, which may have just called finish,
     * does not wait for analytics.
     */
    private static void reportResultAsync(final int step) {
        TaskExecutor.getInstance().execute(() -> {
            reportStep(step);
        });
    }

    private void logAgreement() {
        new AgreementLogSender().sendAsync(new AgreementLogCallback(this));
    }

    /**
     * The purchase callbacks only log; the call that matters is startConsumeInBackground, and
     * onDestroy releases the manager.
     */
    private void initBilling() {
        billingManager = new PurchaseManager(this, new PurchaseManager.PurchaseCallback() {
            @Override
            public void onStart() {
                LogUtils.debug("updateDataCharge onPurchaseStarted");
            }

            @Override
            public void onError(int resultCode) {
                LogUtils.debug("updateDataCharge onPurchaseErrorOccurred");
            }

            @Override
            public void onEnd() {
                LogUtils.debug("updateDataCharge onPurchaseRequested");
            }

            @Override
            public void onSuccess() {
                LogUtils.debug("updateDataCharge onPurchaseFinished");
            }

            @Override
            public void onCanceled() {
                LogUtils.debug("updateDataCharge onPurchaseCanceled");
            }
        });
        billingManager.startConsumeInBackground();
    }

    private void runStartupTasks() {
        ThreadHelper.executeBackground(() -> logAgreement());
    }

    @Override
    public void onActivityResult(int requestId, int resultId, Intent data) {
        super.onActivityResult(requestId, resultId, data);
        // Only request 100 is handled. RESULT_FIRST_USER continues onboarding through
        // handleSplashFlow, which acts only if splashReady is already set, while cancel and OK
        // both close the activity. Each outcome reports its own step number off the main thread.
        if (requestId == 100) {
            // android.app.Activity.RESULT_CANCELED == 0
            if (resultId == RESULT_CANCELED) {
                finish();
                reportResultAsync(1);
            } else if (resultId == RESULT_FIRST_USER) {
                handleSplashFlow("splash", splashFragment.getStartTime());
                reportResultAsync(2);
            } else if (resultId == android.app.Activity.RESULT_OK) {
                finish();
                reportResultAsync(3);
            }
        }
    }

    @Override
    public int getVariableId() {
        return 12;
    }

    @Override
    public MainViewModel createViewModel() {
        return ViewModelFactory.getInstance(getApplication()).create(MainViewModel.class);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.main_activity;
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        Window appWindow = getWindow();
        appWindow.setBackgroundDrawableResource(R.color.Card_color_ce5a14);
        // Clears notifications during content setup, before any onboarding screen exists.
        cancelNotificationsUnlessRecovering();
    }

    @Override
    public void setupListeners() {
        // The splash must exist before the update check, because startSplashFlow reads its start
        // time.
        showProtocolFragment();
        viewModel.refreshHasContent();
        appUpdateHelper = new AppUpdateHelper();
        // The update helper's callback supplies one of the two handleSplashFlow calls the splash
        // flow waits for.
        appUpdateHelper.setCallback(this::startSplashFlow);
        appUpdateHelper.checkForUpdate(this);
    }

    @Override
    public void setupObservers() {
        requestQuestionnaire();
        viewModel.loadCurrentItemInBackground();
        // asynchronously log license agreement
        runStartupTasks();

        initBilling();
    }

    @Override
    public void setupViews() {
        // Each value emitted by observedItem is handed to startIddUpdate.
        viewModel.observedItem.observe(this, WelcomeActivity::startIddUpdate);
    }

    /**
     * Each step removes the fragment that finished (the welcome and update fragments only if they
     * were created) and moves on: PROTOCOL to privacy or permissions, WELCOME back into splash
     * selection, INSTRUCTION and UPDATE to the license check, PRIVACY to permissions.
     */
    @Override
    public void onSelected(Step step, String lastLabelPage, long startTime) {
        switch (step) {
            case PROTOCOL:
                showFragment(licenseFragment);
                proceedToWelcome(lastLabelPage, startTime);
                break;
            case WELCOME:
                handleSplashFlow(lastLabelPage, startTime);
                break;
            case INSTRUCTION:
                if (welcomeFragment != null) {
                    showFragment(welcomeFragment);
                }
                proceedToLicenseCheck(lastLabelPage, startTime);
                break;
            case UPDATE:
                if (updateFragment != null) {
                    showFragment(updateFragment);
                }
                proceedToLicenseCheck(lastLabelPage, startTime);
                break;
            case PRIVACY:
                showFragment(introFragment);
                openProjectManagerLater(lastLabelPage, startTime);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The tutorial fragments get the first chance to use Back; if neither uses it, the
        // activity finishes instead of popping the back stack.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (fragment instanceof WelcomeTutorialFragment &&
                ((WelcomeTutorialFragment) fragment).handleBackPress(false)) {
            return;
        }
        if (fragment instanceof UpdateTutorialFragment &&
                ((UpdateTutorialFragment) fragment).handleBack(false)) {
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guest users are sent to a hint screen and this activity finishes, after the base setup
        // in super.onCreate has already run.
        if (MusicProApp.isGuestUser) {
            Intent hintIntent = new Intent(this, PrivateSpaceHintActivity.class);
            startActivity(hintIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null if initBilling never ran or the manager was already released, so the release is
        // guarded.
        if (billingManager != null) {
            billingManager.release();
            billingManager = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart with this request code, missing required permissions close the activity;
        // otherwise the project manager opens straight away.
        if (requestCode == RESTART_REQUEST_CODE) {
            if (hasMissingRequiredPermission()) {
                finish();
            } else {
                openProjectManager("splash", splashFragment.getStartTime());
            }
        }
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
