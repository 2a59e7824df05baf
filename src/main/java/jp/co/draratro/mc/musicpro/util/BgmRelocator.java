/*
 * Moves generated backing-track files of orchestra tracks into the track-file layout and records
 * them in the project store. hasBgmFiles reports whether any such old file still exists, so a
 * caller can decide whether relocateBgmFiles needs to run. Relocation copies each file to two
 * track paths, registers a clip, a take and a merge region covering its full duration, then
 * deletes the old file.
 */
package jp.co.draratro.mc.musicpro.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;

/**
 * 迁移生成过的bgm文件
 */
public class BgmRelocator {
    private static final String TAG = "M0";

    /**
     * 返回是否存在bgm文件
     */
    public static boolean hasBgmFiles() {
        boolean result = false;
        ProjectStore dataSource = ProjectStore.getInstance(AppUtils.getAppContext());
        List<Project> tracks = dataSource.getOrchestraTracks();
        for (Project track : tracks) {
            File file = MusicLibraryUtil.getOrchestraFile(AppUtils.getAppContext(), track.getName(), track.getKind());
            // Stops at the first existing file; returns false when there are no orchestra tracks.
            if (file.exists()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static void relocateBgmFiles() {
        ProjectStore dataSource = ProjectStore.getInstance(AppUtils.getAppContext());
        List<Project> tracks = dataSource.getOrchestraTracks();
        for (Project track : tracks) {
            try {
                long projectId = track.getKind();
                int trackId = track.getId();
                int duration = track.getOffset();
                File oldFile = MusicLibraryUtil.getOrchestraFile(AppUtils.getAppContext(), track.getName(), projectId);
                // Tracks whose old file is gone are skipped, so a track whose old file was deleted
                // by an earlier run is left alone.
                if (!oldFile.exists()) {
                    continue;
                }
                String takeName = AudioFileUtils.trackFileName(trackId);
                String oriTrackFilePath = MusicLibraryUtil.getTrackPath(takeName, projectId);
                File originalTrackFile = new File(oriTrackFilePath);

                File trackFile = MusicLibraryUtil.getTrackFile(track.getName(), projectId);
                // Both copies overwrite existing files and happen before any store change, so a
                // copy failure leaves the store untouched for that track.
                Files.copy(oldFile.toPath(), trackFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.copy(oldFile.toPath(), originalTrackFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // The track's file name points to the id-based copy, while the new take refers to
                // the name-based copy.
                dataSource.setTrackFileName(originalTrackFile.getName(), trackId);
                // Clip, take and merge region all span 0 to the track's offset, and each insert
                // uses the id returned by the one before.
                int clipId = dataSource.insertClip(projectId, trackId, 0, duration);
                int takeId = dataSource.insertTake(duration, projectId, trackFile.getName(), 0, trackId, trackFile.getName(), clipId, 1);
                dataSource.insertMergeRegion(takeId, clipId, 0L, duration);
                // The old file is removed only after the store is updated; a failed delete is not
                // logged.
                boolean deleted = oldFile.delete();
                if (deleted) {
                    LogUtils.debugWithTag(TAG, "delete old bgm success");
                }
            } catch (IOException e) {
                // Only IOException is caught, per track, so one failing copy does not stop the
                // remaining tracks.
                LogUtils.errorWithTagAndThrowable(TAG, "relocate bgm data failed", e);
            }

        }
    }
}
