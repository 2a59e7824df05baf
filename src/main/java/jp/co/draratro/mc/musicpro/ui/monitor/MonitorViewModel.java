package jp.co.draratro.mc.musicpro.ui.monitor;

import android.app.Application;

import androidx.annotation.O_2;
import androidx.lifecycle.D_2;
import androidx.lifecycle.LiveData;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.setting.Equalizer;
import jp.co.draratro.mc.musicpro.setting.ReverbType;
import jp.co.draratro.mc.musicpro.util.DataUtil;

/**
 * Holds the equalizer and reverb selections and a monitorActive flag derived from the two enable
 * flags.
 */
public class MonitorViewModel extends BaseViewModel<DataModels> {
    private D_2<Equalizer> equalizerOption = new D_2<>();
    private D_2<ReverbType> reverbOption = new D_2<>();
    private D_2<Boolean> reverbEnabled = new D_2<>();
    private D_2<Boolean> monitorEnabled= new D_2<>();
    private D_2<Boolean> monitorActive = new D_2<>();

    public MonitorViewModel(@O_2 Application application) {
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
     * Both indices must lie within their option arrays; a negative or too-large index throws
     * ArrayIndexOutOfBoundsException.
     */
    public void selectOptions(int equalizer, int reverb) {
        Equalizer equalizerType = Equalizer.getEqualizerOptions()[equalizer];
        equalizerOption.o(equalizerType);
        ReverbType reverbType = ReverbType.getReverbOptions()[reverb];
        reverbOption.o(reverbType);
    }

    public void selectEqualizer(int equalizer) {
        Equalizer equalizerType = Equalizer.getEqualizerOptions()[equalizer];
        equalizerOption.o(equalizerType);
    }

    public void selectReverb(int reverb) {
        ReverbType reverbType = ReverbType.getReverbOptions()[reverb];
        reverbOption.o(reverbType);
    }

    public void setMonitorEnabled(boolean enabled) {
        // monitoring is active only when both flags are set
        monitorEnabled.o(enabled);
        if(enabled && DataUtil.getBooleanOrDefault(reverbEnabled,false)){
            monitorActive.o(true);
        } else {
            monitorActive.o(false);
        }
    }

    /**
     * Mirrors setMonitorEnabled: monitorActive is true only if this flag and monitorEnabled are
     * both true, and an unset monitorEnabled reads as false.
     */
    public void setReverbEnabled(boolean enabled) {
        reverbEnabled.o(enabled);
        if(enabled && DataUtil.getBooleanOrDefault(monitorEnabled,false)){
            monitorActive.o(true);
        } else {
            monitorActive.o(false);
        }
    }
}
