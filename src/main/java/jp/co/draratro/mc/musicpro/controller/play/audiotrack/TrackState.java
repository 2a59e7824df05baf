/*
 * Six states a track can be in; this enum defines no transitions between them.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

public enum  TrackState {
    UNINIT,
    INITING,
    READY,
    PLAYING,
    STOP,
    PAUSE
}
