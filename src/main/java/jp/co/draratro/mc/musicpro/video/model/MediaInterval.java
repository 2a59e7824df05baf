/*
 * Abstract timeline item for clips backed by a media file, referenced by both a Uri and a path,
 * with an offset and length in the source in milliseconds. putValues extends the base columns with
 * those two source fields and is meant to be called from a subclass's toContentValues.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.ContentValues;
import android.net.Uri;

public abstract class MediaInterval extends TimelineItem {
    protected final Uri uri;
    protected final String path;
    protected int originalStartMs;
    /**
     * Unlike originalStartMs, the source length is fixed once the object is built.
     */
    protected final int originalDurationMs;

    public MediaInterval(Uri uri, String path, int startTimeMs, int durationMs, int originalStartTimeMs, int originalDurationMs) {
        // An id of -1 marks an interval that has no database row yet.
        this(-1, uri, path, startTimeMs, durationMs, originalStartTimeMs, originalDurationMs);
    }

    public MediaInterval(long id, Uri uri, String path, int startTimeMs, int durationMs, int originalStartTimeMs, int originalDurationMs) {
        super(id, startTimeMs, durationMs);

        this.uri = uri;
        this.path = path;
        this.originalStartMs = originalStartTimeMs;
        this.originalDurationMs = originalDurationMs;
    }

    public int getOriginalDurationMs() {
        return originalDurationMs;
    }

    public int getOriginalStartMs() {
        return originalStartMs;
    }

    protected void putValues(ContentValues values, IntervalType type) {
        super.putBaseValues(values, type);
        values.put("original_start_ms", originalStartMs);
        values.put("original_duration_ms", originalDurationMs);
    }
}
