package jp.co.draratro.mc.musicpro.video.interval;

/**
 * Interface for the time interval.
 */
public interface TimeInterval extends Comparable<TimeInterval> {
    /**
     * Convert the time to source time using the interval.
     *
     * @param t Input the time for conversion.
     * @return the converted time.
     */
    long toSourceTime(long t);

    /**
     * Convert the time to edited time using the interval.
     *
     * @param t Input the time for conversion.
     * @return the converted time.
     */
    long toEditedTime(long t);

    /**
     * Start time, the same value as getStartPoint().time.
     */
    long getStart();

    /**
     * Intersect with the new time interval.
     *
     * @param newTimeInterval the interval to intersect with.
     * @return the new time interval, or null if they do not overlap.
     */
    TimeInterval intersect(TimeInterval newTimeInterval);

    /**
     * Get the time interval type.
     *
     * @return IntervalType
     */
    IntervalType getType();

    /**
     * Get the start point for the time interval.
     *
     * @return TimePoint
     */
    TimePoint getStartPoint();

    /**
     * Length after mapping to source time; equals getLength for identity mappings.
     */
    long getMappedLength();

    /**
     * End time minus start time.
     */
    long getLength();

    /**
     * Get the end point for the time interval.
     *
     * @return TimePoint
     */
    TimePoint getEndPoint();
}
