/*
 * Numbers eight studio presets from 1 to 8, and offers lookup by number and a list of constant
 * names.
 */
package jp.co.draratro.mc.musicpro.setting;

public class StudioPresets {

    /**
     * A number with no matching preset, such as 0 or 9, returns STANDARD, the same result as
     * preset 1.
     */
    public static StudioPreset fromValue(int value) {
        for (StudioPreset preset : StudioPreset.values()) {
            if (preset.mValue == value) {
                return preset;
            }
        }
        return StudioPreset.STANDARD;
    }

    /**
     * Built from values(), so names follow declaration order and index i is the preset numbered i
     * + 1.
     */
    public static String[] getPresetNames() {
        StudioPreset[] presets = StudioPreset.values();
        String[] names = new String[presets.length];

        for (int i = 0; i < presets.length; i++) {
            names[i] = presets[i].name();
        }

        return names;
    }


    public enum StudioPreset {
        STANDARD(1),
        VOCAL_NATURAL(2),
        VOCAL_MIDDLE(3),
        VOCAL_DEEP(4),
        GUITAR_ARPEGGIO(5),
        GUITAR_STROKE(6),
        PIANO_NATURAL(7),
        PIANO_POP(8),
        ;

        private final int mValue;

        StudioPreset(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
