/*
 * Helpers for the app's WAV take files: reading durations, formatting sizes, naming and creating
 * WAV files, merging takes, and lining up recorded audio with playback. mergeSessionTakes clips
 * each segment to its take group and collects the take files, their in and out points and each
 * take's start position. It gets crossfade windows from buildOverlapRanges and passes everything
 * to mergeTakes. mergeTakes streams PCM bytes into one WAV, fills gaps with zero bytes, blends the
 * crossfades, and has cleanUpFile rewrite the header sizes. The alignment methods turn paired
 * AudioTimestamp readings into a millisecond or frame offset. All shared state is static
 * constants.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.FloatBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.format.AudioMixer;
import jp.co.draratro.mc.musicpro.format.WaveFileHeader;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.setting.SampleRate;
import jp.co.draratro.mc.musicpro.video.export.MediaCodecUtil;

public class AudioFileUtils {

    private static final String logTag = "B1";

    // fileExtensions
    public static final String WAV_EXTENSION = ".wav";

    /**
     * Length of the canonical PCM WAV header. readWavHeader reads exactly this many bytes, and
     * createMasterTrack sizes its RIFF field from it.
     */
    public static final int WAV_HEADER_SIZE = 44;
    public static final int BITS_PER_BYTE = 8;

    private static final String TIMESTAMP_OFFSET_KEY = "timestamp-offset";

    private static final String MONITORING_ENABLE_KEY = "somc-monitoring-enable";
    private static final String ENABLED_VALUE = "1";

    private static final String TRACK_PREFIX = "Track_";
    private static final String REGION_PREFIX = "Region_";
    private static final String TAKE_PREFIX = "Take_";
    private static final String MASTER_FILE_NAME = "master.wav";

    private static final int CHUNK_SIZE = 2400; // buffer size

    private static final long MILLIS_PER_SECOND = 1000;
    /**
     * A fixed byte rate that does not come from any file header. mergeTakes sizes crossfade reads
     * with it, so a 10 ms crossfade is 1920 bytes.
     */
    public static final int BYTES_PER_MS = 4 * 48;

    // configuration constants
    private static final int MIN_CROSSFADE_LENGTH_MS = 10;
    /**
     * 10 × 48 × 4 = 1920 bytes, the same rate as BYTES_PER_MS. buildOverlapRanges never makes a
     * window longer than 10 ms, so one crossfade's source bytes always fit in this buffer.
     */
    private static final int CROSSFADE_BUFFER_SIZE = MIN_CROSSFADE_LENGTH_MS * 48 * 4;

    private static final int BYTES_PER_KB = 1024;
    private static final long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;
    /**
     * The product is computed in int before it is widened to long. 1024³ = 1,073,741,824 still
     * fits in an int.
     */
    private static final long BYTES_PER_GB = BYTES_PER_KB * BYTES_PER_KB * BYTES_PER_KB;
    /**
     * Integer division of the default sample rate by 1000. computeRecordingOffset uses it to turn
     * millisecond offsets into frame counts.
     */
    private static final int SAMPLES_PER_MS = SampleRate.getDefaultValue().getValue() / 1000;

    /**
     * The player is released on every path. Returns 0 when the file cannot be prepared.
     */
    public static int getDurationMs(File raw) {
        // The player is created outside the try so the catch block can release it. The stream is
        // closed by try-with-resources once prepare has read from its descriptor.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try (FileInputStream fis = new FileInputStream(raw)) {
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.prepare();
        } catch (IOException ex) {
            ex.printStackTrace();
            mediaPlayer.release();
            return 0;
        }
        // Only reached after a successful prepare, so the duration comes from the parsed file.
        int duration = mediaPlayer.getDuration();
        mediaPlayer.release();
        return duration;
    }

    public static String formatFileSize(Context context, long fileBytes) {
        // Uses the app locale's symbols, so the decimal separator follows the user's locale.
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(AppUtils.getLocale()));

        String dataSize;
        int resId;
        // Picks the largest unit the value reaches and shows two decimals. For example, 1536 bytes
        // becomes "1.50" with the KB unit, and 500 bytes stays "500" with the byte unit.
        if (fileBytes < BYTES_PER_KB) {
            dataSize = "" + fileBytes;
            resId = ResourceIds.String.size_unit_byte;
        } else if (fileBytes < BYTES_PER_MB) {
            dataSize = decimalFormat.format(fileBytes / (double) BYTES_PER_KB);
            resId = ResourceIds.String.size_unit_kb;
        } else if (fileBytes < BYTES_PER_GB) {
            dataSize = decimalFormat.format(fileBytes / (double) BYTES_PER_MB);
            resId = ResourceIds.String.size_unit_mb;
        } else {
            dataSize = decimalFormat.format(fileBytes / (double) BYTES_PER_GB);
            resId = ResourceIds.String.size_unit_gb;
        }
        // With no context, no unit resource can be resolved, so the plain byte count is returned
        // without a unit.
        return (context != null) ? context.getResources().getString(resId, dataSize)
                : String.valueOf(fileBytes);
    }

    /**
     * Returns the format of the first track whose MIME type starts with "audio/". Returns null
     * when there is no such track or the source cannot be opened.
     */
    private static MediaFormat getAudioTrackFormat(File file) {
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format = null;
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int tracks = extractor.getTrackCount();
            int i;
            for (i = 0; i < tracks; i++) {
                format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            // If the loop ends without a break, i equals tracks. With zero tracks, format is still
            // null.
            if (i == tracks || format == null) {
                LogUtils.debug("No audio track found in " + file.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            return null;
        } finally {
            // The finally block also runs on the early null returns, so the extractor is released
            // on every path.
            extractor.release();
        }
        return format;
    }

    /**
     * @param uri raw data
     * @return return the duration time of raw data
     */
    public static int getUriDurationMs(Uri uri) {
        // create MediaPlayer instance
        MediaPlayer mp = new MediaPlayer();
        // The finally block below overwrites this on every path. Early returns of 0 keep their
        // value, because finally does not return.
        int duration = 0; // in ms
        ParcelFileDescriptor fd = null;

        try {
            fd = AppUtils.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
            FileInputStream fis = new FileInputStream(fd.getFileDescriptor());

            // An empty source gives 0 without probing it.
            if (fis.available() == 0) {
                return 0;
            }

            FileDescriptor source = fis.getFD();
            // verify encoding
            MediaExtractor extractor = new MediaExtractor();
            try {
                // The extractor only probes whether the platform can read the source. If it
                // cannot, 0 is returned before the player is touched.
                extractor.setDataSource(source);
            } catch (IOException e) {
                return 0;
            } finally {
                extractor.release();
            }

            mp.setDataSource(source);
            mp.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns. The player and the descriptor are
            // released even when 0 was already chosen.
            duration = mp.getDuration();
            mp.release();
            try {
                if (fd != null) {
                    fd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Compute master track start position
     *
     * @param audioRecord AudioRecord
     * @return start position of master track
     */
    public static int computeStartPosition(AudioRecord audioRecord, Context context, PlaybackDevice playbackDevice) {
        // Pairs a recorder timestamp with a player timestamp. Each gives a frame position and a
        // monotonic nanosecond time. The result is 0 when either timestamp is missing.
        AudioTimestamp timestamp = new AudioTimestamp();
        int result = audioRecord.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
        if (result != AudioRecord.SUCCESS) {
            LogUtils.debug("can't get AudioTimestamp: " + result);
            return 0;
        }
        long recordPosition = timestamp.framePosition;
        long recordTimeNs = timestamp.nanoTime;

        AudioTimestamp playerTimestamp = playbackDevice.getTimestamp();
        if (playerTimestamp == null) {
            LogUtils.error("can't get playerTimeStamp");
            return 0;
        }
        long playTimeNs = playerTimestamp.nanoTime;
        // Positive when the player reading was taken later than the recorder reading.
        long stampDiffTimeNs = playTimeNs - recordTimeNs;
        long stampDiffTimeMs = TimeUnit.NANOSECONDS.toMillis(stampDiffTimeNs);

        long playPosition = playerTimestamp.framePosition;
        // Player frames become milliseconds at the default sample rate. The buffered position is
        // then subtracted directly in that millisecond unit.
        long currentMediaTimeMs = framesToMillis(playPosition, SampleRate.getDefaultValue().getValue()) - playbackDevice.getBufferedPosition();

        long playbackPeriodTimeMs = (currentMediaTimeMs + playbackDevice.getBasePosition());

        LogUtils.debug("playbackPeriodMs : " + playbackPeriodTimeMs);

        long recordPosMs = framesToMillis(recordPosition, SampleRate.getDefaultValue().getValue());
        // For example, playback 5000 ms, stamp difference 20 ms, record position 1000 ms and
        // offset 0 give 5000 − 20 − 1000 − 0 = 3980 ms.
        long startPosition = computeStartMs(context, playbackPeriodTimeMs, recordPosMs, stampDiffTimeMs);

        LogUtils.debug("startPosition : " + startPosition);
        // The cast to int drops the upper bits of any value outside int range.
        return (int) startPosition;
    }

    /*
     * Reads the "timestamp-offset" audio parameter, returned as "key=value".
     * An empty value yields 0.
     */
    public static int getTimestampOffset(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The platform answers in the form "key=value", for example "timestamp-offset=12", which
        // gives 12.
        String strParam = audioManager.getParameters(TIMESTAMP_OFFSET_KEY);
        int index = strParam.indexOf("=");
        LogUtils.debug("TimestampOffset : " + strParam);
        // If there is no "=", indexOf gives −1 and the whole string is kept. A value that is not
        // numeric makes parseInt throw NumberFormatException.
        String str = strParam.substring(index + 1);
        int defaultOffset = 0;
        LogUtils.debug("defaultOffset : " + defaultOffset);
        // computeStartMs subtracts this offset and computeDiffMs adds it, so both use it with
        // opposite signs.
        if (!str.isEmpty()) {
            defaultOffset = Integer.parseInt(str);
        }
        return defaultOffset;
    }

    private static WaveFileHeader readWavHeader(RandomAccessFile raf) throws IOException {
        // Seeks to 0 first, so callers may pass a file at any position.
        raf.seek(0);
        final byte[] newRawHeader = new byte[WAV_HEADER_SIZE];
        final int newHeaderBytes = raf.read(newRawHeader);
        // A short read means the file is smaller than a full header, and this raises IOException
        // rather than returning a partial header.
        if (newHeaderBytes != WAV_HEADER_SIZE) {
            throw new IOException("Can't read required bytes, actual read:" + newHeaderBytes);
        }
        return new WaveFileHeader(newRawHeader);
    }

    private static File getPartFile(Context context, File file, int silenceOffset) {
        return WaveFileUtil.insertSilence(file, silenceOffset);
    }

    // map value for the take lookup in buildOverlapRanges
    private static Take overlapTake(Take take) {
        return take;
    }

    private static boolean hasExistingTakeFile(Map<Integer, Take> takeById, Segment segment) {
        // True only when the segment has a take id other than −1, the map holds that id, and the
        // take's library file exists. mergeTakes pairs overlap rows with input files by index, so
        // this filter must keep the same segments that mergeSessionTakes turned into input files.
        MediaItem take = takeById.get(segment.getTakeId());
        return segment.getTakeId() != -1 && take != null
                && MusicLibraryUtil.getTrackFile(take.getTitle(), take.getKind()).exists();
    }

    // map value for the take lookup in mergeSessionTakes
    private static Take mergeTake(Take take) {
        return take;
    }

    // map value for the take group lookup in mergeSessionTakes
    private static TakeGroup mergeTakeGroup(TakeGroup takeGroup) {
        return takeGroup;
    }

    /**
     * Works on parallel lists indexed by i: file, timeline in and out points in ms, the take's
     * timeline start, and row i of crossFadeOutPut as a [start, end] crossfade window with region
     * i+1. A zero-length row means no crossfade. All lists must have the same length. A row with
     * positive length needs an entry at i+1. The result is null on IOException.
     */
    public static File mergeTakes(String targetPath, List<File> inputFiles, List<Long> inPoints, List<Long> outPoints,
                                  List<Long> relativePositions, final long rangeInPoint, final long rangeOutPoint,
                                  long[][] crossFadeOutPut) {
        File targetFile = new File(targetPath);
        FileOutputStream out = null;
        FileInputStream in = null;
        // The previous region's out point, used to size the silence for a gap before the next
        // region.
        long lastRegionOutPoint = 0;
        // Milliseconds at the start of the next region already written by the previous crossfade
        // (crossfade end minus next in point). It is cleared once it has been applied.
        long lastRegionInPoint = 0;

        try {
            // If the file already exists, createNewFile returns false. FileOutputStream still
            // truncates it.
            if (targetFile.createNewFile()) {
                LogUtils.debug("targetFile created successful: " + targetFile.getAbsolutePath());
            }
            out = new FileOutputStream(targetFile);
            for (int i = 0; i < inputFiles.size(); i++) {
                long[] crossFadePoint = crossFadeOutPut[i];
                // Rows that buildOverlapRanges left untouched are [0, 0], so their length is 0 and
                // no crossfade is written.
                long editLengthMs = (crossFadePoint[1] - crossFadePoint[0]);
                long regionInPoint = inPoints.get(i);
                long regionOutPoint = outPoints.get(i);
                long relativePosition = relativePositions.get(i);
                File input = inputFiles.get(i);

                WaveFileHeader format = WaveFileHeader.parse(input);
                // Check if inPoint is on silence, then move input cursor to 0.
                // If inPoint is not on silence, then move input cursor to inPoint - relativePosition
                int startIndexInByte;
                // The byte offset into the take is the region start minus the take start. For
                // example, in 1500 and take start 1000 give 500 ms, which is 96,000 bytes for 48
                // kHz 16-bit stereo.
                if (regionInPoint == relativePosition && regionInPoint < 0) {
                    startIndexInByte = bytesForFormat(format, Math.abs(0));
                } else {
                    startIndexInByte = bytesForFormat(format, regionInPoint - relativePosition);
                }
                int editLengthByte = bytesForFormat(format, regionOutPoint - regionInPoint);

                // the previous crossfade already covered the start of this region
                if (lastRegionInPoint > 0) {
                    // For example, if the previous crossfade ended 5 ms past this in point, 5 ms
                    // more is skipped and 5 ms less is copied.
                    int editToStartIndexInByte = bytesForFormat(format, lastRegionInPoint);
                    startIndexInByte += editToStartIndexInByte;
                    editLengthByte -= editToStartIndexInByte;
                    lastRegionInPoint = 0;
                }

                if (editLengthMs > 0) {
                    // Trims the tail so that copying stops at the crossfade start. For example,
                    // with out = next in = 2000 and a window [1995, 2005], 5 ms is trimmed. The
                    // copy stops at 1995, 10 ms is blended, and the next region skips its first 5
                    // ms.
                    int regionToCrossFadeOutLengthByte = bytesForFormat(format, inPoints.get(i + 1) - crossFadePoint[0]);
                    if (editLengthByte > regionToCrossFadeOutLengthByte) {
                        editLengthByte -= regionToCrossFadeOutLengthByte;
                    }
                }
                in = new FileInputStream(input);
                // Only its length is used on later iterations, to skip each input's header. The
                // header from the first file is written once and fixed afterwards.
                byte[] header = WaveFileUtil.readWaveHeader(input);

                int offset = startIndexInByte;
                // A negative region offset is clamped so reading starts at the first data byte.
                if (offset < 0) offset = 0;

                if (i == 0) {
                    out.write(header, 0, header.length);
                    // Moves the input past the header to the region's first byte.
                    long ret = in.skip(header.length + offset);
                    LogUtils.debug("result:" + ret);

                    // Leading silence when the requested range starts before the first region. For
                    // example, range in 0 and region in 1000 give 1000 ms of zero bytes.
                    if (rangeInPoint != -1 && rangeInPoint < regionInPoint) {
                        int silenceLen = bytesForFormat(format, regionInPoint - rangeInPoint);
                        writeSilenceToStream(silenceLen, out);
                    }
                } else {
                    //skip wav header from the input file.
                    long ret = in.skip(header.length + offset);
                    LogUtils.debug("result:" + ret);

                    // Silence only for a real gap. Regions that touch or overlap the previous out
                    // point get none.
                    if (regionInPoint > lastRegionOutPoint) {
                        int silenceLen = bytesForFormat(format, regionInPoint - lastRegionOutPoint);
                        writeSilenceToStream(silenceLen, out);
                    }

                }

                // Copies from the current input position, so the skips above must come first.
                copyRange(in, out, editLengthByte);
                // write crossfade part for this region
                if (editLengthMs > 0) {
                    byte[] regionCfSrc = new byte[CROSSFADE_BUFFER_SIZE];
                    // Uses the fixed BYTES_PER_MS rate, not the file header. The window is at most
                    // 10 ms, so at most 1920 bytes, which fits regionCfSrc.
                    int crossFadeLengthByte = (int) editLengthMs * BYTES_PER_MS;

                    // The bytes just after the copied part are this region's fade-out source.
                    int len = in.read(regionCfSrc, 0, crossFadeLengthByte);
                    LogUtils.debug("result:" + len);

                    // This simplifies to the crossfade start minus the next take's start, the
                    // position of the window inside the next file. For example, next take start
                    // 1000 and window start 1995 give 995 ms past the header.
                    int crossFadeFileOffset = header.length + bytesForFormat(format,
                            inPoints.get(i + 1) - relativePositions.get(i + 1) - (inPoints.get(i + 1) - crossFadePoint[0]));
                    byte[] nextRegionCfSrc = readBytesAt(inputFiles.get(i + 1), crossFadeFileOffset, crossFadeLengthByte);

                    Log.d("crossfading", "cf range: [start time=" + crossFadePoint[0] + ", end time=" + crossFadePoint[1] + "]");
                    writeCrossfade(regionCfSrc, nextRegionCfSrc, out, crossFadeLengthByte);
                    // For example, window end 2005 and next in point 2000 leave 5 ms for the next
                    // iteration to skip.
                    lastRegionInPoint = crossFadePoint[1] - inPoints.get(i + 1);
                }

                if (i == inputFiles.size() - 1) {
                    // Trailing silence when the range ends after the last region.
                    if (rangeOutPoint != -1 && rangeOutPoint > regionOutPoint) {
                        int silenceLen = bytesForFormat(format, rangeOutPoint - regionOutPoint);
                        writeSilenceToStream(silenceLen, out);
                    }
                }
                // Each input is closed before the next one opens. The finally block covers an
                // input left open by an exception.
                in.close();
                lastRegionOutPoint = regionOutPoint;
            }

            out.flush();
            // The stream must be closed before cleanUpFile. The copied first header still carries
            // that file's sizes until cleanUpFile rewrites them.
            out.close();
            // fix the header sizes of the merged file
            cleanUpFile(targetFile);

        } catch (IOException ioe) {
            LogUtils.errorWithThrowable("Can't merge ok take file", ioe);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            IoUtils.closeStreams(in, out);
        }
        return targetFile;
    }

    /**
     * Merges the take files referenced by the segments into one track file of the project.
     *
     * @return the merged file, or null when no take file is available or the merge fails
     */
    public static File mergeSessionTakes(Project session, List<TakeGroup> regions, List<Segment> segments) {
        List<Segment> targetSegments = new ArrayList<>(segments);
        // Collectors.toMap throws IllegalStateException if two takes share an id.
        Map<Integer, Take> takeById = session.getTakes().stream().collect(Collectors.toMap(Take::getTakeId, take -> mergeTake(take)));
        Map<Integer, TakeGroup> regionById = regions.stream().collect(Collectors.toMap(TakeGroup::getGroupId, takeGroup -> mergeTakeGroup(takeGroup)));

        List<File> inputFiles = new ArrayList<>();
        List<Long> inPoints = new ArrayList<>();
        List<Long> outPoints = new ArrayList<>();
        List<Long> offsets = new ArrayList<>();
        List<Segment> forRemovalSegments = new ArrayList<>();
        // targetSegments is a shallow copy, so setTakeId(−1) below changes the caller's Segment
        // objects.
        for (Segment segment : targetSegments) {
            Take take = takeById.get(segment.getTakeId());
            // Segments whose take is missing, untitled or without a file get take id −1. They stay
            // in the list but add no input file.
            if (take == null || TextUtils.isEmpty(take.getTitle()) || !MusicLibraryUtil.getTrackFile(take.getTitle(), take.getKind()).exists()) {
                //update segment for deleted take
                segment.setTakeId(-1);
            } else {
                //update segment for deleted take regardless renamed take.
                long segmentInPoint = segment.getStartTime();
                long segmentOutPoint = segment.getEndTime();

                TakeGroup takeGroup = regionById.get(take.getTakeGroupId());
                if (takeGroup != null) {
                    // Clips the segment to its take group. For example, segment 0–3000 in group
                    // 500–2500 becomes 500–2500.
                    segmentInPoint = Math.max(segmentInPoint, takeGroup.getInPoint());
                    segmentOutPoint = Math.min(segmentOutPoint, takeGroup.getOutPoint());
                }
                // A segment that is empty or inverted after clipping is dropped from
                // targetSegments and adds no input file.
                if (segmentOutPoint <= segmentInPoint) {
                    //region exception ignore this, to prevent null crash
                    forRemovalSegments.add(segment);
                    continue;
                }
                // The take's start position becomes the relativePosition in mergeTakes, which
                // turns timeline ms into file offsets.
                long takeInputMarker = take.getStartPosition();

                inputFiles.add(MusicLibraryUtil.getTrackFile(take.getTitle(), take.getKind()));
                inPoints.add(segmentInPoint);
                outPoints.add(segmentOutPoint);
                offsets.add(takeInputMarker);
            }
        }
        targetSegments.removeAll(forRemovalSegments);
        String mergedPath = MusicLibraryUtil.getTrackPath(session.getTitle(), session.getKind());

        File mergeResult = null;
        long mergeStartPoint = -1;
        long mergeEndPoint = -1;
        if (targetSegments.size() > 0) {
            Segment firstSegment = targetSegments.get(0);
            // A first segment without a take sets the leading silence boundary. The take group is
            // looked up by the segment's layer.
            if (firstSegment.getTakeId() == -1) {
                TakeGroup takeGroup = regionById.get(firstSegment.getLayer());
                mergeStartPoint = Math.max(firstSegment.getStartTime(), takeGroup.getInPoint());
            }
            Segment lastSegment = targetSegments.get(targetSegments.size() - 1);
            // Likewise, a last segment without a take sets how far trailing silence extends.
            if (lastSegment.getTakeId() == -1) {
                TakeGroup takeGroup = regionById.get(lastSegment.getLayer());
                mergeEndPoint = Math.min(lastSegment.getEndTime(), takeGroup.getOutPoint());
            }
        }
        // With no usable take file, nothing is merged and null is returned.
        if (inputFiles.size() > 0) {
            // targetSegments can still hold segments with take id −1. buildOverlapRanges filters
            // them out, so its rows line up with inputFiles.
            long[][] overlapRanges = buildOverlapRanges(targetSegments, session.getTakes());
            mergeResult = mergeTakes(mergedPath,
                    inputFiles,
                    inPoints,
                    outPoints,
                    offsets,
                    mergeStartPoint,
                    mergeEndPoint,
                    overlapRanges);
        }
        return mergeResult;
    }

    private static byte[] readBytesAt(File file, int position, int len) throws IOException {
        byte[] dest;
        try (FileInputStream is = new FileInputStream(file)) {
            dest = new byte[len];
            // Either a short skip or a short read raises IOException instead of returning partly
            // filled bytes.
            if (is.skip(position) != position) {
                throw new IOException("Unable to skip the requested count of bytes");
            }
            if (is.read(dest, 0, len) != len) {
                throw new IOException("Unable to read the requested count of bytes");
            }
        }
        return dest;
    }

    public static void cleanUpFile(File outputFile) throws IOException {
        WaveFileUtil.fixHeaderSizes(outputFile);
    }


    private static void writeCrossfade(byte[] srcReg1, byte[] srcReg2, FileOutputStream out, int len) throws IOException {
        // Each source goes through PcmConverter.reverseWordBytes before its first len bytes become
        // float samples.
        byte[] srcReg1Swap = PcmConverter.reverseWordBytes(srcReg1);
        byte[] srcReg2Swap = PcmConverter.reverseWordBytes(srcReg2);
        FloatBuffer reg1FloatBuffer = PcmConverter.bytesToFloatBufferRange(srcReg1Swap, 0, len);
        FloatBuffer reg2FloatBuffer = PcmConverter.bytesToFloatBufferRange(srcReg2Swap, 0, len);


        AudioMixer audioMixer = new AudioMixer();
        // The output size is however many floats the mixer returns. Each float is written as the
        // bytes from floatToLittleEndianBytes.
        float[] data = audioMixer.crossfade(reg1FloatBuffer, reg2FloatBuffer, true);

        for (float d : data) {
            byte[] leBytes = PcmConverter.floatToLittleEndianBytes(d);
            out.write(leBytes);
        }
    }

    private static void copyRange(FileInputStream in, FileOutputStream out, int len) throws IOException {
        // Splits len into 2400-byte chunks plus a remainder. For example, 5000 bytes is two chunks
        // and 200 bytes.
        byte[] buffer = new byte[CHUNK_SIZE];
        int chunks = len / CHUNK_SIZE;
        int remainder = len % CHUNK_SIZE;
        // A negative len raises IOException before any byte is read.
        if (len < 0) {
            throw new IOException("ArrayIndexOutOfBoundsException len=" + len);
        }
        int result;
        for (int i = 0; i < chunks; i++) {
            result = in.read(buffer, 0, CHUNK_SIZE);
            // A short read writes only what was returned, so fewer than len bytes may be copied.
            // At end of stream nothing is written.
            if (result != -1) {
                out.write(buffer, 0, result);
            }
        }
        result = in.read(buffer, 0, remainder);
        if (result != -1) {
            out.write(buffer, 0, result);
        }
    }

    private static void writeSilence(RandomAccessFile out, int len) throws IOException {
        int chunks = len / CHUNK_SIZE;
        int remainder = len % CHUNK_SIZE;
        // A new Java byte array is zero-filled, so these writes add zero samples.
        byte[] buffer = new byte[CHUNK_SIZE];
        for (int i = 0; i < chunks; i++) {
            out.write(buffer, 0, CHUNK_SIZE);
        }
        out.write(buffer, 0, remainder);
    }

    /**
     * len must not be negative, because a negative remainder would make the final write throw.
     */
    private static void writeSilenceToStream(int len, FileOutputStream fos) throws IOException {
        int chunks = len / CHUNK_SIZE;
        int remainder = len % CHUNK_SIZE;

        byte[] buffer = new byte[CHUNK_SIZE];
        Arrays.fill(buffer, (byte) 0);
        // write to output stream
        for (int i = 0; i < chunks; i++) {
            fos.write(buffer, 0, CHUNK_SIZE);
        }
        fos.write(buffer, 0, remainder);
    }

    private static long computeDiffMs(Context context, long playbackPeriodMs, long recordPeriodMs, long stampDiffTimeMs) {
        // Exactly the negation of computeStartMs. For example, record 1000, playback 5000, stamp
        // difference 20 and offset 0 give 1000 − 4980 = −3980.
        return (recordPeriodMs) - (playbackPeriodMs - stampDiffTimeMs) + getTimestampOffset(context);
    }

    public static long computeStartMs(Context context, long playbackPeriodMs, long recordPeriodMs, long stampDiffTimeMs) {
        // Converts record and playback periods, with the timestamp skew removed, into the master
        // track start in ms.
        return playbackPeriodMs - stampDiffTimeMs - recordPeriodMs - getTimestampOffset(context);
    }

    public static String formatMegabytes(double bytes) {

        // Divides by 1,048,576, then truncates before formatting. For example, 5,000,000 bytes is
        // 4.77, shown as "4" with locale grouping.
        bytes = bytes / BYTES_PER_MB;
        NumberFormat nf = NumberFormat.getInstance(AppUtils.getLocale());
        return nf.format((int) bytes);
    }


    public static boolean isMpeghAudio(Uri uri) {
        MediaExtractor extractor = null;
        try {
            extractor = MediaCodecUtil.createExtractor(uri);
            // media without a readable track or mime type is reported as MPEG-H as well
            if (extractor == null || extractor.getTrackCount() <= 0) {
                return true;
            }
            MediaFormat format = extractor.getTrackFormat(0);
            if (!format.containsKey(MediaFormat.KEY_MIME)) {
                return true;
            }
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.equals("audio/mha1") || mime.equals("audio/mhm1")) {
                return true;
            }
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
        return false;
    }

    public static int bytesForDuration(int channels, int sampleRate, int bitsPerSample, long durationMs) {
        // Computed in long, then cast to int. For example, 1000 ms at 48,000 Hz, 2 channels and 16
        // bits gives 192,000 bytes. The cast wraps above 2,147,483,647 bytes, about 11,184 s at
        // that rate. A negative duration gives negative bytes.
        return (int) ((durationMs * sampleRate * channels * bitsPerSample) / 8 / 1000);
    }

    public static int bytesForFormat(WaveFileHeader waveFileHeader, long durationMs) {
        return bytesForDuration(waveFileHeader.getChannelCount(), waveFileHeader.getSampleRate(), waveFileHeader.getBitsPerSample(), durationMs);
    }

    public static float bytesToMegabytes(int channels, int sampleRate, int bitsPerSample, long durationMs) {
        //           bytes = (millis * rate * channels * bits) / bits_per_byte / ms_per_second;
        //               MB = (bytes / 1000) / 1000
        return (float) (((durationMs * sampleRate * channels * bitsPerSample) * 1.0f) / 8 / 1000 / 1000);
    }

    public static void copyFile(File inputFile, File outputFile) {
       // Errors are only logged and not thrown, so a partly written output file can remain. The
       // loop stops when read returns −1.
       try(InputStream in = new FileInputStream(inputFile); OutputStream out = new FileOutputStream(outputFile);) {
           // Transfer bytes from in to out
           byte[] buffer = new byte[CHUNK_SIZE];
           int length;
           while ((length = in.read(buffer)) > 0) {
                  out.write(buffer, 0, length);
             }
          } 
       catch(FileNotFoundException fex) {
           LogUtils.errorWithThrowable("File not find",fex);
       } 
       catch(IOException iex) {
           LogUtils.errorWithThrowable("IOException",iex);
       }

    }

    /**
     * create empty .wav file under dir, the name of file is identified by name and duplicate id
     *
     * @param name    the name for wav file (eg:Take_1575621536338.wav)
     * @param tempDir the directory type used to look up the project directory
     * @return the actual created file
     */
    public static File createExportFile(String name, long startTime, int tempDir) throws IOException {
        File exportDir = AudioExporter.getProjectDir(MusicProApp.getAppContext(), startTime, tempDir);
        // check if name contain ext
        String[] names = name.split("\\.");
        // Appends ".wav" unless the last dot-separated part is already "wav". For example, "song"
        // becomes "song.wav" and "song.mp3" becomes "song.mp3.wav".
        if (names.length < 2 || !("." + names[names.length - 1]).equals(WAV_EXTENSION)) {
            name += WAV_EXTENSION;
        }

        if (AudioExporter.containsIllegalChar(name)) {
            name = AudioExporter.sanitizeFileName(name);
        }
        File writeFile = new File(exportDir.getAbsolutePath(), name);
        int fileId = 1;
        StringBuilder rank = new StringBuilder();
        int rankId = 0;

        // Tries "Take(1).wav", "Take(2).wav" and so on up to "(9998)". It then resets the counter
        // and adds a rank prefix, giving "Take(0)(1).wav" and so on.
        while (writeFile.exists()) {
            String[] writeFileNames = name.split("\\.");

            writeFileNames[0] = writeFileNames[0] + rank + "(" + fileId + ")";
            String pathName = writeFileNames[0] + "." + writeFileNames[1];
            writeFile = new File(exportDir, pathName);
            fileId++;
            if (fileId == 9999) {
                fileId = 1;
                rank.append("(").append(rankId).append(")");
                rankId++;
            }
        }
        // createNewFile returns false if another file appeared after the existence check. That
        // case raises IOException.
        boolean isNewFile = writeFile.createNewFile();
        if (!isNewFile) {
            throw new IOException("can't create exported file:" + writeFile.getAbsolutePath());
        } else {
            LogUtils.debug("create exported file successfully:" + writeFile.getAbsolutePath());
        }
        return writeFile;
    }

    private static File getPartFileNamed(Context context, File file, String addString) throws IOException {
        return WaveFileUtil.createCacheFile(file, addString);
    }

    /**
     * Copies the header, re-serialized from the parsed WaveFileHeader, and then the data starting
     * offset bytes past the header into a cache file whose name ends in "-offset". cleanUpFile
     * then fixes its sizes. The result is null on IOException.
     */
    private static File createOffsetCopy(Context context, File file, int offset) {
        OutputStream os = null;
        RandomAccessFile raf = null;
        File sourceFile = null;
        try {
            File copyFile = getPartFileNamed(context, file, "-" + offset);
            os = new FileOutputStream(copyFile);
            raf = new RandomAccessFile(file, "r");

            final byte[] header = WaveFileHeader.parse(file).toBytes();
            final int length = header.length;

            os.write(header, 0, length);
            raf.seek(length + offset);
            byte[] buffer = new byte[CHUNK_SIZE];
            int c;
            while ((c = raf.read(buffer)) != -1) {
                os.write(buffer, 0, c);
            }
            cleanUpFile(copyFile);
            sourceFile = copyFile;
        } catch (IOException ioe) {
            LogUtils.errorWithThrowable(ioe.toString(), ioe);
        } finally {
            IoUtils.closeFileAndStream(raf, os);
        }

        return sourceFile;
    }

    private static long framesToMillis(long frames, int sampleRate) {
        // Multiplies before dividing to keep precision. For example, 96,000 frames at 48,000 Hz
        // give 2000 ms.
        return frames * TimeUnit.SECONDS.toMillis(1) / sampleRate;
    }

    private static long framesToMicros(long frames, int sampleRate) {
        return frames * TimeUnit.SECONDS.toMicros(1) / sampleRate;
    }

    /**
     * Create a master track if it doesn't exist, the data chunk filled with zero.
     *
     * @param durationMs the master.wav file duration
     * @return the master.wav file
     */
    public static File createMasterTrack(long durationMs) {
        File master = MusicLibraryUtil.getTrackFile(MASTER_FILE_NAME, 0L);
        // An existing master file is returned unchanged, whatever durationMs is.
        if (!master.exists()) {
            int channelCount = ChannelMode.CHANNEL_STEREO.getChannelCount();
            int bitsPerSample = 16;
            int sampleRate = SampleRate.getDefaultValue().getValue();
            try {
                if (master.createNewFile()) {
                    WaveFileHeader wavHeader = new WaveFileHeader(WAV_HEADER_SIZE, 0, (short) channelCount, sampleRate, (short) bitsPerSample, (short) 1);
                    int dataSize = bytesForFormat(wavHeader, durationMs);
                    // The RIFF size is the data size plus 36, which is the 44-byte header minus
                    // the 8 bytes of the RIFF id and size field.
                    wavHeader.setRiffSize(dataSize + WAV_HEADER_SIZE - 8);
                    wavHeader.setDataSize(dataSize);
                    try (RandomAccessFile raf = new RandomAccessFile(master, "rw")) {
                        byte[] rawHeader = wavHeader.toBytes();
                        raf.write(rawHeader);
                        writeSilence(raf, dataSize);
                    }
                } else {
                    // createNewFile returns false when the file appeared after the exists check,
                    // and that is reported as a failure.
                    throw new RuntimeException("create master track file failed");
                }
            } catch (IOException ioe) {
                throw new RuntimeException("create master track file failed", ioe);
            }
        }
        return master;
    }

    /**
     * Region_ + $regionId .wav
     *
     * @param regionId is the mRegionId of the region
     * @return the region file name
     */
    public static String regionFileName(int regionId) {
        // For example, region 3 gives "Region_3.wav".
        return REGION_PREFIX + regionId + WAV_EXTENSION;
    }

    /**
     * Get a file name for new take in the current Library,and it use currentTimeMillis as appended filed to avoid duplicate.
     */
    public static String generateTakeFileName() {
        // Uses millisecond clock time, so two calls within the same millisecond give the same
        // name.
        return TAKE_PREFIX + System.currentTimeMillis() + WAV_EXTENSION;
    }

    /**
     * Take_ + takeId written twice + .wav
     * @param takeId the Take ID
     * @return the take file name
     */
    public static String takeFileNameWithId(long takeId) {
        // For example, take id 12 gives "Take_1212.wav".
        return TAKE_PREFIX + takeId + takeId + WAV_EXTENSION;
    }

    public static String trackFileName(long foreignKey) {
        // Zero-pads to at least two digits, for example 7 gives "Track_07.wav" and 123 gives
        // "Track_123.wav". Digits follow the default locale.
        return TRACK_PREFIX + String.format(Locale.getDefault(), "%02d", foreignKey) + WAV_EXTENSION;
    }

    public static PcmBitDepth getPcmEncoding(MediaFormat format) {
        // When the format has no PCM encoding key, −1 is passed to PcmBitDepth.fromEncoding.
        int encodingInt = -1;
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            encodingInt = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
        }

        return PcmBitDepth.fromEncoding(encodingInt);
    }

    /**
     * Computes the crossfade range between adjacent segments whose take files exist.
     * A range is widened to at least 10ms where the takes allow it.
     *
     * @param regions   a list of segments
     * @param allTakes  all takes
     * @return one [in point, out point] pair per segment with an existing take
     */
    private static long[][] buildOverlapRanges(List<Segment> regions, List<Take> allTakes) {
        // Collectors.toMap throws IllegalStateException if two takes share an id.
        Map<Integer, Take> allTakesMap = allTakes.stream().collect(Collectors.toMap(Take::getTakeId, take -> overlapTake(take)));
        // keep only segments whose take file exists
        List<Segment> existingTakeRegion = regions.stream().filter(segment -> hasExistingTakeFile(allTakesMap, segment)).collect(Collectors.toList());
        // Rows start at [0, 0]. The last row, and any pair that does not meet the test below, stay
        // zero, which mergeTakes reads as no crossfade.
        long[][] areasToCrossFade = new long[existingTakeRegion.size()][2];
        for (int i = 0; i < existingTakeRegion.size() - 1; i++) {
            Segment currRegion = existingTakeRegion.get(i);
            Segment nextRegion = existingTakeRegion.get(i + 1);
            Take currTake = allTakesMap.get(currRegion.getTakeId());
            Take nextTake = allTakesMap.get(nextRegion.getTakeId());
            // The break leaves all later rows at zero.
            if ((currTake == null || nextTake == null)) {
                LogUtils.errorWithTag(logTag, "take does not exist");
                break;
            }
            // A crossfade is made only when the current segment ends exactly where the next
            // starts, and that point is not before the next take's start.
            if (currRegion.getEndTime() >= nextTake.getStartPosition() && currRegion.getEndTime() == nextRegion.getStartTime()) {
                // The window is the boundary ±5 ms, clamped to the next take's start and the
                // current take's getPosition. For example, with boundary 2000, next start 1998 and
                // position 2010, the window is [1998, 2005].
                areasToCrossFade[i][0] = Math.max(currRegion.getEndTime() - MIN_CROSSFADE_LENGTH_MS / 2, nextTake.getStartPosition());  //in point
                areasToCrossFade[i][1] = Math.min(currRegion.getEndTime() + MIN_CROSSFADE_LENGTH_MS / 2, currTake.getPosition());  //out point
                long diff = areasToCrossFade[i][1] - areasToCrossFade[i][0];
                // A window narrower than 10 ms is widened on one side only, the in side first. In
                // the example, diff 7 gives delta 3. The in point is already at 1998, so the out
                // point moves to min(2008, 2010) = 2008.
                if (diff < MIN_CROSSFADE_LENGTH_MS) {
                    long delta = MIN_CROSSFADE_LENGTH_MS - diff;
                    if (areasToCrossFade[i][0] > nextTake.getStartPosition()) {
                        areasToCrossFade[i][0] = Math.max(areasToCrossFade[i][0] - delta, nextTake.getStartPosition());
                    } else if (areasToCrossFade[i][1] < currTake.getPosition()) {
                        areasToCrossFade[i][1] = Math.min(areasToCrossFade[i][1] + delta, currTake.getPosition());
                    }
                }
            }
        }
        return areasToCrossFade;
    }

    public static long computeRecordingOffset(AudioRecord recorder, Context context, PlaybackDevice playbackDevice, long totalBytesRead) {
        // With buffered playback, the result comes from computeStartPosition and is made
        // non-negative. For example, −25 ms gives 25 × SAMPLES_PER_MS frames.
        if (playbackDevice != null && playbackDevice.getBufferedPosition() > 0) {
            int startPosition = computeStartPosition(recorder, context, playbackDevice);
            LogUtils.debugWithTag(logTag, "startPosition: " + startPosition);
            return Math.abs(startPosition * SAMPLES_PER_MS);
        }

        AudioTimestamp recordTimestamp = new AudioTimestamp();
        int result = recorder.getTimestamp(recordTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
        if (result != AudioRecord.SUCCESS) {
            LogUtils.debugWithTag(logTag, "can't get recordingTimeStamp: " + result);
            // Without a recorder timestamp there is nothing to align, so the offset is 0.
            return 0;
        }

        long recordTimeNs = recordTimestamp.nanoTime;
        long recordPeriodFrame = recordTimestamp.framePosition;

        LogUtils.debugWithTag(logTag, "recordingTimeStamp framePosition : " + recordPeriodFrame);

        AudioTimestamp playerTimestamp = null;

        if (playbackDevice != null) {
            playerTimestamp = playbackDevice.getTimestamp();
            if (playerTimestamp == null) {
                LogUtils.errorWithTag(logTag, "can't get playerTimeStamp");
            } else {
                // The value of getSampleRate is used as the player's sample rate in the frame
                // conversion below.
                int bgmPlaySampleRate = playbackDevice.getSampleRate();
                LogUtils.debugWithTag(logTag, "BGM sampleRate : " + bgmPlaySampleRate);
                // Player frames use the player's own sample rate, while recorder frames below use
                // the default rate. The two may differ.
                long currentMediaTimeUs = framesToMicros(playerTimestamp.framePosition, bgmPlaySampleRate);
                LogUtils.debugWithTag(logTag, "playbackTimeStamp currentMediaTimeUs : " + currentMediaTimeUs);

                long playerTimeNs = playerTimestamp.nanoTime;

                long recordPeriodTimeUs = framesToMicros(recordPeriodFrame, SampleRate.getDefaultValue().getValue());
                LogUtils.debugWithTag(logTag, "recordPeriodUs : " + recordPeriodTimeUs);

                // Positive when the player reading was taken after the recorder reading.
                long stampDiffTimeUs = TimeUnit.NANOSECONDS.toMicros(playerTimeNs - recordTimeNs);
                LogUtils.debugWithTag(logTag, "stampDiffTimeUs : " + stampDiffTimeUs);

                // Each microsecond value is truncated toward zero when converted to milliseconds.
                long diffTimeMs = AudioFileUtils.computeDiffMs(context,
                        TimeUnit.MICROSECONDS.toMillis(currentMediaTimeUs),
                        TimeUnit.MICROSECONDS.toMillis(recordPeriodTimeUs),
                        TimeUnit.MICROSECONDS.toMillis(stampDiffTimeUs));
                LogUtils.debugWithTag(logTag, "diffTimeMs : " + diffTimeMs);

                // Unlike the buffered path, this frame difference keeps its sign.
                long diffFrame = diffTimeMs * SAMPLES_PER_MS;
                LogUtils.debugWithTag(logTag, "diffFrame : " + diffFrame);
                return diffFrame;
            }
        }
        // Reached when there is no playback device or no player timestamp.
        return 0;
    }
}
