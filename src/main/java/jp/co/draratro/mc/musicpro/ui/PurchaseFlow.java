/*
 * Runs a size-purchase flow. A caller starts it with a requested size; it signs in, shows a wait
 * dialog, connects a web socket, asks the billing manager whether an earlier billing is still
 * pending, checks subscription progress, queries payment status and finally reports a page number
 * to a PopupWindowListener. PurchaseManager outcomes return through a nested callback that holds
 * the flow weakly, arms a timeout when a request ends and restarts the status check after success.
 * The slowResponse flag is shared by the socket path and those callbacks, and restSize carries the
 * requested size across the asynchronous steps. release() ends use of the flow, dropping the
 * manager that the other public methods call into.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConvertController;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudTaskListener;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.WaitDialogManager;
import jp.co.draratro.mc.musicpro.util.WebSocketClient;

import org.json.JSONException;
import org.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class PurchaseFlow {
    private static final String TAG = "Billing";

    /**
     * 3 * 60 * 1000 = 180000 ms; onEnd arms this delay before a request is treated as timed out.
     */
    public static final int PURCHASE_TIMEOUT_MS = 3 * 60 * 1000;
    /**
     * 20 * 1000 = 20000 ms; the delay after which a kept wait dialog is hidden, both in
     * slow-response mode and while signing in.
     */
    private static final int SLOW_RESPONSE_MS = 20 * 1000;

    private Activity activity;
    private PurchaseManager billing;
    private PopupWindowListener listener;
    /**
     * Field initializers run before the constructor body, so this callback already exists when it
     * is handed to PurchaseManager in the constructor.
     */
    private PurchaseManager.PurchaseCallback purchaseCallback = new PurchaseCallbackImpl(this);

    /**
     * Last positive size requested; restarts pass -1 so this stored value is reused.
     */
    private long restSize;
    /**
     * Whether this flow itself last asked for the wait dialog; updateProgress reads it before
     * dismissing.
     */
    private boolean progressShown;
    /**
     * Set when checkBillingContinue reports a pending billing; while true, purchase outcomes are
     * routed through onContinueFinished.
     */
    private boolean slowResponse;
    private boolean basicPlan = false;

    public PurchaseFlow(Activity activity, @NotNull PopupWindowListener listener) {
        this.activity = activity;
        this.listener = listener;
        billing = new PurchaseManager(activity, purchaseCallback);
    }

    /**
     * Static nested class holding the flow through a WeakReference, so the manager and pending
     * handler tasks do not keep the flow and its activity strongly reachable; each handler checks
     * for a cleared reference and returns early.
     */
    private static class PurchaseCallbackImpl implements PurchaseManager.PurchaseCallback {
        private final WeakReference<PurchaseFlow> parentRef;
        /**
         * Bound to the main looper, so the timeout task runs on the UI thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Runnable timeoutTask;

        public PurchaseCallbackImpl(PurchaseFlow parent) {
            this.parentRef = new WeakReference<>(parent);
            // One Runnable instance is kept so removeCallbacks can match exactly the task that
            // postDelayed queued.
            timeoutTask = this::onTimeout;
        }

        /**
         * Treats a timeout as error -1, which matches none of the special codes and so ends in the
         * generic error dialog, then closes the popup if a listener is still set.
         */
        private void onTimeout() {
            LogUtils.error("PurchaseCallback timeout");
            onError(-1);

            PurchaseFlow parent = parentRef.get();
            if (parent == null) {
                LogUtils.error("PurchaseCallback timeout check. parent null");
                return;
            }

            if (getListener(parent) != null) {
                LogUtils.debug("PurchaseCallback timeout check. mPopupWindowListener.close()");
                getListener(parent).close();
            }
        }

        @Override
        public void onStart() {
            LogUtils.debug("onPurchaseStarted is called");
            WaitDialogManager.getInstance().show();
        }

        @Override
        public void onError(int resultOrErrorCode) {
            LogUtils.debug("onPurchaseErrorOccurred is called: errorCode = " + resultOrErrorCode);
            // Cancelling first keeps a pending timeout from reporting a second error after this
            // one.
            cancelTimeout();

            PurchaseFlow parent = parentRef.get();
            if (parent == null) {
                LogUtils.debug("onPurchaseErrorOccurred. parent null.");
                return;
            }

            WaitDialogManager.getInstance().dismissDelayed();

            // In slow-response mode the flag is cleared with isErrorOrCancel true, so the tuning
            // flow is not restarted.
            if (isSlowResponse(parent)) {
                onContinueFinished(true);
            }

            if (getActivity(parent) != null) {
                // Posted to the main handler because dialogs must be shown on the UI thread;
                // skipped when the flow has no activity.
                MainHandler.getInstance().post(() -> showPurchaseError(resultOrErrorCode, parent));
            }
        }

        /**
         * Picks a dialog by result code: 305397776 shows a simple notice, 305397765, 4 and 3 show
         * the contact-support dialog, 305397761 shows the R3 info, and any other code shows a
         * generic error dialog tagged "error_dialog".
         */
        private static void showPurchaseError(int resultOrErrorCode, PurchaseFlow parent) {
            if (resultOrErrorCode == 305397776) {
                CommonDialogs.showSimpleNotice();
            } else if (resultOrErrorCode == 305397765
                    || resultOrErrorCode == 4
                    || resultOrErrorCode == 3) {

                CommonDialogs.showContactSupportDialog();
            } else if (resultOrErrorCode == 305397761) {
                CommonDialogs.showR3Info();
            } else {
                BaseActivity.showCommonDialog(getActivity(parent),
                        new SimpleDialog(SimpleDialog.SimpleDialogType.SIMPLE_ERROR, true, null, getActivity(parent)), "error_dialog");
            }
        }

        @Override
        public void onEnd() {
            LogUtils.debug("onPurchaseRequested is called");
            cancelTimeout();
            // Removing before posting keeps at most one pending timeout; a second onEnd restarts
            // the 180000 ms countdown instead of adding another.
            mainHandler.postDelayed(timeoutTask, PURCHASE_TIMEOUT_MS);
        }

        @Override
        public void onSuccess() {
            LogUtils.debug("onPurchaseFinished is called");
            cancelTimeout();

            PurchaseFlow parent = parentRef.get();
            if (parent == null) {
                LogUtils.debug("onPurchaseFinished. parent null.");
                return;
            }

            WaitDialogManager.getInstance().dismissDelayed();

            // Both branches end in startTuningFlow with -1, so the stored restSize is reused; the
            // slow path also clears slowResponse through onContinueFinished.
            if (isSlowResponse(parent)) {
                onContinueFinished(false);
            } else {
                LogUtils.debug("recheck rest size after billing");
                startTuningFlow(parent, -1);
            }
        }

        @Override
        public void onCanceled() {
            LogUtils.debug("onPurchaseCanceled is called");
            cancelTimeout();

            PurchaseFlow parent = parentRef.get();
            if (parent == null) {
                LogUtils.debug("onPurchaseCanceled. parent null.");
                return;
            }

            WaitDialogManager.getInstance().dismissDelayed();
            // Cancellation never restarts the flow; it only clears a pending slow-response state.
            if (isSlowResponse(parent)) {
                onContinueFinished(true);
            }
        }

        /**
         * Ends slow-response mode; only a success (false) restarts the status check with the
         * stored size.
         */
        private void onContinueFinished(boolean isErrorOrCancel) {
            LogUtils.debug("onContinueFinished is called. isErrorOrCancel = " + isErrorOrCancel);

            PurchaseFlow parent = parentRef.get();
            if (parent == null) {
                LogUtils.debug("onPurchaseErrorOccurred. parent null.");
                return;
            }

            setSlowResponse(parent, false);

            if (!isErrorOrCancel) {
                LogUtils.debug("billing continue finish. so start normal studio tuning flow");
                startTuningFlow(parent, -1);
            }
        }

        private void cancelTimeout() {
            LogUtils.debug("resetTimeoutHandler");
            mainHandler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Showing always goes to the shared WaitDialogManager, and progressShown records the latest
     * request, so a show followed by a hide dismisses once.
     */
    private void updateProgress(boolean doShow) {
        if (doShow) {
            WaitDialogManager.getInstance().show();
        } else {
            // dismissDelayed is called only when this flow showed the progress itself, so a dialog
            // shown by others is left alone.
            if (progressShown) {
                WaitDialogManager.getInstance().dismissDelayed();
            }
        }
        progressShown = doShow;
    }

    /**
     * Once the socket connects, asks the manager whether an earlier billing is still continuing.
     * If yes, the flow enters slow-response mode, keeps the wait dialog and schedules
     * hideSlowProgress after 20 s; if no, it dismisses the dialog and starts the status check with
     * requestedSize. A failed connection, a released manager or an already pending slow response
     * instead hand the caller's callback a null message.
     */
    private void queryBilling(long requestedSize, Handler.Callback callback) {
        WebSocketClient.getInstance().connect(new WebSocketClient.ConnectionCallback() {
            @Override
            public void onConnected() {
                if (getBilling(PurchaseFlow.this) != null && !isSlowResponse(PurchaseFlow.this)) {
                    setSlowResponse(PurchaseFlow.this, getBilling(PurchaseFlow.this).checkBillingContinue());
                    if (isSlowResponse(PurchaseFlow.this)) {
                        // hide progress locking the operation if no response in 20sec.
                        MainHandler.getInstance().postDelayed(this::hideSlowProgress, SLOW_RESPONSE_MS);
                    } else {
                        WaitDialogManager.getInstance().dismissDelayed();
                        startTuningFlow(PurchaseFlow.this, requestedSize);
                    }
                    return;
                }
                // Reached when billing is null after release() or a slow response is already
                // pending.
                callback.handleMessage(null);
            }

            @Override
            public void onConnectionFailed() {
                callback.handleMessage(null);
                WaitDialogManager.getInstance().dismissDelayed();
            }

            // Acts only if the flag is still set; when a purchase callback has already cleared it
            // through onContinueFinished, this delayed task does nothing.
            private void hideSlowProgress() {
                if (isSlowResponse(PurchaseFlow.this)) {
                    setSlowResponse(PurchaseFlow.this, false);
                    WaitDialogManager.getInstance().dismissDelayed();
                    LogUtils.debug("hides progress locking the operation" + "because of slow response.");
                }
            }
        });
    }

    /**
     * Returns the flag that handleBillingInfo sets from the server's billing info.
     */
    private boolean isBasicPlan(long requestedSize, Handler.Callback callback) {
        return basicPlan;
    }

    /**
     * Installed as the show listener so touches outside the dialog do not dismiss it.
     */
    private static void disableCanceledOnTouchOutside(DialogNormal dialog, Dialog anInterface) {
        anInterface.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds the store's subscription-management address for the basic plan product and this
     * package and opens it with ACTION_VIEW.
     */
    private boolean openSubscriptionPage(DialogNormal simpleWarningDialog, View v) {
        String message = "https://play.google.com/store/account/subscriptions?sku=" + "musicpro_basic_plan_1000mb_one_month_580_yen";
        message += "&package=jp.co.draratro.mc.musicpro";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(message));
        activity.startActivity(intent);
        return false;
    }

    /**
     * Retry button action: re-runs queryBilling with the same size and callback.
     */
    private boolean onDialogRetry(long requestedSize, Handler.Callback callback, DialogNormal basicDialog, View view) {
        queryBilling(requestedSize, callback);
        return false;
    }

    private void retryQueryBilling(long requestedSize, Handler.Callback callback) {
        queryBilling(requestedSize, callback);
    }

    /**
     * A positive argRestSize replaces the stored size; zero or negative keeps it. Example:
     * restSize 500 and argument -1 keeps 500 and continues; restSize 0 and argument -1 dismisses
     * the wait dialog and stops. Otherwise it asks the cloud converter about the signed-in user
     * and continues in onCheckSubscription.
     */
    private static void startTuning(final PurchaseFlow flow, long argRestSize) {
        if (flow == null) {
            return;
        }
        if (argRestSize > 0) {
            flow.restSize = argRestSize;
        }
        if (flow.restSize <= 0) {
            WaitDialogManager.getInstance().dismissDelayed();
            return;
        }

        PurchaseManager.BillingInfoListener billingInfoListener = new PurchaseManager.BillingInfoListener() {
            @Override
            public void onBillingInfo(PaymentStatus paymentStatus) {
                // Reads restSize when the status arrives, so a later change to the stored size is
                // what gets reported.
                flow.notifyResult(paymentStatus, getRestSize(flow));
            }
        };

        // Hides the wait dialog only if this flow showed it.
        flow.updateProgress(false);

        CloudConvertController cloudConverter = new CloudConvertController(flow.activity.getApplicationContext());
        cloudConverter.requestProgress(
                AccountManager.getInstance(flow.activity).getUserId(),
                subscribed -> onCheckSubscription(flow, billingInfoListener, subscribed));

    }

    /**
     * Dismisses the wait dialog, then queries payment status when the flag is false and tells the
     * listener onSubscriptionMissing when it is true.
     */
    private static void onCheckSubscription(PurchaseFlow flow, PurchaseManager.BillingInfoListener billingInfoListener, boolean subscribed) {
        WaitDialogManager.getInstance().dismissDelayed();

        if (!subscribed) {
            flow.queryPurchase(billingInfoListener);
        } else {
            if (flow.listener != null) {
                flow.listener.onSubscriptionMissing();
            }
        }
    }

    /**
     * Static accessors let the nested callback and anonymous listeners reach the flow's fields
     * through a plain flow reference.
     */
    static long getRestSize(PurchaseFlow flow) {
        return flow.restSize;
    }

    static Activity getActivity(PurchaseFlow flow) {
        return flow.activity;
    }

    static boolean isSlowResponse(PurchaseFlow flow) {
        return flow.slowResponse;
    }

    static void setSlowResponse(PurchaseFlow flow, boolean slowResponse) {
        flow.slowResponse = slowResponse;
    }

    static PurchaseManager getBilling(PurchaseFlow flow) {
        return flow.billing;
    }

    static PopupWindowListener getListener(PurchaseFlow flow) {
        return flow.listener;
    }

    static boolean checkBasicPlan(PurchaseFlow flow, long restSize, Handler.Callback callback) {
        return flow.isBasicPlan(restSize, callback);
    }

    static void setProgressShown(PurchaseFlow flow, boolean doShow) {
        flow.updateProgress(doShow);
    }

    static void queryBillingFrom(PurchaseFlow flow, long requestedSize, Handler.Callback callback) {
        flow.queryBilling(requestedSize, callback);
    }

    static void startTuningFlow(PurchaseFlow flow, long argRestSize) {
        startTuning(flow, argRestSize);
    }

    /**
     * Clears the manager's activity, then drops the manager and listener; notifyResult and
     * onTimeout check the listener for null afterwards.
     */
    public void release() {
        billing.clearActivity();
        billing = null;
        listener = null;
    }

    /**
     * The four entry points below forward the size straight to PurchaseManager; the restorable
     * variants pass true to its check methods.
     */
    public void purchaseSize(long restSize) {
        billing.startBasicPlan(restSize);
    }

    public void purchaseSizeRestorable(long restSize) {
        billing.checkBasicPlan(restSize, true);
    }

    public void consumeSize(long restSize) {
        billing.startChargePurchase(restSize);
    }

    public void consumeSizeRestorable(long restSize) {
        billing.checkDataCharge(restSize, true);
    }

    /**
     * Sums the rest sizes of the active plans and reports page 6 when they cover consumeSize.
     * Otherwise page 1 means no trial started or finished, 3 a trial running without basic, 2 a
     * finished trial without basic and not cancelled, 5 any other state without basic, and 4 basic
     * active. Example: trial active with 100, no basic, consumeSize 300 gives sum 100 < 300, so
     * page 3; with basic active and basicRestSize 400 the sum reaches 500 and page 6 is reported.
     */
    public void notifyResult(PaymentStatus status, long consumeSize) {
        if (listener == null) {
            return;
        }

        long purchased = sumPurchasedSize(status);

        if (purchased >= consumeSize) {
            // enough size available
            listener.onResult(6, consumeSize, status);
            return;
        }

        // size shortage: pick the page by plan state
        if (!status.trialActive && !status.trialDone) {
            listener.onResult(1, consumeSize, status);
        } else if (status.trialActive && !status.basic) {
            listener.onResult(3, consumeSize, status);
        } else if (status.trialDone && !status.basic && !status.basicCancelled) {
            listener.onResult(2, consumeSize, status);
        } else if (!status.basic) {
            listener.onResult(5, consumeSize, status);
        } else {
            listener.onResult(4, consumeSize, status);
        }
    }

    /**
     * Each rest size counts only when its flag is set, so a leftover size on an inactive plan adds
     * nothing.
     */
    private long sumPurchasedSize(PaymentStatus status) {
        long sum = 0;
        if (status.trialActive) {
            sum += status.trialRestSize;
        }

        if (status.basic) {
            sum += status.basicRestSize;
        }

        if (status.charge) {
            sum += status.chargeRestSize;
        }

        return sum;
    }

    public void startPurchase(long requestedSize, final Handler.Callback callback) {
        // Stored before login so later restarts with -1 reuse this size.
        this.restSize = requestedSize;

        GoogleAuthManager authManager = GoogleAuthManager.getInstance(activity);
        authManager.login(new CloudTaskListener() {
            @Override
            public void onFinished() {
                // Hides progress this flow showed before showing the shared wait dialog for the
                // billing check.
                setProgressShown(PurchaseFlow.this, false);
                WaitDialogManager.getInstance().show();

                MailDeliveryController.fetchAgreementStatus();

                // When the basic-plan flag is set, stops here without querying billing.
                if (checkBasicPlan(PurchaseFlow.this, requestedSize, callback)) {
                    return;
                }

                queryBillingFrom(PurchaseFlow.this, requestedSize, callback);
            }

            @Override
            public void onCancelled() {
                // The caller is told first, then the progress is hidden and the login state is
                // rechecked on a later turn of the main loop.
                callback.handleMessage(null);
                setProgressShown(PurchaseFlow.this, false);
                Runnable runnable = () -> checkLogin(authManager);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(runnable);
            }

            private static void checkLogin(GoogleAuthManager authManager) {
                authManager.checkLoginState();
            }

            @Override
            public void onProgressUpdate(String originalMessage, List<Integer> codes) {
                // The caller is notified for every update; only "tab is closed by manual" with
                // code 4 keeps the progress shown, and hideProgress clears it 20 s later, while
                // any other message hides it at once.
                callback.handleMessage(null);
                LogUtils.error(originalMessage);
                if (originalMessage.equals("tab is closed by manual")) {
                    if (codes.contains(4)) {
                        // keep the progress while signing in, hide it after a delay
                        LogUtils.debug("inSigning. continue displaying progress");
                        setProgressShown(PurchaseFlow.this, true);
                        MainHandler.getInstance().postDelayed(this::hideProgress, SLOW_RESPONSE_MS);
                    }
                } else {
                    setProgressShown(PurchaseFlow.this, false);
                }
            }

            private void hideProgress() {
                setProgressShown(PurchaseFlow.this, false);
            }
        });
    }

    public void startNotifyUpdates(long requestedSize) {
        this.billing.startNotifyUpdates(requestedSize);
    }

    public void stopBilling() {
        this.billing.sendBetaChargeStatus();
    }

    public void queryPurchase(PurchaseManager.BillingInfoListener listener) {
        this.billing.checkBillingInfo(listener);
    }

    /**
     * A listener interface for reporting each dialog behavior.
     */
    public interface PopupWindowListener {

        /**
         * Closes the popup window.
         */
        void close();

        /**
         * warn user their size dialog on screen.
         *
         * @param pageType Number of dialog to show.
         * @param requestedSize Requested size by user.
         * @param status Purchase status now.
         */
        void onResult(int pageType, long requestedSize, PaymentStatus status);

        void onSubscriptionMissing();
    }

    /**
     * A null result returns without touching basicPlan. When basic is true and packageName_basic
     * equals this app's package, the flag is set and a dialog that cannot be cancelled is shown,
     * whose OK button opens the subscription page, whose cancel button retries the billing query
     * and whose dismissal re-queries too. Any other result clears the flag, and a missing or
     * mistyped key leaves it unchanged and is logged.
     */
    private void handleBillingInfo(long requestedSize, Handler.Callback callback, JSONObject result) {
        LogUtils.debugWithTag("PATH_BILLING_INFO", LogUtils.jsonToString(result));
        if (result == null) {
            return;
        }

        try {
            boolean basic = result.getBoolean("basic");
            String packageName = result.getString("packageName_basic");
            if (basic && packageName.equals("jp.co.draratro.mc.musicpro")) {
                basicPlan = true;
                String message1 = AppUtils.getFormattedString(R.string.basic_dialog_message_1);
                String message2 = AppUtils.getFormattedString(R.string.basic_dialog_message_2);
                String message3 = AppUtils.getFormattedString(R.string.basic_dialog_message_3);
                String message4 = AppUtils.getFormattedString(R.string.basic_dialog_message_4);
                String message5 = AppUtils.getFormattedString(R.string.basic_dialog_message_5);
                String message6 = AppUtils.getFormattedString(R.string.basic_dialog_message_6);
                new DialogNormal<>().setMessage(message1 + "\n\n" + message2 + "\n\n" + message3 + "\n\n" + message4 + "\n\n" + message5 + "\n\n" + message6)
                        .setOkButton(AppUtils.getFormattedString(R.string.btn_cancel), this::openSubscriptionPage)
                        .setCancelButton(AppUtils.getFormattedString(R.string.btn_retry), (dialog, view) -> onDialogRetry(requestedSize, callback, dialog, view))
                        .setOnShowListener(PurchaseFlow::disableCanceledOnTouchOutside)
                        .setCancelable(false)
                        .setOnDismissTask(() -> retryQueryBilling(requestedSize, callback))
                        .show();
                LogUtils.debugWithTag(TAG, "show A version subscribe dialog");
            } else {
                basicPlan = false;
            }
        } catch (JSONException e) {
            LogUtils.errorWithTag(TAG, "JSONException e: " + e);
        }
    }
}
