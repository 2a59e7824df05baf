package jp.co.draratro.mc.musicpro.ui.subtitles.model;

import jp.co.draratro.mc.musicpro.R;

/**
 * Choices of the subtitle style picker: the category, the fonts (named as FontCache.FontName, so
 * a picked font's name() loads its typeface) and the text colours.
 */
public final class CaptionModel {
    private CaptionModel() {
    }

    public enum CaptionModelType {
        FONT,
        COLOR
    }

    public enum CaptionImage {
        SANS_SERIF,
        SERIF,
        A02_POPPINS_SEMIBOLD,
        A04_ALLERTASTENCIL_REGULAR,
        A05_CONCERTONE_REGULAR,
        A08_BIORHYME_LIGHT,
        A10_SHRIKHAND_REGULAR,
        A11_GRAVITASONE_REGULAR,
        A12_AMATICSC_BOLD,
        A14_COVEREDBYYOURGRACE_REGULAR,
        A15_BADSCRIPT_REGULAR,
        A16_GAEGU_REGULAR,
        A17_GOCHIHAND_REGULAR,
        A18_PINYONSCRIPT_REGULAR,
        A20_OOOHBABY_REGULAR,
        J01_MPLUSROUNDED1C_BOLD,
        J02_MPLUSROUNDED1C_MEDIUM,
        J04_YUSEIMAGIC_REGULAR,
        J06_ROCKNROLLONE_REGULAR,
        J07_ZENKURENAIDO_REGULAR,
        J08_POTTAONE_REGULAR;

        /**
         * Groups of fonts, each read out by talkback under its own name.
         */
        public enum FontType {
            SYSTEM(R.string.subtitle_font_type_system),
            LATIN(R.string.subtitle_font_type_latin),
            JAPANESE(R.string.subtitle_font_type_japanese);

            private final int talkBackId;

            FontType(int talkBackId) {
                this.talkBackId = talkBackId;
            }

            public int getTalkBackId() {
                return talkBackId;
            }
        }

        /**
         * Latin fonts are named A.., Japanese fonts J..; the rest are the system fonts.
         */
        public static FontType getFontType(CaptionImage font) {
            if (font.name().startsWith("J")) {
                return FontType.JAPANESE;
            }
            if (font.name().startsWith("A")) {
                return FontType.LATIN;
            }
            return FontType.SYSTEM;
        }

        public int getImageId() {
            return R.drawable.subtitle_font_chip;
        }
    }

    public enum CaptionStyle {
        COLOR_01(R.color.subtitle_color_01),
        COLOR_02(R.color.subtitle_color_02),
        COLOR_03(R.color.subtitle_color_03),
        COLOR_04(R.color.subtitle_color_04),
        COLOR_05(R.color.subtitle_color_05),
        COLOR_06(R.color.subtitle_color_06),
        COLOR_07(R.color.subtitle_color_07),
        COLOR_08(R.color.subtitle_color_08),
        COLOR_09(R.color.subtitle_color_09);

        private final int colorId;

        CaptionStyle(int colorId) {
            this.colorId = colorId;
        }

        public int getColorId() {
            return colorId;
        }
    }
}
