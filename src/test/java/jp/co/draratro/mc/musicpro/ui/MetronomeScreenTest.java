package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;

/**
 * The recording screen's metronome (RecordingFragment's MetronomeController): a tempo typed
 * in its popup and a chosen time signature are set on the project and saved with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MetronomeScreenTest {
    @Test
    public void tempoAndTimeSignatureAreSetAndSaved() throws Exception {
        AudioActivity activity = openAudioActivity("metro");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        java.lang.reflect.Field f = RecordingFragment.class.getDeclaredField("recordController");
        f.setAccessible(true);
        MetronomeController metronome = (MetronomeController) f.get(rec);
        metronome.createBpmPopup();
        metronome.onItemSelected("96", 2);                      // the tempo typed in the popup
        TimeSignature threeFour = TimeSignature.getBeatOptions()[1];
        metronome.onStateChanged(threeFour);
        idle();
        ProjectManager projects = ProjectManager.getInstance();
        TempoSettings settings = projects.getProjectSettings();
        assertEquals(96.0, settings.getBpm(), 0.001);
        assertEquals(threeFour.getDisplayText(), settings.getBeatTypeKey());
        waitFor(() -> ProjectStore.getInstance(activity).getMetronome(projects.getProjectId()).getBpm() == 96.0);
        TempoSettings saved = ProjectStore.getInstance(activity).getMetronome(projects.getProjectId());
        assertEquals(96.0, saved.getBpm(), 0.001);
        assertEquals(threeFour.getDisplayText(), saved.getBeatTypeKey());
    }
}
