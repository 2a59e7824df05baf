/*
 * Collects PCM encoding ids, reusing Android's AudioFormat values for 8-bit, 16-bit and float and
 * defining its own high-bit values for 24 and 32 bits, plus a helper that converts microseconds to
 * milliseconds.
 */
package jp.co.draratro.mc.musicpro.setting;

import android.media.AudioFormat;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

public class PcmConstants {
    public static final int ENCODING_UNSPECIFIED = 0;
    public static final int ENCODING_PCM_8 = AudioFormat.ENCODING_PCM_8BIT;
    public static final int ENCODING_PCM_16 = AudioFormat.ENCODING_PCM_16BIT;
    public static final int ENCODING_RESERVED_1 = 0x10000000;
    public static final int ENCODING_PCM_24 = 0x20000000;
    public static final int ENCODING_PCM_32 = 0x30000000;
    public static final int ENCODING_PCM_FLOAT = AudioFormat.ENCODING_PCM_FLOAT;

    /**
     * Divides by 1000 using integer division, which truncates toward zero: 1999 gives 1 and -1500
     * gives -1.
     */
    public static long microsToMillis(long v) {
        long result = v / TimeUnit.MILLISECONDS.toMicros(1);
        return result;
    }

    @Documented
    //限定只在源码中出现
    @Retention(RetentionPolicy.SOURCE)
    public @interface PcmEncoding {
    }
}
