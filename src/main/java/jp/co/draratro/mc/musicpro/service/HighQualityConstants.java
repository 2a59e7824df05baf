/*
 * Declares a final class with no members, so nothing can extend it.
 */
package jp.co.draratro.mc.musicpro.service;

public final class HighQualityConstants {
}
