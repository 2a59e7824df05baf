/*
 * Static helpers for questionnaire dates that parse year-month-day and hours:minutes strings into
 * milliseconds and format dates, times and today's date as zero-padded text.
 */
package jp.co.draratro.mc.musicpro.util.questionnaire;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class DateUtils {
    public static int limit = 20;

    public static String dateFormat = "yyyy-MM-dd";
    public static String dateTimeFormat = "yyyy-MM-dd HH:mm";
    /**
     * One week in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000.
     */
    public static long weekMillis = 7 * 24 * 60 * 60 * 1000L;

    public static long parseDateMillis(String dateTime) {
        String dateTimeCopy = dateTime.trim();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());

        try {
            // Dots and slashes become hyphens, so all three separators match yyyy-MM-dd.
            // Unparseable input is logged and yields 0, and parsing uses the default time zone.
            Date date = sdf.parse(dateTimeCopy.replace(".", "-").replace("/", "-"));
            return date.getTime();
        } catch (Exception e) {
            LogUtils.errorWithTag("info"," getDateMillis exception "+e.toString());
        }
        return 0;
    }
    public static long parseTimeMillis(String time) {
        String trimmed = time.trim();
        // "09:30" gives 9 * 3600000 + 30 * 60000 = 34200000. Anything after the minutes is
        // ignored, and a string without a colon throws.
        long hour = Long.parseLong(trimmed.split(":")[0]);
        long min = Long.parseLong(trimmed.split(":")[1]);
        return hour * 60 * 60 * 1000+min*60*1000;
    }
    public static String formatMillis(String format,long timeMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(timeMillis);
    }

    public static String formatDate(int year, int month, int day) {
        return String.format(Locale.getDefault(), "%02d-%02d-%02d", year, month, day);
    }

    public static String formatTime(int hour, int minute) {
        return String.format(Locale.getDefault(),"%02d:%02d", hour, minute);
    }

    public static String getToday() {
        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence month + 1.
        String result = formatDate(year, month + 1, dayOfMonth);
        LogUtils.infoWithTag("info","questionnaire getDateTime:" + result);
        return result;
    }

}
