package jp.co.draratro.mc.musicpro.audio.local.oboe;

/**
 * This is an oboe system defaults.
 *
 */
public final class OboeDefaults {
}
