/*
 * Drives recording into a project. It loads the project's lanes into the tracks LiveData, creates
 * recording tracks, and, once an audio file is captured, writes a clip, a take and a merge region
 * for it into the mix model. Slow work goes to TaskExecutor through the ...Async methods, which
 * run the private or protected workers on a background thread and post their results. Video export
 * replaces the scene's export data with a new interval row. Several methods read the current scene
 * from the ProjectManager singleton, so a project must be selected first.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.model.WaveformEditor;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.waveform.util.SimplePopupMenu;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.video.model.IntervalType;

public class RecordingViewModel extends BaseViewModel<DataModels>
{
    /**
     * Shared by the workers: loadTrackList replaces the list, while createRecordingTrack appends
     * to it in place. That means loadTracksAsync must have posted a list first.
     */
    public MutableLiveData<List<Project>> tracks = new MutableLiveData<>();

    private MutableLiveData<Boolean> recordingActive = new MutableLiveData<>();

    private boolean  recording;

    private String tag = this.getClass().getName();

    /**
     * commitRecording drops takes shorter than this many milliseconds without writing anything.
     */
    private static final int MIN_DURATION_MS = 200;

    private MutableLiveData<Boolean>  loading     = new MutableLiveData<>();

    public RecordingViewModel(@NonNull Application application)
    {
        super(application);
    }

    public RecordingViewModel(@NonNull Application application, DataModels model)
    {
        super(application, model);
    }

    public MutableLiveData<Boolean> getRecordingActiveLiveData()
    {
        return recordingActive;
    }

    /**
     * Returns the stored mic setting as the buffer size.
     */
    public int getBufferSize(Context context) {
        return SettingsPreferences.getInstance(context).getMicSettings();
    }

    public boolean isWaveformEnabled(Context context) {
        return SettingsPreferences.getInstance(context).isMicWarningDoNotShow();
    }

    public void loadTracksAsync(int projectId)
    {
        TaskExecutor.getInstance().execute(() -> loadTrackList(projectId));
    }

    public WaveformEditor getRecordingStore()
    {
        return repository.getExportModel();
    }

    public void clearSettings(Context context)
    {
        SettingsPreferences.getInstance(context).initFirstLaunch();
    }

    public boolean isRecording()
    {
        return recording;
    }

    public void renderWaveformAsync(Project track, int takeId, SimplePopupMenu.ActionListener callback)
    {
        TaskExecutor.getInstance().execute(() -> renderWaveform(track, takeId, callback));
    }

    /**
     * The current scene is captured before the task is queued, so a later project switch does not
     * change which scene is exported. outputLength is passed on as the frame count.
     */
    public void exportVideoAsync(String path, float fps, int timeMode, int outputLength, Runnable callback)
    {
        final Scene curProject = ProjectManager.getInstance().getCurrentProject();
        TaskExecutor.getInstance().execute(() -> exportVideo(curProject, path, fps, outputLength, callback));
    }

    /**
     * When the lookup finds no scene, the current project stays unchanged.
     */
    public void selectProject(long projectId) {
        Scene currentProject = repository.getProjectInfoModel().getSceneById(projectId);
        if (currentProject != null) {
            ProjectManager.getInstance().setCurrentProject(currentProject);
        }
    }

    public void setRecordingActive(boolean active)
    {
        recordingActive.postValue(active);
    }

    public void setRecording(boolean b)
    {
        this.recording = b;
    }

    public void setVideoGapTime(long sceneId, int gapTime)
    {
        repository.getProjectInfoModel().setVideoGapTime(sceneId, gapTime);
    }


    public void commitRecordingAsync(Project track, int takeId, String takeName, File audio)
    {
        TaskExecutor.getInstance().execute(() -> commitRecording(audio, track, takeName, takeId));
    }

    public void createRecordingTrackAsync(TrackType2 type)
    {
        TaskExecutor.getInstance().execute(() -> createRecordingTrack(type));
    }


    public void deleteTrack(Project track)
    {
        repository.getSeparationModel().removeTrack(track.getId());
    }

    /**
     * Sets the scene's track count to 1 before creating the track. It then gives the new track
     * empty copy-on-write group and take lists, and re-posts the same list so observers learn of
     * the append. If createTrack returns null, the count has still been set to 1 and nothing is
     * added.
     */
    private void createRecordingTrack(TrackType2 type)
    {
        long sceneId = ProjectManager.getInstance().getProjectId();
        String title = AppUtils.getFormattedString(ResourceIds.string.recording_track_name);
        repository.getProjectInfoModel().setTrackCount(sceneId, 1);
        Project track = repository.getMixModel().createTrack(sceneId, title, type);
        if (track != null) {
            track.setType(2);
            track.setGroups(new CopyOnWriteArrayList<>());
            track.setTakes(new CopyOnWriteArrayList<>());
            tracks.getValue().add(track);
            tracks.postValue(tracks.getValue());
        }
    }

    /**
     * Follows the same steps as commitRecording, but with a 1000 ms threshold and on the caller's
     * thread. A 600 ms file is dropped here, while commitRecording would keep it.
     */
    public void commitShortRecording(Project track, int takeId, String takeName, File audio)
    {
        int duration = AudioFileUtils.getDurationMs(audio);
        if (duration < 1000) {
            return;
        }
        int regionId = repository.getMixModel().insertClip(track.getKind(), track.getId(), 0, duration);
        int id = repository.getMixModel().insertTake(duration, track.getKind(), takeName, 0, track.getId(), audio.getName(), regionId, 1);
        repository.getMixModel().insertMergeRegion(id, regionId, 0L, duration);
        track.setStartPos(0);
        track.setOffset(duration);
        repository.getMixModel().setTrackStartAndDuration(track.getId(), 0, duration);
        if (tracks.getValue().size() > 1) {
            Project track2 = tracks.getValue().get(1);
            repository.getStatusLiveData().resizeLane(track2, takeId, duration);
        }
    }

    /**
     * Measures the file and creates a clip spanning 0 to duration on the track. It inserts a take
     * that points at the file name and that clip, and links the two with a merge region. The
     * track's start is then set to 0 and its length to duration, both in memory and in the
     * database. For a 5000 ms file, the clip, region and track all span 0 to 5000. When more than
     * one lane is loaded, the lane at index 1 is resized to the same duration for takeId.
     */
    protected void commitRecording(File audio, Project track, String takeName, int takeId)
    {
        int duration = AudioFileUtils.getDurationMs(audio);
        if (duration < MIN_DURATION_MS) {
            return;
        }
        int regionId = repository.getMixModel().insertClip(track.getKind(), track.getId(), 0, duration);
        int id = repository.getMixModel().insertTake(duration, track.getKind(), takeName, 0, track.getId(), audio.getName(), regionId, 1);
        repository.getMixModel().insertMergeRegion(id, regionId, 0L, duration);
        track.setStartPos(0);
        track.setOffset(duration);
        repository.getMixModel().setTrackStartAndDuration(track.getId(), 0, duration);
        if (tracks.getValue().size() > 1) {
            Project track2 = tracks.getValue().get(1);
            repository.getStatusLiveData().resizeLane(track2, takeId, duration);
        }
    }

    private void renderWaveform(Project track, int takeId, SimplePopupMenu.ActionListener callback)
    {
        // Only the first group is used. The track must already have at least one group, and that
        // group must be a TakeGroup.
        TakeGroup group = (TakeGroup) track.getGroups().get(0);
        getRecordingStore().moveClip(group, takeId, true, callback);
    }

    /**
     * Calls removeProject for the scene before inserting the new video interval row with path and
     * fps. The callback runs on the worker thread after both writes.
     */
    private void exportVideo(Scene curProject, String path, float fps, int frames, Runnable callback)
    {
        repository.getExportModel().removeProject(curProject.getSceneId());
        ContentValues cv = new ContentValues();
        cv.put("project_id", curProject.getSceneId());
        cv.put("interval_type", String.valueOf(IntervalType.VIDEO.getValue()));
        cv.put("path", path);
        cv.put("fps", fps);

        repository.getExportModel().insertRow(cv);
        // frames is then stored in the project row's record_bitrate column, not in the interval row.
        repository.getExportModel().setRecordBitrate(curProject.getSceneId(), frames);

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * A null repository is logged and leaves tracks unchanged. Otherwise the loaded lanes replace
     * the posted list.
     */
    private void loadTrackList(int projectId)
    {
        if (repository == null) {
            LogUtils.errorWithTag(tag, "repository null");
            return;
        }
        List<Project> trackList = repository.getStatusLiveData().loadLanes(projectId);
        tracks.postValue(trackList);
    }
}
