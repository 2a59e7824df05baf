/*
 * Converts count-in choices between a display position and a stored measure count. The position is
 * the index into the label array from getOptions, and the value is the number of measures.
 * getPositionOfValue and getValueOfPosition scan values() in both directions and fall back to
 * MEASURE1 when nothing matches.
 */
package jp.co.draratro.mc.musicpro.setting;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;

/**
 * カウントイン小節数の選択値一覧。
 */
public enum CountInMeasure {

    /**
     * Positions run 0 to 4. The value equals the position only up to MEASURE2: MEASURE3 is
     * position 3 but 4 measures, and MEASURE5 is position 4 but 8 measures.
     */
    OFF(0, 0),
    MEASURE1(1, 1),
    MEASURE2(2, 2),
    MEASURE3(3, 4),
    MEASURE5(4, 8);

    /** 表示位置 */
    private final int mPosition;
    /** 小節数値 */
    private final int mValue;

    CountInMeasure(int position, int value) {
        mPosition = position;
        mValue = value;
    }

    /**
     * カウントイン小節数値デフォルト値を取得。
     * @return カウントイン小節数値デフォルト値
     */
    public static CountInMeasure getDefaultValue() {
        return OFF;
    }

    /**
     * カウントイン小節数選択肢配列を取得。
     * @param context コンテキスト
     * @return 選択肢
     */
    public static String[] getOptions(Context context) {
        List<String> options = new ArrayList<>();
        // The five labels must stay in position order 0 to 4, because the position returned by
        // getPositionOfValue is used as an index into this array.
        options.add(context.getString(R.string.count_in_off));
        options.add(context.getString(R.string.count_in_measure1));
        options.add(context.getString(R.string.count_in_measure2));
        options.add(context.getString(R.string.count_in_measure3));
        options.add(context.getString(R.string.count_in_measure5));
        return options.toArray(new String[0]);
    }

    /**
     * 小節数値から対応する表示位置を取得。
     * @param value 小節数値
     * @return 対応する表示位置
     */
    public static int getPositionOfValue(int value) {
        // Example: value 4 matches MEASURE3 and returns 3. Value 3 matches no constant, so it
        // falls back to position 1 (MEASURE1), not to OFF.
        for (CountInMeasure measure : values()) {
            if (measure.mValue == value) {
                return measure.mPosition;
            }
        }
        return MEASURE1.mPosition;
    }

    /**
     * 表示位置から対応する小節数値を取得。
     * @param position 表示位置
     * @return 対応する小節数値
     */
    public static int getValueOfPosition(int position) {
        // Example: position 4 returns 8. An out-of-range position such as -1 or 5 returns 1, the
        // count of MEASURE1.
        for (CountInMeasure measure : values()) {
            if (measure.mPosition == position) {
                return measure.mValue;
            }
        }
        return MEASURE1.mValue;
    }

    /**
     * 小節数値を取得。
     * @return 小節数値
     */
    public int getValue() {
        return mValue;
    }
}
