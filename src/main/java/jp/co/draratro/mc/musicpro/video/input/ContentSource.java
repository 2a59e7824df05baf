/*
 * Tags where an input clip came from, with a fixed integer code for each constant.
 */
package jp.co.draratro.mc.musicpro.video.input;

public enum ContentSource {
    CAPTURED(0),
    USER_PICKED(1);

    public final int mVal;
    ContentSource(int val) {
        mVal = val;
    }
}
