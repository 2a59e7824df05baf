/*
 * Two-value ON/OFF choice listed with ON first. getOptions returns the labels in that order, so
 * index 0 is ON and index 1 is OFF.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * ON/OFFの選択値一覧(ON優先)。
 */
public enum OnOffOption2 {

    ON("ON"),
    OFF("OFF");

    private final String mDisplayText;

    OnOffOption2(String displayText) {
        mDisplayText = displayText;
    }

    /**
     * ON/OFFのデフォルト値を取得。
     * @return ON/OFFのデフォルト値
     */
    public static OnOffOption2 getDefaultValue() {
        // The default is OFF even though OFF sits at index 1 of the option labels.
        return OFF;
    }

    /**
     * ON/OFF選択肢配列を取得。
     * @return 選択肢
     */
    public static String[] getOptions() {
        List<String> options = new ArrayList<>();
        options.add(ON.mDisplayText);
        options.add(OFF.mDisplayText);
        return options.toArray(new String[0]);
    }

    /**
     * 表示文字列を取得。
     * @return 表示文字列
     */
    public String getDisplayText() {
        return mDisplayText;
    }
}
