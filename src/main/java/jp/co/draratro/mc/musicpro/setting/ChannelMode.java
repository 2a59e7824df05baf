/*
 * Maps mono and stereo to Android input channel masks, a display label and a channel count.
 * getOptions lists mono first, matching the mono default, and toString returns the label for
 * display.
 */
package jp.co.draratro.mc.musicpro.setting;

import android.media.AudioFormat;

import java.util.ArrayList;
import java.util.List;

public enum ChannelMode {
    CHANNEL_STEREO(AudioFormat.CHANNEL_IN_STEREO, "STEREO", 2),
    CHANNEL_MONO(AudioFormat.CHANNEL_IN_MONO, "MONO", 1);

    private final int mValue;
    private final String mText;
    /**
     * Kept apart from mValue because the channel mask is a bit flag, not a count; this holds 1 or
     * 2.
     */
    private final int mChannelCount;

    ChannelMode(int value, String text, int channelCount) {
        mValue = value;
        mText = text;
        mChannelCount = channelCount;
    }

    public static ChannelMode getDefaultValue() {
        return CHANNEL_MONO;
    }

    public static ChannelMode[] getOptions() {
        List<ChannelMode> options = new ArrayList<>();
        options.add(CHANNEL_MONO);
        options.add(CHANNEL_STEREO);
        return options.toArray(new ChannelMode[0]);
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    public String getText() {
        return mText;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mText;
    }
}
