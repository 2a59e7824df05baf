/*
 * Records a take on a fresh project through the audio screen, copies the project under a unique
 * name, then deletes the source. It then reads the store directly to check the copy's tracks and
 * takes. The copy must still hold one track with one take that carries the copy's id and the
 * recorded take's length.
 */
package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;

/** A project with a recorded take is duplicated as the list's DuplicateTask does; the copy keeps its take once the source is deleted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = jp.co.draratro.mc.musicpro.host.DeviceAudioTrackShadow.class)
public class ProjectDuplicateTest {
    @After
    public void tearDown() {
        // ShadowAudioRecord keeps its mic source statically, so clearing it here keeps a source
        // set during this test out of the next one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void copiedTakeBelongsToTheCopy() throws Exception {
        AudioActivity activity = openAudioActivity("source");
        // The first take of the track recordTake returns is kept so its length can be compared
        // with the copy's after the source is gone.
        Take take = recordTake(activity).getTakes().get(0);
        ProjectManager manager = ProjectManager.getInstance();
        long sourceId = manager.getProjectId();
        // Gives the data directory 1,000,000 blocks with 500,000 free and available, so the copy
        // finds room on the device.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // getSceneId on the returned copy is the id the store queries below use for the copy.
        long copyId = manager.copyProject(sourceId, manager.makeUniqueProjectName("source")).getSceneId();

        // With the source deleted before the reads, the rows found below can only belong to the
        // copy.
        manager.deleteProject(sourceId, ProjectManager.FLAG_ON);
        ProjectStore store = ProjectStore.getInstance(RuntimeEnvironment.getApplication());
        List<Project> tracks = store.getTracksByProject(copyId);
        assertEquals(1, tracks.size());
        List<Take> copied = store.getTakesByTrack(tracks.get(0).getId());
        assertEquals(1, copied.size());
        // The copied take must point at the copy's id, not at sourceId.
        assertEquals(copyId, copied.get(0).getProjectId());
        assertEquals(take.getLength(), copied.get(0).getLength());
    }
}
