/*
 * Declares an empty final class with no members.
 */
package jp.co.draratro.mc.musicpro.ui.view;

public final class ViewPlaceholder {
}
