package jp.co.draratro.mc.musicpro.setting;

/**
 * ON/OFFの値の選択値一覧。
 * OFF is 0 and ON is 1, set explicitly and not taken from ordinal().
 */
public enum OnOffFlag {

    /**
     * Values equal the ordinals: OFF is 0 and ON is 1.
     */
    OFF(0),
    ON(1);

    private final int mValue;

    OnOffFlag(int value) {
        mValue = value;
    }

    /**
     * 設定値取得。
     * @return 設定値
     */
    public int getValue() {
        return mValue;
    }
}
