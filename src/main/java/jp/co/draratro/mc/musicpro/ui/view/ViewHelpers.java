/*
 * Final class that declares no members.
 */
package jp.co.draratro.mc.musicpro.ui.view;

public final class ViewHelpers {
}
