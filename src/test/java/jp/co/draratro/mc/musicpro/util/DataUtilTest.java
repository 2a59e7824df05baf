/*
 * Checks that DataUtil.hasMissingFile looks past the first project in its list: the first track's
 * file is created on disk and the second's is not, so the list must be reported as having a
 * missing file.
 */
package jp.co.draratro.mc.musicpro.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.TrackType2;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {

    /**
     * Builds a vocal track row with the given id and file name; the other fields are fixed values.
     */
    private static Project track(int id, String fileName) {
        return new Project(id, 1, id, TrackType2.TRACK_TYPE_VOCAL.getId(), "Track " + id, fileName, "",
                0, OnOffFlag.OFF.getValue(), 1000, 0, -1, -1, "OFF", "OFF", "OFF", "OFF", "OFF",
                0, 0, 0f, 0f, 0, 0f, 0, 0, 0, 1, 0, 1, 0, 0f, 0f);
    }

    /** A missing track file after a present one is still reported. */
    @Test
    public void missingFileAfterTheFirstProjectIsFound() throws Exception {
        // Parent directories are made first because createNewFile fails without them; the
        // assertion also fails if the file already existed.
        File present = MusicLibraryUtil.getTrackFile("present.wav", 1);
        present.getParentFile().mkdirs();
        assertTrue(present.createNewFile());
        assertTrue(DataUtil.hasMissingFile(Arrays.asList(track(1, "present.wav"), track(2, "missing.wav"))));
    }
}
