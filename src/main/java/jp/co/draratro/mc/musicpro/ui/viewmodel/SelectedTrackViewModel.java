package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

/**
 * Selected track view-model.
 *
 */

public class SelectedTrackViewModel extends BaseViewModel<DataModels> {

    /**
     * Gets selected track.
     */
    public androidx.lifecycle.MutableLiveData<Project> selectedTrack = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Initializes a new instance of the {@link SelectedTrackViewModel} class.
     *
     * @param application Application instance.
     */
    public SelectedTrackViewModel(@NonNull Application application) {
        // Same intent handling as TrackListViewModel, but it only tracks the selection.
        super(application);
    }

    /**
     * Initializes a new instance of the {@link SelectedTrackViewModel} class.
     *
     * @param application Application instance.
     * @param repository  Data models.
     */
    public SelectedTrackViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
    }

    /**
     * A null track from the intent leaves the previous selection unchanged. The import runs on the
     * TaskExecutor from onIntentReceived.
     */
    private void selectTrack(Intent intent) {
        // Get the selected track.
        Project track = importFromIntent(intent);
        // Is there a track id?
        if (track != null) {
            // Update the selected track.
            selectedTrack.postValue(track);
        }
    }

    /**
     * Called when the intent is received.
     *
     * @param intent The intent.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        // Run the processing on a background thread.
        TaskExecutor.getInstance().execute(() -> selectTrack(intent));
    }
}
