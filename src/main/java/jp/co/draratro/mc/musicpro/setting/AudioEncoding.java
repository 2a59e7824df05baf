/*
 * Lists the audio encodings the app knows, each pairing an Android encoder constant, a display
 * label and a file extension with a leading dot. getDefaultValue picks PCM float, and getOptions
 * offers only the two PCM entries. toString returns the label, so the constants can be shown
 * directly in lists.
 */
package jp.co.draratro.mc.musicpro.setting;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;

public enum AudioEncoding {
    ENCODING_AAC_LC(AudioFormat.ENCODING_AAC_LC, "AAC-LC", ".aac"),
    ENCODING_FLAC(MediaRecorder.AudioEncoder.DEFAULT, "FLAC", ".flac"),
    ENCODING_MP3(AudioFormat.ENCODING_MP3, "MP3", ".mp3"),
    ENCODING_PCM_16BIT(AudioFormat.ENCODING_PCM_16BIT, "PCM(16bit)", ".wav"),
    ENCODING_PCM_FLOAT(AudioFormat.ENCODING_PCM_FLOAT, "PCM(FLOAT)", ".wav"),
    /**
     * FLAC and AIFF both carry MediaRecorder.AudioEncoder.DEFAULT, so getValue alone cannot tell
     * them apart; compare the constants themselves.
     */
    ENCODING_AIFF(MediaRecorder.AudioEncoder.DEFAULT, "AIFF", ".aiff")
    ;
    /**
     * Has no leading dot, unlike getExtension, which returns ".wav".
     */
    public static final String WAVE_FILE_EXTENSION = "wav";
    private final int mValue;
    private final String mText;
    private final String mExtension;

    AudioEncoding(int value, String text, String extension) {
        mValue = value;
        mText = text;
        mExtension = extension;
    }

    public static AudioEncoding getDefaultValue() {
        return ENCODING_PCM_FLOAT;
    }

    public static AudioEncoding[] getOptions() {
        List<AudioEncoding> options = new ArrayList<>();
        options.add(ENCODING_PCM_16BIT);
        options.add(ENCODING_PCM_FLOAT);
        return options.toArray(new AudioEncoding[0]);
    }

    public String getExtension() {
        return mExtension;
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
