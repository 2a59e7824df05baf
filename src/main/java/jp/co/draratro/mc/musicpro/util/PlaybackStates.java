/*
 * Holds two int codes for a playback state: 0 for idle and 1 for active.
 */
package jp.co.draratro.mc.musicpro.util;

public class PlaybackStates {

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
}
