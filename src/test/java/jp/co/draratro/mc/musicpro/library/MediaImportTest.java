package jp.co.draratro.mc.musicpro.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.model.ProjectModel;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.provider.RecordingProvider;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;

/**
 * Import: a picked audio file is copied into the project's track folder and becomes a backing
 * track with one region and one take, the rows BaseViewModel writes for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaImportTest {

    /** Robolectric makes a new application per test; the app's singletons must not keep the last one's. */
    @Before
    public void freshSingletons() {
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
    }


    @Test
    public void importedFileBecomesATrackOfTheProject() throws IOException {
        Robolectric.setupContentProvider(RecordingProvider.class, MusicProContract.authority);
        Context context = RuntimeEnvironment.getApplication();
        long projectId = ProjectManager.getInstance().createProject("Import", 0);

        byte[] audio = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E'};
        File picked = new File(context.getCacheDir(), "picked.wav");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(audio);
        }
        String[] imported = new String[1];
        MusicLibraryUtil.importUri(context, Uri.fromFile(picked), (int) projectId, false,
                (uri, name) -> imported[0] = name);
        assertNotNull(imported[0]);
        File copy = MusicLibraryUtil.getTrackFile(imported[0], projectId);
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));

        DataModels models = new DataModels();
        ProjectModel mix = models.getMixModel();
        int duration = 1500;
        int trackId = mix.insertClip(duration, projectId, imported[0], "Picked", "Artist");
        int clipId = mix.updateTrackOrder(projectId, trackId, 0, duration);
        int takeId = mix.insertRegion(duration, projectId, imported[0], 0, trackId, imported[0], clipId, 1);
        mix.updateRegionRange(takeId, clipId, 0L, duration);

        Project track = models.getStatusLiveData().newLane(trackId);
        assertEquals("Picked", track.getName());
        assertEquals(TrackType2.TRACK_TYPE_ORCHESTRA.getId(), track.getTrackType());
        assertEquals(1, track.getGroups().size());
        assertEquals(1, track.getTakes().size());
        assertEquals(imported[0], track.getTakes().get(0).getTakeFile());
        assertEquals(duration, track.getGroups().get(0).getEndTime());
    }
}
