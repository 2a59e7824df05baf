/*
 * Time signature choices, each with a display label, numerator and denominator. getBeatType maps a
 * label back to its constant by exact match and falls back to FOUR_FOUR. Both option arrays follow
 * declaration order, so a label's index equals its constant's index.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * 拍子の選択値一覧。
 */
public enum TimeSignature {

    /**
     * OFF is stored as 1/4, so the numerator and denominator stay nonzero even when no time
     * signature is chosen.
     */
    OFF("なし", 1, 4),
    FOUR_FOUR("4/4", 4, 4),
    THREE_FOUR("3/4", 3, 4),
    SIX_EIGHT("6/8", 6, 8);

    private final String mDisplayText;
    private final int mNumerator;
    private final int mDenominator;

    TimeSignature(String displayText, int numerator, int denominator) {
        mDisplayText = displayText;
        mNumerator = numerator;
        mDenominator = denominator;
    }

    /**
     * 拍子選択肢配列を取得。
     * @return 選択肢
     */
    public static TimeSignature[] getBeatOptions() {
        List<TimeSignature> options = new ArrayList<>();
        options.add(OFF);
        options.add(FOUR_FOUR);
        options.add(THREE_FOUR);
        options.add(SIX_EIGHT);
        return options.toArray(new TimeSignature[0]);
    }

    /**
     * 拍子表示文字列から対応するタイムシグネチャ値を取得。
     * @param text 拍子表示文字列
     * @return 対応するタイムシグネチャ値
     */
    public static TimeSignature getBeatType(String text) {
        for (TimeSignature time : values()) {
            // Matching uses equals on the stored label. A null or unknown label such as "2/4"
            // returns FOUR_FOUR, the same as the default, and OFF is returned only for its exact
            // label.
            if (time.mDisplayText.equals(text)) {
                return time;
            }
        }
        return FOUR_FOUR;
    }

    /**
     * 拍子デフォルト値を取得。
     * @return 拍子デフォルト値
     */
    public static TimeSignature getDefaultValue() {
        return FOUR_FOUR;
    }

    /**
     * 拍子選択肢配列を取得。
     * @return 選択肢
     */
    public static String[] getOptions() {
        List<String> options = new ArrayList<>();
        // The order must match getBeatOptions so that a label's index selects the same constant.
        options.add(OFF.mDisplayText);
        options.add(FOUR_FOUR.mDisplayText);
        options.add(THREE_FOUR.mDisplayText);
        options.add(SIX_EIGHT.mDisplayText);
        return options.toArray(new String[0]);

    }

    /**
     * 分母を取得。
     * @return 分母
     */
    public int getDenominator() {
        return mDenominator;
    }

    /**
     * 表示文字列を取得。
     * @return 表示文字列
     */
    public String getDisplayText() {
        return mDisplayText;
    }

    /**
     * 分子を取得。
     * @return 分子
     */
    public int getNumerator() {
        return mNumerator;
    }
}
