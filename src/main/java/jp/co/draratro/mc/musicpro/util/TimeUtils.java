/*
 * Small helpers for the default time zone, the country of the context's first configured locale,
 * and converting millisecond timestamps in the system zone.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

public final class TimeUtils {
    public static long getRawOffset() {
        // The raw offset is in milliseconds and excludes any daylight-saving shift.
        return (long) TimeZone.getDefault().getRawOffset();
    }

    public static String getCountryCode(Context context) {
        if (context != null) {
            // A null context throws NullPointerException with a message instead of returning a
            // default.
            return context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        throw new NullPointerException("context is null");
    }

    public static ZonedDateTime toZonedDateTime(long j) {
        // The argument is milliseconds, and the fraction is dropped by integer division. Example:
        // 1500 gives epoch second 1, and -1500 gives -1, since division truncates toward zero.
        return ZonedDateTime.ofInstant(Instant.ofEpochSecond(j / 1000), ZoneId.systemDefault());
    }
}
