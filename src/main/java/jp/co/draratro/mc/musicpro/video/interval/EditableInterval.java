/*
 * Interval played at a speed factor, whose stored end is scaled by that factor, with child
 * intervals that further change the time mapping inside it. toSourceTime and toEditedTime walk the
 * children in list order. Each accumulates a correction, addTime, from the children that overlap
 * the interval, then combines it with the speed-scaled base time. curveType and endSpeed are only
 * stored and returned.
 */
package jp.co.draratro.mc.musicpro.video.interval;

import java.util.ArrayList;

public class EditableInterval extends BaseTimeInterval {
    private final float speed;
    private final ArrayList<TimeInterval> children = new ArrayList<TimeInterval>();

    private final int curveType;
    private final int endSpeed;

    public EditableInterval(long startTime, TimePoint.TimeMode startMode, long endTime, TimePoint.TimeMode endMode, float speed,
                             int curveType, int endSpeed) {
        // The end is stretched by speed and truncated. For example, start 1000, end 3000 and speed
        // 2 store an end of 5000, giving a length of 4000.
        super(
                startTime, startMode,
                (long)(startTime + (endTime - startTime) * speed), endMode
        );
        this.speed = speed;
        this.curveType = curveType;
        this.endSpeed = endSpeed;
    }

    @Override
    public long toSourceTime(long t) {
        long start = getStartPoint().time;
        long end = getEndPoint().time;
        // The input is relative to this interval, so it is shifted to absolute time to compare
        // with the children's points.
        t = t + start;
        long addTime = 0;
        for (int i = 0, size = children.size(); i < size; i++) {
            TimeInterval timeInterval = children.get(i);
            long s = timeInterval.getStartPoint().time;
            long e = timeInterval.getEndPoint().time;
            // Stopping at the first child that starts after t only works if the children are
            // sorted by start.
            if (s > t) break;

            long newStart = Math.max(start, s);
            long newEnd = Math.min(end, e);
            // Children that do not overlap this interval contribute nothing.
            if (newStart > newEnd) continue;

            // This child contains t, so it adds only the extra time up to t and the walk stops.
            if (e >= t) {
                // The child began before this interval, so the part before start is cancelled by
                // subtracting its mapping at start.
                if (s < start) {
                    long sTime = timeInterval.toSourceTime(t - s) - timeInterval.toSourceTime(start - s);
                    addTime += sTime - (t - start);
                } else {
                    addTime += timeInterval.toSourceTime(t - s) - t + s;
                }
                break;
            } else {
                // The child ends before t, so its whole overlapping part adds the difference
                // between its mapped and plain lengths.
                if (s < start) {
                    addTime += timeInterval.getMappedLength() - timeInterval.toSourceTime(start - s) - (e - start);
                } else {
                    addTime += timeInterval.getMappedLength() - timeInterval.getLength();
                }
            }
        }
        // With no children, start 1000, speed 2 and t 4000 give 4000 / 2 = 2000.
        return (long)((t - start) / speed) + addTime;
    }

    @Override
    public long toEditedTime(long t) {
        long start = getStartPoint().time;
        long end = getEndPoint().time;
        long addTime = 0;
        for (int i = 0, size = children.size(); i < size; i++) {
            TimeInterval timeInterval = children.get(i);
            long s = timeInterval.getStartPoint().time;
            long e = timeInterval.getEndPoint().time;

            long newStart = Math.max(start, s);
            long newEnd = Math.min(end, e);
            if (newStart > newEnd) continue;

            if (s < start) {
                // t0 is the child's part that lies inside this interval, and t1 is where that part
                // ends once mapped with the earlier corrections. If t1 is before t, the full
                // difference counts. Otherwise only the part up to t counts, and the walk ends.
                long t0 = e - start;
                long t1 = addTime + timeInterval.toSourceTime(t0);
                if (t1 < t) {
                    addTime += t1 - t0;
                } else {
                    addTime += t - timeInterval.toEditedTime(t);
                    break;
                }
            } else {
                // t0 is the child's mapped end in edited time. A child that ends before t adds its
                // full length difference.
                long t0 = s + addTime - start + timeInterval.getMappedLength();
                if (t0 < t) {
                    addTime += timeInterval.getMappedLength() - timeInterval.getLength();
                } else if (t0 >= t) {
                    // child starts at or after the requested time
                    if (s + addTime - start >= t) continue;
                    // t falls inside this child, so only the offset into it is mapped, and the
                    // walk ends.
                    long t1 = t - s - addTime + start;
                    addTime += t1 - timeInterval.toEditedTime(t1);
                    break;
                }
            }
        }
        return (long)(t * speed) - addTime;
    }

    public float getSpeed() {
        return speed;
    }
    public float getEndSpeed() {
        return endSpeed;
    }
    public int getCurveType() {
        return curveType;
    }
    @Override
    public IntervalType getType() {
        return IntervalType.EditableInterval;
    }
    @Override
    public long getMappedLength() {
        return toSourceTime(getLength());
    }
}
