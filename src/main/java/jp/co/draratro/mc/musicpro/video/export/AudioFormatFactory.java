package jp.co.draratro.mc.musicpro.video.export;

import android.media.MediaFormat;

/**
 * media format factory of AAC
 */
public class AudioFormatFactory {
    /**
     * audio type of AAC
     */
    public static final String MIME_AAC = "audio/mp4a-latm";

    /**
     * sample rate
     */
    public static final int SAMPLE_RATE = 48000;

    /**
     * channel count
     */
    public static final int CHANNEL_COUNT = 2;


    /**
     * 128,000 bits per second.
     */
    private static final int BIT_RATE = 128 * 1000; // 128[kbps]

    //    AAC Profile Default
//    AACObjectMain = 1
//    AACObjectLC = 2
//    AACObjectSSR = 3
//    AACObjectLTP = 4
//    AACObjectHE = 5
//    AACObjectScalable = 6
//    AACObjectLS = 7
    private static final int AAC_PROFILE = 2; // see the doc of MediaCodecInfo.CodecProfileLevel.

    /**
     * mime_Type: audio/raw -> audio/mp4a-latm
     * Decoded format is obtained from decoder.
     *
     * @param src input MediaFormat.
     * @return output mediaFormat.
     */
    public static MediaFormat toAacFormat(MediaFormat src) {
        // Change type and settings of mediaFormat. (Keep sampling rate, bit number, channel number.)
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME_AAC,
                src.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                src.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // Sample rate and channel count are copied from src, which must hold both keys, because
        // getInteger throws when a key is absent. For example, 44100 Hz stereo input becomes 44100
        // Hz stereo AAC at 128 kbps.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE);
        return mediaFormat;
    }
}
