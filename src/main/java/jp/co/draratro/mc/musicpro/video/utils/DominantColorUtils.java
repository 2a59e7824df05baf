/*
 * Derives colours from images and hues. getDominantColor runs Palette on a bitmap and returns the
 * first swatch found among six targets, checked light to dark with vibrant before muted. It then
 * falls back to the first generated swatch, and to -1 when there is no bitmap or no swatch.
 * mapColorToSectionColor reduces any colour to one of twelve fixed colours by the hue band it
 * falls in.
 */
package jp.co.draratro.mc.musicpro.video.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import java.util.List;

public class DominantColorUtils {

    /**
     * Order matters: the first target that has a swatch decides the result.
     */
    private static final Target[] PALETTE_TARGETS = {
            Target.LIGHT_VIBRANT,
            Target.VIBRANT,
            Target.DARK_VIBRANT,
            Target.LIGHT_MUTED,
            Target.MUTED,
            Target.DARK_MUTED,
    };

    public static int mapColorToSectionColor(int color) {
        float[] hsvColorArr = new float[3];
        Color.colorToHSV(color, hsvColorArr);

        return hueToSectionColor(hsvColorArr[0]);
    }

    public static int getDominantColor(@Nullable Bitmap bitmap) {
        // -1 is the no-colour result. As an ARGB int it is equal to opaque white, 0xFFFFFFFF.
        return bitmap != null ? extractDominantColor(bitmap) : -1;
    }

    private static int extractDominantColor(
            @NonNull Bitmap bitmap
    ) {
        // generate() runs synchronously on the calling thread.
        Palette palette = Palette.from(bitmap).generate();

        for (Target target : PALETTE_TARGETS) {
            Palette.Swatch swatch = palette.getSwatchForTarget(target);
            if (swatch != null) {
                return swatch.getRgb();
            }
        }

        // Reached only when none of the six targets produced a swatch.
        List<Palette.Swatch> swatchLists = palette.getSwatches();

        return !swatchLists.isEmpty() ? swatchLists.get(0).getRgb() : -1;
    }

    // Maps a hue in degrees to the fixed color of its hue section.
    private static int hueToSectionColor(float hue) {
        // Bands are open at the lower end and closed at the upper end, so 20 stays in section 1
        // and 20.5 goes to section 2. Hues up to 20, and any value outside every band, stay in
        // section 1. For example, hue 200 falls in (180, 210] and yields the colour of HSV(205,
        // 100%, 80%).
        DominantColorUtils.HueSection hueSection = DominantColorUtils.HueSection.HUE_SECTION_1;

        if (20 < hue && hue <= 45) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_2;
        } else if (45 < hue && hue <= 70) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_3;
        } else if (70 < hue && hue <= 100) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_4;
        } else if (100 < hue && hue <= 150) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_5;
        } else if (150 < hue && hue <= 180) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_6;
        } else if (180 < hue && hue <= 210) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_7;
        } else if (210 < hue && hue <= 260) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_8;
        } else if (260 < hue && hue <= 275) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_9;
        } else if (275 < hue && hue <= 310) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_10;
        } else if (310 < hue && hue <= 330) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_11;
        } else if (330 < hue && hue <= 360) {
            hueSection = DominantColorUtils.HueSection.HUE_SECTION_12;
        }
        return DominantColorUtils.HueSection.colorOf(hueSection);
    }

    private enum HueSection {
        HUE_SECTION_1(5, 85, 80),
        HUE_SECTION_2(30, 60, 65),
        HUE_SECTION_3(60, 100, 70),
        HUE_SECTION_4(90, 75, 65),
        HUE_SECTION_5(145, 100, 70),
        HUE_SECTION_6(170, 55, 60),
        HUE_SECTION_7(205, 100, 80),
        HUE_SECTION_8(225, 85, 85),
        HUE_SECTION_9(265, 75, 85),
        HUE_SECTION_10(295, 70, 75),
        HUE_SECTION_11(330, 60, 100),
        HUE_SECTION_12(350, 80, 100);

        private final int mColor;

        /**
         * Each constant's colour is computed once here. Hue is given in degrees, and saturation
         * and value as percentages scaled to 0..1, so (170, 55, 60) becomes HSV 170, 0.55, 0.60.
         */
        HueSection(int hue, int saturation, int value) {
            mColor = Color.HSVToColor(new float[]{
                    hue,
                    saturation / 100f,
                    value / 100f
            });
        }

        static int colorOf(HueSection section) {
            return section.getColor();
        }

        private int getColor() {
            return mColor;
        }
    }
}
