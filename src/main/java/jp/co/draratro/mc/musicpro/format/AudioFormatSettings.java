/*
 * Mutable holder for a decoder, a track id, a pitch flag and a track type. There is no validation,
 * and until the setters are called the fields keep their defaults: null, 0, false and 0.
 */
package jp.co.draratro.mc.musicpro.format;

import jp.co.draratro.mc.musicpro.util.AudioDecoder;

public class AudioFormatSettings {
    /**
     * Stores the reference as given; no copy is made.
     */
    private AudioDecoder decoder;
    private int trackId;
    private boolean pitchEnabled;
    /**
     * Kept as a plain int with no range check.
     */
    private int trackType;

    public AudioDecoder getDecoder() {
        return decoder;
    }

    public int getTrackId() {
        return trackId;
    }

    public boolean isPitchEnabled() {
        return pitchEnabled;
    }

    public int getTrackType() {
        return trackType;
    }

    public void setDecoder(AudioDecoder decoder) {
        this.decoder = decoder;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public void setPitchEnabled(boolean pitchEnabled) {
        this.pitchEnabled = pitchEnabled;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }
}
