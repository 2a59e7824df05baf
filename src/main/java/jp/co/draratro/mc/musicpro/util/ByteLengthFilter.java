package jp.co.draratro.mc.musicpro.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * InputFilter that limits text input as well as paste based on UTF-8 byte length.
 */
public class ByteLengthFilter implements InputFilter {
    private final int maxBytes;

    public ByteLengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    // return longest valid prefix
    public static String truncateToBytes(String s, int maxBytes) {
        // Returns the longest prefix within maxBytes. For example, "aé" (1 + 2 bytes) with
        // maxBytes 2 gives "a".
        int total = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each UTF-16 unit is counted alone, so a surrogate pair counts as 6 bytes.
            int bytes = (c < 0x80) ? 1 : (c < 0x800) ? 2 : 3;
            if (total + bytes > maxBytes) return s.substring(0, (i > 0 && Character.isLowSurrogate(c) && Character.isHighSurrogate(s.charAt(i - 1))) ? i - 1 : i);
            total += bytes;
        }
        return s;
    }

    // byte len
    public static int byteLength(String s) {
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            len += (c < 0x80) ? 1 : (c < 0x800) ? 2 : 3;
        }
        return len;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // bytes of the typed text
        int insertedBytes = 0;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            insertedBytes += (c < 0x80) ? 1 : (c < 0x800) ? 2 : 3;
        }
        // current bytes after deleting replaced range (dstart..dend)
        int existingBytes = 0;
        int dlen = dest.length();
        for (int i = 0; i < dlen; i++) {
            // Text in dstart..dend is being replaced, so it does not count.
            if (i >= dstart && i < dend) continue;
            char c = dest.charAt(i);
            existingBytes += (c < 0x80) ? 1 : (c < 0x800) ? 2 : 3;
        }
        int remaining = maxBytes - existingBytes;
        if (remaining <= 0) return "";
        // Null tells InputFilter to keep the input unchanged. An empty string rejects it.
        if (remaining >= insertedBytes) return null; // allow
        // only input of single-byte characters is truncated
        if (end - start == insertedBytes) return source.subSequence(start, start + remaining);
        return "";
    }
}
