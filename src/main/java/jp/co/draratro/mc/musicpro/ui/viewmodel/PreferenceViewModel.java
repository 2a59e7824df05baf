/*
 * Backs a preferences screen with four LiveData values (busy, dialog visibility, message and
 * enabled), plus reads and writes of the metronome-dialog setting. Most setters post their value,
 * so they can be called off the main thread. setEnabled instead writes its value at once. logEvent
 * records a named event by bumping its daily count in ProjectStore.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.util.DataUtil;

public class PreferenceViewModel extends BaseViewModel<DataModels> {

    private MutableLiveData<Boolean> busy = new MutableLiveData<>();

    private MutableLiveData<Boolean> showDialog = new MutableLiveData<>();

    private MutableLiveData<String> message = new MutableLiveData<>();

    private MutableLiveData<Boolean> enabled = new MutableLiveData<>();

    public PreferenceViewModel(@NonNull Application application, DataModels model) {
        super(application, model);
    }

    public void setMessage(String msg) {
        message.postValue(msg);
    }

    public void setMetronomeDialogDoNotShow(Context context) {
        SettingsPreferences.getInstance(context).setMetronomeDialogDoNotShow();
    }

    /**
     * The parameter is named ready but is stored as the busy flag, so true means busy.
     */
    public void setBusy(boolean ready) {
        busy.postValue(ready);
    }

    public LiveData<Boolean> getShowDialogLiveData() {
        return showDialog;
    }

    public LiveData<Boolean> getEnabledLiveData() {
        return enabled;
    }

    public LiveData<String> getMessageLiveData() {
        return message;
    }

    public boolean isMetronomeDialogDoNotShow(Context context) {
        return SettingsPreferences.getInstance(context).isMetronomeDialogDoNotShow();
    }

    public boolean isEnabled() {
        return DataUtil.getBooleanOrDefault(enabled, false);
    }

    /**
     * Yields false until a value posted by setBusy has been delivered.
     */
    public boolean isBusy()
    {
        return DataUtil.getBooleanOrDefault(busy, false);
    }


    public LiveData<Boolean> getBusyLiveData() {
        return busy;
    }

    public void setShowDialog(boolean status) {
        showDialog.postValue(status);
    }

    /**
     * Uses setValue, so unlike the other setters it must run on the main thread. The new value is
     * visible to isEnabled immediately.
     */
    public void setEnabled(boolean enabled) {
        this.enabled.setValue(enabled);
    }

    public void logEvent(String name) {
        ProjectStore.getInstance(getApplication()).incrementDailyCount(name);
    }

}
