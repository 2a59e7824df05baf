/*
 * Answers whether live monitoring can run, using static calls on the platform AudioManager.
 * isMonitoringSupported asks the audio HAL for a parameter. hasExternalOutput and
 * isBluetoothOutputConnected scan the current output devices, and isWiredMicEnabled combines the
 * stored mic setting with the same kind of scan. hasExternalOutput calls isWiredMicEnabled first,
 * so a headset chosen as the microphone stops any output from counting. A process-wide override
 * flag sits alongside, written and read only through its two accessors.
 */
package jp.co.draratro.mc.musicpro.ui.monitor;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioDeviceUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class MonitorHelper {
    /**
     * Process-wide and false until setOverrideEnabled changes it; nothing else in this class reads
     * it.
     */
    private static boolean overrideEnabled = false;

    private static final String PARAM_MONITORING_SUPPORTED = "monitoring-supported";
    private static final String PARAM_ENABLED_VALUE = "1";


    /**
     * Reaches the AudioManager through the caller's context, while the other checks here use the
     * application context.
     */
    public static boolean isMonitoringSupported(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String parameterValue =
                audioManager.getParameters(PARAM_MONITORING_SUPPORTED);
        // A reply such as "monitoring-supported=1" counts as supported; a reply ending in any
        // other character, or none (an audio HAL that answers null), does not.
        boolean supported = parameterValue != null && parameterValue.endsWith(PARAM_ENABLED_VALUE);
        return supported;
    }

    public static boolean isOverrideEnabled() {
        return overrideEnabled;
    }

    /**
     * Returns true at the first qualifying device and false for an empty device list. The context
     * is used only for the mic preference; the device list comes from the application context.
     */
    public static boolean hasExternalOutput(Context context) {
        AudioManager audioManager = (AudioManager) AppUtils.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] outputDevices =
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // The mic check wins: with mic setting 1 and a USB or wired headset plugged in, the result
        // is false even though that headset is also an output.
        if (isWiredMicEnabled(context)) {
            return false;
        }
        for (AudioDeviceInfo device : outputDevices) {
            final int deviceType = device.getType();
            LogUtils.debug("Output device : deviceType");
            if (AudioDeviceUtils.isWiredHeadphones(deviceType)) {
                LogUtils.debug("Output device : TYPE_WIRED_HEADPHONES");
                return true;
            } else if (AudioDeviceUtils.isWiredHeadset(deviceType)) {
                LogUtils.debug("Output device : TYPE_WIRED_HEADSET");
                return true;
            }
            // USB headsets and Bluetooth only count outside the Music Pro exclusive mode
            if (!AppUtils.isMusicProExclusive()) {
                if (AudioDeviceUtils.isUsbHeadset(deviceType)) {
                    LogUtils.debug("Output device : TYPE_USB_HEADSET");
                    return true;
                } else if (AudioDeviceUtils.isBluetoothA2dp(deviceType)) {
                    LogUtils.debug("Output device : TYPE_BLUETOOTH");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops at the first device that is wired headphones, a wired headset, a USB headset or
     * Bluetooth A2DP, and reports true only when that first one is A2DP. For devices listed as
     * [wired headset, A2DP] the loop breaks at the headset and returns false; devices of other
     * types are passed over.
     */
    public static boolean isBluetoothOutputConnected() {
        boolean bBluetooth = false;
        AudioManager audioManager = (AudioManager) AppUtils.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] outputDevices =
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo device : outputDevices) {
            final int deviceType = device.getType();
            Log.d("info", "Output device : deviceType");
            if (AudioDeviceUtils.isWiredHeadphones(deviceType)) {
                break;
            } else if (AudioDeviceUtils.isWiredHeadset(deviceType)) {
                break;
            } else if (AudioDeviceUtils.isUsbHeadset(deviceType)) {
                break;
            } else if (AudioDeviceUtils.isBluetoothA2dp(deviceType)) {
                bBluetooth = true;
                Log.d("info", "Output device : TYPE_BLUETOOTH");
                break;
            }
        }

        return bBluetooth;
    }

    /**
     * True only when the stored mic setting is 1 and some output device is a USB or wired headset;
     * for any other setting the device list is not scanned and the result is false.
     */
    public static boolean isWiredMicEnabled(Context context) {
        AudioManager audioManager = (AudioManager) AppUtils.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] outputDevices =
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        PreferenceStore preferenceStore = new PreferenceStore(context);
        // mic setting 1 selects the wired microphone
        if(preferenceStore.getMicSettings()==1){
            for (AudioDeviceInfo deviceInfo : outputDevices) {
                final int deviceType = deviceInfo.getType();
                if (AudioDeviceUtils.isUsbOrWiredHeadset(deviceType)) {
                    Log.d("info", "Wired mic is enabled");
                    return true;
                }
            }
        }
        return false;
    }

    public static void setOverrideEnabled(boolean value) {
        overrideEnabled = value;
    }
}
