/*
 * openUrl launches a page in a browser that offers Custom Tabs, or hands it to a Fallback when
 * there is none. An instance holds one service binding. bind binds with the application context,
 * and the connection stores the client and warms it up. getSession then creates a session on
 * demand, and its callback feeds every navigation event into onEvent. The session exists only
 * while connected. disconnect, or the service dropping, clears the client and session, so the next
 * connection gets a new session.
 */
package jp.co.draratro.mc.musicpro.util.chrome.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the browser's Custom Tabs service, hands out its session and reports the tab's
 * navigation events: each page start and finish, and the tab's closing with the events seen
 * since the last page start.
 */
public class CustomTabHelper {

    /**
     * Called only by the binding made in bind. disconnect does not call it.
     */
    public interface ConnectionCallback {
        void onCustomTabsConnected();

        void onCustomTabsDisconnected();
    }

    /**
     * onTabClosed receives a copy of the events recorded since the last NAVIGATION_STARTED.
     */
    public interface LoadCallback {
        void onTabClosed(List<Integer> events);

        void onLoadFinished();

        void onNavigationStarted();
    }

    /** Opens the page some other way when no browser offers Custom Tabs. */
    public interface Fallback {
        void openUri(Activity activity, Uri uri);
    }

    /**
     * Non-null only between the service connecting and a disconnect or service drop.
     */
    private CustomTabsClient client;
    private CustomTabsSession session;
    /**
     * Set from bind until disconnect. While set, bind returns early, so one instance binds at most
     * once.
     */
    private CustomTabsServiceConnection connection;
    /**
     * The application context, so the binding does not depend on the activity's lifetime.
     */
    private Context bindContext;
    private ConnectionCallback connectionCallback;
    private LoadCallback loadCallback;
    /**
     * Recorded even with no LoadCallback set. The list is cleared at each NAVIGATION_STARTED.
     */
    private final List<Integer> events = new ArrayList<>();

    public static void openUrl(Activity activity, CustomTabsIntent intent, Uri uri, Fallback fallback) {
        // Returns null when no installed browser offers Custom Tabs.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
            return;
        }
        // Pinning the package sends the tab to the same browser that the lookup found.
        intent.intent.setPackage(packageName);
        intent.launchUrl(activity, uri);
    }

    public void setConnectionCallback(ConnectionCallback callback) {
        connectionCallback = callback;
    }

    public void setLoadCallback(LoadCallback callback) {
        loadCallback = callback;
    }

    /**
     * Returns null while not connected, and the same session on each call within one connection.
     */
    public CustomTabsSession getSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    onEvent(navigationEvent);
                }
            });
        }
        return session;
    }

    private void onEvent(int navigationEvent) {
        // The field is read once, so every branch below uses the same callback.
        LoadCallback callback = loadCallback;
        // Clearing on each start means a close reports only the latest page's events, for example
        // STARTED, FINISHED, TAB_HIDDEN.
        if (navigationEvent == CustomTabsCallback.NAVIGATION_STARTED) {
            events.clear();
        }
        events.add(navigationEvent);
        if (callback == null) {
            return;
        }
        if (navigationEvent == CustomTabsCallback.NAVIGATION_STARTED) {
            callback.onNavigationStarted();
        } else if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
            callback.onLoadFinished();
        } else if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
            // A copy, so events recorded later do not change the caller's list.
            callback.onTabClosed(new ArrayList<>(events));
        }
    }

    public void bind(Activity activity) {
        if (connection != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        // With no Custom Tabs browser nothing is bound, and the connection callbacks never fire.
        if (packageName == null) {
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient tabsClient) {
                client = tabsClient;
                client.warmup(0L);
                if (connectionCallback != null) {
                    connectionCallback.onCustomTabsConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // connection stays set here, so a later bind still returns early until disconnect
                // runs.
                client = null;
                session = null;
                if (connectionCallback != null) {
                    connectionCallback.onCustomTabsDisconnected();
                }
            }
        };
        bindContext = activity.getApplicationContext();
        CustomTabsClient.bindCustomTabsService(bindContext, packageName, connection);
    }

    /** Unbinds the service bound by bind(activity). */
    public void unbind(Activity activity) {
        // Behaves exactly as disconnect; the activity is not used.
        disconnect();
    }

    public void disconnect() {
        // Nothing to unbind when bind never got as far as binding.
        if (connection == null || bindContext == null) {
            return;
        }
        // Clearing connection afterwards lets bind bind again.
        bindContext.unbindService(connection);
        client = null;
        session = null;
        connection = null;
    }
}
