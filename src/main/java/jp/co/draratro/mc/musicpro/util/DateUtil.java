package jp.co.draratro.mc.musicpro.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates for file names and the monthly usage data. Usage rows are kept under the start of the
 * month they are counted in (local time, in milliseconds); the monthly update, which runs at the
 * start of the next month, reports the month before the current one.
 */
public final class DateUtil {

    private static final String MONTHLY_ALARM_ACTION = "com.sonyericsson.idd.MONTH_DATA";
    private static final String MONTHLY_ALARM_RECEIVER = "jp.co.draratro.mc.musicpro.idd.AlarmReceiver";

    private DateUtil() {
    }

    /**
     * A date-and-time name for a folder, e.g. 20261217_045900.
     */
    public static String formatDate(long timeMillis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(timeMillis));
    }

    /**
     * A date-and-time stamp for a file name, e.g. 20261217045900.
     */
    public static String formatTimestamp(long timeMillis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(timeMillis));
    }

    private static long monthStart(int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, monthOffset);
        return calendar.getTimeInMillis();
    }

    /**
     * The key of the current month's usage row.
     */
    public static long getCurrentMonth() {
        return monthStart(0);
    }

    /**
     * The key under which today's counts are added up: the current month's.
     */
    public static long getTodayKey() {
        return getCurrentMonth();
    }

    /**
     * Start of the month to report: the previous one.
     */
    public static long getMonthStart() {
        return monthStart(-1);
    }

    /**
     * End of the month to report: the start of the current one.
     */
    public static long getMonthEnd() {
        return monthStart(0);
    }

    public static long getNextMonthlyAlarmTime() {
        return monthStart(1);
    }

    /**
     * 1 while the monthly alarm is armed, else 0.
     */
    public static int getMonthlyState() {
        Context context = AppUtils.getAppContext();
        Intent intent = new Intent(MONTHLY_ALARM_ACTION).setClassName(context, MONTHLY_ALARM_RECEIVER);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return pending != null ? 1 : 0;
    }
}
