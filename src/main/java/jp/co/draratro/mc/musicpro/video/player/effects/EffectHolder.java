/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.draratro.mc.musicpro.video.player.effects;

public final class EffectHolder {
}
