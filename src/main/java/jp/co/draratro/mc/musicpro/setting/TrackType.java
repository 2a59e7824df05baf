/*
 * Enumerates three track kinds, file, file region and file take, with no fields.
 */
package jp.co.draratro.mc.musicpro.setting;

public enum TrackType {
    TRACK_FILE,
    TRACK_FILE_REGION,
    TRACK_FILE_TAKE
}
