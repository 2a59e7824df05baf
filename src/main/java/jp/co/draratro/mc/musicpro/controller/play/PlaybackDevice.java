package jp.co.draratro.mc.musicpro.controller.play;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

/**
 * Output device driven by the player. PlaybackListener reports play-state changes and positions in
 * milliseconds.
 */
public interface PlaybackDevice {

    // Callbacks
    interface PlaybackListener {
        void onPlayingChanged(boolean isPlaying);

        void onPosition(long positionMs);
    }

    // Core Controls
    void pause();

    void stop();

    void release();

    boolean isPlaying();

    // Progress
    long getBasePosition();
    long getCurrentPosition();

    long getBufferedPosition();

    int getSampleRate();
    AudioTimestamp getTimestamp();

    // Seek / Prepare
    void seekTo(long position);
    void prepare(boolean force);

    // Volume / Start
    void setVolume(float normalizedVolume);
    void setPlayWhenReady(boolean playWhenReady);

    // Listeners
    void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener listener);
    void setCallback(PlaybackListener callback);
}
