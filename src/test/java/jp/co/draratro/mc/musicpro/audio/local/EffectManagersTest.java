/*
 * Drives the equalizer, compressor and reverb singletons over interleaved stereo float blocks held
 * in direct little-endian buffers, and checks the shape of each effect's output. setUp releases
 * and then initializes all three managers, so each test starts from fresh state. Tests build input
 * with block, read output with read and measure it with peak, usually from a later index so that
 * early transient samples are skipped.
 */
package jp.co.draratro.mc.musicpro.audio.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.audio.local.comp.CompUsage;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerManager;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerUsage;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbConvert;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;

/** Track effects (EQ preset, compressor, reverb) over stereo float blocks, as the effect classes pass them. */
@RunWith(RobolectricTestRunner.class)
public class EffectManagersTest {
    /**
     * 9600 frames is 0.2 s at the 48 kHz the sine uses; each block holds twice as many floats,
     * left and right interleaved.
     */
    private static final int FRAMES = 9600;

    /** One process per test: the slots MusicProApp made for earlier tests' applications are let go first. */
    @Before
    public void setUp() {
        // Releasing first frees the slots an earlier test's application left behind before
        // everything is initialized again.
        tearDown();
        EqualizerManager.getInstance().initialize();
        CompManager.getInstance().initialize();
        ReverbManager.getInstance().init();
    }

    @After
    public void tearDown() {
        EqualizerManager.getInstance().release();
        CompManager.getInstance().release();
        ReverbManager.getInstance().release();
    }

    /**
     * Allocates 4 bytes per float, so 19200 floats take 76800 bytes. Writing goes through a float
     * view, so the byte buffer's position stays 0 and the whole block is handed to the effect.
     */
    private static ByteBuffer block(float[] samples) {
        ByteBuffer b = ByteBuffer.allocateDirect(samples.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.asFloatBuffer().put(samples);
        return b;
    }

    /**
     * Reads capacity / 4 floats from the start through a fresh view, whatever the buffer's
     * position.
     */
    private static float[] read(ByteBuffer b) {
        float[] out = new float[b.capacity() / 4];
        b.asFloatBuffer().get(out);
        return out;
    }

    /**
     * Builds a 440 Hz sine at 48 kHz with the same value on both channels of each frame.
     */
    private static float[] sine(float amp) {
        float[] s = new float[FRAMES * 2];
        for (int i = 0; i < FRAMES; i++) {
            s[2 * i] = s[2 * i + 1] = amp * (float) Math.sin(2 * Math.PI * 440 * i / 48000.0);
        }
        return s;
    }

    /**
     * Returns the largest absolute sample from index from onward. Passing FRAMES starts at frame
     * 4800, which skips the first 0.1 s.
     */
    private static float peak(float[] s, int from) {
        float p = 0;
        for (int i = from; i < s.length; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    @Test
    public void equalizerPresetFiltersOnlyItsTrackChannel() {
        EqualizerManager eq = EqualizerManager.getInstance();
        // Enables channel 7 for player use with preset 2, a high-pass. A constant 0.5 should then
        // decay to near zero, so only the last 200 floats (100 frames) are checked, after the
        // filter has settled.
        eq.toggleChannel(EqualizerUsage.PLAYER, 7, true);
        eq.updateParams(7, 2); // HIGHPASS_2
        float[] dc = new float[FRAMES * 2];
        java.util.Arrays.fill(dc, 0.5f);
        ByteBuffer out = ByteBuffer.allocateDirect(dc.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        eq.processPlayer(7, block(dc), out);
        assertTrue(peak(read(out), dc.length - 200) < 0.01f);

        // A channel that was toggled off is not processed at all, and the output stays as it was.
        eq.toggleChannel(EqualizerUsage.PLAYER, 7, false);
        ByteBuffer untouched = ByteBuffer.allocateDirect(dc.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        eq.processPlayer(7, block(dc), untouched);
        assertEquals(0f, peak(read(untouched), 0), 0f);
        assertEquals(java.util.Collections.emptyList(), eq.collectChannels());
    }

    @Test
    public void compressorReducesLoudMoreThanQuiet() {
        CompManager comp = CompManager.getInstance();
        comp.toggleChannel(CompUsage.EXPORT, 3, true);
        comp.updateParams(3, 4, 0f, 0f); // VOCAL_DEEP
        ByteBuffer loudOut = ByteBuffer.allocateDirect(FRAMES * 8).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer quietOut = ByteBuffer.allocateDirect(FRAMES * 8).order(ByteOrder.LITTLE_ENDIAN);
        // The loud (0.9) and quiet (0.02) sines pass through the same channel, and clearBuffers
        // between the runs keeps the loud run's state out of the quiet one. Each gain is the
        // second-half peak divided by the input amplitude, and the loud gain must be under half
        // the quiet gain.
        comp.processExport(3, block(sine(0.9f)), loudOut);
        comp.clearBuffers(CompUsage.EXPORT);
        comp.processExport(3, block(sine(0.02f)), quietOut);
        float loudGain = peak(read(loudOut), FRAMES) / 0.9f;
        float quietGain = peak(read(quietOut), FRAMES) / 0.02f;
        assertTrue(loudGain + " vs " + quietGain, loudGain < quietGain * 0.5f);
    }

    @Test
    public void reverbLeavesALongerTailForTheLongType() {
        ReverbManager reverb = ReverbManager.getInstance();
        // A unit impulse on both channels at frame 0; its tail is the peak from frame 4800 on, 0.1
        // s later.
        float[] impulse = new float[FRAMES * 2];
        impulse[0] = impulse[1] = 1f;
        float[] tails = new float[2];
        int[] types = {ReverbConvert.TYPE_1, ReverbConvert.TYPE_3};
        for (int t = 0; t < 2; t++) {
            reverb.updatePlayerParams(types[t]);
            // Clearing before each type keeps the first type's tail out of the second run.
            reverb.requestClear();
            ByteBuffer out = ByteBuffer.allocateDirect(impulse.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            reverb.processPlayer(block(impulse), out);
            tails[t] = peak(read(out), FRAMES);
        }
        assertTrue(tails[0] > 0f);
        assertTrue(tails[1] > tails[0]);
        // The export and player modes must use distinct handles.
        assertTrue(reverb.getHandle(ReverbMode.EXPORT) != reverb.getHandle(ReverbMode.PLAYER));
    }
}
