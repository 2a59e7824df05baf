package jp.co.draratro.mc.musicpro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.provider.RecordingProvider;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Projects: create, list, open, rename, duplicate and delete; the rows are on disk in the
 * provider's database and the project folder, so they are there after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {

    /** Robolectric makes a new application per test; the app's singletons must not keep the last one's. */
    @Before
    public void freshSingletons() {
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
    }


    private static String nameOnDisk(Context context, long id) {
        File db = context.getDatabasePath("data.db");
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery("SELECT project_name FROM project WHERE _id = ?",
                     new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void projectLifecycle() throws IOException {
        Robolectric.setupContentProvider(RecordingProvider.class, MusicProContract.authority);
        Context context = RuntimeEnvironment.getApplication();
        ProjectManager manager = ProjectManager.getInstance();
        ProjectStore store = ProjectStore.getInstance(context);

        long id = manager.createProject("Song", 0);
        assertTrue(id > 0);
        assertTrue(store.getAllProjects().stream().anyMatch(p -> p.getSceneId() == id && "Song".equals(p.getTitle())));
        assertNotNull(store.getMetronome(id));

        // open
        manager.setCurrentProject(store.getProject(id));
        assertEquals(id, manager.getCurrentProject().getId());

        // rename
        store.setProjectName(id, "Renamed");
        assertEquals("Renamed", store.getProjectName(id));

        // duplicate: a new row with the new name, the same settings and a copy of the folder
        File take = new File(context.getExternalFilesDir(String.valueOf(id)), "take.wav");
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[]{1, 2, 3});
        }
        // the device has room for the copy
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        int volume = store.getMonitoringVolume(id);
        // a touched update date is copied as it is stored
        store.touchUpdateDate(id);
        Scene copy = manager.copyProject(id, "Copy");
        assertNotNull(copy);
        long copyId = copy.getSceneId();
        assertNotEquals(id, copyId);
        assertEquals("Copy", store.getProjectName(copyId));
        assertEquals(volume, store.getMonitoringVolume(copyId));
        assertEquals(store.getUpdateDate(id), store.getUpdateDate(copyId));
        assertTrue(new File(context.getExternalFilesDir(String.valueOf(copyId)), "take.wav").exists());

        // delete
        manager.deleteProject(copyId, ProjectManager.FLAG_ON);
        assertFalse(store.hasProject(copyId));
        assertTrue(store.hasProject(id));

        // what a restart reads back: the database file itself
        assertEquals("Renamed", nameOnDisk(context, id));
        assertEquals(null, nameOnDisk(context, copyId));
    }

    /** The metronome's tempo set before a project's settings are read is kept. */
    @Test
    public void tempoSetBeforeTheProjectLoads() {
        Robolectric.setupContentProvider(RecordingProvider.class, MusicProContract.authority);
        ProjectManager manager = ProjectManager.getInstance();
        manager.setTempo(90, false);
        assertEquals(90, manager.getProjectSettings().getBpm(), 0);
    }
}
