package jp.co.draratro.mc.musicpro.audio.local.pitch;

/**
 * pitch target class.
 *
 */
public enum PitchTarget {
    /** player */
    PLAYER,
    /** export */
    EXPORT,
}
