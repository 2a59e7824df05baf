/*
 * Gates a screen behind a billing check. It shows a login prompt, a progress state, a payment
 * prompt or an error message, and calls OnCheckPassedListener when the account has an active trial
 * or basic plan. refresh is the entry point and chooses between the web login prompt and
 * startChecker. startChecker builds one PurchaseManager and calls checkPayments, which posts the
 * user and device ids to the billing info API. Each reply is handled on the main handler, verified
 * and mapped to a mode that picks the status text and the PaymentDialog opened on retry. A
 * successful purchase reruns the check.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudTaskListener;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.PaymentDialog;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;
import jp.co.draratro.mc.musicpro.util.CryptUtil;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.DialogManager;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.WaitDialogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PitchLoadingView extends ConstraintLayout {
    private View loadingView;
    private View progressView;
    private View resultView;
    private TextView statusText;
    private TextView errorText;
    private View footerView;
    private PaymentDialog dialog;
    /**
     * Holds the last status that did not pass, reused by the retry button to open the payment
     * dialog.
     */
    private PaymentStatus pendingInfo;
    private OnCheckPassedListener callback;
    private String fromPage;
    /**
     * 1, 2 or 5, chosen in handleBillingResponse and passed to PaymentDialog and the analytics
     * screen name.
     */
    private int mode;
    /**
     * Cleared before each request and set by the first handled reply, so only one reply per
     * request is applied.
     */
    private boolean requested;
    /**
     * Base time for the elapsed milliseconds logged with each screen change.
     */
    private long startTime;
    /**
     * Set on purchase success so later errors from that flow show no dialog; cleared when a new
     * purchase starts.
     */
    private boolean checkCompleted = false;
    private boolean webLoginStarted = false;
    private boolean messageShown = false;
    private PurchaseManager purchaseChecker;


    public PitchLoadingView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PitchLoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PitchLoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void checkPayments() {
        Context context = MusicProApp.getAppContext();
        if (NetworkUtils.isOffline(context)) {
            progressView.setVisibility(GONE);
            showFallbackMessage();
            return;
        }
        progressView.setVisibility(VISIBLE);
        JSONObject body = new JSONObject();
        // A JSON failure is only logged; the request is still sent with whatever fields were added
        // before it.
        try {
            AccountManager manager = AccountManager.getInstance(AppUtils.getAppContext());
            body.put("sub", manager.getUserId());
            body.put("androidId", DeviceIdUtils.getAndroidId());
        } catch (JSONException e) {
            LogUtils.error("notify checkPayments body: " + e);
        }
        requested = false;
        final String API_BILLING_GET_INFO = "api/v1/billing/info";
        // The reply goes through postBillingResponse, which moves handling onto the main handler
        // before any view is touched.
        AwsApiClient.requestApiAsync(API_BILLING_GET_INFO, body, response -> {
            postBillingResponse(response);
        });

    }

    private void startChecker() {
        // The PurchaseManager is built only on the first call, but every call runs a fresh payment
        // check.
        if (purchaseChecker == null) {
            purchaseChecker = new PurchaseManager(AppUtils.getActivity(), new PurchaseManager.PurchaseCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onError(int code) {
                    // Errors arriving after a completed purchase are ignored.
                    if (checkCompleted) {
                        return;
                    }
                    // Billing error codes mapped to their notice dialogs
                    MainHandler.getInstance().post(() -> {
                        if (code == 305397776) {
                            CommonDialogs.showSimpleNotice();
                        } else if (code == 305397765 || code == 4 || code == 3) {
                            CommonDialogs.showContactSupportDialog();
                        } else if (code == 305397761) {
                            CommonDialogs.showR3Info();
                        } else {
                            CommonDialogs.showSimpleError();
                        }
                    });
                }

                @Override
                public void onEnd() {
                }

                @Override
                public void onCanceled() {
                }

                @Override
                public void onSuccess() {
                    // Set before posting so an error arriving in the meantime is already ignored.
                    checkCompleted = true;
                    MainHandler.getInstance().post(() -> {
                        WaitDialogManager.getInstance().dismiss();
                        dialog.dismiss();
                        resultView.setVisibility(GONE);
                        DialogManager.getInstance().setShowRequested(true);
                        // After the purchase, the dialogs close and the server is asked again, so
                        // the callback fires only once the new status comes back.
                        checkPayments();
                    });
                }
            });
        }
        checkPayments();
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(ResourceIds.Mipmap.mipmap_I0, this);
        loadingView = findViewById(ResourceIds.Layout2.layout_B7);
        progressView = findViewById(ResourceIds.Layout2.layout_y7);
        resultView = findViewById(ResourceIds.Layout2.layout_g7);
        statusText = findViewById(ResourceIds.Layout2.layout_h7);
        footerView = findViewById(ResourceIds.Layout2.layout_r7);
        errorText = findViewById(ResourceIds.Layout2.layout_s7);
        findViewById(ResourceIds.Layout2.layout_A7).setOnClickListener(this::onWebLoginClick);
        findViewById(ResourceIds.Layout2.layout_f7).setOnClickListener(this::onRetryClick);
    }

    private void handleBillingResponse(JSONObject result) {
        // A second reply for the same request is ignored until checkPayments clears the flag
        // again.
        if (requested) {
            return;
        }
        requested = true;

        Context context = MusicProApp.getAppContext();
        // A reply that fails signature verification gets the same fallback message as being
        // offline.
        if (!CryptUtil.verifySignature(result, context)) {
            progressView.setVisibility(GONE);
            showFallbackMessage();
            return;
        }
        PaymentStatus info = new PaymentStatus(result);

        BillingStatusManager.applyBillingInfo(info);
        if (!info.loaded) {
            progressView.setVisibility(GONE);
            showFallbackMessage();
        } else if (info.trialActive || info.basic) {
            if (callback != null) {
                callback.onCheckPassed();
            }
        } else {
            pendingInfo = info;
            // Here trialActive and basic are both false. So mode 1 means trialDone is false, mode
            // 2 means trialDone is true and basicCancelled is false, and mode 5 means trialDone
            // and basicCancelled are both true.
            if (!info.trialActive && !info.trialDone) {
                mode = 1;
                statusText.setText(ResourceIds.String.string_wc);
            } else if (info.trialDone && !info.basic && !info.basicCancelled) {
                mode = 2;
                statusText.setText(ResourceIds.String.string_kc);
            } else {
                mode = 5;
                statusText.setText(ResourceIds.String.string_Qb);
            }
            progressView.setVisibility(GONE);
            resultView.setVisibility(VISIBLE);
        }
    }

    private void postBillingResponse(JSONObject result) {
        MainHandler.getInstance().post(() -> {
            handleBillingResponse(result);
        });
    }

    private void onWebLoginClick(View v) {
        // Logs the time elapsed since startTime when leaving for the web login page.
        AnalyticsEvents.logScreenChanged(fromPage, "web_google_user_login_page", System.currentTimeMillis() - startTime);
        webLoginStarted = true;
        // The login runs on a background thread; each of its callbacks posts view work back to the
        // main handler.
        ThreadHelper.executeBackground(this::runWebLogin);

    }

    private void runWebLogin() {
        startWebLogin();
    }

    private void onRetryClick(View v) {
        showPaymentDialog(pendingInfo, mode);
    }

    private void startWebLogin() {
        GoogleAuthManager googleAuthManager = GoogleAuthManager.getInstance(AppUtils.getActivity());
        googleAuthManager.login(new CloudTaskListener() {
            @Override
            public void onFinished() {
                Runnable checkLoginState = () -> {
                    googleAuthManager.checkLoginState();
                };
                MainHandler.getInstance().post(checkLoginState);
            }

            @Override
            public void onCancelled() {
                // A cancelled login hides the prompt. If offline, the fallback message shows;
                // otherwise the payment check starts.
                webLoginStarted = false;
                MainHandler.getInstance().post(() -> {
                    loadingView.setVisibility(GONE);
                    if (NetworkUtils.isOffline(MusicProApp.getAppContext())) {
                        showFallbackMessage();
                    } else {
                        startChecker();
                    }
                });
            }

            @Override
            public void onProgressUpdate(String message, List<Integer> dataTypes) {
                // A manual tab close while a login is in progress swaps the login prompt for the
                // progress view. Any other progress message, or a close without that data type,
                // clears webLoginStarted.
                if (message.equals("tab is closed by manual")) {
                    boolean isClosedByTab = dataTypes.contains(4);
                    if (isClosedByTab && isWebLoginStarted()) {
                        MainHandler.getInstance().post(() -> {
                            loadingView.setVisibility(View.GONE);
                            progressView.setVisibility(View.VISIBLE);
                        });
                    } else {
                        webLoginStarted = false;
                    }
                } else {
                    webLoginStarted = false;
                }
            }
        });
    }

    private boolean isWebLoginStarted() {
        return webLoginStarted;
    }

    private void hideAll() {
        loadingView.setVisibility(GONE);
        progressView.setVisibility(GONE);
        resultView.setVisibility(GONE);
        if (footerView != null) {
            footerView.setVisibility(GONE);
        }
        errorText.setVisibility(GONE);
    }

    private void showFallbackMessage() {
        messageShown = true;
        StringBuilder sb = new StringBuilder();

        // An extra first line is added only when the stored refresh status differs from the
        // timestamped hash of "not_contract". Each line, including the last, ends with a newline.
        if (!BillingStatusManager.getStatusRefreshed().equals(BillingStatusManager.hashWithTimestamp("not_contract"))) {
            sb.append(AppUtils.getFormattedString(ResourceIds.String.string_L3));
            sb.append("\n");
        }

        sb.append(AppUtils.getFormattedString(ResourceIds.String.string_S3))
                .append("\n")
                .append(AppUtils.getFormattedString(ResourceIds.String.string_Ub))
                .append("\n");
        errorText.setText(sb.toString());
        errorText.setVisibility(VISIBLE);
        if (footerView != null) {
            footerView.setVisibility(VISIBLE);
        }
    }

    public boolean isMessageShown() {
        return messageShown;
    }


    protected void showPaymentDialog(PaymentStatus info, final int mode) {
        dialog = new PaymentDialog(mode, null, info, 0, null, fromPage);
        dialog.setListener(new PaymentDialog.PaymentListener() {

            @Override
            public void cancel() {
            }

            @Override
            public void next() {
                Context context = MusicProApp.getAppContext();
                if (NetworkUtils.isOffline(context)) {
                    new DialogNormal<>()
                            .setMessage(ResourceIds.String.string_cc)
                            .setOkButton(null)
                            .show();
                    return;
                }
                // Cleared so that errors from this new purchase flow show their dialogs again.
                checkCompleted = false;
                DialogManager.getInstance().setShowRequested(false);
                // Mode 1 starts notify updates; modes 2 and 5 both start the basic plan.
                if (mode == 1) {
                    purchaseChecker.startNotifyUpdates(1000L);
                } else {
                    purchaseChecker.startBasicPlan(1000L);
                }
            }
        });
        final BaseActivity activity =
                (BaseActivity) AppUtils.getActivity();
        final FragmentManager manager =
                activity.getSupportFragmentManager();
        dialog.show(manager, PaymentDialog.TAG);
        // The mode is part of the screen name, so mode 2 logs "high_quality_payment_page_2".
        AnalyticsEvents.logScreenChanged(fromPage, "high_quality_payment_page_" + mode, System.currentTimeMillis() - startTime);
    }

    public void refresh() {
        // Resets the message flag and hides every state before picking one, so repeated calls
        // start from a blank view.
        messageShown = false;
        hideAll();
        Context context = MusicProApp.getAppContext();
        if (NetworkUtils.isOffline(context)) {
            showFallbackMessage();
            return;
        }
        AccountManager googleAccountManager = AccountManager.getInstance(AppUtils.getAppContext());
        // Without a Google account only the login prompt shows, and no payment check runs until
        // login ends.
        if (googleAccountManager.getGoogleAccount() == null) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            startChecker();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consuming every touch that reaches this view stops it from falling through to views
        // underneath while the gate is shown.
        return true;
    }

    public void setCallBack(OnCheckPassedListener listener) {
        callback = listener;
    }

    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public interface OnCheckPassedListener {
        void onCheckPassed();
    }




}
