/*
 * Abstract timeline item for text drawn over video, generic in the type of its render description.
 * Construction requires a non-negative start time and a non-null render info. setStyle stores an
 * optional layout result that subclasses use when building input sources.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.Context;

import jp.co.draratro.mc.musicpro.video.subtitles.RenderInfoConverter;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleLayoutResult;
import jp.co.draratro.mc.musicpro.video.player.inputsource.SubtitleInputSource;

public abstract class TextInterval<TRenderInfo> extends TimelineItem {
    public TRenderInfo renderInfo;
    protected String text;
    public SubtitleLayoutResult style;

    public TextInterval(long id, int durationMs, int startTimeMs, String text, TRenderInfo renderInfo) {
        // This constructor takes the duration before the start time and passes them to super in
        // the opposite order, so callers must follow this class's order.
        super(id, startTimeMs, durationMs);

        if (startTimeMs < 0) {
            throw new IllegalArgumentException("TextInterval can't be created with negative startTime : " + startTimeMs);
        }

        if (renderInfo == null) {
            throw new IllegalArgumentException("TextInterval can't be created with null (mRenderInfo)");
        }

        this.text = text;
        this.renderInfo = renderInfo;
    }

    @Override
    public abstract SubtitleInputSource createInputSource(int index);

    public String getText() {
        return text;
    }

    public TRenderInfo getRenderInfo() {
        return renderInfo;
    }

    public abstract RenderInfoConverter<TRenderInfo> getRenderer();

    public abstract void setText(String text);

    /**
     * Only stores the layout; SubtitleInterval overrides this to also forward it to its live input
     * source.
     */
    public void setStyle(SubtitleLayoutResult style) {
        this.style = style;
    }

    public void setRenderInfo(TRenderInfo renderInfo) {
        this.renderInfo = renderInfo;
    }

    @Override
    public int measure(long w, Context context) {
        return measureBase(w, context);
    }
}
