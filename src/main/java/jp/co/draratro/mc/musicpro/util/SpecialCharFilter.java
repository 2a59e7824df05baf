/*
 * Detects and blanks out punctuation and symbol characters, both ASCII and full-width, in strings
 * such as file names. SPECIAL_CHARS is written as a regex character class: replaceSpecialChars
 * compiles it as a pattern, while containsSpecialChar scans its raw characters.
 */
package jp.co.draratro.mc.musicpro.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpecialCharFilter {

    public static final String SPECIAL_CHARS =
        "[`~!@#$%^&*+=|{}':;.',\\[\\]<>/?~\uff01@#\uffe5%\u2026\u2026&*\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\"\u3002\uff0c\u3001\uff1f\\\\\\\\]";

    public static boolean containsSpecialChar(final String str) {
        boolean result = false;

        if (str != null && str.length() != 0) {
            // Scans the pattern text itself, so the bracket and backslash characters of the class
            // syntax also count as special here.
            char[] charArray = SPECIAL_CHARS.toCharArray();

            for (int i = 0, len = charArray.length; i < len; i++) {
                String c = "" + charArray[i];

                if (str.contains(c)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static String replaceSpecialChars(final String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        } else {
            String extension = "";
            StringBuffer buffer = new StringBuffer();

            String string = str;
            // Splits at the last dot so the extension, dot included, survives unchanged.
            if (string.contains(".")) {
                extension = string.substring(string.lastIndexOf("."));
                string = string.substring(0, string.lastIndexOf("."));
            }

            Pattern pattern = Pattern.compile(SPECIAL_CHARS);
            Matcher matcher = pattern.matcher(string);
            // Each matching character becomes one space; since '.' is in the class, "my.song.mp3"
            // becomes "my song.mp3".
            string = matcher.replaceAll(" ");
            buffer.append(string);

            if (!TextUtils.isEmpty(extension)) {
                buffer.append(extension);
            }

            return buffer.toString();
        }
    }

}
