/*
 * Video input clip that records a start and end range inside a source of known duration.
 * Constructors reject bad ranges and non-positive durations, and fromWholeSource spans the full
 * source. getFrame ignores the stored range and always builds a VideoInterval covering the entire
 * source, placed at the requested timeline start.
 */
package jp.co.draratro.mc.musicpro.video.input;

import androidx.annotation.NonNull;

import jp.co.draratro.mc.musicpro.video.model.Metadata;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;

public class InputVideo extends InputContent<Metadata.VideoMetadata> {

    protected final int sourceDuration;

    protected final int startMs;
    protected final int endMs;

    public InputVideo(Metadata.VideoMetadata metadata, int startMs, int endMs) {
        this(ContentSource.CAPTURED, metadata, startMs, endMs);
    }

    public InputVideo(ContentSource source, Metadata.VideoMetadata metadata, int startMs, int endMs) {
        super(source, metadata);

        // Rejects a negative start, a non-positive end, or an end not after the start. For
        // example, (500, 400) and (0, 0) both throw. The end is not checked against the source
        // duration.
        if (startMs < 0 || endMs <= 0 || endMs - startMs <= 0) {
            throw new IllegalArgumentException("invalid time " + startMs + ", " + endMs);
        }

        // fromWholeSource with a zero duration already fails the range check above, because its
        // end is then 0.
        if (metadata.getDurationMs() <= 0) {
            throw new IllegalArgumentException("invalid source duration=" + metadata.getDurationMs());
        }

        this.metadata = metadata;
        sourceDuration = metadata.getDurationMs();

        this.startMs = startMs;
        this.endMs = endMs;
    }

    public static InputVideo fromWholeSource(Metadata.VideoMetadata metadata) {
        return new InputVideo(metadata, 0, metadata.getDurationMs());
    }

    @Override
    public TimelineItem getFrame(int newStartMs) {
        // The last value is the duration multiplied by 1000 in long arithmetic, so a source of
        // 3,000,000 ms gives 3,000,000,000 without int overflow.
        return new VideoInterval(metadata,
                newStartMs, sourceDuration,
                0, sourceDuration,
                0, (long)sourceDuration * 1000
        );
    }

    @Override
    public long getTakenDate() {
        // Shifts the stored date by the start offset minus the full duration. For a date of
        // 10,000, a start of 2,000 and a duration of 5,000, the result is 7,000.
        return metadata.getDateTaken() + startMs - metadata.getDurationMs();
    }

    public int getEndMs() {
        return endMs;
    }

    public int getSourceDuration() {
        return sourceDuration;
    }

    public int getStartMs() {
        return startMs;
    }

    @NonNull
    @Override
    public String toString() {
        return "InputVideo{" +
                "startMs=" + startMs +
                ", endMs=" + endMs +
                ", metadata=" + metadata +
                ", takenDate=" + getTakenDate() +
                '}';
    }
}
