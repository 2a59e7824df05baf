/*
 * Fixed values shared by the tutorial classes: step indices and kinds, animation and delay lengths
 * in milliseconds, asset file and track names, track types, and layout and alpha figures.
 */
package jp.co.draratro.mc.musicpro.tutorial;

/**
 * Constants used by the tutorial.
 */
public final class TutorialConstants {


    /**
     * An upper bound on attempts, kept as a plain count.
     */
    public static final int MAX_RETRY_COUNT = 15;
    /**
     * Same bit value as WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; TutorialDialogFragment adds
     * it to its window.
     */
    public static final int WINDOW_FLAG_NOT_FOCUSABLE = 0x00000008;
    public static final int NO_DELAY = 0;
    public static final int DEFAULT_PAGE_INDEX = 1;
    public static final int FIRST_STEP_INDEX = 0;
    public static final int SECOND_STEP_INDEX = 1;
    public static final int THIRD_STEP_INDEX = 2;

    public static final int STEP_ANIMATION_MS = 500;
    public static final int FADE_DURATION_MS = 500;
    public static final int PULSE_REPEAT_COUNT = 5;

    /**
     * These delays are separate from the identically named constants in TutorialHelper, which hold
     * other values (2100, 2000 and 50 ms).
     */
    public static final int LONG_DELAY_MS = 2500;
    public static final int MEDIUM_DELAY_MS = 2000;
    public static final int SHORT_DELAY_MS = 1400;
    public static final int DIALOG_SHOW_DELAY_MS = 1900;

    // Steps
    public static final int STEP_KIND_INTRO = 0;
    public static final int STEP_KIND_TRACK = 1;
    /**
     * TutorialDialogFragment.updateMarkPosition compares currentStep against RECORD and MIX to
     * skip mark updates on those steps.
     */
    public static final int STEP_KIND_PLAY = 2;
    public static final int STEP_KIND_RECORD = 3;
    public static final int STEP_KIND_MIX = 4;
    public static final int STEP_KIND_EXPORT = 5;


    public static final String AUDIO_FILE_NAME = "Tutorial_Audio.wav";
    public static final String TUNED_VOCAL_FILE_NAME = "Tutorial_Tuned_Vocal.wav";
    public static final String TUNED_GUITAR_FILE_NAME = "Tutorial_Tuned_Guitar.wav";

    /**
     * Each track path is the "/Track/" folder plus the matching file name.
     */
    public static final String AUDIO_TRACK_PATH = "/Track/Tutorial_Audio.wav";
    /**
     * Declared without final, so unlike its neighbours this value can be reassigned at runtime.
     */
    public static String TUNED_VOCAL_TRACK_PATH = "/Track/Tutorial_Tuned_Vocal.wav";
    public static String TUNED_GUITAR_TRACK_PATH = "/Track/Tutorial_Tuned_Guitar.wav";

    /**
     * Wave file names are the audio file name with ".wave" added.
     */
    public static final String AUDIO_WAVE_FILE_NAME = "Tutorial_Audio.wav.wave";
    public static final String TUNED_VOCAL_WAVE_FILE_NAME = "Tutorial_Tuned_VOCAL.wav.wave";
    public static final String TUNED_GUITAR_WAVE_FILE_NAME = "Tutorial_Tuned_Guitar.wav.wave";

    public static final int TRACK_SCROLL_LIMIT = 150;
    /**
     * A cap of 99 rather than 100.
     */
    public static final int PERCENT_MAX = 99;
    public static final float ARROW_ALPHA = 0.25f;
    public static final float MARK_ALPHA = 0.2f;

    public static final String TUTORIAL_DIRECTORY = "/Tutorial/";

    public static final String TRACK1_VOCAL_LABEL = "Track1(Tuned_Vo)";
    public static final String TRACK1_GUITAR_LABEL = "Track1(Tuned_Gt)";


    public static final int TRACK_TYPE_VOCAL = 1;
    public static final int TRACK_TYPE_GUITAR = 2;
    public static final int TRACK_TYPE_AUDIO = 3;
    public static final int LAYOUT_SPACING_DP = 6;
    /**
     * isAudioEditorFinalStep treats step 7 (and step 8) on the audio editor page as the final
     * step.
     */
    public static final int STEP_ARROW_TARGET = 7;


}
