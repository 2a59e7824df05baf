/*
 * Scales 16-bit little-endian PCM by a gain. Each byte pair is read into a signed int, multiplied
 * and clamped, then written into a new array of the same length.
 */
package jp.co.draratro.mc.musicpro.video.utils;

public class PcmUtil {

    // pcm is 16bit little-endian
    public static byte[] applyGain(byte[] srcArray, float gain) {
        byte[] dstArray = new byte[srcArray.length];
        int srcLength = srcArray.length;

        for (int i = 0; i < srcLength; i += 2) {
            int sample = readShortLe(srcArray[i], srcArray[i + 1]);
            // The float product is truncated toward zero and clipped to the 16-bit range.
            sample *= gain;
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            writeShortLe(sample, dstArray, i);
        }

        return dstArray;
    }

    public static void writeShortLe(int sample, byte[] dstArray, int dstStartPos) {
        dstArray[dstStartPos] = (byte) (sample & 0xFF);
        dstArray[dstStartPos + 1] = (byte) ((sample >> 8) & 0xFF);
    }

    public static int readShortLe(byte lByte, byte hByte) {
        // The high byte keeps its sign through the shift, so bytes 0x00 and 0xFF give -256.
        return (lByte & 0xFF) | (hByte << 8);
    }
}
