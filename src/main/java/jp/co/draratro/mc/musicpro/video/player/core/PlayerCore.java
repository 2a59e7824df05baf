package jp.co.draratro.mc.musicpro.video.player.core;

/**
 * Callbacks of the player core that the video sources report to.
 */
public final class PlayerCore {
    private PlayerCore() {
    }

    /**
     * onComplete fires when a source has finished creating its texture.
     */
    public interface PlayerListener {
        void onComplete();
    }
}
