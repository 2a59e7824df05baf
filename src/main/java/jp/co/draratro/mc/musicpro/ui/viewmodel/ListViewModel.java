/*
 * Backs a list screen with LiveData fields for a visibility flag, a summary string, the scenes at
 * a position and an enabled flag. The *InBackground methods hand their work to TaskExecutor. The
 * private workers read the repository's project info model and publish with postValue, so
 * observers get results on the main thread some time after the call returns.
 * clearPendingEntriesInBackground stands apart: it resets first-launch preferences and registers
 * the mic and studio names taken from resources.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class ListViewModel extends BaseViewModel<DataModels> {

    /**
     * Private with a getter, unlike the public fields below; setVisible posts to it, so the value
     * is applied on the main thread after the call returns.
     */
    private MutableLiveData<Boolean> visibilityFlag = new MutableLiveData<>();

    public MutableLiveData<String> summaryText = new MutableLiveData<>();

    public MutableLiveData<List<Scene>> itemList = new MutableLiveData<>();

    public MutableLiveData<Boolean> enabledFlag = new MutableLiveData<>();

    public ListViewModel(@NonNull Application application) {
        super(application);
    }

    public ListViewModel(@NonNull Application application,
                         DataModels repository) {
        super(application, repository);
    }

    public void setVisible(boolean isVisible) {
        visibilityFlag.postValue(isVisible);
    }

    public MutableLiveData<Boolean> getVisibilityFlag() {
        return visibilityFlag;
    }

    /**
     * Posts false when no project exists at position. validateClip is only asked once hasProject
     * confirms a project.
     */
    private void updateEnabledState(int position) {
        boolean enabled = repository.getProjectInfoModel().hasProject(position);
        if (enabled) {
            enabled = repository.getProjectInfoModel().validateClip(position);
        }
        // postValue is needed because this runs on TaskExecutor's thread, and setValue must be
        // called on the main thread.
        enabledFlag.postValue(enabled);
    }

    /**
     * resets the first launch state and registers the bundled mic and studio names
     */
    private static void clearPendingEntries() {
        final String[] micModelNames = AppUtils.getResources().
                getStringArray(R.array.mic_model_names);
        final String[] studioModelNames = AppUtils.getResources().
                getStringArray(R.array.studio_model_names);
        // Both resource arrays are read first. The first-launch reset then runs before any name is
        // added, all on the executor thread.
        new PreferenceStore(AppUtils.getAppContext()).initFirstLaunch();
        for (String name : micModelNames) {
            ProjectStore.getInstance(null).addMicNameIfAbsent(name);
        }
        for (String modelName : studioModelNames) {
            ProjectStore.getInstance(null).addStudioNameIfAbsent(modelName);
        }

    }

    private void loadItemList(int position) {
        // If several loads post before the main thread runs, LiveData delivers only the last list.
        List<Scene> projects = repository.getProjectInfoModel().getScenesOf(position);

        itemList.postValue(projects);
    }

    public void loadItemListInBackground(int position) {
        TaskExecutor.getInstance().execute(() -> loadItemList(position));
    }

    public void updateEnabledStateInBackground(int position) {
        TaskExecutor.getInstance().execute(() -> updateEnabledState(position));
    }

    public void clearPendingEntriesInBackground() {

        // A static method reference, so this work touches no repository or ViewModel state.
        TaskExecutor.getInstance().execute(ListViewModel::clearPendingEntries);
    }

    public void buildSummaryText() {
        // Joins the three strings directly in start, middle, end order, with no separator.
        final String summary = getApplication().getString(R.string.summary_start) +
                getApplication().getString(R.string.summary_middle) +
                getApplication().getString(R.string.summary_end);
        summaryText.postValue(summary);
    }
}
