/*
 * Holds one process-wide native loopback engine with its reverb and equalizer effect ids, and
 * passes the app's volume, device and effect calls on to it. initEngine must run first: until it
 * creates the engine, the other methods make no engine calls. Effect ids start at -1, are
 * allocated on first use by updateReverb or setEqualizer, and go back to -1 on release.
 * setEffectOn(false) releases both effects and drops the engine, so the next initEngine builds a
 * new one.
 */
package jp.co.draratro.mc.musicpro.audio.local.oboe;

import android.content.Context;
import android.media.AudioManager;

import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * OboeManager.
 * This is oboe system global manager.
 *
 */
public final class OboeManager {

    /**
     * Values passed to the native setAPI; API_UNSPECIFIED is what apiType holds until initEngine
     * sees that AAudio is not recommended.
     */
    private static final int API_UNSPECIFIED = 0;
    private static final int API_OPENSL_ES = 1;
    private static final int API_AAUDIO = 1;
    private static final int DEFAULT_CHANNEL_COUNT = 2;

    /**
     * fields to use oboe.
     */
    private int reverbInstanceId = -1;
    /**
     * -1 means no equalizer is allocated; setEqualizer checks for it to allocate on first use, and
     * releaseEqualizer restores it.
     */
    private int equalizerInstanceId = -1;

    /**
     * Null before initEngine and again after setEffectOn(false); every engine call in this class
     * is guarded by a null check on it.
     */
    private OboeLoopbackEngine engine;
    /**
     * Fetched in initEngine together with the engine and read by applyDefaultStreamValues; it is
     * not cleared when the engine is dropped.
     */
    private AudioManager audioManager;

    /**
     * Not reset when the engine is dropped, so a value chosen by one initEngine carries over to
     * the next.
     */
    private int apiType = API_UNSPECIFIED;
    private boolean aAudioRecommended = true;

    /**
     * Pattern based on beginning to initial singleton instance.
     */
    private static class OboeManagerHolder {
        /**
         * Built when the holder class is first initialized, on the first getInstance call; JVM
         * class initialization makes this lazy and creates exactly one instance without explicit
         * locking.
         */
        private static final OboeManager INSTANCE = new OboeManager();
        static OboeManager getInstance() {
            return OboeManager.OboeManagerHolder.INSTANCE;
        }
    }

    /**
     * get oboe manager singleton.
     * @return oboe manager
     */
    public static OboeManager getInstance() {
        return OboeManagerHolder.getInstance();
    }

    /**
     * private constructor.
     */
    private OboeManager() {
    }

    /**
     * Does nothing when an engine already exists, so repeated calls keep the current engine and
     * its API selection.
     */
    public void initEngine() {
        LogUtils.debugWithTag("Oboe", " init oboe");
        if (engine == null) {
            LogUtils.debugWithTag("Oboe", " create oboe");
            /********************
             * OPEN ENGINE
             *******************/
            engine = new OboeLoopbackEngine();

            Context context = AppUtils.getAppContext();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // create() must run before isAAudioRecommended and setAPI, which query and configure
            // the newly created native engine; its boolean result is not checked.
            engine.create();

            aAudioRecommended = engine.isAAudioRecommended();
            // Example: apiType is still 0 and the engine reports AAudio as not recommended, so
            // apiType becomes API_OPENSL_ES; in every other case apiType is passed to setAPI
            // unchanged.
            if ((apiType == API_UNSPECIFIED) && !aAudioRecommended) {
                apiType = API_OPENSL_ES;
                LogUtils.debugWithTag("OBOE", " apiSelection OBOE_API_OPENSL_ES");
            } else {
                LogUtils.debugWithTag("OBOE", " apiSelection OBOE_API_AAUDIO");
            }
            engine.setAPI(apiType);
        }
    }

    public void initReverb() {
        if (engine != null) {
            // DEFAULT_CHANNEL_COUNT (2) is passed as the input channel count. If no engine exists,
            // the id stays -1.
            reverbInstanceId = engine.initReverb(DEFAULT_CHANNEL_COUNT);
        }
    }

    /**
     * Resets the id even without an engine, so the next updateReverb allocates a fresh reverb.
     */
    public void releaseReverb() {
        if (engine != null) {
            engine.deinitReverb();
        }
        reverbInstanceId = -1;
    }

    /**
     * Leaves equalizerInstanceId unchanged when no engine exists.
     */
    public void initEqualizer() {
        LogUtils.debugWithTag("Oboe", " equalizer init");
        if (engine != null) {
            equalizerInstanceId = engine.effectInit(DEFAULT_CHANNEL_COUNT);
        }

    }

    public void releaseEqualizer() {
        LogUtils.debugWithTag("Oboe", "deinit equalizer");
        if (engine != null) {
            engine.effectDeinit();
        }
        equalizerInstanceId = -1;
    }

    /**
     * Reads the device's output sample rate and frames-per-buffer from AudioManager and sends them
     * to the engine; if either property is null nothing is sent, and Integer.parseInt throws
     * NumberFormatException on non-numeric text.
     */
    public void applyDefaultStreamValues(Context context) {
        if (engine != null) {
            String sampleRateText = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String framesPerBurstText = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (sampleRateText != null && framesPerBurstText != null) {
                int sampleRate = Integer.parseInt(sampleRateText);
                int framesPerBurst = Integer.parseInt(framesPerBurstText);
                engine.native_setDefaultStreamValues(sampleRate, framesPerBurst);
            }
        }
    }

    /**
     * If the engine is null, initEqualizer leaves the id at -1 and the second check also skips the
     * update, so nothing reaches native code.
     */
    public void setEqualizer(int sliderIdx) {
        LogUtils.debugWithTag("Oboe", " setEqualizer " + sliderIdx + " mEqualizerInstanceId " + equalizerInstanceId);
        if (equalizerInstanceId == -1) {
            initEqualizer();
        }
        if (engine != null) {
            engine.equalizerUpdateParams(equalizerInstanceId, sliderIdx);
        }
    }

    public void setEffectVolume(float volume) {
        if (engine != null) {
            engine.setEffectVolume(volume);
        }
    }

    public void setInputDevice(int deviceId) {
        if (engine != null) {
            engine.setInputDeviceId(deviceId);
        }
    }

    /**
     * The native on/off switch is sent first; on false, reverb and equalizer are released and the
     * engine reference dropped, so later calls are ignored until initEngine runs again.
     */
    public void setEffectOn(boolean isOn) {

        if (engine != null) {

            engine.setEffectOn(isOn);

            if (!isOn) {
                LogUtils.debugWithTag("Oboe", " close oboe");

                releaseReverb();
                releaseEqualizer();

                engine = null;
            }

        }

    }

    public void setPlaybackDevice(int deviceId) {
        if (engine != null) {
            engine.setPlaybackDeviceId(deviceId);
        }
    }

    /**
     * Unlike setEqualizer, this allocates the reverb on first use only when an engine exists.
     */
    public void updateReverb(int reverbTypeIndex) {

        if (engine != null) {
            if (reverbInstanceId == -1) {
                initReverb();
            }
            engine.reverbUpdateParams(reverbInstanceId, reverbTypeIndex);
        }
    }

    public void setReverbVolume(float strength) {
        LogUtils.debug("device reverb volume strength " + strength);
        if (engine != null) {
            engine.setReverbVolume(strength);
        }
    }
}
