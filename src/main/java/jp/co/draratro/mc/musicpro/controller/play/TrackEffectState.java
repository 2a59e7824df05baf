/*
 * Mutable per-track holder of gain, playback rate, a mute flag and a list of Long pairs given
 * through setSegments.
 */
package jp.co.draratro.mc.musicpro.controller.play;

import android.util.Pair;

import java.util.List;

public class TrackEffectState {
    private float gain;
    private float rate;
    private boolean muted;
    /**
     * Null until setSegments is called, because the constructor does not set it; the list is
     * stored by reference.
     */
    private List<Pair<Long, Long>> segments;

    public TrackEffectState(float gain, float rate, boolean muted) {
        this.gain = gain;
        this.rate = rate;
        this.muted = muted;
    }

    public float getGain() {
        // Muting wins over gain: a muted track reads 0 whatever gain is stored. Unmuting returns
        // the stored gain, since setMuted leaves it untouched.
        return muted ? 0f : gain;
    }

    public List<Pair<Long, Long>> getSegments() {
        return segments;
    }

    public float getRate() {
        return rate;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setSegments(List<Pair<Long, Long>> loadSegments) {
        this.segments = loadSegments;

    }

    public void setRate(float rate) {
        this.rate = rate;
    }
}
