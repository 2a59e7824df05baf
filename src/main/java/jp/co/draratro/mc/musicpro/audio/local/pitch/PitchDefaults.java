package jp.co.draratro.mc.musicpro.audio.local.pitch;

/**
 * pitch defaults.
 *
 */
public final class PitchDefaults {
}
