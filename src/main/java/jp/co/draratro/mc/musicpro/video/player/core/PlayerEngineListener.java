package jp.co.draratro.mc.musicpro.video.player.core;

/**
 * Events of VideoPlayerEngineWrapper, reported from its threads.
 */
public interface PlayerEngineListener {
    void onTrackChanged(int track);

    void onReset();

    void onStart();

    void onPause();

    void onResume();

    void onProgress(long progress);

    void onPrepared();

    /**
     * Outcome of one seek: done, or to be retried by the caller.
     */
    interface SeekCallback {
        void onSeekDone();

        void onSeekRetry();
    }
}
