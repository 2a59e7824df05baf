/*
 * Collects shared constants for video export, playback and subtitles: MIME types, timing defaults,
 * sizes, bitrates, log tags and aspect-ratio and frame-rate defaults. Interface fields are
 * implicitly public static final, and most are compile-time constants copied into callers' class
 * files, so changing one needs its users recompiled.
 */
package app.video.constants;

import jp.co.draratro.mc.musicpro.video.export.ExportFrameRate;
import video.display.AspectRatio;

public interface VideoConstants {

    // — MIME constants —
    String MIME_VIDEO_PREFIX      = "video/";
    /**
     * Concatenating constants is itself a compile-time constant, giving video/mp4 and video/avc.
     */
    String MIME_VIDEO_MP4         = MIME_VIDEO_PREFIX + "mp4";
    String MIME_VIDEO_AVC         = MIME_VIDEO_PREFIX + "avc";
    String MIME_AUDIO_WAV         = "audio/x-wav";
    String MIME_AUDIO_MPEG        = "audio/mpeg";
    String MIME_AUDIO_MP4         = "audio/mp4";

    float SQRT_HALF_GAIN        = 0.707f;      // ≈ √(1/2)
    int   MILLIS_PER_SECOND     = 1_000;
    float PERCENT_MAX           = 100.0f;
    int   DEFAULT_OFFSET        = 0;
    float DEFAULT_DELAY_MS      = 500.0f;
    float TIMELINE_ZOOM_STEP    = 10.0f;
    int   DEFAULT_START         = 0;
    int   DEFAULT_INDEX         = 0;

    int EXPORT_HEIGHT_DEFAULT = 1080;
    int EXPORT_WIDTH_DEFAULT  = 1080;

    // — Module/tag names —
    String MODULE_NAME        = "VideoModule";
    String PROJECT_NAME       = "VideoProject";
    /**
     * Built from PROJECT_NAME, so renaming it also renames this name and both log tags below.
     */
    String PROJECT_EXPORT_NAME= PROJECT_NAME + "Export";
    String PLAYER_LOG_TAG     = PROJECT_NAME + "Player";
    String SUBTITLES_LOG_TAG  = PROJECT_NAME + "Subtitles";

    int   DEFAULT_LIMIT   = 50;
    float DEFAULT_SPEED   = 1.0f;
    int   DEFAULT_BITRATE = 250_000;
    float MAX_SPEED       = 1.5f;

    int FRAME_DURATION_US = 33_333;

    int WIDTH_FHD            = 1_920;
    int HEIGHT_FHD           = 1_080;
    int WIDTH_HD             = 1_280;
    int WIDTH_LARGE          = 2_520;
    int HEIGHT_SQUARE        = 1_080;
    int HEIGHT_4_5           = 1_350;
    int WIDTH_UHD            = 3_840;
    int HEIGHT_HD            = 720;
    /**
     * HEIGHT_FHD, HEIGHT_SQUARE and HEIGHT_FHD_ALT are separate constants with equal values;
     * changing one leaves the others unchanged.
     */
    int HEIGHT_FHD_ALT       = 1_080;
    int HEIGHT_UHD           = 2_160;

    int AUDIO_SAMPLE_RATE    = 48_000;
    int AUDIO_CHANNELS       = 2;
    int VIDEO_BITRATE        = 4_000_000;

    // — Aspect ratio defaults —
    AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio._9_16;
    /**
     * Not a compile-time constant: computed from AspectRatio when this interface is first
     * initialized, as EXPORT_FPS is from ExportFrameRate.
     */
    float       DEFAULT_ASPECT_VALUE = DEFAULT_ASPECT_RATIO.getRatio().floatValue();

    // — Export frame rate —
    float EXPORT_FPS         = ExportFrameRate.EXPORT_VIDEO_FPS_30.getValue();
}
