package jp.co.draratro.mc.musicpro.format;

import jp.co.draratro.mc.musicpro.util.AudioDecoder;

public class AudioFormatSettings {
    private AudioDecoder codec;
    private int sampleRate;
    private boolean variableBitRate;
    private int bitsPerSample;

    public AudioDecoder getCodec() {
        return codec;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean getVariableBitRate() {
        return variableBitRate;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setCodec(AudioDecoder codec) {
        this.codec = codec;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setVariableBitRate(boolean variableBitRate) {
        this.variableBitRate = variableBitRate;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }
}
