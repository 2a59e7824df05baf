/*
 * Maps an integer index to a fixed float gain factor by testing it against a chain of 32 named
 * constants. Indexes 1 through 31 each select their own constant, and the values rise strictly
 * with the index, from about 1.78 at 1 to about 50.12 at 31. Every other index, 0 and negatives
 * included, yields 1.0.
 */
package jp.co.draratro.mc.musicpro.util;

public class GainTable {


    /**
     * Declaration order does not affect the lookup, because getGain picks each constant by name.
     */
    private static final float GAIN_26 = 37.58374f;
    private static final float GAIN_27 = 39.81072f;
    private static final float GAIN_28 = 42.16965f;
    private static final float GAIN_29 = 44.668358f;
    private static final float GAIN_30 = 47.315125f;
    private static final float GAIN_31 = 50.118725f;
    /**
     * Serves both index 0 and the fallback; a factor of 1.0 leaves any value it multiplies
     * unchanged.
     */
    private static final float GAIN_0 = 1.0f;
    private static final float GAIN_1 = 1.7782794f;
    private static final float GAIN_2 = 2.5118864f;
    private static final float GAIN_3 = 3.1622777f;
    private static final float GAIN_4 = 3.5481339f;
    private static final float GAIN_5 = 3.9810717f;
    private static final float GAIN_6 = 4.466836f;
    private static final float GAIN_7 = 5.0118723f;
    private static final float GAIN_8 = 5.623413f;
    private static final float GAIN_9 = 6.3095737f;
    private static final float GAIN_10 = 7.0794578f;
    private static final float GAIN_11 = 7.943282f;
    private static final float GAIN_12 = 8.912509f;
    private static final float GAIN_13 = 10.0f;
    private static final float GAIN_14 = 11.220184f;
    private static final float GAIN_15 = 12.589254f;
    private static final float GAIN_16 = 14.125376f;
    private static final float GAIN_17 = 15.848932f;
    private static final float GAIN_18 = 17.782795f;
    private static final float GAIN_19 = 19.952623f;
    private static final float GAIN_20 = 22.38721f;
    private static final float GAIN_21 = 25.118864f;
    private static final float GAIN_22 = 28.18383f;
    private static final float GAIN_23 = 31.622776f;
    private static final float GAIN_24 = 33.496544f;
    private static final float GAIN_25 = 35.48134f;

    /**
     * Maps a gain index to its corresponding float gain value.
     *
     * @param index the gain index
     * @return the corresponding floating-point gain, or 1.0f for unknown values
     */
    public static float getGain(int index) {
        float gainVal;

        // Indexes are tested in ascending order, so index k passes k comparisons, and negatives or
        // values above 31 fail all 31 tests before reaching the default.
        if (index == 1) {
            gainVal = GAIN_1;
        } else if (index == 2) {
            gainVal = GAIN_2;
        } else if (index == 3) {
            gainVal = GAIN_3;
        } else if (index == 4) {
            gainVal = GAIN_4;
        } else if (index == 5) {
            gainVal = GAIN_5;
        } else if (index == 6) {
            gainVal = GAIN_6;
        } else if (index == 7) {
            gainVal = GAIN_7;
        } else if (index == 8) {
            gainVal = GAIN_8;
        } else if (index == 9) {
            gainVal = GAIN_9;
        } else if (index == 10) {
            gainVal = GAIN_10;
        } else if (index == 11) {
            gainVal = GAIN_11;
        } else if (index == 12) {
            gainVal = GAIN_12;
        } else if (index == 13) {
            gainVal = GAIN_13;
        } else if (index == 14) {
            gainVal = GAIN_14;
        } else if (index == 15) {
            gainVal = GAIN_15;
        } else if (index == 16) {
            gainVal = GAIN_16;
        } else if (index == 17) {
            gainVal = GAIN_17;
        } else if (index == 18) {
            gainVal = GAIN_18;
        } else if (index == 19) {
            gainVal = GAIN_19;
        } else if (index == 20) {
            gainVal = GAIN_20;
        } else if (index == 21) {
            gainVal = GAIN_21;
        } else if (index == 22) {
            gainVal = GAIN_22;
        } else if (index == 23) {
            gainVal = GAIN_23;
        } else if (index == 24) {
            gainVal = GAIN_24;
        } else if (index == 25) {
            gainVal = GAIN_25;
        } else if (index == 26) {
            gainVal = GAIN_26;
        } else if (index == 27) {
            gainVal = GAIN_27;
        } else if (index == 28) {
            gainVal = GAIN_28;
        } else if (index == 29) {
            gainVal = GAIN_29;
        } else if (index == 30) {
            gainVal = GAIN_30;
        } else if (index == 31) {
            gainVal = GAIN_31;
        } else {
            // Reached for 0, negative indexes and anything above 31; since every constant is
            // positive, callers never get a zero or negative factor.
            gainVal = GAIN_0;
        }
        // Always one of the 32 constants, never a computed value.
        return gainVal;
    }
}
