/*
 * Declares an empty final class with no members in the waveform package.
 */
package jp.co.draratro.mc.musicpro.ui.waveform;

public final class WaveformUtils {
}
