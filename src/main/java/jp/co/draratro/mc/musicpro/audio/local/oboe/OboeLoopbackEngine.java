/*
 * Java binding for a native loopback audio engine: it loads the oboeloopback library once and
 * exposes only native methods. These cover creating and deleting the engine, choosing the audio
 * API, picking input and output devices, setting volumes, and running reverb and equalizer
 * effects.
 */
package jp.co.draratro.mc.musicpro.audio.local.oboe;

/**
 * OboeLoopbackEngine interface.
 */

public class OboeLoopbackEngine {

    /**
     * load "oboeloopback" native library.
     */
    static {
        // Runs once, when the class is first initialized, so the native methods are bound before
        // any instance can call them; if the library is missing, loading throws
        // UnsatisfiedLinkError.
        System.loadLibrary("oboeloopback");
    }

    public native boolean create();
    public native void delete();

    public native boolean isAAudioRecommended();

    // control oboe engine
    public native boolean setAPI(int apiSelection);

    public native boolean setEffectOn(boolean isOn);
    public native void setEffectVolume(float volume);
    public native void setLoopbackVolume(float volume);

    public native void setInputDeviceId(int deviceId);
    public native void setPlaybackDeviceId(int deviceId);
    public native void native_setDefaultStreamValues(int sampleRate, int framesPerBurst);

    /**
     * reverb processing related
     */
    public native int initReverb(int inputChannelCount);
    public native void deinitReverb();
    public native void setReverbVolume(float volume);
    public native void reverbUpdateParams(int targetId, int params);

    /**
     * equalizer processing related
     */
    public native int effectInit(int numOfChannels);
    public native void effectDeinit();
    public native void equalizerUpdateParams(int targetId, int params);
}
