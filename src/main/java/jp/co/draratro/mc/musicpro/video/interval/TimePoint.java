/*
 * Pairs a fixed time value with the mode that says which clock it belongs to. Intersections always
 * use the two audio modes.
 */
package jp.co.draratro.mc.musicpro.video.interval;

public class TimePoint {
    public final long time;
    public final TimeMode mode;

    public TimePoint(long time, TimeMode mode) {
        this.time = time;
        this.mode = mode;
    }

    public enum TimeMode {
        VIDEO_TIME,

        AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,

        AUDIO_TIME,
    }
}
