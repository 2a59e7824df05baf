package jp.co.draratro.mc.musicpro.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.TakeGroup;

/**
 * Little-endian helpers for reading raw audio values, plus a few sample and size calculations.
 */
public class AudioDataUtils {
    /**
     * Convert byte array to float
     *
     * @param array byte array
     * @return float
     */
    public static float readFloat(byte[] array) {
        // Only the first four bytes are read, lowest byte first. An array shorter than four bytes
        // throws BufferUnderflowException. For example, bytes 00 00 80 3F give 1.0f.
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Convert byte array to float array
     * Each float is read from 4 little-endian bytes
     *
     * @param array byte array
     * @return float[]
     */
    public static float[] readFloatArray(byte[] array) {
        // floatSize is 4. Trailing bytes that don't fill a whole float are dropped, so a 10-byte
        // array yields 2 floats.
        final int floatSize = Float.SIZE / Byte.SIZE;
        final float[] result = new float[array.length / floatSize];
        for (int i = 0; i < result.length; i++) {
            final int offset = i * floatSize;
            // The int is built lowest byte first. Masking each byte with 0xFF stops a negative
            // byte from sign-extending over the higher bits.
            result[i] = Float.intBitsToFloat(
                    (array[offset] & 0xFF) |
                            ((array[offset + 1] & 0xFF) << 8) |
                            ((array[offset + 2] & 0xFF) << 16) |
                            ((array[offset + 3] & 0xFF) << 24));
        }
        return result;
    }

    /**
     * Convert byte array to int
     *
     * @param array byte array
     * @return int
     */
    public static int readInt(byte[] array) {
        // Only the first four bytes are read, little-endian. For example, 01 00 00 00 gives 1.
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Convert byte array to short
     *
     * @param array byte array
     * @return short
     */
    public static short readShort(byte[] array) {
        // Only the first two bytes are read, little-endian. For example, FF FF gives -1.
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Read utf8 byte array and convert to String
     *
     * @param array byte array
     * @return string
     */
    public static String readUtf8String(byte[] array) {
        try {
            // Every JVM must support UTF-8, so the catch branch returning an empty string is not
            // expected to run.
            return new String(array, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Convert mono to stereo
     *
     * @param mono mono float array
     */
    public static float[] toStereo(float[] mono) {
        // The output is interleaved left/right, each sample copied to both channels: [a, b]
        // becomes [a, a, b, b].
        float[] stereo = new float[mono.length * 2];
        for (int i = 0; i < mono.length; i++) {
            stereo[2 * i] = mono[i];
            stereo[2 * i + 1] = mono[i];
        }
        return stereo;
    }

    /**
     * Set the first N element of an array to zero.
     *
     * @param array the array to set element zero
     * @param size  number of first value to set zero
     */
    public static void zeroPrefix(float[] array, int size) {
        // The count is clamped, so a size beyond the array length clears the whole array, and a
        // zero or negative size changes nothing.
        final int end = Math.min(array.length, size);
        for (int i = 0; i < end; i++) {
            array[i] = 0;
        }
    }

    /**
     * Return the largest value among the given projects, taken from their groups when present.
     *
     * @param projects the projects to inspect, may be null
     * @return the maximum value, or 0 when there is none
     */
    public static int getMaxValue(List<Project> projects) {
        // Starts at 0, so negative values never win. A null or empty list returns 0.
        int max = 0;
        if (null == projects) {
            return max;
        }
        for (Project object : projects) {
            // A project with groups contributes only its groups' sort orders, not its own total
            // position. An empty group list contributes nothing.
            if (null != object.getGroups()) {
                List<TakeGroup> groups = object.getGroups();
                for (TakeGroup group : groups) {
                    max = Math.max(max, group.getSortOrder());
                }
            } else {
                max = Math.max(max, object.getTotalPosition());
            }
        }
        return max;
    }

    public static int toBlockCount(int len) {
        // Integer division drops the remainder. For example, 1000 gives 2.
        return len / 384;
    }

    public static long scaleBy48(long len, int blockCount) {
        // Computed in long arithmetic. For example, len 10 and blockCount 3 give 1440.
        return len * 48L * blockCount;
    }

    public static long scaleBy192(long len, int blockCount) {
        // Computed in long arithmetic. For example, len 10 and blockCount 3 give 5760.
        return len * 192L * blockCount;
    }
}
