package jp.co.draratro.mc.musicpro.controller.monitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager;
import jp.co.draratro.mc.musicpro.setting.Equalizer;

/** Input monitoring (the microphone looped to the speaker through the oboe engine) on and off. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private static Object engine(OboeManager oboe) throws Exception {
        Field f = OboeManager.class.getDeclaredField("engine");
        f.setAccessible(true);
        return f.get(oboe);
    }

    @Test
    public void monitoringRunsWithEffectsAndStopsOnOff() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        MonitoringController monitor = MonitoringController.getInstance(audio);
        OboeManager oboe = OboeManager.getInstance();

        oboe.initEngine();
        oboe.setEffectOn(true);
        assertTrue(monitor.isEnabled()); // a device without its own monitoring always reports on
        monitor.setVolume(MonitoringController.MAX_LEVEL);
        monitor.setEqPreset(Equalizer.values()[1]);
        oboe.updateReverb(2);
        assertNotNull(engine(oboe));

        oboe.setEffectOn(false);
        assertNull(engine(oboe));
        oboe.setEqualizer(3); // without an engine nothing is sent
        oboe.initEngine();    // the next start builds a fresh engine
        assertNotNull(engine(oboe));
        oboe.setEffectOn(false);
    }
}
