/*
 * Holds the observable state of an export screen: whether an export is running, whether it
 * succeeded, the file it produced, a result message, and two boolean UI modes. The setters use
 * postValue, so a background export worker can report into this object. Observers read the
 * LiveData getters, and the is... methods give a plain boolean with false as the fallback. Setting
 * a message also raises the done flag, so completion is reported through setExportMessage.
 * Settings are read directly from SettingsPreferences, and export targets come from the
 * repository's mix model.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.List;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.NonNullLiveData;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.util.DataUtil;

public class ExportViewModel extends BaseViewModel<DataModels>
{
    private MutableLiveData<File> exportFile = new MutableLiveData<>();
    private MutableLiveData<Boolean> exportRunning = new MutableLiveData<>();
    private MutableLiveData<Boolean> exportSuccess = new NonNullLiveData<>();

    private MutableLiveData<Boolean> exportDone = new MutableLiveData<>();

    private MutableLiveData<String> exportMessage = new MutableLiveData<>();

    private MutableLiveData<Boolean> exportMode = new MutableLiveData<>();

    private MutableLiveData<Boolean> hideTrackMode = new MutableLiveData<>();

    public ExportViewModel(@NonNull Application application)
    {
        super(application);
    }

    public ExportViewModel(@NonNull Application application, DataModels model)
    {
        super(application, model);
    }

    public void setExportRunning(boolean b)
    {
        exportRunning.postValue(b);
    }

    public void setExportSuccess(boolean b)
    {
        exportSuccess.postValue(b);
    }

    public void setExportFile(File file)
    {
        exportFile.postValue(file);
    }

    /**
     * Posts the message and then marks the export done, so an observer of getExportDoneLiveData
     * fires after each message. Both posts happen even when message is null.
     */
    public void setExportMessage(String message)
    {
        this.exportMessage.postValue(message);
        exportDone.postValue(true);
    }

    /**
     * Reads the last delivered value, with false as the default. Because setExportRunning posts
     * asynchronously, a call made right after it may still see the previous value.
     */
    public boolean isExportRunning()
    {
        return DataUtil.getBooleanOrDefault(this.exportRunning, false);
    }

    public boolean isHighQualityExplanationAgain(Context context) {
        return SettingsPreferences.getInstance(context).isHighQualityExplanationAgain();
    }

    public long getPrivacyPolicyLastCheckTime(Context context) {
        return SettingsPreferences.getInstance(context).getPrivacyPolicyLastCheckTime();
    }


    public LiveData<String> getExportMessageLiveData()
    {
        return exportMessage;
    }

    public LiveData<File> getExportFileLiveData()
    {
        return exportFile;
    }

    /**
     * Returns the take groups that the mix model holds for the given track id.
     */
    public List<TakeGroup> getExportTargets(int trackId){
        return repository.getMixModel().getClips(trackId);

    }

    public MutableLiveData<Boolean> getExportRunningState(){return exportRunning;}

    public void setExportMode(boolean b)
    {
        exportMode.postValue(b);
    }

    public boolean isExportMode()
    {
        return DataUtil.getBooleanOrDefault(exportMode, false);
    }

    public MutableLiveData<Boolean> getExportModeState(){return exportMode;}

    public boolean isHideTrackMode()
    {
        return DataUtil.getBooleanOrDefault(hideTrackMode, false);
    }

    public void setHideTrackMode(boolean b)
    {
        hideTrackMode.postValue(b);
    }

    public MutableLiveData<Boolean> getHideTrackModeState(){return hideTrackMode;}

    public MutableLiveData<Boolean> getExportSuccessState(){return exportSuccess;}

    public LiveData<Boolean> getExportDoneLiveData() { return exportDone;}
}
