/*
 * Persists AWS and Google tokens together with the time each was saved, and judges expiry from
 * that time alone. Every token type has a value key and a date key. For the three AWS types,
 * getTokenKey and getDateKey choose among three key sets by the server access state read at each
 * call, while the Google types share one key set. saveToken writes the value and timestamp
 * together, and isExpired compares the token's age against a per-type period. expireToken
 * backdates the timestamp so the token reads as expired while getToken can still return its value.
 * Each public method brackets its preference access with StrictModeHelper calls.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.StrictModeHelper;

public final class TokenManager {
    private static final String PREFS_NAME = "token_preference";

    /**
     * Token type codes passed to every public method: AWS types are 0 to 2 and Google types are 10
     * to 13. Any other code falls back to the AWS access keys and the default period.
     */
    public static final int TYPE_ACCESS = 0;
    public static final int TYPE_ID = 1;
    public static final int TYPE_REFRESH = 2;
    public static final int TYPE_GOOGLE_ACCESS = 10;
    public static final int TYPE_GOOGLE_ID = 11;
    public static final int TYPE_GOOGLE_REFRESH = 12;
    public static final int TYPE_GOOGLE_AUTH_CODE = 13;

    private static final String KEY_AWS_ACCESS_TOKEN = "aws_token_access";
    private static final String KEY_AWS_ID_TOKEN = "aws_token_id";
    private static final String KEY_AWS_REFRESH_TOKEN = "aws_token_refresh";
    private static final String KEY_AWS_ACCESS_TOKEN_DATE = "aws_token_access_date";
    private static final String KEY_AWS_ID_TOKEN_DATE = "aws_token_id_date";
    private static final String KEY_AWS_REFRESH_TOKEN_DATE = "aws_token_refresh_date";
    private static final String KEY_AWS_SUB1_ACCESS_TOKEN = "aws_token_sub1_access";
    private static final String KEY_AWS_SUB1_ID_TOKEN = "aws_token_sub1_id";
    private static final String KEY_AWS_SUB1_REFRESH_TOKEN = "aws_token_sub1_refresh";
    private static final String KEY_AWS_SUB1_ACCESS_TOKEN_DATE = "aws_token_sub1_access_date";
    private static final String KEY_AWS_SUB1_ID_TOKEN_DATE = "aws_token_sub1_id_date";
    private static final String KEY_AWS_SUB1_REFRESH_TOKEN_DATE = "aws_token_sub1_refresh_date";
    private static final String KEY_AWS_SUB2_ACCESS_TOKEN = "aws_token_sub2_access";
    private static final String KEY_AWS_SUB2_ID_TOKEN = "aws_token_sub2_id";
    private static final String KEY_AWS_SUB2_REFRESH_TOKEN = "aws_token_sub2_refresh";
    private static final String KEY_AWS_SUB2_ACCESS_TOKEN_DATE = "aws_token_sub2_access_date";
    private static final String KEY_AWS_SUB2_ID_TOKEN_DATE = "aws_token_sub2_id_date";
    private static final String KEY_AWS_SUB2_REFRESH_TOKEN_DATE = "aws_token_sub2_refresh_date";
    private static final String KEY_GOOGLE_ACCESS_TOKEN = "google_token_access";
    private static final String KEY_GOOGLE_ID_TOKEN = "google_token_id";
    private static final String KEY_GOOGLE_REFRESH_TOKEN = "google_token_refresh";
    private static final String KEY_GOOGLE_AUTH_CODE = "google_auth_code";
    private static final String KEY_GOOGLE_ACCESS_TOKEN_DATE = "google_token_access_date";
    private static final String KEY_GOOGLE_ID_TOKEN_DATE = "google_token_id_date";
    private static final String KEY_GOOGLE_REFRESH_TOKEN_DATE = "google_token_refresh_date";
    private static final String KEY_GOOGLE_AUTH_CODE_DATE = "google_auth_code_date";
    /**
     * Expiry periods in milliseconds: 45 minutes is 2,700,000, 25 days is 2,160,000,000, 15 days
     * is 1,296,000,000 and 30 minutes is 1,800,000.
     */
    private static final long DEFAULT_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(45);
    private static final long REFRESH_EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(25);
    private static final long ID_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(45);

    private static final long GOOGLE_REFRESH_EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(15);
    private static final long GOOGLE_AUTH_CODE_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(30);
    /**
     * Double-checked singleton. volatile makes the constructed instance visible to threads that
     * skip the lock.
     */
    private static volatile TokenManager instance;

    public static TokenManager getInstance() {
        if (instance == null) {
            synchronized (TokenManager.class) {
                if (instance == null) {
                    instance = new TokenManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the encrypted preferences on each call with an AES-256 master key from MasterKeys. On
     * a security or I/O failure it logs the error and falls back to plain private preferences with
     * the same name.
     */
    private SharedPreferences getPreferences() {
        try {
            return EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    MusicProApp.getAppContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            LogUtils.error("TokenManager.getPreferences : " + e);
        } catch (IOException e) {
            LogUtils.error("TokenManager.getPreferences : " + e);
        }
        return MusicProApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * State 1 selects the sub1 keys and state 2 the sub2 keys. Any other state selects the base
     * AWS keys, and -1 is also logged. Google types ignore the state. Example: TYPE_REFRESH under
     * state 2 gives aws_token_sub2_refresh_date.
     */
    private String getDateKey(int tokenType) {
        int userType = ServerSettings.getAccessState();
        String key;
        switch (tokenType) {
            case TYPE_ID:
                if (userType == 1) {
                    key = KEY_AWS_SUB1_ID_TOKEN_DATE;
                } else if (userType == 2) {
                    key = KEY_AWS_SUB2_ID_TOKEN_DATE;
                } else {
                    key = KEY_AWS_ID_TOKEN_DATE;
                    if (userType == -1) {
                        LogUtils.error("getTokenKey access is not defined. use default");
                    }
                }
                break;
            case TYPE_REFRESH:
                if (userType == 1) {
                    key = KEY_AWS_SUB1_REFRESH_TOKEN_DATE;
                } else if (userType == 2) {
                    key = KEY_AWS_SUB2_REFRESH_TOKEN_DATE;
                } else {
                    key = KEY_AWS_REFRESH_TOKEN_DATE;
                    if (userType == -1) {
                        LogUtils.error("getTokenKey access is not defined. use default");
                    }
                }
                break;
            case TYPE_GOOGLE_ACCESS:
                key = KEY_GOOGLE_ACCESS_TOKEN_DATE;
                break;
            case TYPE_GOOGLE_ID:
                key = KEY_GOOGLE_ID_TOKEN_DATE;
                break;
            case TYPE_GOOGLE_REFRESH:
                key = KEY_GOOGLE_REFRESH_TOKEN_DATE;
                break;
            case TYPE_GOOGLE_AUTH_CODE:
                key = KEY_GOOGLE_AUTH_CODE_DATE;
                break;
            case TYPE_ACCESS:
                if (userType == 1) {
                    key = KEY_AWS_SUB1_ACCESS_TOKEN_DATE;
                } else if (userType == 2) {
                    key = KEY_AWS_SUB2_ACCESS_TOKEN_DATE;
                } else {
                    key = KEY_AWS_ACCESS_TOKEN_DATE;
                    if (userType == -1) {
                        LogUtils.error("getTokenKey access is not defined. use default");
                    }
                }
                break;
            default:
                key = KEY_AWS_ACCESS_TOKEN_DATE;
                break;
        }
        return key;
    }

    /**
     * Mirrors getDateKey case for case, so a token and its date land in the same key set for a
     * given state. A change to one switch must be made in the other as well.
     */
    private String getTokenKey(int tokenType) {
        int userType = ServerSettings.getAccessState();
        String key;
        switch (tokenType) {
            case TYPE_ID:
                if (userType == 1) {
                    key = KEY_AWS_SUB1_ID_TOKEN;
                } else if (userType == 2) {
                    key = KEY_AWS_SUB2_ID_TOKEN;
                } else {
                    key = KEY_AWS_ID_TOKEN;
                    if (userType == -1) {
                        LogUtils.error("getTokenKey access is not defined. use default");
                    }
                }
                break;
            case TYPE_REFRESH:
                if (userType == 1) {
                    key = KEY_AWS_SUB1_REFRESH_TOKEN;
                } else if (userType == 2) {
                    key = KEY_AWS_SUB2_REFRESH_TOKEN;
                } else {
                    key = KEY_AWS_REFRESH_TOKEN;
                    if (userType == -1) {
                        LogUtils.error("getTokenKey access is not defined. use default");
                    }
                }
                break;
            case TYPE_GOOGLE_ACCESS:
                key = KEY_GOOGLE_ACCESS_TOKEN;
                break;
            case TYPE_GOOGLE_ID:
                key = KEY_GOOGLE_ID_TOKEN;
                break;
            case TYPE_GOOGLE_REFRESH:
                key = KEY_GOOGLE_REFRESH_TOKEN;
                break;
            case TYPE_GOOGLE_AUTH_CODE:
                key = KEY_GOOGLE_AUTH_CODE;
                break;
            case TYPE_ACCESS:
                if (userType == 1) {
                    key = KEY_AWS_SUB1_ACCESS_TOKEN;
                } else if (userType == 2) {
                    key = KEY_AWS_SUB2_ACCESS_TOKEN;
                } else {
                    key = KEY_AWS_ACCESS_TOKEN;
                    if (userType == -1) {
                        LogUtils.error("getTokenKey access is not defined. use default");
                    }
                }
                break;
            default:
                key = KEY_AWS_ACCESS_TOKEN;
                break;
        }
        return key;
    }

    /**
     * Removes the value and date keys of all three AWS key sets, whatever the current state, and
     * keeps the Google keys. Each remove is followed by apply on the same editor, so every apply
     * commits the edits made up to that point.
     */
    public void clear() {
        // Permits the disk work of opening and editing preferences on the calling thread until the
        // restore call at the end.
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(KEY_AWS_ACCESS_TOKEN).apply();
        editor.remove(KEY_AWS_ID_TOKEN).apply();
        editor.remove(KEY_AWS_REFRESH_TOKEN).apply();

        editor.remove(KEY_AWS_ACCESS_TOKEN_DATE).apply();
        editor.remove(KEY_AWS_ID_TOKEN_DATE).apply();
        editor.remove(KEY_AWS_REFRESH_TOKEN_DATE).apply();

        editor.remove(KEY_AWS_SUB1_ACCESS_TOKEN).apply();
        editor.remove(KEY_AWS_SUB1_ID_TOKEN).apply();
        editor.remove(KEY_AWS_SUB1_REFRESH_TOKEN).apply();

        editor.remove(KEY_AWS_SUB1_ACCESS_TOKEN_DATE).apply();
        editor.remove(KEY_AWS_SUB1_ID_TOKEN_DATE).apply();
        editor.remove(KEY_AWS_SUB1_REFRESH_TOKEN_DATE).apply();

        editor.remove(KEY_AWS_SUB2_ACCESS_TOKEN).apply();
        editor.remove(KEY_AWS_SUB2_ID_TOKEN).apply();
        editor.remove(KEY_AWS_SUB2_REFRESH_TOKEN).apply();

        editor.remove(KEY_AWS_SUB2_ACCESS_TOKEN_DATE).apply();
        editor.remove(KEY_AWS_SUB2_ID_TOKEN_DATE).apply();
        editor.remove(KEY_AWS_SUB2_REFRESH_TOKEN_DATE).apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns null when no token is stored for the type under the current state.
     */
    public String getToken(int tokenType) {
        StrictModeHelper.permitAllTemporarily();
        String token = getPreferences().getString(getTokenKey(tokenType), null);
        StrictModeHelper.restorePoliciesOnMainThread();
        return token;
    }

    /**
     * A missing date reads as 0, so the age equals the current epoch time and the token counts as
     * expired. Example: a refresh token saved 20 days ago has an age of 1,728,000,000, below
     * 2,160,000,000, so it is not expired. The id token types use the default 45 minutes.
     */
    public boolean isExpired(int tokenType) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        long savedTimeMillis = prefs.getLong(getDateKey(tokenType), 0);
        long currentTimeMillis = new Date().getTime();
        long diff = currentTimeMillis - savedTimeMillis;
        // Policies are restored before the comparisons because only the preference read needs the
        // permit.
        StrictModeHelper.restorePoliciesOnMainThread();
        if (tokenType == TYPE_REFRESH) {
            return diff > REFRESH_EXPIRY_MILLIS;
        }
        if (tokenType == TYPE_GOOGLE_REFRESH) {
            return diff > GOOGLE_REFRESH_EXPIRY_MILLIS;
        }
        if (tokenType == TYPE_GOOGLE_AUTH_CODE) {
            return diff > GOOGLE_AUTH_CODE_EXPIRY_MILLIS;
        }
        return diff > DEFAULT_EXPIRY_MILLIS;
    }

    /**
     * Stamps the current time on every save, so saving the same token again restarts its expiry
     * window.
     */
    public void saveToken(int tokenType, String token) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getTokenKey(tokenType), token);
        long currentTimeMillis = new Date().getTime();
        editor.putLong(getDateKey(tokenType), currentTimeMillis);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Only the date key changes; the stored token stays in place.
     */
    public void expireToken(int tokenType) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences.Editor editor = getPreferences().edit();
        long timeToSet;
        if (tokenType == TYPE_REFRESH) {
            // Set timestamp older than expiry period (* 2 to be sure)
            timeToSet = new Date().getTime() - (REFRESH_EXPIRY_MILLIS * 2);
        } else if (tokenType == TYPE_GOOGLE_REFRESH) {
            timeToSet = new Date().getTime() - (GOOGLE_REFRESH_EXPIRY_MILLIS * 2);
        } else if (tokenType == TYPE_GOOGLE_AUTH_CODE) {
            timeToSet = new Date().getTime() - (GOOGLE_AUTH_CODE_EXPIRY_MILLIS * 2);
        } else {
            // Types without their own period, including TYPE_ID and TYPE_GOOGLE_ID, are set to
            // twice 45 minutes. That makes their age 90 minutes at once, over the 45-minute limit.
            timeToSet = new Date().getTime() - (DEFAULT_EXPIRY_MILLIS * 2);
        }
        editor.putLong(getDateKey(tokenType), timeToSet);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }
}
