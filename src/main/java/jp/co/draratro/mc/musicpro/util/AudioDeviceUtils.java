/*
 * Picks an input device from an array of devices and classifies device type codes by comparing
 * them with AudioDeviceInfo constants. findBestDevice prefers a built-in mic whose address is
 * "bottom". Failing that, it takes a sole built-in mic, then the last built-in mic addressed
 * neither "top" nor "bottom", then the first array entry of any type. The is* predicates are
 * single type comparisons that findBestDevice and hasWiredOrBluetoothOutput reuse.
 * hasWiredOrBluetoothOutput asks the platform AudioManager for output devices and stops at the
 * first match.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

public class AudioDeviceUtils {
    private static String BACK_ADDRESS = "back";
    private static String BOTTOM_ADDRESS = "bottom";
    private static String TOP_ADDRESS = "top";

    /**
     * The array must be non-null, and an empty array returns null. If several built-in mics report
     * "bottom", the last one wins, because the loop keeps overwriting the choice.
     */
    public static AudioDeviceInfo findBestDevice(AudioDeviceInfo[] audioDeviceInfoArr) {
        List<AudioDeviceInfo> builtinMics = new ArrayList<>();
        AudioDeviceInfo audioDeviceInfo = null;
        for (AudioDeviceInfo candidate : audioDeviceInfoArr) {
            if (isBuiltinMic(candidate.getType())) {
                builtinMics.add(candidate);
                if (BOTTOM_ADDRESS.equals(candidate.getAddress())) {
                    audioDeviceInfo = candidate;
                }
            }
        }
        if (audioDeviceInfo == null) {
            // A single built-in mic is used whatever its address, even "top".
            if (builtinMics.size() == 1) {
                audioDeviceInfo = builtinMics.get(0);
            } else {
                // Example: mics addressed [top, "", back] give back, the last one that passes both
                // checks. If every mic is "top", nothing is chosen here and the first array entry
                // is used instead.
                for (AudioDeviceInfo candidate : builtinMics) {
                    if (!TOP_ADDRESS.equals(candidate.getAddress())) {
                        if (!BOTTOM_ADDRESS.equals(candidate.getAddress())) {
                            audioDeviceInfo = candidate;
                        }
                    }
                }
            }
        }
        // This covers the case with no built-in mic at all, such as only a USB device, where the
        // first entry is returned.
        return (audioDeviceInfo != null || audioDeviceInfoArr.length <= 0) ? audioDeviceInfo : audioDeviceInfoArr[0];
    }

    public static boolean isBuiltinMic(int type) {
        return type == AudioDeviceInfo.TYPE_BUILTIN_MIC;
    }

    public static boolean isUsbOrWiredHeadset(int type) {
        // TYPE_USB_DEVICE counts here but not in hasWiredOrBluetoothOutput.
        return isWiredHeadset(type) || type == AudioDeviceInfo.TYPE_USB_DEVICE || isUsbHeadset(type);
    }

    public static boolean isWiredHeadphones(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
    }

    public static boolean isWiredHeadset(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET;
    }

    public static boolean isUsbHeadset(int type) {
        return type == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    public static boolean isBluetoothA2dp(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
    }

    /**
     * Checks output devices only. A null context returns false.
     */
    public static boolean hasWiredOrBluetoothOutput(Context context) {
        if (context != null) {
            // "audio" is the Context.AUDIO_SERVICE name, and GET_DEVICES_OUTPUTS limits the list
            // to output devices.
            AudioDeviceInfo[] devices = ((AudioManager) context.getSystemService("audio")).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices != null) {
                for (AudioDeviceInfo device : devices) {
                    int type = device.getType();
                    if (isWiredHeadphones(type) || isWiredHeadset(type) || isUsbHeadset(type) || isBluetoothA2dp(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
