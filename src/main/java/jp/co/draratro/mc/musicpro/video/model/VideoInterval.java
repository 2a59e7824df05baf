/*
 * Video clip on the timeline: a source file reference and its metadata, a clip window in
 * microseconds, speed, volume and frame rate, stored as VIDEO rows. createInputSource builds a
 * VideoInputSource from a copy of this interval and applies each effect to it. When there are no
 * effects, it adds a default simple effect spanning the whole duration. copyWithId rebuilds the
 * interval around the same metadata object and recreates each effect from its name and extra
 * string. scaleToTimeline and scaleToSource convert durations between clip and timeline time using
 * speed.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;

import java.util.List;

import app.video.constants.VideoConstants;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;
import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.player.inputsource.EffectSetting;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoInputSource;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoSource;
import jp.co.draratro.mc.musicpro.video.utils.VideoInfoLoader;

public class VideoInterval extends MediaInterval {
    protected Metadata.VideoMetadata metadata;
    protected long clipStartUs;
    protected long clipDurationUs;
    protected float fps;
    protected float speed;
    protected int volume;
    protected int bitrate;

    public VideoInterval(Metadata.VideoMetadata metadata, int startTimeMs, int durationMs, int originalStartTimeMs, int originalDurationMs,
                         long clipStartUs, long clipDurationUs) {
        // Defaults for a new clip: id -1, volume 50, speed 1 and the export frame rate and bitrate
        // constants; only the uri and path are taken from metadata, because the delegated
        // constructor loads metadata again.
        this(-1, metadata.uri, metadata.path, startTimeMs, durationMs, originalStartTimeMs, originalDurationMs,
                clipStartUs, clipDurationUs, 50, 1f, VideoConstants.EXPORT_FPS, VideoConstants.VIDEO_BITRATE);
    }

    public VideoInterval(long id, Uri uri, String path, int startTimeMs, int durationMs, int originalStartTimeMs, int originalDurationMs,
                         long clipStartUs, long clipDurationUs, int volume, float speed,
                         float fps, int bitrate) {
        super(id, uri, path, startTimeMs, durationMs, originalStartTimeMs, originalDurationMs);
        this.clipStartUs = clipStartUs;
        this.clipDurationUs = clipDurationUs;
        this.volume = volume;
        this.speed = speed;
        this.fps = fps;
        this.bitrate = bitrate;

        // The uri takes precedence and the path is used only when the uri is null; the loader also
        // receives originalDurationMs.
        if (uri != null) {
            this.metadata = VideoInfoLoader.loadFromUriWithDuration(uri, originalDurationMs);
        } else {
            this.metadata = VideoInfoLoader.loadFromPathWithDuration(path, originalDurationMs);
        }
    }

    public VideoInterval(long id, Metadata.VideoMetadata metadata, int startTimeMs, int durationMs, int originalStartTimeMs, int originalDurationMs,
                         long clipStartUs, long clipDurationUs, int volume, float speed,
                         float fps) {
        // Unlike the other full constructor, this one keeps the given metadata object as is
        // instead of loading it; copyWithId relies on this.
        super(id, metadata.uri, metadata.path, startTimeMs, durationMs, originalStartTimeMs, originalDurationMs);

        this.metadata = metadata;
        this.clipStartUs = clipStartUs;
        this.clipDurationUs = clipDurationUs;
        this.volume = volume;
        this.speed = speed;
        this.fps = fps;
    }

    @Override
    public void draw(Context context, Canvas canvas, boolean sixby16) {
        // no impl
    }

    @Override
    public IntervalType getType() {
        return IntervalType.VIDEO;
    }

    @Override
    public VideoSource createInputSource(int index) {
        LogUtils.debugWithTag("VideoProjectPlayer", "createInputSource VisualInputSource");

        // The source receives a copy, so later edits to this interval do not change the interval
        // object held by the source.
        VideoSource source = new VideoInputSource(id, metadata, this.copy(), index);
        // getEffects returns a copy, so the default effect added below never becomes part of this
        // interval's stored effects.
        List<EffectRecord<NamedInputSource>> effects = getEffects();

        if (effects.isEmpty()) {
            // The default effect has id -1 and runs from 0 to the full timeline duration in
            // milliseconds.
            effects.add(new EffectRecord<>(-1, 0, this.durationMs,
                    new NamedInputSource(EffectSetting.EffectSettingFactory.createSimple())));
        }
        // Apply effect
        for (EffectRecord<NamedInputSource> e : effects) {
            // Effect times are stored in milliseconds and passed in microseconds; a start of 500
            // and a duration of 2000 become 500,000 and 2,000,000.
            source.applyEffect(e.start * 1000L, e.duration * 1000L, e.effect);
        }

        return source;
    }

    @Override
    public VideoInterval copy() {
        return copyWithId(true);
    }

    @Override
    public VideoInterval copyWithId(boolean preserveId) {
        // With preserveId false the copy gets -1, so saving it inserts a new row.
        long id = preserveId ? this.id : -1;
        VideoInterval clone = new VideoInterval(
                id,
                metadata,
                startTimeMs,
                durationMs,
                originalStartMs,
                originalDurationMs,
                clipStartUs,
                clipDurationUs,
                volume,
                speed,
                fps
        );

        for (EffectRecord<NamedInputSource> e : getEffects()) {
            // Each effect is rebuilt as a new NamedInputSource from its name and extra string, so
            // the copy shares no effect objects with this interval; records take the copy's id.
            clone.addEffect(new EffectRecord<>(id, e.start, e.duration,
                    new NamedInputSource(EffectSetting.EffectSettingFactory.createStringSetting(e.effect.getName(), e.effect.getExtra()))));
        }

        return clone;
    }

    /**
     * Returns the same field as getClipDurationUs.
     */
    public long getClipDuration() {
        return clipDurationUs;
    }

    public long getClipStartUs() {
        return clipStartUs;
    }

    public float getFps() {
        return fps;
    }

    public long getClipDurationUs() {
        return clipDurationUs;
    }

    // Scale clip duration to project duration
    public long scaleToTimeline(long clipDuration) {
        // The cast drops any fraction; 4,000,000 at speed 2 gives 8,000,000.
        return (long) (clipDuration * speed);
    }

    public long getSourceDurationUs() {
        // For example a clip duration of 3,000,000 at speed 1.5 gives 2,000,000.
        return scaleToSource(getClipDurationUs());
    }

    // Scale project duration to source duration
    public long scaleToSource(long projectDuration) {
        // The division is done in float and then cast, so 8,000,000 at speed 2 gives 4,000,000,
        // while a speed of 0 gives an infinite quotient that the cast turns into Long.MAX_VALUE.
        return (long) (projectDuration / speed);
    }

    public float getSpeed() {
        return speed;
    }

    public int getHeight() {
        return metadata.getHeight();
    }

    public int getWidth() {
        return metadata.getWidth();
    }

    public int getVolume() {
        return volume;
    }

    public void setClipDurationUs(long clipDurationUs) {
        this.clipDurationUs = clipDurationUs;
    }

    public void setClipStartUs(long clipStartUs) {
        this.clipStartUs = clipStartUs;
    }

    public void setFps(float fps) {
        this.fps = fps;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // putValues writes the base columns with interval_type 0 plus the source offset and
        // length, and this class's fields are added after them.
        putValues(values, IntervalType.VIDEO);
        values.put("volume", volume);
        values.put("speed", speed);
        values.put("clip_start_us", clipStartUs);
        values.put("clip_duration_us", clipDurationUs);
        values.put("fps", fps);
        return values;
    }

    @Override
    public int measure(long w, Context context) {
        return measureBase(w, context);
    }
}
