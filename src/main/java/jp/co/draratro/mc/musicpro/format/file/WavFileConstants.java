/*
 * Declares an empty final class with no members in this package.
 */
package jp.co.draratro.mc.musicpro.format.file;

public final class WavFileConstants {
}
