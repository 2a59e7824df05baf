/*
 * Holds a finished subtitle layout: line strings, per-line rects, overall text bounds, view rect,
 * text direction and aspect ratio. The constructor and both list getters copy the lists, so
 * changing a passed-in or returned list never changes the stored one.
 */
package jp.co.draratro.mc.musicpro.video.subtitles;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.display.AspectRatio;

public class SubtitleLayoutResult {
    private final List<String> lines;
    private final List<RectF> lineRects;
    private final RectF textBounds;
    private final RectF viewRect;
    private final boolean rightToLeft;
    private final AspectRatio aspectRatio;

    // Canvas space.
    public SubtitleLayoutResult(final List<String> lines, final List<RectF> lineRects,
            final RectF textBounds, final RectF viewRect, final boolean rightToLeft,
            final AspectRatio aspectRatio) {
        // A null list is stored as an empty list, so the getters never return null for either
        // list.
        if (lines != null) {
            this.lines = new ArrayList<String>(lines);
        } else {
            this.lines = Collections.emptyList();
        }
        if (lineRects != null) {
            this.lineRects = new ArrayList<RectF>(lineRects);
        } else {
            this.lineRects = Collections.emptyList();
        }
        this.textBounds = textBounds;
        this.viewRect = viewRect;
        this.rightToLeft = rightToLeft;
        this.aspectRatio = aspectRatio;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public RectF getViewRect() {
        return viewRect;
    }

    public List<RectF> getLineRects() {
        // Each call returns a new list, but its RectF elements are the same instances that are
        // stored here, and the same holds for textBounds and viewRect.
        return new ArrayList<>(lineRects);
    }

    public RectF getTextBounds() {
        return textBounds;
    }

    public List<String> getLines() {
        return new ArrayList<String>(lines);
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }
}
