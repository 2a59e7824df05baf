/*
 * Defines the equalizer choices, each with a localized display label and a short key string. The
 * three static option methods list the constants in the same order, so an index picked from
 * getDisplayOptions selects the same entry in getDbOptions and getEqualizerOptions. EQUALIZER_OFF
 * comes first and is also the default.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public enum Equalizer {
    /**
     * Each label is looked up through AppUtils while the enum class is being initialised, so it is
     * read once and kept for the life of the process rather than looked up again later.
     */
    EQUALIZER_OFF(AppUtils.getFormattedString(R.string.equalizer_off), "off"),
    EQUALIZER_HIGHPASS_1(AppUtils.getFormattedString(R.string.equalizer_highpass_1), "eq_hp1"),
    EQUALIZER_HIGHPASS_2(AppUtils.getFormattedString(R.string.equalizer_highpass_2), "eq_hp2"),
    EQUALIZER_VOCAL_BRIGHT_1(AppUtils.getFormattedString(R.string.equalizer_vocal_bright_1), "eq_vocal_bright1"),
    EQUALIZER_VOCAL_BRIGHT_2(AppUtils.getFormattedString(R.string.equalizer_vocal_bright_2), "eq_vocal_bright2"),
    EQUALIZER_VOCAL_SMOOTH_1(AppUtils.getFormattedString(R.string.equalizer_vocal_smooth_1), "eq_vocal_smooth1"),
    EQUALIZER_VOCAL_SMOOTH_2(AppUtils.getFormattedString(R.string.equalizer_vocal_smooth_2), "eq_vocal_smooth2")
    ;

    private final String mDisplayText;
    private final String mValue;

    Equalizer(String displayText, String value) {
        mDisplayText = displayText;
        mValue = value;
    }

    /**
     * Stores constant names, not keys: String.valueOf calls toString, which this enum does not
     * override, so entries are names such as "EQUALIZER_HIGHPASS_1" rather than getValue's
     * "eq_hp1".
     */
    public static String[] getDbOptions() {
        List<String> options = new ArrayList<>();
        options.add(String.valueOf(EQUALIZER_OFF));
        options.add(String.valueOf(EQUALIZER_HIGHPASS_1));
        options.add(String.valueOf(EQUALIZER_HIGHPASS_2));
        options.add(String.valueOf(EQUALIZER_VOCAL_BRIGHT_1));
        options.add(String.valueOf(EQUALIZER_VOCAL_BRIGHT_2));
        options.add(String.valueOf(EQUALIZER_VOCAL_SMOOTH_1));
        options.add(String.valueOf(EQUALIZER_VOCAL_SMOOTH_2));
        return options.toArray(new String[0]);
    }

    public static Equalizer getDefaultValue() {
        return EQUALIZER_OFF;
    }

    public static String[] getDisplayOptions() {
        List<String> options = new ArrayList<>();
        options.add(EQUALIZER_OFF.mDisplayText);
        options.add(EQUALIZER_HIGHPASS_1.mDisplayText);
        options.add(EQUALIZER_HIGHPASS_2.mDisplayText);
        options.add(EQUALIZER_VOCAL_BRIGHT_1.mDisplayText);
        options.add(EQUALIZER_VOCAL_BRIGHT_2.mDisplayText);
        options.add(EQUALIZER_VOCAL_SMOOTH_1.mDisplayText);
        options.add(EQUALIZER_VOCAL_SMOOTH_2.mDisplayText);
        return options.toArray(new String[0]);
    }

    public static Equalizer[] getEqualizerOptions() {
        List<Equalizer> options = new ArrayList<>();
        options.add(EQUALIZER_OFF);
        options.add(EQUALIZER_HIGHPASS_1);
        options.add(EQUALIZER_HIGHPASS_2);
        options.add(EQUALIZER_VOCAL_BRIGHT_1);
        options.add(EQUALIZER_VOCAL_BRIGHT_2);
        options.add(EQUALIZER_VOCAL_SMOOTH_1);
        options.add(EQUALIZER_VOCAL_SMOOTH_2);
        return options.toArray(new Equalizer[0]);
    }

    /**
     * Short key such as "off" or "eq_vocal_bright1", distinct from both the display label and the
     * constant name.
     */
    public String getValue() {
        return mValue;
    }
}
