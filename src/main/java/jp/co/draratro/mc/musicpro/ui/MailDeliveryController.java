/*
 * Shows and syncs a mail-delivery consent checkbox in one of two forms: a modal dialog, or an
 * inline view added to a container and tied to the activity lifecycle. Both forms go through
 * bindDialogViews, which sets the shared static checkbox and flags; later reads of getMailCheckBox
 * use the view bound most recently. Requests are built in sendAgreementRequest, run by
 * SendAgreementRunnable on TaskExecutor, parsed by AgreementResponseHandler, and handed back
 * through AppUtils.post. The confirmed answer is also kept per Google account in PreferenceStore
 * as the string "true" or "false". It serves as a fallback when the server cannot be reached, and
 * as the marker that fetchAgreementStatus checks.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.idd.PageNames;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.ServerInfoDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.WaitDialogManager;

import org.json.JSONObject;

public class MailDeliveryController {
    private static final String KEY_PREFIX = "KEY_MAIL_DELIVERY";
    public static final String JSON_KEY_SUB = "sub";
    public static final String JSON_KEY_AGREEMENT_MAIL = "agreementmail";

    /**
     * Maximum age of a fetchAgreementStatus reply; later replies are ignored.
     */
    private static long CONFIRM_TIMEOUT_MS = 5000;

    private static WeakReference<AppCompatActivity> activityRef;
    private static CheckBox mailCheckBox;
    public static boolean isInDialog = false;
    /**
     * Set only by a touch on the inline checkbox; it marks a change that has not yet been sent,
     * and is cleared once the change is sent or dropped.
     */
    public static boolean checkChangedByUser = false;
    /**
     * Last value the server confirmed; trySubmitPending reverts the checkbox to it when a send
     * fails.
     */
    private static boolean mailAgreed = false;
    /**
     * Set while the privacy policy page is opened, so the next ON_STOP clears it instead of
     * submitting.
     */
    private static boolean privacyPolicyOpen = false;
    public static boolean isAttached = false;
    /**
     * Start time for the durations passed to AnalyticsEvents.logScreenChanged.
     */
    private static long lastResumeTime = 0;

    private static View containerView;

    public interface DismissCallback {
        void onDismiss();
    }

    public interface ResultCallback {
        void onFailure();
        void onAgreementResult(boolean agreed);
    }

    /**
     * On resume, this re-reads the server state, sent without the agreement flag, and mirrors it
     * onto the checkbox unless a tap is still pending. On stop, it submits a pending user change. On destroy, it removes the
     * inline view.
     */
    private static LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
            // After detaching, events still delivered before the observer is removed are ignored.
            if (!isAttached) {
                return;
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                lastResumeTime = System.currentTimeMillis();
            }
            if (event == Lifecycle.Event.ON_STOP) {
                if (!isPrivacyPolicyOpen()) {
                    submitPendingChange();
                } else {
                    setPrivacyPolicyOpen(false);
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // Cleared before removal so that any later event or dismiss path treats the view
                // as gone.
                isAttached = false;
                removeMailView(getContainerView());
            } else if (event == Lifecycle.Event.ON_RESUME) {
                if (isAttached) {
                    // Both callbacks below call dismissDelayed, so the wait dialog started here is
                    // ended on success and on failure.
                    WaitDialogManager.getInstance().show();
                    // sendChange false sends only the user id, so the reply carries the server's
                    // stored answer; the passed agree value is not used.
                    sendAgreement(false, false, new ResultCallback() {
                        @Override
                        public void onFailure() {
                            WaitDialogManager.getInstance().dismissDelayed();
                            String key = getStoredKey();
                            // An empty key means no Google account, so there is no stored fallback
                            // to apply.
                            if (TextUtils.isEmpty(key)) return;

                            String stored = PreferenceStore.getString(key, "");
                            // Only the exact strings "true" or "false" change state; an empty
                            // value, which means nothing was ever saved, leaves the checkbox as it
                            // is.
                            if (stored != null && stored.equals("true")) {
                                if (!checkChangedByUser) getMailCheckBox().setChecked(true);
                                MailDeliveryController.setMailAgreed(true);
                            }
                            if (stored != null && stored.equals("false")) {
                                if (!checkChangedByUser) getMailCheckBox().setChecked(false);
                                MailDeliveryController.setMailAgreed(false);
                            }
                        }

                        @Override
                        public void onAgreementResult(boolean agreed) {
                            WaitDialogManager.getInstance().dismissDelayed();
                            if (!checkChangedByUser) getMailCheckBox().setChecked(agreed);
                            MailDeliveryController.setMailAgreed(agreed);
                        }
                    });
                }
            }
        }
    };

    public static boolean hasMailAddress() {
        String googleAccount = AccountManager.getInstance(AppUtils.getAppContext()).getGoogleAccount();
        return !TextUtils.isEmpty(googleAccount);
    }

    /**
     * Opens the privacy policy page, or shows the network error dialog when offline.
     */
    private static void openPrivacyPolicy(Activity activity, boolean inDialog, View layout) {
        // A null activity skips the offline check and opens the page anyway.
        if (activity != null && NetworkUtils.isOffline(activity)) {
            NetworkUtils.showNetworkErrorDialog(activity, null, true);
            return;
        }
        // Set before navigating, so the ON_STOP caused by leaving is not taken as a reason to
        // submit.
        privacyPolicyOpen = true;
        CoreFragment privacyPolicyFragment = new SinglePagePrivacyPolicyFragment();
        Bundle args = new Bundle();
        String fromPage = "send_mail_page";
        if (inDialog) {
            // list type 1 is the video list
            fromPage = ContentPreferences.getInstance(AppUtils.getAppContext()).getCurrentProjectListType() == ProjectManagerFragment.TYPE_VIDEO
                    ? "video_list_page"
                    : "audio_list_page";
        }
        args.putString(PageNames.FROM_PAGE_KEY, fromPage);
        // Logs time spent since the last resume or since the dialog was shown.
        AnalyticsEvents.logScreenChanged(fromPage, "privacy_policy", System.currentTimeMillis() - lastResumeTime);
        privacyPolicyFragment.setArguments(args);
        privacyPolicyFragment.navigateHome();
    }

    private static void invokeDismissCallback(DismissCallback callback, DialogInterface dialog) {
        if (callback != null) {
            callback.onDismiss();
        }
    }

    /**
     * Method to show the delivery dialog
     */
    private static void showDeliveryDialog(Activity activity, DismissCallback callback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_mail_delivery, null);
        Dialog dialog = DialogNormal.createDialog(activity, layout);
        // Back and outside touches cannot close the dialog; only the OK flow, or the network-error
        // and failure dialogs it opens, dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnDismissListener(dialogInterface -> invokeDismissCallback(callback, dialogInterface));
        // Resets the analytics timer so the privacy-policy event measures time spent on this
        // dialog.
        lastResumeTime = System.currentTimeMillis();
        // inDialog true binds no checked-change listener, so checkChangedByUser stays false while
        // this dialog is in use.
        bindDialogViews(layout, true, activity);
        View okButton = dialog.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new DialogOkClickListener(activity, dialog));
    }

    /**
     * Submits a pending change, or removes the inline mail view when there is none.
     */
    private static void onDismissClick(AppCompatActivity activity, View container, View view) {
        try {
            // true means the pending or offline path has taken over; that path removes the view
            // itself on success or on the positive button.
            if (trySubmitPending(activity)) return;
            isAttached = false;
            removeLifecycleObserver(activity);
            removeMailView(container);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }

    public static void clearSavedState() {
        String key = buildMailKey();
        // Nothing is stored when there is no account. After removal, isAgreementUnset returns
        // true, so fetchAgreementStatus asks the server again.
        if (TextUtils.isEmpty(key)) return;
        PreferenceStore.remove(key);
    }

    private static void removeLifecycleObserver(Activity activity) {
        if (activity != null) {
            // The activity must be a LifecycleOwner; any other type throws ClassCastException
            // here.
            LifecycleOwner owner = (LifecycleOwner) activity;
            if (owner.getLifecycle() != null) {
                owner.getLifecycle().removeObserver(lifecycleObserver);
            }
        }
    }

    public static void removeMailView(View container) {
        // A second call finds no root and returns early, so repeated removal does nothing.
        View layout = container.findViewById(R.id.mail_delivery_root);
        if (layout == null) return;
        if (container instanceof ViewGroup) {
            // Any pending server-info request is cancelled before the view is removed from the
            // container.
            ServerInfoDialogs.cancelServerInfoRequest();
            ((ViewGroup) container).removeView(layout);
            AnalyticsEvents.logScreenChanged("send_mail_page", "menu_main_page", System.currentTimeMillis() - lastResumeTime);
        }
    }

    /**
     * Sends the agreement request; the agreement flag is only included when sendChange is set.
     */
    private static void sendAgreementRequest(boolean sendChange, boolean agree, ResultCallback listener) {
        JSONObject json = new JSONObject();
        try {
            // "sub" carries the user id on every request; "agreementmail" is added only when a
            // change is being sent.
            json.put(JSON_KEY_SUB, AccountManager.getInstance(AppUtils.getAppContext()).getUserId());
            if (sendChange) {
                json.put(JSON_KEY_AGREEMENT_MAIL, agree);
            }
        } catch (Exception e) {
            // On a JSON error, onFailure is called directly on the caller's thread instead of
            // being posted.
            listener.onFailure();
            LogUtils.error(e.getMessage());
            return;
        }
        // agree is always passed along; AgreementResponseHandler reports it only for change
        // requests.
        TaskExecutor.getInstance().execute(new SendAgreementRunnable(json, agree, sendChange, listener));
    }

    /**
     * Method to submit checked change
     */
    private static void submitCheckedChange() {
        CompoundButton checkbox = mailCheckBox;
        // Runs only for the inline view with a user change still pending; the dialog sends its
        // changes through DialogOkClickListener.
        if (checkbox != null && !isInDialog && checkChangedByUser) {
            boolean isChecked = checkbox.isChecked();
            sendAgreementRequest(true, isChecked, new ResultCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onAgreementResult(boolean agreed) {
                    setMailAgreed(agreed);
                    // Saves the checkbox state at callback time and clears the pending flag.
                    saveAgreement(getMailCheckBox().isChecked());
                    checkChangedByUser = false;
                }
            });
        }
    }

    /**
     * Method to try submitting checked change
     */
    public static boolean trySubmitPending(Activity activity) {
        // false tells the caller there is nothing to wait for, so it may remove the view at once.
        if (!isAttached) {
            return false;
        }

        if (NetworkUtils.isOffline(activity)) {
            NetworkUtils.showNetworkErrorDialog(activity, new SimpleDialog.SimpleDialogListener() {
                @Override
                public void onPositive() {
                    removeMailView(getContainerView());
                }

                @Override
                public void onNegative() {
                }
            }, true);

            // When offline, the view stays until the error dialog's positive button removes it,
            // and the pending change is kept.
            return true;
        }
        if (checkChangedByUser && isAttached) {
            WaitDialogManager.getInstance().cancelable = false;
            WaitDialogManager.getInstance().show();
            long currentTimeMillis = System.currentTimeMillis();
            sendAgreementRequest(true, mailCheckBox.isChecked(), new ResultCallback() {
                @Override
                public void onFailure() {
                    // Reverts the checkbox to the last server-confirmed value and drops the
                    // change; the view is removed only after the error dialog is confirmed.
                    getMailCheckBox().setChecked(getMailAgreed());
                    checkChangedByUser = false;
                    WaitDialogManager.getInstance().cancelable = true;
                    WaitDialogManager.getInstance().dismissDelayed();
                    SimpleDialog simpleDialog = new SimpleDialog(SimpleDialog.SimpleDialogType.SIMPLE_ERROR, false, new SimpleDialog.SimpleDialogListener() {
                        @Override
                        public void onPositive() {
                            removeMailView(getContainerView());
                        }

                        @Override
                        public void onNegative() {
                        }
                    }, activity);
                    BaseActivity.showCommonDialog(activity, simpleDialog, "mail_error_dialog");
                }

                @Override
                public void onAgreementResult(boolean agreed) {
                    setMailAgreed(agreed);
                    checkChangedByUser = false;
                    WaitDialogManager.getInstance().cancelable = true;
                    WaitDialogManager.getInstance().dismissDelayed();
                    // Saves the server-confirmed value, then closes the inline view because the
                    // change is done.
                    saveAgreement(agreed);
                    removeMailView(getContainerView());
                }
            });
            return true;
        }
        // Attached and online, but with no change pending.
        return false;
    }

    private static void saveAgreementState(boolean agree) {
        String key = buildMailKey();
        if (TextUtils.isEmpty(key)) return;
        // Stored as "true" or "false"; the lifecycle fallback reads back exactly these strings.
        PreferenceStore.putString(key, "" + agree);
        LogUtils.debug("setHasBeenConfirm -> agree= " + agree);
    }

    @SuppressLint("InflateParams")
    public static void showDeliveryDialogDeferred(Activity activity, DismissCallback callback) {
        // Posted through AppUtils.post instead of being shown right away from the caller.
        AppUtils.post(() -> showDeliveryDialog(activity, callback));
    }

    @SuppressLint("InflateParams")
    public static void attachMailView(AppCompatActivity activity, View container) {
        // isAttached is set first, so the lifecycle observer added in setupInlineView acts on the
        // events it receives.
        isAttached = true;
        activityRef = new WeakReference<>(activity);
        containerView = container;
        View view = activity.getLayoutInflater().inflate(R.layout.view_mail_delivery, null);
        setupInlineView(activity, container, view);
        // inDialog false adds the checked-change listener that lets touches mark a pending change.
        bindDialogViews(view, false, activityRef.get());
    }

    private static void setupInlineView(AppCompatActivity activity, View container, View view) {
        view.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        view.findViewById(R.id.button_back).setOnClickListener(v -> onDismissClick(activity, container, v));
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(view);
        }
        // Removing first prevents a double registration. A freshly added observer is brought up to
        // the current state, so if the activity is already resumed it gets ON_RESUME and reads the
        // server state at once.
        removeLifecycleObserver(activity);
        activity.getLifecycle().addObserver(lifecycleObserver);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    static long getConfirmTimeout() {
        return CONFIRM_TIMEOUT_MS;
    }

    static WeakReference getActivityRef() {
        return activityRef;
    }

    static boolean getMailAgreed() {
        return mailAgreed;
    }

    static CheckBox getMailCheckBox() {
        return mailCheckBox;
    }

    static boolean isPrivacyPolicyOpen() {
        return privacyPolicyOpen;
    }

    static View getContainerView() {
        return containerView;
    }

    public static void setMailAgreed(boolean value) {
        mailAgreed = value;
    }

    static void setPrivacyPolicyOpen(boolean value) {
        privacyPolicyOpen = value;
    }

    static void setLastResumeTime(long time) {
        lastResumeTime = time;
    }

    static void notifyFailure(ResultCallback callback) {
        // Both notify methods go through AppUtils.post rather than calling the callback directly
        // inside the response handler.
        postFailure(callback);
    }

    static void notifySuccess(ResultCallback callback, boolean agree) {
        postSuccess(callback, agree);
    }

    static String getStoredKey() {
        return buildMailKey();
    }

    static void detachLifecycle(Activity activity) {
        removeLifecycleObserver(activity);
    }

    static void sendAgreement(boolean sendChange, boolean agree, ResultCallback listener) {
        sendAgreementRequest(sendChange, agree, listener);
    }

    static void submitPendingChange() {
        submitCheckedChange();
    }

    static void saveAgreement(boolean agree) {
        saveAgreementState(agree);
    }

    /**
     * Posts the failure callback through AppUtils.post.
     */
    private static void postFailure(ResultCallback listener) {
        AppUtils.post(new Runnable() {
            public void run() {
                listener.onFailure();
            }
        });
    }

    /**
     * Posts the success callback through AppUtils.post.
     */
    private static void postSuccess(ResultCallback listener, boolean agree) {
        AppUtils.post(new Runnable() {
            public void run() {
                listener.onAgreementResult(agree);
            }
        });
    }

    public static void fetchAgreementStatus() {
        // Runs only when an account exists and nothing has been stored for it yet.
        if (isAgreementUnset()) {
            long startTimeMillis = System.currentTimeMillis();
            sendAgreementRequest(false, false, new ResultCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onAgreementResult(boolean agree) {
                    // Example: a reply that arrives 5200 ms after the request is above the 5000 ms
                    // limit and is dropped; nothing is stored, so the next call asks again.
                    if (System.currentTimeMillis() - startTimeMillis > getConfirmTimeout()) {
                        return;
                    }
                    // A false answer records the decline in settings but stores nothing, so the
                    // agreement still counts as unset.
                    if (!agree) {
                        SettingsPreferences.getInstance(AppUtils.getAppContext()).setMailDeliveryDeclined(true);
                        return;
                    }
                    saveAgreement(agree);
                }
            });
        }
    }

    private static String buildMailKey() {
        String googleAccount = AccountManager.getInstance(AppUtils.getAppContext()).getGoogleAccount();
        if (TextUtils.isEmpty(googleAccount)) return "";
        // Example: for account "abc", the key is "KEY_MAIL_DELIVERYabc". Without an account, the
        // empty result makes callers skip the store.
        return KEY_PREFIX + googleAccount;
    }

    private static boolean isAgreementUnset() {
        String key = buildMailKey();
        if (TextUtils.isEmpty(key)) return false;
        String stored = PreferenceStore.getString(key, "");
        return stored.length() == 0;
    }

    public static void bindDialogViews(View view, boolean inDialog, Activity activity) {
        // Reset so that a pending flag from a previously bound view does not carry over.
        checkChangedByUser = false;
        TextView privacyLink = view.findViewById(R.id.privacy_policy_link);
        privacyLink.setOnClickListener(v -> openPrivacyPolicy(activity, inDialog, v));
        TextView emailText = view.findViewById(R.id.mail_address);
        String googleAccount = AccountManager.getInstance(AppUtils.getAppContext()).getGoogleAccount();
        emailText.setText(googleAccount);

        // Replaces the shared checkbox; every static path now reads and writes this view.
        mailCheckBox = view.findViewById(R.id.mail_delivery_checkbox);
        isInDialog = inDialog;

        mailCheckBox.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            // On detach, isAttached is cleared. For the inline view with a change pending, the
            // change is dropped and the observer is removed from the remembered activity.
            public void onViewDetachedFromWindow(View v) {
                isAttached = false;
                if (!inDialog && checkChangedByUser) {
                    checkChangedByUser = false;
                    detachLifecycle((Activity) getActivityRef().get());
                }
            }
        });

        if (!inDialog) {
            mailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The sync paths call setChecked without a press, so only touches mark a
                    // pending change.
                    if (buttonView.isPressed()) {
                        checkChangedByUser = true;
                    }
                }
            });
        }
    }
}
