/*
 * Reports the agreement flag from IddUploader.isEnabled to the account agreement log API, but only
 * when it differs from the value last confirmed by the server and stored in SharedPreferences.
 * sendAsync waits on a background thread until the Google session stops checking, then reads the
 * user id and sends. sendForUser takes the user id from the caller and sends on the caller's
 * thread. The callback, when not null, gets onSuccess or onError, except when no change is needed;
 * in that case it is not called at all.
 */
package jp.co.draratro.mc.musicpro.idd;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.StrictModeHelper;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's agreement state to the server when it has changed.
 */
public class AgreementLogSender {

    private static final String PREFS_NAME = "idd";
    private static final String KEY_AGREEMENT = "agreement";
    private AccountManager cloudAccount = null;
    /**
     * Set only by sendWhenReady, and cleared by releaseSession when a send ends, so each sendAsync
     * obtains the instance again.
     */
    private GoogleAuthManager cloudSession;
    /**
     * When null, both public send methods return at once without calling the callback.
     */
    private Context appContext = null;

    public AgreementLogSender() {
        cloudAccount = jp.co.draratro.mc.musicpro.audio.cloud.AccountManager.getInstance(MusicProApp.getCurrentActivity());
        appContext = MusicProApp.getCurrentActivity().getApplicationContext();
    }

    /**
     * Nulling the field makes repeated calls harmless, which matters because the null-user,
     * no-change and response paths each call it.
     */
    private void releaseSession() {
        if (cloudSession != null) {
            cloudSession.release();
            cloudSession = null;
        }
    }

    private void sendAgreement(AgreementCallback callback) {
        boolean agreement = IddUploader.isEnabled();
        sendWhenReady(agreement, callback);
    }

    /**
     * getLong throws JSONException when statusCode is missing or not a number, and that reaches
     * onError with the exception text. Any code other than 200 gives onError with a fixed message.
     * In every case the session is released after the callback.
     */
    private void onAgreementResponse(AgreementCallback callback, JSONObject json) {
        LogUtils.debug("agreement log: " + json);
        try {
            long statusCode = json.getLong("statusCode");
            if (callback != null) {
                if (statusCode == 200) {
                    callback.onSuccess();
                } else {
                    callback.onError("server internal error");
                }
            }
        } catch (JSONException e) {
            LogUtils.error("agreement log: " + e);
            if (callback != null) {
                callback.onError(e.toString());
            }
        }
        releaseSession();
    }

    /**
     * Returns true only when a request was dispatched, not when it succeeded. False means the user
     * id was null or the stored flag already matches.
     */
    private boolean sendAgreementLog(String userId, boolean agreement, AgreementCallback callback) {
        LogUtils.debug("sendAgreementLog is called: " + agreement);
        if (userId == null) {
            if (callback != null) {
                callback.onError("userId is null");
            }
            releaseSession();
            return false;
        }
        // Temporarily allow disk access for SharedPreferences
        StrictModeHelper.permitAllTemporarily();
        // Disk access is allowed only for this read; both branches restore the policy
        // afterwards.
        SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The new state is saved only after the server returns statusCode 200, so a failed request
        // is sent again on the next call. With the default false, an initial false
        // state is never sent.
        if (agreement != pref.getBoolean(KEY_AGREEMENT, false)) {
            StrictModeHelper.restorePoliciesOnMainThread();
            LogUtils.debug("sendAgreementLog start");
            JSONObject agreementLogBody = new JSONObject();
            try {
                agreementLogBody.put("sub", userId);
                agreementLogBody.put("agreement", agreement);
                agreementLogBody.put("androidId", DeviceIdUtils.getAndroidId());
            } catch (JSONException e1) {
                LogUtils.error("agreement log body: " + e1);
            }
            // In the response handler, the preference write comes before onAgreementResponse, so
            // the stored flag is already updated when the caller hears of success. A failure
            // building the body above is only logged, and the request is still sent with whatever
            // fields were put.
            AwsApiClient.requestApiAsync("api/v1/account/agreement/log", agreementLogBody, json -> {
                if (json != null && json.optLong("statusCode") == 200) {
                    pref.edit().putBoolean(KEY_AGREEMENT, agreement).apply();
                }
                onAgreementResponse(callback, json);
            });
            return true;
        }
        StrictModeHelper.restorePoliciesOnMainThread();
        LogUtils.debug("no need to update agreement: " + agreement);
        releaseSession();
        return false;
    }

    /**
     * Polls isChecking every 100 ms on the calling thread with no timeout, blocking that thread
     * until the check ends; sendAsync moves this to a background thread. An interrupt is logged
     * and the wait continues.
     */
    private boolean sendWhenReady(boolean agreement, AgreementCallback callback) {
        cloudSession = GoogleAuthManager.getInstance(MusicProApp.getCurrentActivity());
        // (wait for session ready)
        while (GoogleAuthManager.getSessionManager().isChecking()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LogUtils.error("Thread.sleep: " + e);
            }
        }
        // Check user id existence
        String userId = cloudAccount.getUserId();
        if (userId == null) {
            if (callback != null) {
                callback.onError("userId is null");
            }
            releaseSession();
            return false;
        }
        return sendAgreementLog(userId, agreement, callback);
    }

    /**
     * Returns at once; the outcome arrives only through the callback.
     */
    public void sendAsync(AgreementCallback callback) {
        if (appContext == null) {
            return;
        }
        ThreadHelper.executeBackground(() -> sendAgreement(callback));
    }

    /**
     * Runs on the caller's thread and skips the session wait, using the given userId instead of
     * the account's. It returns the result of sendAgreementLog.
     */
    public boolean sendForUser(String userId, AgreementCallback callback) {
        if (appContext == null) {
            return false;
        }
        boolean agreement = IddUploader.isEnabled();
        return sendAgreementLog(userId, agreement, callback);
    }

    public interface AgreementCallback {

        void onSuccess();

        void onError(String error);
    }

}
