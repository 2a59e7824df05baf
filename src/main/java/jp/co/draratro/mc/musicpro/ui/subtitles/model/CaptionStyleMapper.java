/*
 * Both getters pass an enum's values through toRows, which cuts them into consecutive slices of
 * equal length, so the picker gets at most three rows.
 */
package jp.co.draratro.mc.musicpro.ui.subtitles.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel.CaptionImage;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel.CaptionStyle;

/**
 * Lays the picker's fonts and colours out in three rows each, in declaration order.
 */
public final class CaptionStyleMapper {
    private static final int ROWS = 3;

    private CaptionStyleMapper() {
    }

    public static List<List<CaptionStyle>> getColorRows() {
        return toRows(Arrays.asList(CaptionStyle.values()));
    }

    public static List<List<CaptionImage>> getFontRows() {
        return toRows(Arrays.asList(CaptionImage.values()));
    }

    private static <T> List<List<T>> toRows(List<T> items) {
        // Ceiling of size / ROWS: 21 fonts give 7 per row and 9 colours give 3, but 4 items give 2
        // and so only two rows. An empty list gives 0, and the loop adds no rows.
        int perRow = (items.size() + ROWS - 1) / ROWS;
        List<List<T>> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i += perRow) {
            // Math.min shortens the last slice, and each slice is copied so a row is not a view of
            // items.
            rows.add(new ArrayList<>(items.subList(i, Math.min(i + perRow, items.size()))));
        }
        return rows;
    }
}
