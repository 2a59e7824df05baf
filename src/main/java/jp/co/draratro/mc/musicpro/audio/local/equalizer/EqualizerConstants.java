/*
 * Declares a final class in the equalizer package that has no fields, constants or methods.
 */
package jp.co.draratro.mc.musicpro.audio.local.equalizer;

public final class EqualizerConstants {
}
