/*
 * Decides which server the app talks to and serves configuration values from a settings JSON
 * object loaded through CryptUtil and chosen by the static access state. checkServerStatus loads
 * that object into cachedSettings. When the saved state has expired, it starts a background thread
 * that asks the server for its region, then stores the result and an expiry one hour ahead in a
 * private SharedPreferences file. The access state and the checking flag are static and so shared
 * by all instances, while cachedSettings belongs to each instance. Every value getter goes through
 * readSettings, which starts the check when nothing is cached.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.mc.musicpro.util.CryptUtil;
import jp.co.draratro.mc.musicpro.util.StrictModeHelper;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerSettings {

    private static final String PREFERENCES_NAME = "dl_preference";
    private static final String KEY_VALIDITY_TIME = "validity_time";
    private static final String KEY_ACCESS = "access";
    public static final int MAX_PERCENT = 100;
    /**
     * Holds one of the ACCESS_ constants, starting at ACCESS_NONE; readDefaultSettings and
     * getAwsRegion both branch on it.
     */
    private static final AtomicInteger accessState = new AtomicInteger(-1);

    private static final String KEY_REGION = "region";
    private static final String SECTION_COGNITO = "cognito";
    private static final String KEY_USER_POOL_ID = "user_pool_id";
    private static final String KEY_APP_CLIENT_ID = "app_client_id";
    private static final String KEY_APP_CLIENT_SECRET = "app_client_secret";
    private static final String KEY_IDENTITY_POOL_ID = "identity_pool_id";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_REDIRECT_DOMAIN = "redirect_domain";
    private static final String KEY_REDIRECT_SCHEME = "redirect_scheme";
    private static final String KEY_WEB_APP_CLIENT_ID = "web_app_client_id";
    private static final String SECTION_SNS = "sns";
    private static final String KEY_APPLICATION_ARN = "application_arn";
    private static final String SECTION_S3 = "s3";
    private static final String KEY_BUCKET = "bucket";
    private static final String KEY_BUCKET_SUFFIX = "bucket_suffix";
    private static final String KEY_DELETE_TAG = "delete_tag";
    private static final String SECTION_API = "api";
    private static final String SECTION_API_SERVER = "api-server";
    private static final String SECTION_API_SERVER_QUESTIONNAIRE = "api-server-questionnaire";
    private static final String SECTION_API_WS = "api-ws";
    private static final String SECTION_GCP = "gcp";
    private static final String KEY_URL = "url";
    private static final String KEY_STAGE = "stage";
    private static final String SECTION_IDD = "idd";
    public static final int ACCESS_NONE = -1;
    public static final int ACCESS_ASIA = 0;
    public static final int ACCESS_EU = 1;
    public static final int ACCESS_US = 2;
    private static final long VALIDITY_DURATION = TimeUnit.HOURS.toMillis(1);

    /**
     * True while a background check runs; other callers of checkServerStatus poll it instead of
     * starting a second check.
     */
    private static final AtomicBoolean checkingStatus = new AtomicBoolean(false);
    private JSONObject cachedSettings = null;
    private Thread checkThread;

    /**
     * Picks the settings by the current access state, falling back to the first set for
     * ACCESS_NONE, ACCESS_ASIA or any other value; unparsable text gives null.
     */
    private JSONObject readDefaultSettings() {
        CryptUtil cryptUtil = new CryptUtil();
        JSONObject json;
        try {
            switch (accessState.get()) {
                case ACCESS_EU:
                    json = new JSONObject(cryptUtil.loadSecretB());
                    break;
                case ACCESS_US:
                    json = new JSONObject(cryptUtil.loadSecretC());
                    break;
                case ACCESS_ASIA:
                default:
                    json = new JSONObject(cryptUtil.loadSecretA());
                    break;
            }
        } catch (JSONException e) {
            LogUtils.error("error to create JSON");
            json = null;
        }
        return json;
    }

    /**
     * Synchronized with checkServerStatus on this instance, and the lock is reentrant, so the call
     * below runs on the same thread and sets cachedSettings before the wait loop first checks it.
     */
    private synchronized String readSettings(String key, String subKey) {
        String value = null;
        JSONObject settings = cachedSettings;
        if (settings == null) {
            checkServerStatus();
            // Polls every 100 ms; an interrupt is logged and the loop keeps waiting.
            while ((settings = cachedSettings) == null) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    LogUtils.error("Thread.sleep: " + e);
                }
            }
        }
        try {
            // Without a subKey the key is read at the top level, as for the region name; with one,
            // key names a section and subKey a field inside it.
            if (subKey == null) {
                value = settings.getString(key);
            } else {
                value = settings.getJSONObject(key).getString(subKey);
                // A field stored as JSON null comes back from getString as the text null, so both
                // forms return null; a missing section or field is logged and also returns null.
                if (value == null || value.equals("null")) {
                    return null;
                }
            }
        } catch (JSONException e) {
            LogUtils.error("error to get the value");
        }
        return value;
    }

    private void runServerCheck() {
        LogUtils.debug("start to check the server status");
        try {
            // detectAccess blocks until the region request finishes, so this runs on checkThread
            // rather than on the caller's thread.
            accessState.set(detectAccess());
            LogUtils.debug("which server " + accessState.get());
            // The detected region is only logged; the Asia server is always used.
            accessState.set(ACCESS_ASIA);
            // Store the access state for the validity period.
            saveValidityTime();
            saveAccess();
        } catch (InterruptedIOException e) {
            // Restores the interrupt flag; nothing is saved in this case, so the stored expiry and
            // access stay as they were.
            Thread.currentThread().interrupt();
            LogUtils.debug("interrupt loading");
        }
        // Cleared on both paths so that callers polling in checkServerStatus stop waiting.
        checkingStatus.set(false);
    }

    /**
     * Sends an empty JSON request; RegionResponseListener writes the reply's region into
     * region[0].
     */
    private void requestRegion(int[] region) {
        JSONObject obj = new JSONObject();
        AwsApiClient.requestApiSync("api/v1/server/info/region", obj,
                new RegionResponseListener(this, region));
    }

    private int readSavedAccess() {
        StrictModeHelper.permitAllTemporarily();
        int access = getPreferences().getInt(KEY_ACCESS, ACCESS_NONE);
        StrictModeHelper.restorePoliciesOnMainThread();
        return access;
    }

    private long readValidityTime() {
        StrictModeHelper.permitAllTemporarily();
        long vtime = getPreferences().getLong(KEY_VALIDITY_TIME, -1);
        StrictModeHelper.restorePoliciesOnMainThread();
        return vtime;
    }

    /**
     * A missing stored time reads as -1, so it always counts as expired, as does any stored time
     * earlier than now.
     */
    private boolean isValidityExpired() {
        long currentTime = System.currentTimeMillis();
        long vtime = readValidityTime();
        return currentTime > vtime;
    }

    private void saveAccess() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(KEY_ACCESS, accessState.get());
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    private void saveValidityTime() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences.Editor editor = getPreferences().edit();
        // Expiry is one hour ahead: saved at time T ms, it is T + 3,600,000.
        editor.putLong(KEY_VALIDITY_TIME, System.currentTimeMillis() + VALIDITY_DURATION);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    private int detectAccess() throws InterruptedIOException {
        // Preset to ACCESS_NONE, which is what is returned if the reply never fills the holder.
        final int[] region = new int[]{ACCESS_NONE};
        ThreadHelper.startSyncThreadAndWait(() -> requestRegion(region), "whichAccess");
        return region[0];
    }

    public static int getAccessState() {
        return accessState.get();
    }

    private SharedPreferences getPreferences() {
        return AppUtils.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private String getRedirectScheme() {
        return readSettings(SECTION_COGNITO, KEY_REDIRECT_SCHEME);
    }

    public String getRedirectUrl() {
        return getRedirectScheme() + "://" + getRedirectDomain() + "/";
    }

    public String getRegionName() {
        return readSettings(KEY_REGION, null);
    }

    /**
     * Throws until an access state has been set; EU maps to EU_WEST_1, US to US_WEST_1, and Asia
     * or any other value to AP_NORTHEAST_1.
     */
    public Regions getAwsRegion() {
        if (accessState.get() == ACCESS_NONE) {
            throw new NullPointerException("must call DynamicLoader.onCreate first");
        }
        switch (accessState.get()) {
            case ACCESS_EU:
                return Regions.EU_WEST_1;
            case ACCESS_US:
                return Regions.US_WEST_1;
            case ACCESS_ASIA:
            default:
                return Regions.AP_NORTHEAST_1;
        }
    }

    public String getUserPoolId() {
        return readSettings(SECTION_COGNITO, KEY_USER_POOL_ID);
    }

    public String getWebAppClientId() {
        return readSettings(SECTION_GCP, KEY_WEB_APP_CLIENT_ID);
    }

    /**
     * Loads the bundled settings and decides the server, checking the server again
     * when the saved state has expired or is missing.
     */
    public synchronized void checkServerStatus() {
        // Reloaded on every call from the access state current at this moment, before any check,
        // so readSettings finds it set straight after calling here.
        cachedSettings = readDefaultSettings();

        // While the saved expiry lies in the future, a known in-memory state is kept, or else a
        // saved state is adopted; only when both are missing does it fall through to a check
        // despite the unexpired time.
        if (!isValidityExpired()) {
            if (accessState.get() != ACCESS_NONE) {
                LogUtils.debug("no need to check the server status and keep settings");
                return;
            }
            LogUtils.debug("no need to check the server status and used saved settings");
            int saved = readSavedAccess();
            if (saved != ACCESS_NONE) {
                accessState.set(saved);
                return;
            }
        }
        if (checkingStatus.get()) {
            LogUtils.debug("status is loading, wait finishing to load the status");
            // Another thread's check is running: wait for it, then adopt whatever it saved.
            while (checkingStatus.get()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    LogUtils.error("Thread.sleep: " + e);
                }
            }
            accessState.set(readSavedAccess());
            return;
        }
        checkingStatus.set(true);
        // Returns without waiting; accessState stays at its previous value until the thread stores
        // its result.
        checkThread = new Thread(this::runServerCheck);
        checkThread.start();
    }

    public boolean isChecking() {
        return checkingStatus.get();
    }

    /**
     * Removing the expiry makes the next checkServerStatus treat the saved state as expired.
     */
    public void clearValidityAll() {
        StrictModeHelper.permitAllTemporarily();
        getPreferences().edit().remove(KEY_VALIDITY_TIME).apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Interrupts a running check thread and drops the shared access state and this instance's
     * cached settings, so the next readSettings call runs checkServerStatus again.
     */
    public void reset() {
        if (checkingStatus.get() && checkThread != null) {
            checkThread.interrupt();
        }
        checkingStatus.set(false);
        accessState.set(ACCESS_NONE);
        cachedSettings = null;
    }

    public String getQuestionnaireStagePath() {
        return readSettings(SECTION_API_SERVER_QUESTIONNAIRE, KEY_STAGE) + "/";
    }

    public String getQuestionnaireUrl() {
        return readSettings(SECTION_API_SERVER_QUESTIONNAIRE, KEY_URL);
    }

    public String getApiServerStagePath() {
        return readSettings(SECTION_API_SERVER, KEY_STAGE) + "/";
    }

    public String getApiServerUrl() {
        return readSettings(SECTION_API_SERVER, KEY_URL);
    }

    public String getApiStagePath() {
        return readSettings(SECTION_API, KEY_STAGE) + "/";
    }

    public String getApiUrl() {
        return readSettings(SECTION_API, KEY_URL);
    }

    public String getWsStage() {
        return readSettings(SECTION_API_WS, KEY_STAGE);
    }

    public String getWsUrl() {
        return readSettings(SECTION_API_WS, KEY_URL);
    }

    public String getCognitoAppClientId() {
        return readSettings(SECTION_COGNITO, KEY_APP_CLIENT_ID);
    }

    public String getCognitoAppClientSecret() {
        return readSettings(SECTION_COGNITO, KEY_APP_CLIENT_SECRET);
    }

    public String getSnsApplicationArn() {
        return readSettings(SECTION_SNS, KEY_APPLICATION_ARN);
    }

    public String getS3Bucket() {
        return readSettings(SECTION_S3, KEY_BUCKET);
    }

    public String getS3BucketWithSuffix() {
        // Joins the bucket name and its suffix with no separator.
        return getS3Bucket() + readSettings(SECTION_S3, KEY_BUCKET_SUFFIX);
    }

    public String getCognitoAuthDomain() {
        // Builds the Cognito host from the top-level region name.
        return "auth." + getRegionName() + ".amazoncognito.com";
    }

    public String getS3DeleteTag() {
        return readSettings(SECTION_S3, KEY_DELETE_TAG);
    }

    public String getCognitoDomain() {
        return readSettings(SECTION_COGNITO, KEY_DOMAIN);
    }

    public String getIddStagePath() {
        return readSettings(SECTION_IDD, KEY_STAGE) + "/";
    }

    public String getIddUrl() {
        return readSettings(SECTION_IDD, KEY_URL);
    }

    public String getIdentityPoolId() {
        return readSettings(SECTION_COGNITO, KEY_IDENTITY_POOL_ID);
    }

    public String getRedirectDomain() {
        return readSettings(SECTION_COGNITO, KEY_REDIRECT_DOMAIN);
    }

}
