/*
 * Defines three alert modes, each with a fixed Japanese display label, plus a default and two
 * option arrays: one holds the constants and the other their labels. Both arrays are built in the
 * same order, so an index picked from the label array selects the matching constant from
 * getModeOptions.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * 警告モードの選択値一覧。
 */
public enum AlertMode {

    SOUND_AND_FLASH("音+表示"),
    ONLY_SOUND("音のみ"),
    ONLY_FLASH("表示のみ");

    private final String mDisplayText;

    AlertMode(String displayText) {
        mDisplayText = displayText;
    }

    /**
     * 警告モードのデフォルト値を取得。
     * @return 警告モードのデフォルト値
     */
    public static AlertMode getDefaultValue() {
        return SOUND_AND_FLASH;
    }

    /**
     * 警告モード選択肢配列を取得。
     * @return 選択肢
     */
    public static AlertMode[] getModeOptions() {
        // A new list and array are built on each call, in declaration order, so index 0 is always
        // the default SOUND_AND_FLASH.
        List<AlertMode> options = new ArrayList<>();
        options.add(SOUND_AND_FLASH);
        options.add(ONLY_SOUND);
        options.add(ONLY_FLASH);
        return options.toArray(new AlertMode[0]);
    }

    /**
     * 警告モード選択肢文字列配列を取得。
     * @return 選択肢
     */
    public static String[] getOptions() {
        // The order must match getModeOptions exactly, or a label's index would pick the wrong
        // constant.
        List<String> options = new ArrayList<>();
        options.add(SOUND_AND_FLASH.mDisplayText);
        options.add(ONLY_SOUND.mDisplayText);
        options.add(ONLY_FLASH.mDisplayText);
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
