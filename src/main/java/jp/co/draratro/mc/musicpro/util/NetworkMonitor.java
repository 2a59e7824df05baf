package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import java.util.Objects;

import jp.co.draratro.mc.musicpro.idd.IddUploader;

/**
 * Watches the default network. When the network comes back after having been lost,
 * uploads pending app logs and, if needed, requests the payment status again.
 */
public class NetworkMonitor {
    private static final String TAG = "A0";
    private NetworkListener networkListener;
    /**
     * Starts false, so the first onAvailable after start() only logs; uploads run only when the
     * network returns after onLost.
     */
    private boolean networkLost = false;
    private final ConnectivityManager connectivityManager;
    private UploadCondition uploadCondition;
    public interface UploadCondition {
        boolean shouldSkipUpload();
    }

    public NetworkMonitor() {
        connectivityManager = (ConnectivityManager)AppUtils.getAppContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setUploadCondition(UploadCondition uploadCondition) {
        this.uploadCondition = uploadCondition;
    }

    // Start monitoring network
    public void start() {
        // Internet capability request (built but not registered)
        new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        // Each start() replaces this field, so stop() unregisters only the listener from the
        // latest start().
        networkListener = new NetworkListener();
        connectivityManager.registerDefaultNetworkCallback(networkListener);
    }

    // Stop monitoring network
    public void stop() {
        // Calling stop() before start() does nothing.
        if (networkListener != null) {
            connectivityManager.unregisterNetworkCallback(networkListener);
        }
    }

    private class NetworkListener extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            LogUtils.debugWithTag(TAG, "connect to network");
            // Check if network was lost before, means app was offline first before getting online
            if (networkLost) {
                LogUtils.debugWithTag(TAG, "upload app log");
                // Upload app log if it can be uploaded.
                IddUploader.uploadPending();

                // Don't request if this notification is skip upload
                if (uploadCondition != null && uploadCondition.shouldSkipUpload()) {
                    // Returning here skips the reset below, so networkLost stays true and the next
                    // onAvailable runs this path again.
                    return;
                }

                // Request the payment status again only for cloud subscribers whose status was not requested yet
                if (BillingStatusManager.hasCloudSubscription() && Objects.equals(BillingStatusManager.getStatus(), "not_request")) {
                    BillingStatusManager.requestPaymentStatus(false);
                }
            }
            networkLost = false;
        }

        @Override
        public void onLost(@NonNull Network network) {
            LogUtils.debugWithTag(TAG, "No network connection");
            // Read by the next onAvailable to tell a reconnect from the first connection.
            NetworkMonitor.this.networkLost = true;
        }
    }
}
