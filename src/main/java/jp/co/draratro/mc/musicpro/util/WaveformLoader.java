/*
 * Loads peak waveforms for takes and clips on executor threads and hands results back through
 * AppUtils.post. loadTrackWaveform reads every take of a take group, keys the peak arrays by take
 * id, and stitches them along the group's segments into one timeline array. loadClipWaveform
 * returns a single file's peaks. scanWaveformWithTimeout checks that each take of a track yields
 * data, racing a delayed timeout report against the scan result through a shared flag.
 * normalizeVolumeAsync stores a file's largest peak as the track's max gain when it exceeds the
 * track's current value.
 */
package jp.co.draratro.mc.musicpro.util;

import static jp.co.draratro.mc.musicpro.util.wave.WaveformLoader.FRAME_DURATION_MS;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;

public final class WaveformLoader {
    /**
     * Used as the key passed to postDelayedReplacing for the timeout task.
     */
    private static final String TAG = "v1";

    /** Reported when the scan has not finished within {@link #TIMEOUT_MS}. */
    public static final int STATUS_TIMEOUT = 1;
    /** Reported when a take yields no waveform data. */
    public static final int STATUS_SILENT = 2;
    /** Reported when every take yielded waveform data. */
    public static final int STATUS_COMPLETE = 3;

    /** Delay before the scan reports a timeout. */
    public static final int TIMEOUT_MS = 500;
    public static final String[] SUPPORTED_EXTENSIONS =
            {"mp3", "wav", "flac", "amr", "m4a", "aac"};

    public interface WaveformCallback {
        void onWaveform(short[] peakData);
    }

    public interface FloatCallback {
        void onPeak(float maxPeak);
    }

    public interface IntCallback {
        void onResult(int status);
    }


    /**
     * A null callback schedules nothing.
     */
    public static void loadTrackWaveform(int clipId, WaveformCallback callback) {
        if (callback == null) {
            return;
        }
        SecondaryTaskExecutor.getInstance()
                .execute(() -> buildTrackWaveform(clipId, callback));
    }

    private static void buildTrackWaveform(int clipId, WaveformCallback callback) {
        // An unknown clip id returns here, so the callback is never invoked.
        TakeGroup group = ProjectStore.getInstance(null).getClipById(clipId);
        if (group == null) {
            return;
        }
        Map<Integer, short[]> takeWaves = new HashMap<>();
        for (Take take : group.getTakes()) {
            File file = MusicLibraryUtil.getTrackFile(take.getTitle(), take.getKind());
            short[] wave = jp.co.draratro.mc.musicpro.util.wave.WaveformLoader.loadWaveform(file);
            // An empty waveform is stored as null, which makes mergeWaveforms skip every segment
            // of that take.
            takeWaves.put(take.getTakeId(),
                    (wave != null && wave.length >= 1) ? wave : null);
        }
        short[] peakData = mergeWaveforms(group.getSegments(), group.getTakes(),
                takeWaves);
        AppUtils.post(() -> deliverWaveform(callback, peakData));
    }

    public static void loadClipWaveform(int clipId, WaveformCallback callback) {
        if (callback == null) {
            return;
        }
        // This runs on TaskExecutor, whereas the track waveform runs on SecondaryTaskExecutor.
        TaskExecutor.getInstance().execute(() -> buildClipWaveform(clipId, callback));
    }

    private static void buildClipWaveform(int clipId, WaveformCallback callback) {
        MediaItem clip = ProjectStore.getInstance(null).getTakeById(clipId);
        // As with the track path, a missing item means the callback is never called.
        if (clip == null) {
            return;
        }
        File file = MusicLibraryUtil.getTrackFile(clip.getTitle(), clip.getKind());
        short[] peakData = jp.co.draratro.mc.musicpro.util.wave.WaveformLoader.loadWaveform(file);
        AppUtils.post(() -> deliverClipWaveform(peakData, callback));
    }

    /**
     * The merged array is passed through as is. It is null when the group has no segments.
     */
    private static void deliverWaveform(WaveformCallback callback, short[] peakData) {
        callback.onWaveform(peakData);
    }

    private static void deliverClipWaveform(short[] peakData, WaveformCallback callback) {
        // An empty array is turned into null, so callers only need to check for null.
        if (peakData == null || peakData.length < 1) {
            callback.onWaveform(null);
        } else {
            callback.onWaveform(peakData);
        }
    }


    /**
     * finished is set only inside the posted reportSilent/reportComplete runnables, so a result
     * delivered before TIMEOUT_MS suppresses STATUS_TIMEOUT. If the result comes later, the
     * callback receives STATUS_TIMEOUT first and then the result.
     */
    public static void scanWaveformWithTimeout(int clipId, IntCallback callback) {
        if (callback == null) {
            return;
        }
        // The timeout runnable and both result runnables share this flag. A result sets it before
        // reporting, which silences a later timeout.
        final AtomicReference<Boolean> finished = new AtomicReference<>(false);
        final Runnable onTimeout = () -> reportTimeout(finished, callback);
        AppUtils.postDelayedReplacing(TAG, onTimeout, TIMEOUT_MS);
        SecondaryTaskExecutor.getInstance()
                .execute(() -> scanTrackWaveform(clipId, finished, callback));
    }

    private static void scanTrackWaveform(int clipId,
            AtomicReference<Boolean> finished, IntCallback callback) {
        // The scan stops at the first take without data and reports STATUS_SILENT. Getting through
        // every take, including an empty list, reports STATUS_COMPLETE.
        List<Take> takes = ProjectStore.getInstance(null).getTakesByTrack(clipId);
        for (Take take : takes) {
            File file = MusicLibraryUtil.getTrackFile(take.getTitle(), take.getKind());
            short[] peakData = jp.co.draratro.mc.musicpro.util.wave.WaveformLoader.loadWaveform(file);
            if (peakData == null || peakData.length < 1) {
                AppUtils.post(() -> reportSilent(finished, callback));
                return;
            }
        }
        AppUtils.post(() -> reportComplete(finished, callback));
    }

    /**
     * Reports a timeout only if no result runnable has run yet.
     */
    private static void reportTimeout(AtomicReference<Boolean> finished, IntCallback callback) {
        if (!finished.get()) {
            callback.onResult(STATUS_TIMEOUT);
        }
    }

    private static void reportSilent(AtomicReference<Boolean> finished, IntCallback callback) {
        finished.set(true);
        callback.onResult(STATUS_SILENT);
    }

    private static void reportComplete(AtomicReference<Boolean> finished, IntCallback callback) {
        finished.set(true);
        callback.onResult(STATUS_COMPLETE);
    }


    /**
     * callback may be null here. It is checked only right before posting.
     */
    public static void normalizeVolumeAsync(File file, int clipId, FloatCallback callback) {
        TaskExecutor.getInstance()
                .execute(() -> normalizeVolume(file, clipId, callback));
    }

    private static void normalizeVolume(File file, int clipId, FloatCallback callback) {
        short[] peakData = jp.co.draratro.mc.musicpro.util.wave.WaveformLoader.loadWaveform(file);
        if (peakData == null || peakData.length < 1) {
            return;
        }
        // Starting at 1.0 means data with no peak above 1 reports 1.0. Only values greater than
        // the current maximum count, so negative samples never win. For example, {3, 120, -500}
        // gives 120.
        float maxPeak = 1.0f;
        for (short s : peakData) {
            if (s > maxPeak) {
                maxPeak = s;
            }
        }
        ProjectStore projectStore = ProjectStore.getInstance(null);
        // The peak is stored, and the callback notified, only when it exceeds the track's
        // getPlaybackRate value. Otherwise nothing happens.
        if (projectStore.getTrackById(clipId).getPlaybackRate() < maxPeak) {
            projectStore.setTrackMaxGain(clipId, maxPeak);
            if (callback != null) {
                final float peak = maxPeak;
                AppUtils.post(() -> callback.onPeak(peak));
            }
        }
    }

    private static short[] mergeWaveforms(List<Segment> segments, List<Take> takes,
            Map<Integer, short[]> takeWaves) {
        if (segments == null || segments.isEmpty()) {
            return null;
        }
        // Sorts the caller's segment list in place. The timeline runs from the earliest start to
        // the end of the segment that starts last. For example, segments 1000–3000 and 3000–5000
        // span 4000 ms, which is 4000 / FRAME_DURATION_MS frames.
        segments.sort(WaveformLoader::compareByPosition);
        long firstStart = segments.get(0).getStartTime();
        int totalFrames = Math.round((segments.get(segments.size() - 1).getEndTime()
                - firstStart) / FRAME_DURATION_MS);
        short[] merged = new short[totalFrames];
        for (Segment segment : segments) {
            // Segments with take id -1 leave their span as zeros in the merged array.
            if (segment.getTakeId() == -1) {
                continue;
            }
            MediaItem take = LibraryUtils.findTakeById(takes, segment.getTakeId());
            short[] samples = takeWaves.get(segment.getTakeId());
            if (samples == null || take == null) {
                continue;
            }
            int length = Math.round(
                    (segment.getEndTime() - segment.getStartTime()) / FRAME_DURATION_MS);
            // The position within the take's waveform is measured from take.getRank(). A segment
            // that starts before it is clamped to offset 0.
            int srcOffset = Math.round((segment.getStartTime() - take.getRank())
                    / FRAME_DURATION_MS);
            int destOffset = Math.round((segment.getStartTime() - firstStart)
                    / FRAME_DURATION_MS);
            srcOffset = Math.max(0, srcOffset);
            // length is cut to what remains in both the source and the merged array. Where
            // segments overlap, the later-sorted copy overwrites the earlier one.
            if (length > samples.length - srcOffset) {
                length = samples.length - srcOffset;
            }
            if (length > totalFrames - destOffset) {
                length = totalFrames - destOffset;
            }
            System.arraycopy(samples, srcOffset, merged, destOffset, length);
        }
        return merged;
    }

    private static int compareByPosition(Segment first, Segment second) {
        // Orders segments by ascending start time, using the difference cast to int.
        return (int) (first.getStartTime() - second.getStartTime());
    }
}
