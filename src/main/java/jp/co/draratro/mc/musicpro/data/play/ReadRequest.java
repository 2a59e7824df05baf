/*
 * Carries one read's position, channel count, block count and mix index, plus scratch buffers that
 * play items return or fill.
 */
package jp.co.draratro.mc.musicpro.data.play;

public class ReadRequest {
    /**
     * Holds 32*4*24 = 3072 floats and is returned unchanged by TakePlayItem whenever a take has
     * nothing to play.
     */
    public float[] sampleBuffer = new float[32*4*24];
    public float[] emptyBuffer = new float[0];

    public float[] outputBuffer;

    @Override
    public ReadRequest clone() {
        ReadRequest clone = new ReadRequest();
        clone.setPosition(getPosition());
        clone.setChannels(getChannels());
        clone.setBlockCount(getBlockCount());
        return clone;
    }

    public int getChannels() {
        return channels;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public float[] getEmptyBuffer() {
        return emptyBuffer;
    }

    public float[] getOutputBuffer() {
        // Reallocated only when the block size changes, so equal-size blocks get the same array
        // back.
        if (outputBuffer == null || outputBuffer.length != getBlockSize()) {
            outputBuffer = new float[getBlockSize()];
        }
        return outputBuffer;
    }

    public int getBlockSize() {
        // For example 32 blocks give 3072 values.
        return getBlockCount() * 96;
    }

    private int channels;
    private int blockCount;
    private long position;

    private int mixIndex;

    public long getPosition() {
        return position;
    }

    public int getMixIndex() {
        return mixIndex;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setMixIndex(int mixIndex) {
        this.mixIndex = mixIndex;
    }
}
