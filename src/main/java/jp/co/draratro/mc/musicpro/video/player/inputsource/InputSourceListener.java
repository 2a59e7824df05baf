/*
 * Callback that receives integer state changes and events carrying a VideoSource.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

public interface InputSourceListener {
    void onStateChanged(int state);

    void onEvent(VideoSource videoSource);
}
