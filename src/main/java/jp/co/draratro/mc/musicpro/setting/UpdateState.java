/*
 * Two update states, LATEST as 1 and NO_VALUE as 2, each with a text key; no lookup is offered.
 */
package jp.co.draratro.mc.musicpro.setting;

public enum UpdateState {
    LATEST(1, "latest"),
    NO_VALUE(2, "no-value");

    private int mValue;
    private String mText;

    UpdateState(int value, String text) {
        mValue = value;
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public int getValue() {
        return mValue;
    }
}
