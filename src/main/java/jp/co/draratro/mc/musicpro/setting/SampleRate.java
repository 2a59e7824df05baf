/*
 * Four sample rates, each with a value in Hz and a label. toString returns the label, so string
 * conversion shows text such as "48kHz". The default is 48 kHz, at index 1 of getOptions.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * サンプル・レートの選択値一覧。
 */
public enum SampleRate {
    RATE_44_1k(44100, "44.1kHz"),
    RATE_48k(48000, "48kHz"),
    RATE_88_2k(88200, "88.2kHz"),
    RATE_96k(96000, "96kHz");

    private final int mValue;
    private final String mText;

    SampleRate(int value, String text) {
        this.mValue = value;
        this.mText = text;
    }

    /**
     * サンプルレートのデフォルト値を取得。
     * @return サンプルレートのデフォルト値
     */
    public static SampleRate getDefaultValue() {
        return RATE_48k;
    }

    /**
     * サンプルレート選択肢配列を取得。
     * @return 選択肢
     */
    public static SampleRate[] getOptions() {
        // Rates are in ascending order; index 1 is the default RATE_48k.
        List<SampleRate> options = new ArrayList<>();
        options.add(RATE_44_1k);
        options.add(RATE_48k);
        options.add(RATE_88_2k);
        options.add(RATE_96k);
        return options.toArray(new SampleRate[0]);
    }

    /**
     * サンプルレート表示文字列を取得。
     * @return サンプルレート表示文字列
     */
    public String getText() {
        return mText;
    }

    /**
     * サンプルレート値を取得。
     * @return サンプルレート値
     */
    public int getValue() {
        return mValue;
    }

    /**
     * name() still gives "RATE_48k", but String.valueOf and concatenation give "48kHz".
     */
    @Override
    public String toString() {
        return mText;
    }
}
