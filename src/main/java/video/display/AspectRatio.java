/*
 * Lists the aspect ratios on offer, each pairing an integer code with an android.util.Rational;
 * getType turns a code back into a constant and falls back to the configured default.
 */
package video.display;

import android.util.Rational;

import java.util.List;

import app.video.constants.VideoConstants;

public enum AspectRatio {
    _16_9(1, new Rational(16, 9)),
    _9_16(2, new Rational(9, 16)),
    _1_1(3, new Rational(1, 1)),
    _21_9(4, new Rational(21, 9)),
    _4_5(5, new Rational(4, 5));

    private final int mValue;
    private final Rational mRatio;

    AspectRatio(int newValue, Rational newRatio) {
        mValue = newValue;
        mRatio = newRatio;
    }

    public static List<AspectRatio> getOptions() {
        // Returns a fixed, unmodifiable list whose order differs from declaration order, so
        // values() cannot replace it.
        return List.of(_9_16, _16_9, _4_5, _21_9, _1_1);
    }

    /**
     * Linear scan: code 4 yields _21_9, while 0 or 6 match nothing and return
     * VideoConstants.DEFAULT_ASPECT_RATIO.
     */
    public static AspectRatio getType(final int value) {
        for (final AspectRatio type : values()) {
            if (type.value() == value) {
                return type;
            }
        }
        return VideoConstants.DEFAULT_ASPECT_RATIO;
    }

    public Rational getRatio() {
        return mRatio;
    }

    public int value() {
        return mValue;
    }
}
