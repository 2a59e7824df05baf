/*
 * Provides a media browser with its list of browsable items and with metadata for one track. A
 * track is looked up by content URI or by MediaStore audio ID through MusicLibraryUtil, and the
 * first matching entry is used. When nothing matches, a title-only entry is built from the
 * document's display name; if that is not possible either, null is returned.
 */
package jp.co.draratro.mc.musicpro.library;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.documentfile.provider.DocumentFile;

import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class MediaLibrary {
    private static final String TAG = "a";

    public static List<MediaBrowserCompat.MediaItem> getChildren(Context context) {
        return MusicLibraryUtil.getMediaItems(context);
    }

    public static MediaMetadataCompat getMetadata(Context context, Uri uri) {
        return queryMetadata(context, uri, null, null);
    }

    /**
     * getMetadata passes a URI with no selection, while getMetadataById passes a null URI with an
     * ID selection; when several entries match, only the first is returned.
     */
    private static MediaMetadataCompat queryMetadata(
            Context context, Uri uri, String selection, String[] whereArgs) {
        List<MediaMetadataCompat> mediaMetadataCompatList =
                MusicLibraryUtil.getMetadataList(context, uri, selection, whereArgs);
        MediaMetadataCompat mediaMetadataCompat;
        if (0 == mediaMetadataCompatList.size()) {
            LogUtils.debug("getMetadata() : mediaMetadataCompatList not collected");
            mediaMetadataCompat = null;
            // fall back to the document's name as the title
            DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
            // The fallback needs a non-empty document with a name; a zero-length file, a null
            // DocumentFile or a null name leaves the result null.
            if (docFile != null && docFile.length() > 0) {
                String title = docFile.getName();
                if (title != null) {
                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    builder.putString(
                            MediaMetadataCompat.METADATA_KEY_TITLE,
                            title
                    );
                    mediaMetadataCompat = builder.build();
                }
            }
            return mediaMetadataCompat;
        }
        return mediaMetadataCompatList.get(0);
    }

    public static MediaMetadataCompat getMetadataById(Context context, String soundId) {
        String selection = null;
        String[] selectionArgs = null;
        // A null soundId passes no selection, so no ID filter is applied to the lookup.
        if (soundId != null) {
            selection = MediaStore.Audio.Media._ID + " = ?";
            selectionArgs = new String[] { soundId };
        }
        return queryMetadata(context, null, selection, selectionArgs);
    }

    public static String getRootId() {
        return "root";
    }
}
