/*
 * Singleton front for native pitch-shifting routines, where each instance is addressed by an
 * integer id. There are two families: pitch instances from effectInit, freed by effectDeinit and
 * served by getLatency and clearPitchBuffer, and no-pitch instances from effectNoPitchInit with
 * their own deinit, latency and clear calls. The class keeps no state; callers own the ids.
 */
package jp.co.draratro.mc.musicpro.audio.local.pitch;

import java.nio.ByteBuffer;

/**
 * pitch convert class.
 *
 */
public class PitchConvert {

    /**
     * Pattern based on beginning to initial singleton instance.
     */
    private static class PitchConvertHolder {
        private static final PitchConvert INSTANCE = new PitchConvert();
        static PitchConvert getInstance() {
            return PitchConvertHolder.INSTANCE;
        }
    }

    /**
     * get PitchConvert singleton.
     * @return PitchConvert
     */
    public static PitchConvert getInstance() {
        return PitchConvertHolder.getInstance();
    }

    /**
     * PitchConvert native methods.
     */
    public native int effectInit();
    public native int effectDeinit(int instanceId);
    public native int effectNoPitchInit();
    public native int effectNoPitchDeinit(int instanceId);
    public native int pitchProcess(int instanceId, ByteBuffer bufferIn, ByteBuffer bufferOut, float volumeAdjust);
    public native int pitchNoProcess(int instanceId, ByteBuffer bufferIn, ByteBuffer bufferOut);
    public native int pitchNoProcessNoBuffer(int instanceId, ByteBuffer bufferIn, ByteBuffer bufferOut);
    /**
     * Sets the parameters of one instance; PitchManager passes its vocalSharpness value as
     * pitchMarginCent.
     */
    public native int pitchUpdateParams(int instanceId, int mixMode, int semitone, float basicPitch, float pitchMarginCent, float dryWetVolumeRatio);
    public native int getLatency(int instanceId);
    public native int getNoPitchLatency(int instanceId);
    public native void clearPitchBuffer(int instanceId);
    public native void clearNoPitchBuffer(int instanceId);
}
