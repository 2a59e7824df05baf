/*
 * Callback interface told when something it observes has changed.
 */
package jp.co.draratro.mc.musicpro.data.play;

public interface Listener {
    void onChanged();
}
