/*
 * Fetches the server maintenance window and fans the result out to every registered listener.
 * Listeners are keyed by getKey, so a second listener with the same key replaces the first. An
 * atomic flag keeps a single request in flight: callers arriving meanwhile only register, and they
 * are notified when that request's response is handled. Listeners stay registered after being
 * notified, until removeCallback or reset.
 */
package jp.co.draratro.mc.musicpro.util;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMaintenanceManager {

    private static final String TAG = "ServerMaintenance";

    private static ServerMaintenanceManager instance = null;
    private final AtomicBoolean requestInProgress = new AtomicBoolean();
    /**
     * Concurrent map, so listeners can be added or removed while a response is iterating over
     * values.
     */
    private final ConcurrentHashMap<String, MaintenanceListener> callbacks = new ConcurrentHashMap<>();

    private ServerMaintenanceManager() {
    }

    public static ServerMaintenanceManager getInstance() {
        if (instance == null) {
            instance = new ServerMaintenanceManager();
        }

        return instance;
    }

    public void addCallback(@NonNull MaintenanceListener listener) {
        callbacks.put(listener.getKey(), listener);
    }

    public void reset() {
        callbacks.clear();
        // Clears the in-flight flag as well, so the next fetchMaintenance starts a new request
        // even if an earlier one never answered.
        requestInProgress.compareAndSet(true, false);
    }

    public void fetchMaintenance(MaintenanceListener listener, boolean shouldShowLoadingView) {
        LogUtils.debugWithTag(TAG, "getMaintenanceTime is called.");
        addCallback(listener);

        // Only the caller that flips the flag from false to true sends the request; the others
        // rely on the listener added above.
        if (requestInProgress.compareAndSet(false, true)) {
            AwsApiClient.ApiCallback callback = new AwsApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Each getter throws JSONException if its key is missing or of the wrong
                        // type, which sends every listener to onError instead.
                        boolean maintenance = response.getBoolean("maintenance");
                        long startMaintenance = response.getLong("startMaintenance");
                        long endMaintenance = response.getLong("endMaintenance");

                        for (MaintenanceListener callback : callbacks.values()) {
                            callback.onMaintenanceInfo(maintenance, startMaintenance, endMaintenance);
                        }
                    } catch (JSONException e) {
                        LogUtils.errorWithTag(TAG, "maintenance log: " + e);
                        for (MaintenanceListener callback : callbacks.values()) {
                            callback.onError(e.toString());
                        }
                    }

                    LogUtils.debugWithTag(TAG, "end of request. callbacks size=" + callbacks.size());

                    // The flag is cleared only after all listeners have been called, so a fetch
                    // made from inside a listener is logged and skipped.
                    requestInProgress.compareAndSet(true, false);
                }
            };

            final String METHOD = "api/v1/server/info/maintenance";
            JSONObject body = new JSONObject();

            // The flag only chooses between the two AwsApiClient request methods; the same empty
            // body and callback go to both.
            if (shouldShowLoadingView) {
                AwsApiClient.requestApiWithLoading(METHOD, body, callback);
            } else {
                AwsApiClient.requestApiAsync(METHOD, body, callback);
            }
        } else {
            LogUtils.debugWithTag(TAG, "the same request is already in progress, do not repeat it");
        }
    }

    public void removeCallback(@NonNull String key) {
        callbacks.remove(key);
    }

    public interface MaintenanceListener {
        void onMaintenanceInfo(boolean isInMaintenancePeriod, long startMaintenance, long endMaintenance);
        void onError(String message);
        String getKey();
    }
}
