/*
 * Holds a process-wide subscription status and refreshes it from a billing API. Each status write
 * stores the MD5 hex of a STATUS_ label joined with lastCheckTime, so a caller can test the status
 * only by hashing the expected label with that same lastCheckTime. requestPaymentStatus sets a
 * pending status synchronously and sends the request. The async response goes through
 * onBillingResponse, which checks its signature, maps it with applyBillingInfo and notifies the
 * StatusListener. Each listener slot holds one listener, replaced by its setter.
 */
package jp.co.draratro.mc.musicpro.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStatusManager
{
    public static final long CACHE_HOURS = 24L;
    public static final String STATUS_NOT_REQUEST = "not_request";
    public static final String STATUS_START_REQUEST = "start_request";
    public static final String STATUS_REQUEST_FAIL = "request_fail";
    public static final String STATUS_NOT_CONTRACT = "not_contract";
    public static final String STATUS_IN_CONTRACT = "in_contract";
    private static String status;
    /**
     * Every status write sets this field first and then hashes with it; changing it alone means
     * the stored status no longer matches a freshly hashed label.
     */
    public static long lastCheckTime = 0;
    private static RefreshListener refreshListener;

    private static StatusListener statusListener;
    public static Object lock = new Object();

    public interface StatusListener
    {
        void onStatusChanged(String status);
    }

    public interface RefreshListener
    {
        void onRefresh();
    }

    public static void requestPaymentStatus(boolean useCache)
    {
        // The time is stamped before hashing, so both status writes below use this same timestamp.
        lastCheckTime = System.currentTimeMillis();
        status = hashWithTimestamp(STATUS_NOT_REQUEST);
        if (!hasCloudSubscription()) {
            return;
        }

        // When useCache is set and the device is offline, no request is sent and the status stays
        // the not_request hash.
        if (useCache && NetworkUtils.isOffline(MusicProApp.getAppContext())) {
            return;
        }

        status = hashWithTimestamp(STATUS_START_REQUEST);

        JSONObject body = new JSONObject();
        try {
            body.put("sub", AccountManager.getInstance(AppUtils.getAppContext()).getUserId());
            body.put("androidId", DeviceIdUtils.getAndroidId());
        }
        catch (JSONException e) {
            LogUtils.error("notify checkPayments body: " + e);
        }

        AwsApiClient.requestApiAsync("api/v1/billing/info", body, response -> {
            onBillingResponse(response);
        });
    }

    public static String getStatusRefreshed()
    {
        // CACHE_HOURS of 24 is 86,400,000 ms. The returned value is whatever requestPaymentStatus
        // set synchronously; the server's answer arrives later through onBillingResponse.
        if (System.currentTimeMillis() - lastCheckTime > TimeUnit.HOURS.toMillis(CACHE_HOURS) &&
                status != STATUS_START_REQUEST) {
            requestPaymentStatus(true);
        }
        return status;
    }

    public static String getStatus() {
        return status;
    }

    public static String hashWithTimestamp(String input)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update((input + lastCheckTime).getBytes());
            byte[] digestBytes = digest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digestBytes) {
                // Masking with 0xff turns a negative byte into 0 to 255, so byte -1 gives "ff".
                // The loop below pads single digits, so 0x0a becomes "0a", and the result is 32
                // lowercase hex characters.
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            LogUtils.error("MD5 is not available.");
            // Without MD5 the label comes back unhashed, so the stored status is then the plain
            // constant.
            return input;
        }
    }

    public static boolean hasCloudSubscription()
    {
        String userId = AccountManager.getInstance(AppUtils.getAppContext()).getUserId();
        return userId != null && !userId.equals("");
    }

    private static void onBillingResponse(JSONObject response)
    {
        synchronized (lock) {
            // A failed signature check counts as a request failure with a fresh timestamp. Either
            // way the listener is called afterwards, while the lock is still held.
            if (!CryptUtil.verifySignature(response, MusicProApp.getAppContext())) {
                lastCheckTime = System.currentTimeMillis();
                status = hashWithTimestamp(STATUS_REQUEST_FAIL);
            }
            else {
                applyBillingInfo(new PaymentStatus(response));
            }

            if (statusListener != null) {
                statusListener.onStatusChanged(status);
            }
        }
    }

    public static void notifyRefreshListener()
    {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public static void resetStatus()
    {
        lastCheckTime = System.currentTimeMillis();
        status = hashWithTimestamp(STATUS_NOT_REQUEST);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public static void applyBillingInfo(PaymentStatus paymentStatus)
    {
        lastCheckTime = System.currentTimeMillis();
        // A loaded status with an active trial or a basic plan gives in_contract. A loaded status
        // with neither gives not_contract, and a status that did not load gives request_fail.
        if (paymentStatus.loaded) {
            if (paymentStatus.trialActive || paymentStatus.basic) {
                status = hashWithTimestamp(STATUS_IN_CONTRACT);
            }
            else {
                status = hashWithTimestamp(STATUS_NOT_CONTRACT);
            }
        }
        else {
            status = hashWithTimestamp(STATUS_REQUEST_FAIL);
        }
    }

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public static void setRefreshListener(RefreshListener listener)
    {
        refreshListener = listener;
    }
}
