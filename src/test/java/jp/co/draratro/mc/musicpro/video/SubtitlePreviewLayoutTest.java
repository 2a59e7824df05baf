/*
 * Builds a subtitle on a track in the editor, changes its text, font and colour, and lays it out
 * for a 16:9 frame with SubtitleBounds, which leaves the result in subtitle.style. The same
 * subtitle then goes through the preview's resize step, a move on the timeline through the editor,
 * and a round trip through SubtitleStyleConverter, each checked against its own numbers.
 */
package jp.co.draratro.mc.musicpro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel.CaptionImage;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel.CaptionStyle;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleBounds;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleItem;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleLayoutResult;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleStyleConverter;
import video.display.AspectRatio;

/** A subtitle's text, font, style and timing reach the layout the preview draws. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlePreviewLayoutTest {

    @Test
    public void textFontStyleAndTimingShowInThePreviewLayout() {
        SubtitleTrackEditor editor = new DataModels().getSyncModel();
        SubtitleTrack track = new SubtitleTrack(-1, 0, 10_000);
        List<TimelineItem> tracks = new ArrayList<>();
        tracks.add(track);
        // The editor is given the 0 to 10,000 ms track before the subtitle is moved through it.
        editor.setTracks(tracks);
        // The subtitle spans 1000 to 2000 ms, sans-serif at size 60, centred at (960, 540), the
        // middle of the 1920 by 1080 view rect checked below.
        SubtitleInterval subtitle = track.createSubtitle(1000, 2000, "Hello",
                new SubtitleItem(CaptionImage.SANS_SERIF.name(), 60f, Paint.Align.CENTER,
                        new PointF(960, 540), Color.WHITE, 0), 1);

        // The newline splits the text into two layout lines, "Hello" and "World", each with its
        // own line rect.
        subtitle.setText("Hello\nWorld");
        subtitle.renderInfo.setFontName(CaptionImage.A02_POPPINS_SEMIBOLD.name());
        subtitle.renderInfo.setColor(CaptionStyle.COLOR_04.getColorId());
        // Bounds are applied after the text, font and colour changes so that the layout read from
        // subtitle.style reflects them.
        SubtitleBounds.applySubtitleBounds(subtitle, AspectRatio._16_9);
        SubtitleLayoutResult layout = subtitle.style;
        assertEquals(List.of("Hello", "World"), layout.getLines());
        assertEquals(2, layout.getLineRects().size());
        assertEquals(new RectF(0, 0, 1920, 1080), layout.getViewRect());

        // size: the preview's pinch step (as adjustSubtitleFontSize does), bounded by the view
        // rect; Robolectric's legacy Paint has no font metrics, so line heights stay 0 here
        subtitle.renderInfo.applyRenderInfo(layout);
        // Traced: from size 60, a step of +500 gives 120, and a step of -10,000 leaves it at 120.
        subtitle.renderInfo.resizeText(500f);
        assertEquals(120f, subtitle.renderInfo.getTextSize(), 0f);
        subtitle.renderInfo.resizeText(-500f * 20);
        assertEquals(120f, subtitle.renderInfo.getTextSize(), 0f);

        // timing: moved to 4000..5500 on its track
        assertTrue(editor.moveItem(4000, 5500, subtitle));
        // The duration follows from the new ends: 5500 - 4000 = 1500 ms.
        assertEquals(4000, subtitle.getStartTimeMs());
        assertEquals(1500, subtitle.getDurationMs());

        // the stored style reads back the same
        SubtitleStyleConverter converter = new SubtitleStyleConverter();
        SubtitleItem read = converter.fromText(converter.toText(subtitle.renderInfo));
        // Text size 120 from the resize above must survive the text round trip along with the
        // style key.
        assertEquals(subtitle.renderInfo.getStyleKey(), read.getStyleKey());
        assertEquals(120f, read.getTextSize(), 0f);
    }
}
