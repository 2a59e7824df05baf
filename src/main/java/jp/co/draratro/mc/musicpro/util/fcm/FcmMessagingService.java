/*
 * Keeps a push registration token and a related endpoint ARN in a private preferences file, and
 * turns incoming data messages into background cloud conversion jobs. tryRegister checks whether a
 * stored token exists and is under seven days old. If not, register checks Play services and asks
 * FirebaseMessaging for a token, which its completion listener and onNewToken store with a fresh
 * expiry. onMessageReceived scans each data value for a projectId: marker, parses the fields after
 * it and hands them to CloudConvertController on a background thread. resetPending, isMessageReady
 * and isAllProcessed share lock-guarded counters with onMessageReceived, so a caller can set the
 * expected message count and then poll until that many messages have been handled.
 */
package jp.co.draratro.mc.musicpro.util.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.audio.cloud.CloudConvertController;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "AWSTest";

    /**
     * Expiry window stamped on each saved token: 7 days is 604800000 ms.
     */
    private static final long VALIDITY_MILLIS = TimeUnit.DAYS.toMillis(7);

    private static final String PREFS_NAME = "fcm_preference";
    private static final String REG_ID_KEY = "regId";
    private static final String ENDPOINT_ARN_KEY = "endpointArn";
    private static final String VALIDITY_KEY = "validity_time";

    private static final String PROJECT_ID_PREFIX = "projectId:";

    /**
     * messageReady, receivedCount and processedCount are read and written only inside
     * synchronized(lock) blocks, while registered is read and written without the lock.
     */
    private static boolean messageReady = true;
    private static boolean registered = true;

    /**
     * receivedCount holds the expected message count set by resetPending, and processedCount holds
     * the number of messages handled since then.
     */
    private static int receivedCount = 0;
    private static int processedCount = 0;

    private static Object lock = new Object();

    private static String getRegistrationId(SharedPreferences prefs) {
        String registrationId = prefs.getString(REG_ID_KEY, null);
        LogUtils.debug("getRegistrationId(): " + registrationId);
        return registrationId;
    }

    private static void saveRegistrationId(SharedPreferences prefs, String regId) {
        LogUtils.debug("saveRegistrationId(): registrationId " + regId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID_KEY, regId);
        // Every save, including one from onNewToken, restarts the seven-day window from the
        // current time.
        editor.putLong(VALIDITY_KEY, System.currentTimeMillis() + VALIDITY_MILLIS);
        editor.apply();
    }

    static void storeRegistrationId(SharedPreferences prefs, String regId) {
        saveRegistrationId(prefs, regId);
    }

    private static String getEndpointArn(SharedPreferences prefs) {
        String endpointArn = prefs.getString(ENDPOINT_ARN_KEY, null);
        LogUtils.debug("getEndpointArn(): " + endpointArn);
        return endpointArn;
    }

    private static void saveEndpointArn(SharedPreferences prefs, String endpointArn) {
        LogUtils.debug("saveEndpointArn(): endpointArn " + endpointArn);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ENDPOINT_ARN_KEY, endpointArn);
        editor.apply();
    }

    private static boolean hasRegistrationId(SharedPreferences prefs){
        return getRegistrationId(prefs) != null;
    }

    private static boolean isRegistrationExpired(SharedPreferences prefs) {
        // A missing timestamp defaults to -1, so any current time exceeds it and the token counts
        // as expired.
        long validityTime = prefs.getLong(VALIDITY_KEY, -1);
        return System.currentTimeMillis() > validityTime;
    }

    private static boolean isRegistrationValidPrefs(SharedPreferences prefs){
        return hasRegistrationId(prefs) && !isRegistrationExpired(prefs);
    }

    private static boolean isRegistrationValid(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return isRegistrationValidPrefs(prefs);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clears every key in the file, so the endpoint ARN is removed along with the token and its
     * expiry.
     */
    private static void clearPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

    }
    public static void clearRegistration(Context context) {
        SharedPreferences prefs = getPrefs(context);
        clearPrefs(prefs);
    }

    private static boolean requestToken(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // getToken completes asynchronously, and only its success path stores the token and sets
        // registered to true.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            LogUtils.errorWithThrowable("Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        LogUtils.debug("Fetching FCM registration token success: " + token);
                        storeRegistrationId(prefs, token);
                        setRegistered(true);
                    }
                });
        // The listener may run only after this returns, so the result reflects the token already
        // stored. On a first registration it is false even if the fetch later succeeds.
        return isRegistrationValidPrefs(prefs);
    }

    static void setRegistered(boolean _registered) {
        registered = _registered;
    }

    private static boolean register(Context context) {
        Log.v(TAG, "register(): enter");
        int value = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        LogUtils.debug("register(): isGooglePlayServicesAvailable returns " + value);
        // Only SERVICE_MISSING stops registration; every other availability code still goes on to
        // request a token.
        if (value == ConnectionResult.SERVICE_MISSING) {
            clearRegistration(context);
            LogUtils.debug("register(): SERVICE_MISSING");
            // Without Play services the stored registration is wiped and registered is set to
            // true, so isRegistered reports true while this method returns false.
            registered = true;
            return false;
        } else {
            LogUtils.debug("register(): doRegister");
            return requestToken(context);
        }
    }

    @Override
    public void onNewToken(final String _handle) {
        // Null or empty tokens are ignored. A new one replaces the stored token and restarts its
        // expiry, but leaves registered unchanged.
        if (!TextUtils.isEmpty(_handle)) {
            LogUtils.debug("onNewToken():" + _handle);
            SharedPreferences prefs = getPrefs(this);
            storeRegistrationId(prefs, _handle);
        }
    }

    public static boolean tryRegister(Context context) {
        // registered drops to false before registering, and becomes true again only through the
        // token listener or the SERVICE_MISSING path.
        if (!isRegistrationValid(context)) {
            registered = false;
            return register(context);
        } else {
            registered = true;
            LogUtils.debug("tryRegister(): Already registered.");
            return true;
        }
    }

    /**
     * Marks messages as not ready and sets how many messages isAllProcessed waits for; with 3, it
     * turns true after the third onMessageReceived call.
     */
    public static void resetPending(int clientServoNum) {
        synchronized(lock) {
            messageReady = false;
            receivedCount = clientServoNum;
            processedCount = 0;
        }
    }

    public static boolean isMessageReady() {
        synchronized(lock) {
            return messageReady;
        }
    }

    public static boolean isAllProcessed() {
        synchronized(lock) {
            return receivedCount == processedCount;
        }
    }

    public static boolean isRegistered() {
        return registered;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtils.debug("onMessageReceived(): FCM message received : " + remoteMessage);

        // Each data value is parsed on its own, and handleDataMessage skips values that lack the
        // marker.
        if (remoteMessage.getData() != null) {
            Iterator iter = remoteMessage.getData().keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                LogUtils.debug("key: " + key + " data = " + remoteMessage.getData().get(key));

                handleDataMessage(remoteMessage.getData().get(key));
            }
        }

        super.onMessageReceived(remoteMessage);
        // The counters move once per message after all its values are dispatched, so messages
        // carrying no marker still count as processed.
        synchronized(lock) {
            messageReady = true;
            processedCount++;
        }
    }

    private void handleDataMessage(String _data) {
        if(_data == null) return;

        // Values follow the "projectId:" marker at every second position
        String[] split = _data.split(" ");
        // colonPos ends at the marker's index, or at split.length when no token matches.
        int colonPos = 0;
        for (String string : split) {
            if (PROJECT_ID_PREFIX.equals(string)) {
                break;
            }
            ++colonPos;
        }

        if(colonPos == split.length) return;

        // Tokens "projectId:", "12", "x", "3", "y", "4", "z", "op" give 12, 3, 4 and "op". A
        // non-numeric value throws NumberFormatException, and fewer than eight tokens from the
        // marker throw ArrayIndexOutOfBoundsException.
        int projectId = Integer.parseInt(split[colonPos + 1]);
        int sequenceId = Integer.parseInt(split[colonPos + 3]);
        int numTotTracks = Integer.parseInt(split[colonPos + 5]);
        String operationId = split[colonPos + 7];

        LogUtils.debug("received: project: " + projectId);
        LogUtils.debug("received: track: " + sequenceId);
        LogUtils.debug("received: sequence: " + numTotTracks);
        LogUtils.debug("received: operation id: " + operationId);
        // The conversion runs off the messaging callback through ThreadHelper.
        ThreadHelper.executeBackground(() -> sendOperation(projectId, sequenceId, numTotTracks, operationId));
    }

    private void sendOperation(int projectId, int sequenceId, int numTotTracks, String operationId) {
        // A new controller is built for each message, using the application context rather than
        // the service.
        final CloudConvertController cloudConvertController = new CloudConvertController(getApplicationContext());
        cloudConvertController.startConvert(projectId, sequenceId, numTotTracks, operationId);
    }

    public static String getRegistrationId2(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String registrationId = getRegistrationId(prefs);
        LogUtils.debug("registrationId: " + registrationId);
        return registrationId;
    }

    public static String getEndpointArn2(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String endpointArn = getEndpointArn(prefs);
        LogUtils.debug("endpointArn: " + endpointArn);
        return endpointArn;
    }

    public static void saveEndpointArn2(Context context, String endpointArn) {
        SharedPreferences prefs = getPrefs(context);
        saveEndpointArn(prefs, endpointArn);
    }
}
