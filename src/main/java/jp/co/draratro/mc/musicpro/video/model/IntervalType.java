/*
 * Lists the interval kinds with the fixed integer codes written to the "interval_type" column, and
 * getType maps a stored code back to its constant.
 */
package jp.co.draratro.mc.musicpro.video.model;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public enum IntervalType {
    VIDEO(0),
    VIDEO_BGM(1),
    BGM(2),
    SUBTITLE(3),
    PHOTO(4),
    BACKGROUND(5),
    EXTENSION(6);

    private final int mValue;

    IntervalType(int value) {
        mValue = value;
    }

    public static IntervalType getType(int value) {
        for (IntervalType t : IntervalType.values()) {
            if (t.mValue == value) {
                return t;
            }
        }
        // An unknown code is not rejected: a warning is logged and VIDEO is returned, so
        // getType(9) yields VIDEO.
        LogUtils.warnWithTag("VideoProject", "Missing interval type " + value +"; Return default type 'VIDEO'.");
        return VIDEO;
    }

    public int getValue() {
        return mValue;
    }
}
