/*
 * Parses a wav file's chunk layout once when the reader is built, then serves its channel mode,
 * its LIST text fields and its sample data. WavReaderBuilder.build rejects a null file and calls
 * init. init's open method opens the file read-only and indexes each top-level chunk's body offset
 * and size. It then reads the channel count from the fmt chunk and, when a LIST chunk was indexed,
 * that chunk's subchunk strings, before closing the file. The getters only return what open
 * stored. readSamples reopens the file as a stream, reads it whole and converts the data chunk's
 * bytes to floats through PcmConverter.
 */
package jp.co.draratro.mc.musicpro.format.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.PcmConverter;

public final class WavReader extends WavWriterBase {
    private static final String LOG_TAG = "b";

    private static final String DATA_CHUNK_ID = "data";

    private static final String FMT_CHUNK_ID = "fmt ";

    private static final String LIST_CHUNK_ID = "LIST";

    private static final String INAM_CHUNK_ID = "INAM";

    private static final String IART_CHUNK_ID = "IART";

    private File audioFile;

    /**
     * Maps each chunk id to its declared body size; a repeated id keeps the last chunk's value.
     */
    private Map<String, Integer> chunkSizes = new HashMap<>();

    /**
     * Maps each chunk id to the offset of its body, eight bytes past the start of its id.
     */
    private Map<String, Integer> chunkOffsets = new HashMap<>();

    /**
     * Text of each LIST subchunk keyed by its four-character id, read one byte per char, so any
     * pad or terminating bytes inside the declared size stay in the value.
     */
    private Map<String, String> listInfo = new HashMap<>();

    /**
     * Stays mono when the file has no indexed fmt chunk.
     */
    private ChannelMode channelMode = ChannelMode.CHANNEL_MONO;

    private boolean hasListChunk;

    /**
     * Open only while open() runs; readSamples reads through its own stream instead.
     */
    private RandomAccessFile file;

    private WavReader(WavReaderBuilder builder) {
        audioFile = WavReaderBuilder.getFile(builder);
    }

    /**
     * Initialise reader
     */
    static void init(WavReader reader) {
        reader.open();
    }

    /**
     * Search wav file chunk offset and size
     */
    private void indexChunks() {
        try {
            // Starts past the 12-byte RIFF header, that is the RIFF id, its size field and the
            // WAVE id.
            file.seek(FIRST_CHUNK_OFFSET);

            int currentOffset = FIRST_CHUNK_OFFSET;
            while (currentOffset < audioFile.length()) {
                String id = readChunkId(currentOffset);
                file.seek(currentOffset + CHUNK_ID_BYTES);
                // readInt is big-endian, so passing its value through the little-endian intToBytes
                // and reading it back big-endian yields the field as little-endian: bytes 10 00 00
                // 00 give readInt 0x10000000, intToBytes 00 00 00 10, and getInt 16.
                int chunkSize = ByteBuffer.wrap(intToBytes(file.readInt())).getInt();
                // A size with the top bit set reads as negative and ends the scan.
                if (chunkSize < 0) {
                    break;
                }
                // For a fmt chunk at 12 with size 16 the body offset is 20 and the next chunk
                // starts at 36; an odd size such as 17 would move it to 38.
                currentOffset = currentOffset + CHUNK_LENGTH_BYTES + CHUNK_ID_BYTES;
                chunkSizes.put(id, chunkSize);
                chunkOffsets.put(id, currentOffset);
                // Stops once a chunk body reaches the end of the file, so a last chunk whose size
                // runs past the end is still indexed; the long cast keeps the sum from
                // overflowing.
                if ((long) currentOffset + chunkSize >= audioFile.length()) {
                    break;
                }
                // Odd-sized chunk bodies are followed by one pad byte.
                currentOffset = currentOffset + chunkSize + (chunkSize & 1);
            }
        } catch (IOException e) {
            // On a read error the chunks indexed so far are kept.
            e.printStackTrace();
        }
    }

    private void readChannelMode() {
        try {
            Integer fmtChunkOffset = chunkOffsets.get(FMT_CHUNK_ID);
            if(fmtChunkOffset == null) {
                return;
            }
            // The channel count follows the two-byte format tag at the start of the fmt body.
            int channelOffset = fmtChunkOffset + 2;
            file.seek(channelOffset);
            // Same byte swap as in indexChunks: bytes 02 00 give 2.
            short channelShort = ByteBuffer.wrap(shortToBytes(file.readShort())).getShort();

            // Any count other than the mono mode's count, including 0, is taken as stereo.
            if(channelShort == ChannelMode.CHANNEL_MONO.getChannelCount()) {
                channelMode = ChannelMode.CHANNEL_MONO;
                LogUtils.debug("channel = MONO");
            } else {
                LogUtils.debug("channel = STEREO");
                channelMode = ChannelMode.CHANNEL_STEREO;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readListInfo() {
        try {
            // Only called when open found a LIST id in both maps, so the unboxing here never sees
            // null.
            int listChunkOffset = chunkOffsets.get(LIST_CHUNK_ID);
            // The end is clamped to the file length so a declared size past the end cannot drive
            // reads beyond it.
            long listChunkEnd = Math.min((long) listChunkOffset + chunkSizes.get(LIST_CHUNK_ID), audioFile.length());
            // Skips the four-byte list type that opens the LIST body, then walks subchunks laid
            // out like top-level chunks.
            int currentOffset = listChunkOffset + INT_BYTES;
            file.seek(currentOffset);
            while (currentOffset < listChunkEnd) {
                String id = readChunkId(currentOffset);
                file.seek(currentOffset + INT_BYTES);
                int chunkSize = ByteBuffer.wrap(intToBytes(file.readInt())).getInt();
                if (chunkSize < 0) {
                    break;
                }
                currentOffset = currentOffset + INT_BYTES + CHUNK_LENGTH_BYTES;
                // Each value is cut to what remains of the LIST body; a subchunk that reaches the
                // end is stored truncated and ends the loop.
                long remaining = Math.max(0L, listChunkEnd - currentOffset);
                listInfo.put(id, readString(currentOffset, (int) Math.min(chunkSize, remaining)));
                if (chunkSize >= remaining) {
                    break;
                }
                currentOffset = currentOffset + chunkSize + (chunkSize & 1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the file, index the chunks and read list chunks info if exist
     */
    private void open() {
        try {
            // On failure audioFile becomes null, nothing is indexed and build fails.
            file = new RandomAccessFile(audioFile, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            audioFile = null;
            throw new IllegalStateException("The file could not be opened.", e);
        }
        // indexChunks must run first, because readChannelMode and the LIST check look up the
        // offsets it fills.
        indexChunks();
        readChannelMode();
        if (chunkOffsets.containsKey(LIST_CHUNK_ID) && chunkSizes.containsKey(LIST_CHUNK_ID)) {
            readListInfo();
            hasListChunk = true;
        } else {
            hasListChunk = false;
        }
        try {
            // After this the reader holds only parsed values; no later call touches this handle.
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String readChunkId(int offset) {
        return readString(offset, CHUNK_ID_BYTES);
    }

    /**
     * Reads length bytes from offset, seeking before each, and maps each byte straight to a char;
     * a read error keeps the characters read so far.
     */
    private String readString(int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            try {
                file.seek(offset + i);
                sb.append((char)file.read());
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return sb.toString();
    }

    public String getArtist() {
        return listInfo.get(IART_CHUNK_ID);
    }

    public ChannelMode getChannelMode() {
        return channelMode;
    }

    public FloatBuffer readSamples() {
        // Without an indexed data chunk the samples are taken to start at 44, the header length
        // WavWriter produces.
        int offset = 44;
        if (chunkOffsets.containsKey(DATA_CHUNK_ID)) {
            offset = chunkOffsets.get(DATA_CHUNK_ID);
        }
        byte[] byteData = new byte[0];
        try (InputStream inputStream = new FileInputStream(audioFile)) {
            // The array is sized by available() and holds the whole file, header included, so
            // offsets from chunkOffsets index straight into it; on an error it may stay empty.
            byteData = new byte[inputStream.available()];
            int readBytes = inputStream.read(byteData);

            LogUtils.debug("readBytes:" + String.format(Locale.US, "read bytes = %d", readBytes));
        } catch (IOException e) {
            e.printStackTrace();
        }
        int length;
        // With a data chunk only its declared length is converted; otherwise everything from
        // offset onward.
        if (chunkSizes.containsKey(DATA_CHUNK_ID)) {
            length = chunkSizes.get(DATA_CHUNK_ID);
            return PcmConverter.bytesToFloatBufferRange(PcmConverter.reverseWordBytes(byteData), offset, length);
        } else {
            return PcmConverter.bytesToFloatBuffer(PcmConverter.reverseWordBytes(byteData), offset);
        }
    }

    public String getTitle() {
        return listInfo.get(INAM_CHUNK_ID);
    }

    public boolean hasListInfo() {
        return hasListChunk;
    }

    public static class WavReaderBuilder {
        private final File file;

        public WavReaderBuilder(File file) {
            this.file = file;
        }

        static File getFile(WavReaderBuilder builder) {
            return builder.file;
        }

        public WavReader build() {
            // build opens and parses the file before returning, so a reader comes back fully
            // populated or build throws.
            if (file == null) {
                throw new IllegalStateException("The file object is null.");
            }
            WavReader wavReader = new WavReader(this);
            init(wavReader);
            return wavReader;
        }
    }
}
