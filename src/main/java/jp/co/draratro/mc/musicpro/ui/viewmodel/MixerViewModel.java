package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.DataUtil;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TimingState;

/**
 * Mixer view-model.
 *
 */

public class MixerViewModel extends BaseViewModel<DataModels> {

    private androidx.lifecycle.MutableLiveData<String> timeText = new androidx.lifecycle.MutableLiveData<>();
    private androidx.lifecycle.MutableLiveData<Boolean> playingFlag = new androidx.lifecycle.MutableLiveData<>(false);
    private androidx.lifecycle.MutableLiveData<Boolean> recordingFlag = new androidx.lifecycle.MutableLiveData<>(false);
    private androidx.lifecycle.MutableLiveData<Boolean> armedFlag = new androidx.lifecycle.MutableLiveData<>();

    private androidx.lifecycle.MutableLiveData<Boolean> loopFlag = new androidx.lifecycle.MutableLiveData<>();
    private androidx.lifecycle.MutableLiveData<Float> levelValue = new androidx.lifecycle.MutableLiveData<>();
    private androidx.lifecycle.MutableLiveData<Boolean> resetFlag = new androidx.lifecycle.MutableLiveData<>();
    private androidx.lifecycle.MutableLiveData<Boolean> punchInFlag = new androidx.lifecycle.MutableLiveData<>(false);
    private androidx.lifecycle.MutableLiveData<Boolean> takesChangedFlag = new androidx.lifecycle.MutableLiveData<>(false);

    /**
     * Initializes a new instance of the {@link MixerViewModel} class.
     *
     * @param application Application instance.
     */
    public MixerViewModel(@NonNull Application application) {
        super(application);
        // Publishes an all-zero time text at construction, so observers get a value before the
        // first position update.
        updateTimeText(0);
    }

    /**
     * Initializes a new instance of the {@link MixerViewModel} class.
     *
     * @param application Application instance.
     * @param repository  Data models.
     */
    public MixerViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
        updateTimeText(0);
    }

    /**
     * Used by moveTrack: the track ID and destination index go to the mixer's setTrackOrderNo.
     */
    private void applyTrackOrder(int fromTrackId, int toIndex) {
        repository.getMixModel().setTrackOrderNo(toIndex, fromTrackId);
    }

    private void refreshLevel(boolean isStretch) {
        long projectId = ProjectManager.getInstance()
                .getProjectId();
        Scene scene = repository.getProjectInfoModel().getSceneById(projectId);
        // With no scene for the current project, the level is left unchanged.
        if (scene != null) {
            // Gain below 1 is reported as 1.0, for example 0.5 becomes 1.0 and 2.3 stays 2.3. The
            // stretch value passes through unchanged.
            float value = isStretch ? scene.getStretch() :
                    scene.getGain() < 1 ? 1.0f : scene.getGain();
            levelValue.postValue(value);
        }
    }

    private void setLevel(float value, boolean isStretch) {
        long projectId = ProjectManager.getInstance()
                .getProjectId();
        repository.getProjectInfoModel().setScale(projectId, value, isStretch);
    }

    private void setTakeMuteState(int muteState, int takeId) {
        repository.getMixModel().setTakeMuteState(muteState, takeId);
    }

    private void setGainParam(float param, int trackId) {
        repository.getMixModel().setTrackVolume(param, trackId);
    }

    private void setMuteState(int muteState, int trackId) {
        repository.getMixModel().setTrackMuteState(muteState, trackId);
    }

    private void updateTrack(Project track) {
        repository.getMixModel().updateTrackFields(track);
    }

    private void setTrackName(String title, int trackId) {
        repository.getMixModel().setTrackName(title, trackId);
    }

    /**
     * Numbers are 1-based in list order: index 0 gets 1. The caller's Project objects (setTempo)
     * and the mixer are both updated.
     */
    private void renumberTracks(List<Project> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).setTempo(i + 1);
            repository.getMixModel().setTrackOrderNo(i + 1, tracks.get(i).getTrackId());
        }
    }

    /**
     * Insert a track into the list of tracks, at the specific index.
     *
     * @param trackId The track ID.
     * @param tracks  List of tracks.
     * @param index   The index to insert.
     */
    public void insertTrack(int trackId, List<Project> tracks, int index) {
        // The lookup runs before the duplicate check, so it happens even when the method returns
        // early.
        Project project = repository.getStatusLiveData().newLane(trackId);


        // Key: tracks.trackId
        // Is the track not yet in the list?
        for (Project track : tracks) {
            if (track.getTrackId() == trackId) {
                return;
            }
        }

        // Insert the track in the track list, at the required position if specified.
        if (index == -1) {
            tracks.add(project);
        } else {
            tracks.add(index, project);
        }
    }

    /**
     * Move a track to a new index in the list.
     *
     * @param fromTrackId Source track ID.
     * @param toIndex     Destination index.
     */
    public void moveTrack(int fromTrackId, int toIndex) {
        TaskExecutor.getInstance().execute(() -> applyTrackOrder(fromTrackId, toIndex));
    }

    /**
     * Get the {@link #armedFlag} state.
     */
    public LiveData<Boolean> getArmed() {
        return armedFlag;
    }

    /**
     * Get the timecode text.
     */
    public LiveData<String> getTimeText() {
        return timeText;
    }

    /**
     * Get the {@link #playingFlag} state.
     */
    public LiveData<Boolean> getSolo() {
        return playingFlag;
    }

    /**
     * Get the {@link #recordingFlag} state.
     */
    public LiveData<Boolean> getMute() {
        return recordingFlag;
    }

    /**
     * Get the {@link #resetFlag} state.
     */
    public androidx.lifecycle.MutableLiveData<Boolean> getReset() {
        // Unlike the other getters, this returns the field's declared type rather than LiveData.
        return resetFlag;
    }

    /**
     * Get the {@link Scene} {@link #levelValue} state.
     */
    public LiveData<Float> getLevel() {
        return levelValue;
    }

    /**
     * Gets a value indicating whether the {@link #armedFlag} state is true.
     */
    public boolean isArmed() {
        return DataUtil.getBooleanOrDefault(armedFlag, false);
    }

    /**
     * Gets a value indicating whether the {@link #loopFlag} state is true.
     */
    public boolean isLoop() {
        return DataUtil.getBooleanOrDefault(loopFlag, false);
    }

    /**
     * Gets a value indicating whether the {@link #playingFlag} state is true.
     */
    public boolean isSolo() {
        return DataUtil.getBooleanOrDefault(playingFlag, false);
    }

    /**
     * Gets a value indicating whether the {@link #recordingFlag} state is true.
     */
    public boolean isMute() {
        return DataUtil.getBooleanOrDefault(recordingFlag, false);
    }

    /**
     * Get the {@link Scene} {@link #levelValue}.
     *
     * @param isStretch Get stretch level, if set.
     */
    public void refreshLevelAsync(boolean isStretch) {
        // Initialize the level.
        TaskExecutor.getInstance().execute(() -> refreshLevel(isStretch));
    }

    /**
     * Request a reset.
     */
    public void reset() {
        // Nothing here sets the flag back to false.
        resetFlag.postValue(true);
    }

    /**
     * Set the level of the current project's scene.
     *
     * @param param     Level to set.
     * @param isStretch Set the stretch level, if set.
     */
    public void setLevelAsync(float param, boolean isStretch) {
        // Set the level.
        TaskExecutor.getInstance().execute(() -> setLevel(param, isStretch));
    }

    /**
     * Set the {@link #armedFlag} with a new flag.
     *
     * @param flag Flag to set.
     */
    public void setArmed(boolean flag) {
        // Set the flag.
        armedFlag.setValue(flag);
    }

    /**
     * Set the {@link #loopFlag} with a new flag.
     *
     * @param flag Flag to set.
     */
    public void setLoop(boolean flag) {
        // Set the flag.
        loopFlag.postValue(flag);
    }

    /**
     * Set the {@link #playingFlag} with a new flag.
     *
     * @param flag Flag to set.
     */
    public void setSolo(boolean flag) {
        // Set the flag.
        playingFlag.postValue(flag);
    }

    /**
     * Set the {@link #recordingFlag} with a new flag.
     *
     * @param flag Flag to set.
     */
    public void setMute(boolean flag) {
        // Set the flag.
        recordingFlag.setValue(flag);
    }

    /**
     * Set the mute state of take.
     *
     * @param muteState Mute state (OnOffFlag value) to set.
     * @param takeId    Take ID to apply the mute state.
     */
    public void setTakeMuteStateAsync(int muteState, int takeId) {
        // Set the mute state.
        TaskExecutor.getInstance().execute(() -> setTakeMuteState(muteState, takeId));
    }

    /**
     * Set the gain param of track.
     *
     * @param trackId Track ID to apply gain.
     * @param param   Param to set.
     */
    public void setGainAsync(float param, int trackId) {
        // Set the gain param.
        TaskExecutor.getInstance().execute(() -> setGainParam(param, trackId));
    }

    /**
     * Set the mute state of track.
     *
     * @param muteState Mute state (OnOffFlag value) to set.
     * @param trackId   Track ID to set the mute state.
     */
    public void setMuteStateAsync(int muteState, int trackId) {
        // Set the mute state.
        TaskExecutor.getInstance().execute(() -> setMuteState(muteState, trackId));
    }

    /**
     * Update the time text, using the position time in milliseconds.
     *
     * @param elapsedRealtimeMs The time position in milliseconds.
     */
    public void updateTimeText(long elapsedRealtimeMs) {
        // Initialize values.
        long timeMinutes = 0;
        long timeSeconds = 0;
        long timeMs = 0;

        // Convert the milliseconds to time.
        if (elapsedRealtimeMs > 0) {
            // With SECOND_MS = 1000 and MINUTE_SECONDS = 60, 125678 ms gives 2 minutes, 5 seconds
            // and 678 ms.
            timeMinutes = elapsedRealtimeMs / TimingState.SECOND_MS / TimingState.MINUTE_SECONDS;
            timeSeconds = elapsedRealtimeMs / TimingState.SECOND_MS % TimingState.MINUTE_SECONDS;
            // The milliseconds are what remains after subtracting whole minutes and seconds, so
            // they stay in 0..999.
            timeMs = elapsedRealtimeMs - ((timeMinutes * TimingState.MINUTE_SECONDS + timeSeconds) *
                    TimingState.SECOND_MS);
        }
        // Format the time text.
        StringBuilder builder = new StringBuilder();
        // Minutes are not capped. %02d is only a minimum width, so 100 minutes or more prints
        // three digits.
        builder.append(String.format(AppUtils.getLocale(), "%02d", timeMinutes));
        builder.append(AppUtils.getFormattedString(ResourceIds.String.time_separator));
        builder.append(String.format(AppUtils.getLocale(), "%02d", timeSeconds));
        builder.append(AppUtils.getFormattedString(ResourceIds.String.time_separator));
        builder.append(String.format(AppUtils.getLocale(), "%03d", timeMs));

        timeText.postValue(builder.toString());
    }

    /**
     * Update the track.
     *
     * @param track Track to update.
     */
    public void updateTrackAsync(Project track) {
        TaskExecutor.getInstance().execute(() -> updateTrack(track));
    }

    /**
     * Set the name of track.
     *
     * @param trackTitle Track title to change.
     * @param track      Track to update.
     */
    public void setTrackTypeAsync(int trackId, int trackTypeId) {
        TaskExecutor.getInstance().execute(() -> repository.getMixModel().setTrackType(trackId, trackTypeId));
    }

    public void setTrackNameAsync(String trackTitle, int trackId) {
        TaskExecutor.getInstance().execute(() -> setTrackName(trackTitle, trackId));
    }

    /**
     * Update the track indexes.
     *
     * @param tracks Track list need to renumber.
     */
    public void renumberTracksAsync(List<Project> tracks) {
        // A null or empty list schedules nothing.
        if (tracks != null && tracks.size() != 0)
            TaskExecutor.getInstance().execute(() -> renumberTracks(tracks));
    }


    /**
     * Sets the value at once on the main thread, and posts it from any other thread.
     */
    private static void update(androidx.lifecycle.MutableLiveData<Boolean> data, boolean flag) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            data.setValue(flag);
        } else {
            data.postValue(flag);
        }
    }

    /** Playback runs while the {@link #playingFlag} is true; the track rows' edit controls follow it. */
    public boolean isPlaying() {
        return DataUtil.getBooleanOrDefault(playingFlag, false);
    }

    public void setPlaying(boolean flag) {
        update(playingFlag, flag);
    }

    public LiveData<Boolean> getPlayingData() {
        return playingFlag;
    }

    /** A take runs while the {@link #recordingFlag} is true; the track list and record controls follow it. */
    public boolean isRecording() {
        return DataUtil.getBooleanOrDefault(recordingFlag, false);
    }

    public void setRecording(boolean flag) {
        update(recordingFlag, flag);
    }

    public LiveData<Boolean> getRecordingState() {
        return recordingFlag;
    }

    /**
     * Punch-in on or off; the recording screen's option observer follows it.
     */
    public void setPunchInActive(boolean flag) {
        update(punchInFlag, flag);
    }

    /** Whether a count-in (punch-in) pass waits to start its recording. */
    public boolean isPunchInActive() {
        return DataUtil.getBooleanOrDefault(punchInFlag, false);
    }

        public LiveData<Boolean> getOptionState() {
        return punchInFlag;
    }

    /**
     * Whether the takes have changes not yet saved; the edit screen's confirm button follows it.
     */
    public void setTakesChanged(Boolean changed) {
        update(takesChangedFlag, Boolean.TRUE.equals(changed));
    }

    public LiveData<Boolean> getUpdateData() {
        return takesChangedFlag;
    }

    /**
     * The playback position in milliseconds, shown as the time text.
     */
    public void setPosition(long position) {
        updateTimeText(position);
    }

    public void logEvent(String name) {
        ProjectStore.getInstance(getApplication()).incrementDailyCount(name);
    }

    public void logCount(String name) {
        ProjectStore.getInstance(getApplication()).incrementDailyCount(name);
    }

}
