package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        metronome.onBpmEntered("96", 2);                      // the tempo typed in the popup
        TimeSignature threeFour = TimeSignature.getBeatOptions()[2];
        metronome.onTimeSignatureChanged(threeFour);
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

    /** The popup's first switch turns the metronome on, its second the accent; the popup is laid out wide enough for them. */
    @Test
    public void accentSwitchKeepsTheMetronomeOn() throws Exception {
        AudioActivity activity = openAudioActivity("accent");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        java.lang.reflect.Field f = RecordingFragment.class.getDeclaredField("recordController");
        f.setAccessible(true);
        MetronomeController metronome = (MetronomeController) f.get(rec);
        metronome.createBpmPopup();
        android.view.View popup = metronome.bpmPopup.getContentView();
        ((android.widget.CompoundButton) popup.findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.layout_g6)).setChecked(true);
        idle();
        ((android.widget.CompoundButton) popup.findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.layout_a)).setChecked(true);
        idle();
        TempoSettings settings = ProjectManager.getInstance().getProjectSettings();
        assertEquals(jp.co.draratro.mc.musicpro.setting.OnOffOption2.ON.getDisplayText(), settings.getTitle());   // still on
        assertEquals(jp.co.draratro.mc.musicpro.setting.OnOffSetting.ON.getDisplayText(), settings.getLabel());  // accent on
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(metronome.bpmPopup.getWidth() > 200 * density);
    }

    /** Metronome on, a tap on the tempo checkbox at its place starts the metronome as its popup opens. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tempoCheckboxStartsTheMetronome() throws Exception {
        AudioActivity activity = openAudioActivity("tempo");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        MetronomeController metronome = org.robolectric.util.ReflectionHelpers.getField(rec, "recordController");
        tapOnScreen(rec.binding.trackNameButton);                    // off: the tempo button opens the popup
        metronome.bpmPopup.getContentView().findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.layout_g6).performClick();
        metronome.bpmPopup.dismiss();                                // metronome on, popup closed
        idle();
        assertFalse(metronome.isRunning());
        tapOnScreen(rec.binding.armCheckBox);
        assertTrue(metronome.bpmPopup.isShowing());
        assertTrue(metronome.isRunning());
    }
}
