package jp.co.draratro.mc.musicpro.setting;

/**
 * OFF is 0 and ON is 1, set explicitly and not taken from ordinal().
 */
public enum OnOffFlag {
    OFF(0),
    ON(1);

    private final int mValue;

    OnOffFlag(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
