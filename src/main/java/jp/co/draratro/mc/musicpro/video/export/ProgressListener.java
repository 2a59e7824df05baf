package jp.co.draratro.mc.musicpro.video.export;

/**
 * progress listener
 */
public interface ProgressListener {
    /**
     * update progress
     *
     * @param code the state or error code a sequencer reported.
     */
    void onProgress(int code);
}
