/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

public final class SequencerStubC {
}
