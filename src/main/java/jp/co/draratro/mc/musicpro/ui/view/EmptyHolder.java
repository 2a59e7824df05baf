/*
 * Final class with no members, fields or behavior of its own.
 */
package jp.co.draratro.mc.musicpro.ui.view;

public final class EmptyHolder {
}
