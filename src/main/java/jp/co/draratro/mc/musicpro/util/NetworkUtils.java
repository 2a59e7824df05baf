/*
 * Network helpers: a connectivity check and a shared way to show the network error dialog.
 */
package jp.co.draratro.mc.musicpro.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;

public class NetworkUtils {
    /**
     * Reports online only when the active network has both the INTERNET and VALIDATED
     * capabilities. A missing ConnectivityManager, no active network (null capabilities) or an
     * unvalidated network all return true.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities != null) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows a SimpleDialog of the network-error type through BaseActivity under the tag
     * network_error_dialog. The listener may be null.
     */
    public static void showNetworkErrorDialog(Activity activity, @Nullable SimpleDialog.SimpleDialogListener listener, boolean isCancelable) {
        SimpleDialog dialog = new SimpleDialog(SimpleDialog.SimpleDialogType.SIMPLE_NETWORK_ERROR, isCancelable, listener, activity);
        BaseActivity.showCommonDialog(activity, dialog, "network_error_dialog");
    }
}
