/*
 * Checks and edits stored scene records through the repository inherited from RepositoryHolder.
 * validateClip is the only method with its own logic: it checks the scene's video file, its
 * tracks, the first track's takes and each take's region and merges, and resets the scene's tracks
 * when the data is inconsistent. The other methods hand a call straight to the repository, except
 * setVideoGapTime, which builds the column update itself.
 */
package jp.co.draratro.mc.musicpro.data.model;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class ClipModel extends RepositoryHolder {

    public ClipModel(ProjectStore projectStore) {
        super(projectStore);
    }

    public boolean hasProject(long id) {
        return repository.hasProject(id);
    }

    /**
     * Returns true only when the video file exists and is non-empty, the scene has tracks, its
     * first track has takes and no take fails its checks. An empty video path sets neither flag,
     * so a scene with no path and sound takes returns false without a reset, while a path to a
     * missing file returns false and resets.
     */
    public boolean validateClip(int id) {
        boolean isValid = false;
        boolean hasProblem = false;

        String filePath = repository.getVideoPath(id);
        if (!TextUtils.isEmpty(filePath)) {
            // A missing or empty video file flags the project for reset.
            File file = new File(filePath);
            if (file.exists() && file.isFile() && file.length() > 0L) {
                isValid = true;
            } else {
                hasProblem = true;
            }
        }

        // Only the first track's takes are examined below; takes on later tracks are not checked.
        List<Project> tracks = repository.getTracksByProject(id);
        if (tracks.size() == 0) {
            repository.resetProjectTracks(id);
            return false;
        }

        List<Take> regions = repository.getTakesByTrack(tracks.get(0).getId());
        if (regions.size() == 0) {
            repository.resetProjectTracks(id);
            return false;
        }

        // Walk every region; a missing region record or empty merge list is
        // logged and flags the project for reset.
        for (Take region : regions) {
            // Takes whose id is -1 are passed over, so they can never raise a problem.
            if (region.getTakeId() != -1) {
                int takeId = region.getTakeId();
                int takeNumber = region.getBar();

                if (!repository.existsTake(takeNumber)) {
                    LogUtils.debug("region data error takeId = " + takeId + "; regionId = " + takeNumber);
                    hasProblem = true;
                }

                if (repository.getMergesByTake(takeId).size() == 0) {
                    LogUtils.debug("takeEffectList data error takeId = " + takeId);
                    hasProblem = true;
                }
            }
        }

        // A problem resets the scene's tracks and falls through to false; with no problem the
        // result depends only on the file check above.
        if (hasProblem) {
            repository.resetProjectTracks(id);
        } else {
            return isValid;
        }
        return false;
    }

    public List<Scene> getAllScenes() {
        return repository.getAllProjects();
    }

    public List<Scene> getScenesOf(int id) {
        return repository.getUntransferredProjectsByType(id);
    }

    public Scene getSceneById(long id) {
        return repository.getProject(id);
    }

    public int getVideoGapTime(long id) {
        return repository.getVideoGapTime(id);
    }

    public int getTrackCount(long id) {
        return repository.getTrackCount(id);
    }

    /**
     * The returned value depends only on whether the repository has a non-empty video path for the
     * id.
     */
    public boolean hasSourceFile(int id) {
        List<Project> tracks = repository.getTracksByProject(id);
        for (Project track : tracks) {
            if (track.getTrackType() != TrackType2.TRACK_TYPE_ORCHESTRA.getId() && track.getTotalPosition() > 0) {
                break;
            }
        }
        return !TextUtils.isEmpty(repository.getVideoPath(id));
    }

    public void setScale(long id, float stretch, boolean status) {
        repository.setScale(id, stretch, status);
    }

    public void setTrackCount(long id, int trackCount) {
        repository.setTrackCount(id, trackCount);
    }

    /**
     * Writes the video_gaptime column directly as a one-column row update, while getVideoGapTime
     * reads it through a repository method.
     */
    public void setVideoGapTime(long id, int value) {
        ContentValues values = new ContentValues();
        values.put("video_gaptime", value);
        repository.updateProjectRow(id, values);
    }
}
