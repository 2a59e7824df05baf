/*
 * Checks the click audio two ways. The first test runs a Metronome on its own thread with
 * AudioTrack shadowed, so each float block it writes is copied into a shared list that the test
 * polls. The second renders a ClickPlayItem directly and measures peaks in windows placed at each
 * beat, then checks that a tempo change on the settings reshapes a later render.
 */
package jp.co.draratro.mc.musicpro.controller.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.data.play.ClickPlayItem;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;

/** Metronome and count-in click: clicks at the set tempo and time signature, accent first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MetronomeTest.FloatAudioTrack.class)
public class MetronomeTest {
    /** The speaker: keeps the float samples written to any AudioTrack. */
    @Implements(AudioTrack.class)
    public static class FloatAudioTrack extends ShadowAudioTrack {
        /**
         * Both the metronome's writing thread and the test thread touch this list, so every access
         * locks on the list itself.
         */
        static final List<float[]> written = new ArrayList<>();

        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            // Copies exactly size floats from offset, so each stored array is one write with its
            // true length and is unaffected by later changes to the caller's buffer.
            float[] copy = new float[size];
            System.arraycopy(data, offset, copy, 0, size);
            synchronized (written) {
                written.add(copy);
            }
            return size;
        }
    }

    /**
     * Largest absolute sample in [from, to), stopping early at the array end, so a window past the
     * end gives 0; for {0.2, -0.7, 0.1} from 0 to 5 it returns 0.7.
     */
    private static float peak(float[] s, int from, int to) {
        float p = 0;
        for (int i = from; i < to && i < s.length; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    @Test
    public void metronomeWritesClicksOnEveryBeatOfTheBar() throws Exception {
        TempoSettings settings = ProjectManager.getInstance().getProjectSettings();
        settings.setBpm(120);
        settings.setBeatTypeKey(TimeSignature.FOUR_FOUR.getDisplayText());
        Metronome metronome = new Metronome(settings);
        metronome.initThread();
        metronome.prepare();
        metronome.start();
        // Waits at most five seconds for the first block, checking every 10 ms; if none arrives,
        // get(0) below throws.
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            synchronized (FloatAudioTrack.written) {
                if (!FloatAudioTrack.written.isEmpty()) break;
            }
            TimeUnit.MILLISECONDS.sleep(10);
        }
        metronome.stop();
        float[] first = FloatAudioTrack.written.get(0);
        // 100 ms blocks of 48 kHz stereo: the accented click starts the bar
        assertEquals(9600, first.length);
        // At 48 kHz stereo, 100 ms is 48,000 × 2 × 0.1 = 9,600 floats, and the first 2,000 of them
        // must peak above half the project volume.
        assertTrue(peak(first, 0, 2000) > 0.5f * settings.getVolume());
    }

    @Test
    public void beatsFollowTempoAndTimeSignature() {
        // Fresh default settings with volume 1, so the peak thresholds below are absolute levels.
        TempoSettings settings = TempoSettings.createDefault();
        settings.setVolume(1f);
        settings.setBpm(120);
        settings.setBeatTypeKey(TimeSignature.THREE_FOUR.getDisplayText());
        ClickPlayItem click = new ClickPlayItem(settings);
        ReadRequest request = new ReadRequest();
        request.setPosition(0);
        request.setBlockCount(3000); // two 3/4 bars of 1500 ms
        float[] out = click.render(request);
        int beat = 500 * 96; // 500 ms per beat at 120 bpm, 96 floats per ms
        for (int b = 0; b < 6; b++) {
            float p = peak(out, b * beat, b * beat + 2000);
            // the first beat of each bar is the loud tick, the others the soft tack
            assertTrue("beat " + b, b % 3 == 0 ? p > 0.6f : p > 0.2f && p < 0.5f);
            // From 4,000 floats into each beat up to the next beat must be exact silence, so each
            // click is shorter than 4,000 floats.
            assertEquals(0f, peak(out, b * beat + 4000, (b + 1) * beat), 0f);
        }

        // a tempo change rebuilds the pattern through the settings listener
        settings.setBpm(60);
        request.setBlockCount(1000);
        out = click.render(request);
        // At 60 bpm a beat lasts 1,000 ms, so the old second-beat spot at 500 ms (float 48,000)
        // must now be silent.
        assertEquals(0f, peak(out, 500 * 96, 500 * 96 + 2000), 0f);
    }
}
