/*
 * Resets the app's static singletons before each test, then checks two kinds of storage. The
 * metronome test registers RecordingProvider and creates a project through ProjectManager. It then
 * reads the project's metronome through ProjectStore before and after three setters. The
 * preference test writes mic settings through one PreferenceStore and reads them through another,
 * while SettingsPreferences is read back through its shared instance.
 */
package jp.co.draratro.mc.musicpro.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.provider.RecordingProvider;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;

/**
 * Recording settings: the project's metronome (tempo, count-in, on/off) is stored in its
 * metronome row, the app-wide choices in preferences; both read back from storage.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingSettingsTest {

    /** Robolectric makes a new application per test; the app's singletons must not keep the last one's. */
    @Before
    public void freshSingletons() {
        // ProjectStore, ProjectManager and ContentPreferences keep their object in a static field
        // named instance. Clearing it drops the object built for an earlier test's application.
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // SettingsPreferences names its field INSTANCE, so it is cleared on its own.
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
    }


    @Test
    public void metronomeAndCountInReadBackFromTheProject() {
        // The provider is registered first, because projects are created and read through the
        // contract's content URIs.
        Robolectric.setupContentProvider(RecordingProvider.class, MusicProContract.authority);
        ProjectStore store = ProjectStore.getInstance(RuntimeEnvironment.getApplication());
        // ProjectManager.getInstance takes no context; ProjectStore was already created with the
        // application on the line before.
        long id = ProjectManager.getInstance().createProject("Metronome", 0);

        TempoSettings fresh = store.getMetronome(id);
        // A new project starts with count-in off.
        assertEquals(CountInMeasure.OFF.getValue(), fresh.getBeatsPerMeasure());

        store.setMetronomeCountIn(id, CountInMeasure.MEASURE2.getValue());
        store.setMetronomeBpm(id, 96.0, 1);
        store.setMetronomeState(id, OnOffOption2.ON.getDisplayText());

        TempoSettings stored = store.getMetronome(id);
        // MEASURE2 reads back as 2 beats per measure. The text given to setMetronomeState comes
        // back as both the title and the count-in mode.
        assertEquals(2, stored.getBeatsPerMeasure());
        assertEquals(96.0, stored.getBpm(), 0.0);
        assertEquals(OnOffOption2.ON.getDisplayText(), stored.getTitle());
        assertEquals(OnOffOption2.ON.getDisplayText(), stored.getCountInMode());
    }

    @Test
    public void preferencesReadBackThroughNewInstances() {
        Context context = RuntimeEnvironment.getApplication();
        new PreferenceStore(context).setMicSettings(2);
        SettingsPreferences.getInstance(context).setShowRecording(false);

        // A second PreferenceStore reads the value, so it must come from stored preferences, not
        // from the object that wrote it.
        assertEquals(2, new PreferenceStore(context).getMicSettings());
        assertFalse(SettingsPreferences.getInstance(context).isShowRecording());
        // a key never written reads its default: export to internal storage
        assertEquals(2000, new PreferenceStore(context).getExportSavePosition());
    }
}
