/*
 * Ties each PCM sample format to its PcmConstants encoding and its bit size, and converts from a
 * bit depth plus format tag or from an encoding constant. PCM_32 and PCM_FLOAT both report 32
 * bits, so the bit depth alone cannot choose between them, and fromBitDepth needs the format tag
 * for that case.
 */
package jp.co.draratro.mc.musicpro.setting;

import static jp.co.draratro.mc.musicpro.setting.PcmConstants.ENCODING_PCM_16;
import static jp.co.draratro.mc.musicpro.setting.PcmConstants.ENCODING_PCM_24;
import static jp.co.draratro.mc.musicpro.setting.PcmConstants.ENCODING_PCM_32;
import static jp.co.draratro.mc.musicpro.setting.PcmConstants.ENCODING_PCM_8;
import static jp.co.draratro.mc.musicpro.setting.PcmConstants.ENCODING_PCM_FLOAT;

import java.util.ArrayList;
import java.util.List;

public enum PcmBitDepth {
    PCM_8(ENCODING_PCM_8, 8),
    PCM_16(ENCODING_PCM_16, 16),
    PCM_24(ENCODING_PCM_24, 24),
    PCM_32(ENCODING_PCM_32, 32),
    PCM_FLOAT(ENCODING_PCM_FLOAT, 32);

    private final int mEncoding;
    private final int mBitDepth;

    PcmBitDepth(@PcmConstants.PcmEncoding int encoding, int bitDepth) {
        mEncoding = encoding;
        mBitDepth = bitDepth;
    }

    /**
     * Depths 8, 16 and 24 map directly and ignore format; 32 gives PCM_FLOAT for format 3 and
     * PCM_32 for format 1, e.g. (32, 3) gives PCM_FLOAT. Any other depth, or a 32-bit format other
     * than 1 or 3, throws IllegalArgumentException.
     */
    public static PcmBitDepth fromBitDepth(
            int bitDepth,
            int format
    ) {
        switch (bitDepth) {
            case 32:
                // format tag: 3 is IEEE float, 1 is integer PCM
                if (format == 3) {
                    return PCM_FLOAT;
                }
                if (format == 1) {
                    return PCM_32;
                }
                throw new IllegalArgumentException("Unsupported audio format:" + format);
            case 24:
                return PCM_24;
            case 16:
                return PCM_16;
            case 8:
                return PCM_8;
            default:
                throw new IllegalArgumentException("Unsupported bit depth:" + bitDepth);
        }
    }

    /**
     * Inverse of getEncoding for every constant; ENCODING_UNSPECIFIED (0), ENCODING_RESERVED_1 and
     * any other unlisted value throw IllegalArgumentException.
     */
    public static PcmBitDepth fromEncoding(@PcmConstants.PcmEncoding int encoding) {
        switch (encoding) {
            // an unset encoding (-1) is treated as 16-bit
            case -1:
            case ENCODING_PCM_16:
                return PCM_16;
            case ENCODING_PCM_8:
                return PCM_8;
            case ENCODING_PCM_32:
                return PCM_32;
            case ENCODING_PCM_24:
                return PCM_24;
            case ENCODING_PCM_FLOAT:
                return PCM_FLOAT;
            default:
                throw new IllegalArgumentException("Unsupported PcmEncoding:" + encoding);
        }
    }

    /**
     * Offers 8, 16, 24 and float but not PCM_32, so getOptions lists "8", "16", "24", "32", where
     * the final "32" belongs to PCM_FLOAT; both lists share the same index order.
     */
    public static List<PcmBitDepth> getBitTypeOptions() {
        List<PcmBitDepth> options = new ArrayList<>();
        options.add(PCM_8);
        options.add(PCM_16);
        options.add(PCM_24);
        options.add(PCM_FLOAT);
        return options;
    }

    public static List<String> getOptions() {
        List<String> options = new ArrayList<>();
        options.add(String.valueOf(PCM_8.mBitDepth));
        options.add(String.valueOf(PCM_16.mBitDepth));
        options.add(String.valueOf(PCM_24.mBitDepth));
        options.add(String.valueOf(PCM_FLOAT.mBitDepth));
        return options;
    }

    public int getBitDepth() {
        return mBitDepth;
    }

    public int getEncoding() {
        return mEncoding;
    }
}
