/*
 * Registers the conversion's three notification channels and builds or posts its notifications.
 * Each channel's id is also its name in the system settings. The channels must be registered
 * before anything is posted on them, because from Android 8 a notification on an unregistered
 * channel is not shown. createAllChannels registers all three, and createErrorChannel registers
 * the error channel alone.
 */
package jp.co.draratro.mc.musicpro.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.AudioActivity;
import jp.co.draratro.mc.musicpro.ui.VideoEditActivity;

/**
 * Channels and notifications of the high-quality conversion: progress (id 1, posted by
 * HighQualityService), completion (2) and error (3).
 */
public final class NotificationHelper {

    public static final String CHANNEL_PROGRESS = "channel_high_quality";
    public static final String CHANNEL_COMPLETE = "channel_high_complete";
    public static final String CHANNEL_ERROR = "channel_high_error";
    /**
     * A fixed id means a new error notification replaces the one already shown instead of adding a
     * second.
     */
    private static final int ERROR_NOTIFICATION_ID = 3;

    private NotificationHelper() {
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void createAllChannels(Context context) {
        NotificationManager manager = getManager(context);
        // Progress uses low importance, so its frequent updates make no sound. Completion uses
        // default importance.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_PROGRESS, CHANNEL_PROGRESS, NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_COMPLETE, CHANNEL_COMPLETE, NotificationManager.IMPORTANCE_DEFAULT));
        createErrorChannel(context);
    }

    public static void createErrorChannel(Context context) {
        getManager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ERROR, CHANNEL_ERROR, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * The progress notification: tapping it opens the screen the conversion was started from
     * (source 0: AudioActivity, else VideoEditActivity).
     */
    public static NotificationCompat.Builder createProgressNotificationBuilder(Context context, String channelId, boolean ongoing, long trackId, int source) {
        // A source of 0 opens AudioActivity. Any other value, such as 1, opens VideoEditActivity.
        Intent intent = new Intent(context, source == 0 ? AudioActivity.class : VideoEditActivity.class);
        intent.putExtra("project_id", (int) trackId);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity, so
        // each call overwrites the project_id of the previous one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The bar is determinate and starts at 0 of 100; callers move it later. setOnlyAlertOnce
        // keeps those updates from alerting again.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);
    }

    /** Tells the user that a conversion left unfinished (e.g. by a reboot) failed. */
    public static void showErrorNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ERROR)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(ResourceIds.String.high_quality_error))
                .setAutoCancel(true);
        // This call posts the notification itself, unlike the progress builder, which is returned
        // to the caller to post.
        getManager(context).notify(ERROR_NOTIFICATION_ID, builder.build());
    }

    public static void cancelAllNotifications() {
        // Uses the application context, so callers need no context of their own.
        getManager(AppUtils.getAppContext()).cancelAll();
    }
}
