/*
 * Declares no members; being final, it cannot be subclassed.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

public final class InputSourceConstants {
}
