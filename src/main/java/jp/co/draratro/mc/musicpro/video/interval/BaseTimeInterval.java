/*
 * Holds the start and end TimePoints of an interval and implements the operations every interval
 * shares. Length is end minus start, ordering is by start time only, and intersection yields the
 * overlap. Subclasses supply the mapping between edited time and source time, along with the
 * mapped length.
 */
package jp.co.draratro.mc.musicpro.video.interval;

public abstract class BaseTimeInterval implements TimeInterval {
    private final TimePoint startPoint;
    private final TimePoint endPoint;

    protected BaseTimeInterval(long startTime, TimePoint.TimeMode startMode,
                               long endTime, TimePoint.TimeMode endMode) {
        startPoint = new TimePoint(startTime, startMode);
        endPoint = new TimePoint(endTime, endMode);
    }

    protected BaseTimeInterval(TimePoint startPoint, TimePoint endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    @Override
    public long getStart() {
        return startPoint.time;
    }

    @Override
    public TimeInterval intersect(TimeInterval newTimeInterval) {
        // The overlap runs from the later start to the earlier end. For example, [0,100] and
        // [50,200] give [50,100]. Intervals that only touch give a zero-length result, and
        // disjoint ones give null.
        long startTime = Math.max(getStartPoint().time, newTimeInterval.getStartPoint().time);
        long endTime = Math.min(getEndPoint().time, newTimeInterval.getEndPoint().time);
        if (startTime > endTime) return null;

        // The result maps time to itself and always carries these two fixed modes, whatever the
        // inputs' modes were.
        return new BaseTimeInterval(startTime, TimePoint.TimeMode.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,
                endTime, TimePoint.TimeMode.AUDIO_TIME) {
            @Override
            public long toSourceTime(long t) {
                return t;
            }

            @Override
            public long toEditedTime(long t) {
                return t;
            }
            @Override
            public long getMappedLength() {
                return getLength();
            }
        };
    }

    @Override
    public int compareTo(TimeInterval o) {
        // Only start times are compared, so two intervals with the same start but different ends
        // compare as equal.
        long d = getStart() - o.getStart();
        if (d < 0)
            return -1;
        if (d == 0)
            return 0;
        return 1;
    }

    @Override
    public IntervalType getType() {
        return IntervalType.Interval;
    }

    @Override
    public TimePoint getStartPoint() {
        return startPoint;
    }

    @Override
    public long getLength() {
        return endPoint.time - startPoint.time;
    }

    @Override
    public TimePoint getEndPoint() {
        return endPoint;
    }
}
