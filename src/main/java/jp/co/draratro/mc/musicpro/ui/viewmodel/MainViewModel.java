/*
 * Serves the main screen. Background loads publish, through one-shot SingleLiveEvent fields,
 * whether stored content exists and the current month's usage record, and a cleanup pass deletes
 * cached waveform files for every take. Callers start the loads with refreshHasContent or
 * loadCurrentItemInBackground and then observe the fields; getHasContent reads the last value
 * synchronously. The other methods read and write preferences directly: the shown update version,
 * the crash-report flag with its protocol-shown marker, and the instruction and protocol settings.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.idd.MonthlyUsageRecord;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.util.DateUtil;
import jp.co.draratro.mc.musicpro.util.DataUtil;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.wave.WaveformLoader;

public class MainViewModel extends BaseViewModel<DataModels> {

    public SingleLiveEvent<MonthlyUsageRecord> observedItem = new SingleLiveEvent<>();

    public SingleLiveEvent<Boolean> hasContent = new SingleLiveEvent<>();

    public MainViewModel(@NonNull Application application) {
        super(application);
    }

    public MainViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
    }

    private void checkHasContent() {
        long hasTakes = repository.getMixModel().countTracksWithEffectsOn();
        // True only when countTracksWithEffectsOn returns more than zero; a count of zero posts
        // false.
        hasContent.postValue(hasTakes > 0);
    }

    private void loadCurrentItem() {
        MonthlyUsageRecord item = repository.getSettingsModel()
                .getDailyUsageStats(DateUtil.getCurrentMonth());
        // A missing record posts nothing, so observedItem's observer is not called and the screen
        // keeps what it already shows.
        if (item != null) {
            observedItem.postValue(item);
        }
    }

    private void deleteWaveFiles() {
        final List<Scene> scenes = repository.getProjectInfoModel().getAllScenes();
        // Walks every scene, then each lane loaded for that scene, then each take in the lane.
        for (Scene scene : scenes) {
            final List<Project> projects = repository.getStatusLiveData().loadLanes(scene.getSceneId());

            for (Project track : projects) {
                for (Take take : track.getTakes()) {
                    File file = MusicLibraryUtil.getTrackFile(take.getName(), take.getTakeId());
                    // File.delete returns false when the file is absent or cannot be removed. That
                    // case is passed over silently, and only successes are logged.
                    if (new File(WaveformLoader.cacheKey(file)).delete()) {
                        LogUtils.debug("take wave file delete success");
                    }
                }
            }
        }
    }

    public boolean isInstructionNeeded(Context context) {
        return SettingsPreferences.getInstance(context).isInstructionNeeded();
    }

    /**
     * app contains/has data
     *
     * @return true if app has take data otherwise false
     */
    public boolean getHasContent() {
        // Reads hasContent's current value with false as the default. The value stays unset until
        // checkHasContent has posted on the background thread and the main thread has applied it.
        return DataUtil.getBooleanOrDefault(hasContent, false);
    }

    public void deleteWaveFilesInBackground() {
        ThreadHelper.executeBackground(this::deleteWaveFiles);
    }

    /** Forgets the last shown update version, as before any was saved (reads as 0). */
    public void resetShownVersion() {
        // Uses the Application context, while saveShownVersion and getShownVersion use the
        // caller's context.
        new PreferenceStore(getApplication()).setProfileVersion(0);
    }

    public void saveShownVersion(Context context, int version) {
        new PreferenceStore(context).setProfileVersion(version);
    }

    public void setCrashReportEnabled(Context context, boolean isEnabled) {
        new PreferenceStore(context);
        // Stores the flag as the text "true" or "false". The second key is the one
        // hasShownProtocol checks.
        PreferenceStore.putString("PREFERENCE_CRASH_REPORT", String.valueOf(isEnabled));
        PreferenceStore.putString("PreferredHasShowProtocol", "true");
    }

    public void refreshHasContent() {
        ThreadHelper.executeBackground(this::checkHasContent);
    }

    public void loadCurrentItemInBackground() {
        TaskExecutor.getInstance().execute(this::loadCurrentItem);
    }

    public int getShownVersion(Context context) {
        return new PreferenceStore(context).getProfileVersion();
    }

    public boolean hasShownProtocol(Context context) {
        new PreferenceStore(context);
        // Any non-empty stored string counts as shown, including "false". The empty default means
        // nothing has been stored yet.
        return PreferenceStore.getString("PreferredHasShowProtocol", "").length()
                > 0;
    }

    public boolean isSettingOn(Context context) {
        return SettingsPreferences.getInstance(context).hasSignProtocol();
    }
}
