/*
 * Drives backup and restore of projects through ProjectManagerActivity's screens on Robolectric,
 * running the main looper by hand. click and idle drain posted work, and waitFor lets background
 * transfer work finish before a check. The main test builds a project with one track, clip, take
 * file and non-default settings, and backs it up to a zip from the list menu. It then restores
 * that zip through a picker result served by PickedDocument and compares the new project's row,
 * tracks and take bytes with the original. Other tests cover checkboxes in the backup selection
 * list at phone size, clearing a project left by an unfinished restore, and a failed restore of a
 * file that is not a zip. Every test except the not-a-zip one first resets the app singletons
 * through reflection.
 */
package jp.co.draratro.mc.musicpro.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.model.ProjectModel;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.BackupRestoreFragment;
import jp.co.draratro.mc.musicpro.ui.BackupSelectFragment;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerActivity;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.BackupSpaceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProjectTransferManagerTest {

    /** Counts down when the transfer reports 100 %, or fails the test on onFailed. */
    private static class Done implements TransferViewModel.TransferListener2 {
        /**
         * Holds one count, released by whichever comes first: progress reaching 100, completion or
         * failure. Later calls leave it at zero.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Declared volatile, so a failure recorded on another thread is seen by the thread that
         * checks it after the latch.
         */
        volatile boolean failed;

        @Override
        public void onProgress(int progress) {
            // Progress alone ends the wait as soon as it reaches 100.
            if (progress >= 100) latch.countDown();
        }

        @Override
        public void onComplete() {
            latch.countDown();
        }

        @Override
        public void onFailed() {
            // The flag is set before countDown, so a waiter released by the latch already sees it.
            failed = true;
            latch.countDown();
        }

        void await() throws InterruptedException {
            // Polls the latch in 20 ms slices for up to 20 seconds. Between polls it idles the
            // main looper, so callbacks the transfer posts there can run and release the latch.
            long end = System.currentTimeMillis() + 20000;
            while (!latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more idle runs anything posted around the moment the latch opened.
            shadowOf(Looper.getMainLooper()).idle();
            // A count still at one means the 20 seconds ran out.
            assertEquals(0, latch.getCount());
            assertTrue(!failed);
        }
    }

    /** The document the system picker hands back to BackupRestoreFragment (a content URI of type application/zip). */
    public static class PickedDocument extends ContentProvider {
        /**
         * These fields are static because Robolectric creates the provider instance itself; pick
         * sets them before registering it.
         */
        static File file;
        static String type;

        static Uri pick(File picked, String mimeType) {
            file = picked;
            type = mimeType;
            // Registered under the authority picked, which matches the URI returned below, so
            // resolver calls on that URI reach this class.
            Robolectric.setupContentProvider(PickedDocument.class, "picked");
            return Uri.parse("content://picked/" + picked.getName());
        }

        /**
         * The stored type lets a test hand over either a zip or a plain-text file.
         */
        @Override public String getType(Uri uri) { return type; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection and selection and always returns one row with the file's display name
         * and size.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void backupFromTheListMenuRestoresAsANewEqualProject() throws Exception {
        // Clears the store, manager, content-preference and settings singletons so they are
        // rebuilt for this test's application.
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
        Application app = RuntimeEnvironment.getApplication();
        long id = ProjectManager.getInstanceForContext(app).createProject("Song", 0);
        byte[] data = {1, 2, 3, 4, 5};
        // a track with one take, written as an import writes it (BaseViewModel.importAudioUri)
        ProjectModel mix = new DataModels().getMixModel();
        // Rows are chained by id. The track id goes into the clip, both go into the take, and the
        // take and clip ids go into its merge region.
        int trackId = mix.insertImportedTrack(1000, id, "Vocal.wav", "Vocal", "");
        int clipId = mix.insertClip(id, trackId, 0, 1000);
        int takeId = mix.insertTake(1000, id, "take1.wav", 0, trackId, "take1.wav", clipId, 1);
        mix.insertMergeRegion(takeId, clipId, 0L, 1000);
        // Writes five bytes where the project keeps take1.wav, so the zip holds a real file and
        // the restored copy can be compared byte for byte.
        Files.write(MusicLibraryUtil.getTrackFile("take1.wav", id).toPath(), data);
        // Pitch key 5 and monitoring volume 70 give the row settings the restore must carry over;
        // the pitch key is also checked directly further down.
        ProjectStore.getInstance(app).setPitchKey(id, 5);
        ProjectStore.getInstance(app).setProjectMonitoringVolume(id, 70);
        // the tutorial project is already made; the device has room for the zip and the restored files
        PreferenceStore.putString("TutorialProjectCreated", "created");
        // Registers block counts for the data directory, so the space dialog has a free-space
        // figure to show.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // setup() takes the activity through create, start and resume and makes it visible.
        ProjectManagerActivity activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        idle();

        // Menu, backup and restore, backup: confirm, select all projects, next, internal storage.
        click(activity.findViewById(R.id.layout_A5));
        click(activity.findViewById(R.id.menuBackup));
        // The backup menu item puts BackupRestoreFragment into the container.
        assertTrue(top(activity) instanceof BackupRestoreFragment);
        click(top(activity).getView().findViewById(R.id.backup_item));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        assertTrue(top(activity) instanceof BackupSelectFragment);
        View select = top(activity).getView();
        // Rows bind after the project list loads in the background, so the test waits until the
        // list has children.
        waitFor(() -> ((RecyclerView) select.findViewById(R.id.project_list_view)).getChildCount() > 0);
        // Next waits for a selection.
        assertFalse(select.findViewById(R.id.next_button).isEnabled());
        click(select.findViewById(R.id.select_all_button));
        assertTrue(select.findViewById(R.id.next_button).isEnabled());
        click(select.findViewById(R.id.next_button));
        // The space dialog is a dialog fragment found by its tag. Its free-space text must match
        // the form Free space: N MB.
        BackupSpaceDialog space = (BackupSpaceDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(BackupSpaceDialog.TAG);
        assertTrue(((TextView) space.getDialog().findViewById(R.id.internal_storage_free_space)).getText().toString().matches("Free space: \\d+ MB"));
        click(space.getDialog().findViewById(R.id.internal_storage_radio_button));
        click(space.getDialog().findViewById(R.id.ok_button));
        // The dialog with backup_okay_button appears once the zip has been written.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.backup_okay_button) != null);
        File zip = new File(ZipTransfer.getZipOutputPath());
        // The zip is read from ZipTransfer's output path and must not be empty.
        assertTrue(zip.length() > 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.backup_okay_button));
        // Back leaves the selection for the backup and restore screen.
        activity.onBackPressed();
        idle();
        assertTrue(top(activity) instanceof BackupRestoreFragment);

        // Restore: confirm, the picker hands back the zip.
        int before = ProjectStore.getInstance(app).getAllProjects().size();
        click(top(activity).getView().findViewById(R.id.restore_item));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        // Restore asks for a document with ACTION_OPEN_DOCUMENT. receiveResult answers that
        // request with RESULT_OK and a URI served by PickedDocument.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(PickedDocument.pick(zip, "application/zip")));
        ProjectStore store = ProjectStore.getInstance(app);
        // completeOkButton appears once the restore finishes; pressing it returns to the project
        // list.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.completeOkButton) != null);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.completeOkButton));
        assertTrue(top(activity) instanceof ProjectManagerFragment);
        // The count taken before the restore grows by exactly one.
        assertEquals(before + 1, store.getAllProjects().size());

        Scene original = null, restored = null;
        // The original is found by its id. Of the other projects, the one with the largest id is
        // taken as the restored project.
        for (Scene scene : store.getAllProjects()) {
            if (scene.getSceneId() == id) original = scene;
            else if (restored == null || scene.getSceneId() > restored.getSceneId()) restored = scene;
        }
        // The new project takes a free name; its settings are the original's.
        assertEquals("Song(1)", restored.getTitle());
        // Full rows of both projects are read, then compared after dropping the columns that must
        // differ.
        ContentValues originalRow = projectRow(app, original.getSceneId());
        ContentValues restoredRow = projectRow(app, restored.getSceneId());
        // Not settings: the row's id and name, its dates and the transfer's own marks.
        for (String column : new String[]{"_id", "project_name", "create_date", "update_date",
                "transfer_status", "musicpro_exclusive", "musicpro_id"}) {
            originalRow.remove(column);
            restoredRow.remove(column);
        }
        assertEquals(5, (int) originalRow.getAsInteger("pitch_key"));
        // ContentValues equality compares every remaining column name and value.
        assertEquals(originalRow, restoredRow);
        // loadLanes returns the project's tracks; the original has exactly the one inserted above.
        Project track = new DataModels().getStatusLiveData().loadLanes(original.getSceneId()).get(0);
        List<Project> tracks = new DataModels().getStatusLiveData().loadLanes(restored.getSceneId());
        assertEquals(1, tracks.size());
        assertEquals("Vocal", tracks.get(0).getName());
        assertEquals(track.getTrackType(), tracks.get(0).getTrackType());
        // The first clip's end time must match between the original and the copy.
        assertEquals(track.getGroups().get(0).getEndTime(), tracks.get(0).getGroups().get(0).getEndTime());
        assertEquals(1, tracks.get(0).getTakes().size());
        assertEquals("take1.wav", tracks.get(0).getTakes().get(0).getTakeFile());
        // The take file is looked up under the restored project's id, so this checks that the file
        // itself was copied into the new project.
        File restoredTake = MusicLibraryUtil.getTrackFile("take1.wav", restored.getSceneId());
        assertArrayEquals(data, Files.readAllBytes(restoredTake.toPath()));
    }

    /** A checked row scrolled off the list lends its box to other projects unchecked; the count stays one. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void checkedRowScrolledAwayLeavesOtherRowsUnchecked() {
        Application app = RuntimeEnvironment.getApplication();
        View select = openBackupSelectWithTwentyProjects(app);
        RecyclerView list = select.findViewById(R.id.project_list_view);
        // Clicks the box of the first visible row, which checks one project.
        click(list.getChildAt(0).findViewById(R.id.layout_y8));
        for (int i = 0; i < 20; i++) {
            // Each step scrolls by one row height. Twenty steps push the checked row off screen,
            // so its view is reused for other projects.
            list.scrollBy(0, list.getChildAt(0).getHeight());
            // Idling after each step lets the list lay out and bind rows before the next scroll
            // reads a child's height.
            idle();
        }
        // Every row now on screen must show its box unchecked.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.CheckBox box = list.getChildAt(i).findViewById(R.id.layout_y8);
            assertTrue(box == null || !box.isChecked());  // the footer has no box
        }
        // The selection count still reads one, using the same plural string the screen uses.
        assertEquals(app.getResources().getQuantityString(R.plurals.selected_project_count, 1, 1),
                ((TextView) select.findViewById(R.id.selected_track_count_text)).getText().toString());
    }

    /** Select all with more projects than fit on screen selects every project, scrolled-in rows too. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void selectAllSelectsProjectsNotYetShown() {
        Application app = RuntimeEnvironment.getApplication();
        View select = openBackupSelectWithTwentyProjects(app);
        RecyclerView list = select.findViewById(R.id.project_list_view);
        // Select all, with only part of the list bound, must count all 20 projects.
        click(select.findViewById(R.id.select_all_button));
        assertEquals(app.getResources().getQuantityString(R.plurals.selected_project_count, 20, 20),
                ((TextView) select.findViewById(R.id.selected_track_count_text)).getText().toString());
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, list.getChildAt(0).getHeight());
            idle();
        }
        // Rows bound only after scrolling must show their box checked as well.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.CheckBox box = list.getChildAt(i).findViewById(R.id.layout_y8);
            assertTrue(box == null || box.isChecked());  // the footer has no box
        }
    }

    /** 20 projects; the backup select screen at phone size, opened from the list's menu, its rows shown. */
    private static View openBackupSelectWithTwentyProjects(Application app) {
        // Clears the store, manager and content-preference singletons for this test's application.
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        for (int i = 0; i < 20; i++) {
            // Creates twenty projects, named Song 0 to Song 19.
            ProjectManager.getInstanceForContext(app).createProject("Song " + i, 0);
        }
        // Marks the tutorial project as already made, so the list holds exactly these 20, the
        // count the select-all test expects.
        PreferenceStore.putString("TutorialProjectCreated", "created");
        ProjectManagerActivity activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        idle();
        click(activity.findViewById(R.id.layout_A5));
        click(activity.findViewById(R.id.menuBackup));
        click(top(activity).getView().findViewById(R.id.backup_item));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        View select = top(activity).getView();
        RecyclerView list = select.findViewById(R.id.project_list_view);
        waitFor(() -> list.getChildCount() > 0);
        return select;
    }

    @Test
    public void projectLeftByAnUnfinishedRestoreIsClearedWithItsOwnTracksOnly() {
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        Application app = RuntimeEnvironment.getApplication();
        ProjectModel mix = new DataModels().getMixModel();
        // Song gets two tracks and Restored gets one, so the clearing can be checked on both
        // projects.
        long kept = ProjectManager.getInstanceForContext(app).createProject("Song", 0);
        mix.insertImportedTrack(1000, kept, "Vocal.wav", "Vocal", "");
        mix.insertImportedTrack(1000, kept, "Guitar.wav", "Guitar", "");
        long left = ProjectManager.getInstanceForContext(app).createProject("Restored", 0);
        mix.insertImportedTrack(1000, left, "Bass.wav", "Bass", "");
        ContentValues pending = new ContentValues();
        pending.put("transfer_status", 1);
        // Only Restored gets transfer_status 1, the mark that separates it from Song for
        // clearAllRestoreProjects.
        app.getContentResolver().update(MusicProContract.ProjectColumns.contentUri, pending, "_id = ?", new String[]{String.valueOf(left)});

        ViewModelFactory.getInstance(app).create(TransferViewModel.class).clearAllRestoreProjects();
        ProjectStore store = ProjectStore.getInstance(app);
        // Song keeps both of its tracks, while Restored loses its one.
        assertEquals(2, store.getTracksByProject(kept).size());
        assertTrue(store.getTracksByProject(left).isEmpty());
    }

    private static ContentValues projectRow(Application app, long id) {
        // A null projection returns every column of the row with that id.
        try (Cursor cursor = app.getContentResolver().query(MusicProContract.ProjectColumns.contentUri, null,
                "_id = ?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(cursor.moveToFirst());
            ContentValues row = new ContentValues();
            // Copies each column of the current row into the values, keyed by column name.
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }

    private static Fragment top(ProjectManagerActivity activity) {
        // Returns the fragment currently shown in fragmentContainer.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void click(View view) {
        // Each click idles the main looper, so fragment changes and dialogs it posts exist before
        // the next lookup.
        view.performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the transfer's background work run and post to the main looper until done holds. */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        MainLooperWait.until("the transfer's background work", done);
    }

    @Test
    public void restoringAFileThatIsNotAZipFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates a plain-text file in the cache directory, later offered as text/plain.
        File notZip = new File(app.getCacheDir(), "backup.txt");
        Files.write(notZip.toPath(), "not a zip".getBytes());
        TransferViewModel model = ViewModelFactory.getInstance(app).create(TransferViewModel.class);
        Done restore = new Done();
        // importFile reports to the Done listener. The loop below repeats Done.await's polling but
        // leaves out its no-failure check, because here failure is the expected outcome.
        model.importFile(PickedDocument.pick(notZip, "text/plain"), restore);
        long end = System.currentTimeMillis() + 20000;
        while (!restore.latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop can also end at the deadline; the flag is what shows that a failure was
        // reported.
        assertTrue(restore.failed);
    }
}
