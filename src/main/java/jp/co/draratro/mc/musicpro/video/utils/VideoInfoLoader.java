/*
 * Builds VideoMetadata for a video given either as a Uri or as a file path, reading width, height
 * and rotation in one MediaMetadataUtil call. A missing width or height becomes -1 and a missing
 * rotation becomes 0. The caller's duration is stored together with the current time. The class
 * also maps a configured number to an ExportSize and tests MIME types.
 */
package jp.co.draratro.mc.musicpro.video.utils;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.video.constants.VideoConstants;
import jp.co.draratro.mc.musicpro.video.export.ExportSize;
import jp.co.draratro.mc.musicpro.video.model.Metadata.VideoMetadata;

public class VideoInfoLoader {

    // Metadata keys read for each video.
    private final static List<Integer> METADATA_KEYS = Arrays.asList(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                                                     MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                                                                     MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                                                                     MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                                                                     MediaMetadataRetriever.METADATA_KEY_DATE);

    private VideoInfoLoader() {
    }

    public static VideoMetadata loadFromUri(@NonNull final Uri uri) {
        // Stores a duration of 0.
        return VideoInfoLoader.loadFromUriWithDuration(uri, 0);
    }

    public static VideoMetadata loadFromUriWithDuration(@NonNull final Uri uri, final int durationMs) {
        final Map<Integer, String> extractedMetadata = MediaMetadataUtil.getMetadataMapFromUri(uri, METADATA_KEYS);
        // The defaults apply only when a key is absent from the map, as happens when the retriever
        // fails before reading any key.
        final int videoWidth = Integer.parseInt(extractedMetadata.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "-1"));
        final int videoHeight = Integer.parseInt(extractedMetadata.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "-1"));
        final int rotation = Integer.parseInt(extractedMetadata.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0"));

        // Uri sources get an empty path string, while path sources below get a null Uri.
        return new VideoMetadata(uri, "", videoWidth, videoHeight, rotation, durationMs, System.currentTimeMillis());
    }

    public static VideoMetadata loadFromPath(@NonNull final String path) {
        return VideoInfoLoader.loadFromPathWithDuration(path, 0);
    }

    public static VideoMetadata loadFromPathWithDuration(@NonNull final String path, final int durationMs) {
        // A path that can't be opened yields an empty map, so width and height fall back to -1.
        final Map<Integer, String> extractedMetadata = MediaMetadataUtil.getMetadataMapFromPath(path, METADATA_KEYS);
        final int videoWidth = Integer.parseInt(extractedMetadata.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "-1"));
        final int videoHeight = Integer.parseInt(extractedMetadata.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "-1"));
        final int rotation = Integer.parseInt(extractedMetadata.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0"));

        return new VideoMetadata(null, path, videoWidth, videoHeight, rotation, durationMs, System.currentTimeMillis());
    }

    /**
     * Returns the first ExportSize whose value matches, and any unknown value falls back to
     * EXPORT_SIZE_HD.
     */
    public static ExportSize exportSizeFromValue(final int configSizeValue) {
        for (ExportSize size : ExportSize.values()) {
            if (size.getValue() == configSizeValue) {
                return size;
            }
        }
        return ExportSize.EXPORT_SIZE_HD;
    }

    public static boolean isVideoMimeType(final String mimeType) {
        // A null type gives false rather than an exception.
        return mimeType != null && mimeType.startsWith(VideoConstants.MIME_VIDEO_PREFIX);
    }
}
