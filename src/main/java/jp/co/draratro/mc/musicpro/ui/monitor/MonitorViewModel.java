/*
 * Exposes the monitor's state as LiveData: the chosen equalizer and reverb, output availability,
 * the enable switch and the derived active state. Selections arrive as indices into the Equalizer
 * and ReverbType option arrays. Every update goes through postValue, so callers may be on any
 * thread. monitorActive is recomputed on each enable or availability change from that call's
 * argument and the other volatile flag, so it is true only when both were last set true, in either
 * order.
 */
package jp.co.draratro.mc.musicpro.ui.monitor;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LiveData;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.setting.Equalizer;
import jp.co.draratro.mc.musicpro.setting.ReverbType;
import jp.co.draratro.mc.musicpro.util.DataUtil;

public class MonitorViewModel extends BaseViewModel<DataModels> {
    private MutableLiveData<Equalizer> equalizerOption = new MutableLiveData<>();
    private MutableLiveData<ReverbType> reverbOption = new MutableLiveData<>();
    private MutableLiveData<Boolean> outputAvailable = new MutableLiveData<>();
    private MutableLiveData<Boolean> monitorEnabled= new MutableLiveData<>();
    private MutableLiveData<Boolean> monitorActive = new MutableLiveData<>();
    /**
     * Plain copies of the last values posted, so each setter can combine them at once; values sent
     * with postValue may not be applied yet when the next call arrives.
     */
    private volatile boolean outputFlag;
    private volatile boolean monitorFlag;

    public MonitorViewModel(@NonNull Application application) {
        super(application);
    }
    public LiveData<Boolean> getMonitorActive() {
        return monitorActive;
    }
    public LiveData<Equalizer> getEqualizerOption() {
        return equalizerOption;
    }
    public LiveData<ReverbType> getReverbOption() {
        return reverbOption;
    }

    /**
     * An out-of-range index throws from the array access; a bad reverb index here fails after the
     * equalizer has already been posted.
     */
    public void selectOptions(int equalizer, int reverb) {
        Equalizer equalizerType = Equalizer.getEqualizerOptions()[equalizer];
        equalizerOption.postValue(equalizerType);
        ReverbType reverbType = ReverbType.getReverbOptions()[reverb];
        reverbOption.postValue(reverbType);
    }

    public void selectEqualizer(int equalizer) {
        Equalizer equalizerType = Equalizer.getEqualizerOptions()[equalizer];
        equalizerOption.postValue(equalizerType);
    }

    public void selectReverb(int reverb) {
        ReverbType reverbType = ReverbType.getReverbOptions()[reverb];
        reverbOption.postValue(reverbType);
    }

    public void setMonitorEnabled(boolean enabled) {
        // monitoring is active only when both flags are set
        monitorFlag = enabled;
        monitorEnabled.postValue(enabled);
        // For example, setOutputAvailable(true) then setMonitorEnabled(true) posts true, and a
        // later setOutputAvailable(false) posts false.
        if(enabled && outputFlag){
            monitorActive.postValue(true);
        } else {
            monitorActive.postValue(false);
        }
    }

    public void setOutputAvailable(boolean available) {
        outputFlag = available;
        outputAvailable.postValue(available);
        if(available && monitorFlag){
            monitorActive.postValue(true);
        } else {
            monitorActive.postValue(false);
        }
    }
}
