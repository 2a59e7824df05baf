package jp.co.draratro.mc.musicpro.video.player;

/**
 * This is a listener of playback.
 */
public interface PlaybackListener {

    /**
     * Called on track change.
     *
     * @param track track number
     */
    void onTrackChanged(int track);

    /**
     * Called on player reset.
     */
    void onReset();

    /**
     * Called on start.
     */
    void onStart();

    /**
     * Called on pause.
     */
    void onPause();

    /**
     * Called on resume.
     */
    void onResume();

    /**
     * Called on playing position updated.
     *
     * @param position  access position
     * @param saveAudio true when notified by a seek, false on playback progress
     */
    void onProgress(long position, boolean saveAudio);

    /**
     * Called on client is ready to play.
     */
    void onPrepared();
}
