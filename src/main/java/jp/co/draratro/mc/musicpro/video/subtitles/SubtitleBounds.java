/*
 * Maps an aspect ratio to a fixed pixel canvas rectangle at the origin, and lays out subtitle text
 * in it, storing the layout on each subtitle interval. A null ratio falls back to the default in
 * VideoConstants.
 */
package jp.co.draratro.mc.musicpro.video.subtitles;

import android.graphics.RectF;

import java.util.List;

import app.video.constants.VideoConstants;
import video.display.AspectRatio;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;

public class SubtitleBounds {

    // Zero position
    private static final int ZERO = 0;

    // 16:9 aspect ratio
    private static final int WIDTH_16_9 = 1920;
    private static final int HEIGHT_16_9 = 1080;

    // 1:1 size
    private static final int SIZE_SQUARE = 1080;

    // 4:5 vertical ratio
    private static final int HEIGHT_4_5 = 1350;

    // 21:9
    private static final int WIDTH_21_9 = 2520;

    /**
     * Sizes per ratio: 16:9 is 1920x1080, 9:16 swaps them to 1080x1920, 1:1 is 1080x1080, 21:9 is
     * 2520x1080 and 4:5 is 1080x1350. Any other enum value throws IllegalArgumentException.
     */
    public static RectF getBoundsForAspectRatio(AspectRatio ratio) {
        if (ratio == null) {
            ratio = VideoConstants.DEFAULT_ASPECT_RATIO;
        }

        return switch (ratio) {
            case _16_9 -> new RectF(ZERO, ZERO, WIDTH_16_9, HEIGHT_16_9);
            case _9_16 -> new RectF(ZERO, ZERO, HEIGHT_16_9, WIDTH_16_9);
            case _1_1 -> new RectF(ZERO, ZERO, SIZE_SQUARE, SIZE_SQUARE);
            case _21_9 -> new RectF(ZERO, ZERO, WIDTH_21_9, HEIGHT_16_9);
            case _4_5 -> new RectF(ZERO, ZERO, SIZE_SQUARE, HEIGHT_4_5);
            default -> throw new IllegalArgumentException("illegal aspect ratio");
        };
    }

    /**
     * A null interval is skipped. The bounds use the default for a null ratio, but the ratio
     * handed to the builder is the one passed in, which may still be null.
     */
    public static void applySubtitleBounds(SubtitleInterval subtitleInterval, AspectRatio ratio) {
        if (subtitleInterval == null) return;

        RectF bounds = getBoundsForAspectRatio(ratio);
        SubtitleLayoutBuilder builder = new SubtitleLayoutBuilder(bounds,
                subtitleInterval.renderInfo, subtitleInterval.getText(), ratio);
        SubtitleLayoutResult layoutResult = builder.build();
        subtitleInterval.setStyle(layoutResult);
    }

    /**
     * Only SubtitleInterval items are laid out; other timeline items are left as they are.
     */
    public static void applySubtitleBoundsToAll(List<? extends TimelineItem> items, AspectRatio ratio) {
        for (int i = 0; i < items.size(); i++) {
            TimelineItem item = items.get(i);
            if (item instanceof SubtitleInterval) {
                applySubtitleBounds((SubtitleInterval) item, ratio);
            }
        }
    }
}
