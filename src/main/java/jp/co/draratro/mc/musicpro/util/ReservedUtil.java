/*
 * Declares an empty final class with no members.
 */
package jp.co.draratro.mc.musicpro.util;

public final class ReservedUtil {
}
