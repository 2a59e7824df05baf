/*
 * Registers RecordingProvider with Robolectric under MusicProContract.authority in each test and
 * reaches it only through the application's ContentResolver. The first test follows one project
 * row: it is inserted, the returned URI carries the new id, then it is updated by item URI and
 * queried by _id. The second test shows what the provider returns, instead of throwing, for a row
 * missing a required column (null) and for a path it does not match (zero).
 */
package jp.co.draratro.mc.musicpro.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app's view of RecordingProvider: rows go in, come back and change through the
 * contract's content URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingProviderTest {

    /**
     * Builds a project row with every column these tests supply. Only project_name varies, and the
     * second test drops track_count from it to show that column is required.
     */
    private static ContentValues projectRow(String name) {
        ContentValues values = new ContentValues();
        values.put("project_name", name);
        values.put("track_count", 0);
        values.put("create_date", 20261217);
        values.put("update_date", 20261217);
        values.put("monitoring_enabled", 0);
        values.put("monitoring_volume", 10);
        values.put("monitoring_equalizer", "0");
        values.put("monitoring_reverb", "0");
        values.put("monitoring_reverb_volume", 31);
        values.put("flag", 0);
        values.put("create_time", 1L);
        values.put("ruler", 0);
        values.put("maxtrack_dialog_donotshow", 0);
        return values;
    }

    @Test
    public void insertQueryAndUpdateThroughContentUris() {
        Robolectric.setupContentProvider(RecordingProvider.class, MusicProContract.authority);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        Uri inserted = resolver.insert(MusicProContract.ProjectColumns.contentUri, projectRow("Song"));
        assertNotNull(inserted);
        // parseId reads the numeric last path segment of the URI that insert returned.
        long id = ContentUris.parseId(inserted);

        Uri item = ContentUris.withAppendedId(MusicProContract.ProjectColumns.contentUri, id);
        ContentValues rename = new ContentValues();
        rename.put("project_name", "Renamed");
        // An update through the item URI touches exactly the one row with that id, so the count is
        // 1.
        assertEquals(1, resolver.update(item, rename, null, null));

        // Columns come back in projection order, so indices 0, 1 and 2 are project_name, type and
        // scale.
        try (Cursor cursor = resolver.query(MusicProContract.ProjectColumns.contentUri,
                new String[]{"project_name", "type", "scale"}, "_id = ?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Renamed", cursor.getString(0));
            // Column defaults of the given schema.
            assertEquals(0, cursor.getInt(1));
            assertEquals(1f, cursor.getFloat(2), 0f);
        }
    }

    @Test
    public void requiredColumnsAndUnknownPathsAreRefused() {
        Robolectric.setupContentProvider(RecordingProvider.class, MusicProContract.authority);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues incomplete = projectRow("NoCount");
        incomplete.remove("track_count");
        // The provider reports the refused insert by returning null rather than by throwing.
        assertEquals(null, resolver.insert(MusicProContract.ProjectColumns.contentUri, incomplete));
        Uri unknown = Uri.parse("content://" + MusicProContract.authority + "/nothing");
        // The path /nothing matches no contract URI, so the update reports zero rows changed.
        assertEquals(0, resolver.update(unknown, projectRow("X"), null, null));
    }
}
