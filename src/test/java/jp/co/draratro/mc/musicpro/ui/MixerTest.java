package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.SeekBar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.host.DeviceAudioTrackShadow;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;

/**
 * The mix as heard: play on the record screen writes the takes to the AudioTrack; the
 * mixer's controls (volume, mute, effects) change what is written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudioTrackShadow.class)
public class MixerTest {
    private final List<Float> written = java.util.Collections.synchronizedList(new ArrayList<>());
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        java.nio.FloatBuffer floats = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        while (floats.hasRemaining()) written.add(floats.get());
    };

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Presses play on the record screen and returns what reaches the AudioTrack until playback ends. */
    private float[] play(AudioActivity activity) {
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        waitFor(() -> !activity.getPlaybackController().isPlaying() && rec.binding.playButton.isEnabled());
        written.clear();
        rec.binding.playButton.performClick();
        idle();
        waitFor(() -> !activity.getPlaybackController().isPlaying()); // the end of the song stops it
        float[] out = new float[written.size()];
        for (int i = 0; i < out.length; i++) out[i] = written.get(i);
        return out;
    }

    /** Two takes (square waves of levels 0.1 and 0.2) on two vocal tracks. */
    private Project[] twoTakes(AudioActivity activity) throws Exception {
        Project one = recordTake(activity, 0.1f);
        Project two = recordTake(activity, 0.2f);
        ShadowAudioTrack.addAudioDataListener(listener);
        return new Project[]{one, two};
    }

    /** Non-orchestra tracks are mixed at 5.0 (TrackPlayItem), each by its volume. */
    private static void assertMix(float expected, float[] out) {
        assertTrue(out.length > 48000);
        for (int i = 0; i < 48000; i += 997) assertEquals("sample " + i, 5f * expected, Math.abs(out[i]), 1e-3f);
    }

    @Test
    public void playWritesBothTakes() throws Exception {
        AudioActivity activity = openAudioActivity("play");
        twoTakes(activity);
        assertMix(0.1f + 0.2f, play(activity));
    }

    /** A part (binding, volumeView) of the record screen's row now bound to a track. */
    private static <T> T row(AudioActivity activity, Project track, String part) {
        Object lanes = org.robolectric.util.ReflectionHelpers.getField(screen(activity, RecordingFragment.class), "trackVolumeAdapter");
        java.util.Map<Integer, androidx.recyclerview.widget.RecyclerView.ViewHolder> holders =
                org.robolectric.util.ReflectionHelpers.getField(lanes, "holders");
        for (androidx.recyclerview.widget.RecyclerView.ViewHolder holder : holders.values()) {
            if (Integer.valueOf(track.getIndex()).equals(holder.itemView.getTag())) {
                return org.robolectric.util.ReflectionHelpers.getField(holder, part);
            }
        }
        throw new AssertionError("no row for " + track.getName());
    }

    @Test
    public void muteSilencesItsTrack() throws Exception {
        AudioActivity activity = openAudioActivity("mute");
        Project[] takes = twoTakes(activity);
        jp.co.draratro.mc.musicpro.databinding.WaveformBinding lane = row(activity, takes[1], "binding");
        lane.primaryToggleButton.performClick();
        assertMix(0.1f, play(activity));
    }

    @Test
    public void volumeStepsScaleTheTrackAtOnce() throws Exception {
        AudioActivity activity = openAudioActivity("volume");
        Project[] takes = twoTakes(activity);
        View decrease = ((View) row(activity, takes[1], "volumeView")).findViewById(R.id.volume_decrease_button);
        int steps = DecibelConverter.UNITY_LEVEL.getWeight() - DecibelConverter.HALF_POWER_LEVEL.getWeight();
        for (int i = 0; i < steps; i++) decrease.performClick();
        assertMix(0.1f + 0.2f * DecibelConverter.HALF_POWER_LEVEL.getText(), play(activity));
    }

    @Test
    public void volumeStepReachesTheStoredTrack() {
        AudioActivity activity = openAudioActivity("mix");
        Project track = addTrack(activity, TrackType2.TRACK_TYPE_GUITAR);
        activity.showRecordPage();       // the screen last shown is remembered across tests
        idle();
        View root = screen(activity, RecordingFragment.class).requireView();
        SeekBar bar = root.findViewById(R.id.volume_seek_bar);
        int level = bar.getProgress();
        root.findViewById(R.id.volume_increase_button).performClick();
        assertEquals(level + 1, bar.getProgress());

        ProjectStore store = ProjectStore.getInstance(activity);
        waitFor(() -> store.getTrackById(track.getId()).getTrackVolume() == level + 1);
        assertEquals(level + 1, store.getTrackById(track.getId()).getTrackVolume());
    }
}
