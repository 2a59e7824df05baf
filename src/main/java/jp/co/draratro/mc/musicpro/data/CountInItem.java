package jp.co.draratro.mc.musicpro.data;

import androidx.annotation.NonNull;

import java.io.File;

import jp.co.draratro.mc.musicpro.setting.OnOffOption;

/**
 * One track of a high-quality conversion: the track, its options (the noise reduction, dereverb,
 * mic and studio simulator states, copied as artist, album, lyricist and arranger like the
 * track's own fields), its files and the conversion state and progress.
 */
public class CountInItem {
    public int index;
    public int kind;
    public int trackId;
    public Project track;
    public String artist;
    public String album;
    public String lyricist;
    public String arranger;
    public int firstIndex;
    public int lastIndex;
    public int noteCount;
    public int rateScale;
    public int depthScale;
    public boolean isGuitar;
    public boolean isPiano;
    public boolean isVocalGuitar;
    public boolean isVocalPiano;
    public File trackFile;
    public File file;
    public StemSeparator separator;
    public StemSeparator stemSeparator;
    public int state;
    public int progress;

    /**
     * True when any of the item's options is on, as Project.isOnPreset tells for the track.
     */
    public boolean isEnabled() {
        String on = OnOffOption.ON.getText();
        return on.equals(artist) || on.equals(album) || on.equals(lyricist) || on.equals(arranger);
    }

    /**
     * True when the track has studio tuning applied.
     */
    public boolean isTuned() {
        return track != null && track.getPartCount() > 0;
    }

    /**
     * True when the item has no track any more.
     */
    public boolean isRemoved() {
        return track == null;
    }

    @NonNull
    @Override
    public String toString() {
        return "CountInItem(index:" + index + ", kind:" + kind + ", trackId:" + trackId + ", state:" + state
                + ", progress:" + progress + ", file:" + (file != null ? file : trackFile) + ")";
    }
}
