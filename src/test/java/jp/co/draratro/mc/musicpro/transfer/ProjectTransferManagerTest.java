package jp.co.draratro.mc.musicpro.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ProjectTransferManagerTest {

    /** Counts down when the transfer reports 100 %, or fails the test on onFailed. */
    private static class Done implements TransferViewModel.TransferListener2 {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile boolean failed;

        @Override
        public void onProgress(int progress) {
            if (progress >= 100) latch.countDown();
        }

        @Override
        public void onComplete() {
            latch.countDown();
        }

        @Override
        public void onFailed() {
            failed = true;
            latch.countDown();
        }

        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, latch.getCount());
            assertTrue(!failed);
        }
    }

    /** The document the system picker hands back to BackupRestoreFragment (a content URI of type application/zip). */
    public static class PickedDocument extends ContentProvider {
        static File file;
        static String type;

        static Uri pick(File picked, String mimeType) {
            file = picked;
            type = mimeType;
            Robolectric.setupContentProvider(PickedDocument.class, "picked");
            return Uri.parse("content://picked/" + picked.getName());
        }

        @Override public String getType(Uri uri) { return type; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void backupThenRestoreAddsAProjectWithTheSameFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long id = ProjectManager.getInstanceForContext(app).createProject("Song", 0);
        byte[] data = {1, 2, 3, 4, 5};
        int trackId = ProjectStore.getInstance(app).insertImportedTrack(1000, id, "take1.wav", "Vocal", "");
        ContentValues take = new ContentValues();
        take.put("take_name", "Take 1");
        take.put("project_id", id);
        take.put("track_id", trackId);
        take.put("region_id", 0);
        take.put("order_no", 0);
        take.put("take_file", "take1.wav");
        take.put("take_time", 1000);
        take.put("start_time", 0);
        take.put("trimming_front", 0);
        take.put("trimming_back", 0);
        take.put("take_volume", 1.0f);
        take.put("create_time", System.currentTimeMillis());
        take.put("mute_state", 0);
        app.getContentResolver().insert(MusicProContract.TakeColumns.contentUri, take);
        Files.write(MusicLibraryUtil.getTrackFile("take1.wav", id).toPath(), data);
        TransferViewModel model = ViewModelFactory.getInstance(app).create(TransferViewModel.class);

        Done backup = new Done();
        model.exportTracks(Collections.singletonList((int) id), backup);
        backup.await();
        File zip = new File(ZipTransfer.getZipOutputPath());
        assertTrue(zip.length() > 0);

        // the restore runs from the project list screen (tutorial project already made);
        // the device has room for the restored files
        PreferenceStore.putString("TutorialProjectCreated", "created");
        Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        int before = ProjectStore.getInstance(app).getAllProjects().size();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        Done restore = new Done();
        model.importFile(PickedDocument.pick(zip, "application/zip"), restore);
        restore.await();

        ProjectStore store = ProjectStore.getInstance(app);
        assertEquals(before + 1, store.getAllProjects().size());
        long restoredId = 0;
        for (jp.co.draratro.mc.musicpro.data.Scene scene : store.getAllProjects()) {
            restoredId = Math.max(restoredId, scene.getSceneId());
        }
        File restoredTake = MusicLibraryUtil.getTrackFile("take1.wav", restoredId);
        assertArrayEquals(data, Files.readAllBytes(restoredTake.toPath()));
    }

    @Test
    public void restoringAFileThatIsNotAZipFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File notZip = new File(app.getCacheDir(), "backup.txt");
        Files.write(notZip.toPath(), "not a zip".getBytes());
        TransferViewModel model = ViewModelFactory.getInstance(app).create(TransferViewModel.class);
        Done restore = new Done();
        model.importFile(PickedDocument.pick(notZip, "text/plain"), restore);
        long end = System.currentTimeMillis() + 20000;
        while (!restore.latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(restore.failed);
    }
}
