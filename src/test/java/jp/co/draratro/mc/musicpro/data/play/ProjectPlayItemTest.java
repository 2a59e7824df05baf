/*
 * Builds one- or two-track scenes in memory, each track backed by a float WAV take written where
 * MusicLibraryUtil.getTrackFile puts it, and renders a 32-block request through a ProjectPlayItem
 * to check the mixed samples. track() writes the take file and wires a Project, Take, TakeGroup
 * and Segment together, and render() hands the scene to a new item. The billing status is
 * requested before each test. The equalizer test releases the shared EqualizerManager in a finally
 * block.
 */
package jp.co.draratro.mc.musicpro.data.play;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerManager;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerUsage;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioChunkCache;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.EqualizerPresets;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;

/** Playing the project's mix: each track's take, its volume, and mute, in the rendered samples. */
@RunWith(RobolectricTestRunner.class)
public class ProjectPlayItemTest {
    /**
     * Passed as the kind both to getTrackFile when writing a take and to each Project, Take and
     * TakeGroup built here, so the two agree.
     */
    private static final int KIND = 1;

    /** The project list screen asks for the billing status before anything plays (ProjectManagerActivity.onCreate). */
    @Before
    public void billingStatusKnown() {
        BillingStatusManager.requestPaymentStatus(true);
    }

    /** A one-second mono float WAV take holding a constant value, where the take expects it. */
    private static void writeTake(String name, float value) throws Exception {
        File file = MusicLibraryUtil.getTrackFile(name, KIND);
        file.getParentFile().mkdirs();
        int n = 48000;
        // 44 header bytes plus 48000 samples of 4 bytes make 192044 bytes; the RIFF size 36 + n*4
        // counts everything after its own 8 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + n * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Format 3 is IEEE float, with 1 channel at 48000 Hz; byte rate 192000 = 48000 × 4 and
        // block align 4 follow from one 32-bit sample per frame.
        b.put("RIFF".getBytes()).putInt(36 + n * 4).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 3).putShort((short) 1).putInt(48000).putInt(192000)
                .putShort((short) 4).putShort((short) 32).put("data".getBytes()).putInt(n * 4);
        for (int i = 0; i < n; i++) b.putFloat(value);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    private static Project track(int id, String take, int volumeIndex) throws Exception {
        // Each take holds 0.01 × id, so track 1 plays 0.01 and track 2 plays 0.02, and the mix
        // assertions can tell their shares apart.
        writeTake(take, 0.01f * id);
        Project track = new Project(id, KIND, id, TrackType2.TRACK_TYPE_VOCAL.getId(), "Track " + id, take, "",
                volumeIndex, OnOffFlag.OFF.getValue(), 1000, 0, -1, -1, "OFF", "OFF", "OFF", "OFF", "OFF",
                0, 0, 0f, 0f, 0, 0f, 0, 0, 0, 1, 0, 1, 0, 0f, 0f);
        // The take is at unity level and not muted, so only the track's volumeIndex scales what it
        // adds to the mix.
        Take t = new Take(10 + id, KIND, id, 20 + id, 0, take, take, 0, 0, 0, 0,
                DecibelConverter.UNITY_LEVEL.getIndex(), OnOffFlag.OFF.getValue(), 0L, 0, "");
        TakeGroup group = new TakeGroup(20 + id, KIND, id, 0, 1000, 0, 0, 0, take);
        // One segment from 0 to 1000 covers the take; render reads at 100, inside it.
        group.setSegments(new ArrayList<>(Collections.singletonList(new Segment(1, t.getTakeId(), 0, 0, 1000, 0L, 0))));
        group.setTakes(new ArrayList<>(Collections.singletonList(t)));
        track.setTakes(new CopyOnWriteArrayList<>(Collections.singletonList(t)));
        track.setGroups(new CopyOnWriteArrayList<>(Collections.singletonList(group)));
        return track;
    }

    private static float[] render(Scene scene) {
        // A new ProjectPlayItem and AudioChunkCache are made on each call, so each render, such as
        // the dry and wet ones below, starts from fresh instances.
        ProjectPlayItem item = new ProjectPlayItem(new AudioChunkCache());
        item.setProject(scene);
        ReadRequest request = new ReadRequest();
        request.setPosition(100);
        request.setBlockCount(32);
        return item.render(request);
    }

    private static float renderFirstSample(Scene scene) {
        return render(scene)[0];
    }

    @Test
    public void mixAddsTracksByVolumeAndLeavesMutedOnesOut() throws Exception {
        int unity = DecibelConverter.UNITY_LEVEL.getIndex(); // ValueRecord: getIndex is the index, getGain the gain
        int half = DecibelConverter.HALF_POWER_LEVEL.getIndex();
        Project one = track(1, "one.wav", unity);
        Project two = track(2, "two.wav", half);
        Scene scene = new Scene(1, "song", true);
        List<Project> tracks = new ArrayList<>(List.of(one, two));
        scene.setTracks(tracks);

        // non-orchestra tracks are mixed at 5.0, then scaled by their volume
        float both = renderFirstSample(scene);
        // Traced: 5 × (0.01 × unity gain + 0.02 × half-power gain), which is track 1 at its level
        // plus track 2 at its own.
        assertEquals(5f * (0.01f * DecibelConverter.UNITY_LEVEL.getGain()
                + 0.02f * DecibelConverter.HALF_POWER_LEVEL.getGain()), both, 1e-4f);

        // Muting track 2 drops its term, leaving 5 × 0.01 × unity gain from track 1 alone.
        two.setMuteState(OnOffFlag.ON.getValue());
        assertEquals(5f * 0.01f * DecibelConverter.UNITY_LEVEL.getGain(), renderFirstSample(scene), 1e-4f);
    }

    @Test
    public void trackEqualizerPresetIsHeardInPlayback() throws Exception {
        Project one = track(1, "eq.wav", DecibelConverter.UNITY_LEVEL.getIndex());
        Scene scene = new Scene(1, "song", true);
        scene.setTracks(new ArrayList<>(List.of(one)));
        // The dry render comes before the equalizer is set up and gives the reference level for
        // the tolerance below.
        float[] dry = render(scene);

        EqualizerManager eq = EqualizerManager.getInstance();
        eq.initialize();
        try {
            // The channel toggle and the preset are both keyed by the track id, the same id the
            // track's Project carries.
            eq.toggleChannel(EqualizerUsage.PLAYER, one.getTrackId(), true);
            eq.updateParams(one.getTrackId(), EqualizerPresets.EqualizerPreset.HIGHPASS_2.getValue());
            one.setChordCount(1); // equalizer_on
            float[] wet = render(scene);
            // the high-pass takes the constant take down to nothing by the end of the block
            int last = wet.length - 1;
            // The tolerance is a tenth of the dry last sample's size, so the wet sample must come
            // within 10% of that level around zero.
            assertEquals(0f, wet[last], Math.abs(dry[last]) * 0.1f);
        } finally {
            // EqualizerManager comes from getInstance, so releasing it here keeps this test's
            // setup out of later tests, even when an assertion above fails.
            eq.release();
        }
    }

    @Test
    public void fadeTailPastTheSegmentEndIsPlayed() throws Exception {
        Project one = track(1, "tail.wav", DecibelConverter.UNITY_LEVEL.getIndex());
        // This segment ends at 500 and replaces the 0 to 1000 segment that track() built.
        Segment segment = new Segment(1, one.getTakes().get(0).getTakeId(), 0, 0, 500, 0L, 0);
        segment.getPoint().y = 100; // the take sounds on for 100 ms after the segment end
        one.getGroups().get(0).setSegments(new ArrayList<>(Collections.singletonList(segment)));
        Scene scene = new Scene(1, "song", true);
        scene.setTracks(new ArrayList<>(List.of(one)));
        ProjectPlayItem item = new ProjectPlayItem(new AudioChunkCache());
        item.setProject(scene);
        ReadRequest request = new ReadRequest();
        request.setPosition(580); // the block 580-612 holds the tail's last 20 ms
        request.setBlockCount(32);
        // The block's first sample sits at 580, before the tail ends at 500 + 100 = 600, so it is
        // expected at full level: 5 × 0.01 × unity gain.
        assertEquals(5f * 0.01f * DecibelConverter.UNITY_LEVEL.getGain(), item.render(request)[0], 1e-4f);
    }
}
