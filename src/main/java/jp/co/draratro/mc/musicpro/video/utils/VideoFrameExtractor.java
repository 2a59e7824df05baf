/*
 * Extracts square thumbnails from one video file and caches them by rounded millisecond time. The
 * constructor prepares a single MediaMetadataRetriever and reads the frame count and duration,
 * doing so off the main thread when called from it. extractFramesAsync turns an offset, step and
 * count into distinct times, skips those already cached, decodes the rest, stores each in
 * frameCache and reports its key to the callback. Cache reads and writes in this class lock on
 * frameCache, and release frees the retriever and recycles the cached bitmaps.
 */
package jp.co.draratro.mc.musicpro.video.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.SparseArray;

import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import jp.co.draratro.mc.musicpro.ui.waveform.controller.TrimWaveformController;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.TimingState;

public class VideoFrameExtractor {

    private static final String TAG = "VideoFrameExtractor";
    private static final int FRAME_CACHE_SIZE = 10;

    /**
     * Called once per newly decoded frame with the rounded millisecond key it was cached under, on
     * whichever thread runs the extraction.
     */
    public interface FrameCallback {
        void onFrameExtracted(int frameTimeMs);
    }

    /**
     * Cache keys are rounded to the nearest multiple of this many milliseconds.
     */
    private static final int ROUND_STEP_MS = 100;

    private final String path;
    /**
     * Stays 0 until prepare reads the duration, and also when the file reports none.
     */
    private int durationMs;
    /**
     * Starts at 1 and is kept at least 1, since extractFrame divides by it.
     */
    private int frameCount;
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private final SparseArray<Bitmap> frameCache = new SparseArray<>();
    /**
     * Set as soon as setDataSource succeeds, so later prepare calls return at once.
     */
    private boolean prepared = false;

    public VideoFrameExtractor(final String path) {
        frameCount = 1;
        this.path = path;
        // On the main thread preparation is queued, so getDurationMs can return 0 until it has
        // run.
        if (ThreadHelper.isMainThread()) {
            TaskExecutor.getInstance().execute(this::prepare);
        } else {
            prepare();
        }
    }

    private void prepare() {
        if (!prepared) {
            try {
                retriever.setDataSource(path);
                prepared = true;

                final String frameCountString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                if (frameCountString != null) {
                    frameCount = Integer.parseInt(frameCountString);
                } else {
                    frameCount = 1;
                }
                // A reported count of 0 is treated as one frame, which keeps the later divisions
                // valid.
                frameCount = frameCount == 0 ? 1 : frameCount;

                final String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationString != null) {
                    durationMs = Integer.parseInt(durationString);
                } else {
                    durationMs = 0;
                }
            } catch (IllegalArgumentException e) {
                LogUtils.errorWithThrowable(TAG, e);
                // When the source is rejected, prepared stays false and both the retriever and the
                // cache are released.
                release();
            }
        }
    }


    /**
     * Get duration of the video in milliseconds.
     * @return duration time in milliseconds.
     */
    public int getDurationMs() {
        return durationMs;
    }

    /**
     * Get frame cache.
     * @return SparseArray which caches video frame bitmap.
     */

    public SparseArray<Bitmap> getFrameCache() {
        // Returns the live array, which this class guards by locking on the array itself.
        return frameCache;
    }

    /**
     * Release resources AND recycle frame bitmaps.
     */
    public void release() {
        try {
            retriever.release();

            synchronized (frameCache) {
                for (int i = 0; i < frameCache.size(); i++) {
                    final Bitmap b = frameCache.valueAt(i);
                    if (b != null) {
                        b.recycle();
                    }
                }
                frameCache.clear();
            }
        } catch (IOException e) {
            LogUtils.errorWithTagAndThrowable(TAG, "VideoFrameExtractor release error", e);
        }
    }

    public void extractFramesAsync(int offsetMs, int frameSize, int stepMs, int frameCount, final FrameCallback callback) {
        // The argument order differs from extractFrames, and frameCount here is the number of
        // times to sample, not the field.
        final Runnable extractRunnable = () -> extractFrames(frameCount, offsetMs, stepMs, frameSize, callback);
        if (ThreadHelper.isMainThread()) {
            TaskExecutor.getInstance().execute(extractRunnable);
        } else {
            extractRunnable.run();
        }
    }

    private void extractFrames(int frameCount, int offsetMs, int stepMs, int frameSize, final FrameCallback callback) {
        // The stream is collected into a list, so the cache check runs for the whole batch before
        // any frame is decoded. Duplicates left after rounding are dropped, so each key is decoded
        // at most once per call.
        IntStream.range(0, frameCount)
                 .map(i -> alignTime(offsetMs, stepMs, i))
                 .peek(VideoFrameExtractor::logTimestamp)
                 .map(VideoFrameExtractor::roundToStep)
                 .distinct()
                 .filter(this::isNotCached)
                 .boxed()
                 .collect(Collectors.toList())
                 .forEach(ms -> {
            try {
                // Both times are scaled by TimingState.SECOND_MS, and width and height are both
                // frameSize.
                Bitmap newFrame = extractFrame(ms * TimingState.SECOND_MS,
                                               durationMs * TimingState.SECOND_MS,
                                               frameSize, frameSize);
                synchronized (frameCache) {
                    frameCache.put(ms, newFrame);
                }
                callback.onFrameExtracted(ms);
            } catch (FrameExtractException e) {
                // A failed time is logged and skipped without a callback, and the remaining times
                // still run.
                LogUtils.warnWithTag(TAG, "Extract failed at time " + ms + ", " + e.getMessage());
            }
        });
    }

    public static class FrameExtractException extends Exception{
        public FrameExtractException(String message) {
            super(message);
        }
    }

    private static int alignTime(int offsetMs, int stepMs, int i) {
        // Floors offset plus i steps to a multiple of TrimWaveformController.TICK_INTERVAL.
        return ((offsetMs + i * stepMs) / TrimWaveformController.TICK_INTERVAL) * TrimWaveformController.TICK_INTERVAL;
    }

    private static void logTimestamp(int timeMs) {
        LogUtils.debugWithTag(TAG, "generate timestamp = " + timeMs);
    }

    private boolean isNotCached(int timeMs) {
        synchronized (frameCache) {
            return !frameCache.contains(timeMs);
        }
    }

    private Bitmap extractFrame(long currentTime, long duration, int frameWidth, int frameHeight) throws FrameExtractException {
        try {
            // Prepares here in case the constructor's queued preparation has not run yet.
            prepare();
            final long containerDurationUs = Math.max(1, duration == 0 ? getDurationMs() : duration);
            frameCount = frameCount == 0 ? 1 : frameCount;
            // Snaps the time up to the next frame boundary, clamped to the last frame. For
            // example, duration 10,000,000, 300 frames and time 1,010,000 give index ceil(30.3) =
            // 31 and position 10,000,000 * 31 / 300 = 1,033,333.
            final long framePositionUs = containerDurationUs *
                    Math.min((int) Math.ceil(((double) currentTime * frameCount / containerDurationUs)), frameCount - 1) / frameCount;
            final MediaMetadataRetriever.BitmapParams params = new MediaMetadataRetriever.BitmapParams();
            params.setPreferredConfig(Bitmap.Config.RGB_565);
            final Bitmap frame = retriever.getFrameAtTime(framePositionUs, MediaMetadataRetriever.OPTION_CLOSEST, params);
            // The retriever answers null when it finds no frame there.
            if (frame == null) {
                throw new FrameExtractException("no frame at " + framePositionUs + " us");
            }
            // Crops to a 1:1 aspect ratio before scaling to the requested size.
            return BitmapUtils.scaleBitmap(BitmapUtils.cropToAspectRatio(frame, 1f), frameWidth, frameHeight);
        } catch (IllegalStateException e) {
            throw new FrameExtractException(e.getMessage());
        }
    }


    private static int roundToStep(int position) {
        // Rounds to the nearest 100, so 1249 gives 1200 and 1250 gives 1300, because Math.round
        // rounds halves up.
        return Math.round(position / (float) ROUND_STEP_MS) * ROUND_STEP_MS;
    }
}
