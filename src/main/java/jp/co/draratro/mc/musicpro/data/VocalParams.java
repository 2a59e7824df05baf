package jp.co.draratro.mc.musicpro.data;

/**
 * Mutable holder for audio and processing parameters. Neither the constructor nor the setters
 * check ranges, so zero or negative values are stored as given.
 */
public class VocalParams {

    private int sampleRate;
    private int channels;
    private int frameSize;
    private int hopSize;
    private float gain;
    private int threshold;
    private int offset;
    private int quality;

    /**
     * Six of the eight parameters are int, so swapping two of them, such as frameSize and hopSize,
     * still compiles. Keep the order: sampleRate, channels, frameSize, hopSize, gain, threshold,
     * offset, quality.
     */
    public VocalParams(int sampleRate, int channels, int frameSize, int hopSize, float gain, int threshold, int offset, int quality) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frameSize = frameSize;
        this.hopSize = hopSize;
        this.gain = gain;
        this.threshold = threshold;
        this.offset = offset;
        this.quality = quality;
    }

    /**
     * Gets the quality
     *
     * @return quality int
     */

    public int getQuality() {
        return quality;
    }


    /**
     * Gets the threshold
     *
     * @return threshold int
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Gets the hopSize
     *
     * @return hopSize int
     */
    public int getHopSize() {
        return hopSize;
    }

    /**
     * Gets the gain
     *
     * @return gain float
     */
    public float getGain() {
        return gain;
    }

    /**
     * Gets the offset
     *
     * @return offset int
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Gets the frameSize
     *
     * @return frameSize int
     */
    public int getFrameSize() {
        return frameSize;
    }

    /**
     * Gets the number of channels
     *
     * @return channels int
     */
    public int getChannels() {
        return channels;
    }

    /**
     * Gets the SampleRate
     *
     * @return sampleRate int
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Sets The Quality
     *
     * @param quality
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Sets the Threshold
     *
     * @param threshold
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Sets the HopSize
     *
     * @param hopSize
     */
    public void setHopSize(int hopSize) {
        this.hopSize = hopSize;
    }

    /**
     * Sets the Gain
     *
     * @param gain
     */
    public void setGain(float gain) {
        this.gain = gain;
    }

    /**
     * Sets the Offset
     *
     * @param offset
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Sets the FrameSize
     *
     * @param frameSize
     */
    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    /**
     * Sets the number of Channels
     *
     * @param channels
     */
    public void setChannels(int channels) {
        this.channels = channels;
    }

    /**
     * Sets the SampleRate
     *
     * @param sampleRate
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }


}
