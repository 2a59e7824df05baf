/*
 * Shared base for timeline intervals: a row id, a timeline start and duration in milliseconds, and
 * a list of effects kept sorted by effect start. save takes the subclass's toContentValues row and
 * either updates the row for the current id or inserts a new one and adopts the returned id.
 * putBaseValues supplies the shared columns that subclasses add their own columns to, and an id of
 * -1 means the interval is not yet stored.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;

public abstract class ProjectIntervalBase<EffectType extends EffectRecord.EffectInfo> {
    private final List<EffectRecord<EffectType>> effects;
    protected int startTimeMs;
    protected long id;
    protected int durationMs;

    ProjectIntervalBase(long id, int startTimeMs, int durationMs) {
        // Only the duration is checked here, so a negative start time is accepted at this level.
        if (durationMs < 0) {
            throw new IllegalArgumentException("ProjectIntervalBase can't be created with negative duration : " + durationMs);
        }

        this.id = id;
        this.startTimeMs = startTimeMs;
        this.durationMs = durationMs;
        effects = new ArrayList<>();
    }

    public void addEffect(EffectRecord<EffectType> effect) {
        effects.add(effect);
        // Sorting after every add keeps effects ordered by start; List.sort is stable, so effects
        // with equal starts stay in insertion order.
        effects.sort(Comparator.comparingLong(e -> e.start));
    }

    public abstract ContentValues toContentValues();

    abstract Object copy();

    abstract Object copyWithId(boolean preserveId);

    int measureExtra(Context context, long w) {
        return 0;
    }

    public abstract int measure(long w, Context context);

    protected int measureBase(long w, Context context) {
        return 0;
    }

    public List<EffectRecord<EffectType>> getEffects() {
        // Returns a copy so callers can change the returned list without touching this interval,
        // though the EffectRecord objects are shared; use addEffect and removeEffect to change the
        // stored list.
        return new ArrayList<>(effects);
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getStartTimeMs() {
        return startTimeMs;
    }

    public long getId() {
        return id;
    }

    int getStartOffset(long w) {
        return 0;
    }

    /**
     * projectId is written to "project_id".
     */
    public long save(long projectId, IntervalEditor editor, boolean needUpdate) {
        return saveToDb(projectId, editor, toContentValues(), needUpdate);
    }

    protected void putBaseValues(ContentValues values, IntervalType type) {
        // With id -1 the "_id" column is left out, so the database assigns one on insert.
        if (id != -1) {
            values.put("_id", id);
        }
        values.put("clip_start_time_ms", startTimeMs);
        values.put("clip_duration_ms", durationMs);
        values.put("interval_type", type.getValue());
    }
    public void clearEffects() {
        effects.clear();
    }

    private long saveToDb(long projectId, IntervalEditor editor, ContentValues values, boolean needUpdate) {
        // project_id is added here rather than in toContentValues, so every row saved through this
        // method carries it.
        values.put("project_id", projectId);
        long ret;

        if (needUpdate) {
            ret = editor.updateVideoClip(id, values);
            LogUtils.debugWithTag("VideoProject", "update interval id=" + id);
        } else {
            ret = editor.insertVideoRow(values);
            // On insert the returned value becomes the id whatever it is, so an insert result of
            // -1 leaves id at -1.
            id = ret;
            LogUtils.debugWithTag("VideoProject", "inserted interval id=" + id);
        }
        // A result of zero or less is only logged; the same value is still returned to the caller.
        if (ret <= 0) {
            LogUtils.warnWithTag("VideoProject", "Failed to insert interval to DB");
        }

        return ret;
    }

    public void removeEffect(EffectRecord<EffectType> e) {
        effects.remove(e);
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStartTimeMs(int startTimeMs) {
        this.startTimeMs = startTimeMs;
    }
}
