/*
 * Plain holder of four int positions with getters and setters, and no checks on the values stored.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import jp.co.draratro.mc.musicpro.util.AudioDataUtils;

/**
 * Four positions, each scaled by AudioDataUtils.scaleBy192 against channelCount when built. The
 * setters store values as given, without scaling.
 */
public class SampleOffsets {
    private int start;
    private int length;
    private int filePosition;
    private int blockLength;

    public SampleOffsets(int start, int length, int filePosition, int blockLength, int channelCount) {
        // Each scaled value is narrowed to int by the cast; values later passed to the setters
        // must already be in this scaled unit to stay comparable with the ones built here.
        this.start = (int) AudioDataUtils.scaleBy192(start, channelCount);
        this.length = (int) AudioDataUtils.scaleBy192(length, channelCount);
        this.filePosition = (int) AudioDataUtils.scaleBy192(filePosition, channelCount);
        this.blockLength = (int) AudioDataUtils.scaleBy192(blockLength, channelCount);
    }

    public int getStart() {
        return start;
    }

    public int getBlockLength() {
        return blockLength;
    }

    public int getFilePosition() {
        return filePosition;
    }

    public int getLength() {
        return length;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setBlockLength(int blockLength) {
        this.blockLength = blockLength;
    }

    public void setFilePosition(int filePosition) {
        this.filePosition = filePosition;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
