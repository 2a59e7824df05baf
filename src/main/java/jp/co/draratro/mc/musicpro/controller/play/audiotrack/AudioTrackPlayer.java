/*
 * Wraps one Android AudioTrack set up for float PCM media playback at 48000 Hz in streaming,
 * low-latency mode, with a buffer of the minimum size reported for stereo float output. Most
 * writes and position queries act only while the track is playing and otherwise return -1 or 0, so
 * play must come before writes. play starts a paused or stopped track, records a starting
 * timestamp and installs a listener that forwards marker and periodic callbacks to the one given
 * through setPositionListener. The enabled flag is set on construction and reset and cleared by
 * stop and release, and reset discards the track and builds a new one.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;

import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class AudioTrackPlayer implements AudioPlayer {
    private static final String TAG = "b";
    private static final int SAMPLE_RATE = 48000;
    private AudioTrack audioTrack;

    private AudioTimestamp timestamp;
    private AudioTrack.OnPlaybackPositionUpdateListener positionListener;
    private int pendingFrames;
    private int minBufferSize;
    private boolean enabled;

    public AudioTrackPlayer() {
        initTrack();
        enabled = true;
    }

    /**
     * Returns -1 when the system gives no AudioManager; initTrack passes the result as the track's
     * session id.
     */
    public static int generateAudioSessionId() {
        AudioManager audioManager =
                (AudioManager) AppUtils.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager == null ? -1 : audioManager.generateAudioSessionId();
    }

    /**
     * 初始化音轨
     */
    private void initTrack() {
        // 采样率

        int sampleRate = SAMPLE_RATE;
        // Minimum buffer size in bytes for 48000 Hz stereo float output; it is kept for
        // getMinBufferSize and used as the track's buffer size.
        minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_FLOAT);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)

                .setSampleRate(sampleRate)
                .build();


        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(audioFormat)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(minBufferSize)
                .setSessionId(generateAudioSessionId())
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build();
    }

    @Override
    public void setMarkerPosition(int i) {
        if (audioTrack != null) {
            LogUtils.debug("onMarkerReached setMarkerPosition " + i + audioTrack.getPlayState());
            // The marker is in frames, and its callback reaches positionListener only once play
            // has installed the forwarding listener on the current track.
            audioTrack.setNotificationMarkerPosition(i);
        }


    }

    @Override
    public int writeFloats(float[] audioData, int offsetInFloats, int sizeInFloats) {
        // Blocks until the data is queued; returns -1 without writing unless the track is playing.
        if (audioTrack != null && getPlayState() ==
                AudioTrack.PLAYSTATE_PLAYING) {
            return audioTrack.write(audioData, offsetInFloats, sizeInFloats, AudioTrack.WRITE_BLOCKING);

        }
        return -1;
    }

    @Override
    public AudioTimestamp getTimestamp() {
        if (audioTrack != null) {
            // A new timestamp on each call; null when there is no track or AudioTrack cannot
            // supply one yet.
            AudioTimestamp audioTimestamp = new AudioTimestamp();
            if (audioTrack.getTimestamp(audioTimestamp)) {
                return audioTimestamp;
            }
        }
        return null;
    }

    @Override
    public boolean isUninitialized() {
        // False when there is no track at all.
        return audioTrack != null && audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED;
    }

    @Override
    public void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener listener) {

        // Only stored; the forwarding listener installed by play reads this field on every
        // callback, so it can be changed after play.
        positionListener = listener;
    }

    @Override
    public int writeFloatsWithMode(float[] audioData, int offsetInFloats, int sizeInFloats, int writeMode) {
        if (audioTrack != null && getPlayState() ==
                AudioTrack.PLAYSTATE_PLAYING) {
            // In non-blocking mode the returned count can be smaller than sizeInFloats.
            return audioTrack.write(audioData, offsetInFloats, sizeInFloats, writeMode);

        }
        return -1;
    }

    @Override
    public void flush() {
        if (audioTrack != null) {
            audioTrack.flush();
        }

    }

    @Override
    public boolean isEnabled() {
        if (audioTrack == null) return false;
        return enabled;
    }

    @Override
    public synchronized void pause() {
        // Only a playing track is paused; on a paused or stopped track this does nothing.
        if (audioTrack != null && audioTrack.getPlayState() ==
                AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.pause();
        }

    }

    @Override
    public int getBufferFrames() {
        if (audioTrack != null && audioTrack.getPlayState() ==
                AudioTrack.PLAYSTATE_PLAYING) {
            return audioTrack.getBufferSizeInFrames();
        }
        return 0;
    }

    @Override
    public int getPlayState() {

        if (audioTrack != null) {
            return audioTrack.getPlayState();
        }
        // -1 when there is no track, a value none of AudioTrack's PLAYSTATE constants use.
        return -1;
    }

    @Override
    public int getHeadPosition() {
        if (audioTrack != null && audioTrack.getPlayState() ==
                AudioTrack.PLAYSTATE_PLAYING) {
            return audioTrack.getPlaybackHeadPosition();
        }
        return 0;
    }

    @Override
    public synchronized void play() {
        LogUtils.debugWithTag("AudioTrack", " play state:" + audioTrack.getPlayState());
        // The track is started only from paused or stopped, so calling play on a playing track
        // keeps it running but still refreshes the timestamp and listener below.
        if (audioTrack != null && (audioTrack.getPlayState() ==
                AudioTrack.PLAYSTATE_PAUSED
                || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)) {
            LogUtils.debugWithTag(TAG, "mAudioTrack play");

            audioTrack.play();
        }

        // This timestamp replaces the previous one on every play call and is what getLastTimestamp
        // returns.
        if (audioTrack != null) {
            // Get the starting timestamp for workaround when framePosition hasn't started.
            timestamp = new AudioTimestamp();
            if (audioTrack.getTimestamp(timestamp)) {
                LogUtils.debugWithTag(TAG, "getStartAudioTimestamp success");
            } else {
                LogUtils.debugWithTag(TAG, "Can't get AudioTimestamp immediately after AudioTrack start"
                        + "/ACTIVE");
                // Fall back to the current head position and system time.
                timestamp.framePosition = audioTrack.getPlaybackHeadPosition();
                timestamp.nanoTime = System.nanoTime();
            }
            // 960 frames at 48000 Hz gives one periodic callback every 20 ms.
            audioTrack.setPositionNotificationPeriod(960);
            // Each play call installs a new forwarding listener, replacing any earlier one.
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    LogUtils.debug("AudioTrackPlayer onMarkerReadched");
                    if (AudioTrackPlayer.this.positionListener != null) {
                        AudioTrackPlayer.this.positionListener.onMarkerReached(track);
                    }
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    if (AudioTrackPlayer.this.positionListener != null) {
                        AudioTrackPlayer.this.positionListener.onPeriodicNotification(track);
                    }
                }
            });
        }
    }


    @Override
    public void reset() {
        if (audioTrack != null) {
            // The old track is released before a new one is built; the new track has no forwarding
            // listener until play is called, while positionListener and the last timestamp are
            // kept.
            audioTrack.release();
        }
        initTrack();
        enabled = true;
    }

    @Override
    public int getSampleRate() {
        if (audioTrack != null) {
            return audioTrack.getSampleRate();
        }
        return 0;
    }

    @Override
    public AudioTimestamp getLastTimestamp() {

        // Null until play has run once.
        return timestamp;
    }


    public int getMinBufferSize() {
        return minBufferSize;
    }

    @Override
    public void release() {
        // enabled is cleared before releasing, so isEnabled reports false afterwards.
        enabled = false;
        if (audioTrack != null) {
            audioTrack.release();
        }

    }


    @Override
    public synchronized void stop() {
        enabled = false;
        // Queued data is flushed and the track stopped only while playing; a paused track stays
        // paused, though enabled is cleared either way.
        if (audioTrack != null && getPlayState() ==
                AudioTrack.PLAYSTATE_PLAYING) {
            flush();
            audioTrack.stop();
        }


    }


    @Override
    public int write(byte[] data, int offset, int length) {
        if (audioTrack != null && getPlayState() ==
                AudioTrack.PLAYSTATE_PLAYING) {
            // Byte write in AudioTrack's default blocking mode; -1 unless the track is playing.
            return audioTrack.write(data, offset, length);

        }
        return -1;
    }
}
