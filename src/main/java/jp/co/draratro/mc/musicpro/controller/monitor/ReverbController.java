/*
 * Singleton for the monitoring reverb's enable flag, reset flag, preset and volume. As in
 * MonitoringController, the AppUtils non-exclusive check picks the path. In that mode there are
 * fixed answers plus OboeManager calls: getVolume reports MAX_DEPTH, getPreset an empty string,
 * and the enable and reset setters do nothing. Otherwise values are stored as audio parameters
 * through AudioSettingStore.
 */
package jp.co.draratro.mc.musicpro.controller.monitor;

import android.media.AudioManager;

import jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager;
import jp.co.draratro.mc.musicpro.setting.ReverbType;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.GainTable;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Control Reverb Settings
 */
public final class ReverbController extends AudioSettingStore {
    public static final String KEY_ENABLE = "somc-monitoring-reverb-enable";

    /**
     * These bounds apply only to the stored volume in the exclusive mode; setVolume rejects any
     * value outside MIN_LEVEL..MAX_LEVEL.
     */
    public static final int MIN_LEVEL = -9000;
    public static final int MAX_LEVEL = 0;
    public static final int DEFAULT_LEVEL = -400;
    public static final int OFFSET = 0;
    public static final int MAX_PRESET = 31;
    public static final int MAX_DEPTH = 31;
    public static final float SCALE = 0.1f;

    private static final String KEY_PRESET = "somc-monitoring-reverb-preset";
    private static final String KEY_VOLUME = "somc-monitoring-reverb-volume";
    private static final String KEY_RESET = "somc-monitoring-reverb-reset";

    private static ReverbController instance = null;
    private static final String TAG = "c";

    private ReverbController(AudioManager audioManager) {
        super(audioManager);
    }

    public static ReverbController getInstance(AudioManager audioManager) {
        if (instance == null) {
            instance = new ReverbController(audioManager);
        }
        return instance;
    }

    public boolean isEnabled() {
        if (AppUtils.isNotMusicProExclusive()) {
            return true;
        } else {
            return super.getBoolean(KEY_ENABLE);
        }
    }

    public String getPreset() {
        if (!AppUtils.isNotMusicProExclusive()) {
            return super.getString(KEY_PRESET);
        }
        return "";
    }

    public int getVolume() {
        if (AppUtils.isNotMusicProExclusive()) {
            return MAX_DEPTH;
        } else {
            return super.getInt(KEY_VOLUME);
        }
    }

    public void setEnabled(boolean isEnabled) {
        if (!AppUtils.isNotMusicProExclusive()) {
            super.putBoolean(KEY_ENABLE, isEnabled);
        }
    }

    public void setReset(boolean isResetring) {
        if (!AppUtils.isNotMusicProExclusive()) {
            // The reset flag is written as "key=1" or "key=0".
            super.putBoolean(KEY_RESET, isResetring);
        }
    }

    public void setPreset(ReverbType preset) {
        if (!AppUtils.isNotMusicProExclusive()) {
            super.putString(KEY_PRESET, preset.getValue());
        } else {
            // Ordinal 0 maps to -1 and sends nothing, so the first ReverbType never reaches
            // OboeManager; ordinal 3 becomes reverb index 2.
            int index = preset.ordinal() - 1;
            if (index >= 0) {
                OboeManager.getInstance().updateReverb(index);
            }
        }
    }

    public void setVolume(int volume) {
        if (AppUtils.isNotMusicProExclusive()) {
            // The depth is the table gain scaled by SCALE, so a gain of 1.0 becomes a depth of
            // 0.1.
            float depth = GainTable.getGain(volume) * SCALE;
            LogUtils.debugWithTag("device ", " reverb valume " + depth);
            OboeManager.getInstance().setReverbVolume(depth);
        } else {
            // Here the argument is stored as is: -400 (DEFAULT_LEVEL) is kept, while -9001 or 1 is
            // logged and dropped.
            if (volume >= MIN_LEVEL && volume <= MAX_LEVEL) {
                super.putInt(KEY_VOLUME, volume);
            } else {
                LogUtils.error("Out of range value.");
            }
        }
    }
}
