/*
 * Singleton that reads and writes the monitoring enable flag, equalizer preset and volume. When
 * the AppUtils non-exclusive check returns true, the getters return fixed values and setEnabled
 * does nothing, while the equalizer and volume go to OboeManager. Otherwise every value is stored
 * as an audio parameter through AudioSettingStore, under the key strings declared here.
 */
package jp.co.draratro.mc.musicpro.controller.monitor;

import android.media.AudioManager;

import jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager;
import jp.co.draratro.mc.musicpro.setting.Equalizer;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.GainTable;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Control Monitoring Settings
 */
public final class MonitoringController extends AudioSettingStore {

    private static final String TAG = "b";

    public static final String KEY_ENABLE = "somc-monitoring-enable";
    private static final String KEY_EQ_PRESET = "somc-monitoring-eq-preset";
    private static final String KEY_VOLUME = "somc-monitoring-volume";
    private static final String KEY_SUPPORTED = "somc-monitoring-supported";

    public static final int MIN_LEVEL = 0;
    public static final int MAX_LEVEL = 31;
    private static final int DEFAULT_OFFSET = -20;

    private static MonitoringController instance = null;

    private MonitoringController(AudioManager audioManager) {
        super(audioManager);
    }

    /**
     * The AudioManager of the first call builds the instance; later calls return that same
     * instance and ignore their argument.
     */
    public static MonitoringController getInstance(AudioManager audioManager) {
        if (instance == null) {
            instance = new MonitoringController(audioManager);
        }
        return instance;
    }

    /**
     * @return true if enabled otherwise false
     */
    public boolean isEnabled() {
        if (AppUtils.isNotMusicProExclusive()) {
            return true;
        } else {
            return super.getBoolean(KEY_ENABLE);
        }
    }

    public String getEqPreset() {
        if (AppUtils.isNotMusicProExclusive()) {
            return "";
        } else {
            return super.getString(KEY_EQ_PRESET);
        }
    }

    public int getVolume() {
        if (AppUtils.isNotMusicProExclusive()) {
            // In the non-exclusive mode the level is fixed at MIN_LEVEL + 1, that is 1.
            return MIN_LEVEL + 1;
        } else {
            return super.getInt(KEY_VOLUME);
        }
    }

    public void setEnabled(boolean isEnabled) {
        if (!AppUtils.isNotMusicProExclusive()) {
            super.putBoolean(KEY_ENABLE, isEnabled);
        }
    }

    public void setEqPreset(Equalizer value) {
        if (!AppUtils.isNotMusicProExclusive()) {
            super.putString(KEY_EQ_PRESET, value.getValue());
        } else {
            // The Equalizer ordinal is passed unchanged as the index, unlike the reverb preset,
            // which is shifted down by one.
            int index = value.ordinal();
            if (index >= 0) {
                OboeManager.getInstance().setEqualizer(index);
            }
        }
    }

    public void setVolume(int volume) {
        if (!AppUtils.isNotMusicProExclusive()) {
            // Example: level 20 becomes 0, level 0 becomes -20 and level 31 becomes 11. So only
            // levels 0 to 31 land inside -20..11 and are stored; any other level is logged and
            // dropped.
            int tuned = volume + DEFAULT_OFFSET;
            // Offset -20db
            if (tuned >= DEFAULT_OFFSET && tuned <= 11) {
                super.putInt(KEY_VOLUME, tuned);
            } else {
                LogUtils.error("Out of range value.");
            }
        } else {
            // In the non-exclusive mode the raw level is mapped to a gain by GainTable, with no
            // range check in this method.
            float gain = GainTable.getGain(volume);
            OboeManager.getInstance().setEffectVolume(gain);

        }
    }
}
