/*
 * Operations the monitor controls drive: equalizer and reverb selection, reverb and monitor
 * levels, output availability, and enabling, starting or stopping monitoring.
 */
package jp.co.draratro.mc.musicpro.ui.monitor;

import android.widget.SeekBar;

public interface MonitorControl {
    void setReverbType(int type);

    void onReverbSeekChanged(SeekBar seek);

    void setOutputAvailable(boolean available);

    void setMonitoringEnabled(boolean enabled);

    void setEqAndReverbTypes(int eqType, int reverbType);

    void setEqType(int type);

    void setMonitorLevel(int level);

    void startMonitoring();

    void stopMonitoring();
}
