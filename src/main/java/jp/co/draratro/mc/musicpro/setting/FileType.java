/*
 * Offers WAV and MP3 as output file types, each with a label and a suffix that starts with a dot.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.List;

public enum FileType {
    WAV("WAV", ".wav"),
    MP3("MP3", ".mp3");

    private final String mText;
    private final String mSuffix;

    FileType(String text, String suffix) {
        mText = text;
        mSuffix = suffix;
    }

    /**
     * Both option methods return a new mutable list in WAV, MP3 order, so an index from getOptions
     * selects the same type here.
     */
    public static List<FileType> getFileTypeOptions() {
        List<FileType> options = new ArrayList<>();
        options.add(WAV);
        options.add(MP3);
        return options;
    }

    public static List<String> getOptions() {
        List<String> options = new ArrayList<>();
        options.add(WAV.mText);
        options.add(MP3.mText);
        return options;
    }

    public String getSuffix() {
        return mSuffix;
    }

    public String getText() {
        return mText;
    }
}
