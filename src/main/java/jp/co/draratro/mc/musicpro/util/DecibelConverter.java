/*
 * Maps a 0–255 volume index onto a decibel scale from -120 dB to +20 dB, and from there to a
 * linear gain and a display label. The scale is piecewise linear: seven segments, each a run of
 * steps from STEP_COUNTS with a per-step decibel increment at the same position in STEP_GAINS,
 * coarse at the quiet end and fine near the top. toDecibels walks these segments. toLabel,
 * toLinearGain and toVolumeLevel pin both ends before calling it, so index 0 means silence and 255
 * means exactly 20 dB.
 */
package jp.co.draratro.mc.musicpro.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.setting.ValueRecord;

public class DecibelConverter {

    /**
     * Floor of the scale; every index starts here before segment increments are added.
     */
    private static final float MIN_DB = -120.0f;

    private static final int MIN_INDEX = 0;

    private static final int MAX_INDEX = 255;

    private static final String MIN_LABEL = "-\u221E dB"; // -∞ dB

    private static final String MAX_LABEL = "20 dB";

    private static final float ZERO_GAIN = 0.0f;

    private static final float MAX_GAIN = 10.0f; // 20 dB

    private static final float MIN_STEP_GAIN = 0.0f;

    private static final float STEP_GAIN_5 = 5.0f;

    private static final float STEP_GAIN_2 = 2.0f;

    private static final float STEP_GAIN_1 = 1.0f;

    private static final float STEP_GAIN_HALF = 1.0f / 2;

    private static final float STEP_GAIN_FIFTH = 1.0f / 5;

    private static final float STEP_GAIN_TENTH = 1.0f / 10;

    private static final int STEP_SIZE_1 = 1;

    private static final int STEP_SIZE_4 = 4;

    private static final int STEP_SIZE_20 = 20;

    private static final int STEP_SIZE_40 = 40;

    private static final int STEP_SIZE_40_B = 40;

    private static final int STEP_SIZE_50 = 50;

    private static final int STEP_SIZE_101 = 101;

    /**
     * Entry i pairs with STEP_GAINS entry i, and the range bounds in getSegment must match the
     * running totals of these counts.
     */
    private static final List<Integer> STEP_COUNTS;

    /**
     * Full segments add 0, 20, 40, 40, 20 and 10 dB; the last segment adds 10 dB over its 100
     * steps up to index 255, landing on 20 dB.
     */
    private static final List<Float> STEP_GAINS;

    /**
     * Index 105 traces to 0 dB: -120 plus the full segments 0 to 4 (0+20+40+40+20), with no steps
     * into segment 5, so its gain is 1.0.
     */
    public static final ValueRecord UNITY_LEVEL = new ValueRecord(105, "1.0", 1.0f);

    /**
     * Index 93 traces to -6 dB: -120 plus 0+20+40+40 for segments 0 to 3, plus 28 half-decibel
     * steps (14 dB) into segment 4; 10^(-6/20) is about 0.5012.
     */
    public static final ValueRecord HALF_POWER_LEVEL = new ValueRecord(93, "0.5", 0.5011872f);

    static {
        STEP_COUNTS = new ArrayList<>();
        STEP_COUNTS.add(STEP_SIZE_1);
        STEP_COUNTS.add(STEP_SIZE_4);
        STEP_COUNTS.add(STEP_SIZE_20);
        STEP_COUNTS.add(STEP_SIZE_40);
        STEP_COUNTS.add(STEP_SIZE_40_B);
        STEP_COUNTS.add(STEP_SIZE_50);
        STEP_COUNTS.add(STEP_SIZE_101);
        // Total 256 steps

        STEP_GAINS = new ArrayList<>();
        STEP_GAINS.add(MIN_STEP_GAIN);
        STEP_GAINS.add(STEP_GAIN_5);
        STEP_GAINS.add(STEP_GAIN_2);
        STEP_GAINS.add(STEP_GAIN_1);
        STEP_GAINS.add(STEP_GAIN_HALF);
        STEP_GAINS.add(STEP_GAIN_FIFTH);
        STEP_GAINS.add(STEP_GAIN_TENTH);
    }

    public static String toLabel(int index) {
        String result;

        if (index <= MIN_INDEX) {
            result = MIN_LABEL;

        } else if (index >= MAX_INDEX) {
            result = MAX_LABEL;

        } else {
            // Rounding to one decimal with HALF_UP keeps the float error of the 0.2 and 0.1 dB
            // steps out of the label; index 100, for example, gives "-2.5 dB".
            BigDecimal gain = BigDecimal.valueOf(toDecibels(index)).setScale(1, RoundingMode.HALF_UP);
            result = gain.toString() + " dB";
        }

        return result;
    }

    public static float toDecibels(int index) {
        float result;

        // Negative indexes throw. An index above 255 falls into segment 0 through getSegment and,
        // with a zero step gain there, yields -120 dB.
        if (index >= 0) {
            int segment = getSegment(index);
            // Starts 1-based; each full segment passed subtracts its step count, leaving the
            // 1-based offset within the final segment.
            int position = index + 1;

            result = MIN_DB;
            for (int i = 0; i <= segment; i++) {
                float step;

                if (i == segment) {
                    step = partialGain(position, i);
                } else {
                    step = segmentGain(i);
                    position -= STEP_COUNTS.get(i);
                }

                result += step;
            }

        } else {
            throw new IndexOutOfBoundsException();
        }

        return result;
    }

    public static ValueRecord toVolumeLevel(int index) {
        ValueRecord result = null;

        if (index <= MIN_INDEX) {
            // Any non-positive index collapses to record index 0 with zero gain, and anything from
            // 255 up becomes record 255 with gain 10 (20 dB).
            result = new ValueRecord(0, MIN_LABEL, ZERO_GAIN);

        } else if (index >= MAX_INDEX) {
            result = new ValueRecord(255, MAX_LABEL, MAX_GAIN);

        } else {
            final float decibels = toDecibels(index);
            final String label = BigDecimal.valueOf(decibels).setScale(1, RoundingMode.HALF_UP) + " dB";
            // Amplitude ratio 10^(dB/20); the pinned low end skips this, so index 0 gives gain 0
            // rather than 10^-6.
            final float gain = (float) Math.pow(10.0f, decibels / 20.0f);

            result = new ValueRecord(index, label, gain);
        }

        return result;
    }

    public static float toLinearGain(int index) {
        float result;

        if (index <= MIN_INDEX) {
            result = ZERO_GAIN;

        } else if (index >= MAX_INDEX) {
            result = MAX_GAIN;

        } else {
            result = (float) Math.pow(10.0f, toDecibels(index) / 20.0f);
        }

        return result;
    }

    /**
     * The upper bounds are the running totals of STEP_COUNTS minus one, so 24 is the last index of
     * segment 2 and 25 the first of segment 3.
     */
    private static int getSegment(int index) {
        int result;

        if (index <= 0) {
            result = 0;

        } else if (index <= 4) {
            result = 1;

        } else if (index <= 24) {
            result = 2;

        } else if (index <= 64) {
            result = 3;

        } else if (index <= 104) {
            result = 4;

        } else if (index <= 154) {
            result = 5;

        } else if (index <= 255) {
            result = 6;

        } else {
            result = 0;
        }

        return result;
    }

    private static float partialGain(int position, int segment) {
        // Position 1 means no steps into the segment, so the first index of each segment equals
        // the sum of the full segments before it.
        int step = position - 1;
        return step * STEP_GAINS.get(segment);
    }

    private static float segmentGain(int segment) {
        return STEP_COUNTS.get(segment) * STEP_GAINS.get(segment);
    }

}
