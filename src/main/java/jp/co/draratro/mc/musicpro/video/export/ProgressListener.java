package jp.co.draratro.mc.musicpro.video.export;

/**
 * progress listener
 */
public interface ProgressListener {
    /**
     * update progress
     *
     * @param sampleDone the number of saved samples.
     */
    void onProgress(int sampleDone);
}
