/*
 * Static logging front end over android.util.Log that writes only while the enabled flag is true.
 * Each level has a default-tag form that delegates to a tagged form. The tagged form prefixes the
 * message with the calling method, file and line, found by appendCallerInfo. Helpers also dump
 * JSON objects, byte and float arrays, and the current stack.
 */
package jp.co.draratro.mc.musicpro.util;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogUtils {
    private static final String DEFAULT_TAG = "MusicPro";
    /**
     * Defaults to false, and no method here assigns it, so every level method drops its message
     * while it stays false.
     */
    private static boolean enabled;

    /**
     * Throwing here means that even a reflective call cannot create an instance.
     */
    private LogUtils() {
        throw new UnsupportedOperationException("LogUtils cannot be instantiated");
    }

    // Prefixes the message with the first caller outside this class: method(file:line).
    private static String appendCallerInfo(String msg) {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Index 3 skips the earliest frames. The class-name check then passes over any
            // remaining LogUtils frames, such as debug calling debugWithTag, so a wrapper at any
            // depth still reports its real caller.
            if (stackTrace != null && stackTrace.length >= 3) {
                for (int i = 3; i < stackTrace.length; i++) {
                    StackTraceElement element = stackTrace[i];
                    if (!LogUtils.class.getName().equals(element.getClassName())) {
                        // No separator follows the closing parenthesis, so the output reads like
                        // "onCreate(MainActivity.java:42)msg".
                        return new StringBuffer().append(element.getMethodName()).append("(")
                                .append(element.getFileName()).append(":").append(element.getLineNumber())
                                .append(")").append(msg).toString();
                    }
                }
            }
            // If every frame checked belongs to LogUtils, the message is returned without a
            // prefix.
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static void debug(String msg) {
        debugWithTag(DEFAULT_TAG, msg);
    }

    public static void debugWithTag(String tag, String msg) {
        if (enabled) {
            Log.d(tag, appendCallerInfo(msg));
        }
    }

    public static void error(String msg) {
        errorWithTag(DEFAULT_TAG, msg);
    }

    public static void errorWithTag(String tag, String msg) {
        if (enabled) {
            Log.e(tag, appendCallerInfo(msg));
        }
    }

    public static void errorWithTagAndThrowable(String tag, String msg, Throwable th) {
        if (enabled) {
            Log.e(tag, appendCallerInfo(msg), th);
        }
    }

    public static void errorWithThrowable(String msg, Throwable th) {
        errorWithTagAndThrowable(DEFAULT_TAG, msg, th);
    }

    public static void info(String msg) {
        infoWithTag(DEFAULT_TAG, msg);
    }

    public static void infoWithTag(String tag, String msg) {
        if (enabled) {
            Log.i(tag, appendCallerInfo(msg));
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Runs whether or not logging is enabled. It writes one "key:value" line per key in the
     * object's iteration order, and a null object gives "json is null".
     */
    public static String jsonToString(JSONObject jsonObject) {
        StringBuffer stringBuffer = new StringBuffer();
        if (jsonObject != null) {
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                stringBuffer.append(key);
                stringBuffer.append(":");
                try {
                    stringBuffer.append(jsonObject.get(key));
                    stringBuffer.append("\n");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            stringBuffer.append("json is null");
        }
        return stringBuffer.toString();
    }

    /**
     * Flushes whenever i % 50 == 0, so the first chunk holds index 0 alone and later chunks hold
     * 1..50, 51..100 and so on. Example: length 3 logs "0:x," and then "1:y,2:z,". An empty array
     * logs nothing. If the last index is a multiple of 50, it was already flushed by the first
     * branch.
     */
    public static void logByteArray(String tag, byte[] bArr) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        while (i < bArr.length) {
            stringBuffer.append(i + ":" + bArr[i]);
            stringBuffer.append(",");
            if (i % 50 == 0) {
                debugWithTag(tag, stringBuffer.toString());
                stringBuffer = new StringBuffer();
            } else if (i == bArr.length - 1) {
                debugWithTag(tag, stringBuffer.toString());
            }
            i++;
        }
    }

    /**
     * Chunks the array exactly as logByteArray does, index 0 alone and then runs of 50.
     */
    public static void logFloatArray(String tag, float[] fArr) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        while (i < fArr.length) {
            stringBuffer.append(i + ":" + fArr[i]);
            stringBuffer.append(",");
            if (i % 50 == 0) {
                debugWithTag(tag, stringBuffer.toString());
                stringBuffer = new StringBuffer();
            } else if (i == fArr.length - 1) {
                debugWithTag(tag, stringBuffer.toString());
            }
            i++;
        }
    }

    public static void logStackTrace(String msg) {
        if (!enabled) {
            return;
        }
        try {
            infoWithTag("MusicPro_kk_logWithStack", "\n\n");
            infoWithTag("MusicPro_kk_logWithStack", msg + "---------begin--------------------------------");
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                // Repeats the enabled check for each frame, so a flag turned off mid-dump stops
                // the remaining lines.
                if (isEnabled()) {
                    infoWithTag("MusicPro_kk_logWithStack", stackTraceElement + "");
                }
            }
            infoWithTag("MusicPro_kk_logWithStack", "-----------end------------\n");
        } catch (Exception e) {
            // Any failure while dumping is logged under the default tag instead of being thrown.
            error(e.getMessage());
        }
    }

    public static void warn(String msg) {
        warnWithTag(DEFAULT_TAG, msg);
    }

    public static void warnWithTag(String tag, String msg) {
        if (enabled) {
            Log.w(tag, appendCallerInfo(msg));
        }
    }
}
