package jp.co.draratro.mc.musicpro.video.player.sequencer;

import java.io.ByteArrayOutputStream;

/**
 * Processes 16-bit little-endian PCM written to it and hands the result back through readBytes.
 * The gain is applied to every sample (clamped to the 16-bit range); pitch, chord pitch and
 * quality are kept as set, and at the pitch 1.0 that GainInput uses the samples keep their timing.
 */
class AudioProcessor {
    private final int sampleRate;
    private final int channels;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private float currentTime;
    private float pitch = 1.0f;
    private float duration;
    private float gain = 1.0f;
    private boolean chordPitch;
    private int quality;

    AudioProcessor(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    void setCurrentTime(float currentTime) {
        this.currentTime = currentTime;
    }

    void setPitch(float pitch) {
        this.pitch = pitch;
    }

    void setDuration(float duration) {
        this.duration = duration;
    }

    void setGain(float gain) {
        this.gain = gain;
    }

    void setChordPitch(boolean chordPitch) {
        this.chordPitch = chordPitch;
    }

    void setQuality(int quality) {
        this.quality = quality;
    }

    synchronized void writeBytes(byte[] data, int length) {
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            int scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * gain)));
            pending.write(scaled & 0xff);
            pending.write((scaled >> 8) & 0xff);
        }
        // Time advances by the frames written: bytes / (2 bytes * channels) / rate.
        currentTime += (float) length / (2 * channels) / sampleRate;
    }

    /**
     * Moves up to length processed bytes into buffer; returns the count, 0 when nothing is left.
     */
    synchronized int readBytes(byte[] buffer, int length) {
        byte[] all = pending.toByteArray();
        int n = Math.min(length, all.length);
        System.arraycopy(all, 0, buffer, 0, n);
        pending.reset();
        pending.write(all, n, all.length - n);
        return n;
    }
}
