/*
 * Declares an empty final class with no members or behavior.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

public final class PlaceholderThree {}
