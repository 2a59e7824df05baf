package jp.co.draratro.mc.musicpro.util;

import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;

/**
 * Conversions between PCM sample bytes and numbers. Sample bytes are little-endian unless a
 * method says otherwise; 24-bit samples are 3 bytes, sign-extended when read.
 */
public final class PcmConverter {

    private static final int INT24_MAX = 0x7FFFFF;
    private static final int INT24_MIN = -0x800000;

    private PcmConverter() {
    }

    public static short clampShort(int value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }

    public static int clampInt24(int value) {
        return Math.max(INT24_MIN, Math.min(INT24_MAX, value));
    }

    /**
     * A float sample in [-1, 1] to a 16-bit sample; values outside are clamped.
     */
    public static short floatToShort(float value) {
        return clampShort(Math.round(value * Short.MAX_VALUE));
    }

    public static int bytesToInt24(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | (bytes[2] << 16);
    }

    public static int readInt24At(ByteBuffer buffer, int position) {
        return (buffer.get(position) & 0xFF) | ((buffer.get(position + 1) & 0xFF) << 8)
                | (buffer.get(position + 2) << 16);
    }

    public static byte[] int24ToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16)};
    }

    public static byte[] int32ToBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static byte[] floatToLittleEndianBytes(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    public static IntBuffer bytesToIntBuffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
    }

    /**
     * Reverses the bytes of each 4-byte word, turning little-endian words into big-endian ones
     * and back. Trailing bytes that fill no word are kept as they are.
     */
    public static byte[] reverseWordBytes(byte[] bytes) {
        byte[] result = bytes.clone();
        for (int i = 0; i + 3 < result.length; i += 4) {
            for (int j = 0; j < 4; j++) {
                result[i + j] = bytes[i + 3 - j];
            }
        }
        return result;
    }

    /**
     * Big-endian floats of bytes[offset, offset + length).
     */
    public static FloatBuffer bytesToFloatBufferRange(byte[] bytes, int offset, int length) {
        return ByteBuffer.wrap(bytes, offset, length).slice().asFloatBuffer();
    }

    /**
     * Big-endian floats from offset to the end of bytes.
     */
    public static FloatBuffer bytesToFloatBuffer(byte[] bytes, int offset) {
        return bytesToFloatBufferRange(bytes, offset, bytes.length - offset);
    }

    /**
     * Zeroes the buffer and makes it ready to be filled again.
     */
    public static void clearBuffer(ByteBuffer buffer) {
        buffer.clear();
        for (int i = 0; i < buffer.capacity(); i++) {
            buffer.put(i, (byte) 0);
        }
    }

    private static float readSample(ByteBuffer in, PcmBitDepth depth) {
        switch (depth) {
            case PCM_8:
                return ((in.get() & 0xFF) - 128) / 128f;
            case PCM_16:
                return in.getShort() / 32768f;
            case PCM_24: {
                int b0 = in.get() & 0xFF;
                int b1 = in.get() & 0xFF;
                int b2 = in.get();
                int v = in.order() == ByteOrder.LITTLE_ENDIAN
                        ? b0 | (b1 << 8) | (b2 << 16)
                        : ((byte) b0 << 16) | (b1 << 8) | (b2 & 0xFF);
                return v / 8388608f;
            }
            case PCM_32:
                return in.getInt() / 2147483648f;
            default:
                return in.getFloat();
        }
    }

    private static void writeSample(ByteBuffer out, PcmBitDepth depth, float value) {
        float v = Math.max(-1f, Math.min(1f, value));
        switch (depth) {
            case PCM_8:
                out.put((byte) (Math.max(0, Math.min(255, Math.round(v * 127f) + 128))));
                break;
            case PCM_16:
                out.putShort(clampShort(Math.round(v * 32767f)));
                break;
            case PCM_24: {
                int s = clampInt24(Math.round(v * 8388607f));
                if (out.order() == ByteOrder.LITTLE_ENDIAN) {
                    out.put((byte) s).put((byte) (s >> 8)).put((byte) (s >> 16));
                } else {
                    out.put((byte) (s >> 16)).put((byte) (s >> 8)).put((byte) s);
                }
                break;
            }
            case PCM_32:
                out.putInt((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (double) v * 2147483647d)));
                break;
            default:
                out.putFloat(value);
                break;
        }
    }

    /**
     * Converts every sample from one depth to another, multiplying it by gain on the way.
     */
    public static byte[] convertPcm(byte[] data, PcmBitDepth from, PcmBitDepth to, float gain, ByteOrder order) {
        int inBytes = from.getBitDepth() / 8;
        int outBytes = to.getBitDepth() / 8;
        int samples = data.length / inBytes;
        ByteBuffer in = ByteBuffer.wrap(data, 0, samples * inBytes).order(order);
        ByteBuffer out = ByteBuffer.allocate(samples * outBytes).order(order);
        for (int i = 0; i < samples; i++) {
            writeSample(out, to, readSample(in, from) * gain);
        }
        return out.array();
    }

    /**
     * Silences the parts of data that fall in the ranges. ranges are in milliseconds of the
     * stream, dataOffset is the stream byte position of data[0], and bytesPerMs the stream's bytes
     * per millisecond; cuts are rounded to whole samples of bitDepth.
     */
    public static void applyMuteRanges(byte[] data, List<Pair<Long, Long>> ranges, long dataOffset,
                                       int bytesPerMs, int bitDepth) {
        int sampleBytes = Math.max(1, bitDepth / 8);
        byte silence = bitDepth == 8 ? (byte) 0x80 : 0;
        for (Pair<Long, Long> range : ranges) {
            long start = range.first * bytesPerMs - dataOffset;
            long end = range.second * bytesPerMs - dataOffset;
            start = Math.max(0, start - start % sampleBytes);
            end = Math.min(data.length, end - end % sampleBytes);
            for (long i = start; i < end; i++) {
                data[(int) i] = silence;
            }
        }
    }
}
