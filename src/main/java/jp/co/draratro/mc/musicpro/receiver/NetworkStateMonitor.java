/*
 * Watches through ConnectivityManager for networks that use cellular, Wi-Fi or VPN transport. Each
 * time one becomes available, it replays a legacy connectivity-change broadcast into the AWS S3
 * TransferNetworkLossHandler, which then reacts as if the system had sent that broadcast.
 * startMonitoring registers this object as the callback and stopMonitoring unregisters it. The two
 * calls must be paired, because unregistering a callback that was never registered throws
 * IllegalArgumentException.
 */
package jp.co.draratro.mc.musicpro.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class NetworkStateMonitor extends ConnectivityManager.NetworkCallback {
    /**
     * Same value as the system connectivity-change action; the handler's onReceive is given an
     * Intent built with it.
     */
    private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Transport types added to one request are alternatives, so a network matches if it has any
     * one of the three.
     */
    final NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build();

    public void stopMonitoring(Context context) {
        LogUtils.debugWithTag("HighNetWorkStateMonitor", "Network disable monitor...");
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.unregisterNetworkCallback(this);
    }

    public void startMonitoring(Context context) {
        LogUtils.debugWithTag("HighNetWorkStateMonitor", "Network enable monitor...");
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(networkRequest, this);
    }

    @Override
    public void onAvailable(Network network) {
        // ConnectivityManager calls this on its own callback thread rather than the main thread.
        LogUtils.debugWithTag("HighNetWorkStateMonitor", "Network have changed");
        // The application context is used because the callback keeps no context of its own; when
        // it is null the forward is skipped.
        Context context = MusicProApp.getAppContext();
        if (context != null) {
            // Forward the connectivity change to the S3 transfer network handler
            TransferNetworkLossHandler.getInstance(context).onReceive(context, new Intent(CONNECTIVITY_ACTION));
        }
    }
}
