/*
 * Holds pitch settings: integer reference frequencies from 410 to 470 Hz, twelve keys and eight
 * scales. Each key and scale stores an integer value starting at 1. The option methods turn these
 * into label arrays in declaration order, so a label's index equals the constant's ordinal.
 * getKeyOfValue and getScaleOfValue map a stored integer back to its constant by linear scan,
 * falling back to C or CHROMATIC.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.stream.IntStream;

/**
 * ピッチの基準周波数、音名、スケール。
 */
public class PitchSettings {

    /**
     * Both bounds are inclusive, so getFrequencies returns 61 values.
     */
    public static final int MIN_FREQUENCY = 410;
    public static final int MAX_FREQUENCY = 470;

    /**
     * 周波数選択肢配列を取得。
     * @return 周波数選択肢配列
     */
    public static String[] getFrequencyOptions() {
        int[] values = PitchSettings.getFrequencies();
        String[] options = new String[values.length];
        // Each label shares its index with getFrequencies; for example, index 30 is 410 + 30,
        // shown as "440Hz".
        for (int i = 0; i < values.length; i++) {
            options[i] = values[i] + "Hz";
        }
        return options;
    }

    /**
     * 周波数配列を取得。
     * @return 周波数
     */
    public static int[] getFrequencies() {
        return IntStream.rangeClosed(MIN_FREQUENCY, MAX_FREQUENCY).toArray();
    }

    /**
     * キーの設定値から対応するキーの値を取得。
     * @param value キーの設定値
     * @return 対応するキーの値
     */
    public static Key getKeyOfValue(int value) {
        // Example: value 10 returns A. Values outside 1 to 12, such as 0 or 13, return C.
        for (Key key : Key.values()) {
            if (Key.valueOfKey(key) == value) {
                return key;
            }
        }
        return Key.C;
    }

    /**
     * キー選択肢配列を取得。
     * @return キー選択肢配列
     */
    public static String[] getKeyOptions() {
        Key[] keys = Key.values();
        String[] options = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            options[i] = Key.textOf(keys[i]);
        }
        return options;
    }

    /**
     * スケールの設定値から対応するスケールの値を取得。
     * @param value スケールの設定値
     * @return 対応するスケールの値
     */
    public static Scale getScaleOfValue(int value) {
        // Values outside 1 to 8, such as 0, fall back to CHROMATIC.
        for (Scale scale : Scale.values()) {
            if (Scale.valueOfScale(scale) == value) {
                return scale;
            }
        }
        return PitchSettings.Scale.CHROMATIC;
    }

    /**
     * スケール選択肢配列を取得。
     * @return スケール選択肢配列
     */
    public static String[] getScaleOptions() {
        Scale[] values = Scale.values();
        String[] options = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Labels are the raw constant names such as "HARMONIC_MINOR", not display text.
            options[i] = values[i].name();
        }
        return options;
    }

    public enum Key {
        /**
         * Values run from 1 to 12 in chromatic order from C, always one more than the ordinal.
         * Each sharp and its enharmonic flat share one constant with a combined label.
         */
        C("C", 1),
        Db("C#/Db", 2),
        D("D", 3),
        Eb("D#/Eb", 4),
        E("E", 5),
        F("F", 6),
        Gb("F#/Gb", 7),
        G("G", 8),
        Ab("G#/Ab", 9),
        A("A", 10),
        Bb("A#/Bb", 11),
        B("B", 12),;

        private final String mText;
        private final int mValue;

        Key(String text, int value) {
            mText = text;
            mValue = value;
        }

        static String textOf(Key key) {
            return key.mText;
        }

        static int valueOfKey(Key key) {
            return key.mValue;
        }

        public String getText() {
            return mText;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum Scale {
        /**
         * Values run from 1 to 8, one more than the ordinal.
         */
        CHROMATIC(1),
        MAJOR(2),
        MELODIC_MINOR(3),
        HARMONIC_MINOR(4),
        NATURAL_MINOR(5),
        MAJOR_PENTATONIC(6),
        MINOR_PENTATONIC(7),
        BLUES(8),;

        private final int mValue;

        Scale(int value) {
            mValue = value;
        }

        static int valueOfScale(Scale scale) {
            return scale.mValue;
        }

        public int getValue() {
            return mValue;
        }
    }
}
