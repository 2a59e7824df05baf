/*
 * Declares an empty final constants class with no members.
 */
package jp.co.draratro.mc.musicpro.base;

public final class BaseConstants {
}
