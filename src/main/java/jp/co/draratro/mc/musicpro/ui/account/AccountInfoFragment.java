/*
 * Shows the account screen as a fragment inside a freshly inflated container, loads the signed-in
 * account and its plan state off the UI thread, and redraws the panels on the main thread.
 * showAccountInfo inflates the page and adds the fragment. Each onResume calls loadScreen, which
 * runs onAccountReady and loadAccountInfo on the executor, connects the socket client, and lets
 * checkPayments build TrialInfo, BasicInfo and ChargeInfo before posting updateAccountInfoView.
 * Purchase and sign-in buttons set busy and show the loading overlay, and PurchaseCallback and the
 * cloud listeners clear it and reload. The static closeListener and purchaseFinished are shared by
 * every instance and are reset whenever showAccountInfo gets past its offline check.
 */
package jp.co.draratro.mc.musicpro.ui.account;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudTaskListener;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.service.HighQualityServiceManager;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.AudioActivity;
import jp.co.draratro.mc.musicpro.ui.AudioEditFragment;
import jp.co.draratro.mc.musicpro.ui.BackupUiHelper;
import jp.co.draratro.mc.musicpro.ui.MailDeliveryController;
import jp.co.draratro.mc.musicpro.ui.PrivacyPolicyFragment2;
import jp.co.draratro.mc.musicpro.ui.PrivacyPolicyHelper;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerActivity;
import jp.co.draratro.mc.musicpro.ui.PurchaseFlow;
import jp.co.draratro.mc.musicpro.ui.VideoActivity;
import jp.co.draratro.mc.musicpro.ui.VideoEditActivity;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TimeUtils;
import jp.co.draratro.mc.musicpro.util.WebSocketClient;
import jp.co.draratro.mc.musicpro.util.talkback.AccessibilityHelper;

/**
 * アカウント管理画面
 */
public final class AccountInfoFragment extends Fragment {

    /**
     * Layout that showAccountInfo inflates and adds to the parent view before the fragment
     * transaction targets containerId.
     */
    private static final int layoutId = R.layout.account_info_page;
    /**
     * The container the fragment is added to. isAccountPageShown and closePage look it up, so the
     * inflated page must supply this id.
     */
    public static final int containerId = R.id.account_info_container;
    /**
     * Static, so the callback given to showAccountInfo reaches the fragment instance it creates.
     * closePage calls it once with true and then clears it.
     */
    private static BackupUiHelper.ResultCallback closeListener;

    private AccountManager accountStore;
    private PurchaseManager billing;
    private GoogleAuthManager cloudService;
    private Handler mainHandler;
    private View rootView;
    /**
     * While true, updateAccountInfoView leaves the loading overlay visible. Purchase and sign-in
     * actions set it, their callbacks clear it, and checkPayments may raise it from
     * checkBillingContinue.
     */
    private boolean busy = false;
    /**
     * Sum of the three plans' usedBytes as a double, recomputed by computeTotalBytes whenever the
     * infos are rebuilt.
     */
    private double totalBytes;
    private ChargeInfo chargeInfo;
    private BasicInfo basicInfo;
    private TrialInfo trialInfo;
    private String accountEmail;
    /**
     * Gates the delete-info button. It is false when the server reports the history deleted, and
     * DeleteInfoCallback sets it false after a successful delete.
     */
    private boolean canShowPromo;
    private WebSocketClient authHelper;
    /**
     * Lets a manual tab close during web sign-in keep the overlay up when the reported progress
     * contains 4.
     */
    private boolean signingIn = false;
    /**
     * Each screen-change log reports the milliseconds elapsed since this value, which onCreateView
     * sets.
     */
    private long startTime = 0L;
    /**
     * Volatile because onDestroyView and showAccountDialog write it while loadAccountInfo reads it
     * on the executor thread. Once true, loadAccountInfo returns at once.
     */
    private volatile boolean destroyed;
    /**
     * Static flag set by a successful purchase or a cancelled web sign-in. closePage then notifies
     * BillingStatusManager, and showAccountInfo resets it for the next opening.
     */
    private static boolean purchaseFinished = false;

    public AccountInfoFragment() {
        super();
    }

    /**
     * 画面を表示します。
     * この画面は常に一つだけ存在します。
     *
     * @param activity    the activity
     * @param fragmentManager fragment manager
     * @param parentView  the parent view
     */
    public static void showAccountInfo(Activity activity,
                                       FragmentManager fragmentManager,
                                       View parentView,
                                       long startTime,
                                       @Nullable BackupUiHelper.ResultCallback callback) {
        // When offline, only the network dialog appears: no view is added, no fragment is created,
        // and closeListener keeps its previous value.
        if (NetworkUtils.isOffline(activity)) {
            showNetworkErrorDialog(activity);
            return;
        }
        // Reset on each opening so that only a purchase made during this visit triggers the
        // refresh notice in closePage.
        purchaseFinished = false;

        closeListener = callback;

        // EditFragment の PaymentUi を release
        Fragment fragment = fragmentManager.findFragmentById(R.id.edit_audio_container);
        if (fragment instanceof AudioEditFragment) {
            LogUtils.debug("release PaymentUi of EditAudioFragment");
            ((AudioEditFragment) fragment).releasePaymentUi();
        }

        // 画面用 LayoutView
        View pageView = activity.getLayoutInflater().inflate(layoutId, null);
        // Fills the parent in both directions, so the page covers whatever parentView already
        // shows.
        pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 親View に追加
        if (parentView instanceof ViewGroup) {
            // 既に表示されていたら削除
            View old = parentView.getRootView().findViewById(containerId);
            // The lookup starts at the root view, not parentView, so an earlier page anywhere in
            // the window is removed before the new one is added.
            if (old != null) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
            ((ViewGroup) parentView).addView(pageView);
        }
        // commitAllowingStateLoss lets this run even after the activity has saved its state, and
        // addToBackStack lets Back pop the fragment.
        fragmentManager.beginTransaction()
                .add(containerId, new AccountInfoFragment())
                .addToBackStack(null)
                .commitAllowingStateLoss();

        // The duration comes from the caller's startTime, not from this fragment's own startTime
        // field.
        AnalyticsEvents.logScreenChanged(
                "menu_main_page",
                "menu_account_info_page",
                System.currentTimeMillis() - startTime);

    }

    /**
     * アカウント管理画面が表示されているかを確認します。
     */
    public static boolean isAccountPageShown(FragmentManager manager) {
        // A null manager counts as "not shown" rather than throwing.
        if (manager == null) {
            return false;
        }
        // After closePage the container holds a plain Fragment, so this check then returns false.
        return manager.findFragmentById(containerId) instanceof AccountInfoFragment;
    }

    /**
     * 各種アカウント情報を保持します。
     */
    private class PlanInfo {
        /**
         * Type keys for the constructor switch. Each subclass passes exactly one of them.
         */
        public static final String TYPE_TRIAL = "trial";
        public static final String TYPE_BASIC = "basic";
        public static final String TYPE_CHARGE = "charge";

        /**
         * Set together with active, but markTrialEnded and markChargeEnded clear only active.
         * isEnabled therefore still reports the raw payment flag after a plan is forced to end.
         */
        private boolean enabled;
        protected boolean active;
        protected long usedBytes;
        protected long limitBytes;
        protected ZonedDateTime startDate;
        protected ZonedDateTime endDate;
        /**
         * Written by the subclasses. Its meaning depends on whether the ThreeStateInfo or
         * TwoStateInfo constants apply, because the two number their states differently.
         */
        protected int status;

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * A null status gives a disabled plan with zero bytes and dates from toZonedDateTime(0),
         * so the date views always get non-null values. A type matching no case leaves the Java
         * defaults, including null dates.
         */
        public PlanInfo(PaymentStatus paymentStatus, String type) {
            if (paymentStatus == null) {
                enabled = false;
                active = false;
                usedBytes = 0;
                limitBytes = 0;
                startDate = TimeUtils.toZonedDateTime(0);
                endDate = TimeUtils.toZonedDateTime(0);
                return;
            }
            switch (type) {
                case TYPE_TRIAL:
                    enabled = active = paymentStatus.trialActive;
                    usedBytes = paymentStatus.trialRestSize;
                    limitBytes = paymentStatus.trialTotalSize;
                    startDate = paymentStatus.getTrialStart();
                    endDate = paymentStatus.getTrialExpiry();
                    break;
                case TYPE_BASIC:
                    enabled = active = paymentStatus.basic;
                    usedBytes = paymentStatus.basicRestSize;
                    limitBytes = paymentStatus.basicTotalSize;
                    startDate = paymentStatus.getBasicStart();
                    endDate = paymentStatus.getBasicExpiry();
                    break;
                case TYPE_CHARGE:
                    enabled = active = paymentStatus.charge;
                    usedBytes = paymentStatus.chargeRestSize;
                    limitBytes = paymentStatus.chargeTotalSize;
                    startDate = paymentStatus.getChargeStart();
                    endDate = paymentStatus.getChargeExpiry();
                    break;
            }
            // An inactive plan reports zero bytes but keeps its dates. For example, charge=false
            // with a 500 MB limit yields limitBytes 0, so it adds nothing to totalBytes or the
            // usage text.
            if (!active) {
                usedBytes = 0;
                limitBytes = 0;
            }
        }
    }

    /**
     * Status rule: trialActive gives ACTIVE, otherwise trialDone gives ENDED, otherwise NONE. If
     * both flags are true, trialActive wins.
     */
    private class TrialInfo extends ThreeStateInfo {
        public TrialInfo(PaymentStatus paymentStatus) {
            super(paymentStatus, PlanInfo.TYPE_TRIAL);
            if (paymentStatus == null) {
                status = STATUS_NONE;
                return;
            }

            if (paymentStatus.trialActive) {
                status = STATUS_ACTIVE;
            } else if (paymentStatus.trialDone) {
                status = STATUS_ENDED;
            } else {
                status = STATUS_NONE;
            }

            // An active trial is forced to ENDED when either the trial or the basic plan reports
            // expiry. For example, trialActive=true with isBasicExpired()=true ends the trial and
            // zeroes its bytes.
            if (paymentStatus.isTrialExpired() ||
                    paymentStatus.isBasicExpired()) {
                markTrialEnded();
            }
        }

        /**
         * Affects only ACTIVE. NONE and ENDED stay as they are, and enabled is left untouched.
         */
        private void markTrialEnded() {
            if (status == STATUS_ACTIVE) {
                status = STATUS_ENDED;
                active = false;
                usedBytes = 0;
                limitBytes = 0;
            }
        }
    }

    /**
     * basic gives ACTIVE, otherwise basicCancelled gives ENDED, otherwise NONE. There is no expiry
     * check, so an active basic plan stays ACTIVE whatever isBasicExpired returns.
     */
    private class BasicInfo extends ThreeStateInfo {
        public BasicInfo(PaymentStatus paymentStatus) {
            super(paymentStatus, PlanInfo.TYPE_BASIC);
            if (paymentStatus == null) {
                status = STATUS_NONE;
                return;
            }

            if (paymentStatus.basic) {
                status = STATUS_ACTIVE;
            } else if (paymentStatus.basicCancelled) {
                status = STATUS_ENDED;
            } else {
                status = STATUS_NONE;
            }
        }
    }

    /**
     * Only two states. An active charge that is expired or has no rest left is dropped to NONE by
     * markChargeEnded.
     */
    private class ChargeInfo extends TwoStateInfo {
        public ChargeInfo(PaymentStatus paymentStatus) {
            super(paymentStatus, PlanInfo.TYPE_CHARGE);
            if (paymentStatus == null) {
                status = STATUS_NONE;
                return;
            }

            if (paymentStatus.charge) {
                status = STATUS_ACTIVE;
            } else {
                status = STATUS_NONE;
            }

            if (paymentStatus.isChargeExpired() || paymentStatus.isChargeRestEmpty()) {
                markChargeEnded();
            }
        }

        /**
         * Only an ACTIVE charge changes. It goes to NONE, not to a separate ended state, and
         * enabled is kept.
         */
        private void markChargeEnded() {
            if (status == STATUS_ACTIVE) {
                status = STATUS_NONE;
                active = false;
                usedBytes = 0;
                limitBytes = 0;
            }
        }
    }

    /**
     * Holds the fragment weakly, so a pending billing flow or timeout does not keep a closed page
     * in memory. Its own main-looper handler owns the timeout.
     */
    private static class PurchaseCallback implements PurchaseManager.PurchaseCallback {

        private final WeakReference<AccountInfoFragment> fragmentRef;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable timeoutRunnable;

        public PurchaseCallback(AccountInfoFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            // A single Runnable instance is stored, so removeCallbacks in cancelTimeout can match
            // and remove the exact one that was posted.
            timeoutRunnable = this::onTimeout;
        }

        /**
         * Reports an error only if the fragment is still attached and the page is still shown.
         * onError(-1) then matches no case in handlePurchaseError and shows the generic account
         * error.
         */
        private void onTimeout() {
            LogUtils.error("PurchaseCallback timeout");
            AccountInfoFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()
                    && isAccountPageShown(fragment.getParentFragmentManager())) {
                onError(-1);
            } else {
                LogUtils.error("PurchaseCallback. target fragment object already closed");
            }
        }

        @Override
        public void onStart() {
            LogUtils.debug("PurchaseCallback : onPurchaseStarted");
        }

        @Override
        public void onError(int code) {
            // Cancelling first means a timeout armed by onEnd cannot report a second error after
            // this one.
            cancelTimeout();
            AccountInfoFragment fragment = fragmentRef.get();

            if (fragment == null)
                return;

            LogUtils.debug("PurchaseCallback : onPurchaseErrorOccurred code = " + code);
            // Runs before the activity check, so busy is cleared and a reload is posted even when
            // no dialog can be shown.
            finishPurchase();
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            // The dialogs go through the fragment's handler. If onCreateView never ran it is null,
            // and no dialog appears.
            Handler mainHandler = fragment.mainHandler;
            if (mainHandler != null) {
                // Being offline takes priority: any error code shows the network dialog in that
                // case.
                if (NetworkUtils.isOffline(activity)) {
                    mainHandler.post(() -> showNetworkErrorOnUi(activity));
                } else {
                    mainHandler.post(() -> handlePurchaseError(code, activity));
                }
            }
        }

        private static void showNetworkErrorOnUi(Activity activity) {
            showNetworkError(activity);
        }

        /**
         * The listed codes map to the network, support-contact or information dialogs. Any other
         * value, including -1 from onTimeout, gets the generic account error.
         */
        private static void handlePurchaseError(int errorCode, Activity activity) {
            switch (errorCode) {
                case 305397776:
                    showNetworkError(activity);
                    break;
                case 305397765:
                case 4:
                case 3:
                    CommonDialogs.showContactSupportDialog();
                    break;
                case 305397761:
                    CommonDialogs.showR3Info();
                    break;
                default:
                    showAccountError(activity);
                    break;
            }
        }

        /**
         * Arms a fresh 180 * 1000 = 180,000 ms (three-minute) timeout, first removing any earlier
         * one, so at most one is pending.
         */
        @Override
        public void onEnd() {
            LogUtils.debug("onPurchaseRequested is called");
            cancelTimeout();
            handler.postDelayed(timeoutRunnable, 180 * 1000);
        }

        @Override
        public void onSuccess() {
            LogUtils.debug("PurchaseCallback : onPurchaseFinished");
            // Static, so whichever instance closes the page next sends the refresh notice.
            purchaseFinished = true;
            cancelTimeout();
            finishPurchase();
        }

        @Override
        public void onCanceled() {
            LogUtils.debug("PurchaseCallback : onPurchaseCanceled");
            cancelTimeout();
            finishPurchase();
        }

        private void cancelTimeout() {
            LogUtils.debug("resetTimeoutHandler");
            handler.removeCallbacks(timeoutRunnable);
        }

        /**
         * Clears busy before posting loadScreen, so the refresh can hide the overlay once the new
         * payment status has been drawn.
         */
        private void finishPurchase() {
            AccountInfoFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            fragment.setBusy(false);
            final Handler mainHandler = fragment.mainHandler;
            if (mainHandler != null) {
                mainHandler.post(() -> fragment.loadScreen());
            }
        }

    }

    /**
     * Builds the view, binds the shared account and auth singletons, creates a PurchaseManager
     * that reports back through PurchaseCallback, and wires the buttons. The three purchase
     * buttons pass a capacity of 1000.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_account_info, container, false);
        accountStore = AccountManager.getInstance(requireActivity());
        cloudService = GoogleAuthManager.getInstance(requireActivity());
        // Callbacks left on the shared GoogleAuthManager instance are cleared before this screen
        // registers its own listeners.
        cloudService.clearCallbacks();

        // A new PurchaseManager is made on each view creation, and releaseBilling drops it in
        // onDestroyView.
        billing = new PurchaseManager(requireActivity(), new PurchaseCallback(this));
        mainHandler = new Handler(Looper.getMainLooper());
        authHelper = WebSocketClient.getInstance();

        // リスナ登録
        rootView.findViewById(R.id.button_close).setOnClickListener(this::onCloseClicked);
        rootView.findViewById(R.id.button_confirm_details).setOnClickListener(this::onConfirmDetailsClicked);
        rootView.findViewById(R.id.button_delete_info).setOnClickListener(this::onDeleteInfoClicked);
        rootView.findViewById(R.id.button_join_basic_plan).setOnClickListener(v -> onBasicPlanJoinClick(1000, v));
        rootView.findViewById(R.id.button_join_basic_plan_paying).setOnClickListener(v -> onBasicPlanJoinRetryClick(1000, v));
        rootView.findViewById(R.id.button_charge_data).setOnClickListener(v -> onChargeDataClicked(1000, v));
        rootView.findViewById(R.id.button_sign_out).setOnClickListener(this::onSignOutClicked);
        rootView.findViewById(R.id.button_sign_in).setOnClickListener(this::onSignInButtonClicked);
        rootView.findViewById(R.id.button_manage_plan).setOnClickListener(this::onPlanClicked);

        // Every screen-change log from this fragment measures its duration from this moment.
        startTime = System.currentTimeMillis();
        return rootView;
    }

    /**
     * View破棄時の処理
     */
    @Override
    public void onDestroyView() {
        // destroyed is set before releaseBilling nulls rootView and billing, so background loads
        // and posted view updates after this point do nothing.
        super.onDestroyView();
        destroyed = true;
        resetCustomTabAliases();
        releaseBilling();
        // The socket connection is kept while HighQualityServiceManager reports recovery in
        // progress.
        if (!HighQualityServiceManager.isRecovering()) {
            authHelper.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the browser or the store shows the current
        // account and plans.
        loadScreen();
        AccessibilityHelper.requestFocusDelayed(getView());
    }

    /**
     * With rootView null, every view helper returns early. With billing null, loadAccountInfo and
     * checkPayments stop before querying.
     */
    private void releaseBilling() {
        rootView = null;
        billing.clearActivity();
        billing = null;
    }

    /**
     * 画面を閉じます。
     */
    private void closePage() {
        // The purchase callback is detached first, so billing results stop reaching this page once
        // it is closing.
        if (billing != null) {
            billing.clearPurchaseCallback();
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // If the container is already gone, nothing else runs: no transaction, no listener call
        // and no refresh notice.
        if (activity.findViewById(containerId) == null) {
            return;
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {
            // The page is replaced with an empty Fragment instead of popping the back stack, and
            // isAccountPageShown then returns false.
            fragmentManager.beginTransaction()
                    .replace(containerId, new Fragment())
                    .commitAllowingStateLoss();

            AnalyticsEvents.logScreenChanged(
                    "menu_account_info_page",
                    "menu_main_page",
                    System.currentTimeMillis() - startTime);

            // The listener is cleared after use, so it fires at most once per showAccountInfo.
            if (closeListener != null) {
                closeListener.onResult(true);
                closeListener = null;
            }
        }
        // Reached only when the activity and container checks above pass. It tells the
        // billing-status listeners to refresh after a purchase or cancelled sign-in.
        if (purchaseFinished) {
            BillingStatusManager.notifyRefreshListener();
        }
    }

    /**
     * 画面を閉じます。
     */
    public void closePageIfIdle() {
        // When the shown policy goes back a step, the page stays open. If a policy view was present,
        // removing it is the whole action, and a later call closes the page.
        if (PrivacyPolicyHelper.goBackInPrivacyPolicy((AppCompatActivity) getActivity())) {
            return;
        }
        if (PrivacyPolicyHelper.removePolicyView((AppCompatActivity) getActivity(), rootView)) {
            return;
        }

        closePage();
    }

    private void onCloseClicked(View v) {
        closePage();
    }

    private void onConfirmDetailsClicked(View v) {
        LogUtils.debug("button: confirm details");
        // 画面遷移ログ
        AnalyticsEvents.logScreenChanged(
                "menu_account_info_page",
                "high_quality_free_trial_guide_page_1",
                System.currentTimeMillis() - startTime);
        // This path has no network check, unlike the purchase and sign-in buttons.
        new FreeTrialGuideFragment().show();
    }


    /**
     * Flow: network check, busy and overlay, then addAccountThen, which starts checkBasicPlan from
     * its onCancelled callback. The analytics event is sent on the executor.
     */
    private void onBasicPlanJoinClick(final int capacity, View v) {
        if (NetworkUtils.isOffline(getActivity())) {
            showNetworkErrorDialog(getActivity());
            return;
        }
        // busy is set before the overlay is posted, so a status refresh arriving in between does
        // not hide it.
        busy = true;
        showLoadingAsync();
        addAccountThen(() -> purchaseBasicPlan(capacity));
        LogUtils.debug("button: join basic plan");
        TaskExecutor.getInstance().execute(AccountInfoFragment::logBasicPlanClick);
    }

    private void purchaseBasicPlan(int capacity) {
        billing.checkBasicPlan(capacity, true);
    }

    private static void logBasicPlanClick() {
        AnalyticsEvents.logBasicPlanClicked(3, 1);
    }

    /**
     * Same flow as onBasicPlanJoinClick. It is attached to the join button that
     * updateAccountInfoView shows while paying without an active basic plan.
     */
    private void onBasicPlanJoinRetryClick(final int capacity, View v) {
        if (NetworkUtils.isOffline(getActivity())) {
            showNetworkErrorDialog(getActivity());
            return;
        }
        busy = true;
        showLoadingAsync();
        addAccountThen(() -> this.purchaseBasicPlanAgain(capacity));
        LogUtils.debug("button: join basic plan");
        TaskExecutor.getInstance().execute(AccountInfoFragment::logBasicPlanClickAgain);
    }

    private void purchaseBasicPlanAgain(int capacity) {
        billing.checkBasicPlan(capacity, true);
    }

    private static void logBasicPlanClickAgain() {
        AnalyticsEvents.logBasicPlanClicked(3, 1);
    }

    /**
     * Same flow as the join buttons, but ends in checkDataCharge with the given capacity.
     */
    private void onChargeDataClicked(final int capacity, View v) {
        if (NetworkUtils.isOffline(getActivity())) {
            showNetworkErrorDialog(getActivity());
            return;
        }
        busy = true;
        showLoadingAsync();
        addAccountThen(() -> purchaseCharge(capacity));
        LogUtils.debug("button: charge data");
        TaskExecutor.getInstance().execute(AccountInfoFragment::logChargeClick);
    }

    private void purchaseCharge(int capacity) {
        billing.checkDataCharge(capacity, true);
    }

    private static void logChargeClick() {
        AnalyticsEvents.logDataChargeClicked(3, 1);
    }

    /**
     * Blocked with a notice while recovery runs. busy is not set, so the next
     * updateAccountInfoView hides the overlay shown here.
     */
    private void onSignOutClicked(View v) {
        if (NetworkUtils.isOffline(getActivity())) {
            showNetworkErrorDialog(getActivity());
            return;
        }
        if (HighQualityServiceManager.isRecovering()) {
            CommonDialogs.showRecoveryInProgressNotice();
            return;
        }
        showLoadingAsync();
        // 画面遷移ログ
        AnalyticsEvents.logScreenChanged(
                "menu_account_info_page",
                "menu_account_sign_out_page",
                System.currentTimeMillis() - startTime);
        // No listener is passed to startSignIn, so this fragment gets no direct result from this
        // call.
        cloudService.startSignIn();
        LogUtils.debug("button: sign out");
    }

    /**
     * Shows the privacy policy first. PrivacyPolicyHelper receives onGoogleSignIn and
     * onSignInFailed as its result callbacks, with rootView as host.
     */
    private void onSignInButtonClicked(View v) {
        if (NetworkUtils.isOffline(getActivity())) {
            showNetworkErrorDialog(getActivity());
            return;
        }

        // 画面遷移ログ
        AnalyticsEvents.logScreenChanged(
                "menu_account_info_page",
                "privacy_policy",
                System.currentTimeMillis() - startTime);

        PrivacyPolicyHelper.showPrivacyPolicyFrom((AppCompatActivity) getActivity(),
                this::onGoogleSignIn,
                this::onSignInFailed,
                rootView,
                false,
                PrivacyPolicyFragment2.LayoutMode.NARROW,
                "menu_account_info_page");
        LogUtils.debug("button: sign in");
    }

    /**
     * The network is checked again because time may have passed while the policy was shown. busy
     * and signingIn keep the overlay through a manual tab close, and login runs on the executor.
     */
    private void onGoogleSignIn() {
        if (NetworkUtils.isOffline(getActivity())) {
            showNetworkErrorDialog(getActivity());
            return;
        }
        busy = true;
        signingIn = true;
        showLoadingAsync();
        // 画面遷移ログ
        AnalyticsEvents.logScreenChanged(
                "menu_account_info_page",
                "web_google_user_login_page",
                System.currentTimeMillis() - startTime);
        TaskExecutor.getInstance().execute(this::startWebSignIn);
    }

    /**
     * The message is not used. The dialog is not cancelable, and its positive button removes the
     * policy view through SignInErrorListener.
     */
    private void onSignInFailed(String message) {
        showNetworkErrorDialogWith(getActivity(), new SignInErrorListener(this), false);
    }

    private void onPlanClicked(View view) {
        showPlanDialog(getActivity());
    }

    /**
     * A false return from deleteHistory means no request was started, so the overlay is hidden and
     * the error shown right away. Otherwise DeleteInfoCallback handles the result.
     */
    private void onDeleteInfoClicked(View view) {
        if (NetworkUtils.isOffline(getActivity())) {
            showNetworkErrorDialog(getActivity());
            return;
        }
        showLoadingAsync();
        if (!billing.deleteHistory(new DeleteInfoCallback(this))) {
            hideLoadingAsync();
            showNetworkErrorDialog(getActivity());
        }
        LogUtils.debug("button: delete info on server");
    }

    /**
     * The listener's outcomes all clear busy and signingIn except a manual tab close while signing
     * in with progress containing 4. Finish and cancel reload the screen on the main thread.
     */
    private void startWebSignIn() {
        cloudService.login(new CloudTaskListener() {
            @Override
            public void onProgressUpdate(String message, List<Integer> progress) {
                LogUtils.error(message);
                // An exact, case-sensitive string match. Any other progress message is treated as
                // a failure.
                if (message.equals("tab is closed by manual")) {
                    // サインイン処理中なら進捗表示を続ける
                    if (progress.contains(4) && isSigningIn()) {
                        LogUtils.debug("inSigning. continue displaying progress");
                    } else {
                        setBusy(false);
                        setSigningIn(false);
                        hideLoadingAsync();
                    }
                } else {
                    // The error dialog is posted to the main thread, while the state flags are
                    // cleared on the listener's own thread.
                    getMainHandler().post(this::showNetworkErrorLater);
                    setBusy(false);
                    setSigningIn(false);
                    hideLoadingAsync();
                }
            }

            @Override
            public void onCancelled() {
                setBusy(false);
                setSigningIn(false);
                // Sets purchaseFinished so that closing the page afterwards sends the billing
                // refresh notice.
                setPurchaseFinished(true);
                getMainHandler().post(this::reloadAfterCancel);
            }

            @Override
            public void onFinished() {
                setBusy(false);
                setSigningIn(false);
                getMainHandler().post(this::reloadScreenAfterFinish);
            }

            private void reloadScreenAfterFinish() {
                loadScreen();
            }

            private void reloadAfterCancel() {
                loadScreen();
            }

            private void showNetworkErrorLater() {
                showNetworkError(getActivity());
            }

        });
    }

    /**
     * アカウントを確認してから処理を実行します。
     */
    private void addAccountThen(Action action) {
        // The action runs only from onCancelled. onProgressUpdate ends busy and hides the overlay
        // without running it, and onFinished only logs.
        cloudService.addAccountWithCallback(new CloudTaskListener() {
            @Override
            public void onFinished() {
                LogUtils.debug("This function should not be called.");
            }

            @Override
            public void onCancelled() {
                action.run();
            }

            @Override
            public void onProgressUpdate(String message, List<Integer> progress) {
                setBusy(false);
                LogUtils.error(message);
                hideLoadingAsync();
            }
        });
    }

    /**
     * この画面を開けるか確認します。
     */
    private void loadScreen() {
        // When offline it returns before the overlay is shown, leaving the previous content on
        // screen.
        if (NetworkUtils.isOffline(requireContext())) {
            LogUtils.debug("can enter this screen, but internet connection lost.");
            return;
        }
        // The custom-tab aliases are updated on every load, on the calling (main) thread, before
        // the background work starts.
        updateCustomTabAliases();
        showLoadingAsync();
        // The account read and billing query run on the executor, and view changes are posted back
        // through mainHandler.
        TaskExecutor.getInstance().execute(this::onAccountReady);
    }

    private void onAccountReady() {
        loadAccountInfo();
        // accountEmail was just set by loadAccountInfo. A null value means no signed-in account,
        // so agreement is set false instead of fetched.
        if (accountEmail != null) // user has already logged in
        {
            MailDeliveryController.fetchAgreementStatus();
        } else {
            // fetchAgreementStatus() が呼ばれないため
            MailDeliveryController.setMailAgreed(false);
        }
    }

    /**
     * Resets to the null-status state: all three plans get zero bytes, trial and basic NONE,
     * charge NONE, promo off and totalBytes 0.
     */
    private void initAccountInfo() {
        LogUtils.debug("setInitAccountInfo");

        accountEmail = null;
        trialInfo = new TrialInfo(null);
        basicInfo = new BasicInfo(null);
        chargeInfo = new ChargeInfo(null);
        canShowPromo = false;

        computeTotalBytes();
    }

    /**
     * Runs on the executor. The reset comes first, so any early return below leaves no plan data
     * from an earlier load.
     */
    private void loadAccountInfo() {
        if (destroyed) {
            return;
        }

        LogUtils.debug("setAccountInfo");

        initAccountInfo();

        String email = accountStore.getGoogleAccount();
        accountEmail = email;

        if (email != null) {
            LogUtils.debug("setAccountInfo: checkPayments");
            PurchaseManager payment = billing;
            if (payment == null) {
                LogUtils.error("setAccountInfo: mPayment == null");
                return;
            }
            // Payments are queried only after the socket connects. A failed connection is only
            // logged, and no view refresh is posted.
            if (!authHelper.isConnected()) {

                authHelper.connect(new WebSocketClient.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        checkPayments();
                    }

                    @Override
                    public void onConnectionFailed() {
                        LogUtils.error("onFailedAuthorization");
                    }
                });
            } else {
                checkPayments();
            }
        } else {
            // With no account, the refresh that shows the sign-in panel is posted to the main
            // thread.
            mainHandler.post(this::onNoAccountRefresh);
        }

        LogUtils.debug("setAccountInfo: " + accountEmail);
    }

    private void onNoAccountRefresh() {
        updateAccountInfoView();
    }

    /**
     * Waits on authHelper before querying, then rechecks billing because onDestroyView may have
     * released it in the meantime.
     */
    private void checkPayments() {
        authHelper.waitForConnection();
        PurchaseManager payments = billing;
        if (payments == null) {
            LogUtils.error("checkPayments payment is null");
            return;
        }

        payments.checkBillingInfo(new PurchaseManager.BillingInfoListener() {
            @Override
            public void onBillingInfo(PaymentStatus paymentStatus) {
                // busy is only ever raised here. If an action already set it, it stays true;
                // otherwise checkBillingContinue decides whether the overlay stays up.
                if (!busy && billing != null) {
                    busy = billing.checkBillingContinue();
                }

                LogUtils.debug("setAccountInfo: onPaymentStatusTaken");

                // All three infos are replaced before computeTotalBytes, which reads them all.
                trialInfo = new TrialInfo(paymentStatus);
                basicInfo = new BasicInfo(paymentStatus);
                chargeInfo = new ChargeInfo(paymentStatus);
                canShowPromo = !paymentStatus.historyDeleted;
                computeTotalBytes();

                LogUtils.debug("setAccountInfo: onPaymentStatusTaken: " + accountEmail);
                LogUtils.debug("setAccountInfo: onPaymentStatusTaken: mFinishedFreeTrial:"
                        + paymentStatus.trialDone + ", mCancelBasicPlan:" + paymentStatus.basicCancelled);
                // View changes are posted, because this listener's thread may not be the main
                // thread.
                mainHandler.post(this::refreshLater);
            }

            private void refreshLater() {
                updateAccountInfoView();
            }

            @Override
            public void showAccountDialog() {
                AccountInfoFragment.this.destroyed = true;
                showDialog(this::closePageLater);
            }

            private void closePageLater() {
                closePageIfIdle();
            }
        });
    }

    /**
     * Inactive plans already hold 0. For example, a trial at 300 MiB, basic at 700 MiB and no
     * charge give 1000 MiB, as a double.
     */
    private void computeTotalBytes() {
        totalBytes = (double) trialInfo.usedBytes +
                basicInfo.usedBytes +
                chargeInfo.usedBytes;
    }

    /**
     * Must run on the main thread, so callers post it. Signed out shows only the sign-in panel;
     * signed in shows either the paying panels or the no-plan panel.
     */
    private void updateAccountInfoView() {
        // Uses the active flags, which markTrialEnded and markChargeEnded clear, so an expired
        // trial alone does not count as paying.
        boolean isPaying = trialInfo.active || basicInfo.active || chargeInfo.active;

        LogUtils.debug("updateAccountInfoView");

        if (accountEmail == null) {
            // サインイン
            setViewVisibility(R.id.layout_account_pane, View.GONE);
            setViewVisibility(R.id.layout_sign_in, View.VISIBLE);
        } else {
            // サインアウト
            updateAccountEmailView();
            updatePlanStatusText();
            updateUsageView();

            setViewVisibility(R.id.layout_account_pane, View.VISIBLE);
            setViewVisibility(R.id.layout_sign_in, View.GONE);

            if (isPaying) {
                setViewsVisibility(Arrays.asList(
                        R.id.layout_usage_panel,
                        R.id.layout_plan_panel,
                        R.id.layout_plan_panel), View.VISIBLE);
                setViewVisibility(R.id.layout_no_plan, View.GONE);

                //PanelFreeTrial
                if (trialInfo.status == ThreeStateInfo.STATUS_ACTIVE) {
                    updateTrialView();
                    setViewVisibility(R.id.layout_free_trial, View.VISIBLE);
                } else {
                    setViewVisibility(R.id.layout_free_trial, View.GONE);
                }

                //PanelCurrentPlan
                if (basicInfo.status == ThreeStateInfo.STATUS_ACTIVE) {
                    updateBasicPlanView();
                    setViewVisibility(R.id.layout_basic_plan, View.VISIBLE);
                    setViewVisibility(R.id.button_join_basic_plan_paying, View.GONE);
                    setViewVisibility(R.id.button_charge_data, View.VISIBLE);
                } else {
                    setViewVisibility(R.id.layout_basic_plan, View.GONE);
                    setViewVisibility(R.id.button_join_basic_plan_paying, View.VISIBLE);
                    setViewVisibility(R.id.button_charge_data, View.GONE);
                }

                //PanelDataCharges
                if (chargeInfo.status == TwoStateInfo.STATUS_ACTIVE) {
                    updateChargeView();
                    setViewVisibility(R.id.layout_data_charge, View.VISIBLE);
                } else {
                    setViewVisibility(R.id.layout_data_charge, View.GONE);
                }
            } else {
                setViewVisibility(R.id.layout_no_plan, View.VISIBLE);
                setViewsVisibility(Arrays.asList(
                        R.id.layout_usage_panel,
                        R.id.layout_plan_panel,
                        R.id.button_join_basic_plan_paying,
                        R.id.button_charge_data,
                        R.id.layout_plan_panel), View.GONE);

                // NONE means the trial was never used, so the guide is shown. ENDED shows the
                // ended panel, and only that case can offer history deletion.
                if (trialInfo.status == ThreeStateInfo.STATUS_NONE) {
                    setViewVisibility(R.id.layout_free_trial_guide, View.VISIBLE);
                    setViewVisibility(R.id.layout_free_trial_ended, View.GONE);
                } else {
                    setViewVisibility(R.id.layout_free_trial_ended, View.VISIBLE);
                    setViewVisibility(R.id.layout_free_trial_guide, View.GONE);

                    // The delete button needs the promo allowed and neither basic nor charge
                    // enabled. enabled is used here, not active, so a plan forced to end still
                    // hides the button.
                    if (canShowPromo && !basicInfo.isEnabled() && !chargeInfo.isEnabled()) {
                        setViewVisibility(R.id.button_delete_info, View.VISIBLE);
                    } else {
                        setViewVisibility(R.id.button_delete_info, View.GONE);
                    }
                }
            }
        }

        // While busy, the overlay stays up until the purchase or sign-in callback clears busy and
        // reloads.
        if (!busy) {
            hideLoadingAsync();
        }
    }

    private void hideLoading() {
        setViewVisibility(R.id.layout_loading, View.GONE);
    }

    /**
     * Posting lets executor-thread code such as loadScreen's callers request the overlay.
     */
    private void showLoadingAsync() {
        mainHandler.post(this::showLoading);
    }

    private void showLoading() {
        setViewVisibility(R.id.layout_loading, View.VISIBLE);
    }

    /**
     * A null rootView (after onDestroyView) makes this a no-op. The id must exist in the layout,
     * because the found view is not null-checked.
     */
    private void setViewVisibility(int id, int visibility) {
        if (rootView == null) {
            return;
        }
        View v = rootView.findViewById(id);
        v.setVisibility(visibility);
    }

    private void setViewsVisibility(List<Integer> resIds, int visibility) {
        for (int resId : resIds) {
            setViewVisibility(resId, visibility);
        }
    }

    /**
     * Shown text: basic ACTIVE gives basic plan; basic NONE gives free trial if the trial is
     * active, else none; basic ENDED gives data charge if the charge is active, else none.
     */
    private void updatePlanStatusText() {
        if (rootView == null) {
            return;
        }

        TextView textView = rootView.findViewById(R.id.text_plan_status);
        textView.setText("");

        switch (basicInfo.status) {
            case ThreeStateInfo.STATUS_NONE:
                if (trialInfo.status == ThreeStateInfo.STATUS_ACTIVE) {
                    textView.setText(getString(R.string.plan_status_free_trial));
                } else {
                    textView.setText(getString(R.string.plan_status_none));
                }
                break;

            case ThreeStateInfo.STATUS_ACTIVE:
                textView.setText(getString(R.string.plan_status_basic_plan));
                break;

            case ThreeStateInfo.STATUS_ENDED:
                if (chargeInfo.status == TwoStateInfo.STATUS_ACTIVE) {
                    textView.setText(getString(R.string.plan_status_data_charge));
                } else {
                    textView.setText(getString(R.string.plan_status_none));
                }
                break;
        }
    }

    private void updateAccountEmailView() {
        if (rootView == null) {
            return;
        }

        TextView textView = rootView.findViewById(R.id.text_account_name);
        textView.setText(accountEmail);
    }

    private void updateUsageView() {
        if (rootView == null) {
            return;
        }
        TextView textView = rootView.findViewById(R.id.text_total_usage);
        // The total covers all plans. The expiry lines appear only when at least one plan is
        // active, and their old text stays otherwise.
        textView.setText(getString(R.string.format_data_size, formatSize(totalBytes)));

        List<PlanInfo> activePlans = getActivePlans();
        if (activePlans.size() > 0) {
            // Every plan in the list shares the same end day, so the first one gives the date.
            ZonedDateTime endDate = activePlans.get(0).endDate;
            textView = rootView.findViewById(R.id.text_expiry_date);
            textView.setText(getString(R.string.format_expiry_date,
                    endDate.getYear(),
                    endDate.getMonthValue(),
                    endDate.getDayOfMonth()));

            // This local total covers only the earliest-ending plans. For example, basic at 200
            // MiB and charge at 50 MiB, both ending on the same day, give 250.
            long totalBytes = 0;
            for (PlanInfo info : activePlans) {
                totalBytes += info.usedBytes;
            }
            textView = rootView.findViewById(R.id.text_expiring_usage);
            textView.setText(getString(R.string.format_data_size, formatSize(totalBytes)));
        }
    }

    /**
     * Returns the active plans whose end falls on the earliest calendar day, in trial, basic,
     * charge order. For example, trial ending on the 10th and basic and charge on the 5th return
     * basic and charge; no active plan returns an empty list.
     */
    private List<PlanInfo> getActivePlans() {
        List<PlanInfo> ret = new ArrayList<>();
        ZonedDateTime minDate = null;
        if (trialInfo.status == ThreeStateInfo.STATUS_ACTIVE) {
            minDate = trialInfo.endDate;
            ret.add(trialInfo);
        }

        if (basicInfo.status == ThreeStateInfo.STATUS_ACTIVE) {
            if (minDate == null) {
                minDate = basicInfo.endDate;
                ret.add(basicInfo);
            } else {
                // Days are compared with toLocalDate, each in its own zone, so different times on
                // the same date still count as equal.
                if (basicInfo.endDate.toLocalDate().isEqual(minDate.toLocalDate())) {
                    ret.add(basicInfo);
                } else if (basicInfo.endDate.toLocalDate().isBefore(minDate.toLocalDate())) {
                    minDate = basicInfo.endDate;
                    ret.clear();
                    ret.add(basicInfo);
                }
            }
        }

        if (chargeInfo.status == TwoStateInfo.STATUS_ACTIVE) {
            if (minDate == null) {
                minDate = chargeInfo.endDate;
                ret.add(chargeInfo);
            } else {
                if (chargeInfo.endDate.toLocalDate().isEqual(minDate.toLocalDate())) {
                    ret.add(chargeInfo);
                } else if (chargeInfo.endDate.toLocalDate().isBefore(minDate.toLocalDate())) {
                    minDate = chargeInfo.endDate;
                    ret.clear();
                    ret.add(chargeInfo);
                }
            }

        }

        return ret;
    }

    /**
     * Shows the used and limit sizes in MiB and the trial's start date. Only called when the trial
     * status is ACTIVE.
     */
    private void updateTrialView() {
        if (rootView == null) {
            return;
        }
        TextView textView = rootView.findViewById(R.id.text_free_trial_usage);
        textView.setText(getString(R.string.format_data_usage,
                formatSize(trialInfo.usedBytes), formatSize(trialInfo.limitBytes)));

        textView = rootView.findViewById(R.id.text_free_trial_date);
        textView.setText(getString(R.string.format_start_date,
                trialInfo.startDate.getYear(),
                trialInfo.startDate.getMonthValue(),
                trialInfo.startDate.getDayOfMonth()));
    }


    /**
     * Same layout as the trial view, filled from basicInfo. Called only when the basic status is
     * ACTIVE.
     */
    private void updateBasicPlanView() {
        if (rootView == null) {
            return;
        }
        TextView textView = rootView.findViewById(R.id.text_basic_plan_usage);
        textView.setText(getString(R.string.format_data_usage,
                formatSize(basicInfo.usedBytes), formatSize(basicInfo.limitBytes)));

        textView = rootView.findViewById(R.id.text_basic_plan_date);
        textView.setText(getString(R.string.format_start_date,
                basicInfo.startDate.getYear(),
                basicInfo.startDate.getMonthValue(),
                basicInfo.startDate.getDayOfMonth()));
    }

    /**
     * Same layout as the trial view, filled from chargeInfo. Called only when the charge status is
     * ACTIVE.
     */
    private void updateChargeView() {
        if (rootView == null) {
            return;
        }

        TextView textView = rootView.findViewById(R.id.text_data_charge_usage);
        textView.setText(getString(R.string.format_data_usage,
                formatSize(chargeInfo.usedBytes), formatSize(chargeInfo.limitBytes)));

        textView = rootView.findViewById(R.id.text_data_charge_date);
        textView.setText(getString(R.string.format_start_date,
                chargeInfo.startDate.getYear(),
                chargeInfo.startDate.getMonthValue(),
                chargeInfo.startDate.getDayOfMonth()));
    }

    /**
     * Converts bytes to whole MiB, truncating, and groups digits by the app locale. For example,
     * 1,572,864 bytes is 1.5, shown as 1, and 1,073,741,824 bytes is 1024, shown as "1,024" in a
     * comma-grouping locale.
     */
    private String formatSize(double size) {
        return NumberFormat.getInstance(AppUtils.getLocale()).format((int) (size / 1024 / 1024));
    }

    /**
     * Package-level accessors for DeleteInfoCallback and SignInErrorListener, which live outside
     * this class.
     */
    Handler getMainHandler() {
        return mainHandler;
    }

    static void setViewVisibilityOuter(AccountInfoFragment fragment, int id, int visibility) {
        fragment.setViewVisibility(id, visibility);
    }

    static void setCanShowPromo(AccountInfoFragment fragment, boolean value) {
        fragment.canShowPromo = value;
    }

    static View getRootView(AccountInfoFragment fragment) {
        return fragment.rootView;
    }

    /**
     * 購入画面表示
     */
    private void showPlanDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        PurchaseFlow paymentPage = new PurchaseFlow(activity, null);
        paymentPage.queryPurchase(new PurchaseManager.BillingInfoListener() {

            @Override
            public void onBillingInfo(PaymentStatus paymentStatus) {
                if (paymentStatus.basic) {
                    openBasicPlanSubscription(activity);
                } else {
                    openSubscriptions(activity);
                }
            }

            @Override
            public void showAccountDialog() {
                showDialog(this::closeIfIdle);
            }

            private void closeIfIdle() {
                closePageIfIdle();
            }
        });
    }

    private static void openBasicPlanSubscription(Activity activity) {
        // Adds a fixed product id and this app's package as query parameters, so the store opens
        // that subscription.
        String skuName = "musicpro_basic_plan_1000mb_one_month_580_yen";
        String packageName = activity.getPackageName();
        String uri = "https://play.google.com/store/account/subscriptions";
        uri += "?sku=" + skuName + "&package=" + packageName;
        openUrl(activity, uri);
    }

    public static void openSubscriptions(Activity activity) {
        openUrl(activity, "https://play.google.com/store/account/subscriptions");
    }

    /**
     * A plain ACTION_VIEW intent, resolved by whatever app handles the URL.
     */
    private static void openUrl(Activity activity, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        activity.startActivity(intent);
    }

    /**
     * 通信エラーダイアログ表示
     */
    private static void showNetworkErrorDialog(Activity activity) {
        // A cancelable network dialog with no listener.
        showNetworkErrorDialogWith(activity, null, true);
    }

    /**
     * 通信エラーダイアログ表示(リスナ指定)
     */
    private static void showNetworkErrorDialogWith(Activity activity,
                                                   @Nullable SimpleDialog.SimpleDialogListener listener,
                                                   boolean cancelable) {
        // 通信エラー時AlertDialogを表示
        BaseActivity.showCommonDialog(activity,
                new SimpleDialog(SimpleDialog.SimpleDialogType.SIMPLE_NETWORK_ERROR,
                        cancelable,
                        listener,
                        activity),
                "account_error_dialog");
    }

    /**
     * ローディング表示を消します(UIスレッド以外からも呼び出し可)
     */
    public void hideLoadingAsync() {
        mainHandler.post(this::hideLoading);
    }

    /**
     * 通信エラー
     */
    static void showNetworkError(Activity activity) {
        showNetworkErrorDialog(activity);
    }

    /**
     * エラーダイアログ表示
     */
    static void showAccountError(Activity activity) {
        showSimpleErrorDialog(activity);
    }

    /**
     * エラーダイアログ表示
     */
    private static void showSimpleErrorDialog(Activity activity) {
        BaseActivity.showCommonDialog(activity,
                new SimpleDialog(SimpleDialog.SimpleDialogType.SIMPLE_ERROR,
                        true,
                        null,
                        activity),
                "account_error_dialog");
    }

    private boolean isSigningIn() {
        return signingIn;
    }

    private void setSigningIn(boolean value) {
        signingIn = value;
    }

    private void setBusy(boolean value) {
        busy = value;
    }

    /**
     * On view destruction these two aliases go back to their manifest default state.
     */
    private void resetCustomTabAliases() {
        ArrayList<String> disableAliases = new ArrayList<>();
        disableAliases.add("jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs");
        disableAliases.add("jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs");
        setActivityAliasesState(disableAliases, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    /**
     * Enables the alias that matches the host activity and disables the other three, so at most
     * one of the four is enabled. Any other host type leaves every alias unchanged.
     */
    private void updateCustomTabAliases() {
        FragmentActivity activity = getActivity();
        List<String> enableAliases;
        List<String> disableAliases;

        if (activity instanceof ProjectManagerActivity) {
            enableAliases = Arrays.asList(
                    "jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs");
            disableAliases = Arrays.asList(
                    "jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs",
                    "jp.co.draratro.mc.musicpro.ui.VideoEditActivityAliasForCustomTabs",
                    "jp.co.draratro.mc.musicpro.ui.VideoRecordingActivityAliasForCustomTabs");
        } else if (activity instanceof AudioActivity) {
            enableAliases = Arrays.asList(
                    "jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs");
            disableAliases = Arrays.asList(
                    "jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs",
                    "jp.co.draratro.mc.musicpro.ui.VideoEditActivityAliasForCustomTabs",
                    "jp.co.draratro.mc.musicpro.ui.VideoRecordingActivityAliasForCustomTabs");
        } else if (activity instanceof VideoEditActivity) {
            enableAliases = Arrays.asList(
                    "jp.co.draratro.mc.musicpro.ui.VideoEditActivityAliasForCustomTabs");
            disableAliases = Arrays.asList(
                    "jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs",
                    "jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs",
                    "jp.co.draratro.mc.musicpro.ui.VideoRecordingActivityAliasForCustomTabs");
        } else if (activity instanceof VideoActivity) {
            enableAliases = Arrays.asList(
                    "jp.co.draratro.mc.musicpro.ui.VideoRecordingActivityAliasForCustomTabs");
            disableAliases = Arrays.asList(
                    "jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs",
                    "jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs",
                    "jp.co.draratro.mc.musicpro.ui.VideoEditActivityAliasForCustomTabs");
        } else {
            return;
        }
        setActivityAliasesState(enableAliases, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        setActivityAliasesState(disableAliases, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * requireActivity throws if the fragment is detached. DONT_KILL_APP keeps the process running
     * while the component state changes.
     */
    private void setActivityAliasesState(List<String> aliases, int state) {
        Context context = requireActivity();
        String packageName = context.getPackageName();
        for (String alias : aliases) {
            ComponentName componentName = new ComponentName(packageName, alias);
            context.getPackageManager().setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
        }
    }

    private void setPurchaseFinished(boolean value) {
        purchaseFinished = value;
    }

    /**
     * NONE 0, ACTIVE 1, ENDED 2, used by the trial and basic plans.
     */
    private class ThreeStateInfo extends PlanInfo {
        public static final int STATUS_NONE = 0;
        public static final int STATUS_ACTIVE = 1;
        public static final int STATUS_ENDED = 2;

        public ThreeStateInfo(PaymentStatus paymentStatus, String type) {
            super(paymentStatus, type);
        }
    }

    /**
     * ACTIVE 0, NONE 1. These differ from ThreeStateInfo, so charge status must be compared only
     * with these constants.
     */
    private class TwoStateInfo extends PlanInfo {
        public static final int STATUS_ACTIVE = 0;
        public static final int STATUS_NONE = 1;

        public TwoStateInfo(PaymentStatus paymentStatus, String type) {
            super(paymentStatus, type);
        }
    }

    /**
     * A deferred step that addAccountThen runs from its onCancelled callback.
     */
    private interface Action {
        void run();
    }
}
