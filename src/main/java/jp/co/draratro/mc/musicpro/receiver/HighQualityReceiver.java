/*
 * Handles two broadcasts and ignores all other actions. The notification's cancel action stops
 * HighQualityService and then clears all high quality settings, so a later recovery finds no saved
 * parameter. Boot completion shows an error notification only when a non-empty parameter string is
 * still saved.
 */
package jp.co.draratro.mc.musicpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NotificationHelper;

public class HighQualityReceiver extends BroadcastReceiver {
    /**
     * Holds the same string as Intent.ACTION_BOOT_COMPLETED, which is the constant the switch
     * below matches.
     */
    public static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";

    @Override
    @RequiresApi(api = Build.VERSION_CODES.S)
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        LogUtils.debug("HighQualityReceiver receiver action:" + intent.getAction());
        switch (intent.getAction()) {
            case "notification_action_cancel" -> {
                LogUtils.debug("cancel high quality task");
                Intent serviceIntent = new Intent(context, HighQualityService.class);
                context.stopService(serviceIntent);
                // Runs after stopService, so recoverHighQualityService, which reads
                // getParamString, sees an empty value and does not restart the task.
                HighQualitySettings.getInstance().clearAll();
            }
            case Intent.ACTION_BOOT_COMPLETED -> {
                String param = HighQualitySettings.getInstance().getParamString();
                if (!TextUtils.isEmpty(param)) {
                    // The channel is created first because notifications on Android 8 and later
                    // need an existing channel.
                    NotificationHelper.createErrorChannel(context);
                    NotificationHelper.showErrorNotification(context);
                }
            }
            default -> {
            }
        }
    }
}
