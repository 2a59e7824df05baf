/*
 * Declares a final class with no fields or methods.
 */
package jp.co.draratro.mc.musicpro.ui;

public final class EmptyUiHolder {
}
