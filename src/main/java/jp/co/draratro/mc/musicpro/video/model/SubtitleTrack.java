/*
 * Timeline item that owns the subtitles of one track and re-sorts them by start time after every
 * add. save first stores the track row through the inherited save when the track has no positive
 * id. It then inserts each subtitle whose id is negative, stamping it with this track's id and the
 * project id, and adopts a positive returned id. getSubtitles returns the live list, so changes
 * made through it skip the sorting.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoSource;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleItem;

public class SubtitleTrack extends TimelineItem {
    private final List<SubtitleInterval> subtitles = new ArrayList<>();

    public SubtitleTrack(long id, int startTimeMs, int durationMs) {
        super(id, startTimeMs, durationMs);
    }

    @Override
    public TimelineItem copy() {
        return null;
    }

    @Override
    public TimelineItem copyWithId(boolean preserveId) {
        return null;
    }

    @Override
    protected void draw(Context context, Canvas canvas, boolean contentOverlap) {
        // no impl
    }

    @Override
    public IntervalType getType() {
        return IntervalType.SUBTITLE;
    }

    public SubtitleInterval createSubtitle(int startTimeMs, int durationMs, String text, SubtitleItem renderInfo, long projectId) {
        // The new subtitle starts with id -1 and this track's id as intervalId; save sets
        // intervalId again before inserting, so the value is correct once the track itself has a
        // row.
        SubtitleInterval mi = new SubtitleInterval(projectId, id, durationMs, startTimeMs, text, renderInfo);
        subtitles.add(mi);
        // Sorting by start time keeps equal-start subtitles in insertion order, because List.sort
        // is stable.
        subtitles.sort(Comparator.comparingInt(si -> si.startTimeMs));
        return mi;
    }

    public void addSubtitle(SubtitleInterval subtitle) {
        subtitles.add(subtitle);
        subtitles.sort(Comparator.comparingInt(si -> si.startTimeMs));
    }

    public void addSubtitles(List<SubtitleInterval> copySubtitles) {
        subtitles.addAll(copySubtitles);
        subtitles.sort(Comparator.comparingInt(si -> si.startTimeMs));
    }

    @Override
    public VideoSource createInputSource(int index) {
        return null;
    }

    /**
     * Removes only the first subtitle whose start matches exactly; with two at 1000 ms, one call
     * removes the one that comes first in the list, and if none matches it just logs and returns.
     */
    public void removeSubtitleByStartTime(int startTime) {
        for (int i = 0; i < subtitles.size(); i++) {
            if (subtitles.get(i).startTimeMs == startTime) {
                subtitles.remove(i);
                return;
            }
        }
        LogUtils.infoWithTag("VideoProjectSubtitles", "delete subtitle failed.");

    }

    public List<SubtitleInterval> getSubtitles() {
        return subtitles;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Only the shared base columns are written for the track row, with interval_type 3.
        putBaseValues(values, getType());
        return values;
    }

    @Override
    public int measure(long w, Context context) {
        return 0;
    }

    @Override
    public long save(long projectId, IntervalEditor editor, boolean needUpdate) {
        // The returned value is the last id produced: the track's save result if it was saved now,
        // replaced by each attempted subtitle insert; a stored track with no new subtitles returns
        // -1.
        long id = -1;

        if (this.id <= 0) {
            // The track row is written only while its id is zero or less, and this.id takes
            // whatever super.save returns.
            id = super.save(projectId, editor, needUpdate);
            this.id = id;
        }

        for (SubtitleInterval st : subtitles) {
            // Only subtitles not yet stored
            if (st.id < 0) {
                // Set just before the insert so toContentValues writes the current track and
                // project ids.
                st.setIntervalId(this.id);
                st.setProjectId(projectId);
                id = editor.insertSubtitle(st.toContentValues());
                if (id > 0) {
                    LogUtils.debugWithTag("VideoProjectSubtitles", "add subtitle succeed. and update id to " + id);
                    // A positive id marks the subtitle as stored so the next save skips it; on a
                    // failed insert the id stays negative and the next save tries again.
                    st.id = id;
                }
            }

        }

        return id;
    }
}
