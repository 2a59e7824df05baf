/*
 * Converts a SubtitleItem to and from a parameter string, using EffectUris' writer and reader with
 * one key per style field. A point is written as x and y joined by the letter x, e.g. 12.5x300.0.
 * When the reader cannot parse the text, fromText returns defaults: an empty font path, size 0,
 * centre alignment, the origin, white and rotation 0.
 */
package jp.co.draratro.mc.musicpro.video.subtitles;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import jp.co.draratro.mc.musicpro.video.effect.EffectUris;

public class SubtitleStyleConverter implements RenderInfoConverter<SubtitleItem> {
    private static final String SEPARATOR = "x";

    final String fontPathKey = "font_path";
    final String fontSizeKey = "font_size";
    final String alignKey = "align";
    final String positionKey = "position";
    final String pickedColorKey = "picked_color";
    final String rotationKey = "rotation";

    private static String formatPoint(PointF point) {
        return point.x + SEPARATOR + point.y;
    }

    /**
     * Splits at the first "x". Without a separator the index is -1 and substring throws
     * StringIndexOutOfBoundsException, and a part that is not a number throws
     * NumberFormatException.
     */
    private static PointF parsePoint(String pointString) throws NumberFormatException {
        int separatorIndex = pointString.indexOf(SEPARATOR);
        float x = Float.parseFloat(pointString.substring(0, separatorIndex));
        float y = Float.parseFloat(pointString.substring(separatorIndex+1));
        return new PointF(x, y);
    }

    @Override
    public String toText(SubtitleItem subtitleStyle) {
        EffectUris.UriWriter writer = new EffectUris.UriWriter();

        writer.appendParam(fontPathKey, String.valueOf(subtitleStyle.getFontName()));
        writer.appendParam(fontSizeKey, String.valueOf(subtitleStyle.getTextSize()));
        // Alignment is stored by its enum name, which is what Paint.Align.valueOf expects in
        // fromText.
        writer.appendParam(alignKey, String.valueOf(subtitleStyle.getAlignment()));
        writer.appendParam(positionKey, formatPoint(subtitleStyle.getDisplayPosition()));
        // The colour is stored as a signed decimal int; opaque colours are negative, e.g. white is
        // written as -1, which Integer.parseInt reads back.
        writer.appendParam(pickedColorKey, String.valueOf(subtitleStyle.getTextColor()));
        writer.appendParam(rotationKey, String.valueOf(subtitleStyle.getRotation()));

        return writer.build();
    }

    @Override
    public SubtitleItem fromText(String text) {
        String fontPath = "";
        float fontSize = 0;
        Paint.Align align = Paint.Align.CENTER;
        PointF position = new PointF();
        int pickedColor = Color.WHITE;
        int rotation = 0;

        EffectUris.UriReader reader = EffectUris.UriReader.parse(text);

        // Once the reader parses, a malformed value throws from its parse call instead of falling
        // back to the defaults above.
        if (reader != null) {
            fontPath = reader.getParam(fontPathKey);
            fontSize = Float.parseFloat(reader.getParam(fontSizeKey));
            align = Paint.Align.valueOf(reader.getParam(alignKey));
            position = parsePoint(reader.getParam(positionKey));
            pickedColor = Integer.parseInt(reader.getParam(pickedColorKey));
            rotation = Integer.parseInt(reader.getParam(rotationKey));
        }

        return new SubtitleItem(fontPath, fontSize, align, position, pickedColor, rotation);
    }
}
