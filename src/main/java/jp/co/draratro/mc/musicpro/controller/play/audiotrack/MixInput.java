/*
 * Carries one take's decoded samples, plus the gain and channel mode that AudioMixer.mixAll
 * applies when it adds them into the mix.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import java.nio.FloatBuffer;

public class MixInput {
    private FloatBuffer samples;
    private float volume;
    /**
     * mixAll treats 3 as one-channel data written to both interleaved stereo slots; other values
     * are added sample for sample.
     */
    private int channelMode;



    public FloatBuffer getSamples() {
        return samples;
    }

    public float getVolume() {
        return volume;
    }

    public int getChannelMode() {
        return channelMode;
    }

    public void setSamples(FloatBuffer samples) {
        this.samples = samples;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setChannelMode(int channelMode) {
        this.channelMode = channelMode;
    }
}
