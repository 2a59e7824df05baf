package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.setting.TrackType;
import jp.co.draratro.mc.musicpro.ui.waveform.util.SelectionController;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.video.model.Metadata;
import jp.co.draratro.mc.musicpro.video.utils.VideoInfoLoader;

/**
 * State of the video record screen: the takes of the project's track (index 0 the take being
 * recorded, index 1 the imported background take), recording and monitoring flags, and the
 * saving of a finished take: its audio and video files into the project's folder, and the video
 * as the project's video clip, which the edit screen then opens. The recording state and the clip
 * are those of the recording screen's RecordingViewModel.
 */
public class VideoRecordViewModel extends RecordingViewModel {
    private static final String PREFS = "video_record";

    public final MutableLiveData<List<Take>> takes = new MutableLiveData<>(new ArrayList<>());
    private SettingStore settingStore;
    private boolean monitoring;
    private long projectId;
    private TrackType trackType;

    public VideoRecordViewModel(@NonNull Application application) {
        super(application);
    }

    public VideoRecordViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
    }

    private ProjectStore store() {
        return ProjectStore.getInstance(getApplication());
    }

    private SharedPreferences prefs() {
        return getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public SettingStore getSettingStore() {
        if (settingStore == null) {
            settingStore = new SettingStore(prefs(), store());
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

    public void setTrackType(TrackType trackType) {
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
        return prefs().getInt("audio_source", MediaRecorder.AudioSource.MIC);
    }

    /**
     * The wired microphone hint is shown once: the first call answers false and marks it shown.
     */
    public boolean isWiredMicDialogShown(Context context) {
        SharedPreferences prefs = prefs();
        boolean shown = prefs.getBoolean("wired_mic_dialog_shown", false);
        if (!shown) {
            prefs.edit().putBoolean("wired_mic_dialog_shown", true).apply();
        }
        return shown;
    }

    /**
     * Reads the takes of the track, on the task thread.
     */
    public void loadProject(int trackId) {
        projectId = trackId;
        TaskExecutor.getInstance().execute(() -> takes.postValue(new ArrayList<>(store().getTakesByTrack(trackId))));
    }

    public void removeTake(Take take) {
        List<Take> list = takes.getValue();
        if (list != null) {
            list.remove(take);
        }
        TaskExecutor.getInstance().execute(() -> store().deleteTake(take.getTakeId()));
    }

    public void updateRecordDelay(int trackId, int delayMs) {
        prefs().edit().putInt("record_delay_" + trackId, delayMs).apply();
    }

    /**
     * Moves the imported take to start at startTimeMs.
     */
    public void shiftTake(Take take, int startTimeMs, SelectionController.OnCompleteListener listener) {
        TaskExecutor.getInstance().execute(() -> {
            store().setTakeStartTime(startTimeMs, take.getTakeId());
            listener.onComplete();
        });
    }

    /**
     * Stores the recorded audio file as the take's file in the project's folder.
     */
    public void saveAudio(Take take, int startPosition, String takeName, File wavFile) {
        saveTakeFile(take, startPosition, takeName, wavFile, ".wav");
    }

    /**
     * Stores the recorded video file as the take's file in the project's folder.
     */
    public void saveVideo(Take take, int startPosition, String takeName, File videoFile) {
        saveTakeFile(take, startPosition, takeName, videoFile, ".mp4");
    }

    private void saveTakeFile(Take take, int startPosition, String takeName, File file, String suffix) {
        TaskExecutor.getInstance().execute(() -> {
            File dir = new File(getApplication().getFilesDir(), "video/" + currentTrackId());
            File dest = new File(dir, takeName + suffix);
            if (dir.mkdirs() || dir.isDirectory()) {
                if (!file.renameTo(dest)) {
                    return;
                }
            }
            int trackId = currentTrackId();
            int length = (int) (dest.length() > 0 ? durationMs(dest) : 0);
            store().insertTake(length, ProjectManager.getInstance().getProjectId(), takeName,
                    startPosition, trackId, dest.getPath(), 0, take == null ? 0 : take.getRank());
            takes.postValue(new ArrayList<>(store().getTakesByTrack(trackId)));
        });
    }

    private int currentTrackId() {
        return (int) projectId;
    }

    private static long durationMs(File file) {
        Metadata.VideoMetadata metadata = VideoInfoLoader.loadFromPathWithType(file.getPath(), 0);
        return metadata == null ? 0 : metadata.getDurationMs();
    }

    /**
     * Makes the recorded video the project's video clip (RecordingViewModel.exportVideoAsync) at
     * its frame rate, then runs onDone on the main thread.
     */
    public void exportVideo(String videoPath, float fps, int settingFps, int bitrate, Runnable onDone) {
        getSettingStore().saveBitrate(currentTrackId(), bitrate);
        exportVideoAsync(videoPath, fps, settingFps, bitrate, () -> AppUtils.post(onDone));
    }

    /**
     * Per-project camera settings of the record screen.
     */
    public static class SettingStore {
        private final SharedPreferences prefs;
        private final ProjectStore store;

        SettingStore(SharedPreferences prefs, ProjectStore store) {
            this.prefs = prefs;
            this.store = store;
        }

        public int getCameraId(long projectId) {
            return prefs.getInt("camera_id_" + projectId, 0);
        }

        public void saveCameraId(long projectId, int cameraId) {
            prefs.edit().putInt("camera_id_" + projectId, cameraId).apply();
        }

        public void saveBitrate(long projectId, int bitrate) {
            prefs.edit().putInt("bitrate_" + projectId, bitrate).apply();
        }

        /**
         * -1 leaves that lens's rate as it is.
         */
        public void saveFrameRates(long projectId, int frontFps, int backFps) {
            SharedPreferences.Editor editor = prefs.edit();
            if (frontFps != -1) {
                editor.putInt("front_fps_" + projectId, frontFps);
            }
            if (backFps != -1) {
                editor.putInt("back_fps_" + projectId, backFps);
            }
            editor.apply();
        }

        /**
         * Writes the takes' start times, so a shift made on screen is kept.
         */
        public void updateTakes(List<Take> takes) {
            if (takes == null) {
                return;
            }
            List<Take> copy = new ArrayList<>(takes);
            TaskExecutor.getInstance().execute(() -> {
                for (Take take : copy) {
                    store.setTakeStartTime(take.getStartTime(), take.getTakeId());
                }
            });
        }
    }
}
