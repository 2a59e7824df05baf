/*
 * Stores named app settings in the private SharedPreferences file MAIN_SETTINGS through a lazily
 * created singleton with one getter or setter per value. Each getter and setter brackets its
 * preference work between StrictModeHelper.permitAllTemporarily and restorePoliciesOnMainThread,
 * and fetches the file through getPreferences instead of holding it. Most writes use apply, which
 * returns before the disk write; the studio tuning cancel track id is written and removed with
 * commit. Getters fall back to per-key defaults, and each key must be read back with the type it
 * was written with, since SharedPreferences throws ClassCastException on a mismatch.
 */
package jp.co.draratro.mc.musicpro.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.StrictModeHelper;

public class SettingsPreferences {

    public static final String KEY_HAS_SHOW_REVERB_TIPS = "HasShowReverbTips";
    public static final String KEY_SHOW_RECORDING = "SHOW_RECORDING";
    public static final String KEY_TUTORIAL_WAV_FILE_PATH = "TUTORIAL_WAV_FILE_PATH";
    public static final String KEY_EMAIL_DELIVERY_STATUS_SUCCESS = "EMAIL_DELIVERY_STATUS_SUCCESS";
    public static final String KEY_MAIL_DELIVERY_DECLINED = "MAIL_DELIVERY_DECLINED";
    public static final String KEY_IS_CHECK_CUSTOMER_AGREEMENT = "IS_CHECK_CUSTOMER_AGREEMENT";
    public static final String KEY_HAS_SHOW_PRIVACY_POLICY = "HAS_SHOW_PRIVACY_POLICY_ANY_ANDROID_FRAGMENT";
    public static final String KEY_TRANSFER_BACKUP_FILE_PATH = "TRANSFER_BACKUP_FILE_PATH";
    public static final int REQUEST_CODE_FIRST = 2000;
    public static final int REQUEST_CODE_SECOND = 2001;
    /**
     * Default of getTransferBackupFilePath, which keeps an unset value distinct from a stored 0.
     */
    public static final int INVALID_ID = -1;
    public static final String KEY_TUTORIAL_VOCAL_TRACK_ID = "TUTORIAL_VOCAL_TRACK_ID";
    public static final String KEY_TUTORIAL_GUITAR_TRACK_ID = "TUTORIAL_GUITAR_TRACK_ID";
    public static final String KEY_TUTORIAL_ORIGINAL_TRACK_ID = "TUTORIAL_ORIGINAL_TRACK_ID";
    public static final String KEY_VOCAL_TRACK_MUTE_CHANGED = "vocal_track_mute_changed";
    public static final String KEY_GUITAR_TRACK_MUTE_CHANGED = "guitar_track_mute_changed";
    public static final String KEY_ORIGINAL_TRACK_MUTE_CHANGED = "original_track_mute_changed";
    public static final String KEY_VOCAL_TRACK_VOLUME_CHANGED = "vocal_track_volume_changed";
    public static final String KEY_GUITAR_TRACK_VOLUME_CHANGED = "guitar_track_volume_changed";
    public static final String KEY_ORIGINAL_TRACK_VOLUME_CHANGED = "original_track_volume_changed";
    public static final String KEY_PLAYED_WITH_HEADPHONES = "played_with_headphones";
    public static final String KEY_AUDIO_VOLUME_TAB = "audio_volume_tab";
    public static final String KEY_TUTORIAL_CLOSE_STEP = "tutorial_close_step";
    public static final String KEY_TUTORIAL_START_TIME = "tutorial_start_time";
    public static final String KEY_STUDIO_TUNING_MOVIE_MUTE_CHANGED = "studio_tuning_movie_mute_changed";
    public static final String KEY_STUDIO_TUNING_MOVIE_REPEAT_COUNT = "studio_tuning_movie_repeat_count";
    public static final String KEY_STUDIO_TUNING_MOVIE_PLAYED_WITH_HEADPHONES = "studio_tuning_movie_played_with_headphones";
    public static final String KEY_START_SCALING = "start_scaling";
    /**
     * Name of the single preferences file that every accessor reads and writes.
     */
    private static final String PREFS_NAME = "MAIN_SETTINGS";
    public static final String KEY_IS_QUESTIONNAIRE_HIDDEN = "IS_QUESTIONNAIRE_HIDDEN";
    private static final String PREF_FIRST_LAUNCH = "firstLaunch";
    private static final String KEY_STUDIO_TUNNING_CANCEL_TRACKID = "STUDIO_TUNNING_CANCEL_TRACKID";
    /**
     * Seeded with FREE_HIGH_QUALITY_LIMIT by initFirstLaunch.
     */
    private static final String PREF_FREE_HIGH_QUALITY_COUNT = "freeHighQualityCount";
    public static final String KEY_VERSION_SWITCH_NOTIFICATION_DIALOG_DO_NOT_SHOW = "VERSION_SWITCH_NOTIFICATION_DIALOG_DO_NOT_SHOW";

    private static final String PREF_PREFERRED_MIC_SETTINGS = "PreferredMicSettings";
    public static final String KEY_IS_UPDATE = "IS_UPDATE";
    private static final String PREF_MIC_WARNING_DO_NOT_SHOW = "PreferredMicWarningDoNotShow";
    /**
     * Default returned by getMicSettings when no mode has been stored.
     */
    public static final int MIC_MODE_OFF = 0x0;
    private static final String PREF_HIGH_QUALITY_HINT_AGAIN = "PreferredHighQualityHintAgain";
    public static final int MIC_MODE_ON = 0x1;
    private static final String PREF_HIGH_QUALITY_EXPLANATION_AGAIN = "PreferredHighQualityExplanationAgain";
    /**
     * Built by the first getInstance call and kept for the life of the process.
     */
    private static SettingsPreferences INSTANCE;
    private static final String PREF_MASTER_GAIN = "PreferredMasterGain";
    private static final String PREF_HAS_SIGN_PROTOCOL = "PreferredHasSignProtocol";
    private static final String PREF_IS_NEED_INSTRUCTION = "PreferredIsNeedInstruction";
    private static final String PREF_ALLOW_USE_LOG = "PreferredAllowUseLog";
    private static final String PREF_HAS_CHECKED_LOG_LICENSE = "PreferredHasCheckedLogLicenseOnServer";
    private static final String PREF_IS_NEED_RECORDING_HINT = "PreferredIsNeedRecordingHint";
    /**
     * Written once by initFirstLaunch while the first-launch flag is still unset.
     */
    private static final int FREE_HIGH_QUALITY_LIMIT = 10;
    private static final String PREF_APP_VERSION_LAST_CHECK_PRIVACY_POLICY = "PreferredAppVersionLastCheckPrivacyPolicy";
    private static final String PREF_IS_NEED_WELCOME_PLAY_VIDEO = "PreferredIsNeedWelcomePlayVideo";
    public static final String KEY_SERVER_INFO_DO_NOT_SHOW = "PREFERENCE_SERVER_INFO_DO_NOT_SHOW";
    private static final String PREF_APP_VERSION_LAST_CHECK_FROM_SERVER = "PreferredAppVersionLastCheckFromServer";
    private static final String PREF_IS_NEED_SHOW_NEW_VERSION = "PreferredIsNeedShowNewVersion";
    public static final String KEY_PROJECT_SORT = "preference_project_sort";
    public static final String KEY_METRONOME_DIALOG_DO_NOT_SHOW = "PREFERENCE_METRONOME_DIALOG_DO_NOT_SHOW";
    public static final String KEY_VOCAL_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW = "PREFERENCE_VOCAL_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW";
    public static final String KEY_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW = "PREFERENCE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW";
    public static final String KEY_VOICE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW =
            "PREFERENCE_VOICE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW";
    public static final String KEY_HIGH_QUALITY_TRACK_MAP = "PREFERENCE_HIGH_QUALITY_TRACK_MAP";

    /**
     * Context from the first getInstance caller; contexts passed on later calls are ignored.
     */
    private final Context context;

    private SettingsPreferences(final Context context) {
        this.context = context;
    }

    /**
     * Synchronized on the class so two threads arriving together cannot both see null and build
     * two instances.
     */
    public static synchronized SettingsPreferences getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SettingsPreferences(context);
        }
        return INSTANCE;
    }

    /**
     * Android keeps one SharedPreferences object per file name, so after the first load, which may
     * read the disk, this call is only a lookup.
     */
    private SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 until setTutorialCloseStep has stored a step.
     */
    public int getTutorialCloseStep() {
        StrictModeHelper.permitAllTemporarily();
        int tutorialCloseStep = getPreferences().getInt(KEY_TUTORIAL_CLOSE_STEP, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return tutorialCloseStep;
    }

    /**
     * Returns 0 until setTutorialGuitarTrackId stores a value; unlike getTransferBackupFilePath
     * the default is 0, not INVALID_ID.
     */
    public int getTutorialGuitarTrackId() {
        StrictModeHelper.permitAllTemporarily();
        int tutorialGuitarTrackId = getPreferences().getInt(KEY_TUTORIAL_GUITAR_TRACK_ID, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return tutorialGuitarTrackId;
    }

    /**
     * Same 0 default as the other tutorial track ids; written by setTutorialOriginalTrackId.
     */
    public int getTutorialOriginalTrackId() {
        StrictModeHelper.permitAllTemporarily();
        int tutorialOriginalTrackId = getPreferences().getInt(KEY_TUTORIAL_ORIGINAL_TRACK_ID, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return tutorialOriginalTrackId;
    }

    /**
     * Read with getInt and default 0, so setTutorialStartTime must keep writing an int or this
     * read throws ClassCastException.
     */
    public int getTutorialStartTime() {
        StrictModeHelper.permitAllTemporarily();
        int tutorialStartTime = getPreferences().getInt(KEY_TUTORIAL_START_TIME, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return tutorialStartTime;
    }

    /**
     * Defaults to 0 and is paired with setTutorialVocalTrackId.
     */
    public int getTutorialVocalTrackId() {
        StrictModeHelper.permitAllTemporarily();
        int tutorialVocalTrackId = getPreferences().getInt(KEY_TUTORIAL_VOCAL_TRACK_ID, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return tutorialVocalTrackId;
    }

    /**
     * Falls back to an empty string rather than null when setTutorialWavFilePath has stored
     * nothing.
     */
    public String getTutorialWavFilePath() {
        StrictModeHelper.permitAllTemporarily();
        String tutorialWavFilePath = getPreferences().getString(KEY_TUTORIAL_WAV_FILE_PATH, "");
        StrictModeHelper.restorePoliciesOnMainThread();
        return tutorialWavFilePath;
    }

    /**
     * False until setVersionSwitchNotificationDialogDoNotShow stores true; that setter can also
     * store false again.
     */
    public boolean isVersionSwitchNotificationDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        boolean isVersionSwitchNotificationDialogDoNotShow =
                getPreferences().getBoolean(KEY_VERSION_SWITCH_NOTIFICATION_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isVersionSwitchNotificationDialogDoNotShow;
    }

    /**
     * Becomes true only through the argument-free setVoiceGuitarNoiseReductionDialogDoNotShow;
     * nothing in this class writes false back.
     */
    public boolean isVoiceGuitarNoiseReductionDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        boolean isVoiceGuitarNoiseReductionDialogDoNotShow =
                getPreferences().getBoolean(KEY_VOICE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isVoiceGuitarNoiseReductionDialogDoNotShow;
    }

    /**
     * Like the voice-guitar flag, only setVocalNoiseReductionDialogDoNotShow changes it, and only
     * to true.
     */
    public boolean isVocalNoiseReductionDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        boolean isVocalNoiseReductionDialogDoNotShow =
                getPreferences().getBoolean(KEY_VOCAL_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isVocalNoiseReductionDialogDoNotShow;
    }

    /**
     * False until setVocalTrackMuteChanged stores a value.
     */
    public boolean isVocalTrackMuteChanged() {
        StrictModeHelper.permitAllTemporarily();
        boolean isVocalTrackMuteChanged = getPreferences().getBoolean(KEY_VOCAL_TRACK_MUTE_CHANGED, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isVocalTrackMuteChanged;
    }

    /**
     * False until setVocalTrackVolumeChanged stores a value.
     */
    public boolean isVocalTrackVolumeChanged() {
        StrictModeHelper.permitAllTemporarily();
        boolean isVocalTrackVolumeChanged = getPreferences().getBoolean(KEY_VOCAL_TRACK_VOLUME_CHANGED, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isVocalTrackVolumeChanged;
    }

    /**
     * Reads false when PREF_HAS_SIGN_PROTOCOL is absent.
     */
    public boolean hasSignProtocol() {
        StrictModeHelper.permitAllTemporarily();
        boolean hasSignProtocol = getPreferences().getBoolean(PREF_HAS_SIGN_PROTOCOL, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return hasSignProtocol;
    }

    /**
     * Runs once in effect: the flag and the free count of 10 are written only while
     * PREF_FIRST_LAUNCH is false or absent, so later calls never reset the count. The editor is
     * created either way but applied only in that first case.
     */
    public void initFirstLaunch() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.getBoolean(PREF_FIRST_LAUNCH, false)) {
            editor.putBoolean(PREF_FIRST_LAUNCH, true);
            editor.putInt(PREF_FREE_HIGH_QUALITY_COUNT, FREE_HIGH_QUALITY_LIMIT);
            editor.apply();
        }
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Defaults to true, so an install that never stored PREF_IS_NEED_INSTRUCTION reports
     * instructions as needed.
     */
    public boolean isInstructionNeeded() {
        StrictModeHelper.permitAllTemporarily();
        boolean instructionNeeded = getPreferences().getBoolean(PREF_IS_NEED_INSTRUCTION, true);
        StrictModeHelper.restorePoliciesOnMainThread();
        return instructionNeeded;
    }

    /**
     * commit writes to disk before returning, after which getStudioTuningCancelTrackId yields its
     * default 0; commit's boolean result is ignored.
     */
    public void clearStudioTuningCancelTrackId() {
        LogUtils.debugWithTag("highquality", " removeStudioTunningTrackId");
        StrictModeHelper.permitAllTemporarily();
        getPreferences().edit().remove(KEY_STUDIO_TUNNING_CANCEL_TRACKID).commit();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * apply updates the in-memory values at once, so getAudioVolumeTab called right after sees the
     * new tab even before the disk write finishes.
     */
    public void setAudioVolumeTab(String value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AUDIO_VOLUME_TAB, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Stores an int; getTransferBackupFilePath reads it with getInt and INVALID_ID as default, so
     * the type must stay int.
     */
    public void setTransferBackupFilePath(int value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_TRANSFER_BACKUP_FILE_PATH, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Same apply write as the other setters, chained on one editor.
     */
    public void setMailDeliveryDeclined(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        getPreferences().edit().putBoolean(KEY_MAIL_DELIVERY_DECLINED, value).apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Paired with isEmailDeliveryStatusSuccess, which reads false until this stores a value.
     */
    public void setEmailDeliveryStatusSuccess(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_EMAIL_DELIVERY_STATUS_SUCCESS, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Takes no argument and always stores true; isGuitarNoiseReductionDialogDoNotShow reads false
     * until then.
     */
    public void setGuitarNoiseReductionDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Paired with isGuitarTrackMuteChanged, default false.
     */
    public void setGuitarTrackMuteChanged(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_GUITAR_TRACK_MUTE_CHANGED, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Paired with isGuitarTrackVolumeChanged, default false.
     */
    public void setGuitarTrackVolumeChanged(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_GUITAR_TRACK_VOLUME_CHANGED, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Paired with hasShowPrivacyPolicy, which reads false until a value is stored.
     */
    public void setHasShowPrivacyPolicy(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_HAS_SHOW_PRIVACY_POLICY, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Paired with isCustomerAgreementChecked, default false.
     */
    public void setCustomerAgreementChecked(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_IS_CHECK_CUSTOMER_AGREEMENT, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Always stores true; isMetronomeDialogDoNotShow reads false before this runs.
     */
    public void setMetronomeDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_METRONOME_DIALOG_DO_NOT_SHOW, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Paired with isOriginalTrackMuteChanged, default false.
     */
    public void setOriginalTrackMuteChanged(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_ORIGINAL_TRACK_MUTE_CHANGED, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void setOriginalTrackVolumeChanged(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_ORIGINAL_TRACK_VOLUME_CHANGED, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns the literal VOLUME when setAudioVolumeTab has never stored a tab.
     */
    public String getAudioVolumeTab() {
        StrictModeHelper.permitAllTemporarily();
        String audioVolumeTab = getPreferences().getString(KEY_AUDIO_VOLUME_TAB, "VOLUME");
        StrictModeHelper.restorePoliciesOnMainThread();
        return audioVolumeTab;
    }

    public void setPlayedWithHeadphones(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PLAYED_WITH_HEADPHONES, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns INVALID_ID (-1) when unset, so a stored 0 is still distinguishable.
     */
    public int getTransferBackupFilePath() {
        StrictModeHelper.permitAllTemporarily();
        int transferBackupFilePath = getPreferences().getInt(KEY_TRANSFER_BACKUP_FILE_PATH, INVALID_ID);
        StrictModeHelper.restorePoliciesOnMainThread();
        return transferBackupFilePath;
    }

    /**
     * Paired with isQuestionnaireHidden, default false.
     */
    public void setQuestionnaireHidden(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_IS_QUESTIONNAIRE_HIDDEN, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isEmailDeliveryStatusSuccess() {
        StrictModeHelper.permitAllTemporarily();
        boolean isEmailDeliverystatusSuccess = getPreferences().getBoolean(KEY_EMAIL_DELIVERY_STATUS_SUCCESS, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isEmailDeliverystatusSuccess;
    }

    /**
     * Paired with isShowRecording, whose default is true, so storing false is what hides it.
     */
    public void setShowRecording(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SHOW_RECORDING, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isGuitarNoiseReductionDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        boolean isGuitarNoiseReductionDialogDoNotShow =
                getPreferences().getBoolean(KEY_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isGuitarNoiseReductionDialogDoNotShow;
    }

    /**
     * Paired with getStartScaling, whose default is 1 rather than 0.
     */
    public void setStartScaling(int value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_START_SCALING, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isGuitarTrackMuteChanged() {
        StrictModeHelper.permitAllTemporarily();
        boolean isGuitarTrackMuteChanged = getPreferences().getBoolean(KEY_GUITAR_TRACK_MUTE_CHANGED, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isGuitarTrackMuteChanged;
    }

    /**
     * Paired with isStudioTuningMovieMuteChanged, default false.
     */
    public void setStudioTuningMovieMuteChanged(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_STUDIO_TUNING_MOVIE_MUTE_CHANGED, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isGuitarTrackVolumeChanged() {
        StrictModeHelper.permitAllTemporarily();
        boolean isGuitarTrackVolumeChanged = getPreferences().getBoolean(KEY_GUITAR_TRACK_VOLUME_CHANGED, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isGuitarTrackVolumeChanged;
    }

    /**
     * Paired with isStudioTuningMoviePlayedWithHeadphones, default false.
     */
    public void setStudioTuningMoviePlayedWithHeadphones(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_STUDIO_TUNING_MOVIE_PLAYED_WITH_HEADPHONES, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean hasShowPrivacyPolicy() {
        StrictModeHelper.permitAllTemporarily();
        boolean hasShowPrivacyPolicy = getPreferences().getBoolean(KEY_HAS_SHOW_PRIVACY_POLICY, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return hasShowPrivacyPolicy;
    }

    /**
     * Paired with getStudioTuningMovieRepeatCount, default 0; stored as an int.
     */
    public void setStudioTuningMovieRepeatCount(int value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_STUDIO_TUNING_MOVIE_REPEAT_COUNT, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Defaults to true when PREF_HIGH_QUALITY_EXPLANATION_AGAIN has never been stored.
     */
    public boolean isHighQualityExplanationAgain() {
        StrictModeHelper.permitAllTemporarily();
        boolean needHighQualityHintAgain = getPreferences().getBoolean(PREF_HIGH_QUALITY_EXPLANATION_AGAIN, true);
        StrictModeHelper.restorePoliciesOnMainThread();
        return needHighQualityHintAgain;
    }

    /**
     * Uses commit like clearStudioTuningCancelTrackId, so the id is on disk before this returns.
     */
    public void setStudioTuningCancelTrackId(int value) {
        StrictModeHelper.permitAllTemporarily();
        getPreferences().edit().putInt(KEY_STUDIO_TUNNING_CANCEL_TRACKID, value).commit();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void setTutorialCloseStep(int value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_TUTORIAL_CLOSE_STEP, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isCustomerAgreementChecked() {
        StrictModeHelper.permitAllTemporarily();
        boolean isCustomerAgreementChecked = getPreferences().getBoolean(KEY_IS_CHECK_CUSTOMER_AGREEMENT, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isCustomerAgreementChecked;
    }

    public void setTutorialGuitarTrackId(int value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_TUTORIAL_GUITAR_TRACK_ID, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Read as a long with default 0, so anything writing this key must use putLong or getLong
     * throws ClassCastException.
     */
    public long getPrivacyPolicyLastCheckTime() {
        StrictModeHelper.permitAllTemporarily();
        long privacyPolicyLastCheckTime = getPreferences().getLong(PREF_APP_VERSION_LAST_CHECK_PRIVACY_POLICY, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return privacyPolicyLastCheckTime;
    }

    public void setTutorialOriginalTrackId(int value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_TUTORIAL_ORIGINAL_TRACK_ID, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Parses the stored JSON into a new ValueRecord on each call; when the key is absent,
     * DecibelConverter.UNITY_LEVEL.toString() is parsed instead. Both strings must be JSON that
     * Gson can map onto ValueRecord, or fromJson throws JsonSyntaxException.
     */
    public ValueRecord getMasterGain() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        String string = prefs.getString(PREF_MASTER_GAIN, DecibelConverter.UNITY_LEVEL.toString());
        Gson gson = new Gson();
        ValueRecord valueRecord = gson.fromJson(string, ValueRecord.class);
        StrictModeHelper.restorePoliciesOnMainThread();
        return valueRecord;
    }

    public void setTutorialStartTime(int value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_TUTORIAL_START_TIME, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isMetronomeDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        boolean isMetronomeDialogDoNotShow = getPreferences().getBoolean(KEY_METRONOME_DIALOG_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isMetronomeDialogDoNotShow;
    }

    public void setTutorialVocalTrackId(int value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_TUTORIAL_VOCAL_TRACK_ID, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isOriginalTrackMuteChanged() {
        StrictModeHelper.permitAllTemporarily();
        boolean isOriginalTrackMuteChanged = getPreferences().getBoolean(KEY_ORIGINAL_TRACK_MUTE_CHANGED, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isOriginalTrackMuteChanged;
    }

    /**
     * Paired with getTutorialWavFilePath, stored via apply.
     */
    public void setTutorialWavFilePath(String value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TUTORIAL_WAV_FILE_PATH, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isOriginalTrackVolumeChanged() {
        StrictModeHelper.permitAllTemporarily();
        boolean isOriginalTrackVolumeChanged = getPreferences().getBoolean(KEY_ORIGINAL_TRACK_VOLUME_CHANGED, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isOriginalTrackVolumeChanged;
    }

    public void setVersionSwitchNotificationDialogDoNotShow(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_VERSION_SWITCH_NOTIFICATION_DIALOG_DO_NOT_SHOW, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * False until setPlayedWithHeadphones stores a value.
     */
    public boolean isPlayedWithHeadphones() {
        StrictModeHelper.permitAllTemporarily();
        boolean playedWithHeadphones = getPreferences().getBoolean(KEY_PLAYED_WITH_HEADPHONES, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return playedWithHeadphones;
    }

    /**
     * Always stores true; isVoiceGuitarNoiseReductionDialogDoNotShow reads false before this runs.
     */
    public void setVoiceGuitarNoiseReductionDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_VOICE_GUITAR_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Returns MIC_MODE_OFF (0) when nothing is stored; the other mode defined here is MIC_MODE_ON
     * (1).
     */
    public int getMicSettings() {
        StrictModeHelper.permitAllTemporarily();
        int micMode = getPreferences().getInt(PREF_PREFERRED_MIC_SETTINGS, MIC_MODE_OFF);
        StrictModeHelper.restorePoliciesOnMainThread();
        return micMode;
    }

    public void setVocalNoiseReductionDialogDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_VOCAL_NOISE_REDUCTION_DIALOG_DO_NOT_SHOW, true);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Reads false when PREF_MIC_WARNING_DO_NOT_SHOW is absent.
     */
    public boolean isMicWarningDoNotShow() {
        StrictModeHelper.permitAllTemporarily();
        boolean isMicWarningDoNotShow = getPreferences().getBoolean(PREF_MIC_WARNING_DO_NOT_SHOW, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isMicWarningDoNotShow;
    }

    public void setVocalTrackMuteChanged(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_VOCAL_TRACK_MUTE_CHANGED, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean isQuestionnaireHidden() {
        StrictModeHelper.permitAllTemporarily();
        boolean isQuestionnaireHidden = getPreferences().getBoolean(KEY_IS_QUESTIONNAIRE_HIDDEN, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isQuestionnaireHidden;
    }

    public void setVocalTrackVolumeChanged(boolean value) {
        StrictModeHelper.permitAllTemporarily();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_VOCAL_TRACK_VOLUME_CHANGED, value);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Defaults to true, unlike most flags here, so recording shows until setShowRecording(false)
     * is applied.
     */
    public boolean isShowRecording() {
        StrictModeHelper.permitAllTemporarily();
        boolean isShowRecording = getPreferences().getBoolean(KEY_SHOW_RECORDING, true);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isShowRecording;
    }

    /**
     * Defaults to 1 when setStartScaling has stored nothing.
     */
    public int getStartScaling() {
        StrictModeHelper.permitAllTemporarily();
        int startScaling = getPreferences().getInt(KEY_START_SCALING, 1);
        StrictModeHelper.restorePoliciesOnMainThread();
        return startScaling;
    }

    public boolean isStudioTuningMovieMuteChanged() {
        StrictModeHelper.permitAllTemporarily();
        boolean isStudioTuningMovieMuteChanged = getPreferences().getBoolean(KEY_STUDIO_TUNING_MOVIE_MUTE_CHANGED, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isStudioTuningMovieMuteChanged;
    }

    public boolean isStudioTuningMoviePlayedWithHeadphones() {
        StrictModeHelper.permitAllTemporarily();
        boolean isStudioTuningMoviePlayedWithHeadphones =
                getPreferences().getBoolean(KEY_STUDIO_TUNING_MOVIE_PLAYED_WITH_HEADPHONES, false);
        StrictModeHelper.restorePoliciesOnMainThread();
        return isStudioTuningMoviePlayedWithHeadphones;
    }

    /**
     * Defaults to 0 when setStudioTuningMovieRepeatCount has stored nothing.
     */
    public int getStudioTuningMovieRepeatCount() {
        StrictModeHelper.permitAllTemporarily();
        int movieRepeatCount = getPreferences().getInt(KEY_STUDIO_TUNING_MOVIE_REPEAT_COUNT, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return movieRepeatCount;
    }

    /**
     * Returns 0 both when no id was stored and after clearStudioTuningCancelTrackId removed it, so
     * callers cannot tell those cases from a stored id of 0.
     */
    public int getStudioTuningCancelTrackId() {
        StrictModeHelper.permitAllTemporarily();
        int trackId = getPreferences().getInt(KEY_STUDIO_TUNNING_CANCEL_TRACKID, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return trackId;
    }
}
