/*
 * Renders project audio tracks into WAV files in one of two modes chosen by exportMode. In
 * per-track mode, process walks the parallel lists filled by addTrack, and decodeFile with
 * decodeAndWrite runs each source through MediaExtractor and MediaCodec, resampling, converting
 * bit depth and channels, muting deleted segments, and writing behind a placeholder header that
 * fixWavHeader overwrites at the end. In mixdown mode, exportMixdown pulls 32 ms blocks per track
 * from AudioDecoder, either directly or through the pitch processor via fillBuffers. It then
 * applies per-track compressor, equalizer and reverb send, then a master stage, and appends each
 * converted block to a single output file. cancel sets a volatile flag that both loops poll, and
 * reset clears the per-track state so the exporter can be reused; ProgressListener turns byte
 * counts or timestamps into percentages.
 */
package jp.co.draratro.mc.musicpro.format;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.audio.local.comp.CompUsage;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerManager;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerUsage;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchTarget;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.audio.local.utility.Utility;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.setting.SampleRate;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.util.AudioDecoder;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.PcmConverter;

/**
 * Export process.
 */
public class WavExporter {

    /**
     * The ten lists below are parallel: addTrack appends one entry to each, so index i in every
     * list describes the same track, and process, exportMixdown and the effect stage all read them
     * by that shared index.
     */
    private final List<File> sourceFiles              = new ArrayList<>();
    private final List<File> targetFiles              = new ArrayList<>();
    private final List<Integer> sampleRates           = new ArrayList<>();
    private final List<Float> gains                   = new ArrayList<>();
    private final List<Float> reverbLevels            = new ArrayList<>();
    /**
     * Mute ranges for each track, passed to AudioDecoder in mixdown and to applySegmentRanges in
     * per-track mode; a null entry makes per-track decoding skip muting for that track.
     */
    private final List<List<Pair<Long, Long>>> segmentRanges = new ArrayList<>();
    private final List<Integer> trackIds              = new ArrayList<>();
    private final List<Boolean> pitchFlags            = new ArrayList<>();
    private final List<Boolean> compressorEnabled     = new ArrayList<>();
    private final List<Boolean> equalizerEnabled      = new ArrayList<>();
    /**
     * Searched by findTrackType to map a track id to its type; while this is null every lookup
     * yields -1.
     */
    public List<Project> tracks;
    private static final long BLOCK_LENGTH_MS = 32;
    private ProgressListener progressListener;
    /**
     * Written by cancel and polled by decodeAndWrite and exportMixdown on each pass; volatile so
     * that a write from another thread is seen by a running loop.
     */
    private volatile boolean stopRequested;
    /**
     * Set when process starts; decodeAndWrite reports progress only after more than
     * PROGRESS_INTERVAL_MS has passed since this time.
     */
    private long lastProgressTime;
    public static final long PROGRESS_INTERVAL_MS    = 100L;
    /**
     * 100 ms expressed as 100,000 µs, the longest time each dequeue call waits for a codec buffer.
     */
    private static final long DEQUEUE_TIMEOUT_US     = TimeUnit.MILLISECONDS.toMicros(100L);
    /**
     * 32 ms expressed as 32,000 µs; the mixdown clock advances by this amount for each block it
     * writes.
     */
    private static final long BLOCK_DURATION_US      = TimeUnit.MILLISECONDS.toMicros(BLOCK_LENGTH_MS);
    /**
     * WAV format codes: writeWavHeader uses the float code for 32-bit output and the integer PCM
     * code for every other depth.
     */
    private static final short WAV_FORMAT_PCM       = 1;
    private static final short WAV_FORMAT_IEEE_FLOAT = 3;
    /**
     * Latency in milliseconds that fillBuffers skips at the start of a bypass render; bypass
     * chooses fillBuffers over collectBuffers in exportMixdown.
     */
    public int latency;
    public boolean bypass;
    /**
     * Millisecond position reached by the latency prelude in fillBuffers, added to every later
     * requested time; reset sets it back to 0.
     */
    private long renderOffset;
    /**
     * Zero, used both as the "channel count not set" marker and as the flags argument to
     * MediaCodec.configure.
     */
    private static final int NO_OFFSET = 0;

    public static final int DEFAULT_SAMPLE_RATE  = SampleRate.getDefaultValue().getValue();
    public static final int DEFAULT_CHANNEL_COUNT = ChannelMode.getDefaultValue().getChannelCount();
    public static final int STEREO_CHANNELS = ChannelMode.CHANNEL_STEREO.getChannelCount();
    private float gain;
    private int renderMode;
    /**
     * Stays 0 when the constructor receives a null channelMode; decodeFile then adopts the channel
     * count of the first source it opens.
     */
    private int channelCount;
    /**
     * Mixdown decodes and mixes in float and converts to outputEncoding only when a finished block
     * is written.
     */
    public static final PcmBitDepth WORKING_ENCODING = PcmBitDepth.PCM_FLOAT;
    private PcmBitDepth outputEncoding;
    private boolean exportMode;
    private String outputName;
    private long startTime;
    private boolean notifyMediaScanner;
    private File outputFile;
    private float volume;
    private static final int BYTES_PER_FLOAT = 4;

    /**
     * Only stores settings; with a null channelMode, channelCount keeps its default 0, and
     * decodeFile fills it in later.
     */
    public WavExporter(float gain, int renderMode, ChannelMode channelMode, PcmBitDepth outputEncoding, boolean exportMode, String outputName, long startTime, boolean notifyMediaScanner, float volume) {
        this.gain = gain;
        this.renderMode = renderMode;
        if (channelMode != null) {
            this.channelCount = channelMode.getChannelCount();
        }
        this.outputEncoding = outputEncoding;
        this.exportMode = exportMode;
        this.outputName = outputName;
        this.startTime = startTime;
        this.notifyMediaScanner = notifyMediaScanner;
        this.volume = volume;
    }

    /**
     * Converte i byte in formato PCM (Float o Int) alla profondità desiderata.
     */
    private byte[] convertBytes(byte[] rawBytes, PcmBitDepth fromEncoding, PcmBitDepth toEncoding, float gain) {
        // Little-endian order matches WAV sample layout; the gain is applied during conversion,
        // and exportMixdown passes 1 so the mixed level is left unchanged.
        return PcmConverter.convertPcm(rawBytes, fromEncoding, toEncoding, gain, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Trasforma buffer nel formato di output (Canale/Canali) se necessario attraverso la routine condivisa.
     */
    private byte[] encodePcm(PcmBitDepth fromEncoding, byte[] rawBytes, int fromChannels, int toChannels) {
        // A new AudioMixer is made per call; the target bit depth is always outputEncoding's, so
        // callers pass data already converted to outputEncoding.
        AudioMixer audioMixer = new AudioMixer();
        return audioMixer.convertChannels(fromEncoding, rawBytes, outputEncoding.getBitDepth(), fromChannels, toChannels);
    }

    /**
     * Decodifica il file audio sorgente in un file WAV nel formato di output.
     *
     * @param sourcePath File audio sorgente
     * @param targetPath File WAV di output
     * @param duration   Durata del silenzio scritto prima dei dati decodificati
     * @param gain       Guadagno da applicare durante esportazione
     * @param segments   Lista delle eliminazioni (mute) per questa take
     */
    private boolean decodeFile(
            String sourcePath,
            String targetPath,
            int duration,
            float gain,
            List<Pair<Long, Long>> segments) {
        // The extractor is released in the finally block on every exit from this method.
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(sourcePath);
            // Only track 0 is read; missing keys fall back to the defaults, and a missing duration
            // becomes 0, which the check below rejects.
            MediaFormat input = extractor.getTrackFormat(0);
            int pcmSampleRate        = input.containsKey(MediaFormat.KEY_SAMPLE_RATE)      ? input.getInteger(MediaFormat.KEY_SAMPLE_RATE)      : DEFAULT_SAMPLE_RATE;
            int pcmNumChannel        = input.containsKey(MediaFormat.KEY_CHANNEL_COUNT)    ? input.getInteger(MediaFormat.KEY_CHANNEL_COUNT)    : DEFAULT_CHANNEL_COUNT;
            long durationUs          = input.containsKey(MediaFormat.KEY_DURATION)         ? input.getLong(MediaFormat.KEY_DURATION)            : 0L;
            String mime              = input.containsKey(MediaFormat.KEY_MIME)             ? input.getString(MediaFormat.KEY_MIME)              : "";

            // A zero channelCount means no channel mode was given, so the first source's channel
            // count becomes the output count for this and every later file.
            if (channelCount == NO_OFFSET) {
                channelCount = pcmNumChannel;
            }
            // An empty or non-audio MIME type returns false; process then throws an IOException
            // unless a stop was requested.
            if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
                LogUtils.error(sourcePath + " is not an audio file:" + mime);
                return false;
            }
            // audio/ffmpeg viene decodificato come audio/mpeg
            if (mime.equals("audio/ffmpeg")) {
                mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
                input.setString(MediaFormat.KEY_MIME, mime);
            }
            // A file reporting zero or negative duration is rejected before a decoder is created.
            if (durationUs <= 0) {
                LogUtils.error(sourcePath + " has an invalid duration:" + durationUs);
                return false;
            }

            // If configure or decodeAndWrite throws, the codec is released and the exception
            // rethrown; an IOException then reaches the outer catch and becomes false, while a
            // RuntimeException propagates to the caller.
            MediaCodec decoder = MediaCodec.createDecoderByType(mime);
            try {
                decoder.configure(input, null, null, NO_OFFSET);

                return decodeAndWrite(
                        extractor,
                        decoder,
                        targetPath,
                        pcmSampleRate,
                        pcmNumChannel,
                        duration,
                        gain,
                        segments
                );
            } catch (IOException | RuntimeException e) {
                decoder.release();
                throw e;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            extractor.release();
        }
    }

    /**
     * Rimuove tutti i file target, usato in caso di cancellazione.
     */
    private void deleteTargetFiles() {
        // Deletes every registered target file; a failed delete is only logged, so the remaining
        // files are still attempted.
        targetFiles.forEach(WavExporter::deleteFile);
        LogUtils.debug("delete target files finished:");
    }

    /**
     * Main decode loop with resampling and dynamic header writing.
     */
    private boolean decodeAndWrite(MediaExtractor extractor,
                                MediaCodec codec,
                                String outPath,
                                int pcmSampleRate,
                                int pcmNumChannel,
                                int duration,
                                float gain,
                                List<Pair<Long, Long>> segments
    ) throws IOException {
        // The PCM encoding is read from the output format before start, and replaced later if the
        // codec reports INFO_OUTPUT_FORMAT_CHANGED.
        PcmBitDepth formatPcmEncoding = getEncodingFromFormat(codec.getOutputFormat());

        codec.start();
        extractor.selectTrack(0);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The stream is closed by try-with-resources on every exit, including the early return on
        // stop.
        try (BufferedOutputStream outBuffer = new BufferedOutputStream(new FileOutputStream(outPath))) {
            // scrittura di 44 byte placeholder per l'intestazione WAV (riscritti alla fine)
            outBuffer.write(new byte[WaveFileHeader.HEADER_SIZE]);
            // Despite its name, this holds a byte count: first the length of the leading silence
            // at the default rate, output channels and bit depth, then the running data offset
            // passed to applySegmentRanges.
            long totalSamplesWritten = AudioFileUtils.bytesForDuration(channelCount, DEFAULT_SAMPLE_RATE, outputEncoding.getBitDepth(), duration);
            // Zero bytes are silence for both integer and float PCM, so the decoded audio starts
            // after this padding.
            outBuffer.write(new byte[(int) totalSamplesWritten]);
            boolean completed = false;
            boolean firstPacket = false;
            long presentationTimeUs = 0L;
            long accumBytes = 0L;
            // Each pass feeds at most one input buffer and drains at most one output buffer, each
            // waiting up to 100 ms, until the END_OF_STREAM output buffer is seen.
            while (true) {
                if (completed) {
                    break;
                }
                // On stop, codec and extractor are released here and false is returned; process
                // then deletes the target files.
                if (stopRequested) {
                    LogUtils.info("stop decoded");
                    codec.stop();
                    codec.release();
                    extractor.release();
                    return false;
                }
                long nowMs = System.currentTimeMillis(); // progress
                // accumBytes counts compressed bytes read from the extractor, which the listener
                // compares against the total size of the source files.
                if (nowMs - lastProgressTime > PROGRESS_INTERVAL_MS) {
                    if (progressListener != null) {
                        progressListener.addProcessedBytes(accumBytes, sourceFiles);
                        lastProgressTime = System.currentTimeMillis();
                        accumBytes = 0L;
                    }
                }
                int feeded = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (feeded >= 0) {
                    ByteBuffer feedBuf = codec.getInputBuffer(feeded);
                    int trackIndex = extractor.readSampleData(feedBuf, 0);
                    accumBytes += trackIndex;
                    int numSamples = trackIndex;
                    // readSampleData returns a negative value at end of input; an empty buffer
                    // flagged END_OF_STREAM is then queued with the last presentation time, and
                    // the extractor is no longer advanced.
                    if (trackIndex < 0) { //eos
                        firstPacket = true;
                        numSamples = 0;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    codec.queueInputBuffer(feeded, 0, numSamples, presentationTimeUs, firstPacket ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (!firstPacket) {
                        extractor.advance();
                    }
                }
                int drained = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                if (drained >= 0) {
                    // The decoded bytes are copied out and the codec buffer is released
                    // immediately, so the codec can reuse it while this block is processed.
                    ByteBuffer outputBuffer = codec.getOutputBuffer(drained);
                    int endOfStream = bufferInfo.size;
                    byte[] writeBytes = new byte[endOfStream];
                    outputBuffer.get(writeBytes);
                    outputBuffer.clear();
                    codec.releaseOutputBuffer(drained, false);
                    // The END_OF_STREAM flag ends the loop only after this buffer's own data has
                    // been written.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        completed = true;
                    }
                    if (endOfStream > 0) {
                        // PCM parsing / resampling / conversion
                        ByteBuffer temp = ByteBuffer.wrap(writeBytes).order(ByteOrder.LITTLE_ENDIAN);
                        // Pipeline for each block: resample to the default rate, convert bit depth
                        // with gain, then convert channels, e.g. a stereo source with a mono
                        // output goes from 2 to 1 channel in encodePcm.
                        byte[] resampled = AudioMixer.resample(temp, pcmSampleRate,
                                SampleRate.getDefaultValue().getValue(), pcmNumChannel, formatPcmEncoding);
                        byte[] depthConverted = convertBytes(resampled, formatPcmEncoding, outputEncoding, gain);
                        byte[] converted = encodePcm(outputEncoding, depthConverted, pcmNumChannel, channelCount);
                        if (segments != null) {
                            // The block's byte offset in the data after the header, including the
                            // leading silence, lets the mute ranges be placed on the file
                            // timeline.
                            applySegmentRanges(converted, segments, totalSamplesWritten);
                        }
                        outBuffer.write(converted);
                        totalSamplesWritten += converted.length;
                    }
                } else if (drained == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Rate, channel count and encoding are updated for later blocks; a missing key
                    // keeps the previous value.
                    MediaFormat newFormat = codec.getOutputFormat();
                    pcmSampleRate = newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                            ? newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            : pcmSampleRate;
                    pcmNumChannel = newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                            ? newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            : pcmNumChannel;
                    formatPcmEncoding = getEncodingFromFormat(newFormat);
                    LogUtils.error("output format has changed to " + codec.getOutputFormat());
                } else if (drained == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // No output was ready within the timeout; the loop simply tries again.
                    LogUtils.debug("decoded has been finished");
                } else {
                    LogUtils.error("outputBufferIndex is less than zero but its meanings is unknown:" + drained);
                }
            }
            // fine loop - se non esce prematuramente, si arriva all'end of stream
                codec.stop();
                codec.release();
                extractor.release();
            // Flushing must come before fixWavHeader because the header sizes are derived from the
            // file length, which would otherwise miss buffered bytes.
            outBuffer.flush();
            fixWavHeader(outPath, DEFAULT_SAMPLE_RATE, channelCount, outputEncoding.getBitDepth());
        }
        return true;
    }

    /**
     * Resolves a track ID to the type of the matching entry in {@link #tracks}, or -1 if not found.
     */
    private int findTrackType(int trackId) {
        // Linear search where the first matching track id wins; -1 when tracks is null or nothing
        // matches.
        if (tracks != null) {
            for (Project project : tracks) {
                if (project.getTrackId() == trackId) {
                    return project.getTrackType();
                }
            }
        }
        return -1;
    }

    /**
     * Deletes the given file and logs an error if deletion fails.
     */
    private static void deleteFile(File file) {
        // A null file is skipped; a failed delete is logged, not thrown.
        if (file != null && !file.delete()) {
            LogUtils.error("delete file failed:" + file.getAbsolutePath());
        }
    }

    /**
     * Export mode: convert each track to PCM then mix into a WAV file using {@link AudioMixer}.
     */
    private void exportMixdown() throws IOException {
        List<AudioFormatSettings> formatSettings = new ArrayList<>();
        // The reverb switch is read once, so it applies to the whole export.
        boolean reverbEnabled = ReverbManager.getInstance().isEnabled(ReverbMode.EXPORT);
        // Mixing always happens in stereo float; channel and depth conversion to the output format
        // happen per block just before writing.
        int workingChannels = STEREO_CHANNELS;
        PcmBitDepth current = WORKING_ENCODING;
        float gain = this.gain;
        AudioDecoder decoder;
        LogUtils.debugWithTag("EXPORT", " source files "+sourceFiles.size());
        int skipped = 0;
        for (int i = 0; i < sourceFiles.size(); i++) {
            // Missing files keep a null entry so that indices stay aligned with the track lists
            if (!sourceFiles.get(i).exists()) {
                formatSettings.add(null);
                skipped++;
                continue;
            }
            AudioFormatSettings settings = new AudioFormatSettings();
            // Each existing track gets its own AudioDecoder with its sample rate, gain and mute
            // ranges, producing stereo float.
            decoder = new AudioDecoder(sourceFiles.get(i).getAbsolutePath(), sampleRates.get(i), gains.get(i), workingChannels, current, segmentRanges.get(i));
            settings.setDecoder(decoder);
            settings.setTrackId(trackIds.get(i));
            settings.setPitchEnabled(pitchFlags.get(i));
            int trackType = findTrackType(trackIds.get(i));
            settings.setTrackType(trackType);
            // Registers the track for export pitch processing; the last argument is true only for
            // vocal tracks.
            PitchManager.getInstance().assignTrack(PitchTarget.EXPORT,settings.getTrackId(), true, trackType == TrackType2.TRACK_TYPE_VOCAL.getId());
            formatSettings.add(settings);
        }
        // If every track was skipped, nothing to export
        if (skipped == formatSettings.size()) {
            return;
        }
        AudioMixer audioMixer = new AudioMixer();
        if (outputFile == null) {
            // A file is created only when setOutputFile has not supplied one.
            outputFile = AudioFileUtils.createExportFile(outputName, startTime, 0);
        }
        try (BufferedOutputStream outBuffer = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            outBuffer.write(new byte[WaveFileHeader.HEADER_SIZE]);
            // compute total audio size
            long maxDataSize = 0;
            for (AudioFormatSettings settings : formatSettings) {
                if (settings != null && settings.getDecoder().getDuration() > maxDataSize) {
                    maxDataSize = settings.getDecoder().getDuration();
                }
            }
            long dataSize = 0;
            List<ByteBuffer> trackBuffers = new ArrayList<>();
            while (dataSize < maxDataSize) {
                trackBuffers.clear();
                // On stop, decoders are released and the list cleared so the finally block has
                // nothing left; the header is not fixed, and process deletes the output file.
                if (stopRequested) {
                    for (AudioFormatSettings settings : formatSettings) {
                        if (settings != null) {
                            settings.getDecoder().release();
                        }
                    }
                    formatSettings.clear();
                    return;
                }
                if (bypass) {
                    // In bypass mode fillBuffers receives milliseconds and renders through the
                    // pitch processor; otherwise collectBuffers reads raw decoder blocks at the
                    // microsecond time.
                    fillBuffers(dataSize / 1000L, formatSettings, trackBuffers, workingChannels);
                }else{
                    collectBuffers(dataSize, formatSettings, trackBuffers);
                }
                // The mix is sized to the longest block of this round; shorter or null track
                // blocks add into the start of it and leave the rest zero.
                int maxBufferSize = 0;
                for (int i = 0; i <= trackBuffers.size() - 1; i++) {
                    if (trackBuffers.get(i) != null) {
                        trackBuffers.get(i).position(0);
                        if (maxBufferSize < trackBuffers.get(i).remaining()) {
                            // find bigger ByteBuffer size
                            maxBufferSize = trackBuffers.get(i).remaining();
                        }
                    }
                }
                // finalResult is a heap buffer so its zeroed backing array can act as the
                // accumulator and be written out directly; the reverb accumulator exists only when
                // reverb is on.
                ByteBuffer finalResult = ByteBuffer.allocate(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer reverberatedTemp = reverbEnabled
                        ? ByteBuffer.allocateDirect(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN)
                        : null;
                for (int i = 0; i < trackBuffers.size(); i++) {
                    if (trackBuffers.get(i) != null) {
                        finalResult.position(0);
                        trackBuffers.get(i).position(0);
                        // compOutputBuffer starts with the track samples; each enabled effect
                        // copies it into compInputBuffer and writes its result back to
                        // compOutputBuffer, so the compressor's output feeds the equalizer.
                        ByteBuffer compInputBuffer = ByteBuffer.allocateDirect(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN);
                        ByteBuffer compOutputBuffer = ByteBuffer.allocateDirect(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN);
                        compOutputBuffer.put(trackBuffers.get(i));
                        compOutputBuffer.position(0);
                        // apply effects at this sample for the current track in sequence: compressor -> equalizer -> reverb
                        if (compressorEnabled.size()> i && compressorEnabled.get(i)) {
                            compInputBuffer.put(compOutputBuffer);
                            compInputBuffer.position(0);
                            // apply comp
                            CompManager.getInstance().processExport(trackIds.get(i), compInputBuffer, compOutputBuffer);
                            compOutputBuffer.position(0);
                        }
                        if (equalizerEnabled.size()> i && equalizerEnabled.get(i)) {
                            compInputBuffer.put(compOutputBuffer);
                            compInputBuffer.position(0);
                            EqualizerManager.getInstance().processExport(trackIds.get(i), compInputBuffer, compOutputBuffer);
                            compOutputBuffer.position(0);
                        }
                        ByteBuffer trackExportBuffer= compOutputBuffer;
                        // With reverb on, the track is mixed together with the shared reverb
                        // accumulator at its send level; otherwise it is added straight into the
                        // mix.
                        if (reverbEnabled && reverbLevels.size() > i) {
                            reverberatedTemp.position(0);
                            float reverbVolume = reverbLevels.get(i);
                            audioMixer.mixWithGain(finalResult, trackExportBuffer, reverberatedTemp, current, reverbVolume);
                            reverberatedTemp.position(0);
                        } else {
                            audioMixer.addSamples(finalResult, trackExportBuffer, current);
                        }
                        finalResult.position(0);
                    }
                }
                // Reverb runs once per block on the combined send, and its output is added on top
                // of the dry mix.
                if(reverbEnabled) {
                    ByteBuffer tempOutBuf = ByteBuffer.allocateDirect(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN);
                    ReverbManager.getInstance().processExport(reverberatedTemp, tempOutBuf);
                    audioMixer.addSamples(finalResult, tempOutBuf, current);
                }
                // Mode 0 applies the master gain through Utility.playDataGain; every other mode
                // runs the master compressor instead.
                if(renderMode == 0) {
                    FloatBuffer inputBuffer = ByteBuffer.allocateDirect(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                    FloatBuffer outputBuffer = ByteBuffer.allocateDirect(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

                    finalResult.position(0);
                    byte[] block = new byte[BYTES_PER_FLOAT];
                    // The float count rounds up, so a trailing partial float is read from a
                    // zero-filled block; for example 12,288 bytes give 3,072 floats.
                    int floatCount = maxBufferSize / BYTES_PER_FLOAT 
                        + (maxBufferSize % BYTES_PER_FLOAT != 0 ? 1 : 0);
                    for (int i = 0; i < floatCount; i++) {
                        int bufferLen = finalResult.array().length;
                        int remain = bufferLen - i * BYTES_PER_FLOAT;
                        int copyLen;
                        if (remain < BYTES_PER_FLOAT) {
                            Arrays.fill(block, (byte) 0);
                            copyLen = remain;
                        } else {
                            copyLen = BYTES_PER_FLOAT;
                        }
                        System.arraycopy(finalResult.array(), i * BYTES_PER_FLOAT, block, 0, copyLen);
                        float float_i = AudioDataUtils.readFloat(block);
                        inputBuffer.put(float_i);
                    }
                    inputBuffer.position(0);
                            Utility.getInstance().playDataGain(inputBuffer, outputBuffer, workingChannels, gain);

                    // overwrite result buffer with new one after process
                    while (outputBuffer.remaining() > 0) {
                        // finalResult's position is still 0 after the copy loop, so the processed
                        // floats overwrite the mix from its start.
                        finalResult.putFloat(outputBuffer.get());
                                }
                }else{
                            // apply the master compressor (-2 in place of a track id)
                    ByteBuffer compInputBuffer = ByteBuffer.allocateDirect(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN);
                            ByteBuffer compOutputBuffer = ByteBuffer.allocateDirect(maxBufferSize).order(ByteOrder.LITTLE_ENDIAN);
                    // The mix is copied into a direct buffer for the compressor, finalResult is
                    // rewound, and the compressed result replaces it in place.
                    compInputBuffer.put(finalResult);
                    compInputBuffer.position(0);
                    finalResult.position(0);
                    CompManager.getInstance().processExport(-2, compInputBuffer, compOutputBuffer);
                    finalResult.put(compOutputBuffer);
                    finalResult.position(0);
                        }
                // The whole backing array is written, maxBufferSize bytes, whatever the buffer's
                // position.
                byte[] dataBuffer = finalResult.array();
                // current is always float, so conversion happens only when the output depth is not
                // float.
                if(current  != outputEncoding){   // conversion is needed
                    dataBuffer = convertBytes(dataBuffer, current, outputEncoding, 1);  // no gain applied
                }
                // Only needed when the output is not stereo, e.g. a mono export turns 2 channels
                // into 1.
                if(workingChannels != channelCount) {  // channel conversion is needed
                    dataBuffer = encodePcm(outputEncoding, dataBuffer, workingChannels, channelCount);
                }
                outBuffer.write(dataBuffer);
                // The clock advances by one block duration regardless of how many bytes were
                // written, and progress is reported against the longest track's duration.
                dataSize += BLOCK_DURATION_US;
                if (progressListener != null) {
                    progressListener.updateProgress(dataSize, maxDataSize);
                }
            }

            outBuffer.flush();
            // Flushing first makes the file length exact; the export state in the pitch,
            // compressor and equalizer managers is released only on this completed path.
            fixWavHeader(outputFile.getAbsolutePath(), DEFAULT_SAMPLE_RATE, channelCount, outputEncoding.getBitDepth());
            PitchManager.getInstance().releaseTarget(PitchTarget.EXPORT);
            CompManager.getInstance().resetChannels(CompUsage.EXPORT);
            EqualizerManager.getInstance().resetChannels(EqualizerUsage.EXPORT);
        } finally {
            // Runs on every exit, including exceptions, so each decoder is released exactly where
            // one was created.
            for (AudioFormatSettings settings : formatSettings) {
                if (settings != null) {
                    settings.getDecoder().release();
                }
            }
        }
        // The media scan runs after the stream is closed, and only when the export completed.
        scanMediaFile(outputFile);
    }

    /**
     * Applies the timeline deletion mask to a PCM block (mute segments).
     */
    private void applySegmentRanges(
            byte[] pcm16Data,
            List<Pair<Long, Long>> segments,
            long dataSize) {
        int audioFormat = outputEncoding.getBitDepth();
        // The byte length for a duration of 1 in the output format lets PcmConverter turn segment
        // times into byte positions, with dataSize as this block's offset in the data.
        int segmentIntervalBytes = AudioFileUtils.bytesForDuration(channelCount, DEFAULT_SAMPLE_RATE, outputEncoding.getBitDepth(), 1L);
        PcmConverter.applyMuteRanges(pcm16Data, segments, dataSize, segmentIntervalBytes, audioFormat);
    }

    /**
     * Collects the current PCM buffer for each active track at the given timestamp.
     */
    private void collectBuffers(long dataSize, List<AudioFormatSettings> formatSettings, List<ByteBuffer> trackBuffers) {
        // collect all the buffers ready on current timestamp
        for (AudioFormatSettings settings : formatSettings) {
            // One entry is appended per settings entry, including nulls, so trackBuffers index i
            // lines up with the track lists used by the effect stage.
            if (settings == null) {
                trackBuffers.add(null);
                continue;
            }
            // A track whose duration has been reached gives null and is skipped in the mix.
            if (dataSize >= settings.getDecoder().getDuration()) {
                trackBuffers.add(null);
            } else {
                trackBuffers.add(settings.getDecoder().read(dataSize, BLOCK_DURATION_US));
            }
        }
    }

    /**
     * Used when the bypass option is selected.
     * Renders the next block of each track through the pitch processor, compensating for the latency.
     */
    private void fillBuffers(long dataSize, List<AudioFormatSettings> formatSettings,List<ByteBuffer> trackBuffers, int workingChannels ) {
        // dataSize is in milliseconds here; renderOffset adds the time already rendered by the
        // latency prelude.
        long currentMs = dataSize + renderOffset;
        // Size the render buffer to 32 ms
        int bufferSize = (int) AudioDataUtils.scaleBy192(BLOCK_LENGTH_MS, workingChannels);
        // Prelude: blocks are rendered through the pitch processor and discarded until the block
        // crossing the latency is kept and trimmed. With latency 100 ms from 0, the blocks at 0,
        // 32 and 64 are dropped, the one at 96 is kept, and renderOffset becomes 128.
        if (currentMs < latency) { // render blocks until the latency is covered
            while (currentMs < latency) {

                for (AudioFormatSettings settings : formatSettings) {
                    if (settings == null) {
                        // Null tracks add a null entry only in the kept pass, so each track
                        // contributes exactly one entry per call.
                        if ((currentMs + BLOCK_DURATION_US / 1000) >= latency) {
                            trackBuffers.add(null);
                        }
                        continue;
                    }
                    if (settings.getDecoder() == null) {
                        continue;
                    }
                    ByteBuffer inBuffer;
                    ByteBuffer outBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
                    inBuffer = settings.getDecoder().read(currentMs * 1000, BLOCK_DURATION_US);
                    // Vocal tracks with pitch enabled go through processExportWithPitch; every
                    // other track uses processExport.
                    if(settings.isPitchEnabled() && settings.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId()) {
                        PitchManager.getInstance().processExportWithPitch(settings.getTrackId(),inBuffer,outBuffer, 0);
                    }
                    else{
                        PitchManager.getInstance().processExport(settings.getTrackId(),inBuffer, outBuffer);
                    }

                    // check size match
                    LogUtils.debugWithTag("EXPORT", " buffer remaining "+inBuffer.remaining() + " buffer array "+inBuffer.array().length + " outBuffer remaining "+ outBuffer.remaining()+ " array "+ outBuffer.array().length);
                    if ((currentMs + BLOCK_DURATION_US / 1000) >= latency) {
                        outBuffer = trimLatency(outBuffer, bufferSize, workingChannels);
                        trackBuffers.add(outBuffer);
                    }
                }
                currentMs = currentMs + BLOCK_DURATION_US / 1000;
            }
            renderOffset = currentMs;
        } else {
            // Steady state: each track reads its block into a zeroed buffer, so once the track has
            // ended the processor still receives silence and its output stays aligned.
            for (AudioFormatSettings settings : formatSettings) {
                    if (settings == null) {
                        trackBuffers.add(null);
                        continue;
                    }
                ByteBuffer inBuffer;
                ByteBuffer outBuffer =ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer inBufferTemp =ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);

                if(currentMs*1000 < settings.getDecoder().getDuration()) {
                    inBufferTemp.put(settings.getDecoder().read(currentMs*1000, BLOCK_DURATION_US));
                }

                    inBuffer = inBufferTemp;
                if(settings.isPitchEnabled() && settings.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId()) {
                    PitchManager.getInstance().processExportWithPitch(settings.getTrackId(),inBuffer,outBuffer, 0);
                }
                else{
                    PitchManager.getInstance().processExport(settings.getTrackId(),inBuffer, outBuffer);
                }
                    // The last block is detected from dataSize without the offset, and only
                    // (latency + duration) mod 32 ms of it is kept. For example, latency 100 and
                    // duration 10,000 ms leave 20 ms, and a remainder of 0 makes cropBuffer return
                    // null.
                    if((dataSize + BLOCK_DURATION_US /1000)*1000 >= settings.getDecoder().getDuration()) {
                        // last block of this track
                        long tracDuration = settings.getDecoder().getDuration()/1000;
                        int dataLength = (int)((latency + tracDuration)%BLOCK_LENGTH_MS);
                        LogUtils.debugWithTag("EXPORT", "datalength:"+dataLength+" tracDuration "+tracDuration+" mLatency "+latency);
                        outBuffer = cropBuffer(outBuffer, dataLength, workingChannels);
                        trackBuffers.add(outBuffer);

                    }
                    else {
                        trackBuffers.add(outBuffer );
                    }
            }
        }

    }

    /**
     * Notifies the system media scanner of the new WAV file.
     */
    private void scanMediaFile(File file) {
        // No MIME type and no completion callback are passed; the scan result is not awaited.
        MediaScannerConnection.scanFile(AppUtils.getAppContext(), new String[]{file.toString()},
                null, null);
    }

    /**
     * Writes the 44-byte WAV header.
     *
     * @param file        target RandomAccessFile, written at its current position
     * @param pcmDataSize size in bytes of the actual PCM data (after header)
     * @param sampleRate  sample rate of the file
     * @param numChannels number of channels (1 = mono, 2 = stereo)
     */
    private void writeWavHeader(RandomAccessFile file, long pcmDataSize, long chunkSize, int sampleRate, int numChannels, short bitsPerSample) throws IOException {
        // The header is written at the file's current position; fixWavHeader opens the file anew,
        // so it lands at offset 0, and the int casts bound the sizes to the int range.
        WaveFileHeader waveFileHeader = new WaveFileHeader();
        waveFileHeader.setRiffSize((int) chunkSize);
        waveFileHeader.setFmtChunkSize(WaveFileHeader.FMT_CHUNK_SIZE);
        if (bitsPerSample == 32) {
            waveFileHeader.setAudioFormat(WAV_FORMAT_IEEE_FLOAT);
        } else {
            waveFileHeader.setAudioFormat(WAV_FORMAT_PCM);
        }
        waveFileHeader.setChannelCount((short) numChannels);
        waveFileHeader.setSampleRate(sampleRate);
        waveFileHeader.setBitsPerSample(bitsPerSample);
        // Byte rate and block alignment are derived from channels, rate and bits, so those setters
        // must run first.
        waveFileHeader.computeByteRate();
        waveFileHeader.computeBlockAlign();
        waveFileHeader.setDataSize((int) pcmDataSize);

        byte[] headerBytes = waveFileHeader.toBytes();
        file.write(headerBytes);
    }

    /**
     * Cancels the current decoding process.
     */
    public void cancel() {
        // Both export loops poll the flag on their next pass; the listener is marked cancelled so
        // its owner can check isCancelled.
        stopRequested = true;
        if (progressListener != null) {
            progressListener.setCancelled(true);
        }
    }

    /**
     * Resets the decoder for reuse.
     */
    public void reset() {
        // Only the per-track lists, renderOffset and outputFile are cleared; tracks, latency,
        // bypass and a channelCount adopted by decodeFile keep their values.
        sourceFiles.clear();
        targetFiles.clear();
        sampleRates.clear();
        gains.clear();
        reverbLevels.clear();
        compressorEnabled.clear();
        equalizerEnabled.clear();
        pitchFlags.clear();
        trackIds.clear();
        segmentRanges.clear();
        renderOffset = 0;

        outputFile = null;
    }

	/**
	 * Reads from inBuffer's current position, advancing it; a length of 0 or less returns null,
	 * which the mix treats as an absent track.
	 */
	public ByteBuffer cropBuffer(ByteBuffer inBuffer, int dataLength, int channelCount) {
		    ByteBuffer buffer = null;
        int length = (int) AudioDataUtils.scaleBy192(dataLength, channelCount);
        if (length > 0) {
			byte[] x = new byte[length];
            LogUtils.debugWithTag("EXPORT", " dataSize "+length +" buffer "+inBuffer.remaining());
            inBuffer.get(x);
            buffer = ByteBuffer.wrap(x).order(ByteOrder.LITTLE_ENDIAN);
		}
		return buffer;
	}

	public ByteBuffer trimLatency(ByteBuffer inBuffer, long dataSize, int channelCount) {
		  ByteBuffer buffer = null;
        // Keeps the tail of the block: with latency 100 ms, cut is 4 and useLength 28, so the last
        // 28 ms are read starting at dataSize minus their byte length.
        int cut = (int) (latency%BLOCK_LENGTH_MS);
        int useLength = (int) (BLOCK_LENGTH_MS - cut);
        int length = (int) AudioDataUtils.scaleBy192(useLength, channelCount);
        if (length > 0) {
				byte[] x = new byte[length];
            int start = (int) (dataSize - length);
            LogUtils.debugWithTag("EXPORT", " cutNoUse noUseLength "+cut + " useLength "+useLength +" dataSize "+length + " startPos "+ start
					+ " buffer "+inBuffer.remaining()+ " position "+inBuffer.position()+" array "+inBuffer.array().length + " size "+dataSize);
            inBuffer.position(start);
            inBuffer.get(x);
            buffer = ByteBuffer.wrap(x).order(ByteOrder.LITTLE_ENDIAN);
        }
		return buffer;
    }

    public PcmBitDepth getEncodingFromFormat(MediaFormat format) {
        // -1 stands for a missing encoding key; mapping it to a depth is left to
        // PcmBitDepth.fromEncoding.
        int mEncoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                : -1;
        return PcmBitDepth.fromEncoding(mEncoding);
    }

    /**
     * Adds a track to the list of files to be decoded.
     */    public void addTrack(File source, File target, int sampleRate, float trackGain,
     float reverbLevel, List<Pair<Long, Long>> segments, int trackId, boolean pitchEnabled,
     boolean compressorOn, boolean equalizerOn) {
        // Appends to all ten lists in the same order so indices stay aligned; the arguments are
        // stored as given, without checks.
        sourceFiles.add(source);
        targetFiles.add(target);
        sampleRates.add(sampleRate);
        gains.add(trackGain);
        reverbLevels.add(reverbLevel);
        segmentRanges.add(segments);
        trackIds.add(trackId);
        pitchFlags.add(pitchEnabled);
        compressorEnabled.add(compressorOn);
        equalizerEnabled.add(equalizerOn);
    }

    /**
     * Registers a listener for progress updates.
     */
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Sets the output mix file path.
     */
    public void setOutputFile(File file) {
        // When set, exportMixdown writes to this file instead of creating one.
        this.outputFile = file;
    }

    /**
     * Starts the process of decoding and combining all tracks into a WAV file.
     */
    public void process() throws IOException {
        // Clearing the flag here means a cancel made before process starts has no effect.
        stopRequested = false;
        lastProgressTime = System.currentTimeMillis();

        if(exportMode) {
            exportMixdown();
        }
        else {
        // In per-track mode a missing source is skipped; a failed decode throws unless a stop was
        // requested, in which case all targets are deleted and the method returns at once.
        for (int i = 0; i < sourceFiles.size(); i++) {
            File source = sourceFiles.get(i);
            File target = targetFiles.get(i);
            int sampleRate = sampleRates.get(i);
            float trackGain = gains.get(i);
            List<Pair<Long, Long>> segments = segmentRanges.get(i);
                if (source.exists()) {
                String sourceName = source.getAbsolutePath();
                String targetName = target.getAbsolutePath();
                    if (!decodeFile(sourceName, targetName, sampleRate, trackGain, segments)) {
                    if (!stopRequested) {
                        throw new IOException("Decode failed when try to decode file:" + source);
                    } else {
                            deleteTargetFiles();
                        return;
                        }
                    }
                    // Only targets whose path contains this folder fragment are announced to the
                    // media scanner.
                    if(targetName.contains("/Music/MusicPro/")) {
                        scanMediaFile(target);
                    }
                }
            }
        }
        // After a stop, targets and any partial mix file are deleted; on completion 100 is sent,
        // the only way to reach it, since reportPercent caps at 99.
        if (stopRequested) {
            deleteTargetFiles();
            if(outputFile != null) {
                boolean res = outputFile.delete();
                LogUtils.debug("delete stop wave file"+res);

            }
        } else if (progressListener != null) {
            progressListener.onProgress(ProgressListener.MAX_PERCENT);
        }
    }

    /**
     * Fixes the WAV header by writing the correct duration and file size.
     */
    public void fixWavHeader(String path, int sampleRate, int numChannels, int bitsPerSample) throws IOException {
        File outFile = new File(path);
        // Opening in "rw" mode keeps the existing data; only the first bytes are overwritten, e.g.
        // a 1,000,044-byte file records 1,000,000 data bytes.
        try (RandomAccessFile rafFix = new RandomAccessFile(path, "rw")) {
            long totalSize = outFile.length();
            long pcmDataBytes = totalSize - WaveFileHeader.HEADER_SIZE;
            long chunkSize = totalSize - WaveFileHeader.CHUNK_HEADER_SIZE;
            writeWavHeader(rafFix, pcmDataBytes, chunkSize, sampleRate, numChannels, (short) bitsPerSample);
        }
    }

    /**
     * Progress arrives either from compressed bytes read in per-track mode or from mixdown
     * timestamps, and both paths end in reportPercent.
     */
    public static abstract class ProgressListener {
        public static final int MAX_PERCENT = 100;
        /**
         * Callback invoked with the current progress percentage (0 to 100).
         */
        public abstract void onProgress(int percent);

        /**
         * Accumulated across calls and never reset, so a reused listener keeps both its byte total
         * and its percentage floor.
         */
        protected long processedBytes = 0;
        protected long lastReportedPercent = 0;
        private boolean cancelled;

        /**
         * Indicates whether the user has cancelled the operation.
         */
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Updates the internal byte counter and recalculates progress percentage.
         */
        protected void addProcessedBytes(long bytes, List<File> sourceFiles) {
            // Source file lengths are summed again on every call; e.g. 3 MB read of 12 MB gives
            // 25, and nothing is reported when the total is 0.
            processedBytes += bytes;
            long totalSourceSize = 0;
            if (sourceFiles != null) {
                for (File file : sourceFiles) {
                    if (file != null) {
                        totalSourceSize += file.length();
                    }
                }
            }
            if (totalSourceSize > 0) {
                int percent = (int) ((processedBytes * MAX_PERCENT) / totalSourceSize);
                reportPercent(percent);
            }
        }

        /**
         * Updates the progress directly based on given timestamps.
         */
        public void updateProgress(long current, long max) {
            // For example, 1,600,000 µs of 6,400,000 gives 25; a max of 0 reports nothing.
            if (max != 0) {
                int percentage = (int) ((current * MAX_PERCENT) / max);
                reportPercent(percentage);
        }
    }

        /**
         * Normalizes the percentage and only reports it if it has increased.
         */
        protected void reportPercent(int percent) {
            // Values are clamped to 0..99 so only onProgress(MAX_PERCENT) from process marks
            // completion; e.g. 130 becomes 99.
            percent = Math.min(percent, MAX_PERCENT - 1);
            percent = Math.max(percent, 0);

            // Lower values are dropped, while an equal value is reported again.
            if (percent < lastReportedPercent) return;

            lastReportedPercent = percent;
            onProgress(percent);
        }

        public void setCancelled(boolean cancel) {
            // Only records the flag for isCancelled; stopping the export is done by
            // WavExporter.cancel.
            this.cancelled = cancel;
        }
    }
}
