/*
 * Builds the MediaFormat for an H.264 (AVC) encoder that is fed from a Surface. It uses the
 * caller's size, bitrate and frame rate, a one-second key-frame interval, and BT.709, SDR,
 * limited-range colour tags.
 */
package jp.co.draratro.mc.musicpro.video.export;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * media format factory of AVC
 */
public class VideoFormatFactory {
    private static final int IFRAME_INTERVAL = 1;

    /**
     * COLOR_FormatSurface makes the encoder take frames through an input Surface instead of byte
     * buffers, so the caller has to obtain that surface from the configured codec.
     */
    private static final int COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

    /**
     * composite video format.
     *
     * @return input MediaFormat.
     */
    public static MediaFormat createAvcFormat(int width, int height, int bitrate, float fps) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FORMAT);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, fps); // MEMO: The encoding frame rate must be set.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL); // 1秒毎にIフレームとする
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709); // 1
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO); // 3
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED); // 2
        return mediaFormat;
    }
}
