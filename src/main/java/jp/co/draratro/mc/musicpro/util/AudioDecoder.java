/*
 * Decodes the first track of a media file into PCM chunks on demand. It serves them as
 * fixed-length little-endian buffers converted to the output sample rate, bit depth, channel count
 * and volume. The constructor sets up a MediaExtractor and a MediaCodec, and read() tops up a
 * shared queue of decoded chunks by calling drainOutput(), which calls feedInput() to push one
 * compressed sample per step. read() then copies the chunks that overlap the requested window into
 * the result, mutes excluded ranges, and removes the chunks it has used up. Once the decoder emits
 * its end-of-stream flag, the codec and extractor are released and no further decoding is
 * attempted.
 */
package jp.co.draratro.mc.musicpro.util;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.format.AudioMixer;
import jp.co.draratro.mc.musicpro.format.WavExporter;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.setting.SampleRate;

/**
 * Decoding audio data from input file and apply mute and gain in decoded data.
 * <p>
 * To store decoded bytebuffer in the list in drainOutput(). In read(), get
 * ByteBuffer from list matching requesting start time and reading duration,
 * excluding specified time range if needed, return the ByteBuffer to
 * play/mixer.
 */

public class AudioDecoder {
    /**
     * Number of decoded chunks read() tries to keep queued before it assembles a window; draining
     * stops short of it only once output has ended.
     */
    private static final long MIN_QUEUED_CHUNKS = 5;
    /**
     * A 100 ms timeout used for both input and output dequeues, so each decode step waits at most
     * this long when the codec has nothing ready.
     */
    private static final long INPUT_TIMEOUT_US = TimeUnit.MILLISECONDS.toMicros(100);

    /**
     * Offset in the unit of read()'s time arguments; it is added to each chunk's presentation
     * time, and read() returns silence for windows that end before it.
     */
    private final long startOffsetMs;
    private final float volume;
    private final int channels;
    private final AudioMixer formatter;
    private final List<PcmChunk> chunks;
    /**
     * Output bytes per time unit, derived from the output channels, the default sample rate and
     * the bit depth; every time-to-byte conversion in read() goes through it.
     */
    private final float bytesPerMs;
    /**
     * Pairs of (start, end) times to mute; may be null, which isFullyExcluded treats as no ranges.
     */
    private final List<Pair<Long, Long>> excludeRanges;
    private MediaCodec codec;
    private MediaExtractor extractor;
    /**
     * Input rate and channel count; both are replaced when the decoder reports a new output
     * format, and each chunk created afterwards carries the new values.
     */
    private int sampleRate;
    private int channelCount;
    private long durationUs;
    /**
     * PCM encoding of the decoded data, first taken from the input format and replaced on a format
     * change.
     */
    private PcmBitDepth outputSetting;
    private final PcmBitDepth setting;
    /**
     * Set once the extractor is exhausted and the end-of-stream flag has been queued; from then on
     * drainOutput stops calling feedInput.
     */
    private boolean inputEnded;
    /**
     * Set when the decoder emits its end-of-stream buffer; read() stops draining once it is set.
     */
    private boolean outputEnded;
    /**
     * Bytes per output frame; read() rounds skip positions up to a multiple of it so sample and
     * channel bytes stay aligned.
     */
    private final int frameBytes;

    public AudioDecoder(String path, int startOffsetMs, float volume, int channels, PcmBitDepth setting,
            List<Pair<Long, Long>> excludeRange) throws IOException {
        // The integer argument is multiplied by 1000 here, so an argument of 2 is stored as 2000.
        this.startOffsetMs = startOffsetMs * TimeUnit.SECONDS.toMillis(1);
        this.volume = volume;
        this.channels = channels;
        this.setting = setting;
        excludeRanges = excludeRange;
        formatter = new AudioMixer();
        chunks = new ArrayList<>();

        // Setup extractor and decoder.
        extractor = new MediaExtractor();
        extractor.setDataSource(path);
        final MediaFormat inputFormat = extractor.getTrackFormat(0);

        String mime = inputFormat.containsKey(MediaFormat.KEY_MIME) ? inputFormat.getString(MediaFormat.KEY_MIME)
                : "";
        // An "audio/ffmpeg" type is rewritten to "audio/mpeg" in both the local string and the
        // format, so the decoder is created and configured with the same type.
        if (mime.equals("audio/ffmpeg")) {
            mime = "audio/mpeg";
            inputFormat.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        }
        sampleRate = inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                : WavExporter.DEFAULT_SAMPLE_RATE;
        channelCount = inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                : WavExporter.DEFAULT_CHANNEL_COUNT;
        // A missing duration counts as zero, so the stored duration is then just the start offset.
        final long durationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION)
                ? inputFormat.getLong(MediaFormat.KEY_DURATION)
                : 0L;
        this.durationUs = durationUs + this.startOffsetMs;
        outputSetting = AudioFileUtils.getPcmEncoding(inputFormat);
        // Uses the default output sample rate rather than the input rate, because read() resamples
        // every chunk to that rate before copying it.
        bytesPerMs = AudioFileUtils.bytesToMegabytes(channels, SampleRate.getDefaultValue().getValue(),
                setting.getBitDepth(), 1L);
        LogUtils.debug("output format has changed to " + inputFormat);
        // If creating or configuring the decoder throws, the codec and extractor are released
        // before the exception is rethrown.
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(inputFormat, null, null, 0);
        } catch (IOException | RuntimeException e) {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
            throw e;
        }
        frameBytes = computeFrameBytes();
        // Only track 0 is selected, matching the format read above; the track must be selected and
        // the codec started before the first feedInput call.
        extractor.selectTrack(0);
        codec.start();
    }

    /**
     * Hands one compressed sample to the decoder if an input buffer frees up within the timeout;
     * otherwise it does nothing, and the next drainOutput call tries again.
     */
    private void feedInput() {
        final int inputBufferIndex = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (inputBufferIndex >= 0) {
            final ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
            int sampleSize = extractor.readSampleData(inputBuffer, 0);
            long presentationTimeUs;
            // A negative size means the extractor is exhausted, so an empty buffer with the
            // end-of-stream flag is queued to let the decoder flush its remaining output.
            if (sampleSize < 0) {
                inputEnded = true;
                sampleSize = 0;
                presentationTimeUs = 0;
            } else {
                presentationTimeUs = extractor.getSampleTime();
            }
            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs,
                    inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (!inputEnded) {
                extractor.advance();
            }
        }
    }

    /**
     * Runs one decode step: it feeds input while any remains, then takes at most one output
     * buffer. A data buffer is copied into a new chunk timed at start offset plus presentation
     * time, and is returned to the codec at once. A format change updates the rate, channels and
     * encoding used for later chunks. A timeout or any other status simply returns, so callers
     * have to loop.
     */
    @SuppressLint("SwitchIntDef")
    private void drainOutput() {
        if (!inputEnded) {
            feedInput();
        }
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputBufferIndex = codec.dequeueOutputBuffer(info, INPUT_TIMEOUT_US);
        if (outputBufferIndex >= 0) {
            final ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
            // The bytes are copied out because the codec reuses its buffer after
            // releaseOutputBuffer.
            final byte[] outData = new byte[info.size];
            outputBuffer.get(outData);
            outputBuffer.clear();
            codec.releaseOutputBuffer(outputBufferIndex, false);

            // A buffer with no data, such as a bare end-of-stream buffer, adds no chunk.
            if (info.size > 0) {
                chunks.add(new PcmChunk(startOffsetMs + info.presentationTimeUs,
                        ByteBuffer.wrap(outData),
                        sampleRate, channelCount, outputSetting));
            }

            // End of stream reached, release the decoder
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    != 0) {
                // release() nulls the codec, so drainOutput must not run after this; read() checks
                // outputEnded before each loop pass.
                outputEnded = true;
                release();
            }
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            final MediaFormat format = codec.getOutputFormat();
            sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    : sampleRate;
            channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    : channelCount;
            outputSetting = AudioFileUtils.getPcmEncoding(format);
            LogUtils.info("output format has changed to " + codec.getOutputFormat());
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            LogUtils.debug("decoded has been finished");
        } else {
            LogUtils.debug(
                    "outputBufferIndex is less than zero but its meanings is unknown:" + outputBufferIndex);
        }
    }

    /**
     * With 2 channels at 16 bits this gives 2 * 16 / 8 = 4 bytes per frame.
     */
    private int computeFrameBytes() {
        final int bitsPerSample = setting.getBitDepth();
        final int frameSize = channels * bitsPerSample;
        return frameSize / Byte.SIZE;
    }

    /**
     * True only when a single excluded range contains the whole window; a window covered by two
     * adjacent ranges still returns false.
     */
    private boolean isFullyExcluded(long currentTime, long endTime) {
        if (excludeRanges == null || excludeRanges.size() == 0) {
            return false;
        }
        for (final Pair<Long, Long> pair : excludeRanges) {
            final long rangeStart = pair.first;
            final long rangeEnd = pair.second;
            if (currentTime >= rangeStart && endTime <= rangeEnd) {
                return true;
            }
        }
        return false;
    }

    /**
     * check whether this period of data crosses the start or end of an
     * excluded range, so that it has to be partly muted
     */
    private boolean overlapsExcluded(final long currentTime, final long endTime) {
        // Callers must check excludeRanges for null first, because this loop has no guard. A span
        // lying wholly inside or wholly outside every range returns false.
        for (final Pair<Long, Long> pair : excludeRanges) {
            final long rangeStart = pair.first;
            final long rangeEnd = pair.second;
            // time range crosses a boundary of the excluded range
            if ((currentTime < rangeStart && endTime > rangeStart) || (currentTime < rangeEnd && endTime > rangeEnd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns durationOfTime worth of output bytes starting at currentTime, shortened near the end
     * of the stream. Bytes not filled from chunks stay zero, which gives silence. Chunks copied
     * whole, or lying wholly before the window, are removed; a partly copied chunk stays queued
     * and is sliced again on the next call.
     */
    public ByteBuffer read(final long currentTime, final long durationOfTime) {
        // When estimation is larger than queued list, need to saturate the
        // list
        if (chunks.size() < MIN_QUEUED_CHUNKS) {
            // keep a minimum number of decoded chunks queued
            while (chunks.size() < MIN_QUEUED_CHUNKS && !outputEnded) {
                drainOutput();
            }
        }

        // If bytesPerMs were 176.4, a duration of 20 would give round(3528.0) = 3528 bytes.
        int readSize = Math.round(durationOfTime * bytesPerMs);
        // When the window runs past the stored duration, only the remainder up to that duration is
        // allocated.
        if ((durationOfTime + currentTime) > durationUs) {
            readSize = Math.round((durationUs - currentTime) * bytesPerMs);
        }

        final ByteBuffer readData = ByteBuffer.allocateDirect(readSize).order(ByteOrder.LITTLE_ENDIAN);
        // A window ending before the start offset is all silence, and no chunks are consumed.
        if (startOffsetMs > (currentTime + durationOfTime)) {
            return readData;
        }

        final boolean isFullyExcluded = isFullyExcluded(currentTime, (currentTime + durationOfTime));

        final List<PcmChunk> queuedOut = new ArrayList<>();
        if (!isFullyExcluded) {
            // When the offset falls inside the window, copying starts at the matching byte and
            // leaves zeros before it.
            if (startOffsetMs > currentTime && startOffsetMs < (currentTime + durationOfTime)) {
                // insert silent data to data array
                final int pos = Math.round((startOffsetMs - currentTime) * bytesPerMs);
                readData.position(pos);
                readSize -= pos;
            }
            for (int i = 0; i < chunks.size() && readSize > 0; i++) {
                final PcmChunk chunk = chunks.get(i);
                final long time = PcmChunk.getTimeUs(chunk);
                // Chunks are queued in decode order, so the first chunk that starts after the
                // window ends the scan.
                if (time > (currentTime + durationOfTime)) {
                    break;
                }
                // Each chunk is resampled to the default rate, converted to the output bit depth
                // with the volume applied, then converted to the output channel count, which is
                // the layout bytesPerMs describes.
                final byte[] resampleData = AudioMixer.resample(PcmChunk.getData(chunk),
                        PcmChunk.getChannels(chunk), SampleRate.getDefaultValue().getValue(),
                        PcmChunk.getSampleRate(chunk), PcmChunk.getSetting(chunk));
                final byte[] chunkMixedData = PcmConverter.convertPcm(resampleData, PcmChunk.getSetting(chunk),
                        setting,
                        volume, ByteOrder.LITTLE_ENDIAN);
                final byte[] convertedData = formatter.convertChannels(setting, chunkMixedData,
                        setting.getBitDepth(), PcmChunk.getSampleRate(chunk), channels);
                // End time of the converted chunk, derived from its byte length.
                final int endMs = (int) (time + convertedData.length / bytesPerMs);
                // apply all mute ranges to this chunk if it is partly
                // excluded
                if (excludeRanges != null && excludeRanges.size() > 0 && overlapsExcluded(time, endMs)) {
                    final int chunkSize =
                            AudioFileUtils.bytesForDuration(channels,
                                    SampleRate.getDefaultValue().getValue(), setting.getBitDepth(), 1L);
                    // idx is the chunk time divided by 1000, whole units only, and idx * chunkSize
                    // is passed as the byte offset of this chunk.
                    final long idx = time / TimeUnit.SECONDS.toMillis(1);
                    PcmConverter.applyMuteRanges(convertedData, excludeRanges, idx * chunkSize, chunkSize,
                            setting.getBitDepth());
                }

                final ByteBuffer chunkBuf = ByteBuffer.wrap(convertedData);

                int pos = 0;
                // For a chunk that starts before the window, the bytes before currentTime are
                // skipped and rounded up to a frame boundary; for example, 5 bytes with 4-byte
                // frames becomes 8.
                if (currentTime > time) {
                    pos = Math.round((currentTime - time) * bytesPerMs);
                    while (pos % frameBytes != 0) {
                        pos = pos + 1;
                    }
                }

                // A chunk that ends before currentTime contributes nothing and is dropped.
                if (pos > chunkBuf.remaining()) {
                    queuedOut.add(chunk);
                } else {
                    chunkBuf.position(pos);
                    // If the rest of the chunk fits, it is copied whole and removed; otherwise
                    // bytes are copied until the result is full and the chunk is kept.
                    if (chunkBuf.remaining() <= readData.remaining()) {
                        readSize -= chunkBuf.remaining();
                        readData.put(chunkBuf);
                        queuedOut.add(chunk);
                    } else {
                        while (chunkBuf.hasRemaining() && readData.hasRemaining()) {
                            readData.put(chunkBuf.get());
                            readSize--;
                        }
                    }
                }
            }
            // Rewinds so that the caller reads from the first byte, including any leading silence.
            readData.position(0);
        } else {
            // For a fully excluded window nothing is copied, but chunks ending before the window
            // end are still dropped so that the queue keeps advancing.
            for (int i = 0; i < chunks.size() && readSize > 0; i++) {
                final PcmChunk chunk = chunks.get(i);
                PcmChunk.getData(chunk).position(0);
                final int endMs = (int) (PcmChunk.getTimeUs(chunk) + (PcmChunk.getData(chunk).remaining()
                        / bytesPerMs));
                if (endMs < (currentTime + durationOfTime)) {
                    queuedOut.add(chunk);
                }
            }
        }

        // Removal happens after the loops so that indexes stay valid during iteration.
        chunks.removeAll(queuedOut);
        return readData;
    }

    /**
     * Input duration plus start offset, as computed in the constructor.
     */
    public long getDuration() {
        return durationUs;
    }

    /**
     * A second call does nothing, because codec is already null; the extractor is released only
     * together with the codec.
     */
    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            extractor.release();
        }
        codec = null;
        extractor = null;
    }

    /**
     * One decoded buffer with its timestamp and the format in effect when it was produced, so each
     * chunk is converted using its own format.
     */
    private static class PcmChunk {

        private final long timeUs;
        private final ByteBuffer data;
        private final int sampleRate;
        private final int channels;
        private final PcmBitDepth setting;

        public PcmChunk(long timeUs, ByteBuffer data, int sampleRate, int channels, PcmBitDepth setting) {
            this.timeUs = timeUs;
            this.data = data;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.setting = setting;
        }

        static PcmBitDepth getSetting(final PcmChunk chunk) {
            return chunk.setting;
        }

        static ByteBuffer getData(final PcmChunk chunk) {
            return chunk.data;
        }

        static int getSampleRate(final PcmChunk chunk) {
            return chunk.channels;
        }

        static long getTimeUs(final PcmChunk chunk) {
            return chunk.timeUs;
        }

        static int getChannels(final PcmChunk chunk) {
            return chunk.sampleRate;
        }
    }

}
