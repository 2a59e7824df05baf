/*
 * Builds analytics events and passes each one to IddUploader. Each log method creates a new
 * JsonPayload and puts the event name under TYPE_KEY. It then adds its fields under wire names
 * from the nested EventKeys class and hands payload.getPayload() to IddUploader.uploadIdd. The
 * Context comes from the caller or from AppUtils.getAppContext(). The two export methods and
 * logProjectBackup also bump daily counters in the ProjectStore singleton after the upload call.
 * Those counter names reuse strings that logMonthlyData sends as fields of its monthly record.
 * getListPageName is the one method that sends nothing; it only reads ContentPreferences.
 */
package jp.co.draratro.mc.musicpro.idd;

import android.content.Context;

import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Holds only static members and no mutable fields, so calls share no state here beyond the
 * ProjectStore counters. A new event follows the same steps: a new JsonPayload, the TYPE_KEY
 * entry, one putValue per field, then uploadIdd. Fields go in positionally from int parameters, so
 * swapped arguments compile and are sent under the wrong keys.
 */
public class AnalyticsEvents {
    /**
     * The one event name kept outside EventKeys; only logMonthlyData uses it. It is a phrase with
     * spaces, unlike the snake_case names of the other events, and receivers match it exactly.
     */
    private static final String MONTHLY_DATA_EVENT = "monthly data for music pro application";
    /**
     * Every log method puts this key first with the event name as its value. It is public so other
     * code can read the event name back from a payload under the same key.
     */
    public  static final String TYPE_KEY = "type";

    /**
     * The value the export methods compare their effect flags against; only an exact 1 counts.
     * logWiredMicConnected and logMetronomeConfigured also send it as a fixed value, so changing
     * it changes those payloads as well.
     */
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;

    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;

    /**
     * Maps its seven ints one to one onto keys in parameter order: type_ to project_type, dv_type
     * to device_type, recordTime to recording_time, angle to recording_angle, master to
     * monitoring_volume, media to media_volume and max to max_track_volume. Values are sent
     * exactly as given; nothing here checks or scales them.
     */
    public static void logRecordingStopped(final Context context, int type_, int dv_type, int recordTime, int angle, int master, int media, int max) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.RECORDING_STOPPED);
        payload.putValue(EventKeys.PROJECT_TYPE, type_);
        payload.putValue(EventKeys.DEVICE_TYPE, dv_type);
        payload.putValue(EventKeys.RECORDING_TIME, recordTime);
        payload.putValue(EventKeys.RECORDING_ANGLE, angle);
        payload.putValue(EventKeys.MONITORING_VOLUME, master);
        payload.putValue(EventKeys.MEDIA_VOLUME, media);
        payload.putValue(EventKeys.MAX_TRACK_VOLUME, max);
        // Uses the Context the caller passed rather than the application context that the
        // parameterless methods fetch.
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Gets the application context itself, so error paths can call it without holding a Context.
     * ERROR_TYPE_RESTORE has the same wire value as ERROR_TYPE. Restore errors and storage-full
     * errors therefore share one field and differ only by their type value.
     */
    public static void logRestoreError(int type) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.RESTORE_ERROR_OCCURRED);
        payload.putValue(EventKeys.ERROR_TYPE_RESTORE, type);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends the project type with the new ruler type; both ints pass through unchanged.
     */
    public static void logRulerTypeChanged(int type, int ruler) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.RULER_TYPE_CHANGED);
        payload.putValue(EventKeys.PROJECT_TYPE, type);
        payload.putValue(EventKeys.RULER_TYPE, ruler);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * cur and des go out as the current and destination screen names. time is a long and goes out
     * as page_dwell_duration without any unit conversion here.
     */
    public static void logScreenChanged(String cur, String des, long time) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.SCREEN_CHANGED);
        payload.putValue(EventKeys.CURRENT_SCREEN, cur);
        payload.putValue(EventKeys.DESTINATION_SCREEN, des);
        payload.putValue(EventKeys.PAGE_DWELL_DURATION, time);
        // Writes the payload's toString form to the local log before the upload call, so the log
        // line shows the same fields that are uploaded.
        LogUtils.info("sendScreenChangedEvent: " + payload.getPayload().toString());
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Takes no data from the caller; setting_priority_mic is always MODE_ONE, which is 1.
     */
    public static void logWiredMicConnected(final Context context) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.WIRED_MIC_CONNECTED);
        payload.putValue(EventKeys.SETTING_PRIORITY_MIC, MODE_ONE);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends the caller's error code unchanged under studio_tuning_error_code.
     */
    public static void logStudioTuningError(final Context context, int code) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.STUDIO_TUNING_ERROR_OCCURRED);
        payload.putValue(EventKeys.STUDIO_TUNING_ERROR_CODE, code);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends json_version 1. By the code, metronomeBefore is stored under metronome_switch_enabled
     * and metronomeAfter under accent_switch_enabled. tempo_bar and tempo_beat follow under their
     * own keys. Check this mapping before renaming parameters, because the keys, not the parameter
     * names, decide what receivers see.
     */
    public static void logTempoDialogClosed(final Context context, int project, int metronomeBefore, int metronomeAfter, int tempo_bar, int tempo_beat) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.TEMPO_DIALOG_CLOSED);
        payload.putValue(EventKeys.JSON_VERSION, 1);
        payload.putValue(EventKeys.PROJECT_TYPE, project);
        payload.putValue(EventKeys.METRONOME_SWITCH_ENABLED, metronomeBefore);
        payload.putValue(EventKeys.ACCENT_SWITCH_ENABLED, metronomeAfter);
        payload.putValue(EventKeys.TEMPO_BAR, tempo_bar);
        payload.putValue(EventKeys.TEMPO_BEAT, tempo_beat);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends json_version 1, then the operation code and the resulting track type, both as given.
     */
    public static void logTrackTypeUpdated(final Context context, int operation, int type) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.TRACK_TYPE_UPDATED);
        payload.putValue(EventKeys.JSON_VERSION, 1);
        payload.putValue(EventKeys.TRACK_TYPE_UPDATE_OPERATION, operation);
        payload.putValue(EventKeys.TRACK_TYPE, type);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends close_time and close_step as plain ints; no unit or range is applied here.
     */
    public static void logTutorialProjectClosed(final Context context, int time, int step) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.TUTORIAL_PROJECT_CLOSED);
        payload.putValue(EventKeys.CLOSE_TIME, time);
        payload.putValue(EventKeys.CLOSE_STEP, step);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * delete is always Boolean.TRUE, so the event's presence is the signal and no caller input
     * reaches the payload.
     */
    public static void logTutorialProjectDeleted(final Context context) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.TUTORIAL_PROJECT_DELETED);
        payload.putValue(EventKeys.DELETE, Boolean.TRUE);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * The mute flags and the volume flags each come in the order vocal, guitar, original.
     * playedWithHeadphones is sent as played_with_headphones.
     */
    public static void logTutorialProjectPlayedAndClosed(final Context context, boolean vocalMuteChanged, boolean guitarMuteChanged, boolean originalMuteChanged,
                                                         boolean vocalVolumeChanged, boolean guitarVolumeChanged, boolean originalVolumeChanged, boolean playedWithHeadphones) {
        // Sends booleans rather than int codes and carries no json_version. Every value comes
        // straight from the caller.
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.TUTORIAL_PROJECT_PLAYED_AND_CLOSED);
        payload.putValue(EventKeys.VOCAL_TRACK_MUTE_CHANGED, vocalMuteChanged);
        payload.putValue(EventKeys.GUITAR_TRACK_MUTE_CHANGED, guitarMuteChanged);
        payload.putValue(EventKeys.ORIGINAL_TRACK_MUTE_CHANGED, originalMuteChanged);
        payload.putValue(EventKeys.VOCAL_TRACK_VOLUME_CHANGED, vocalVolumeChanged);
        payload.putValue(EventKeys.GUITAR_TRACK_VOLUME_CHANGED, guitarVolumeChanged);
        payload.putValue(EventKeys.ORIGINAL_TRACK_VOLUME_CHANGED, originalVolumeChanged);
        payload.putValue(EventKeys.PLAYED_WITH_HEADPHONES, playedWithHeadphones);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Uses the application context so import code without a Context can report the file. Two
     * strings, extension and MIME type, go out unchanged, followed by the sampling rate and
     * channel count as ints.
     */
    public static void logUnsupportedAudioImported(String fileExtension, String mime, int samplingRate, int channelCount) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.UNSUPPORTED_AUDIO_IMPORTED);
        payload.putValue(EventKeys.FILE_EXTENSION, fileExtension);
        payload.putValue(EventKeys.MIME, mime);
        payload.putValue(EventKeys.SAMPLING_RATE, samplingRate);
        payload.putValue(EventKeys.CHANNEL_COUNT, channelCount);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends the new brightness value unchanged, using the application context.
     */
    public static void logVideoBrightnessChanged(int brightness) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.VIDEO_BRIGHTNESS_CHANGED);
        payload.putValue(EventKeys.BRIGHTNESS, brightness);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends the camera device code under camera_device_type.
     */
    public static void logVideoCameraDeviceChanged(final Context context, int cameradevice) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.VIDEO_CAMERA_DEVICE_CHANGED);
        payload.putValue(EventKeys.CAMERA_DEVICE_TYPE, cameradevice);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends the video export settings with json_version 3. It then bumps the daily video mixing
     * counter for each effect flag equal to MODE_ONE. textLayerCount goes out as text_layer_count.
     */
    public static void logVideoExported(final Context context, int resolution, int reverb, int pitch, int comp, int eq, int highestReverbVolume, int masterVolume, int compressorReleaseTime, int exportSize, int textLayerCount) {
        // Eight of its keys match logSoundExported: the four effect flags, highest reverb volume,
        // master volume, compressor release time and size. Only this method adds export_resolution
        // and text_layer_count, and its json_version differs from the sound export's value of 1.
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.VIDEO_EXPORTED);
        payload.putValue(EventKeys.JSON_VERSION, 3);
        payload.putValue(EventKeys.EXPORT_RESOLUTION, resolution);
        payload.putValue(EventKeys.EXPORT_REVERB_ENABLED, reverb);
        payload.putValue(EventKeys.EXPORT_PITCH_ENABLED, pitch);
        payload.putValue(EventKeys.EXPORT_COMP_ENABLED, comp);
        payload.putValue(EventKeys.EXPORT_EQ_ENABLED, eq);
        payload.putValue(EventKeys.EXPORT_HIGHEST_REVERB_VOLUME, highestReverbVolume);
        payload.putValue(EventKeys.EXPORT_MASTER_VOLUME, masterVolume);
        payload.putValue(EventKeys.EXPORT_COMPRESSOR_RELEASE_TIME, compressorReleaseTime);
        payload.putValue(EventKeys.EXPORT_SIZE, exportSize);
        payload.putValue(EventKeys.TEXT_LAYER_COUNT, textLayerCount);
        // The upload call comes first and the counters follow in reverb, pitch, comp, eq order.
        // For example, reverb 1, pitch 0, comp 1 and eq 2 raise only the reverb and comp video
        // counters by one each. Pitch and eq stay as they are because only exactly 1 counts.
        IddUploader.uploadIdd(context, payload.getPayload());
        // Count exports that had each mixing effect enabled
        if (reverb == MODE_ONE) {
            // Each counter is named by an EventKeys constant that logMonthlyData also sends as a
            // field name, so one string serves both the daily counter and the monthly field.
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(EventKeys.MIXING_REVERB_EXPORTED_VIDEO_COUNT);
        }
        if (pitch == MODE_ONE) {
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(EventKeys.MIXING_PITCH_EXPORTED_VIDEO_COUNT);
        }
        if (comp == MODE_ONE) {
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(EventKeys.MIXING_COMP_EXPORTED_VIDEO_COUNT);
        }
        if (eq == MODE_ONE) {
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(EventKeys.MIXING_EQ_EXPORTED_VIDEO_COUNT);
        }
    }

    /**
     * Sends json_version 1 with the chosen font and color codes.
     */
    public static void logVideoFontAndColorMenuClosed(final Context context, int font, int color) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.VIDEO_FONT_AND_COLOR_MENU_CLOSED);
        payload.putValue(EventKeys.JSON_VERSION, 1);
        payload.putValue(EventKeys.FONT, font);
        payload.putValue(EventKeys.COLOR, color);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends the FPS setting code unchanged.
     */
    public static void logVideoFpsChanged(final Context context, int settings) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.VIDEO_FPS_CHANGED);
        payload.putValue(EventKeys.FPS_SETTINGS, settings);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends the project type and the scaling before and after the change as start_scaling and
     * end_scaling.
     */
    public static void logWaveformScalingChanged(final Context context, int type, int start, int end) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.WAVEFORM_SCALING_CHANGED);
        payload.putValue(EventKeys.PROJECT_TYPE, type);
        payload.putValue(EventKeys.START_SCALING, start);
        payload.putValue(EventKeys.END_SCALING, end);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * muteEnable goes out as studio_tuning_movie_mute_changed and repeat as
     * studio_tuning_movie_repeat_count. wearHeadphones goes out as
     * studio_tuning_movie_played_with_headphones. The event name is welcome_closed even though
     * every field carries the studio_tuning_movie prefix.
     */
    public static void logWelcomeClosed(final Context context, boolean muteEnable, int repeat, boolean wearHeadphones) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.WELCOME_CLOSED);
        payload.putValue(EventKeys.STUDIO_TUNING_MOVIE_MUTE_CHANGED, muteEnable);
        payload.putValue(EventKeys.STUDIO_TUNING_MOVIE_REPEAT_COUNT, repeat);
        payload.putValue(EventKeys.STUDIO_TUNING_MOVIE_PLAYED_WITH_HEADPHONES, wearHeadphones);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Reads the current project list type from ContentPreferences and sends nothing. Only exactly
     * 1 gives "video_list_page"; any other value, including 0 or a negative one, gives
     * "audio_list_page".
     */
    public static String getListPageName() {
        int type = ContentPreferences.getInstance(AppUtils.getAppContext()).getCurrentProjectListType();
        if (type == 1) {
            return "video_list_page";
        } else {
            return "audio_list_page";
        }
    }

    /**
     * Sends the caller-supplied model name string as model_name.
     */
    public static void logAppLaunched(final Context context, String modelName) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.APP_LAUNCHED);
        payload.putValue(EventKeys.MODEL_NAME, modelName);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends json_version 1. click goes under click_from, the key logDataChargeClicked and
     * logFreeTrialClicked also use, and count goes under count_basic_plan. The three events
     * therefore share the origin field and differ in their count key.
     */
    public static void logBasicPlanClicked(int click, int count) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.BASIC_PLAN_CLICKED);
        payload.putValue(EventKeys.JSON_VERSION, 1);
        payload.putValue(EventKeys.CLICK_FROM, click);
        payload.putValue(EventKeys.COUNT_BASIC_PLAN, count);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends the project, track and compressor types. TRACK_TYPE here is the same key used by
     * logEqualizerTypeUpdated, logTrackTypeUpdated and logStudioTuningClicked.
     */
    public static void logCompressorTypeUpdated(int projectType, int trackType, int compressorType) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.COMPRESSOR_TYPE_UPDATED);
        payload.putValue(EventKeys.PROJECT_TYPE, projectType);
        payload.putValue(EventKeys.TRACK_TYPE, trackType);
        payload.putValue(EventKeys.COMPRESSOR_TYPE, compressorType);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Same shape as logBasicPlanClicked and logFreeTrialClicked, with json_version 1 and
     * click_from. The count goes under count_data_charge.
     */
    public static void logDataChargeClicked(int click, int count) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.DATA_CHARGE_CLICKED);
        payload.putValue(EventKeys.JSON_VERSION, 1);
        payload.putValue(EventKeys.CLICK_FROM, click);
        payload.putValue(EventKeys.COUNT_DATA_CHARGE, count);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends the code of the screen the track was deleted from.
     */
    public static void logTrackDeleted(int screen) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.TRACK_DELETED);
        payload.putValue(EventKeys.TRACK_DELETE_OPERATION_SCREEN, screen);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends the project type, the number of tracks with comp enabled and the total track count as
     * given. logEnabledEqExported and logEnabledPitchExported share this pattern, and so does
     * logEnabledReverbExported, with each sending its own per-effect track count key.
     */
    public static void logEnabledCompExported(int projectType, int compTrackCount, int trackCount) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.ENABLED_COMP_EXPORTED);
        payload.putValue(EventKeys.PROJECT_TYPE, projectType);
        payload.putValue(EventKeys.COMP_TRACK_COUNT, compTrackCount);
        payload.putValue(EventKeys.TRACK_COUNT, trackCount);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * The EQ counterpart of logEnabledCompExported, with eq_track_count in place of
     * comp_track_count.
     */
    public static void logEnabledEqExported(int projectType, int eqTrackCount, int trackCount) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.ENABLED_EQ_EXPORTED);
        payload.putValue(EventKeys.PROJECT_TYPE, projectType);
        payload.putValue(EventKeys.EQ_TRACK_COUNT, eqTrackCount);
        payload.putValue(EventKeys.TRACK_COUNT, trackCount);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Reads frequency, key and scale from the Scene before uploading. A null scene throws
     * NullPointerException at the first getter, and then nothing is sent.
     */
    public static void logEnabledPitchExported(int projectType, Scene scene, int pitchTrackCount, int trackCount) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.ENABLED_PITCH_EXPORTED);
        payload.putValue(EventKeys.PROJECT_TYPE, projectType);
        // If getFrequency returns a floating value, the int cast drops the fraction toward zero,
        // so 442.7 is sent as 442.
        payload.putValue(EventKeys.PITCH_FREQUENCY, (int) scene.getFrequency());
        // key and scale are logged zero-based
        payload.putValue(EventKeys.PITCH_KEY, scene.getKey() - 1);
        // Same offset as the key: a scale of 3 is sent as 2, and a scale of 0 would be sent as -1,
        // since no lower bound is applied.
        payload.putValue(EventKeys.PITCH_SCALE, scene.getScale() - 1);
        payload.putValue(EventKeys.PITCH_TRACK_COUNT, pitchTrackCount);
        payload.putValue(EventKeys.TRACK_COUNT, trackCount);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Takes twelve volume ints after the reverb type: six highest values, then six averages, each
     * for import file, vocals, guitar, vocals with guitar, piano and vocals with piano. The put
     * calls follow that same order. Since every argument is an int, a caller that swaps two of
     * them still compiles and mislabels the values.
     */
    public static void logEnabledReverbExported(final Context context, int projectType, int reverbType,
                                                int highestImportFile, int highestVocals, int highestGuitar,
                                                int highestVocalsGuitar, int highestPiano, int highestVocalsPiano,
                                                int averageImportFile, int averageVocals, int averageGuitar,
                                                int averageVocalsGuitar, int averagePiano, int averageVocalsPiano,
                                                int reverbTrackCount, int trackCount) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.ENABLED_REVERB_EXPORTED);
        payload.putValue(EventKeys.PROJECT_TYPE, projectType);
        payload.putValue(EventKeys.REVERB_TYPE, reverbType);
        payload.putValue(EventKeys.REVERB_HIGHEST_VOLUME_IMPORT_FILE, highestImportFile);
        payload.putValue(EventKeys.REVERB_HIGHEST_VOLUME_VOCALS, highestVocals);
        payload.putValue(EventKeys.REVERB_HIGHEST_VOLUME_GUITAR, highestGuitar);
        payload.putValue(EventKeys.REVERB_HIGHEST_VOLUME_VOCALS_GUITAR, highestVocalsGuitar);
        payload.putValue(EventKeys.REVERB_HIGHEST_VOLUME_PIANO, highestPiano);
        payload.putValue(EventKeys.REVERB_HIGHEST_VOLUME_VOCALS_PIANO, highestVocalsPiano);
        payload.putValue(EventKeys.REVERB_AVERAGE_VOLUME_IMPORT_FILE, averageImportFile);
        payload.putValue(EventKeys.REVERB_AVERAGE_VOLUME_VOCALS, averageVocals);
        payload.putValue(EventKeys.REVERB_AVERAGE_VOLUME_GUITAR, averageGuitar);
        payload.putValue(EventKeys.REVERB_AVERAGE_VOLUME_VOCALS_GUITAR, averageVocalsGuitar);
        payload.putValue(EventKeys.REVERB_AVERAGE_VOLUME_PIANO, averagePiano);
        payload.putValue(EventKeys.REVERB_AVERAGE_VOLUME_VOCALS_PIANO, averageVocalsPiano);
        payload.putValue(EventKeys.REVERB_TRACK_COUNT, reverbTrackCount);
        payload.putValue(EventKeys.TRACK_COUNT, trackCount);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    public static void logEqualizerTypeUpdated(int projectType, int trackType, int equalizerType) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.EQUALIZER_TYPE_UPDATED);
        payload.putValue(EventKeys.PROJECT_TYPE, projectType);
        payload.putValue(EventKeys.TRACK_TYPE, trackType);
        payload.putValue(EventKeys.EQUALIZER_TYPE, equalizerType);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends json_version 1, then format, bit and type. By the code, reverb_h goes to
     * export_highest_reverb_volume, export_m to export_master_volume, export_c to
     * export_compressor_release_time and export_s to export_size.
     */
    public static void logSoundExported(final Context context, int format, int bit, int type, int reverb_o,
                                        int pitch_o, int comp_o, int eq_o, int reverb_h, int export_m, int export_c, int export_s) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.SOUND_EXPORTED);
        payload.putValue(EventKeys.JSON_VERSION, 1);
        payload.putValue(EventKeys.EXPORT_FORMAT, format);
        payload.putValue(EventKeys.EXPORT_BIT, bit);
        payload.putValue(EventKeys.EXPORT_TYPE, type);
        payload.putValue(EventKeys.EXPORT_REVERB_ENABLED, reverb_o);
        payload.putValue(EventKeys.EXPORT_PITCH_ENABLED, pitch_o);
        payload.putValue(EventKeys.EXPORT_COMP_ENABLED, comp_o);
        payload.putValue(EventKeys.EXPORT_EQ_ENABLED, eq_o);
        payload.putValue(EventKeys.EXPORT_HIGHEST_REVERB_VOLUME, reverb_h);
        payload.putValue(EventKeys.EXPORT_MASTER_VOLUME, export_m);
        payload.putValue(EventKeys.EXPORT_COMPRESSOR_RELEASE_TIME, export_c);
        payload.putValue(EventKeys.EXPORT_SIZE, export_s);
        IddUploader.uploadIdd(context, payload.getPayload());
        // Same counting rule as logVideoExported but with the _AUDIO_COUNT counters. Only an
        // effect flag of exactly MODE_ONE raises its counter by one, and each effect is checked on
        // its own.
        if (reverb_o == MODE_ONE) {
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(EventKeys.MIXING_REVERB_EXPORTED_AUDIO_COUNT);
        }
        if (pitch_o == MODE_ONE) {
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(EventKeys.MIXING_PITCH_EXPORTED_AUDIO_COUNT);
        }
        if (comp_o == MODE_ONE) {
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(EventKeys.MIXING_COMP_EXPORTED_AUDIO_COUNT);
        }
        if (eq_o == MODE_ONE) {
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(EventKeys.MIXING_EQ_EXPORTED_AUDIO_COUNT);
        }
    }

    /**
     * track goes out as track_count and take as take_count, both as given.
     */
    public static void logMixedAudioFileExported(final Context context, int track, int take) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.MIXED_AUDIO_FILE_EXPORTED);
        payload.putValue(EventKeys.TRACK_COUNT, track);
        payload.putValue(EventKeys.TAKE_COUNT, take);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends the storage type code; logProjectBackup uses the same storage_type key.
     */
    public static void logFileListSelected(final Context context, int storageType) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.FILE_LIST_SELECTED);
        payload.putValue(EventKeys.STORAGE_TYPE, storageType);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends the update status code under update_result.
     */
    public static void logForcedUpdate(int status) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.FORCED_UPDATE);
        payload.putValue(EventKeys.UPDATE_RESULT, status);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Same shape as logBasicPlanClicked, with json_version 1 and click_from; free goes under
     * count_free_trial.
     */
    public static void logFreeTrialClicked(int click, int free) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.FREE_TRIAL_CLICKED);
        payload.putValue(EventKeys.JSON_VERSION, 1);
        payload.putValue(EventKeys.CLICK_FROM, click);
        payload.putValue(EventKeys.COUNT_FREE_TRIAL, free);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends the code of the opened help content.
     */
    public static void logHelpContentOpened(final Context context, int content) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.HELP_CONTENT_OPENED);
        payload.putValue(EventKeys.HELP_CONTENT, content);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Takes no data from the caller and always sends metronome_point = MODE_ONE. logMonthlyData
     * uses the same metronome_point key for the record's value.
     */
    public static void logMetronomeConfigured(final Context context) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.METRONOME_CONFIGURED);
        payload.putValue(EventKeys.METRONOME_POINT, MODE_ONE);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends the selected mic type code using the application context.
     */
    public static void logMicPriorityChanged(int type) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.MIC_PRIORITY_CHANGED);
        payload.putValue(EventKeys.MIC_TYPE, type);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * By the code, switch_m goes under project_type and reverb_m under monitoring_enabled.
     * device_m goes under device_type, type_m under monitoring_reverb_type, max_m under
     * monitoring_reverb_volume and equalizer_m under monitoring_equalizer_type. Follow these key
     * pairings, not the parameter names, when tracing what arrives.
     */
    public static void logMonitoringDialogClosed(final Context context, int switch_m, int reverb_m, int device_m, int type_m, int max_m, int equalizer_m) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.MONITORING_DIALOG_CLOSED);
        payload.putValue(EventKeys.PROJECT_TYPE, switch_m);
        payload.putValue(EventKeys.MONITORING_ENABLED, reverb_m);
        payload.putValue(EventKeys.DEVICE_TYPE, device_m);
        payload.putValue(EventKeys.MONITORING_REVERB_TYPE, type_m);
        payload.putValue(EventKeys.MONITORING_REVERB_VOLUME, max_m);
        payload.putValue(EventKeys.MONITORING_EQUALIZER_TYPE, equalizer_m);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Copies each getter of the MonthlyUsageRecord into its own field with json_version 4,
     * seventy-one fields in all, and adds no logic. A null record throws NullPointerException at
     * the first getter before anything is uploaded. A new monthly field needs a getter on the
     * record, an EventKeys constant and a put line here.
     */
    public static void logMonthlyData(final Context context, MonthlyUsageRecord record) {
        final JsonPayload payload = new JsonPayload();
        // The event name comes from MONTHLY_DATA_EVENT rather than EventKeys, so this is the only
        // payload whose type value contains spaces.
        payload.putValue(TYPE_KEY, MONTHLY_DATA_EVENT);
        payload.putValue(EventKeys.JSON_VERSION, 4);
        payload.putValue(EventKeys.PROJECT_STAR_COUNT, record.getProjectStarCount());
        payload.putValue(EventKeys.PROJECT_AUDIO_COUNT, record.getProjectAudioCount());
        payload.putValue(EventKeys.PROJECT_VIDEO_COUNT, record.getProjectVideoCount());
        payload.putValue(EventKeys.PROJECT_DUPLICATE_CLICK_COUNT, record.getProjectDuplicateClickCount());
        payload.putValue(EventKeys.PROJECT_SELECT_CLICK_COUNT, record.getProjectSelectClickCount());
        payload.putValue(EventKeys.AUDIO_CUT_CLICK_COUNT, record.getAudioCutClickCount());
        payload.putValue(EventKeys.AUDIO_COPY_CLICK_COUNT, record.getAudioCopyClickCount());
        payload.putValue(EventKeys.AUDIO_PASTE_CLICK_COUNT, record.getAudioPasteClickCount());
        payload.putValue(EventKeys.AUDIO_TRACK_MOVE_COUNT, record.getAudioTrackMoveCount());
        payload.putValue(EventKeys.AUDIO_TAKE_MOVE_COUNT, record.getAudioTakeMoveCount());
        payload.putValue(EventKeys.AUDIO_COMPING_COUNT, record.getAudioCompingCount());
        payload.putValue(EventKeys.AUDIO_TRACK_ORDER_SWAP_COUNT, record.getAudioTrackOrderSwapCount());
        payload.putValue(EventKeys.AUDIO_TRACK_TRIM_COUNT, record.getAudioTrackTrimCount());
        payload.putValue(EventKeys.AUDIO_TAKE_TRIM_COUNT, record.getAudioTakeTrimCount());
        payload.putValue(EventKeys.VIDEO_MOVIE_TRIM_COUNT, record.getVideoMovieTrimCount());
        payload.putValue(EventKeys.VIDEO_CAPTION_TRIM_COUNT, record.getVideoCaptionTrimCount());
        payload.putValue(EventKeys.VIDEO_CAPTION_ADD_COUNT, record.getVideoCaptionAddCount());
        payload.putValue(EventKeys.VIDEO_CAPTION_LAYER_ADD_COUNT, record.getVideoCaptionLayerAddCount());
        payload.putValue(EventKeys.VIDEO_CAPTION_SPLIT_CLICK_COUNT, record.getVideoCaptionSplitClickCount());
        payload.putValue(EventKeys.VIDEO_CAPTION_COPY_CLICK_COUNT, record.getVideoCaptionCopyClickCount());
        payload.putValue(EventKeys.VIDEO_CAPTION_DELETE_CLICK_COUNT, record.getVideoCaptionDeleteClickCount());
        payload.putValue(EventKeys.VIDEO_CAPTION_MOVE_COUNT, record.getVideoCaptionMoveCount());
        payload.putValue(EventKeys.VIDEO_CAPTION_EDIT_TEXT_COUNT, record.getVideoCaptionEditTextCount());
        payload.putValue(EventKeys.AUDIO_UNDO_REDO_CLICK_COUNT, record.getAudioUndoRedoClickCount());
        payload.putValue(EventKeys.VIDEO_UNDO_REDO_CLICK_COUNT, record.getVideoUndoRedoClickCount());
        payload.putValue(EventKeys.AUDIO_MOVE_LEFT_RIGHT_CLICK_COUNT, record.getAudioMoveLeftRightClickCount());
        payload.putValue(EventKeys.VIDEO_MOVE_LEFT_RIGHT_CLICK_COUNT, record.getVideoMoveLeftRightClickCount());
        payload.putValue(EventKeys.VIDEO_IMPORT_CLICK_COUNT, record.getVideoImportClickCount());
        payload.putValue(EventKeys.VIDEO_IMPORT_REPLACE_CLICK_COUNT, record.getVideoImportReplaceClickCount());
        payload.putValue(EventKeys.EXPORT_TRACK_SELECTION_UPDATE_COUNT, record.getExportTrackSelectionUpdateCount());
        payload.putValue(EventKeys.HIDE_TRACKS_UPDATE_COUNT, record.getHideTracksUpdateCount());
        payload.putValue(EventKeys.TRACK_NAME_CHANGE_COUNT, record.getTrackNameChangeCount());
        payload.putValue(EventKeys.TRACK_DUPLICATE_CLICK_COUNT, record.getTrackDuplicateClickCount());
        payload.putValue(EventKeys.TRACK_TYPE_COUNT, record.getTrackTypeCount());
        payload.putValue(EventKeys.MAX_TRACK_COUNT, record.getMaxTrackCount());
        // Same metronome_point key that logMetronomeConfigured sends with a fixed 1; here it
        // carries the record's value.
        payload.putValue(EventKeys.METRONOME_POINT, record.getMetronomePoint());
        payload.putValue(EventKeys.MIC_CONNECT_COUNT, record.getMicConnectCount());
        payload.putValue(EventKeys.MAX_TAKE_COUNT, record.getMaxTakeCount());
        payload.putValue(EventKeys.FREE_TRIAL_CLICK_COUNT, record.getFreeTrialClickCount());
        payload.putValue(EventKeys.BASIC_PLAN_CLICK_COUNT, record.getBasicPlanClickCount());
        payload.putValue(EventKeys.DATA_CHARGE_CLICK_COUNT, record.getDataChargeClickCount());
        payload.putValue(EventKeys.STUDIO_TUNING_CLICK_AUDIO_COUNT, record.getStudioTuningClickAudioCount());
        payload.putValue(EventKeys.STUDIO_TUNING_CLICK_VIDEO_COUNT, record.getStudioTuningClickVideoCount());
        payload.putValue(EventKeys.STUDIO_TUNING_CANCEL_SHOW_COUNT, record.getStudioTuningCancelShowCount());
        payload.putValue(EventKeys.STUDIO_TUNING_CANCEL_CLICK_COUNT, record.getStudioTuningCancelClickCount());
        payload.putValue(EventKeys.FILE_LIST_CLICK_COUNT, record.getFileListClickCount());
        payload.putValue(EventKeys.EXPORT_AUDIO_COUNT, record.getExportAudioCount());
        payload.putValue(EventKeys.EXPORT_VIDEO_COUNT, record.getExportVideoCount());
        payload.putValue(EventKeys.PROJECT_BACKED_UP_COUNT, record.getProjectBackedUpCount());
        payload.putValue(EventKeys.PROJECT_RESTORED_COUNT, record.getProjectRestoredCount());
        payload.putValue(EventKeys.HELP_OPEN_COUNT, record.getHelpOpenCount());
        payload.putValue(EventKeys.MIXING_REVERB_TAB_OPENED_AUDIO_COUNT, record.getMixingReverbTabOpenedAudioCount());
        payload.putValue(EventKeys.MIXING_REVERB_TAB_OPENED_VIDEO_COUNT, record.getMixingReverbTabOpenedVideoCount());
        payload.putValue(EventKeys.MIXING_EQ_TAB_OPENED_AUDIO_COUNT, record.getMixingEqTabOpenedAudioCount());
        payload.putValue(EventKeys.MIXING_EQ_TAB_OPENED_VIDEO_COUNT, record.getMixingEqTabOpenedVideoCount());
        payload.putValue(EventKeys.MIXING_COMP_TAB_OPENED_AUDIO_COUNT, record.getMixingCompTabOpenedAudioCount());
        payload.putValue(EventKeys.MIXING_COMP_TAB_OPENED_VIDEO_COUNT, record.getMixingCompTabOpenedVideoCount());
        payload.putValue(EventKeys.MIXING_PITCH_TAB_OPENED_AUDIO_COUNT, record.getMixingPitchTabOpenedAudioCount());
        payload.putValue(EventKeys.MIXING_PITCH_TAB_OPENED_VIDEO_COUNT, record.getMixingPitchTabOpenedVideoCount());
        // These eight exported-with-effect fields use the same strings the export methods use as
        // daily counter names in ProjectStore.
        payload.putValue(EventKeys.MIXING_REVERB_EXPORTED_AUDIO_COUNT, record.getMixingReverbExportedAudioCount());
        payload.putValue(EventKeys.MIXING_REVERB_EXPORTED_VIDEO_COUNT, record.getMixingReverbExportedVideoCount());
        payload.putValue(EventKeys.MIXING_EQ_EXPORTED_AUDIO_COUNT, record.getMixingEqExportedAudioCount());
        payload.putValue(EventKeys.MIXING_EQ_EXPORTED_VIDEO_COUNT, record.getMixingEqExportedVideoCount());
        payload.putValue(EventKeys.MIXING_COMP_EXPORTED_AUDIO_COUNT, record.getMixingCompExportedAudioCount());
        payload.putValue(EventKeys.MIXING_COMP_EXPORTED_VIDEO_COUNT, record.getMixingCompExportedVideoCount());
        payload.putValue(EventKeys.MIXING_PITCH_EXPORTED_AUDIO_COUNT, record.getMixingPitchExportedAudioCount());
        payload.putValue(EventKeys.MIXING_PITCH_EXPORTED_VIDEO_COUNT, record.getMixingPitchExportedVideoCount());
        // Its wire key contains a hyphen, video_re-record_count, unlike the snake_case keys around
        // it; receivers must match it exactly.
        payload.putValue(EventKeys.VIDEO_RE_RECORD_COUNT, record.getVideoReRecordCount());
        payload.putValue(EventKeys.TUTORIAL_PROJECT_OPEN_COUNT, record.getTutorialProjectOpenCount());
        payload.putValue(EventKeys.UNAVAILABLE_DIALOG_SHOW_COUNT, record.getUnavailableDialogShowCount());
        payload.putValue(EventKeys.DATA_BROKEN_DIALOG_SHOW_COUNT, record.getDataBrokenDialogShowCount());
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Sends the project type, the chosen option under option_studio_tuning and the track type,
     * using the caller's Context.
     */
    public static void logStudioTuningClicked(Context context, int type, int option, int track) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.STUDIO_TUNING_CLICKED);
        payload.putValue(EventKeys.PROJECT_TYPE, type);
        payload.putValue(EventKeys.OPTION_STUDIO_TUNING, option);
        payload.putValue(EventKeys.TRACK_TYPE, track);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Takes no input; error_type is always 1. The same wire key also carries restore error codes
     * from logRestoreError.
     */
    public static void logStorageFullError() {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.STORAGE_FULL_ERROR_OCCURRED);
        payload.putValue(EventKeys.ERROR_TYPE, 1);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * selected goes out as the boolean all_project_selected and storage_type under storage_type.
     * After the upload call, the backup counter goes up by exactly one per call whatever selected
     * is. The counter therefore counts backup actions, not projects.
     */
    public static void logProjectBackup(boolean selected, int storage_type) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.PROJECT_BACKUP);
        payload.putValue(EventKeys.ALL_PROJECT_SELECTED, selected);
        payload.putValue(EventKeys.STORAGE_TYPE, storage_type);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
        ProjectStore.getInstance(null).incrementDailyCount(EventKeys.PROJECT_BACKED_UP_COUNT);
    }

    /**
     * Sends the new sort type code.
     */
    public static void logProjectSortTypeChanged(int type) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.PROJECT_SORT_TYPE_CHANGED);
        payload.putValue(EventKeys.SORT_TYPE, type);
        IddUploader.uploadIdd(AppUtils.getAppContext(), payload.getPayload());
    }

    /**
     * Sends the star action code under action.
     */
    public static void logProjectStarUpdated(final Context context, int action) {
        final JsonPayload payload = new JsonPayload();
        payload.putValue(TYPE_KEY, EventKeys.PROJECT_STAR_UPDATED);
        payload.putValue(EventKeys.ACTION, action);
        IddUploader.uploadIdd(context, payload.getPayload());
    }

    /**
     * Private to the enclosing class; its strings are the field and event names that go out in
     * payloads. Renaming a constant changes nothing on the wire, but editing a string changes what
     * receivers see. Several strings also serve as ProjectStore counter names. Constants are not
     * grouped by event, so search by value before adding one to avoid a clash.
     */
    private static class EventKeys {
        /**
         * Shared by logRecordingStopped and logMonitoringDialogClosed.
         */
        public static final String DEVICE_TYPE = "device_type";
        public static final String TRACK_TYPE_COUNT = "track_type_count";
        public static final String PROJECT_RESTORED_COUNT = "project_restored_count";
        public static final String VIDEO_CAPTION_COPY_CLICK_COUNT = "video_caption_copy_click_count";
        public static final String MONITORING_REVERB_TYPE = "monitoring_reverb_type";
        public static final String MAX_TRACK_COUNT = "max_track_count";
        public static final String MIXING_EQ_TAB_OPENED_AUDIO_COUNT = "mixing_eq_tab_opened_audio_count";
        public static final String VIDEO_CAPTION_DELETE_CLICK_COUNT = "video_caption_delete_click_count";
        public static final String MONITORING_REVERB_VOLUME = "monitoring_reverb_volume";
        public static final String MIC_CONNECT_COUNT = "mic_connect_count";
        public static final String MIXING_EQ_TAB_OPENED_VIDEO_COUNT = "mixing_eq_tab_opened_video_count";
        public static final String VIDEO_CAPTION_MOVE_COUNT = "video_caption_move_count";
        public static final String MONITORING_EQUALIZER_TYPE = "monitoring_equalizer_type";
        public static final String MAX_TAKE_COUNT = "max_take_count";
        public static final String MIXING_COMP_TAB_OPENED_AUDIO_COUNT = "mixing_comp_tab_opened_audio_count";
        public static final String VIDEO_CAPTION_EDIT_TEXT_COUNT = "video_caption_edit_text_count";
        public static final String OPTION_STUDIO_TUNING = "option_studio_tuning";
        public static final String FREE_TRIAL_CLICK_COUNT = "free_trial_click_count";
        public static final String MIXING_COMP_TAB_OPENED_VIDEO_COUNT = "mixing_comp_tab_opened_video_count";
        public static final String AUDIO_UNDO_REDO_CLICK_COUNT = "audio_undo_redo_click_count";
        public static final String FILE_LIST_SELECTED = "file_list_selected";
        public static final String BASIC_PLAN_CLICK_COUNT = "basic_plan_click_count";
        public static final String MIXING_PITCH_TAB_OPENED_AUDIO_COUNT = "mixing_pitch_tab_opened_audio_count";
        public static final String VIDEO_UNDO_REDO_CLICK_COUNT = "video_undo_redo_click_count";
        /**
         * Shared by logFileListSelected and logProjectBackup.
         */
        public static final String STORAGE_TYPE = "storage_type";
        public static final String DATA_CHARGE_CLICK_COUNT = "data_charge_click_count";
        public static final String MIXING_PITCH_TAB_OPENED_VIDEO_COUNT = "mixing_pitch_tab_opened_video_count";
        public static final String AUDIO_MOVE_LEFT_RIGHT_CLICK_COUNT = "audio_move_left_right_click_count";
        public static final String SOUND_EXPORTED = "sound_exported";
        public static final String STUDIO_TUNING_CLICK_AUDIO_COUNT = "studio_tuning_click_audio_count";
        /**
         * Serves as a daily counter name in logSoundExported and as a field in logMonthlyData.
         */
        public static final String MIXING_EQ_EXPORTED_AUDIO_COUNT = "mixing_eq_exported_audio_count";
        public static final String VIDEO_MOVE_LEFT_RIGHT_CLICK_COUNT = "video_move_left_right_click_count";
        public static final String VIDEO_EXPORTED = "video_exported";
        public static final String STUDIO_TUNING_CLICK_VIDEO_COUNT = "studio_tuning_click_video_count";
        public static final String MIXING_EQ_EXPORTED_VIDEO_COUNT = "mixing_eq_exported_video_count";
        public static final String VIDEO_IMPORT_CLICK_COUNT = "video_import_click_count";
        public static final String EXPORT_FORMAT = "export_format";
        public static final String FILE_LIST_CLICK_COUNT = "file_list_click_count";
        public static final String MIXING_COMP_EXPORTED_AUDIO_COUNT = "mixing_comp_exported_audio_count";
        public static final String VIDEO_IMPORT_REPLACE_CLICK_COUNT = "video_import_replace_click_count";
        public static final String EXPORT_BIT = "export_bit";
        public static final String EXPORT_AUDIO_COUNT = "export_audio_count";
        public static final String MIXING_COMP_EXPORTED_VIDEO_COUNT = "mixing_comp_exported_video_count";
        public static final String EXPORT_TRACK_SELECTION_UPDATE_COUNT = "export_track_selection_update_count";
        public static final String EXPORT_TYPE = "export_type";
        public static final String EXPORT_VIDEO_COUNT = "export_video_count";
        public static final String MIXING_PITCH_EXPORTED_AUDIO_COUNT = "mixing_pitch_exported_audio_count";
        public static final String HIDE_TRACKS_UPDATE_COUNT = "hide_tracks_update_count";
        /**
         * This and the other EXPORT_ enabled, volume, release-time and size keys are shared by
         * logSoundExported and logVideoExported.
         */
        public static final String EXPORT_REVERB_ENABLED = "export_reverb_enabled";
        public static final String HELP_OPEN_COUNT = "help_open_count";
        public static final String MIXING_PITCH_EXPORTED_VIDEO_COUNT = "mixing_pitch_exported_video_count";
        public static final String TRACK_NAME_CHANGE_COUNT = "track_name_change_count";
        public static final String EXPORT_HIGHEST_REVERB_VOLUME = "export_highest_reverb_volume";
        public static final String TUTORIAL_PROJECT_OPEN_COUNT = "tutorial_project_open_count";
        public static final String UNAVAILABLE_DIALOG_SHOW_COUNT = "unavailable_dialog_show_count";
        public static final String TRACK_DUPLICATE_CLICK_COUNT = "track_duplicate_click_count";
        public static final String EXPORT_MASTER_VOLUME = "export_master_volume";
        public static final String TRACK_DELETED = "track_deleted";
        public static final String DATA_BROKEN_DIALOG_SHOW_COUNT = "data_broken_dialog_show_count";
        public static final String PROJECT_SORT_TYPE_CHANGED = "project_sort_type_changed";
        public static final String EXPORT_COMPRESSOR_RELEASE_TIME = "export_compressor_release_time";
        public static final String TRACK_DELETE_OPERATION_SCREEN = "track_delete_operation_screen";
        public static final String ENABLED_EQ_EXPORTED = "enabled_eq_exported";
        public static final String SORT_TYPE = "sort_type";
        public static final String EXPORT_SIZE = "export_size";
        public static final String STORAGE_FULL_ERROR_OCCURRED = "storage_full_error_occurred";
        public static final String EQ_TRACK_COUNT = "eq_track_count";
        public static final String MIC_PRIORITY_CHANGED = "mic_priority_changed";
        public static final String TEXT_LAYER_COUNT = "text_layer_count";
        /**
         * Holds the same string as ERROR_TYPE_RESTORE, so both names write the same field.
         */
        public static final String ERROR_TYPE = "error_type";
        public static final String ENABLED_COMP_EXPORTED = "enabled_comp_exported";
        public static final String MIC_TYPE = "mic_type";
        public static final String HELP_CONTENT_OPENED = "help_content_opened";
        public static final String UNSUPPORTED_AUDIO_IMPORTED = "unsupported_audio_imported";
        public static final String COMP_TRACK_COUNT = "comp_track_count";
        public static final String RULER_TYPE_CHANGED = "ruler_type_changed";
        public static final String HELP_CONTENT = "help_content";
        public static final String FILE_EXTENSION = "file_extension";
        public static final String ENABLED_PITCH_EXPORTED = "enabled_pitch_exported";
        public static final String RULER_TYPE = "ruler_type";
        public static final String STUDIO_TUNING_ERROR_OCCURRED = "studio_tuning_error_occurred";
        public static final String MIME = "mime";
        public static final String PITCH_FREQUENCY = "pitch_frequency";
        public static final String METRONOME_SWITCH_ENABLED = "metronome_switch_enabled";
        public static final String STUDIO_TUNING_ERROR_CODE = "studio_tuning_error_code";
        public static final String SAMPLING_RATE = "sampling_rate";
        public static final String PITCH_KEY = "pitch_key";
        public static final String ACCENT_SWITCH_ENABLED = "accent_switch_enabled";
        public static final String RECORDING_STOPPED = "recording_stopped";
        public static final String CHANNEL_COUNT = "channel_count";
        public static final String PITCH_SCALE = "pitch_scale";
        public static final String COLOR = "color";
        public static final String RECORDING_TIME = "recording_time";
        public static final String SCREEN_CHANGED = "screen_changed";
        public static final String PITCH_TRACK_COUNT = "pitch_track_count";
        public static final String TRACK_TYPE_UPDATE_OPERATION = "track_type_update_operation";
        public static final String RECORDING_ANGLE = "recording_angle";
        public static final String CURRENT_SCREEN = "current_screen";
        public static final String PROJECT_BACKUP = "project_backup";
        public static final String EXPORT_RESOLUTION = "export_resolution";
        public static final String MONITORING_VOLUME = "monitoring_volume";
        public static final String DESTINATION_SCREEN = "destination_screen";
        public static final String ALL_PROJECT_SELECTED = "all_project_selected";
        public static final String VIDEO_BRIGHTNESS_CHANGED = "video_brightness_changed";
        public static final String APP_LAUNCHED = "app_launched";
        public static final String MEDIA_VOLUME = "media_volume";
        public static final String PAGE_DWELL_DURATION = "page_dwell_duration";
        public static final String RESTORE_ERROR_OCCURRED = "restore_error_occurred";
        public static final String BRIGHTNESS = "brightness";
        public static final String MODEL_NAME = "model_name";
        public static final String MAX_TRACK_VOLUME = "max_track_volume";
        public static final String TUTORIAL_PROJECT_PLAYED_AND_CLOSED = "tutorial_project_played_and_closed";
        /**
         * Equal in value to ERROR_TYPE; logRestoreError puts its code under this shared field.
         */
        public static final String ERROR_TYPE_RESTORE = "error_type";
        public static final String FORCED_UPDATE = "forced_update";
        public static final String PROJECT_STAR_UPDATED = "project_star_updated";
        public static final String ENABLED_REVERB_EXPORTED = "enabled_reverb_exported";
        public static final String VOCAL_TRACK_MUTE_CHANGED = "vocal_track_mute_changed";
        public static final String EQUALIZER_TYPE_UPDATED = "equalizer_type_updated";
        public static final String UPDATE_RESULT = "update_result";
        public static final String ACTION = "action";
        public static final String REVERB_TYPE = "reverb_type";
        public static final String GUITAR_TRACK_MUTE_CHANGED = "guitar_track_mute_changed";
        public static final String EQUALIZER_TYPE = "equalizer_type";
        public static final String TRACK_TYPE_UPDATED = "track_type_updated";
        public static final String REVERB_HIGHEST_VOLUME_IMPORT_FILE = "reverb_highest_volume_import_file";
        public static final String ORIGINAL_TRACK_MUTE_CHANGED = "original_track_mute_changed";
        public static final String COMPRESSOR_TYPE_UPDATED = "compressor_type_updated";
        /**
         * Used by logTrackTypeUpdated, logCompressorTypeUpdated, logEqualizerTypeUpdated and
         * logStudioTuningClicked.
         */
        public static final String TRACK_TYPE = "track_type";
        public static final String REVERB_HIGHEST_VOLUME_VOCALS = "reverb_highest_volume_vocals";
        public static final String VOCAL_TRACK_VOLUME_CHANGED = "vocal_track_volume_changed";
        public static final String COMPRESSOR_TYPE = "compressor_type";
        public static final String MIXED_AUDIO_FILE_EXPORTED = "mixed_audio_file_exported";
        public static final String REVERB_HIGHEST_VOLUME_GUITAR = "reverb_highest_volume_guitar";
        public static final String GUITAR_TRACK_VOLUME_CHANGED = "guitar_track_volume_changed";
        /**
         * The click-origin key shared by the basic plan, data charge and free trial click events.
         */
        public static final String CLICK_FROM = "click_from";
        /**
         * Used by logMixedAudioFileExported and by the four enabled-effect export events.
         */
        public static final String TRACK_COUNT = "track_count";
        public static final String REVERB_HIGHEST_VOLUME_VOCALS_GUITAR = "reverb_highest_volume_vocals_guitar";
        public static final String ORIGINAL_TRACK_VOLUME_CHANGED = "original_track_volume_changed";
        public static final String EXPORT_PITCH_ENABLED = "export_pitch_enabled";
        public static final String TAKE_COUNT = "take_count";
        public static final String REVERB_HIGHEST_VOLUME_PIANO = "reverb_highest_volume_piano";
        public static final String PLAYED_WITH_HEADPHONES = "played_with_headphones";
        public static final String EXPORT_COMP_ENABLED = "export_comp_enabled";
        public static final String METRONOME_CONFIGURED = "metronome_configured";
        public static final String REVERB_HIGHEST_VOLUME_VOCALS_PIANO = "reverb_highest_volume_vocals_piano";
        public static final String TUTORIAL_PROJECT_CLOSED = "tutorial_project_closed";
        public static final String EXPORT_EQ_ENABLED = "export_eq_enabled";
        /**
         * Written with a fixed 1 by logMetronomeConfigured and with the record's value by
         * logMonthlyData.
         */
        public static final String METRONOME_POINT = "metronome_point";
        public static final String REVERB_AVERAGE_VOLUME_IMPORT_FILE = "reverb_average_volume_import_file";
        public static final String CLOSE_TIME = "close_time";
        public static final String PROJECT_DUPLICATE_CLICK_COUNT = "project_duplicate_click_count";
        public static final String WIRED_MIC_CONNECTED = "wired_mic_connected";
        public static final String REVERB_AVERAGE_VOLUME_VOCALS = "reverb_average_volume_vocals";
        public static final String CLOSE_STEP = "close_step";
        public static final String PROJECT_SELECT_CLICK_COUNT = "project_select_click_count";
        public static final String SETTING_PRIORITY_MIC = "setting_priority_mic";
        public static final String REVERB_AVERAGE_VOLUME_GUITAR = "reverb_average_volume_guitar";
        public static final String TUTORIAL_PROJECT_DELETED = "tutorial_project_deleted";
        public static final String AUDIO_CUT_CLICK_COUNT = "audio_cut_click_count";
        public static final String FREE_TRIAL_CLICKED = "free_trial_clicked";
        public static final String REVERB_AVERAGE_VOLUME_VOCALS_GUITAR = "reverb_average_volume_vocals_guitar";
        public static final String DELETE = "delete";
        public static final String AUDIO_COPY_CLICK_COUNT = "audio_copy_click_count";
        public static final String COUNT_FREE_TRIAL = "count_free_trial";
        public static final String REVERB_AVERAGE_VOLUME_PIANO = "reverb_average_volume_piano";
        public static final String WELCOME_CLOSED = "welcome_closed";
        public static final String AUDIO_PASTE_CLICK_COUNT = "audio_paste_click_count";
        public static final String BASIC_PLAN_CLICKED = "basic_plan_clicked";
        public static final String REVERB_AVERAGE_VOLUME_VOCALS_PIANO = "reverb_average_volume_vocals_piano";
        public static final String STUDIO_TUNING_MOVIE_MUTE_CHANGED = "studio_tuning_movie_mute_changed";
        public static final String AUDIO_TRACK_MOVE_COUNT = "audio_track_move_count";
        public static final String COUNT_BASIC_PLAN = "count_basic_plan";
        public static final String REVERB_TRACK_COUNT = "reverb_track_count";
        public static final String STUDIO_TUNING_MOVIE_REPEAT_COUNT = "studio_tuning_movie_repeat_count";
        public static final String AUDIO_TAKE_MOVE_COUNT = "audio_take_move_count";
        public static final String DATA_CHARGE_CLICKED = "data_charge_clicked";
        public static final String VIDEO_CAMERA_DEVICE_CHANGED = "video_camera_device_changed";
        public static final String STUDIO_TUNING_MOVIE_PLAYED_WITH_HEADPHONES = "studio_tuning_movie_played_with_headphones";
        public static final String AUDIO_COMPING_COUNT = "audio_comping_count";
        public static final String COUNT_DATA_CHARGE = "count_data_charge";
        public static final String CAMERA_DEVICE_TYPE = "camera_device_type";
        public static final String WAVEFORM_SCALING_CHANGED = "waveform_scaling_changed";
        public static final String AUDIO_TRACK_ORDER_SWAP_COUNT = "audio_track_order_swap_count";
        public static final String STUDIO_TUNING_CLICKED = "studio_tuning_clicked";
        public static final String VIDEO_FPS_CHANGED = "video_fps_changed";
        public static final String START_SCALING = "start_scaling";
        public static final String AUDIO_TRACK_TRIM_COUNT = "audio_track_trim_count";
        public static final String TEMPO_DIALOG_CLOSED = "tempo_dialog_closed";
        public static final String FPS_SETTINGS = "fps_settings";
        public static final String END_SCALING = "end_scaling";
        public static final String AUDIO_TAKE_TRIM_COUNT = "audio_take_trim_count";
        /**
         * Used by many events; in logMonitoringDialogClosed it carries the switch_m argument.
         */
        public static final String PROJECT_TYPE = "project_type";
        /**
         * Each event that sends it uses a fixed number: 1 for the tempo, track type, font and
         * color, click and sound events, 3 for video export and 4 for monthly data. Events without
         * it send no version at all.
         */
        public static final String JSON_VERSION = "json_version";
        public static final String VIDEO_FONT_AND_COLOR_MENU_CLOSED = "video_font_and_color_menu_closed";
        public static final String VIDEO_MOVIE_TRIM_COUNT = "video_movie_trim_count";
        public static final String TEMPO_BAR = "tempo_bar";
        /**
         * The hyphen is part of the wire key and differs from the snake_case used elsewhere.
         */
        public static final String VIDEO_RE_RECORD_COUNT = "video_re-record_count";
        public static final String FONT = "font";
        public static final String VIDEO_CAPTION_TRIM_COUNT = "video_caption_trim_count";
        public static final String TEMPO_BEAT = "tempo_beat";
        public static final String PROJECT_STAR_COUNT = "project_star_count";
        public static final String STUDIO_TUNING_CANCEL_SHOW_COUNT = "studio_tuning_cancel_show_count";
        public static final String VIDEO_CAPTION_ADD_COUNT = "video_caption_add_count";
        public static final String MONITORING_DIALOG_CLOSED = "monitoring_dialog_closed";
        public static final String PROJECT_AUDIO_COUNT = "project_audio_count";
        public static final String STUDIO_TUNING_CANCEL_CLICK_COUNT = "studio_tuning_cancel_click_count";
        public static final String VIDEO_CAPTION_LAYER_ADD_COUNT = "video_caption_layer_add_count";
        public static final String MONITORING_ENABLED = "monitoring_enabled";
        public static final String PROJECT_VIDEO_COUNT = "project_video_count";
        /**
         * Used as the daily counter name in logProjectBackup and as a field in logMonthlyData.
         */
        public static final String PROJECT_BACKED_UP_COUNT = "project_backed_up_count";
        public static final String VIDEO_CAPTION_SPLIT_CLICK_COUNT = "video_caption_split_click_count";
        public static final String MIXING_REVERB_TAB_OPENED_AUDIO_COUNT = "mixing_reverb_tab_opened_audio_count";
        public static final String MIXING_REVERB_TAB_OPENED_VIDEO_COUNT = "mixing_reverb_tab_opened_video_count";
        /**
         * This and the next constant also name daily counters raised by logSoundExported and
         * logVideoExported.
         */
        public static final String MIXING_REVERB_EXPORTED_AUDIO_COUNT = "mixing_reverb_exported_audio_count";
        public static final String MIXING_REVERB_EXPORTED_VIDEO_COUNT = "mixing_reverb_exported_video_count";
    }
}
