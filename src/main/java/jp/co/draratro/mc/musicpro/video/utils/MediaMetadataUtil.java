package jp.co.draratro.mc.musicpro.video.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * A MediaMetadataRetriever utility class
 */
public class MediaMetadataUtil {

    private static final String TAG = "MediaMetadataRetrieverUtil";

    private MediaMetadataUtil() { }

    /**
     * Source must be a Uri or a String path, since anything else fails the cast. Returns null if
     * the source cannot be opened or the key is absent. The retriever is closed on every path.
     */
    private static String extractMetadata(final Object source, final int field) {
        LogUtils.debugWithTag("VideoProject", "source: " + source);
        String ret = null;
        try (final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever()) {
            if (source instanceof Uri) {
                mediaMetadataRetriever.setDataSource(MusicProApp.getAppContext(), (Uri) source);
            } else {
                mediaMetadataRetriever.setDataSource((String) source);
            }
            ret = mediaMetadataRetriever.extractMetadata(field);
        } catch (IllegalArgumentException | SecurityException | IOException e) {
            LogUtils.errorWithThrowable(TAG, e);
        }
        return ret;
    }

    /**
     * Never returns null. If opening or reading fails, the map holds only the keys read so far,
     * possibly none. A key the media lacks maps to null.
     */
    private static Map<Integer, String> extractMetadataMap(final Object source, final List<Integer> keys) {
        LogUtils.debugWithTag("VideoProject", "source: " + source);
        final Map<Integer, String> map = new HashMap<>(keys.size());
        try (final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever()) {
            if (source instanceof Uri) {
                mediaMetadataRetriever.setDataSource(MusicProApp.getAppContext(), (Uri) source);
            } else {
                mediaMetadataRetriever.setDataSource((String) source);
            }
            for (int key : keys) {
                map.put(key, mediaMetadataRetriever.extractMetadata(key));
            }
        } catch (IllegalArgumentException | SecurityException | IOException e) {
            LogUtils.errorWithThrowable(TAG, e);
        }
        return map;
    }

    /**
     * Extract metadata str from uri.
     * @param uri the uri.
     * @param key the metadata key.
     * @return the metadata str.
     */
    @Nullable
    public static String getMetadataFromUri(final Uri uri, final int key) {
        return MediaMetadataUtil.extractMetadata(uri, key);
    }

    /**
     * Extract metadata str from path.
     * @param path the path.
     * @param key the metadata key.
     * @return the metadata str.
     */
    @Nullable
    public static String getMetadataFromPath(final String path, final int key) {
        return MediaMetadataUtil.extractMetadata(path, key);
    }

    /**
     * Extract metadata map from uri.
     * @param uri the uri.
     * @param keys the metadata key list.
     * @return the metadata map.
     */
    @NonNull
    public static Map<Integer, String> getMetadataMapFromUri(final Uri uri, final List<Integer> keys) {
        return MediaMetadataUtil.extractMetadataMap(uri, keys);
    }

    /**
     * Extract metadata map from path.
     * @param path the path.
     * @param keys the metadata key list.
     * @return the metadata map.
     */
    @NonNull
    public static Map<Integer, String> getMetadataMapFromPath(final String path, final List<Integer> keys) {
        return MediaMetadataUtil.extractMetadataMap(path, keys);
    }

    private static Bitmap extractFrame(final Object source, final long duration, final long time, final int option) {
        LogUtils.debugWithTag("VideoProject", "source: " + source);
        Bitmap bitmap = null;
        try (final MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            if (source instanceof Uri) {
                retriever.setDataSource(MusicProApp.getAppContext(), (Uri) source);
            } else {
                retriever.setDataSource((String) source);
            }

            // Missing frame-count metadata makes parseInt throw, which the catch below turns into
            // a null result.
            final int frameIndex = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            // Clamp the index to the last frame.
            final int index = (int) Math.min(frameIndex - 1, Math.ceil(((double) time * frameIndex / duration)));
            bitmap = retriever.getFrameAtIndex(index);
            // The option argument is used only here, for the frame at time 0, when indexed access
            // yields nothing.
            if (bitmap == null) {
                bitmap = retriever.getFrameAtTime(0, option);
            }
        } catch (Exception e) {
            LogUtils.errorWithThrowable(TAG, e);
        }
        return bitmap;
    }

    /**
     * Extract frame bitmap at given time from uri.
     * @param uri the uri.
     * @param duration the media duration.
     * @param time the target time of the video frame.
     * @param option used to locate a frame at certain time of the media, e.g., MediaMetadataRetriever.OPTION_CLOSEST.
     *               mediaMetadataRetriever.getFrameAtIndex() is preferred,
     *               this option is only used if it fails.
     * @return the frame bitmap at a given time.
     */
    @Nullable
    public static Bitmap getFrameFromUri(final Uri uri, final long duration, final long time, final int option) {
        return MediaMetadataUtil.extractFrame(uri, duration, time, option);
    }

    /**
     * Extract frame bitmap at given time from path.
     * @param path the path.
     * @param duration the media duration.
     * @param time the target time of the video frame.
     * @param option used to locate a frame at certain time of the media, e.g., MediaMetadataRetriever.OPTION_CLOSEST.
     * @return the frame bitmap at a given time.
     */
    @Nullable
    public static Bitmap getFrameFromPath(final String path, final long duration, final long time, final int option) {
        return MediaMetadataUtil.extractFrame(path, duration, time, option);
    }
}
