/*
 * Pairs OFF and ON with a label and an int, 0 and 1; toString returns the label so the constants
 * can be shown directly in lists.
 */
package jp.co.draratro.mc.musicpro.setting;

public enum OnOffOption {
    OFF("OFF", 0),
    ON("ON", 1);

    private final String mText;
    private final int mValue;

    OnOffOption(String text, int value) {
        mText = text;
        mValue = value;
    }

    public String getText() {
        return mText;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mText;
    }
}
