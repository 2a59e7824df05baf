package jp.co.draratro.mc.musicpro.video.player;

import video.display.AspectRatio;
import video.display.ClipFactory;
import video.display.ClipProvider;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;
import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.model.BgmInterval;
import jp.co.draratro.mc.musicpro.video.model.ProjectIntervalBase;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.TrackHolder;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.player.core.PlayerEngineListener;
import jp.co.draratro.mc.musicpro.video.player.core.VideoPlayerEngineWrapper;
import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSegment;

/**
 * This class is responsible to handle the playback operations.
 */
public class PlaybackController {

    /**
     * toIntervalType never yields MAIN_PHOTO; that value is set only through setIntervalType.
     */
    public enum IntervalType {
        MAIN_PHOTO,
        MAIN_VIDEO,
        BGM,
        Text;

        /**
         * Getter interval type.
         *
         * @param item target interval
         * @return interval type of give interval
         */
        public static IntervalType toIntervalType(final ProjectIntervalBase<?> item) {
            if (item instanceof VideoInterval) {
                return MAIN_VIDEO;
            }
            if (item instanceof BgmInterval) {
                return BGM;
            }
            if (item instanceof SubtitleInterval || item instanceof SubtitleTrack) {
                return Text;
            }
            // A null item also ends here and throws NullPointerException from getClass.
            throw new IllegalStateException("Unsupported type: " + item.getClass().getName());
        }

        boolean isPhoto() {
            return this == MAIN_PHOTO;
        }

        boolean isVideo() {
            return this == MAIN_VIDEO;
        }

        boolean isText() {
            return this == Text;
        }
    }

    /**
     * Null until prepare(). Methods without a null check need prepare() to have run first.
     */
    private VideoPlayerEngineWrapper player; // playback engine
    private PlaybackListener listener; // externally set listener
    private Surface surface; // playback surface
    private ClipProvider source; // video source information
    public boolean running = false; // running flag
    private boolean exactSeek = false;
    private boolean skipVideoSeek = false;
    /**
     * -1 means no seek is pending; scrubTo compares new requests against it.
     */
    private long pendingSeekPosition = -1;
    /**
     * Positions asked for again while a seek is pending. Only the last one is replayed on retry.
     */
    private final List<Long> seekHistory = new ArrayList<>();
    private IntervalType intervalType = IntervalType.MAIN_VIDEO;

    /**
     * -1 until a size is set. Read each time clips are created.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    private boolean isStarted() {
        return player != null && player.getState() == PlayerState.STARTED;
    }

    private boolean canPlay() {
        PlayerState st = player.getState();
        return st == PlayerState.PREPARED
                || st == PlayerState.PAUSED
                || st == PlayerState.PLAYBACK_COMPLETED;
    }

    /**
     * Create clip provider from project data.
     *
     * @param project project data object
     *
     * @return clip provider
     */
    private ClipProvider createSource(final TrackHolder<TimelineItem, TimelineItem, BgmInterval> project) {
        // The provider reads the project's lists and the surface size at each call, so edits made
        // after setProject appear on the next request.
        return new ClipProvider() {
            private List<TimelineItem> passThrough(final List<TimelineItem> list) {
                return list;
            }

            /**
             * Getter primary clip data list.
             *
             * @return video segment list for primary layer
             */
            @Override
            public List<VideoSegment> getPrimaryClips() {
                return ClipFactory.videoSegments(passThrough(project.getVideoItems()),
                        surfaceWidth, surfaceHeight, false);
            }

            /**
             * Getter secondary clip data list.
             *
             * @return video segment list for secondary layer
             */
            @Override
            public List<VideoSegment> getSecondaryClips() {
                return ClipFactory.subtitleSegments(project.getOverlayItems(),
                        surfaceWidth, surfaceHeight, project.getMode());
            }
        };
    }

    /**
     * Stop playback. Note that seek history not cleared.
     */
    public void stop() {
        if (player != null) {
            player.release();
        }
        running = false;
    }

    /**
     * Seek to the position.
     *
     * @param position position to access
     * @param paused paused flag
     */
    public void seekTo(final long position, final boolean paused) {
        // Clearing the history keeps a later retry from replaying an older scrub position.
        seekHistory.clear();
        if (!paused) {
            player.seekTo(position, false, null, true);
        }
        LogUtils.debugWithTag("VideoProject","seekTo: "+position);
        // true marks this update as coming from a seek. The listener must already be set.
        listener.onProgress(position, true);
    }

    /**
     * Set interval type.
     *
     * @param type interval type
     */
    public void setIntervalType(final IntervalType type) {
        intervalType = type;
    }

    /**
     * Set access position.
     *
     * @param position position to start
     */
    public void setStartPosition(final long position) {
        player.setStartPosition(position);
    }

    public void setSkipVideoSeek(final boolean skipVideoSeek) {
        this.skipVideoSeek = skipVideoSeek;
    }

    /**
     * Set playback surface size.
     *
     * @param width  width size
     * @param height height size
     */
    public void setSurfaceSize(final int width, final int height) {
        // Needs prepare() first. The size is also kept for clip creation.
        player.setOutputSize(width, height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * Setter playback listener.
     *
     * @param listener player progress callback
     */
    public void setListener(final PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Start seeking.
     */
    public void startSeek() {
        if (player != null) {
            player.startSeek();
        }
    }

    /**
     * Resume playback.
     */
    public void resume() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Finish seeking.
     */
    public void finishSeek() {
        if (player != null) {
            player.finishSeek();
        }
    }

    /**
     * Set project information.
     *
     * @param project project data containing all track information.
     */
    public void setProject(final TrackHolder<TimelineItem, TimelineItem, BgmInterval> project) {
        // Kept so that play() can pass it to initialize.
        ClipProvider source = createSource(project);
        this.source = source;
        player.setInputCreator(source);
    }

    /**
     * Set output surface.
     *
     * @param surface surface to render video
     * @param width   video frame width
     * @param height  video frame height
     */
    public void setSurface(final Surface surface, final int width, final int height) {
        // Only stored; the player receives it at the next play().
        this.surface = surface;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    /**
     * Apply effect to the player.
     *
     * @param effect new effect to be added
     */
    public void applyEffect(final EffectRecord<NamedInputSource> effect) {
        if (player != null) {
            player.setEffect(effect);
        }
    }

    /**
     * Load clip for engine.
     *
     * @param interval interval
     * @param position position to access
     * @param mode     aspect ratio
     */
    public void loadClip(final SubtitleInterval interval, final long position,
                         final AspectRatio mode) {
        if (player != null) {
            VideoSegment segment = ClipFactory.subtitleSegment(
                    interval, this.surfaceWidth, this.surfaceHeight, mode);
            player.setSampleAt(segment, position);
        }
    }


    /**
     * Check if playback state is playing or not.
     *
     * @return true if notplaying
     */
    public boolean isNotPlaying() {
        return player.getState() != PlayerState.STARTED;
    }

    /**
     * Prepare for a new playback.
     *
     * @param position start position
     */
    public void prepare(final long position) {
        // create player engine
        this.player = new VideoPlayerEngineWrapper(new Handler(Looper.getMainLooper()));
        // Engine callbacks go through playerListener, which reposts them to the main thread.
        this.player.addListener(this.playerListener);
        this.player.setStartPosition(position);
    }

    /**
     * Seek to the position while scrubbing.
     *
     * @param position position to access
     */
    public void scrubTo(final long position) {
        // Scrubs are ignored until play() sets running, and again after stop().
        if (!running) {
            return;
        }
        // A repeat of the pending position is only recorded, and pending is cleared. For example,
        // 500, 500, 500 issues a seek, records 500, then issues a new seek.
        if (position == pendingSeekPosition) {
            // same position requested again while a seek is pending, remember it
            seekHistory.add(position);
            pendingSeekPosition = -1;
        } else {
            pendingSeekPosition = position;
            player.startSeek();
            // Takes the fast path without waiting for the seek when the interval is not video or
            // the skip flag is set, and exact seek is off. Otherwise completion is awaited.
            if ((!intervalType.isVideo() || skipVideoSeek) && !exactSeek) {
                // seek without waiting for completion
                seekHistory.clear();
                player.seekTo(position, exactSeek, null,
                        false);
                finishSeek();
                pendingSeekPosition = -1;
            } else {
                // seek and continue from the completion callback
                player.seekTo(position, exactSeek, new PlayerEngineListener.SeekCallback() {
                    @Override
                    public void onSeekDone() {
                        pendingSeekPosition = -1;
                        player.finishSeek();
                    }

                    @Override
                    public void onSeekRetry() {
                        // Exact seek stays off for later scrubs until setExactSeek(true) is called
                        // again.
                        exactSeek = false;
                        pendingSeekPosition = -1;
                        if (!seekHistory.isEmpty()) {
                            // seek to the latest position in history
                            long seekPosition = seekHistory.get(seekHistory.size() - 1);
                            seekHistory.clear();
                            // pendingSeekPosition is -1 here, so the replayed position is not
                            // taken as a repeat and a new seek is issued, if running is still
                            // true.
                            scrubTo(seekPosition);
                        } else {
                            player.finishSeek();
                        }
                    }
                }, false);
            }
            // The skip flag applies to one issued seek only.
            skipVideoSeek = false;
        }
    }

    /**
     * Release player resource.
     */
    public void release() {
        if (player != null) {
            player.onPlaybackCompleted();
        }
    }

    /**
     * Getter interval type.
     *
     * @return interval type
     */
    public IntervalType getIntervalType() {
        return intervalType;
    }

    /**
     * Getter current access position on the playback.
     *
     * @return access position
     */
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Mark as running and initialize the player with the surface and source.
     */
    public long play(final AspectRatio mode) {
        // Needs prepare(), setProject and setSurface first. running is set before initialize so
        // scrubs are accepted from here on.
        running = true;
        return player.initialize(surface, source, mode);
    }

    /**
     * Whether playing.
     */
    public boolean isPlaying() {
        return isStarted();
    }

    /**
     * Pause playback.
     */
    public void pause() {
        if (isStarted()) {
            player.pause();
        }
    }

    /**
     * Resume if the player is ready to play.
     */
    public void resumeIfReady() {
        if (canPlay()) {
            player.start();
        }
    }

    public void prepareIfNeeded() {
        PlayerState st = player.getState();
        // No-op in any other state.
        if (st == PlayerState.INITIALIZED || st == PlayerState.STOPPED) {
            player.prepare();
        }
    }

    /**
     * Enable exact seek to the accessing position.
     *
     * @param exact exact seek enabled
     */
    public void setExactSeek(final boolean exact) {
        exactSeek = exact;
    }

    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    /**
     * Progress runnables posted but not yet run, so that a reset can withdraw them.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingCallbacks = new ConcurrentLinkedQueue<>();
    private final PlayerEngineListener playerListener = new PlayerEngineListener() {

        // Every listener call is made on the main thread, and the listener must be set before the
        // engine reports anything.
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Clear pending callbacks.
         */
        private void clearPendingCallbacks() {
            LogUtils.debugWithTag("VideoEditorFragment"," clearCacheMessage " +pendingCallbacks.size());
            // Drains the queue and removes each runnable from the handler. Entries already run
            // were removed by notifyProgress.
            while( true ) {
                Runnable runnable = pendingCallbacks.poll();
                if( runnable == null ) {
                    break;
                } else {
                    handler.removeCallbacks(runnable);
                }
            }
        }

        private void notifyPrepared() {
            listener.onPrepared();
        }

        private void notifyTrackChanged(final int track) {
            listener.onTrackChanged(track);
        }

        private void notifyReset() {
            listener.onReset();
        }

        private void notifyPause() {
            listener.onPause();
        }

        private void notifyProgress(long position) {
            // Removes the oldest entry. Progress runnables run in the order they were posted, so
            // that is this one.
            pendingCallbacks.poll();
            LogUtils.debugWithTag("VideoProject","in handler.post onProgress:" + position);
            listener.onProgress(position, false);
        }

        private void notifyStart() {
            listener.onStart();
        }

        private void notifyResume() {
            listener.onResume();
        }

        @Override
        public void onTrackChanged(final int track) {
            handler.post(() -> notifyTrackChanged(track));
        }

        @Override
        public void onReset() {
            // Drops undelivered progress so no stale position reaches the listener after the
            // reset. On the main thread the reset is delivered at once instead of posted.
            clearPendingCallbacks();
            if (ThreadHelper.isMainThread()) {
                listener.onReset();
            } else {
                handler.post(() -> notifyReset());
            }
        }

        @Override
        public void onStart() {
            handler.post(() -> notifyStart());
        }

        @Override
        public void onPause() {
            handler.post(() -> notifyPause());
        }

        @Override
        public void onResume() {
            handler.post(() -> notifyResume());
        }

        @Override
        public void onProgress(final long progress) {
            LogUtils.debugWithTag("VideoProject"," mPlayerInnerListener onProgress:" + progress);
            Runnable runnable = () -> notifyProgress(progress);
            pendingCallbacks.add(runnable);
            handler.post(runnable);
        }

        @Override
        public void onPrepared() {
            handler.post(() -> notifyPrepared());
        }
    };
}
