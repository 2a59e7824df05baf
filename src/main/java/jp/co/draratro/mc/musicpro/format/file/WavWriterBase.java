/*
 * Holds the wav header tags, field sizes and offsets shared by WavWriter and WavReader, plus
 * helpers that turn ints and shorts into little-endian byte arrays. WavWriter writes header fields
 * and samples through these helpers. WavReader pairs them with big-endian RandomAccessFile reads
 * to turn little-endian fields into Java values.
 */
package jp.co.draratro.mc.musicpro.format.file;

abstract class WavWriterBase {

    protected static final byte[] RIFF_TAG = new byte[]{(byte)82, (byte)73, (byte)70, (byte)70};

    protected static final byte[] WAVE_TAG = new byte[]{(byte)87, (byte)65, (byte)86, (byte)69};

    protected static final byte[] FMT_TAG = new byte[]{(byte)102, (byte)109, (byte)116, (byte)32};

    protected static final byte[] DATA_TAG = new byte[]{(byte)100, (byte)97, (byte)116, (byte)97};

    protected static final byte[] PCM_FORMAT_TAG = new byte[]{(byte)1,(byte)0};

    protected static final byte[] FLOAT_FORMAT_TAG = new byte[]{(byte)3,(byte)0};

    protected static final short FORMAT_PCM = 1;

    protected static final short STEREO_CHANNELS = 2;

    protected static final short PCM_BITS = 16;

    protected static final short FLOAT_BITS = 32;

    protected static final int FMT_CHUNK_SIZE = 0x10;

    /**
     * Offsets follow the 44-byte header WavWriter writes: chunks start at 12, after the RIFF id,
     * its size and the WAVE id; the channel count sits at 22, the data size at 40, and 36 is the
     * RIFF size of a file with no data.
     */
    protected static final int FIRST_CHUNK_OFFSET = 0xC;

    protected static final int CHANNELS_OFFSET = 0x16;

    protected static final int CHUNK_ID_BYTES = 0x4;

    protected static final int CHUNK_LENGTH_BYTES = 0x4;

    protected static final int INT_BYTES = 0x4;

    protected static final int RIFF_BODY_SIZE = 0x24;

    protected static final int DATA_SIZE_OFFSET = 0x28;

    protected byte[] intToBytes(int data) {
        // Emits the lowest byte first: 36 becomes 24 00 00 00 in hex.
        return new byte[]{(byte)(data & 0xff), (byte)((data >> 8) & 0xff), (byte)((data >> 16) & 0xff), (byte)((data >> 24) & 0xff)};
    }

    /**
     * Each int fills four consecutive bytes, lowest first, so n ints give 4n bytes.
     */
    protected byte[] intsToBytes(int[] data) {
        byte[] dataBytes = new byte[data.length * INT_BYTES];
        for (int i = 0; i < data.length; i++) {
            dataBytes[i * INT_BYTES] = (byte)(data[i] & 0xff);
            dataBytes[1 + i * INT_BYTES] = (byte)((data[i] >> 8) & 0xff);
            dataBytes[2 + i * INT_BYTES] = (byte)((data[i] >> 16) & 0xff);
            dataBytes[3 + i * INT_BYTES] = (byte)((data[i] >> 24) & 0xff);
        }
        return dataBytes;
    }

    protected byte[] shortToBytes(short data) {
        // Two bytes, lowest first: 2 becomes 02 00.
        return new byte[]{(byte)(data & 0xff), (byte)((data >> 8) & 0xff)};
    }

    protected byte[] shortsToBytes(short[] data) {
        byte[] dataBytes = new byte[data.length * 0x2];
        for (int i = 0; i < data.length; i++) {
            dataBytes[i * 2] = (byte)(data[i] & 0xff);
            dataBytes[1 + i * 2] = (byte)((data[i] >> 8) & 0xff);
        }
        return dataBytes;
    }

    /**
     * Reverses the byte order inside each four-byte group; bytes past the last full group stay
     * zero in the result, so a 6-byte input ends in two zero bytes.
     */
    protected byte[] reverseIntBytes(byte[] data) {
        byte[] newData = new byte[data.length];
        for (int i = 0; i < data.length / INT_BYTES; i++) {
            newData[i * 4] = data[i * 4 + 3];
            newData[i * 4 + 1] = data[i * 4 + 2];
            newData[i * 4 + 2] = data[i * 4 + 1];
            newData[i * 4 + 3] = data[i * 4];
        }
        return newData;
    }
}
