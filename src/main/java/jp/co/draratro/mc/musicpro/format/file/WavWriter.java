/*
 * Records float samples into a wav file and keeps its header sizes current. WavWriterBuilder.build
 * checks that a file, an encoding, a channel config and a nonzero sample rate were set, deletes
 * any existing file, and through init writes a 44-byte header with a zero data size. Each
 * writeSamples call appends four bytes per sample and rewrites the RIFF and data sizes.
 * adjustRecording then cuts, pads with silence or trims the data to a length limit, updates the
 * sizes and closes the file. An I/O failure sets audioFile to null, after which writing and
 * adjusting do nothing and getFile returns null.
 */
package jp.co.draratro.mc.musicpro.format.file;

import android.media.AudioFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;

import jp.co.draratro.mc.musicpro.controller.record.AudioRecordController;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.PcmConverter;

public final class WavWriter extends WavWriterBase {

    private static final String LOG_TAG = "d";

    /**
     * Four bytes; times 11 it gives the 44-byte header length in writeDataSize, and
     * adjustRecording uses it as the byte size of one sample.
     */
    private static final int HEADER_LENGTH = 4;

    private final int encoding;

    private final int channelConfig;

    private final int sampleRate;

    /**
     * Starts at 36, the header's 44 bytes minus the 8 bytes of the RIFF id and size field,
     * matching an empty data chunk.
     */
    private int riffSize = RIFF_BODY_SIZE;

    private int dataSize = 0;

    /**
     * File length right after writeHeader, 44 bytes; adjustRecording treats everything past it as
     * recorded data.
     */
    private long headerSize;

    /**
     * Set to null on an I/O failure; writeSamples and adjustRecording then return at once.
     */
    private File audioFile;

    private RandomAccessFile file;

    private WavWriter(WavWriterBuilder builder) {
        audioFile = WavWriterBuilder.getFile(builder);
        encoding = WavWriterBuilder.getEncoding(builder);
        channelConfig = WavWriterBuilder.getChannelConfig(builder);
        sampleRate = WavWriterBuilder.getSampleRate(builder);
    }

    /**
     * Initialise writer and write the header.
     */
    static void init(WavWriter writer) {
        writer.writeHeader();
    }

    /**
     * Create file, build and write wav file header.
     */
    private void writeHeader() {
        try {
            // build has already deleted any existing file, so this starts from an empty one.
            audioFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            audioFile = null;
            return;
        }
        try {
            file = new RandomAccessFile(audioFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            audioFile = null;
            return;
        }
        try {
            byte[] formatTag;
            int validBitsPerSample;
            // encoding holds the AudioFormat encoding the builder accepted; float encoding gets
            // the 32-bit float tag, the other gets 16-bit PCM.
            if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                formatTag = FLOAT_FORMAT_TAG;
                validBitsPerSample = FLOAT_BITS;
            } else {
                formatTag = PCM_FORMAT_TAG;
                validBitsPerSample = PCM_BITS;
            }

            // Wav details multi-byte data in little-endian order.
            // Different data types are converted to an arrays of unsigned bytes in little-endian to build the header.
            int channels;
            if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                channels = 2;
            } else {
                channels = 1;
            }
            // For 16-bit stereo at 44100 Hz the block align is 2 * 2 = 4 bytes and the byte rate
            // 44100 * 4 = 176400; for float mono the block align is 4 * 1 = 4.
            short audioBlockAlign = (short)((validBitsPerSample / 8) * channels);
            int audioByteRate = sampleRate * audioBlockAlign;

            file.seek(0);

            // This field order puts the RIFF size at offset 4, the channel count at 22 and the
            // data size at 40, the offsets WavReader and WavWriterBase rely on.
            file.write(RIFF_TAG);
            file.write(intToBytes(riffSize));
            file.write(WAVE_TAG);
            file.write(FMT_TAG);
            file.write(intToBytes(FMT_CHUNK_SIZE));
            file.write(formatTag);
            file.write(shortToBytes(((short)channels)));
            file.write(intToBytes(sampleRate));
            file.write(intToBytes(audioByteRate));
            file.write(shortToBytes(audioBlockAlign));
            file.write(shortToBytes((short)validBitsPerSample));
            file.write(DATA_TAG);
            file.write(intToBytes(dataSize));
            // headerSize is read back from the file length so later offsets match what was
            // actually written.
            headerSize = file.length();
        } catch (IOException e) {
            e.printStackTrace();
            audioFile = null;
        }
    }

    /**
     * Shorten the recorded bytes so that offset plus recorded length stays within the maximum length.
     */
    private int trimToLength(int recordBytes, long offsetMillis) {
        int samplesPerMs = AudioRecordController.SAMPLES_PER_MS;
        // recordBytes / samplesPerMs / 4 converts bytes to milliseconds at four bytes per sample,
        // truncated to whole milliseconds.
        long fileLengthMillis = offsetMillis + (int)(recordBytes * 1.0f / samplesPerMs / 4.0f);
        int maxLengthMillis = CommonDialogs.TEN_MINUTES_MILLIS;

        if (fileLengthMillis > maxLengthMillis) {
            // Cuts exactly the excess: if offset plus length is 5 ms over the limit, 5 *
            // samplesPerMs * 4 bytes are removed; the result is negative when offsetMillis alone
            // passes the limit, which callers treat as nothing to keep.
            return recordBytes - (int)((fileLengthMillis - maxLengthMillis) * samplesPerMs * 4L);
        }
        return recordBytes;
    }

    private void writeDataSize() throws IOException {
        // Example: 1000 samples after the header give a 4044-byte file, so the data size is 4000.
        dataSize = (int)(audioFile.length() - HEADER_LENGTH * 11);
        byte[] size = intToBytes(dataSize);
        file.seek(DATA_SIZE_OFFSET);
        file.write(size);
    }

    private void writeRiffSize() throws IOException {
        // Everything after the RIFF id and its size field; for the same 4044-byte file this is
        // 4036, written at offset 4.
        riffSize = (int)(audioFile.length() - CHUNK_LENGTH_BYTES * 2);
        byte[] size = intToBytes(riffSize);
        file.seek(CHUNK_LENGTH_BYTES);
        file.write(size);
    }

    private void updateSizes() {
        try {
            // Both sizes are taken from the current file length, so this must run after each
            // append or truncation.
            writeRiffSize();
            writeDataSize();
        } catch (IOException e) {
            e.printStackTrace();
            audioFile = null;
        }
    }

    /**
     * Write float data from the audio source to the wav file.
     */
    public synchronized void writeSamples(float[] samples) {
        int[] intSamplesArray;
        IntBuffer intSamples;
        if (samples == null) {
            LogUtils.error("data is null");
            return;
        }
        if (audioFile == null) {
            return;
        }
        // Float encoding keeps each value's IEEE bits, while 16-bit encoding converts to a short
        // through PcmConverter and widens it to int; either way each sample becomes one int and
        // four bytes in the file.
        if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            intSamples = IntBuffer.allocate(samples.length);
            for (float value : samples) {
                intSamples.put(Float.floatToIntBits(value));
            }
            intSamplesArray = intSamples.array();
        } else {
            intSamples = IntBuffer.allocate(samples.length);
            for (float value : samples) {
                intSamples.put(PcmConverter.floatToShort(value));
            }
            intSamplesArray = intSamples.array();
        }
        try {
            // Appends at the current end, so samples land after the header and any earlier writes.
            file.seek(file.length());
            file.write(intsToBytes(intSamplesArray));
        } catch (IOException e) {
            e.printStackTrace();
            audioFile = null;
            return;
        }
        intSamples.clear();
        // Sizes are rewritten after every append so the header matches the file whenever recording
        // stops.
        updateSizes();
    }

    /**
     * Aligns the recorded data to a start point and a length limit. A positive startSampleIndex
     * drops that many leading samples, a negative one inserts that many samples of silence in
     * front, and zero only trims; overdub makes the limit count offsetMillis as already used. Past
     * the null check, every path closes the file, so this is the writer's last use.
     */
    public void adjustRecording(long startSampleIndex, long offsetMillis, boolean overdub) {
        if (audioFile == null) {
            return;
        }
        try {
            if (startSampleIndex > 0) {
                // Example: 4000 data bytes with startSampleIndex 100 drop the first 400 bytes,
                // leaving 3600 before trimming.
                int newDataSize = (int)((file.length() - headerSize) - HEADER_LENGTH * startSampleIndex);
                LogUtils.debug("startTime : " + offsetMillis + " File.Length:" + file.length() + " mHeaderSize:" + headerSize + " disffSample:" + startSampleIndex);
                LogUtils.debug("newRecDataSize : " + newDataSize);
                if (overdub) {
                    newDataSize = trimToLength(newDataSize, offsetMillis);
                } else {
                    newDataSize = trimToLength(newDataSize, 0);
                }
                // A negative size returns with the file closed but its contents and header sizes
                // left as they were.
                if (newDataSize < 0) {
                    file.close();
                    return;
                }
                byte[] recData = new byte[newDataSize];
                long recDataStartPos = headerSize + 4 * startSampleIndex;

                LogUtils.debug("newRecDataSize : " + newDataSize);
                LogUtils.debug("recDataStartPos : " + recDataStartPos);
                file.seek(recDataStartPos);
                int sz = file.read(recData);
                LogUtils.debug("result:" + sz);
                // The kept bytes are copied down to start right after the header, then the file is
                // cut to end after them.
                file.seek(headerSize);
                file.write(recData);
                file.setLength(headerSize + newDataSize);
            } else if (startSampleIndex < 0) {
                int newDataSize = (int)(file.length() - headerSize);
                // Silence is four zero bytes per sample: startSampleIndex -50 gives 200 bytes.
                int newSilentSize = (int)(-4 * startSampleIndex);
                if (overdub) {
                    newDataSize = trimToLength(newDataSize, offsetMillis);
                } else {
                    newDataSize = trimToLength(newDataSize, 0);
                }
                // The silence counts toward the limit, so the recorded part shrinks by its size:
                // 4000 data bytes and 200 of silence keep the first 3800 recorded bytes, and the
                // data stays 4000 bytes long.
                newDataSize -= newSilentSize;
                if (newDataSize < 0) {
                    file.close();
                    return;
                }
                byte[] recData = new byte[newDataSize];
                byte[] silentData = new byte[newSilentSize];

                LogUtils.debug("newRecDataSize : " + newDataSize);
                LogUtils.debug("silentDataSize : " + newSilentSize);
                // The recorded bytes are read before the silence is written, because writing at
                // headerSize overwrites the start of that data.
                file.seek(headerSize);
                int sz = file.read(recData);
                LogUtils.debug("result:" + sz);
                file.seek(headerSize);
                file.write(silentData);
                file.write(recData);

                LogUtils.debug("Write " + newSilentSize + " bytes silent data to file: " + audioFile.getAbsolutePath());
                file.setLength(headerSize + newDataSize + newSilentSize);
            } else {
                // With no shift the bytes are rewritten in place, and only the setLength cut
                // changes the file.
                int newDataSize = (int)(file.length() - headerSize);

                if (overdub) {
                    newDataSize = trimToLength(newDataSize, offsetMillis);
                } else {
                    newDataSize = trimToLength(newDataSize, 0);
                }

                if (newDataSize < 0) {
                    file.close();
                    return;
                }
                file.seek(headerSize);
                byte[] recData = new byte[newDataSize];
                int sz = file.read(recData);
                LogUtils.debug("result:" + sz);

                file.seek(headerSize);
                file.write(recData);
                file.setLength(headerSize + newDataSize);
            }
            // Sizes are taken from the new length before the file is closed.
            updateSizes();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
            audioFile = null;
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    public File getFile() {
        return audioFile;
    }

    public static class WavWriterBuilder {
        /**
         * Zero marks a parameter as unset; build rejects the writer while any of the three is
         * still zero.
         */
        private int encoding = 0;
        private int channelConfig = 0;
        private int sampleRate = 0;
        private final File file;

        public WavWriterBuilder(File file) {
            this.file = file;
        }

        static int getChannelConfig(WavWriterBuilder builder) {
            return builder.channelConfig;
        }

        static int getEncoding(WavWriterBuilder builder) {
            return builder.encoding;
        }

        static File getFile(WavWriterBuilder builder) {
            return builder.file;
        }

        static int getSampleRate(WavWriterBuilder builder) {
            return builder.sampleRate;
        }

        public WavWriter build() {
            if (file == null) {
                throw new IllegalStateException("The file object is null.");
            }
            if (encoding == 0 || channelConfig == 0 || sampleRate == 0) {
                throw new IllegalStateException("The recording parameters have not been set.");
            }
            // An existing file is deleted so writeHeader starts from an empty one; if deletion
            // fails, build throws.
            if (file.exists() && !file.delete()) {
                throw new IllegalStateException("can not delete file: " + file.getAbsolutePath());
            }
            WavWriter wavWriter = new WavWriter(this);
            init(wavWriter);
            return wavWriter;
        }

        public WavWriterBuilder setChannelConfig(int channelConfig) {
            // Only the two input channel configs are accepted; writeHeader maps stereo to 2
            // channels and the other to 1.
            if (channelConfig == AudioFormat.CHANNEL_IN_STEREO || channelConfig == AudioFormat.CHANNEL_IN_MONO) {
                this.channelConfig = channelConfig;
                return this;
            }
            throw new UnsupportedOperationException();
        }

        /**
         * Takes an AudioFormat encoding, 16-bit PCM or float, and keeps it as encoding.
         */
        public WavWriterBuilder setEncoding(int encoding) {
            if (encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                this.encoding = encoding;
                return this;
            }
            throw new UnsupportedOperationException();
        }

        public WavWriterBuilder setSampleRate(int sampleRate) {
            // Any value is stored; only zero is rejected, later, by build.
            this.sampleRate = sampleRate;
            return this;
        }
    }
}
