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
     * Gets a value indicating whether the selected track has an effect.
     */
    public androidx.lifecycle.MutableLiveData<Boolean> hasEffect = new androidx.lifecycle.MutableLiveData<>();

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
     * hasEffect ends up true only when the track has an effect scene and that effect is on.
     * isEffectOn is queried only if hasEffect is true.
     */
    private void updateEffectState() {
        // Get the current project.
        int currentTrackId = ProjectManager.getInstance().getCurrentProject().getId();

        // Get the scene data.
        boolean hasEffectScene = repository.getProjectInfoModel().hasSourceFile(currentTrackId);

        // Is there an effect scene?
        if (hasEffectScene) {
            // Get the scene data.
            hasEffectScene = repository.getProjectInfoModel().validateClip(currentTrackId);
        }

        // Update on the UI thread.
        hasEffect.postValue(hasEffectScene);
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
     * Refresh the information whether the currently-selected track has an effect as well as if the
     * effect is turned on or off.
     */
    public void refreshEffectState() {
        // Runs on the TaskExecutor, so the result reaches observers asynchronously.
        TaskExecutor.getInstance().execute(this::updateEffectState);
    }

    /**
     * Refresh the list of tracks asynchronously.
     */
    public void refreshTracks() {
        // Run the finding of tracks on a background thread.
        TaskExecutor.getInstance().execute(this::loadTracks);
    }

}
