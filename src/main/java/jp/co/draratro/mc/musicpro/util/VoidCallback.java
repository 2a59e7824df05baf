/*
 * Callback interface with one method taking no arguments and returning nothing.
 */
package jp.co.draratro.mc.musicpro.util;

public interface VoidCallback {
    void execute();
}
