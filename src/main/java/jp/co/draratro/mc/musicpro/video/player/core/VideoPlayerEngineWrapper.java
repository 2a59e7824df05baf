/*
 * Runs on one Handler. While the state is STARTED, the tick runnable re-posts itself, advances
 * position by a frame, draws it through the sequencer and reports onProgress. The usual order is
 * setOutputSize, initialize, prepare, then start. The sequencer-backed calls do nothing before
 * initialize or after release. position, endUs and the seeking flag are shared between the tick
 * and the callers that pause, seek or move the end.
 */
package jp.co.draratro.mc.musicpro.video.player.core;

import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;
import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.player.PlayerState;
import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSegment;
import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSequencer;
import video.display.AspectRatio;
import video.display.ClipProvider;

/**
 * Preview playback engine: lays the clips of a ClipProvider onto a VideoSequencer and moves its
 * position one frame (about 33 ms) per tick on the given handler while started, reporting each
 * step to the listeners. States follow PlayerState: initialize gives INITIALIZED, prepare
 * PREPARED, start STARTED, pause PAUSED, stop STOPPED, reaching the end PLAYBACK_COMPLETED,
 * release END and reset IDLE.
 */
public class VideoPlayerEngineWrapper {
    /**
     * One frame at 30 fps. The tick waits FRAME_US / 1000 = 33 ms between steps, because the
     * division is on integers.
     */
    private static final long FRAME_US = 33_333;

    private final Handler handler;
    private final List<PlayerEngineListener> listeners = new ArrayList<>();
    private PlayerState state = PlayerState.IDLE;
    private VideoSequencer sequencer;
    private ClipProvider inputCreator;
    /**
     * The position that prepare and reset return to.
     */
    private long startPosition;
    private long position;
    /**
     * End of the main clips. Reaching it completes playback.
     */
    private long endUs;
    private int outputWidth;
    private int outputHeight;
    /**
     * While set, ticks still advance and report, but they do not draw, leaving the frame to the
     * seek in progress.
     */
    private boolean seeking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after the state has left STARTED does nothing and is not re-posted,
            // which ends the loop.
            if (state != PlayerState.STARTED) {
                return;
            }
            long next = position + FRAME_US;
            // Example: with position 9,980,000 and endUs 10,000,000, next is 10,013,333. Position
            // is clamped to 10,000,000, the last frame is drawn even while seeking, and playback
            // completes.
            if (next >= endUs) {
                position = endUs;
                renderAt(position);
                for (PlayerEngineListener l : listeners) {
                    l.onProgress(position);
                }
                onPlaybackCompleted();
                return;
            }
            position = next;
            if (!seeking) {
                renderAt(position);
            }
            for (PlayerEngineListener l : listeners) {
                l.onProgress(position);
            }
            handler.postDelayed(this, FRAME_US / 1000);
        }
    };

    public VideoPlayerEngineWrapper(Handler handler) {
        this.handler = handler;
    }

    public void addListener(PlayerEngineListener listener) {
        listeners.add(listener);
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Setting position too makes getCurrentPosition show it before prepare.
     */
    public void setStartPosition(long positionUs) {
        startPosition = positionUs;
        position = positionUs;
    }

    public void setInputCreator(ClipProvider source) {
        inputCreator = source;
        // a trimmed clip (the project given again) ends playback at its new end
        List<VideoSegment> primary = sequencer == null ? null : source.getPrimaryClips();
        if (primary != null && !primary.isEmpty()) {
            endUs = primary.get(primary.size() - 1).getEndTimeUs();
        }
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // Before initialize the size is only stored, and the new sequencer is built with it.
        if (sequencer != null) {
            sequencer.setSize(width, height);
        }
    }

    /**
     * Builds the sequencer on the surface from the clips; returns the length of the main clips in
     * microseconds.
     */
    public long initialize(Surface surface, ClipProvider source, AspectRatio mode) {
        // A null source reuses the ClipProvider given earlier.
        if (source != null) {
            inputCreator = source;
        }
        if (sequencer != null) {
            sequencer.stop();
        }
        // Uses the stored output size, so setOutputSize should come first.
        sequencer = new VideoSequencer(surface, outputWidth, outputHeight, 0);
        long startUs = 0;
        endUs = 0;
        if (inputCreator != null) {
            List<VideoSegment> primary = inputCreator.getPrimaryClips();
            sequencer.prepareSegments(primary);
            // With no main clips, start and end stay 0 and the result is 0, but the secondary
            // clips are still added.
            if (!primary.isEmpty()) {
                startUs = sequencer.getStartTimeUs();
                endUs = sequencer.getEndTimeUs();
            }
            sequencer.addSegments(inputCreator.getSecondaryClips());
        }
        state = PlayerState.INITIALIZED;
        // Example: with start 2,000,000 and end 12,000,000, the result is 10,000,000.
        return endUs - startUs;
    }

    public void prepare() {
        state = PlayerState.PREPARING;
        // The sequencer seeks exactly to startPosition. PREPARING is visible only during this
        // call.
        position = startPosition;
        if (sequencer != null) {
            sequencer.seek(position);
        }
        state = PlayerState.PREPARED;
        for (PlayerEngineListener l : listeners) {
            l.onPrepared();
        }
    }

    public void start() {
        // Only a start from PAUSED reports onResume. Any other state, including
        // PLAYBACK_COMPLETED, reports onStart. position is not reset, so after completion the
        // first tick completes again at once unless the caller seeks first.
        boolean resumed = state == PlayerState.PAUSED;
        state = PlayerState.STARTED;
        for (PlayerEngineListener l : listeners) {
            if (resumed) {
                l.onResume();
            } else {
                l.onStart();
            }
        }
        // Removing first keeps a single tick loop running.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void pause() {
        handler.removeCallbacks(tick);
        state = PlayerState.PAUSED;
        for (PlayerEngineListener l : listeners) {
            l.onPause();
        }
    }

    public void stop() {
        // Unlike pause, this tells the listeners nothing.
        handler.removeCallbacks(tick);
        state = PlayerState.STOPPED;
    }

    /**
     * At the end the listeners are told of a pause: the screen shows Play and its sound stops.
     */
    public void onPlaybackCompleted() {
        handler.removeCallbacks(tick);
        // A state distinct from PAUSED, so the next start reports onStart.
        state = PlayerState.PLAYBACK_COMPLETED;
        for (PlayerEngineListener l : listeners) {
            l.onPause();
        }
    }

    public void startSeek() {
        seeking = true;
    }

    public void finishSeek() {
        seeking = false;
    }

    /**
     * Moves to positionUs and draws it; the callback, when given, is told the seek is done.
     */
    public void seekTo(long positionUs, boolean exact, PlayerEngineListener.SeekCallback callback,
                       boolean notify) {
        // Set at once, so the next tick continues from the new position.
        position = positionUs;
        if (sequencer != null) {
            // exact uses sequencer.seek, as prepare does; otherwise the frame at the position is
            // only rendered.
            if (exact) {
                sequencer.seek(positionUs);
            } else {
                sequencer.renderAt(positionUs);
            }
        }
        // With notify false, the listeners hear nothing about the seek.
        if (notify) {
            for (PlayerEngineListener l : listeners) {
                l.onProgress(positionUs);
            }
        }
        if (callback != null) {
            callback.onSeekDone();
        }
    }

    public long getCurrentPosition() {
        return position;
    }

    public void setEffect(EffectRecord<NamedInputSource> effect) {
        if (sequencer != null) {
            sequencer.addEffect(effect);
        }
    }

    public void setSampleAt(VideoSegment segment, long positionUs) {
        if (sequencer != null) {
            sequencer.addVideoSegment(segment, positionUs);
        }
    }

    public void release() {
        handler.removeCallbacks(tick);
        // After this, sequencer calls are ignored until initialize builds a new sequencer.
        if (sequencer != null) {
            sequencer.stop();
            sequencer = null;
        }
        state = PlayerState.END;
    }

    public void reset() {
        // The sequencer is released first, so reset leaves nothing to render until initialize.
        release();
        position = startPosition;
        state = PlayerState.IDLE;
        for (PlayerEngineListener l : listeners) {
            l.onReset();
        }
    }

    private void renderAt(long positionUs) {
        if (sequencer != null) {
            sequencer.renderAt(positionUs);
        }
    }
}
