/*
 * Keeps one persisted session result for the high quality cloud process as a Gson JSON string in a
 * private SharedPreferences file, and builds the JSON job configuration sent with a request. Each
 * reader parses the stored string again on every call, and the two field editors read the object,
 * change one field and write the whole object back through saveParam. Disk access is wrapped in
 * StrictModeHelper permit and restore pairs. The class is a lazily created singleton.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.ProcessStep;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.util.StrictModeHelper;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HighQualitySettings {

    private static final String PREFERENCES_NAME = "hq_preference";
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_PARAM = "HighQualityParam";
    /**
     * volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile HighQualitySettings instance = null;

    /**
     * Returns five switches in fixed order: separation, noise reduction, dereverb, mic, then
     * studio simulator, which is ON if either simulator step text is present. For example, names
     * holding only the MIC text give OFF, OFF, OFF, ON, OFF.
     */
    private OnOffOption[] toSwitchStates(String[] trackNames) {
        List<String> paths = new ArrayList<>(Arrays.asList(trackNames));
        return new OnOffOption[]{
                paths.contains(ProcessStep.SEPARATION.getText()) ? OnOffOption.ON : OnOffOption.OFF,
                paths.contains(ProcessStep.NOISE_REDUCTION.getText()) ? OnOffOption.ON : OnOffOption.OFF,
                paths.contains(ProcessStep.DEREVERB.getText()) ? OnOffOption.ON : OnOffOption.OFF,
                paths.contains(ProcessStep.MIC.getText()) ? OnOffOption.ON : OnOffOption.OFF,
                paths.contains(ProcessStep.STUDIO_SIMULATOR_VOCAL.getText()) || paths.contains(ProcessStep.STUDIO_SIMULATOR_GUITAR_OR_PIANO.getText()) ? OnOffOption.ON : OnOffOption.OFF
        };
    }

    private HighQualitySettings() {
    }

    public static HighQualitySettings getInstance() {
        if (instance == null) {
            synchronized (HighQualitySettings.class) {
                if (instance == null) {
                    instance = new HighQualitySettings();
                }
            }
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return MusicProApp.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void refreshNotification() {
        // Logs an analytics studio tuning error event with a fixed code; saveParam schedules this
        // when it is given null.
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 800);
    }

    public void clearAll() {
        LogUtils.logStackTrace("data manager clear");
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences.Editor editor = getPreferences().edit();
        // Clears every key in this file, the start time as well as the stored parameter; apply
        // writes to disk asynchronously.
        editor.clear();
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Compares each stored track's getKind() value with the given timestamp; no stored parameter
     * or no tracks gives false.
     */
    public boolean containsTrack(long timestamp) {
        Project[] tracks = getTracks();
        if (tracks != null && tracks.length > 0) {
            for (Project track : tracks) {
                if (track.getKind() == timestamp) {
                    return true;
                }
            }
        }
        return false;
    }

    public OnOffOption[] getSwitchStates() {
        String[] trackNames = getTrackNames();
        // With nothing stored, the empty array still yields five OFF switches, never null.
        return toSwitchStates(trackNames != null ? trackNames : new String[0]);
    }

    public String[] getTrackNames() {
        SessionViewModel.SessionResult param = getParam();
        if (param != null) {
            return param.paths;
        }
        return null;
    }

    public Project[] getTracks() {
        SessionViewModel.SessionResult param = getParam();
        if (param != null) {
            List<Project> tracks = param.tracks;
            if (tracks != null) {
                // Returns a new array on each call, so changing it does not change the stored
                // parameter.
                return tracks.toArray(new Project[0]);
            }
        }
        return null;
    }

    public String getParamString() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return "";
        }
        String result = preferences.getString(KEY_PARAM, "");
        StrictModeHelper.restorePoliciesOnMainThread();
        return result;
    }

    public SessionViewModel.SessionResult getParam() {
        String param = getParamString();
        if (param != null && param.length() > 0) {
            // Parses afresh on every call, so callers get an independent object; an empty or
            // missing string gives null.
            return new Gson().fromJson(param, SessionViewModel.SessionResult.class);
        }
        return null;
    }

    /**
     * Assembles the request configuration from device, app and job values plus the current time;
     * actions and sels must be non-null, as the loops iterate them directly.
     */
    public JSONObject buildConfiguration(String appId, String[] actions, String[] sels, String inUri, long income, String regToken, int projectId, int trackId, int sequenceNumber,
                                         boolean isGuitarValue, boolean isPianoValue, boolean isVGValue, boolean isVPValue, String androidId) {
        JSONObject config = new JSONObject();
        try {
            config.put("packageName", AppUtils.getAppContext().getPackageName());
            config.put("sub", appId);
            config.put("application", "MusicPro");
            config.put("androidId", androidId);
            config.put("mode", "official");
            config.put("infoAccessTime", AwsApiClient.getLastBillingInfoTime());
            config.put("makeConfigTime", System.currentTimeMillis());

            JSONArray jsonAction = new JSONArray();
            for (String a : actions) {
                jsonAction.put(a);
            }
            config.put("actions", jsonAction);
            JSONArray jsonSel = new JSONArray();
            for (String s : sels) {
                jsonSel.put(s);
            }
            config.put("types", jsonSel);
            config.put("input", inUri);
            config.put("size", income);
            config.put("endpoint", regToken);
            config.put("projectId", projectId);
            config.put("trackId", trackId);
            config.put("sequence", sequenceNumber);
            config.put("isGuitar", isGuitarValue);
            config.put("isPiano", isPianoValue);
            config.put("isVocalGuitar", isVGValue);
            config.put("isVocalPiano", isVPValue);
            boolean[] values = {isGuitarValue, isPianoValue, isVGValue, isVPValue};
            // Counts how many of the four instrument flags are true; for example isGuitar and
            // isVocalPiano both set gives 2, which is logged with the full config, but the config
            // is still returned.
            int criterion = Collections.frequency(Arrays.asList(values[0], values[1], values[2], values[3]), true);
            if (criterion > 1) {
                LogUtils.error("config value error");
                LogUtils.error(config.toString());
            }
        } catch (JSONException e) {
            // On a JSON failure the partly filled object is returned rather than null.
            LogUtils.error("makeConfiguration: " + e);
        }
        return config;
    }

    public void removeParam() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Only the parameter key is removed here; the stored start time stays, and the
            // separate HighQualityTrack preference is dropped as well.
            editor.remove(KEY_PARAM);
            editor.apply();
            PreferenceStore.remove("HighQualityTrack");
        }
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void removeTrack(long timestamp) {
        SessionViewModel.SessionResult param = getParam();
        if (param != null) {
            // Read-modify-write: with no stored parameter nothing is saved; otherwise the whole
            // object is serialised again, which also resets the start time in saveParam.
            param.setTimestamp(timestamp);
            Gson gson = new Gson();
            String json = gson.toJson(param);
            saveParam(json);
        }
    }

    public void saveParam(String param) {
        if (param == null) {
            // A null parameter only triggers the analytics event on the task executor; the write
            // below still runs, and putString with null removes the key, as SharedPreferences
            // documents.
            TaskExecutor.getInstance().execute(HighQualitySettings::refreshNotification);
        }
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Every save stamps the start time with the current clock.
        editor.putLong(KEY_START_TIME, System.currentTimeMillis());
        editor.putString(KEY_PARAM, param);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void setParamField(String value) {
        SessionViewModel.SessionResult param = getParam();
        if (param != null) {
            // Changes only the title, following the same read-modify-write path as removeTrack.
            param.setTitle(value);
            Gson gson = new Gson();
            String json = gson.toJson(param);
            saveParam(json);
        }
    }

}
