/*
 * Turns a 1-based index into a color from a fixed 16-entry HSV table, optionally shifting
 * saturation and value to get darker or stronger variants, and falls back to a resource color.
 * Each adjusted variant copies its table row before changing it, so the shared table keeps its
 * values.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;

public class ColorPalette
{
    /**
     * Must equal the number of rows in PALETTE_HSV. Indices map by (id - 1) % 16: id 1 gives row
     * 0, id 16 gives row 15 and id 17 gives row 0 again. An id of 0 or below gives a negative
     * index and throws ArrayIndexOutOfBoundsException.
     */
    private static final int PALETTE_SIZE = 16;
    private static final int HSV_COMPONENT_COUNT = 3;
    /**
     * With the table as it stands, the adjusted values stay within 0 to 1: the highest saturation,
     * 0.50, becomes 0.80, and the lowest value, 0.95, becomes 0.15.
     */
    private static final float SATURATION_BOOST = 0.3f;
    private static final float VALUE_DARKEN = 0.8f;
    private static final float SATURATION_BOOST_SOFT = 0.16f;
    private static final float VALUE_DARKEN_SOFT = 0.6f;
    private static final float VALUE_DARKEN_LIGHT = 0.4f;

    // HSV (Hue, Saturation, Value)
    private static final float[][] PALETTE_HSV = {
            {340f, 0.46f, 1.00f}, // Pink
            {137f, 0.25f, 0.96f}, // Green
            {262f, 0.40f, 1.00f}, // Purple
            {65f, 0.49f, 1.00f},  // Yellow
            {217f, 0.49f, 1.00f}, // Blue
            {48f, 0.50f, 1.00f},  // Orange
            {180f, 0.48f, 1.00f}, // Cyan
            {14f, 0.50f, 1.00f},  // Red-Orange
            {198f, 0.50f, 1.00f}, // Light Cyan
            {38f, 0.50f, 1.00f},  // Light Orange
            {5f, 0.50f, 1.00f},   // Red
            {166f, 0.35f, 1.00f}, // Mint
            {292f, 0.35f, 0.95f}, // Lavender
            {88f, 0.49f, 1.00f},  // Chartreuse
            {231f, 0.45f, 1.00f}, // Periwinkle
            {60f, 0.45f, 1.00f}   // Lemon
    };

    public static int getFallbackColor()
    {
        return getColor(MusicProApp.getAppContext(), ResourceIds.Dimen.default_color);
    }

    public static int getColor(@NonNull Context context, @ColorRes int id)
    {
        return ContextCompat.getColor(context, id);
    }

    public static int getPaletteColorAlt(int id, boolean hover)
    {
        if (hover) {
            // With hover, id 1 (340, 0.46, 1.00) becomes (340, 0.62, 0.40); without hover the
            // resource default color is used instead.
            float[] base = Arrays.copyOf(PALETTE_HSV[(id - 1) % PALETTE_SIZE], HSV_COMPONENT_COUNT);
            base[1] += SATURATION_BOOST_SOFT;
            base[2] -= VALUE_DARKEN_SOFT;
            return Color.HSVToColor(base);
        }
        return getDefaultColor();
    }

    public static int getDefaultColor()
    {
        return getColor(MusicProApp.getAppContext(), ResourceIds.Dimen.default_color);
    }

    public static int getPaletteDarkColor(int id, boolean hover)
    {
        float[] base = Arrays.copyOf(PALETTE_HSV[(id - 1) % PALETTE_SIZE], HSV_COMPONENT_COUNT);
        // The shift applies only when not hovering: id 2 (137, 0.25, 0.96) becomes (137, 0.55,
        // 0.16).
        if (!hover) {
            base[1] += SATURATION_BOOST;
            base[2] -= VALUE_DARKEN;
        }
        return Color.HSVToColor(base);
    }

    public static int getPaletteDarkerColor(int id, boolean hover)
    {
        float[] base = Arrays.copyOf(PALETTE_HSV[(id - 1) % PALETTE_SIZE], HSV_COMPONENT_COUNT);
        // Only the value drops: id 1 becomes (340, 0.46, 0.60).
        base[2] -= VALUE_DARKEN_LIGHT;
        return Color.HSVToColor(base);
    }

    public static int getPaletteVariant(int index, boolean isBackground)
    {
        float[] base = PALETTE_HSV[(index - 1) % PALETTE_SIZE];
        float[] baseCopy = Arrays.copyOf(base, HSV_COMPONENT_COUNT);

        if (isBackground) {
            baseCopy[1] = baseCopy[1] + SATURATION_BOOST;
            baseCopy[2] = baseCopy[2] - VALUE_DARKEN;
        }

        return Color.HSVToColor(baseCopy);
    }
}
