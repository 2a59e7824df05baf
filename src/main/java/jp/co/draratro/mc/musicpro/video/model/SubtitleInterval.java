/*
 * A subtitle on the timeline: text plus a SubtitleItem render description, tied to a project and,
 * through intervalId, to the subtitle track row that owns it. createInputSource builds a
 * SubtitleInputSource and keeps it, so later setStyle calls push the new layout into that live
 * source. copyWithId builds an independent copy by turning renderInfo into text and back through
 * the converter, then carries over the hidden flag, effects, border flag and style.
 * toContentValues targets the subtitle columns, and rows are written by SubtitleTrack.save, not by
 * this class's save.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;
import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.player.inputsource.SubtitleInputSource;
import jp.co.draratro.mc.musicpro.video.subtitles.RenderInfoConverter;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleItem;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleLayoutResult;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleStyleConverter;

public class SubtitleInterval extends TextInterval<SubtitleItem> implements Cloneable {
    private long projectId;
    private long intervalId;
    /**
     * One converter serves both the "render_info" column text and the deep copy of renderInfo in
     * copyWithId.
     */
    protected final SubtitleStyleConverter renderInfoCodec = new SubtitleStyleConverter();
    /**
     * Null until createInputSource runs; only the most recently created source receives setStyle
     * updates.
     */
    private SubtitleInputSource inputSource;
    private boolean isFixedPosition;
    private boolean isHidden;

    public SubtitleInterval(long id, long projectId, long intervalId, int durationMs, int startTimeMs, String text, SubtitleItem renderInfo) {
        super(id, durationMs, startTimeMs, text, renderInfo);
        this.projectId = projectId;
        this.intervalId = intervalId;
    }

    /**
     * Used by SubtitleTrack.createSubtitle; id -1 marks the subtitle as unsaved, and note that
     * durationMs comes before startTimeMs in the argument order.
     */
    SubtitleInterval(long projectId, long intervalId, int durationMs, int startTimeMs, String text, SubtitleItem renderInfo) {
        this(-1, projectId, intervalId, durationMs, startTimeMs, text, renderInfo);
    }

    @Override
    public void draw(Context context, Canvas canvas, boolean contentOverlap) {
    }

    @Override
    public IntervalType getType() {
        return IntervalType.SUBTITLE;
    }

    @Override
    public SubtitleInputSource createInputSource(int index) {
        // The duration is converted to microseconds (2500 ms gives 2,500,000), while the start
        // time is not passed to the source.
        inputSource = new SubtitleInputSource(id, text,
                TimeUnit.MILLISECONDS.toMicros(durationMs),
                renderInfo,
                style,
                index,
                isHidden,
                isFixedPosition);

        return inputSource;
    }

    @Override
    public RenderInfoConverter<SubtitleItem> getRenderer() {
        return renderInfoCodec;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void setStyle(SubtitleLayoutResult style) {
        // The style is stored first, then forwarded to any live source, so playback picks up the
        // new layout without building a new source.
        super.setStyle(style);
        if (inputSource != null) {
            inputSource.setSubtitleData(style);
        }
    }

    @NonNull
    @Override
    public SubtitleInterval clone() {
        SubtitleInterval object = null;

        try {
            // super.clone is shallow, so the copy shares the effect list, style and input source
            // with this object; only renderInfo is cloned on its own.
            object = (SubtitleInterval) super.clone();
            object.renderInfo = renderInfo.clone();
        } catch (CloneNotSupportedException e) {
            LogUtils.errorWithThrowable("VideoProjectSubtitles", e);
        }
        return object;
    }

    public Bitmap renderFrame(int width, int height) {
        return null;
    }

    public Bitmap renderFrameAt(int w, int width, int height) {
        return null;
    }

    @Override
    public SubtitleInterval copy() {
        return copyWithId(true);
    }

    @Override
    public SubtitleInterval copyWithId(boolean preserveId) {
        // With preserveId false the copy gets -1, so SubtitleTrack.save treats it as a new row to
        // insert.
        long id = preserveId ? this.id : -1;
        SubtitleInterval clone = new SubtitleInterval(
                id,
                projectId,
                intervalId,
                durationMs,
                startTimeMs,
                text,
                renderInfoCodec.fromText(renderInfoCodec.toText(renderInfo))
        );

        clone.setHidden(isHidden);

        for (EffectRecord<NamedInputSource> e : getEffects()) {
            // Each effect is re-added under the copy's id (or -1) and reuses the same effect
            // object.
            clone.addEffect(new EffectRecord<>(id, e.start, e.duration, e.effect));
        }

        if (renderInfo.isShowBorder()) {
            clone.renderInfo.setShowBorder(true);
        }

        if (style != null) {
            // The copy has no input source yet, so setStyle only stores the style; applyRenderInfo
            // then brings the copy's renderInfo in line with that layout.
            clone.setStyle(style);
            clone.renderInfo.applyRenderInfo(style);
        }

        return clone;
    }

    public long getIntervalId() {
        return intervalId;
    }

    public long getProjectId() {
        return projectId;
    }

    public boolean isFixedPosition() {
        return isFixedPosition;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setFixedPosition(boolean fixedPosition) {
        isFixedPosition = fixedPosition;
    }

    public void setIntervalId(long intervalId) {
        this.intervalId = intervalId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The columns differ from putBaseValues: there is no "_id" or "interval_type", and
        // project_id and interval_id are the values SubtitleTrack.save assigns just before
        // inserting.
        values.put("project_id", projectId);
        values.put("interval_id", intervalId);
        values.put("start_ms", startTimeMs);
        values.put("duration_ms", durationMs);
        values.put("text", text);
        values.put("render_info", renderInfoCodec.toText(renderInfo));

        return values;
    }

    /**
     * Writes nothing and returns -1; subtitle rows are inserted by SubtitleTrack.save through
     * insertSubtitle.
     */
    @Override
    public long save(long projectId, IntervalEditor editor, boolean needUpdate) {
        return -1;
    }
}
