/*
 * Models a background-music clip on the project timeline that can be stored as a database row and
 * turned into an audio extractor for playback. It keeps the inherited timeline start and duration
 * in milliseconds beside a clip start and duration in microseconds, plus the offset and length in
 * the source, a speed and a volume. createInputSource combines the source offset, the speed and
 * the timeline duration into an EditableInterval measured in audio time. toContentValues writes
 * the shared base columns tagged VIDEO_BGM, then this class's own fields.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.video.effect.EmptyEffectInfo;
import jp.co.draratro.mc.musicpro.video.interval.EditableInterval;
import jp.co.draratro.mc.musicpro.video.interval.TimePoint;
import jp.co.draratro.mc.musicpro.video.player.inputsource.AudioExtractor;
import video.display.SourceProvider;

public class BgmInterval extends ProjectIntervalBase<EmptyEffectInfo> implements SourceProvider<AudioExtractor> {
    protected long clipStartUs;
    protected long clipDurationUs;
    private final String path;
    private float speed;
    private int volume;
    private int originalDurationMs;
    private int originalStartMs;

    /**
     * Convenience constructor for an unsaved clip: id -1 makes putBaseValues leave out "_id", the
     * microsecond fields are derived from the millisecond ones (startTimeMs 1500 gives clipStartUs
     * 1,500,000), volume defaults to 50 and speed to 1.
     */
    public BgmInterval(String path, int startTimeMs, int durationMs, int originalStartMs, int originalDurationMs) {
        this(-1, path, startTimeMs, durationMs, originalStartMs, originalDurationMs,
                TimeUnit.MILLISECONDS.toMicros(startTimeMs),
                TimeUnit.MILLISECONDS.toMicros(durationMs),
                50,
                1f);
    }

    public BgmInterval(long id, String path, int startTimeMs, int durationMs, int originalStartMs, int originalDurationMs,
                       long clipStartUs, long clipDurationUs, int volume, float speed) {
        super(id, startTimeMs, durationMs);
        this.clipStartUs = clipStartUs;
        this.clipDurationUs = clipDurationUs;
        this.originalStartMs = originalStartMs;
        this.originalDurationMs = originalDurationMs;
        this.path = path;
        this.speed = speed;
        this.volume = volume;
    }

    @Override
    public AudioExtractor createInputSource(int index) {
        // The source offset is scaled by speed after conversion to microseconds, and the cast
        // drops any fraction; for example originalStartMs 2000 at speed 1.5 gives 2000 * 1000 *
        // 1.5 = 3,000,000.
        long sampleStartUs = (long) (getOriginalStartMs() * 1000L * speed);
        // The end adds the timeline duration unscaled by speed; continuing the example, durationMs
        // 4000 gives an end of 7,000,000, and the speed travels separately into the
        // EditableInterval.
        long sampleEndUs = sampleStartUs + (durationMs * 1000L);

        return new AudioExtractor(
                path,
                new EditableInterval(sampleStartUs, TimePoint.TimeMode.AUDIO_TIME, sampleEndUs,
                        TimePoint.TimeMode.AUDIO_TIME, speed, volume, startTimeMs)
        );
    }

    @Override
    public BgmInterval copy() {
        return copyWithId(true);
    }

    @Override
    public BgmInterval copyWithId(boolean preserveId) {
        return null;
    }

    public int getOriginalStartMs() {
        return originalStartMs;
    }

    public String getPath() {
        return path;
    }

    public float getSpeed() {
        return speed;
    }

    public long getClipStartUs() {
        return clipStartUs;
    }

    public long getClipDurationUs() {
        return clipDurationUs;
    }

    public int getVolume() {
        return volume;
    }

    public void setOriginalDurationMs(int originalDurationMs) {
        this.originalDurationMs = originalDurationMs;
    }

    public void setOriginalStartMs(int originalStartMs) {
        this.originalStartMs = originalStartMs;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setClipStartUs(long clipStartUs) {
        this.clipStartUs = clipStartUs;
    }

    public void setClipDurationUs(long clipDurationUs) {
        this.clipDurationUs = clipDurationUs;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Base columns come first (optional "_id", timeline start and duration, interval_type 1);
        // the source offset and length use the same column names that MediaInterval.putValues
        // writes.
        putBaseValues(values, IntervalType.VIDEO_BGM);
        values.put("original_start_ms", originalStartMs);
        values.put("original_duration_ms", originalDurationMs);
        values.put("speed", speed);
        values.put("volume", volume);
        values.put("clip_duration_us", clipDurationUs);
        values.put("clip_start_us", clipStartUs);
        return values;
    }

    @Override
    public int measure(long w, Context context) {
        // Delegates to measureBase, which as shown returns 0 for any width.
        return measureBase(w, context);
    }
}
