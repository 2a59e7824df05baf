/*
 * Empty final class with no members; it only declares the type.
 */
package jp.co.draratro.mc.musicpro.controller.play;

public final class Placeholder {
}
