/*
 * Declares a final class in the comp package that has no fields, constants or methods.
 */
package jp.co.draratro.mc.musicpro.audio.local.comp;

public final class CompConstants {
}
