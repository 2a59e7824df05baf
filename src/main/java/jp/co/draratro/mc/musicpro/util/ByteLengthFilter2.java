/*
 * Caps text input at maxBytes. Each char counts as 1, 2 or 3 bytes depending on whether its value
 * is below 0x80, below 0x800 or higher, so each half of a surrogate pair counts 3. filter totals
 * the incoming text and the existing text minus the span being replaced, then accepts, rejects or
 * trims the insertion.
 */
package jp.co.draratro.mc.musicpro.util;

import android.text.InputFilter;
import android.text.Spanned;

public class ByteLengthFilter2 implements InputFilter {

    private final int maxBytes;

    public ByteLengthFilter2(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        int byteCount = 0;

        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            byteCount += (c < 0x80) ? 1 : (c < 0x800 ? 2 : 3);
        }

        int destLen = dest.length();
        int destByteCount = 0;
        // Chars in [dstart, dend) are skipped because the insertion replaces them.
        for (int i = 0; i < destLen; i++) {
            if (i < dstart || i >= dend) {
                char c = dest.charAt(i);
                destByteCount += (c < 0x80) ? 1 : (c < 0x800 ? 2 : 3);
            }
        }

        int remaining = maxBytes - destByteCount;
        // By the InputFilter contract, an empty result drops the insertion and null keeps it
        // unchanged.
        if (remaining <= 0) {
            return "";
        } else if (remaining >= byteCount) {
            return null;
        } else {
            // Example: with maxBytes 10, 3 kept bytes and three 3-byte chars coming in, remaining
            // goes 7, 4, 1, then -2 at the third char, so only the first two chars are inserted.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                remaining -= (c < 0x80) ? 1 : (c < 0x800 ? 2 : 3);
                if (remaining < 0) {
                    // Stepping back over a high surrogate keeps a surrogate pair from being cut in
                    // half.
                    if (i > start && Character.isHighSurrogate(source.charAt(i - 1))) {
                        i--;
                    }
                    return source.subSequence(start, i);
                }
            }
        }
        return null;
    }
}
