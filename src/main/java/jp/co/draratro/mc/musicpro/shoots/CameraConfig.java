package jp.co.draratro.mc.musicpro.shoots;

import android.content.Context;

/**
 * Recording settings handed to CameraRecorder when a recording starts: the frame size of the
 * video (1920 x 1080 unless the screen sets another).
 */
public class CameraConfig {
    private final Config config = new Config();

    public CameraConfig(Context context) {
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Frame size of the recorded video in pixels.
     */
    public static class Config {
        public int width = 1920;
        public int height = 1080;
    }
}
