/*
 * Declares two contracts between the UI and a player. PlayerControls lets the UI start, pause,
 * stop, seek and prepare playback, read position and duration, and set volume, mute state and
 * studio simulator per track id. PlaybackListener reports position changes, completion and
 * play-state changes back to the UI.
 */
package jp.co.draratro.mc.musicpro.ui;

import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.data.VocalParams;

public interface PlaybackControls {

    interface PlayerControls {

        boolean isPlaying();

        PlaybackDevice getPlaybackController();

        void setTrackVolume(float volume, int trackId);

        void pause();

        void setTrackMuted(boolean muted, int trackId);

        void seekTo(int position);

        /** Starts playback from the current position (AudioActivity: the player's play-when-ready). */
        void play();

        long getPosition();

        long getDuration();

        void setStudioSimulatorId(int studioSimulatorId, int trackId);

        void prepare();

        void stop();

        void setVocalParams(VocalParams vocalParams);

        void clearEffectBuffers();
    }

    interface PlaybackListener {

        void onPositionChanged(long positionInMs);

        void onCompletion();

        void onPlayingChanged(boolean isPlaying);
    }
}
