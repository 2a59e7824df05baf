/*
 * Subclasses must supply the duration in microseconds; sample rate, speed, start offset and queue
 * depth have defaults they can override.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

public abstract class InputSourceSettings {
    public int getSampleRate() {
        return 48000;
    }

    abstract public long getDurationUs();

    public float getPlaybackSpeed() {
        return 1.f;
    }

    public int getStartOffset() {
        return 0;
    }

    public int getQueueDepth() {
        return 50;
    }
}
