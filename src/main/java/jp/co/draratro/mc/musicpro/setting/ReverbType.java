/*
 * Seven reverb choices, each with a label and a short value string. The label is fetched from a
 * string resource through AppUtils.getFormattedString. Several parallel arrays are built in
 * declaration order: constant names, labels with off, labels without off, and the constants
 * themselves. Indexes from getReverbDisplayOptions are offset by one from the others.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * リバーブの選択値一覧。
 */
public enum ReverbType {

    /**
     * Each label is fetched once, when the enum is first initialized, and kept in a final field,
     * so later calls never fetch it again. The second argument is the short value returned by
     * getValue.
     */
    REVERB_OFF(AppUtils.getFormattedString(R.string.reverb_off), "off"),
    REVERB_SHORT(AppUtils.getFormattedString(R.string.reverb_short), "reverb_s"),
    REVERB_MIDDLE(AppUtils.getFormattedString(R.string.reverb_middle), "reverb_m"),
    REVERB_LONG(AppUtils.getFormattedString(R.string.reverb_long), "reverb_l"),
    REVERB_DARK_SHORT(AppUtils.getFormattedString(R.string.reverb_dark_short), "reverb_dark_s"),
    REVERB_DARK_MIDDLE(AppUtils.getFormattedString(R.string.reverb_dark_middle), "reverb_dark_m"),
    REVERB_DARK_LONG(AppUtils.getFormattedString(R.string.reverb_dark_long), "reverb_dark_l");

    private final String mDisplayText;
    private final String mValue;

    ReverbType(String displayText, String value) {
        mDisplayText = displayText;
        mValue = value;
    }

    /**
     * リバーブ定数名の文字列配列を取得。
     * @return 選択肢
     */
    public static String[] getDbOptions() {
        List<String> options = new ArrayList<>();
        // ReverbType does not override toString, so String.valueOf gives the constant name such as
        // "REVERB_SHORT", not the label or the value "reverb_s".
        options.add(String.valueOf(REVERB_OFF));
        options.add(String.valueOf(REVERB_SHORT));
        options.add(String.valueOf(REVERB_MIDDLE));
        options.add(String.valueOf(REVERB_LONG));
        options.add(String.valueOf(REVERB_DARK_SHORT));
        options.add(String.valueOf(REVERB_DARK_MIDDLE));
        options.add(String.valueOf(REVERB_DARK_LONG));
        return options.toArray(new String[0]);
    }

    /**
     * リバーブのデフォルト値を取得。
     * @return リバーブのデフォルト値
     */
    public static ReverbType getDefaultValue() {
        return REVERB_OFF;
    }

    /**
     * リバーブ選択肢文字列配列を取得。
     * @return 選択肢
     */
    public static String[] getDisplayOptions() {
        // Same order as getReverbOptions, so index i names the same constant in both, with index 0
        // as REVERB_OFF.
        List<String> options = new ArrayList<>();
        options.add(REVERB_OFF.mDisplayText);
        options.add(REVERB_SHORT.mDisplayText);
        options.add(REVERB_MIDDLE.mDisplayText);
        options.add(REVERB_LONG.mDisplayText);
        options.add(REVERB_DARK_SHORT.mDisplayText);
        options.add(REVERB_DARK_MIDDLE.mDisplayText);
        options.add(REVERB_DARK_LONG.mDisplayText);
        return options.toArray(new String[0]);
    }

    /**
     * リバーブ選択肢文字列(オフ以外)配列を取得。
     *
     * @return リバーブ選択肢文字列(オフ以外)配列
     */
    public static String[] getReverbDisplayOptions() {
        // REVERB_OFF is left out, so index i here matches index i+1 in getDisplayOptions and
        // getReverbOptions; for example, index 0 is REVERB_SHORT.
        List<String> options = new ArrayList<>();
        options.add(REVERB_SHORT.mDisplayText);
        options.add(REVERB_MIDDLE.mDisplayText);
        options.add(REVERB_LONG.mDisplayText);
        options.add(REVERB_DARK_SHORT.mDisplayText);
        options.add(REVERB_DARK_MIDDLE.mDisplayText);
        options.add(REVERB_DARK_LONG.mDisplayText);
        return options.toArray(new String[0]);
    }

    /**
     * リバーブ選択肢配列を取得。
     * @return 選択肢
     */
    public static ReverbType[] getReverbOptions() {
        List<ReverbType> options = new ArrayList<>();
        options.add(REVERB_OFF);
        options.add(REVERB_SHORT);
        options.add(REVERB_MIDDLE);
        options.add(REVERB_LONG);
        options.add(REVERB_DARK_SHORT);
        options.add(REVERB_DARK_MIDDLE);
        options.add(REVERB_DARK_LONG);
        return options.toArray(new ReverbType[0]);
    }

    /**
     * 表示文字列を取得。
     * @return 表示文字列
     */
    public String getDisplayText() {
        return mDisplayText;
    }

    /**
     * 値を取得。
     * @return 値
     */
    public String getValue() {
        // Returns the short key such as "reverb_m", which differs from the constant name that
        // getDbOptions returns.
        return mValue;
    }
}
