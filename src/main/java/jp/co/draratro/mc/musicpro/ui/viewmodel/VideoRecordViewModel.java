package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.model.ClipModel;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.waveform.util.SimplePopupMenu;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

/**
 * State of the video record screen: the tracks of the project (index 0 the track being
 * recorded, index 1 the imported background track), recording and monitoring flags, and the
 * saving of a finished take: its audio as the track's take (RecordingViewModel.commitRecordingAsync,
 * which reads this track list as its tracks), and the video as the project's video clip, which
 * the edit screen then opens.
 */
public class VideoRecordViewModel extends RecordingViewModel {
    public final MutableLiveData<List<Project>> takes = new MutableLiveData<>(new ArrayList<>());
    private SettingStore settingStore;
    private boolean monitoring;
    private long projectId;
    private TrackType2 trackType;
    /** The last take's video, moved by saveVideo and not yet made the project's clip. */
    private File savedVideo;
    /** The last take's audio commit, which the page waits for before it closes (exportVideo). */
    private Future<?> audioCommit;

    public VideoRecordViewModel(@NonNull Application application) {
        super(application);
        tracks = takes;
    }

    public VideoRecordViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
        tracks = takes;
    }

    private ProjectStore store() {
        return ProjectStore.getInstance(getApplication());
    }

    public SettingStore getSettingStore() {
        if (settingStore == null) {
            settingStore = new SettingStore(store());
        }
        return settingStore;
    }

    public LiveData<Boolean> getRecordingState() {
        return getRecordingActiveLiveData();
    }

    /**
     * Called from the recorder's thread too; the flag is posted.
     */
    public void setRecordingStarted(boolean started) {
        setRecordingActive(started);
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setTrackType(TrackType2 trackType) {
        this.trackType = trackType;
    }

    /**
     * Counts the event in today's usage row; key is its column.
     */
    public void countEvent(String key) {
        TaskExecutor.getInstance().execute(() -> store().incrementDailyCount(key));
    }

    /**
     * The audio source of the recording setting: 1 is the microphone.
     */
    public int getAudioSource(Context context) {
        return SettingsPreferences.getInstance(context).getMicSettings();
    }

    /**
     * Whether the wired microphone hint is no longer to be shown.
     */
    public boolean isWiredMicDialogShown(Context context) {
        return SettingsPreferences.getInstance(context).isMicWarningDoNotShow();
    }

    /**
     * Reads the tracks of the project, each with its takes, on the task thread.
     */
    public void loadProject(long projectId) {
        this.projectId = projectId;
        TaskExecutor.getInstance().execute(() -> {
            List<Project> tracks = new ArrayList<>(store().getTracksByProject(projectId));
            if (tracks.isEmpty() && repository != null) {
                // A new video project: index 0 is the track the take is recorded into, of the
                // screen's track type.
                Project track = repository.getMixModel().createTrack(projectId,
                        AppUtils.getFormattedString(ResourceIds.string.recording_track_name),
                        trackType == null ? TrackType2.TRACK_TYPE_VOCAL : trackType);
                if (track != null) {
                    tracks.add(track);
                }
            }
            for (Project track : tracks) {
                // the player reads orchestra tracks (an imported track) in stereo, as TrackList.loadLanes sets
                track.setTrackMode(track.getTrackType() != TrackType2.TRACK_TYPE_ORCHESTRA.getId() ? 2 : 1);
                track.setGroups(store().getClipsByTrack(track.getIndex()));
                track.setTakes(store().getTakesByTrack(track.getId()));
            }
            takes.postValue(tracks);
        });
    }

    public void removeTake(Project track) {
        List<Project> list = takes.getValue();
        if (list != null) {
            list.remove(track);
        }
        TaskExecutor.getInstance().execute(() -> store().deleteTrack(track.getId()));
    }

    /**
     * The delay between the start of playback and the first recorded frame, kept as the
     * project's video gap time.
     */
    public void updateRecordDelay(long projectId, int delayMs) {
        TaskExecutor.getInstance().execute(() -> new ClipModel(store()).setVideoGapTime(projectId, delayMs));
    }

    /**
     * Moves the imported track to start at startTimeMs. The player reads its take's start and its
     * region's and merge's times, so these move with it; the region and the rows are written as a
     * take's commit writes them (TrackList.resizeLane, which also sets the track's start_time).
     */
    public void shiftTake(Project track, int startTimeMs, SimplePopupMenu.ActionListener listener) {
        track.setStart(startTimeMs);
        Take take = track.getTakes().get(0);
        take.setStartTime(startTimeMs);
        Segment merge = track.getGroups().get(0).getSegments().get(0);
        merge.setStartTime(startTimeMs);
        merge.setEndTime(take.getPosition());
        TaskExecutor.getInstance().execute(() -> {
            repository.getStatusLiveData().resizeLane(track, 0, Integer.MAX_VALUE);
            listener.onAction();
        });
    }

    /**
     * Moves the recorded video file into the project's folder under the take's name, where the
     * next recording can't overwrite it, and counts the take on its track, so the next take is
     * named on from it. The file's new path is the one exportVideo then makes the project's clip.
     */
    public void saveVideo(Project track, int startPosition, String takeName, File videoFile) {
        // the project's track folder, which a project's duplicate copies (ProjectManager.copyVideoSource)
        File dest = MusicLibraryUtil.getTrackFile(takeName + ".mp4", projectId);
        File dir = dest.getParentFile();
        if (videoFile == null || !(dir.mkdirs() || dir.isDirectory()) || !videoFile.renameTo(dest)) {
            return;
        }
        savedVideo = dest;
        if (track != null) {
            int number = track.getMaxNumber() + 1;
            TaskExecutor.getInstance().execute(() -> store().setMaxNumber(track.getId(), number));
        }
    }

    @Override
    public void commitRecordingAsync(Project track, int takeId, String takeName, File audio) {
        FutureTask<Void> commit = new FutureTask<>(() -> commitRecording(audio, track, takeName, takeId), null);
        audioCommit = commit;
        TaskExecutor.getInstance().execute(commit);
    }

    /**
     * Makes the recorded video the project's video clip (RecordingViewModel.exportVideoAsync) at
     * its frame rate, then, once the take's audio is committed, runs onDone on the main thread:
     * the page's check of the project (ClipModel.validateClip) resets a project whose take is
     * only half written.
     */
    public void exportVideo(String videoPath, float fps, int settingFps, int bitrate, Runnable onDone) {
        getSettingStore().saveBitrate(projectId, bitrate);
        if (savedVideo != null) {
            videoPath = savedVideo.getPath();
            savedVideo = null;
        }
        Future<?> commit = audioCommit;
        exportVideoAsync(videoPath, fps, settingFps, bitrate, () -> {
            try {
                if (commit != null) {
                    commit.get();
                }
            } catch (ExecutionException | InterruptedException e) {
                LogUtils.errorWithThrowable("commit take", e);
            }
            AppUtils.post(onDone);
        });
    }

    /**
     * Per-project camera settings of the record screen, kept in the project's record_camera,
     * record_fps_front, record_fps_rear and record_bitrate columns.
     */
    public static class SettingStore {
        private final ProjectStore store;

        SettingStore(ProjectStore store) {
            this.store = store;
        }

        public int getCameraId(long projectId) {
            Scene scene = store.getProject(projectId);
            return scene == null ? 0 : scene.getCameraId();
        }

        public void saveCameraId(long projectId, int cameraId) {
            TaskExecutor.getInstance().execute(() -> store.setRecordCamera(projectId, cameraId));
        }

        public void saveBitrate(long projectId, int bitrate) {
            TaskExecutor.getInstance().execute(() -> store.setRecordBitrate(projectId, bitrate));
        }

        /**
         * -1 leaves that lens's rate as it is.
         */
        public void saveFrameRates(long projectId, int frontFps, int backFps) {
            TaskExecutor.getInstance().execute(() -> store.setRecordFps(projectId, frontFps, backFps));
        }

        /**
         * Writes the tracks' start times, so a shift made on screen is kept.
         */
        public void updateTakes(List<Project> tracks) {
            if (tracks == null) {
                return;
            }
            List<Project> copy = new ArrayList<>(tracks);
            TaskExecutor.getInstance().execute(() -> {
                for (Project track : copy) {
                    store.setTrackStartTime(track.getStartTime(), track.getId());
                }
            });
        }
    }
}
