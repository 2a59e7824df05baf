/*
 * Kinds an interval reports from getType. Base intervals report Interval, and EditableInterval
 * reports EditableInterval.
 */
package jp.co.draratro.mc.musicpro.video.interval;

public enum IntervalType {
    Interval, EditableInterval, SpeedChangeInterval, SmoothSpeedChangeInterval,
}
