/*
 * Base for settings kept as audio parameters. Every read and write goes through one
 * AudioParamWriter built from the AudioManager. Writes send "key=value" strings, and reads take
 * the text after the first '=' of the reply. Each read and write is logged at debug level.
 */
package jp.co.draratro.mc.musicpro.controller.monitor;

import android.media.AudioManager;

import jp.co.draratro.mc.musicpro.util.AudioParamWriter;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Store the audio setting
 */
public abstract class AudioSettingStore {

    private final AudioParamWriter settings;
    private static final String PREFIX_KEY = "a";
    private static final String ON_VALUE = "1";

    protected AudioSettingStore(AudioManager audioManager) {
        settings = new AudioParamWriter(audioManager);
    }

    /**
     * True only when the reply ends in '1', so "key=1" gives true, and "key=0" or an empty reply
     * gives false.
     */
    protected boolean getBoolean(String key) {
        String rawText = settings.getParameters(key);
        LogUtils.debug(rawText);
        return rawText.endsWith(ON_VALUE);
    }

    protected String getString(String key) {
        String params = settings.getParameters(key);
        // With no '=' in the reply, indexOf gives -1, and the substring below returns the whole
        // reply.
        int index = params.indexOf("=");
        LogUtils.debug(params);
        return params.substring(index + 1);
    }

    protected int getInt(String key) {
        String params = settings.getParameters(key);
        int index = params.indexOf("=");
        LogUtils.debug(params);
        String value = params.substring(index + 1);
        // An empty value, as in a reply of "key=", reads as 0; any other non-numeric text makes
        // parseInt throw NumberFormatException.
        if (value.isEmpty()) {
            value = "0";
        }
        return Integer.parseInt(value);
    }

    protected void putBoolean(String key, boolean value) {
        String params = key + (value ? "=1" : "=0");
        settings.setParameters(params);
        LogUtils.debug(params);
    }

    protected void putString(String key, String value) {
        String params = key + "=" + value;
        settings.setParameters(params);
        LogUtils.debug(params);
    }

    protected void putInt(String key, int value) {
        String params = key + "=" + value;
        settings.setParameters(params);
        LogUtils.debug(params);
    }
}
