/*
 * Checks Google Play for a newer build and, when one exists, starts the immediate update flow for
 * the given activity. Every other outcome ends in one onFinished callback. checkForUpdate skips
 * the query when offline; otherwise it asks AppUpdateManager asynchronously, sends a successful
 * result to handleUpdateInfo and a failed task to onUpdateFailed. The callback is read when an
 * outcome occurs, so setCallback belongs before checkForUpdate. In the offline case onFinished
 * runs before checkForUpdate even returns.
 */
package jp.co.draratro.mc.musicpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import jp.co.draratro.mc.musicpro.MusicProApp;

public class AppUpdateHelper {

    private final AppUpdateManager appUpdateManager;

    /**
     * Passed to startUpdateFlowForResult. The activity receives the flow's outcome in
     * onActivityResult under this code, and no onFinished is sent for that path.
     */
    public static final int UPDATE_REQUEST_CODE = 100;

    /**
     * May stay null, in which case every outcome is silently dropped by notifyUpdateFinished.
     */
    private UpdateCallback callback;

    public AppUpdateHelper() {
        Context context = AppUtils.getAppContext();
        appUpdateManager = AppUpdateManagerFactory.create(context);
    }

    public void checkForUpdate(Activity activity) {
        if (NetworkUtils.isOffline(MusicProApp.getAppContext())) {
            notifyUpdateFinished();
            return;
        }

        // The query is asynchronous, so checkForUpdate returns before either listener runs.
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> handleUpdateInfo(activity, appUpdateInfo))
                .addOnFailureListener(this::onUpdateFailed);
    }

    private void handleUpdateInfo(Activity activity, AppUpdateInfo appUpdateInfo) {
        try {
            int updateAvailability = appUpdateInfo.updateAvailability();
            // Only these two availability values go on to the version check; any other value
            // finishes at once.
            if (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE || updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                int availableVersionCode = appUpdateInfo.availableVersionCode();
                // The installed versionCode must be strictly lower. For example, installed 41
                // against available 42 starts the flow, while 42 against 42 just finishes.
                if (PackageInfoUtil.getVersionCode(activity) < availableVersionCode) {
                    AppUpdateOptions options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build();
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity, options, UPDATE_REQUEST_CODE);
                } else {
                    notifyUpdateFinished();
                }
            } else {
                notifyUpdateFinished();
            }
        } catch (PackageManager.NameNotFoundException | IntentSender.SendIntentException e) {
            LogUtils.error(e.getMessage());
            notifyUpdateFinished();
        }
    }

    private void onUpdateFailed(Exception e) {
        LogUtils.error(e.getMessage());
        notifyUpdateFinished();
    }

    private void notifyUpdateFinished() {
        if (callback != null) {
            callback.onFinished();
        }
    }

    public void setCallback(UpdateCallback callback) {
        this.callback = callback;
    }

    public interface UpdateCallback {
        void onFinished();
    }
}
