/*
 * Null-tolerant helpers: one reads a boolean from LiveData with a fallback, the other checks each
 * project against its track file on disk, found through MusicLibraryUtil from the project's file
 * name and kind.
 */
package jp.co.draratro.mc.musicpro.util;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;

public class DataUtil {
    /**
     * Returns defaultValue both when data is null and when it holds no value yet.
     */
    public static boolean getBooleanOrDefault(MutableLiveData<Boolean> data, boolean defaultValue) {
        if (data != null) {
            final Boolean b = data.getValue();
            if (b != null) {
                return b.booleanValue();
            }
        }
        return defaultValue;
    }

    /**
     * Returns false for a null or empty list. Otherwise returns true when any project's track file
     * is missing.
     */
    public static boolean hasMissingFile(List<Project> projects) {
        if (projects != null) {
            // The loop stops at the first missing file, so later projects are not checked.
            for (Project project : projects) {
                File trackFile = MusicLibraryUtil.getTrackFile(project.getFileName(), project.getKind());
                if (!trackFile.exists()) {
                    return true;
                }
            }
        }
        return false;
    }
}
