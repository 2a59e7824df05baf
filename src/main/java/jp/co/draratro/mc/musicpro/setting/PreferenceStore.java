/*
 * Stores the app's settings and one-time UI flags in a single private SharedPreferences file, with
 * a typed getter and setter for each setting. Instance methods open the file through the Context
 * given to the constructor, while the static methods at the end open it through
 * AppUtils.getAppContext(); because the file name is the same, both sides read and write the same
 * keys. Most settings are plain booleans, ints, longs or strings. A few use their own formats: the
 * master gain is Gson JSON, the high-quality track map is a hand-built "key,value;key,value"
 * string, the project sort is an enum constant name, and the server-info flag lives under a key
 * built from its two arguments. initFirstLaunch seeds first-run values once; the other pairs have
 * no required order.
 */
package jp.co.draratro.mc.musicpro.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.musicpro.ui.ProjectManagerFragment;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.StrictModeHelper;

/**
 * Encapsulates main preferences used by application
 */

public class PreferenceStore {

    /**
     * Every accessor in this class uses this one preferences file, so all keys here, instance and
     * static, share a namespace. Each read or write is bracketed by
     * StrictModeHelper.permitAllTemporarily and restorePoliciesOnMainThread, and every return path must reach the
     * matching end call. Writes use apply(), so a later read in the same process sees the new
     * value at once even though the disk write finishes in the background.
     */
    private static final String PREFS_NAME = "MAIN_SETTINGS";
    /**
     * Used only by the instance methods to open the preferences file. The static methods never
     * touch it and use the application context instead, yet still reach the same file because they
     * pass the same name.
     */
    private final Context context;

    /**
     * Stays false on a fresh file until the first initFirstLaunch call writes true. That false
     * default is what lets initFirstLaunch run its seeding branch exactly once.
     */
    private static final String KEY_FIRST_LAUNCH = "firstLaunch";
    /**
     * Written only by initFirstLaunch, with DEFAULT_FREE_HIGH_QUALITY_COUNT, and read by
     * getFreeHighQualityCount. No method in this class lowers or raises it afterwards.
     */
    private static final String KEY_FREE_HIGH_QUALITY_COUNT = "freeHighQualityCount";
    /**
     * Holds whatever int the caller passes to setMicSettings; reads return 0 while it is absent.
     */
    private static final String KEY_MIC_SETTINGS = "PreferredMicSettings";
    private static final String KEY_MIC_WARNING_DO_NOT_SHOW = "PreferredMicWarningDoNotShow";
    private static final String KEY_HIGH_QUALITY_HINT_AGAIN = "PreferredHighQualityHintAgain";
    private static final String KEY_EXPORT_SAVE_POSITION = "PreferredExportSavePosition";
    private static final String KEY_HIGH_QUALITY_EXPLANATION_AGAIN = "PreferredHighQualityExplanationAgain";
    /**
     * Holds Gson JSON of a ValueRecord rather than a number, so only getMasterGain and
     * setMasterGain may read or write it; a typed getter of another kind would throw
     * ClassCastException.
     */
    private static final String KEY_MASTER_GAIN = "PreferredMasterGain";
    private static final String KEY_HAS_SIGN_PROTOCOL = "PreferredHasSignProtocol";
    private static final String KEY_IS_NEED_INSTRUCTION = "PreferredIsNeedInstruction";
    private static final String KEY_HAS_SHOW_NEW_FEATURES = "PreferredHasShowNewFeatures";
    private static final String KEY_ALLOW_USE_LOG = "PreferredAllowUseLog";
    private static final String KEY_HAS_CHECKED_LOG_LICENSE_ON_SERVER = "PreferredHasCheckedLogLicenseOnServer";
    private static final String KEY_IS_NEED_RECORDING_HINT = "PreferredIsNeedRecordingHint";
    /**
     * 0 and 1 as named flag values offered to callers; no accessor in this class reads or writes
     * them.
     */
    public static final int VALUE_DISABLED = 0;
    public static final int VALUE_ENABLED = 1;

    /**
     * Seeded into the file by initFirstLaunch. getFreeHighQualityCount has its own literal default
     * of 10, so changing this constant alone would leave the two values out of step.
     */
    private static final int DEFAULT_FREE_HIGH_QUALITY_COUNT = 10;

    private static final String KEY_APP_VERSION_LAST_CHECK_PRIVACY_POLICY = "PreferredAppVersionLastCheckPrivacyPolicy";

    private static final String KEY_IS_NEED_WELCOME_PLAY_VIDEO = "PreferredIsNeedWelcomePlayVideo";

    /**
     * Only a prefix. isServerInfoDoNotShow and setServerInfoDoNotShow append two numbers to it, so
     * those methods never store a boolean under this exact name.
     */
    public static final String KEY_SERVER_INFO_DO_NOT_SHOW = "PREFERENCE_SERVER_INFO_DO_NOT_SHOW";

    private static final String KEY_APP_VERSION_LAST_CHECK_FROM_SERVER = "PreferredAppVersionLastCheckFromServer";

    private static final String KEY_IS_NEED_SHOW_NEW_VERSION = "PreferredIsNeedShowNewVersion";

    /**
     * Stores a SortOrder constant name. getProjectSort turns it back with valueOf, so renaming or
     * removing a constant makes any saved value under the old name fail to parse.
     */
    public static final String KEY_PROJECT_SORT = "preference_project_sort";

    public static final String KEY_METRONOME_DIALOG_DO_NOT_SHOW = "PREFERENCE_METRONOME_DIALOG_DO_NOT_SHOW";

    public static final String KEY_VOCAL_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW = "PREFERENCE_VOCAL_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW";

    public static final String KEY_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW = "PREFERENCE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW";

    public static final String KEY_VOICE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW = "PREFERENCE_VOICE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW";

    /**
     * Holds the semicolon-and-comma string built by saveHighQualityTrackMap. An empty or absent
     * value means the map has no entries.
     */
    public static final String KEY_HIGH_QUALITY_TRACK_MAP = "PREFERENCE_HIGH_QUALITY_TRACK_MAP";

    //ヘルプ表示フラグ

    public static final String KEY_HAS_SHOW_REVERB_TIPS = "HasShowReverbTips";

    /**
     * Both reverb tip keys, this one and KEY_HAS_SHOW_REVERB_TIPS, are stored as strings, and any
     * non-empty string means shown. The comp, equalizer and pitch tip keys are stored as booleans
     * instead. Reading a key with the other type's getter makes SharedPreferences throw
     * ClassCastException, so each key must keep a single type.
     */
    public static final String KEY_HAS_VIDEO_SHOW_REVERB_TIPS = "HasVideoShowReverbTips";

    /**
     * Read and written as an int; reads return 0 while it is absent.
     */
    public static final String KEY_PROFILE_VERSION = "PREFERENCE_PROFILE_VERSION";

    public static final String KEY_CRASH_REPORT = "PREFERENCE_CRASH_REPORT";

    // Beta dialog flags
    public static final String KEY_BETA_HAS_SHOW_DIALOG_A = "BetaHasShowDialogA";
    public static final String KEY_BETA_HAS_SHOW_DIALOG_B = "BetaHasShowDialogB";
    public static final String KEY_BETA_HAS_SHOW_DIALOG_C = "BetaHasShowDialogC";
    public static final String KEY_BETA_HAS_SHOW_DIALOG_D = "BetaHasShowDialogD";
    public static final String KEY_BETA_HAS_SHOW_DIALOG_D1 = "BetaHasShowDialogD1";

    public static final String KEY_APP_FIRST_START = "APP_FIRST_START";

    public static final String KEY_HAS_SHOW_PROTOCOL = "PreferredHasShowProtocol";

    public static final String KEY_IS_HIGH_QUALITY_HIDE = "IsHighQualityHide";

    public static final String KEY_HAS_SHOW_SHIFT_PLAY_GUIDE = "HasShowShiftPlayGuide";

    public static final String KEY_HIGH_QUALITY_TRACK = "HighQualityTrack";

    // In-app tutorial states
    public static final String KEY_TUTORIAL_PROJECT_CREATED = "TutorialProjectCreated";
    public static final String KEY_IS_TUTORIAL_COMPLETE = "IsTutorialComplete";
    /**
     * A value for callers to store, not a key name.
     */
    public static final String VALUE_COMPLETE = "complete";
    public static final String KEY_TUTORIAL_CURRENT_STEP = "TutorialCurrentStep";

    // "Comp" tips flags
    public static final String KEY_HAS_SHOW_COMP_TIPS = "HasShowCompTips";
    public static final String KEY_HAS_VIDEO_SHOW_COMP_TIPS = "HasVideoShowCompTips";

    // "Equalizer" tips flags
    public static final String KEY_HAS_SHOW_EQUALIZER_TIPS = "HasShowEqualizerTips";
    public static final String KEY_HAS_VIDEO_SHOW_EQUALIZER_TIPS = "HasVideoShowEqualizerTips";

    public static final String KEY_US_JUDGMENT_INFORMATION = "USJudgmentInformation";

    public static final String KEY_HAS_EXECUTE_STUDIO_TUNING = "HasExecuteStudioTuning";

    public static final String KEY_HAS_SHOW_PITCH_TIPS = "HasShowPitchTips";

    public static final String KEY_HAS_VIDEO_SHOW_PITCH_TIPS = "HasVideoShowPitchTips";

    public static final String KEY_STUDIO_TUNING_NOTE_TIPS = "StudioTuningNoteTips";

    /**
     * Keeps the given Context for the life of this object. Each instance method calls
     * getSharedPreferences on it again rather than holding the preferences object in a field.
     */
    public PreferenceStore(final Context context) {
        this.context = context;
    }

    /**
     * Defaults to true, so the welcome video counts as needed until disableWelcomePlayVideo writes
     * false. No instance method here writes true back.
     */
    public boolean isWelcomePlayVideoNeeded() {
        StrictModeHelper.permitAllTemporarily();
        final boolean shown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_NEED_WELCOME_PLAY_VIDEO, true);
        StrictModeHelper.restorePoliciesOnMainThread();
        return shown;
    }

    public void disableWelcomePlayVideo() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_NEED_WELCOME_PLAY_VIDEO, false);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Unlike the other "needed" flags, this one defaults to false. It stays off until
     * setNewVersionShowNeeded(true) is called, and a later call with false turns it off again.
     */
    public boolean isNewVersionShowNeeded() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isNeedCheck = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).
                getBoolean(KEY_IS_NEED_SHOW_NEW_VERSION, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isNeedCheck;
    }

    /**
     * The flag can be written in both directions, so callers can arm and clear the new-version
     * dialog as many times as they need.
     */
    public void setNewVersionShowNeeded(final boolean isNeedShowUpdateDialog) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_NEED_SHOW_NEW_VERSION, isNeedShowUpdateDialog);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Defaults to true. disableInstruction is the only instance method that writes this key, and
     * it only writes false, so once cleared the flag stays cleared.
     */
    public boolean isInstructionNeeded() {
        StrictModeHelper.permitAllTemporarily();
        final boolean shown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_NEED_INSTRUCTION, true);
        StrictModeHelper.restorePoliciesOnMainThread();
        return shown;
    }

    /**
     * Writes false only. Calling it again is harmless because the value does not change.
     */
    public void disableInstruction() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_NEED_INSTRUCTION, false);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();

    }

    /**
     * Same one-way pattern as the instruction flag: it reads as true until disableRecordingHint
     * stores false.
     */
    public boolean isRecordingHintNeeded() {
        StrictModeHelper.permitAllTemporarily();
        final boolean shown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_NEED_RECORDING_HINT, true);
        StrictModeHelper.restorePoliciesOnMainThread();
        return shown;
    }

    public void disableRecordingHint() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_NEED_RECORDING_HINT, false);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();

    }

    /**
     * Defaults to true, meaning the explanation is still wanted until a caller stores false
     * through setHighQualityExplanationAgain.
     */
    public boolean isHighQualityExplanationAgain() {
        StrictModeHelper.permitAllTemporarily();
        final boolean shown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HIGH_QUALITY_EXPLANATION_AGAIN, true);
        StrictModeHelper.restorePoliciesOnMainThread();
        return shown;
    }

    public void setHighQualityExplanationAgain(final boolean highQualityExplanationAgain) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HIGH_QUALITY_EXPLANATION_AGAIN, highQualityExplanationAgain);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Defaults to true in the same way as the explanation flag, but under its own key, so the hint
     * and the explanation are turned off separately.
     */
    public boolean isHighQualityHintAgain() {
        StrictModeHelper.permitAllTemporarily();
        final boolean again = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HIGH_QUALITY_HINT_AGAIN, true);
        StrictModeHelper.restorePoliciesOnMainThread();
        return again;
    }

    public void setHighQualityHintAgain(final boolean highQualityHintAgain) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HIGH_QUALITY_HINT_AGAIN, highQualityHintAgain);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns 2000 while nothing has been saved. setExportSavePosition stores any int it is given
     * without checking it, so callers must keep the value within the range they expect.
     */
    public int getExportSavePosition() {
        StrictModeHelper.permitAllTemporarily();
        final int pos = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_EXPORT_SAVE_POSITION, 2000);
        StrictModeHelper.restorePoliciesOnMainThread();
        return pos;
    }

    public void setExportSavePosition(final int pos) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_EXPORT_SAVE_POSITION, pos);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Builds a new ValueRecord from the stored JSON on every call. Changing the returned object
     * does not change the stored gain until it is passed back to setMasterGain.
     */
    public ValueRecord getMasterGain() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The fallback string goes through the same Gson parse as a stored value, so
        // DecibelConverter.UNITY_LEVEL.toString() must produce JSON that maps onto ValueRecord, or
        // this call throws before restorePoliciesOnMainThread is reached. A stored "null" parses to null rather
        // than to the fallback.
        final ValueRecord record = new Gson().fromJson(pref.getString(KEY_MASTER_GAIN, DecibelConverter.UNITY_LEVEL.toString()), ValueRecord.class);
        StrictModeHelper.restorePoliciesOnMainThread();
        return record;
    }

    /**
     * Gson writes the record's fields as JSON. Passing null stores the JSON text null, which
     * getMasterGain then returns as null.
     */
    public void setMasterGain(final ValueRecord gain) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        final String json = new Gson().toJson(gain);
        editor.putString(KEY_MASTER_GAIN, json);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Falls back to 10 when initFirstLaunch has not yet seeded the key, so a fresh install reads
     * 10 whether or not seeding has already happened.
     */
    public int getFreeHighQualityCount() {
        StrictModeHelper.permitAllTemporarily();
        final int count = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_FREE_HIGH_QUALITY_COUNT, 10);
        StrictModeHelper.restorePoliciesOnMainThread();
        return count;
    }

    /**
     * Returns 0 until setProfileVersion stores a value. The setter accepts any int, including a
     * lower version than the one already stored.
     */
    public int getProfileVersion() {
        StrictModeHelper.permitAllTemporarily();
        final int profileVersion = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_PROFILE_VERSION, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return profileVersion;
    }

    public void setProfileVersion(final int profileVersion) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_PROFILE_VERSION, profileVersion);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns 0 while the key is absent, the same value a caller gets after explicitly storing 0.
     */
    public int getMicSettings() {
        StrictModeHelper.permitAllTemporarily();
        final int settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_MIC_SETTINGS, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return settings;
    }

    public void setMicSettings(final int settings) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_MIC_SETTINGS, settings);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * True means the mic warning should be suppressed. The default is false, so the warning shows
     * until the caller stores true.
     */
    public boolean isMicWarningDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_MIC_WARNING_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown;
    }

    public void setMicWarningDoNotShow(final boolean doNotShowAgain) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_MIC_WARNING_DO_NOT_SHOW, doNotShowAgain);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Acceptance is one-way here: setSignProtocolAccepted only ever writes true, and no instance
     * method writes false.
     */
    public boolean isSignProtocolAccepted() {
        StrictModeHelper.permitAllTemporarily();
        final boolean accepted = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_SIGN_PROTOCOL, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return accepted;
    }

    /**
     * Takes no argument because it can only record acceptance; calling it again leaves the stored
     * value true.
     */
    public void setSignProtocolAccepted() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_SIGN_PROTOCOL, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Defaults to false, so this flag stays off until setUseLogAllowed(true) is stored. Unlike the
     * acceptance flag, it can be switched back to false.
     */
    public boolean isUseLogAllowed() {
        StrictModeHelper.permitAllTemporarily();
        final boolean allowUseLog = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ALLOW_USE_LOG, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return allowUseLog;
    }

    public void setUseLogAllowed(final boolean allow) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_ALLOW_USE_LOG, allow);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Seeds first-run state on the first call and does nothing on later calls.
     */
    public void initFirstLaunch() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // On a fresh file this reads false, so the block writes the flag and the starting count
        // together in one apply(). After that the flag reads true, and later calls leave the
        // stored count as it is.
        final boolean first = preferences.getBoolean(KEY_FIRST_LAUNCH, false);
        if (!first) {
            editor.putBoolean(KEY_FIRST_LAUNCH, true);
            editor.putInt(KEY_FREE_HIGH_QUALITY_COUNT, DEFAULT_FREE_HIGH_QUALITY_COUNT);
            // apply() is reached only in this branch. When the flag is already set, the editor
            // created above is discarded without writing anything.
            editor.apply();
        }
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * One-way flag: it defaults to false, and setNewFeaturesShown can only set it to true.
     */
    public boolean isNewFeaturesShown() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isNewFeaturesShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_SHOW_NEW_FEATURES, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isNewFeaturesShown;
    }

    public void setNewFeaturesShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_SHOW_NEW_FEATURES, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Same one-way pattern as the new-features flag: it reads false until
     * setLogLicenseCheckedOnServer records true, and nothing here clears it.
     */
    public boolean isLogLicenseCheckedOnServer() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isLogLicenseCheckedOnServer = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_CHECKED_LOG_LICENSE_ON_SERVER, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isLogLicenseCheckedOnServer;
    }

    public void setLogLicenseCheckedOnServer() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_CHECKED_LOG_LICENSE_ON_SERVER, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Parses the string written by saveHighQualityTrackMap back into a new map of integers on
     * every call.
     */
    public HashMap<Integer, Integer> getHighQualityTrackMap() {
        StrictModeHelper.permitAllTemporarily();
        final String stringMap = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_HIGH_QUALITY_TRACK_MAP, "");
        final HashMap<Integer, Integer> map = new HashMap<>();
        // An absent key reads as the empty string, so both a fresh file and
        // clearHighQualityTrackMap give an empty map.
        if (!TextUtils.isEmpty(stringMap)) {
            // For the stored value "3,1;5,0", the parts are "3,1" and "5,0", and the result is
            // {3=1, 5=0}.
            final String[] parts = stringMap.split(";");
            for (final String part : parts) {
                final String[] entry = part.split(",");
                // A part with fewer than two comma fields is skipped, and fields after the second
                // are ignored. If a key appears twice, the later part overwrites the earlier entry
                // in the map.
                if (entry.length > 1) {
                    // Both fields must be decimal integers. Otherwise Integer.valueOf throws
                    // NumberFormatException and the method exits before
                    // restorePoliciesOnMainThread runs.
                    map.put(Integer.valueOf(entry[0]), Integer.valueOf(entry[1]));
                }
            }
        }
        StrictModeHelper.restorePoliciesOnMainThread();
        return map;
    }

    /**
     * Replaces the whole stored map with the given entries. The order of entries in the stored
     * string follows the map's own iteration order.
     */
    public void saveHighQualityTrackMap(final Map<Integer, Integer> trackMap) {
        // Returning before permitAllTemporarily means no matching restorePoliciesOnMainThread call
        // is owed. A null map leaves the stored string as it was.
        if (trackMap == null) { return; } // No point in continuing if we got null passed in...

        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        final StringBuilder builder = new StringBuilder();
        // Each entry is written as key, comma, value, semicolon, so {3=1, 5=0} builds "3,1;5,0;".
        for (final Map.Entry<Integer, Integer> trackInfo : trackMap.entrySet()) {
            builder.append(trackInfo.getKey());
            builder.append(",");
            builder.append(trackInfo.getValue());
            builder.append(";");
        }

        //Delete trailing ';'
        if (builder.length() > 0) {
            // Trims "3,1;5,0;" to "3,1;5,0". An empty map skips this step and stores the empty
            // string, which getHighQualityTrackMap reads back as an empty map.
            builder.deleteCharAt(builder.length() - 1);
        }
        editor.putString(KEY_HIGH_QUALITY_TRACK_MAP, builder.toString());
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Stores an empty string rather than removing the key; getHighQualityTrackMap treats an empty
     * value and an absent key the same way.
     */
    public void clearHighQualityTrackMap() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_HIGH_QUALITY_TRACK_MAP, "");
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns DATE_NEW when nothing has been stored, because that constant's name is passed as the
     * default string.
     */
    public ProjectManagerFragment.SortOrder getProjectSort() {
        StrictModeHelper.permitAllTemporarily();
        final String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PROJECT_SORT, ProjectManagerFragment.SortOrder.DATE_NEW.name());
        StrictModeHelper.restorePoliciesOnMainThread();
        // valueOf runs after restorePoliciesOnMainThread. A stored name that matches no SortOrder
        // constant makes it throw IllegalArgumentException here, with the policies already
        // restored.
        return ProjectManagerFragment.SortOrder.valueOf(value);
    }

    /**
     * Stores the constant's name() rather than its ordinal, so reordering the enum's constants
     * does not change what a saved value means.
     */
    public void setProjectSort(final ProjectManagerFragment.SortOrder order) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_PROJECT_SORT, order.name());
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * The four noise-reduction and metronome dialog pairs all follow one pattern: hide... writes
     * true, is...Hidden reads the key with a default of false, and no instance method writes false
     * again.
     */
    public void hideGuitarNoiseDialog() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isGuitarNoiseDialogHidden() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isHidden = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isHidden;
    }

    public void hideMetronomeDialog() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_METRONOME_DIALOG_DO_NOT_SHOW, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isMetronomeDialogHidden() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isHidden = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_METRONOME_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isHidden;
    }

    public void hideVoiceGuitarNoiseDialog() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_VOICE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isVoiceGuitarNoiseDialogHidden() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isHidden = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VOICE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isHidden;
    }

    public void hideVocalNoiseDialog() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_VOCAL_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isVocalNoiseDialogHidden() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isHidden = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VOCAL_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isHidden;
    }

    /**
     * Any non-empty string counts as shown. A value stored as something other than a string under
     * this key makes getString throw ClassCastException.
     */
    public boolean isReverbTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final String isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_HAS_SHOW_REVERB_TIPS, "");
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown.length() > 0;
    }

    /**
     * Stores the key's own name as the value. Only its being non-empty matters to
     * isReverbTipsShown.
     */
    public void setReverbTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_HAS_SHOW_REVERB_TIPS, KEY_HAS_SHOW_REVERB_TIPS);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Boolean-valued, unlike the reverb tips. It reads false until setCompTipsShown stores true.
     */
    public boolean isCompTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_SHOW_COMP_TIPS, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown;
    }

    public void setCompTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_SHOW_COMP_TIPS, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Same boolean one-way pattern as the comp tips, under the equalizer key.
     */
    public boolean isEqualizerTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_SHOW_EQUALIZER_TIPS, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown;
    }

    public void setEqualizerTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_SHOW_EQUALIZER_TIPS, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Same boolean one-way pattern, under the pitch key.
     */
    public boolean isPitchTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_SHOW_PITCH_TIPS, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown;
    }

    public void setPitchTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_SHOW_PITCH_TIPS, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /* VIDEO tips */
    public boolean isVideoReverbTipsShown() {
        // Same string-valued scheme as isReverbTipsShown but under its own key, so the video and
        // non-video reverb tips are tracked separately.
        StrictModeHelper.permitAllTemporarily();
        final String isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_HAS_VIDEO_SHOW_REVERB_TIPS, "");
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown.length() > 0;
    }

    public void setVideoReverbTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_HAS_VIDEO_SHOW_REVERB_TIPS, KEY_HAS_VIDEO_SHOW_REVERB_TIPS);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * The video comp, equalizer and pitch flags are booleans stored apart from their non-video
     * counterparts, so showing one set of tips does not mark the other as shown.
     */
    public boolean isVideoCompTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_VIDEO_SHOW_COMP_TIPS, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown;
    }

    public void setVideoCompTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_VIDEO_SHOW_COMP_TIPS, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isVideoEqualizerTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_VIDEO_SHOW_EQUALIZER_TIPS, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown;
    }

    public void setVideoEqualizerTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_VIDEO_SHOW_EQUALIZER_TIPS, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isVideoPitchTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final boolean isShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_VIDEO_SHOW_PITCH_TIPS, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShown;
    }

    public void setVideoPitchTipsShown() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HAS_VIDEO_SHOW_PITCH_TIPS, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns 0 until setPrivacyPolicyLastCheck stores a value. The stored long is whatever the
     * caller passed in; nothing here reads the clock.
     */
    public long getPrivacyPolicyLastCheck() {
        StrictModeHelper.permitAllTemporarily();
        final long lastCheck = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_APP_VERSION_LAST_CHECK_PRIVACY_POLICY, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return lastCheck;
    }

    public void setPrivacyPolicyLastCheck(final long currentTime) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(KEY_APP_VERSION_LAST_CHECK_PRIVACY_POLICY, currentTime);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Same pattern as the privacy-policy check, under a separate key, so the two timestamps are
     * updated independently.
     */
    public long getServerLastCheck() {
        StrictModeHelper.permitAllTemporarily();
        final long lastCheck = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_APP_VERSION_LAST_CHECK_FROM_SERVER, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return lastCheck;
    }

    public void setServerLastCheck(final long currentTime) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(KEY_APP_VERSION_LAST_CHECK_FROM_SERVER, currentTime);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * The key is the prefix followed by the decimal digits of date and then those of version. With
     * date 5 and version 7, the flag is read under "PREFERENCE_SERVER_INFO_DO_NOT_SHOW57". Each
     * pair has its own flag, which defaults to false.
     */
    public boolean isServerInfoDoNotShow(final long date, final long version) {
        StrictModeHelper.permitAllTemporarily();
        final boolean isDoNotShow = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SERVER_INFO_DO_NOT_SHOW + date + version, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isDoNotShow;
    }

    /**
     * The flag is found only when isServerInfoDoNotShow is later called with the same date and
     * version. Keys written for earlier pairs stay in the file, because nothing here removes them.
     */
    public void setServerInfoDoNotShow(final long date, final long version) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_SERVER_INFO_DO_NOT_SHOW + date + version, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /******************************************************* マネージャーの実装箇所 ***************************************************************************/

    public static void putString(final String pref, final String value) {
        // Writes through the application context, so it can be called without a PreferenceStore
        // instance. The key must not be one that other accessors store as a boolean, int or long,
        // or their typed getter will then throw ClassCastException. The key and the full value are
        // written to the debug log.
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences sharedPreferences = AppUtils.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putString(pref, value);
        sharedPrefEditor.apply();
        LogUtils.debug("put SharedPreferences -> " + pref + "=" + value);
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Absent keys return early with no write. The early path still calls restorePoliciesOnMainThread to keep the
     * begin/end pairs balanced.
     */
    public static void remove(final String pref) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences sharedPreferences = AppUtils.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!sharedPreferences.contains(pref)) {
            StrictModeHelper.restorePoliciesOnMainThread();
            return;
        }
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.remove(pref);
        sharedPrefEditor.apply();
        LogUtils.debug("remove SharedPreferences -> " + pref);
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns defaultValue when the key is absent. A key stored by another accessor as a
     * non-string makes getString throw ClassCastException. The key and the returned value are
     * written to the debug log.
     */
    public static String getString(final String pref, final String defaultValue) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences sharedPreferences = AppUtils.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String returnValue = sharedPreferences.getString(pref, defaultValue);
        LogUtils.debug("get SharedPreferences -> " + pref + "=" + returnValue);
        StrictModeHelper.restorePoliciesOnMainThread();
        return returnValue;
    }

    // True only when every beta dialog flag holds a non-empty value
    public static boolean allBetaDialogsShown() {
        // The list holds the A to D keys only, so a key not added to it has no effect on the
        // result. The early return calls restorePoliciesOnMainThread before leaving.
        StrictModeHelper.permitAllTemporarily();
        // Checks the keys A, B, C and D in that order and stops at the first empty or absent one,
        // because an absent key reads as the empty default. Any non-empty text counts as shown.
        SharedPreferences sharedPreferences = AppUtils.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<String> list = new ArrayList<>();
        list.add(KEY_BETA_HAS_SHOW_DIALOG_A);
        list.add(KEY_BETA_HAS_SHOW_DIALOG_B);
        list.add(KEY_BETA_HAS_SHOW_DIALOG_C);
        list.add(KEY_BETA_HAS_SHOW_DIALOG_D);
        for (String prefKey : list) {
            if (sharedPreferences.getString(prefKey, "").length() == 0) {
                StrictModeHelper.restorePoliciesOnMainThread();
                return false;
            }
        }
        StrictModeHelper.restorePoliciesOnMainThread();
        return true;
    }

}
