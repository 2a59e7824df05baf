/*
 * Abstract timeline entry: an interval of NamedInputSource values built from an id, a start time
 * and a duration, which also provides VideoSource values; subclasses supply copying, Canvas
 * drawing and a type.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.Context;
import android.graphics.Canvas;

import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoSource;
import video.display.SourceProvider;

public abstract class TimelineItem
        extends ProjectIntervalBase<NamedInputSource>
        implements SourceProvider<VideoSource> {

    protected TimelineItem(final long id, final int startTimeMs, final int duration) {
        super(id, startTimeMs, duration);
    }

    /**
     * Narrows the return type so callers get a TimelineItem copy without a cast.
     */
    @Override
    public abstract TimelineItem copy();

    @Override
    public abstract TimelineItem copyWithId(final boolean preserveId);

    protected abstract void draw(final Context context, final Canvas canvas, final boolean skipDraw);

    public abstract IntervalType getType();
}
