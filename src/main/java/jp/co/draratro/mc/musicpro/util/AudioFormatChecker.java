/*
 * Maps a file name's extension to a registered format id and MIME type, and reports whether the
 * file is AAC or AMR. The static block fills the extension table once, at class load.
 * getFormatInfo looks up the text after the last dot, upper-cased, and isAacOrAmr tests the id it
 * finds.
 */
package jp.co.draratro.mc.musicpro.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class AudioFormatChecker {


    private static final int FORMAT_MP3 = 1;
    private static final int FORMAT_WAV = 2;
    private static final int FORMAT_WMA = 3;
    private static final int FORMAT_OGG = 4;
    private static final int FORMAT_AAC = 5;
    private static final int FORMAT_FLAC = 6;
    private static final int FORMAT_AIFF = 7;
    private static final int FORMAT_MP2 = 8;
    private static final int FORMAT_AMR = 9;

    /**
     * Keys are upper-case extensions. MP3 and MP2 share the MIME type "audio/mpeg" but keep
     * distinct ids, so callers must compare ids rather than MIME types.
     */
    private static final HashMap<String, FormatInfo> formatsByExtension = new HashMap<>();

    static {
        registerFormat("MP3", FORMAT_MP3, "audio/mpeg");
        registerFormat("WAV", FORMAT_WAV, "audio/x-wav");
        registerFormat("WMA", FORMAT_WMA, "audio/x-ms-wma");
        registerFormat("OGG", FORMAT_OGG, "audio/ogg");
        registerFormat("AAC", FORMAT_AAC, "audio/aac");
        registerFormat("FLAC", FORMAT_FLAC, "audio/flac");
        registerFormat("AIFF", FORMAT_AIFF, "audio/x-aiff");
        registerFormat("MP2", FORMAT_MP2, "audio/mpeg");
        registerFormat("AMR", FORMAT_AMR, "audio/amr");
    }
    /**
     * Registering an extension a second time replaces the earlier entry, because HashMap.put
     * overwrites.
     */
    static void registerFormat(String extension, int formatId, String mimeType) {
        formatsByExtension.put(extension, new FormatInfo(formatId, mimeType));
    }


    private static FormatInfo getFormatInfo(String fileName) {
        // Example: "song.m4a.aac" splits at the last dot, so "aac" becomes "AAC" and maps to
        // FORMAT_AAC. A name with no dot, or a trailing dot that leaves an empty extension, gives
        // null.
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf < 0) {
            return null;
        }
        return formatsByExtension.get(fileName.substring(lastIndexOf + 1).toUpperCase(Locale.getDefault()));
    }

    public static boolean isAacOrAmr(String fileName) {
        // Null and empty names return false here, because getFormatInfo would throw on null.
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        FormatInfo formatInfo = getFormatInfo(fileName);
        if (formatInfo != null) {
            LogUtils.debug("mimeType:" + formatInfo.mimeType);
            if (formatInfo.formatId == FORMAT_AAC || formatInfo.formatId == FORMAT_AMR) {
                return true;
            }
        }
        return false;
    }

    private static class FormatInfo {
        String mimeType;

        int formatId;

        FormatInfo(int formatId, String mimeType) {
            this.formatId = formatId;
            this.mimeType = mimeType;
        }
    }

}
