package jp.co.draratro.mc.musicpro.video.export;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import androidx.annotation.Nullable;

import app.errors.ProcessingException;

import java.io.FileDescriptor;
import java.io.IOException;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * thin wrapper utility class for MediaCodec
 */
public class MediaCodecUtil {

    private static final String TAG = "CodecUtil";

    /**
     * private constructor (all the methods should be static.)
     */
    private MediaCodecUtil() {
        // nop
    }

    /**
     * create decoder for first audio track.
     *
     * @param extractor MediaExtractor
     * @return audio decoder
     * @throws IOException              IOException
     * @throws ProcessingException runtime exception.
     */
    public static MediaCodec createDecoderForFirstAudioTrack(MediaExtractor extractor) throws IOException, ProcessingException {
        // Returns null when no track's MIME starts with "audio/" or the track scan failed. The
        // chosen track is also selected on the extractor. RuntimeExceptions from reading the
        // format are wrapped in ProcessingException.
        MediaFormat mediaFormat;
        try {
            int trackIndex = selectAudioTrack(extractor);
            if (trackIndex < 0) {
                return null;
            }
            mediaFormat = extractor.getTrackFormat(trackIndex);
        } catch (RuntimeException e) {
            throw new ProcessingException(e);
        }
        // The returned decoder is already configured and started.
        return createDecoder(mediaFormat);
    }

    /**
     * create decoder for specified media format
     *
     * @param mediaFormat MediaFormat
     * @return decoder
     * @throws IOException              IOException
     * @throws ProcessingException runtime exception.
     */
    public static MediaCodec createDecoder(MediaFormat mediaFormat) throws IOException, ProcessingException {
        MediaCodec decoder = null;
        try {
            // Configured with no surface, no crypto and flags 0 (decode), then started before it
            // is returned.
            decoder = MediaCodec.createDecoderByType(getMimeType(mediaFormat));
            decoder.configure(mediaFormat, null, null, 0);
            decoder.start();
            return decoder;
        } catch (RuntimeException e) {
            if (decoder != null) {
                decoder.release();
            }
            throw new ProcessingException(e);
        }
    }

    /**
     * create encoder for specified media format
     *
     * @param codecInfo   specified codec infomation.
     * @param mediaFormat MediaFormat
     * @return encoder
     * @throws ProcessingException runtime exception.
     * @throws IOException         IOException
     */
    public static MediaCodec createEncoder(MediaCodecInfo codecInfo, MediaFormat mediaFormat) throws ProcessingException, IOException {
        MediaCodec encoder = null;
        try {
            // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE. The encoder is returned unstarted;
            // callers start it with startCodec.
            encoder = MediaCodec.createByCodecName(codecInfo.getName());
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return encoder;
        } catch (RuntimeException e) {
            // Releases the codec created before the failure so it does not keep a codec instance
            // open.
            if (encoder != null) {
                encoder.release();
            }
            throw new ProcessingException(e);
        }
    }

    /**
     * construct MediaExtractor based on specified source data
     *
     * @param src data source.
     * @return MediaExtractor
     */
    public static MediaExtractor createExtractor(Object src) {
        // Accepts only a String path or a Uri. Any other type, a null src (its getClass() throws
        // inside the try) or a failure to open is logged, the extractor is released, and null is
        // returned.
        MediaExtractor ex = new MediaExtractor();
        try {
            if (src instanceof String) {
                ex.setDataSource((String) src);
            } else if (src instanceof Uri) {
                ex.setDataSource(MusicProApp.getAppContext(), (Uri) src, null);
            } else {
                throw new IllegalArgumentException("Not support this argument class '" + src.getClass() + "'");
            }
            return ex;
        } catch (Exception e) {
            LogUtils.errorWithTagAndThrowable(TAG, "Failed to open the data source.", e);
            ex.release();
            return null;
        }
    }

    /**
     * create MediaMuxer
     *
     * @param fd          file descriptor
     * @param orientation orientation of video
     * @return MediaMuxer
     */
    public static MediaMuxer createMuxer(FileDescriptor fd, int orientation) {
        MediaMuxer mediaMuxer = null;
        try {
            // Output format 0 is MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4. The orientation hint
            // must be set before the muxer starts. Returns null if construction throws
            // IOException.
            mediaMuxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaMuxer.setOrientationHint(orientation);
        } catch (IOException e) {
            LogUtils.errorWithTagAndThrowable("VideoProjectExport", "Failed to construct the MediaMuxer.", e);
        }
        return mediaMuxer;
    }

    /**
     * construct video MediaCodec decoder.
     *
     * @param mimeType mimeType
     * @param width    width in pixel
     * @param height   height in pixel
     * @return video MediaCodec decoder.
     * @throws ProcessingException runtime exception.
     * @throws IOException         IOException
     */
    public static MediaCodec createVideoDecoder(String mimeType, int width, int height) throws ProcessingException, IOException {
        MediaCodec decoder = null;
        try {
            // Unlike createDecoder, this decoder is configured with no surface but is not started.
            MediaFormat decodeFormat = MediaFormat.createVideoFormat(mimeType, width, height);
            decoder = MediaCodec.createDecoderByType(mimeType);
            decoder.configure(decodeFormat, null, null, 0);
            return decoder;
        } catch (RuntimeException e) {
            if (decoder != null) {
                decoder.release();
            }
            throw new ProcessingException(e);
        }
    }

    /**
     * create named MediaCodec encoder
     *
     * @param codecInfo   encoded codec
     * @param mediaFormat MediaFormat
     * @return encoded MediaCodec.
     * @throws ProcessingException exception
     * @throws IOException         IOException
     */
    public static MediaCodec createNamedEncoder(MediaCodecInfo codecInfo, MediaFormat mediaFormat) throws ProcessingException, IOException {
        MediaCodec encoder = null;
        try {
            // Returned configured for encoding (flag 1) but not started.
            encoder = MediaCodec.createByCodecName(codecInfo.getName());
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return encoder;
        } catch (RuntimeException e) {
            if (encoder != null) {
                encoder.release();
            }
            throw new ProcessingException(e);
        }
    }

    /**
     * Picks the lowest-index track whose MIME starts with "audio/" and selects it on the
     * extractor. Returns -1 when there is none or the extractor throws.
     */
    private static int selectAudioTrack(MediaExtractor extractor) {
        try {
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (isAudioFormat(format)) {
                    extractor.selectTrack(i);
                    return i;
                }
            }
            return -1;
        } catch (RuntimeException e) {
            LogUtils.errorWithTagAndThrowable("VideoProjectExport", "Failed to get track count.", e);
            return -1;
        }
    }

    /**
     * get MediaCodec infomation by using MediaCodecList
     *
     * @return MediaCodec information
     */
    public static MediaCodecInfo[] getCodecInfos() {
        // ALL_CODECS also lists codecs not suited for normal use, so findEncoder may return one of
        // those.
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        return list.getCodecInfos();
    }

    /**
     * get mimeType of mediaFormat from configuration.
     *
     * @param mediaFormat parameter
     * @return mimeType
     */
    public static String getMimeType(MediaFormat mediaFormat) {
        return mediaFormat.getString(MediaFormat.KEY_MIME);
    }

    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeType(format).startsWith("audio/");
    }

    /**
     * search encoded codec.
     *
     * @param mimeType mimeType
     * @return MediaCodecInfo
     */
    @Nullable
    public static MediaCodecInfo findEncoder(String mimeType) {
        // Returns the first encoder, in list order, that declares mimeType (case-insensitive), or
        // null if none does.
        for (MediaCodecInfo info : getCodecInfos()) {
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return info;
                    }
                }
            }
        }
        LogUtils.errorWithTag("VideoProjectExport", "mimeType=" + mimeType + ". codec not found");
        return null;
    }

    /**
     * start process wrapper
     *
     * @param codec codec
     * @throws ProcessingException exception
     */
    public static void startCodec(MediaCodec codec) throws ProcessingException {
        try {
            // On any exception the codec is released before rethrowing. After a
            // ProcessingException the caller must neither use nor release it again.
            codec.start();
        } catch (MediaCodec.CodecException e) {
            codec.release();
            throw new ProcessingException(e);
        } catch (Exception e) {
            codec.release();
            throw new ProcessingException(e);
        }
    }
}
