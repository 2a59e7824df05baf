/*
 * Declares ViewConstants, a final class with no members.
 */
package jp.co.draratro.mc.musicpro.ui.view;

public final class ViewConstants {
}
