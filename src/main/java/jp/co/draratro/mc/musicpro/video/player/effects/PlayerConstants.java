package jp.co.draratro.mc.musicpro.video.player.effects;

/**
 * Constants shared by the player's effect stages.
 */
final class PlayerConstants {
    private PlayerConstants() {
    }

    static final class Defaults {
        /** Fully opaque, unscaled. */
        static final float FULL_ALPHA = 1.0f;
    }
}
