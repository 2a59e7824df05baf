package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import jp.co.draratro.mc.musicpro.util.AudioDataUtils;

/**
 * Four positions, each scaled by AudioDataUtils.scaleBy192 against length at construction. The
 * setters store values as given, without scaling.
 */
public class SampleOffsets {
    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private int fourthValue;

    public SampleOffsets(int firstValue, int secondValue, int thirdValue, int fourthValue, int length) {
        // The cast narrows the scaled result to int.
        this.firstValue = (int) AudioDataUtils.scaleBy192(firstValue, length);
        this.secondValue = (int) AudioDataUtils.scaleBy192(secondValue, length);
        this.thirdValue = (int) AudioDataUtils.scaleBy192(thirdValue, length);
        this.fourthValue = (int) AudioDataUtils.scaleBy192(fourthValue, length);
    }

    public int getFirstValue() {
        return firstValue;
    }

    public int getFourthValue() {
        return fourthValue;
    }

    public int getThirdValue() {
        return thirdValue;
    }

    public int getSecondValue() {
        return secondValue;
    }

    public void setFirstValue(int firstValue) {
        this.firstValue = firstValue;
    }

    public void setFourthValue(int fourthValue) {
        this.fourthValue = fourthValue;
    }

    public void setThirdValue(int thirdValue) {
        this.thirdValue = thirdValue;
    }

    public void setSecondValue(int secondValue) {
        this.secondValue = secondValue;
    }
}
