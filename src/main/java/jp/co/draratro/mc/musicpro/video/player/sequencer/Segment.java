/*
 * Holds an input source together with a [start, end) time window in microseconds and a lifecycle
 * state. Sequencers move that state from STOPPED through PREPARED to ACTIVE and back. All fields
 * can be changed through setters. Equality and hashing use the source and the two times but not
 * the state, so a segment stays equal to itself as its state changes.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.Objects;

import jp.co.draratro.mc.musicpro.video.player.inputsource.InputSourceSettings;

abstract public class Segment<I extends InputSourceSettings> {

    private I source;
    /**
     * New segments start STOPPED, which is the state the prepare steps look for.
     */
    private State state = State.STOPPED;
    private long startTimeUs;
    private long endTimeUs;

    public Segment(I source, long startTimeUs, long endTimeUs) {
        setSource(source);
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    public long getEndTimeUs() {
        return endTimeUs;
    }

    public I getSource() {
        return source;
    }

    public long getStartTimeUs() {
        return startTimeUs;
    }

    public State getState() {
        return state;
    }

    public void setEndTimeUs(long endTimeUs) {
        this.endTimeUs = endTimeUs;
    }

    public void setSource(I source) {
        this.source = source;
    }

    public void setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final Segment<?> segment = (Segment<?>) obj;
        return startTimeUs == segment.startTimeUs &&
                endTimeUs == segment.endTimeUs &&
                source.equals(segment.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, startTimeUs, endTimeUs);
    }

    @NonNull
    @Override
    public String toString() {
        // Times print with US grouping separators, e.g. 1,500,000us.
        return super.toString() +
                "{state=" + state +
                ", start=" + String.format(Locale.US, "%,dus", startTimeUs) +
                ", end=" + String.format(Locale.US, "%,dus", endTimeUs) +
                ", source=" + source + "}";
    }

    public enum State {
        STOPPED,
        PREPARED,
        ACTIVE,
    }
}
