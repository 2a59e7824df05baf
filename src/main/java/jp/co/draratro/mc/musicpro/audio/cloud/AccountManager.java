/*
 * Stores the signed-in account's Google address and per-region user ids in one preferences file,
 * and fetches the address from the backend. fetchAccountInfo sends the sub and the device id to
 * the account-info endpoint. Its asynchronous response goes to handleAccountResponse, which saves
 * the address and reports the outcome to the caller's listener or, without a listener, logs an
 * analytics event on TaskExecutor. It then tells every AccountChangeListener. User ids are keyed
 * by the server access state read at each call, so setUserId and getUserId only meet when both run
 * under the same state.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {
    private static final String PREFS_NAME = "account";
    private static final String KEY_GOOGLE_ACCOUNT = "google_account";
    private static final String KEY_AWS_USER_ID = "aws_user_id";
    private static final String KEY_AWS_USER_ID_SUB1 = "aws_user_id_sub1";
    private static final String KEY_AWS_USER_ID_SUB2 = "aws_user_id_sub2";
    @SuppressLint("StaticFieldLeak")
    private static volatile AccountManager instance;
    private Context context;

    private AccountManager(Context context) {
        this.context = context;
    }

    public static AccountManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Opens the encrypted preferences on every call, with a master key created on first use. If
     * that throws, it logs the error and returns plain private preferences under the same name.
     */
    private SharedPreferences getPreferences() {
        try {
            return EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            LogUtils.error("AccountManager.getPreferences : " + e);
        } catch (IOException e) {
            LogUtils.error("AccountManager.getPreferences : " + e);
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * ACCESS_NONE is logged and treated as ACCESS_ASIA. EU maps to the sub1 key, US to the sub2
     * key, and Asia or any other value to the base key. For example, an unset state reads and
     * writes aws_user_id.
     */
    private String getUserIdKey() {
        int accessState = ServerSettings.getAccessState();
        String key;
        if (accessState == ServerSettings.ACCESS_NONE) {
            LogUtils.error("UserId access = NA");
            accessState = ServerSettings.ACCESS_ASIA;
        }
        switch (accessState) {
            case ServerSettings.ACCESS_EU:
                key = KEY_AWS_USER_ID_SUB1;
                break;
            case ServerSettings.ACCESS_US:
                key = KEY_AWS_USER_ID_SUB2;
                break;
            case ServerSettings.ACCESS_ASIA:
            default:
                key = KEY_AWS_USER_ID;
        }
        return key;
    }

    private static void notifyLoginSuccess() {
        AnalyticsEvents.logStudioTuningError(
                AppUtils.getAppContext(),
                207);
    }

    private static void notifyLoginFailure() {
        AnalyticsEvents.logStudioTuningError(
                AppUtils.getAppContext(),
                200);
    }

    /**
     * getString throws when googleAccount is missing or null. That leaves email null and takes the
     * failure path.
     */
    private void handleAccountResponse(CloudTaskListener listener, JSONObject response) {
        String email = null;
        try {
            email = response.getString("googleAccount");
        } catch (JSONException e) {
            LogUtils.error("get account from body: " + e);
        }
        if (email != null) {
            LogUtils.debug("saveSub email: " + email);
            saveGoogleAccount(email, listener);
        } else {
            LogUtils.error("saveSub email failed");
            // With a listener, failure is reported through onProgressUpdate. Without one, only the
            // analytics event records it.
            if (listener != null) {
                listener.onProgressUpdate("saveSub email failed", null);
            } else {
                TaskExecutor.getInstance().execute(() -> notifyLoginFailure());
            }
        }
    }

    private void saveGoogleAccount(String account, CloudTaskListener listener) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(KEY_GOOGLE_ACCOUNT, account);
        editor.apply();
        // Success reaches the listener through onCancelled, or becomes an analytics event when
        // there is no listener. Account listeners are notified in both cases, after the write.
        if (listener != null) {
            listener.onCancelled();
        } else {
            TaskExecutor.getInstance().execute(() -> notifyLoginSuccess());
        }
        AccountChangeListener.notifyListeners(account);
    }

    /**
     * clear removes every key in the file, including the user ids of all regions. Listeners then
     * receive an empty string as the new account.
     */
    public void clearAccount() {
        getPreferences().edit().clear().apply();
        AccountChangeListener.notifyListeners("");
    }

    public String getGoogleAccount() {
        return getPreferences().getString(KEY_GOOGLE_ACCOUNT, null);
    }

    public String getUserId() {
        return getPreferences().getString(getUserIdKey(), null);
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getUserIdKey(), userId);
        editor.apply();
    }

    /**
     * A JSONException while building the body is only logged, and the request still goes out with
     * whatever fields were set. The lambda captures this and listener so the response reaches
     * handleAccountResponse.
     */
    public void fetchAccountInfo(String sub, CloudTaskListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("sub", sub);
            body.put("androidId", DeviceIdUtils.getAndroidId());
        } catch (JSONException e) {
            LogUtils.error("get account body: " + e);
        }

        AwsApiClient.requestApiAsync(
                "api/v1/account/info",
                body,
                (response) -> this.handleAccountResponse(listener, response));
    }
}
