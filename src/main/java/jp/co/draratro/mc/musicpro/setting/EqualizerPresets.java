/*
 * Numbers twenty equalizer presets from 1 to 20, and offers lookup by number and a list of
 * constant names.
 */
package jp.co.draratro.mc.musicpro.setting;

public class EqualizerPresets {
    /**
     * Scans values() in order; a number with no match, such as 0 or 21, falls back to HIGHPASS_1
     * instead of failing, so a bad number cannot be told apart from preset 1.
     */
    public static EqualizerPreset fromValue(int value) {
        for (EqualizerPreset preset : EqualizerPreset.values()) {
            if (preset.mValue == value) {
                return preset;
            }
        }
        return EqualizerPreset.HIGHPASS_1;
    }

    /**
     * Uses name(), so entries look like "GUITAR_RICH_1"; index i holds the preset numbered i + 1.
     */
    public static String[] getPresetNames() {
        EqualizerPreset[] presets = EqualizerPreset.values();
        String[] names = new String[presets.length];

        for (int i = 0; i < presets.length; i++) {
            names[i] = presets[i].name();
        }

        return names;
    }


    public enum EqualizerPreset {
        HIGHPASS_1(1),
        HIGHPASS_2(2),
        VOCAL_BRIGHT_1(3),
        VOCAL_BRIGHT_2(4),
        VOCAL_SMOOTH_1(5),
        VOCAL_SMOOTH_2(6),
        GUITAR_NATURAL_1(7),
        GUITAR_NATURAL_2(8),
        GUITAR_BRIGHT_1(9),
        GUITAR_BRIGHT_2(10),
        GUITAR_RICH_1(11),
        GUITAR_RICH_2(12),
        PIANO_NATURAL_1(13),
        PIANO_NATURAL_2(14),
        PIANO_BRIGHT_1(15),
        PIANO_BRIGHT_2(16),
        PIANO_RICH_1(17),
        PIANO_RICH_2(18),
        VOICE_BRIGHT(19),
        VOICE_RICH(20);

        private final int mValue;

        EqualizerPreset(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
