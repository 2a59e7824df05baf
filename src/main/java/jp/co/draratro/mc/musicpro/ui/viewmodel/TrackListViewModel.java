package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.List;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

/**
 * Track list view-model.
 *
 */

public class TrackListViewModel extends BaseViewModel<DataModels> {

    /**
     * Gets tracks.
     */
    public androidx.lifecycle.MutableLiveData<List<Project>> tracks = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Gets selected track.
     */
    public androidx.lifecycle.MutableLiveData<Project> selectedTrack = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Gets a value indicating whether the current project has a usable video.
     */
    public androidx.lifecycle.MutableLiveData<Boolean> hasVideo = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Initializes a new instance of the {@link TrackListViewModel} class.
     *
     * @param application Application instance.
     */
    public TrackListViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Initializes a new instance of the {@link TrackListViewModel} class.
     *
     * @param application Application instance.
     * @param repository  Data models.
     */
    public TrackListViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
    }

    /**
     * A null track leaves the previous selection in place.
     */
    private void selectTrackFromIntent(Intent intent) {
        // Get the track from the intent.
        Project track = importFromIntent(intent);
        // Is there a track id?
        if (track != null) {
            // Update the selected track.
            selectedTrack.postValue(track);
        }
    }

    /**
     * hasVideo ends up true only when the project has a video path and that video passes
     * validateClip. validateClip is queried only if the path is set.
     */
    private void updateVideoState() {
        // Get the current project.
        int currentTrackId = ProjectManager.getInstance().getCurrentProject().getId();

        // Is a video path set?
        boolean videoUsable = repository.getProjectInfoModel().hasSourceFile(currentTrackId);

        if (videoUsable) {
            // Check the video file and the takes.
            videoUsable = repository.getProjectInfoModel().validateClip(currentTrackId);
        }

        // Update on the UI thread.
        hasVideo.postValue(videoUsable);
    }

    /**
     * Reads the project ID when the task runs, not when refreshTracks was called.
     */
    private void loadTracks() {
        // Get the selected project.
        long selectedProjectId = ProjectManager.getInstance().getProjectId();
        // Get the list of tracks.
        tracks.postValue(repository.getStatusLiveData().loadLanes(selectedProjectId));

    }

    /**
     * Called when the intent is received.
     *
     * @param intent The intent.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        // Run the processing on a background thread.
        TaskExecutor.getInstance().execute(() -> selectTrackFromIntent(intent));
    }

    /**
     * Refresh the information whether the current project has a usable video.
     */
    public void refreshVideoState() {
        // Runs on the TaskExecutor, so the result reaches observers asynchronously.
        TaskExecutor.getInstance().execute(this::updateVideoState);
    }

    /**
     * Refresh the list of tracks asynchronously.
     */
    public void refreshTracks() {
        // Run the finding of tracks on a background thread.
        TaskExecutor.getInstance().execute(this::loadTracks);
    }

}
