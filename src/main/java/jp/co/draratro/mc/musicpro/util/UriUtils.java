/*
 * Reads names and single column values for URIs through DocumentFile and ContentResolver.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import jp.co.draratro.mc.musicpro.MusicProApp;

public class UriUtils {

    /**
     * Treats uri as a document tree. It returns an empty string when DocumentFile cannot wrap it,
     * and otherwise the value of getName, which may be null.
     */
    public static String getFileName(Uri uri) {
        DocumentFile fileTreeUri = DocumentFile.fromTreeUri(MusicProApp.getAppContext(), uri);
        return fileTreeUri != null ? fileTreeUri.getName() : "";
    }

    /**
     * Returns the named column from the first row only. It gives null when the query returns no
     * cursor or no rows. getColumnIndexOrThrow throws if the column is absent. The finally block
     * closes the cursor on every path.
     */
    private static String queryColumn(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
