package jp.co.draratro.mc.musicpro.idd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.co.draratro.mc.musicpro.util.DateUtil;

/**
 * schedule of monthly alarms.
 */
public class AlarmScheduler {

    /**
     * set next monthly alarm.
     * @param context  context, to get alarm manager
     */
    public static void scheduleMonthlyAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent for AlarmReceiver
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.sonyericsson.idd.MONTH_DATA");
        // Request code 0 with an equal intent returns the same PendingIntent, so set() replaces
        // the pending alarm instead of adding one. Changing the action breaks that match.
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        long time = DateUtil.getNextMonthlyAlarmTime();
        // set() arms a one-shot, inexact alarm; AlarmReceiver sets the next one each time it
        // fires.
        manager.set(AlarmManager.RTC_WAKEUP, time, pending);
    }

}
