/*
 * States reported by the playback engine; the controller gates pause, start and prepare on them.
 */
package jp.co.draratro.mc.musicpro.video.player;

/**
 * Possible states of VideoPlayerEngineWrapper.
 */
public enum PlayerState {

    IDLE,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    PLAYBACK_COMPLETED,
    ERROR,
    END
}
