/*
 * Streams a playable item's audio into an AudioTrack through a producer and consumer pair. A
 * reader thread loads blocks of 32 position units from the item and puts them into a one-slot
 * blocking queue. A handler thread takes each block and writes its float samples to the track
 * wrapper. While the track is priming, the reader posts the write messages itself. After that, the
 * wrapper's periodic position notifications post them, report the position, and detect the end
 * using a small threshold plus delayed check-over messages. setPlayItem must come before playback,
 * and seekTo, pause and stop each reset the shared queue, counters and positions.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import playback.AudioFlags;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.audio.local.comp.CompUsage;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerManager;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerUsage;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchTarget;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Process-wide player reached through getInstance(); the private constructor builds the wrapper,
 * cache manager and handler thread that every later playback reuses. The reader thread, the
 * handler thread and whichever thread calls the wrapper's position listener all share the state,
 * queue, counters and flags, which are volatile or atomic.
 */
public final class AudioTrackPlayer2 implements PlaybackDevice {
    /* Constants */

    /**
     * Message type for writing new audio data.
     */
    private static final int MSG_WRITE_DATA = 1;

    /**
     * Message type for checking playback position.
     */
    private static final int MSG_PLAYPOSITION_CHECKOVER = 2;

    /**
     * Maximum number of pending write operations.
     */
    private static final int MAX_PENDING_WRITES = 10;

    /**
     * Threshold of position variation.
     */
    private static final int OVER_THRESHOLD = 5;

    /**
     * Checking time for playback end position.
     */
    private static final int CHECK_OVER_MARGIN = 60;

    /**
     * Single instance of the audio track player.
     */
    private static volatile AudioTrackPlayer2 instance;

    /**
     * Class TAG to use in debug logs.
     */
    private static String TAG = "h";


    /**
     * Identity of the current reader; runReadLoop exits as soon as this field no longer refers to
     * the thread running it, so nulling or replacing it ends the old loop.
     */
    private PlaybackThread readThread;

    /**
     * Created with capacity 1 in the constructor, so the reader can hold at most one finished
     * block ahead of the handler and blocks in put() until the handler takes it.
     */
    private volatile LinkedBlockingQueue<TrackBuffer.BufferSlot> cacheQueue;

    /**
     * The handler drops every message unless this is PLAYING, and the reader loads data only in
     * READY or PLAYING.
     */
    private volatile TrackState playerState;

    /**
     * Position at which the current playback segment began; getCurrentPosition adds the track's
     * converted head position to it, and stop resets it to 0.
     */
    private long basePosition;

    /**
     * Next position the reader will load; it advances by 32 only when a block was queued, and
     * compareAndSet against it detects a seek or stop made during a read.
     */
    private AtomicLong readPosition = new AtomicLong(0L);

    /**
     * Write messages posted by periodic notifications and not yet handled; notifications stop
     * posting at MAX_PENDING_WRITES (10), and each handled write message lowers it without going
     * below zero.
     */
    private volatile AtomicInteger pendingWrites;

    /**
     * Runs on handlerThread; every write to the track wrapper happens on that thread.
     */
    private PlayerHandler playbackHandler;

    private AudioTrackPlayer audioTrackWrapper;

    private HandlerThread handlerThread;

    /**
     * Read buffer index.
     */
    private volatile int readIndex;

    /**
     * Exposed through getChunkCache and cleared by release; nothing else here reads it.
     */
    private AudioChunkCache chunkCache;

    /**
     * False until the track's head passes half the wrapper's minimum buffer size; startPlayback,
     * pause and stop clear it, which returns write triggering to the reader.
     */
    private volatile boolean halfPlayed;

    private long lastPosition;

    /**
     * Listener that receives end-of-item and periodic events. release() clears it, and
     * startPlayback restores it from pendingListener.
     */
    private AudioTrack.OnPlaybackPositionUpdateListener playbackListener;

    private AudioTrack.OnPlaybackPositionUpdateListener pendingListener;

    private Playable playItem;

    /**
     * Template request with block count 32; fillCache clones it for any track buffer that has no
     * source yet.
     */
    private ReadRequest playParams;

    /**
     * When true, getTotalTime returns maxEndTime instead of the item's end time.
     */
    private boolean recordParamsSet = false;

    private long maxEndTime = 0L;

    private PlaybackDevice.PlaybackListener positionCallback;

    /**
     * Supplies the reusable TrackBuffer objects that load data and the BufferSlot objects that
     * travel through the queue.
     */
    private TrackManager cacheManager;

    /**
     * Retries of the check-over poll; a notification near the end resets it to 0, and the handler
     * re-posts while it is at most 10, so 11 re-posts 30 ms apart precede the final check.
     */
    private int checkCount;


    /**
     * Order matters: the wrapper must exist before initPositionListener registers on it, and the
     * handler thread must be started before getLooper(), which waits for its looper, so that the
     * handler exists before any notification can post to it.
     */
    private AudioTrackPlayer2() {
        cacheQueue = new LinkedBlockingQueue<>(1);
        pendingWrites = new AtomicInteger(0);
        recordParamsSet = false;
        maxEndTime = 0;
        lastPosition = 0L;
        checkCount = 0;
        cacheManager = new TrackManager();
        audioTrackWrapper = new AudioTrackPlayer();
        chunkCache = new AudioChunkCache();
        handlerThread = new HandlerThread("AudioTrackThread");
        handlerThread.start();
        playbackHandler = new PlayerHandler(this, handlerThread.getLooper());
        initPositionListener();
        initPlayParams();
    }


    private void initPositionListener() {
        audioTrackWrapper.setPositionListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                // The wrapper's marker is forwarded only once the clamped position has reached the
                // total, so an early marker is ignored.
                LogUtils.debugWithTag(TAG, " onMarkerReached");
                // Forwards the marker only when the position has reached the total.
                if (getCurrentPosition() >= getTotalTime()) {
                    if (playbackListener != null) {
                        playbackListener.onMarkerReached(track);
                    }
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
                // Each notification while PLAYING does several things in order. It finishes
                // playback if the position is within OVER_THRESHOLD of the end. It detects the end
                // of priming. It posts a write if under the cap. It reports the position. Near the
                // end, it starts a delayed poll. For example, with a total of 10000 and a position
                // of 9996, 9996 + 5 >= 10000, so the end is reported and stop() runs.
                long currentPosition = getCurrentPosition();

                LogUtils.debugWithTag(TAG + "_1", " onPeriodicNotification " + playerState + " audiotrack :" + track.getPlayState() + " position:" + currentPosition + " total:" + getTotalTime());
                if (playerState == TrackState.PLAYING) {
                    if (currentPosition + OVER_THRESHOLD >= getTotalTime()) {
                        if (positionCallback != null) {
                            positionCallback.onPosition(getTotalTime());
                        }
                        if (playbackListener != null) {
                            playbackListener.onPeriodicNotification(track);
                        }
                        AudioTrackPlayer2.this.notifyMarkerReached(getTotalTime());
                        LogUtils.debugWithTag(TAG, " player player over currentPosition:" + currentPosition + " totalTime:" + playItem.getEndTime());
                        stop();
                        return;
                    }
                    // The head position and half the minimum buffer size are compared in the units
                    // the wrapper returns; once the first is larger, the reader stops posting
                    // priming writes.
                    if (!halfPlayed) {
                        if (audioTrackWrapper.getHeadPosition() > audioTrackWrapper.getMinBufferSize() / 2) {
                            halfPlayed = true;
                            LogUtils.debugWithTag("VideoEditor", " mPlayerState:" + halfPlayed);
                        }
                    }

                    // The check and the increment are separate steps; the cap only bounds how many
                    // write messages can be waiting.
                    if (pendingWrites.get() < MAX_PENDING_WRITES) {
                        pendingWrites.incrementAndGet();
                        playbackHandler.obtainMessage(MSG_WRITE_DATA, track).sendToTarget();
                    }
                    LogUtils.debugWithTag(TAG, " sendMessage " + Thread.currentThread().getName());

                    if (positionCallback != null) {
                        LogUtils.debugWithTag(TAG, " onPeriodicNotification currentPosition:" + currentPosition + " state:" + playerState);
                        positionCallback.onPosition(currentPosition);
                        if (playbackListener != null) {
                            playbackListener.onPeriodicNotification(track);
                        }
                    }
                    // Within CHECK_OVER_MARGIN (60) of the end, the handler is asked to poll the
                    // position in 30 ms. For example, with a total of 10000, any position from
                    // 9940 up starts a poll chain, and each such notification resets checkCount
                    // and starts another chain.
                    if ((currentPosition >= getTotalTime() - CHECK_OVER_MARGIN)) {
                        LogUtils.debugWithTag(TAG, " MSG_PLAYPOSITION_CHECKOVER currentPosition:" + currentPosition + " state:" + playerState);
                        checkCount = 0;
                        Message message = playbackHandler.obtainMessage(MSG_PLAYPOSITION_CHECKOVER, track);
                        playbackHandler.sendMessageDelayed(message, 30);
                    }
                }
            }
        });
    }

    public AudioChunkCache getChunkCache() {
        return chunkCache;
    }

    /**
     * Clears the shared playback flags and the player's reverb and pitch buffers; stop calls it
     * last, once the track is stopped.
     */
    private void resetEffects() {
        AudioFlags.started = false;
        AudioFlags.framePlayedCount = 0;
        AudioFlags.frameTimestamp = 0L;
        ReverbManager.getInstance().clearBuffer(ReverbMode.PLAYER);
        PitchManager.getInstance().clearAllBuffers(PitchTarget.PLAYER);
        LogUtils.debugWithTag("pitch", "clearBuffer");
    }


    /**
     * For project items, clears the selected flag on every take of every track; other playable
     * types are left alone.
     */
    private void resetTrackFlags() {
        if (playItem instanceof ProjectPlayItem) {
            Scene project = ((ProjectPlayItem) playItem).getProject();
            for (Project track : project.getTracks()) {
                for (MediaItem mediaItem : track.getTakes()) {
                    if (mediaItem.isSelected()) {
                        mediaItem.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Returns the singleton instance of the audio track player.
     *
     * @return The singleton instance.
     */
    public static AudioTrackPlayer2 getInstance() {
        // Double-checked locking on the volatile field, so only one instance and one handler
        // thread are ever created, even under concurrent first calls.
        if (instance == null) {
            synchronized (AudioTrackPlayer2.class) {
                if (instance == null) {
                    instance = new AudioTrackPlayer2();
                }
            }
        }
        return instance;
    }

    /**
     * Block count 32 matches the fixed 32-unit step in fillCache.
     */
    private void initPlayParams() {
        playerState = TrackState.UNINIT;
        playParams = new ReadRequest();
        playParams.setBlockCount(32);
    }

    /**
     * Any previous reader is interrupted before its field is replaced, so the old loop also exits
     * at its identity check. The new reader runs at NORM_PRIORITY + 4, that is 9.
     */
    private void startReadThread() {
        readIndex = 0;
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        readThread = new PlaybackThread(this::runReadLoop, "PlayerRead");
        readThread.setPriority(Thread.NORM_PRIORITY + 4);
        readThread.start();
    }

    /**
     * The readThread field is re-read on every pass. stopReadThread() sets it to null and
     * startReadThread() replaces it; either ends this loop.
     */
    private void runReadLoop() {
        LogUtils.debugWithTag("VideoEditor", " AsyncThread:" + Thread.currentThread().getId());
        // Marks the reader as running. stop() later sets this to STOP through setReadThreadState,
        // which the second check below detects.
        readThread.state = PlaybackThread.PlaybackState.RUNNING;
        while (true) {
            if (readThread != Thread.currentThread()) {
                LogUtils.debugWithTag("VideoEditor", " readThread is null or replaced");
                break;
            }
            if (readThread.state == PlaybackThread.PlaybackState.STOP && !readThread.isInterrupted()) {
                LogUtils.debugWithTag("VideoEditor", " stopReadThread playerState:" + halfPlayed);
                stopReadThread();
                break;
            }
            // Ends the reader once every position up to the total has been read and the handler
            // has taken the last queued block.
            if (readPosition.get() >= getTotalTime() && cacheQueue.size() == 0) {
                LogUtils.debugWithTag("VideoEditor", " stopReadThread currentPosition:" + readPosition.get() + " totalTime:" + getTotalTime());
                stopReadThread();
                break;
            }
            if (playerState == TrackState.STOP) {
                LogUtils.debugWithTag("VideoEditor", " stop");
                stopReadThread();
                break;
            }
            // In other states, such as INITING between beginInit and startPlayback setting
            // PLAYING, the loop passes again at once without sleeping or reading.
            if (!(playerState == TrackState.READY || playerState == TrackState.PLAYING)) {
                continue;
            }
            System.currentTimeMillis();
            // Until the head passes half the minimum buffer, the reader posts write messages
            // itself to prime the track. After that, writes are driven by periodic notifications
            // (and the handler's retry while the queue is empty).
            if (!halfPlayed) {
                if (cacheQueue.size() > 0) {
                    LogUtils.debugWithTag("VideoEditor", " send init data message " + cacheQueue.size());
                    playbackHandler.sendMessage(playbackHandler.obtainMessage(MSG_WRITE_DATA, null));
                }
            }
            fillCache();
            // Counts loop passes, including passes whose load failed; fillCache stamps it on the
            // track buffer.
            readIndex++;
        }
    }






    /**
     * With no item this is 0, which makes the reader exit on its first pass. With record
     * parameters set, the item's end time is replaced by maxEndTime.
     */
    public long getTotalTime() {
        if (playItem == null) {
            return 0L;
        }

        final long endTime = playItem.getEndTime();

            if (recordParamsSet) {
                return maxEndTime;
            }

        return endTime;
    }

    @Override
    public boolean isPlaying() {
        // Judged only from the wrapper, not from playerState, so it can be false while playerState
        // is PLAYING.
        return audioTrackWrapper.isEnabled() && audioTrackWrapper.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }


    @Override
    public long getBufferedPosition() {
        return 0;
    }

    @Override
    public AudioTimestamp getTimestamp() {
        return audioTrackWrapper.getTimestamp();
    }

    @Override
    public long getBasePosition() {
        return basePosition;
    }

    @Override
    public void seekTo(long position) {
        // Every seek drops the queued block and the pending-write count, and moves both base and
        // read positions. The track itself is touched only while the player is active.
        this.basePosition = position;
        readPosition.set(position);
        cacheQueue.clear();
        pendingWrites.set(0);
        // When the player is idle, nothing restarts; a seek past the end, excluding position 0,
        // only reports the end.
        if (playerState == TrackState.UNINIT || playerState == TrackState.STOP) {
            if (position > 0 && position >= getTotalTime()) {
                notifyMarkerReached(position);
            }
        } else {
            LogUtils.debugWithTag(TAG + "_1", " setCurrentPosition:" + basePosition + " position:" + getTotalTime() + " playerState:" + playerState);
            // The state is PAUSE during pause/flush/play so the handler ignores write messages;
            // flush discards audio already handed to the track. The state found is then restored,
            // so a seek from pause() leaves the player paused.
            if (audioTrackWrapper.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                TrackState state = playerState;
                playerState = TrackState.PAUSE;
                audioTrackWrapper.pause();
                audioTrackWrapper.flush();
                audioTrackWrapper.play();
                playerState = state;
            } else {
                // The track is not playing but the player is active, so a seek at or past the end
                // reports it and stops rather than waiting for notifications that cannot come.
                if (position >= getTotalTime()) {
                    LogUtils.debugWithTag(TAG + "_1", " drag seekbar position stop");
                    notifyMarkerReached(position);
                    stop();
                }
            }
        }
    }

    @Override
    public void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener callback) {
        this.playbackListener = callback;
        pendingListener = callback;
    }

    @Override
    public int getSampleRate() {
        return audioTrackWrapper.getSampleRate();
    }

    /**
     * Acts only while PLAYING. It captures the current position as the base position before the
     * track is flushed and the reader is stopped.
     */
    @Override
    public void pause() {
        LogUtils.debugWithTag("VideoEditor", " playerController pause " + playerState);
        halfPlayed = false;
        // The three conditions together reduce to playerState being PLAYING.
        if (playerState != TrackState.UNINIT && playerState == TrackState.PLAYING
            && playerState != TrackState.PAUSE) {
            playerState = TrackState.PAUSE;
            // playerState is already PAUSE, so seekTo takes its active branch, records the current
            // position as the new base, and leaves the player paused.
            seekTo(getCurrentPosition());
            if (audioTrackWrapper.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrackWrapper.pause();
                audioTrackWrapper.flush();
            }
            cacheQueue.clear();
            pendingWrites.set(0);
            // Clearing the queue first and then interrupting frees a reader blocked in put(); its
            // later compareAndSet fails because seekTo moved readPosition.
            stopReadThread();
            if (positionCallback != null) {
                positionCallback.onPlayingChanged(false);
            }
        }
    }

    /**
     * In READY or PAUSE, playback restarts with the base position taken from
     * getLatestTrackIndex(). STOP and UNINIT are ignored.
     */
    @Override
    public void prepare(boolean force) {
        LogUtils.debugWithTag("player", "prepare force " + force);
        if (playerState == TrackState.READY) {
            // The restart position comes from ProjectManager's latest track index, not from the
            // base position saved by pause.
            basePosition = ProjectManager.getInstanceForContext(MusicProApp.getInstance()).getLatestTrackIndex();
            startPlayback();
        } else if (playerState == TrackState.STOP
            || playerState == TrackState.UNINIT) {
        } else if (playerState == TrackState.PAUSE) {
            basePosition = ProjectManager.getInstanceForContext(MusicProApp.getInstance()).getLatestTrackIndex();
            startPlayback();
        }
    }

    @Deprecated
    @Override
    public void setVolume(float volume) {
        LogUtils.debugWithTag("export", "setMasterGain");
        if (audioTrackWrapper.isEnabled()) {
            LogUtils.debugWithTag("export", "setMasterGain:" + volume);
        }
    }

    @Override
    public void setCallback(PlaybackListener callback) {
        positionCallback = callback;
    }


    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Equalizer, compressor, pitch and reverb settings are reapplied on every call, before the
        // state is examined.
        applyEffects();
        LogUtils.debugWithTag("VideoEditor", " playerController playWhenReady");
        LogUtils.debugWithTag("VideoEditor", "playWhenReady play " + playWhenReady + " status:" + this.playerState + " " + this.getCurrentPosition());
        // In PLAYING, if the track is not playing, playback restarts. If it is playing, playback
        // restarts only when the reader has been stopped; otherwise the call does nothing.
        if (playerState == TrackState.PLAYING) {
            LogUtils.debugWithTag("player", "playing but audiotrackplayer is not play");

            if (audioTrackWrapper.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Restart only when the read thread has been stopped.
                if(readThread != null && readThread.state == PlaybackThread.PlaybackState.STOP) {
                    startPlayback();
                    return;
                }
                return;
            }

            startPlayback();
        } else if (playerState == TrackState.PAUSE || playerState == TrackState.READY) {
            LogUtils.debugWithTag("VideoEditor", "play mPlayerState :" + halfPlayed);
            startPlayback();
        } else if (playerState == TrackState.STOP
            || playerState == TrackState.UNINIT) {
            LogUtils.debugWithTag("player", "playerWhenReady");
            // A start at or past the end does not play. It reports the end, stops, and pushes the
            // base position plus a null-track notification so listeners see the final position.
            if (this.basePosition >= getTotalTime()) {
                LogUtils.debugWithTag(TAG + "_1", " drag seekbar position stop");
                notifyMarkerReached(this.basePosition);
                stop();
                if (positionCallback != null) {
                    positionCallback.onPosition(this.basePosition);
                }
                if (playbackListener != null) {
                    playbackListener.onPeriodicNotification(null);
                }
                return;
            }
            // A wrapper left uninitialized, for example by stop releasing it, is reset before
            // play.
            if (audioTrackWrapper != null && audioTrackWrapper.isUninitialized()) {
                LogUtils.debugWithTag(TAG, " reInitPlayer");
                audioTrackWrapper.reset();
            }
            startPlayback();
        }
    }

    @Override
    public long getCurrentPosition() {
        // The head position times 8 is converted by AudioDataUtils.toBlockCount and added to the
        // base. The result is capped at the total: for example, a base of 1000 plus 250 converted
        // gives 1250, but 1200 if the total is 1200.
        long result = basePosition + AudioDataUtils.toBlockCount(audioTrackWrapper.getHeadPosition() * 8);
        return (result > getTotalTime() ? getTotalTime() : result);
    }

    /**
     * Reports the end straight to the listener with a null track, without the position check that
     * the wrapper's own marker callback applies.
     */
    private void notifyMarkerReached(final long position) {
        if (playbackListener != null) {
            playbackListener.onMarkerReached(null);
        }
    }

    /**
     * Order: the listener is restored, priming is re-armed, selections are cleared, and the reader
     * is started in INITING. Only then is the state set to PLAYING, which releases the reader's
     * wait, and the track is played. readPosition is not reset, so reading resumes from the last
     * seek or from 0 after stop.
     */
    private void startPlayback() {
        LogUtils.debugWithTag(TAG, "play");
        if (playbackListener == null) {
            playbackListener = pendingListener;
        }
        halfPlayed = false;

        resetTrackFlags();

        beginInit();
        playerState = TrackState.PLAYING;
        audioTrackWrapper.play();
        if (positionCallback != null) {
            positionCallback.onPlayingChanged(true);
        }
    }



    /**
     * Reads the next block of audio data into the cache queue.
     */
    private void fillCache() {
        long position = readPosition.get();
        if (position < getTotalTime()) {
            long startTime = System.currentTimeMillis();
            TrackBuffer track = cacheManager.acquireTrack();
            // A reused track buffer keeps its cloned request, and only its position is updated for
            // this read.
            if (track.getSource() == null) {
                ReadRequest param = playParams.clone();
                param.setPosition(position);
                track.setSource(param);
            } else {
                track.getSource().setPosition(position);
            }
            LogUtils.debugWithTag(TAG, " write start index:" + readIndex + " position:" + position + " mQueue :" + cacheQueue.size());
            track.setIndex(readIndex);
            LogUtils.debugWithTag(TAG, " read data setIndex:" + readIndex);
            track.setReader(playItem);
            track.setEndTime(getTotalTime());
            TrackBuffer cache = track.load();
            LogUtils.debugWithTag(TAG, " read data cache return:" + (System.currentTimeMillis() - startTime) + " cache " + cache);
            // A null or empty load queues nothing and leaves readPosition unchanged, so the next
            // pass retries the same position.
            if (cache != null && cache.getSamples() != null && cache.getSamples().length > 0) {
                TrackBuffer.BufferSlot slot = cacheManager.acquireBuffer();
                slot.setStart(cache.getIndex());
                // The slot's array is reallocated only when its length differs from the loaded
                // block, so equal-sized blocks reuse it.
                if (slot.getSamples() == null || slot.getSamples().length != cache.getSamples().length) {
                    slot.setSamples(new float[cache.getSamples().length]);
                }
                // The samples are copied so that the loaded buffer can be marked free below while
                // the slot waits in the queue for the handler.
                System.arraycopy(cache.getSamples(), 0, slot.getSamples(), 0, cache.getSamples().length);
                try {
                    LogUtils.debugWithTag(TAG, " mCacheQueue put start " + (System.currentTimeMillis() - startTime));
                    // Blocks while the single queue slot is occupied. An interrupt from
                    // stopReadThread() drops the block and leaves the position where it was.
                    cacheQueue.put(slot);
                    // Advances by 32, the same value as the block count set in initPlayParams.
                    // This holds only for a queued non-empty block, so a failed load is retried
                    // at the same position on the next loop. A seek or pause since the read has
                    // set a new position: the block read for the old one is taken out again.
                    if (!readPosition.compareAndSet(position, position + 32L)) {
                        cacheQueue.remove(slot);
                    }
                } catch (InterruptedException e) {
                    LogUtils.debugWithTag(TAG, " mCacheQueue exception " + e.getMessage());
                }
                LogUtils.debugWithTag(TAG, " mCacheQueue put over " + (System.currentTimeMillis() - startTime));
                // The loaded buffer is released whether the put succeeded, was undone, or was
                // interrupted.
                cache.setInUse(false);
                LogUtils.debugWithTag(TAG, " read mCurrentReadPosition = " + readPosition + " index:" + readIndex + " datasize:" + slot.getSamples().length);
            } else {
                LogUtils.debugWithTag(TAG, " cache or data is null");
            }
        }
    }

    /**
     * Applies only to project items. The reverb player parameters are updated from getFadeIn when
     * getFadeOut is 1. The player's equalizer, compressor and pitch channels are reset and
     * cleared, then each track is enabled with its own parameters. Pitch parameters are set only
     * for vocal tracks.
     */
    private void applyEffects() {
        if (playItem instanceof ProjectPlayItem) {
            Scene project = ((ProjectPlayItem) playItem).getProject();
            if (project.getFadeOut() == 1) {
                ReverbManager.getInstance().updatePlayerParams(project.getFadeIn());
            }
            EqualizerManager equalizerManager = EqualizerManager.getInstance();
            CompManager compManager = CompManager.getInstance();
            PitchManager pitchManager = PitchManager.getInstance();
            equalizerManager.resetChannels(EqualizerUsage.PLAYER);
            equalizerManager.clearBuffers(EqualizerUsage.PLAYER);
            compManager.resetChannels(CompUsage.PLAYER);
            compManager.clearBuffers(CompUsage.PLAYER);
            pitchManager.resetTrackIds(PitchTarget.PLAYER);
            pitchManager.clearAllBuffers(PitchTarget.PLAYER);
            pitchManager.enableTarget(PitchTarget.PLAYER);
            AudioFlags.framePlayedCount = 0;
            for (Project track : project.getTracks()) {
                equalizerManager.toggleChannel(EqualizerUsage.PLAYER, track.getId(), true);
                equalizerManager.updateParams(track.getId(), track.getNoteCount());
                compManager.toggleChannel(CompUsage.PLAYER, track.getId(), true);
                compManager.updateParams(track.getId(), track.getEndPosition(), 0.0F, 0.0F);
                pitchManager.assignTrack(PitchTarget.PLAYER, track.getId(), true, track.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId());
                if (track.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId()) {
                    pitchManager.updatePitchParams(track.getId(), project.getOutputBus(),
                        project.getInputBus(), project.getRatio(),
                        track.getPan(), track.getGain(), PitchTarget.PLAYER);
                }
            }
        }
    }

    @Override
    public void release() {
        // The listener is cleared before stop, so no marker or periodic events reach it until
        // startPlayback restores it from pendingListener.
        playbackListener = null;
        stop();
        if (chunkCache != null) {
            chunkCache.clear();
        }
    }

    /**
     * Only flags the reader; the loop itself notices STOP on its next pass and stops itself.
     */
    private void setReadThreadState(PlaybackThread.PlaybackState state) {
        if (readThread != null && readThread.state != state)
            readThread.state = state;
    }

    /**
     * Must be called before playback: getTotalTime, fillCache, resetTrackFlags and applyEffects
     * all read this item.
     */
    public void setPlayItem(Playable item) {
        this.playItem = item;
    }

    /**
     * INITING keeps the new reader waiting until startPlayback sets PLAYING right after this
     * returns.
     */
    private void beginInit() {
        playerState = TrackState.INITING;
        startReadThread();
    }

    /**
     * Also called by the reader on itself when it finishes; nulling the field makes any remaining
     * loop pass exit at the identity check.
     */
    private void stopReadThread() {
        if (readThread != null && !readThread.isInterrupted()) {
            readThread.interrupt();
            readThread = null;
        }
    }

    @Override
    public void stop() {
        LogUtils.debugWithTag(TAG, " stop");
        readPosition.set(0L);
        cacheQueue.clear();
        pendingWrites.set(0);

        LogUtils.debugWithTag("player", "stop thread:" + Thread.currentThread().getName());
        if (playerState == TrackState.UNINIT || playerState == TrackState.INITING) {
            if (positionCallback != null) {
                positionCallback.onPlayingChanged(false);
            }
            halfPlayed = false;
            basePosition = 0;
            return;
        }
        if (playerState == TrackState.STOP) {
            if (positionCallback != null) {
                positionCallback.onPlayingChanged(false);
            }
            halfPlayed = false;
            basePosition = 0;
            return;
        }
        playerState = TrackState.STOP;
        setReadThreadState(PlaybackThread.PlaybackState.STOP);
        if (audioTrackWrapper != null && audioTrackWrapper.isEnabled() && audioTrackWrapper.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrackWrapper.stop();
            audioTrackWrapper.release();
        }
        basePosition = 0;
        if (positionCallback != null) {
            positionCallback.onPlayingChanged(false);
        }
        halfPlayed = false;
        resetEffects();
    }



    /**
     * Once enabled, further enabling calls are ignored. A disabling call always applies and still
     * recomputes maxEndTime. With ignoreStart the end is the ten-minute constant alone; otherwise
     * it is that constant plus startTime.
     */
    public void setVideoRecordParams(boolean enabled, long startTime, boolean ignoreStart) {
        if (recordParamsSet && enabled) {
            LogUtils.info("setVideoRecordPlayItemParams: been set already ");
            return;
        }
        recordParamsSet = enabled;

        if (ignoreStart) {
            {
                this.maxEndTime = CommonDialogs.TEN_MINUTES_MILLIS;
            }
        } else {
            {
                this.maxEndTime = CommonDialogs.TEN_MINUTES_MILLIS + startTime;
            }
        }
        LogUtils.debug("setVideoRecordPlayItemParams: " + enabled + "  mMaxEndTime: " + maxEndTime);
    }

    /**
     * Holds the player weakly and runs on the player's handler thread; it handles the write and
     * end-check messages.
     */
    static class PlayerHandler extends Handler {
        WeakReference<AudioTrackPlayer2> ownerRef;
        long lastMessageTime = 0L;

        public PlayerHandler(AudioTrackPlayer2 player, Looper looper) {
            super(looper);
            ownerRef = new WeakReference<>(player);
        }

        /**
         * take() is reached only after a size check, so the handler thread does not block on an
         * empty queue; while the reader runs, an empty queue is checked again 10 ms later. A slot
         * with null samples stops playback.
         */
        private void writeNextChunk() throws InterruptedException {
            AudioTrackPlayer2 owner = ownerRef.get();

            if (owner.cacheQueue.size() > 0) {
                TrackBuffer.BufferSlot slot = owner.cacheQueue.take();

                if (slot != null) {
                    float[] bytes = slot.getSamples();

                    if (bytes == null) {
                        LogUtils.errorWithTag(TAG, " bytes is null audiotrack stop");
                        owner.stop();
                        return;
                    }


                    LogUtils.debugWithTag(TAG, " audiotrack write:" + slot.getStart() + " header:" + AudioTrackPlayer2.getInstance().audioTrackWrapper.getHeadPosition());
                    // The slot is marked free only after its samples have been handed to the
                    // track, so the cache manager can reuse it.
                    int result = owner.audioTrackWrapper.writeFloats(bytes, 0, bytes.length);
                    slot.setInUse(false);


                    LogUtils.debugWithTag(TAG, "read mQueue.size runtime:" + (System.currentTimeMillis() - lastMessageTime) + " bytes length:" + bytes.length + " result " + result);
                } else {
                    LogUtils.debugWithTag(TAG, " is not data");
                }
            } else if (owner.readThread != null && !hasMessages(MSG_WRITE_DATA)) {
                // The reader is late with the next block. Asks again shortly: once the track has
                // played all it was given it reports no position, so no other write would come.
                sendEmptyMessageDelayed(MSG_WRITE_DATA, 10);
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            LogUtils.debugWithTag("VideoEditor", " sendMessage handle " + Thread.currentThread().getName() + " cache size:" + AudioTrackPlayer2.getInstance().cacheQueue.size());
            long currentPosition = 0L;
            // Every message type is dropped unless the player is PLAYING; this is how seekTo and
            // pause mute writes.
            if (AudioTrackPlayer2.getInstance().playerState != TrackState.PLAYING) return;
            switch (msg.what) {
                case MSG_WRITE_DATA:
                    try {
                        if (ownerRef.get().pendingWrites.get() > 0) {
                            ownerRef.get().pendingWrites.decrementAndGet();
                        }
                        writeNextChunk();
                    } catch (InterruptedException e) {
                        // An interrupt during take() is rethrown unchecked on the handler thread.
                        RuntimeException ex = new RuntimeException(e);
                        throw ex;
                    }
                    break;
                // Polls the position every 30 ms near the end. For example, with a total of 10000,
                // position 9996 finishes at once. Position 9990 re-posts, since 9995 < 10000.
                // After 11 re-posts, a position still at or above 9940 finishes anyway.
                case MSG_PLAYPOSITION_CHECKOVER:
                    currentPosition = ownerRef.get().getCurrentPosition();
                    if (ownerRef.get().playerState == TrackState.PLAYING) {
                        if (currentPosition + OVER_THRESHOLD >= ownerRef.get().getTotalTime()) {
                            if (ownerRef.get().positionCallback != null) {
                                ownerRef.get().positionCallback.onPosition(ownerRef.get().getTotalTime());
                            }
                            if (ownerRef.get().playbackListener != null) {
                                ownerRef.get().playbackListener.onPeriodicNotification((AudioTrack) msg.obj);
                            }
                            ownerRef.get().notifyMarkerReached(ownerRef.get().getTotalTime());
                            LogUtils.debugWithTag(TAG, " player player over currentPosition:" + currentPosition + " totalTime:" + ownerRef.get().playItem.getEndTime());
                            ownerRef.get().stop();
                            return;
                        } else {
                            LogUtils.debugWithTag(TAG, " currentPosition:" + currentPosition + ownerRef.get().lastPosition);
                            if (ownerRef.get().checkCount <= 10) {
                                ownerRef.get().checkCount = ownerRef.get().checkCount + 1;
                                Message message = ownerRef.get().playbackHandler.obtainMessage(MSG_PLAYPOSITION_CHECKOVER, msg.obj);
                                ownerRef.get().playbackHandler.sendMessageDelayed(message, 30);
                            } else {
                                if (currentPosition >= ownerRef.get().getTotalTime() - CHECK_OVER_MARGIN) {
                                    ownerRef.get().notifyMarkerReached(ownerRef.get().getTotalTime());
                                    LogUtils.debugWithTag(TAG, " player player over currentPosition:" + currentPosition + " totalTime:" + ownerRef.get().playItem.getEndTime());
                                    ownerRef.get().stop();
                                }
                            }
                            // Stores the total rather than the position; the field is only read
                            // back for logging.
                            ownerRef.get().lastPosition = ownerRef.get().getTotalTime();
                        }
                    }
                    break;
                default:
                    break;
            }

            lastMessageTime = System.currentTimeMillis();
        }
    }
}
