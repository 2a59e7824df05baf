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
@Config(shadows = DeviceAudioTrackShadow.class, qualifiers = "w360dp-h640dp")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // texts measured as on a device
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
        return play(activity, false);
    }

    /** As play; if late, the player's reader is held up for 400 ms of playback (the track runs dry) once it is under way. */
    private float[] play(AudioActivity activity, boolean late) {
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        waitFor(() -> !activity.getPlaybackController().isPlaying() && rec.binding.playButton.isEnabled());
        written.clear();
        rec.binding.playButton.performClick();
        idle();
        if (late) {
            waitFor(() -> activity.getPlaybackController().getCurrentPosition() > 100);
            synchronized (activity.getPlayItem()) {      // the reader renders the song under this lock
                for (int i = 0; i < 20; i++) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            }
        }
        waitFor(() -> !activity.getPlaybackController().isPlaying()); // the end of the song stops it
        float[] out = new float[written.size()];
        for (int i = 0; i < out.length; i++) out[i] = written.get(i);
        return out;
    }

    /** Two takes (square waves of levels 0.1 and 0.2) on two vocal tracks. */
    private Project[] twoTakes(AudioActivity activity) throws Exception {
        Project one = recordTake(activity, 0.1f);
        Project two = recordTake(activity, 0.2f);
        // the takes' commands run on the command thread (CommandManager), which the mixer's controls sync with
        waitForCommands();
        ShadowAudioTrack.addAudioDataListener(listener);
        return new Project[]{one, two};
    }

    /** Non-orchestra tracks are mixed at 5.0 (TrackPlayItem), each by its volume. */
    private static void assertMix(float expected, float[] out) {
        assertTrue("written " + out.length, out.length > 48000);
        for (int i = 0; i < 48000; i += 997) assertEquals("sample " + i, 5f * expected, Math.abs(out[i]), 1e-3f);
    }

    @Test
    public void playWritesBothTakes() throws Exception {
        AudioActivity activity = openAudioActivity("play");
        twoTakes(activity);
        assertMix(0.1f + 0.2f, play(activity, true));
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
        assertEquals("Track off", lane.primaryToggleButton.getText().toString());
        assertMix(0.1f, play(activity));
    }

    @Test
    public void volumeStepsScaleTheTrackAtOnce() throws Exception {
        AudioActivity activity = openAudioActivity("volume");
        Project[] takes = twoTakes(activity);
        View decrease = ((View) row(activity, takes[1], "volumeView")).findViewById(R.id.volume_decrease_button);
        int steps = DecibelConverter.UNITY_LEVEL.getIndex() - DecibelConverter.HALF_POWER_LEVEL.getIndex();
        for (int i = 0; i < steps; i++) decrease.performClick();
        assertMix(0.1f + 0.2f * DecibelConverter.HALF_POWER_LEVEL.getGain(), play(activity));
    }

    /**
     * As a user reaches it: the edit screen (landscape) with its mixer panel open, the reverb
     * switch on (the rows' effects need it), then the tab.
     */
    private static AudioEditFragment mixerTab(AudioActivity activity, int tab) {
        tapOnScreen(screen(activity, RecordingFragment.class).binding.audioEditorButton);
        AudioActivity edited = rotate("+land");
        waitFor(() -> edited.getTrackList().size() == 2);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        tapOnScreen(edit.binding.waveformLayout.getVolumeButton());
        tapOnScreen(edit.requireView().findViewById(R.id.VOLUME_TAB_REVERB_VIEW_ID));
        tapOnScreen(edit.requireView().findViewById(R.id.AUDIO_REVERB_BUTTON_ID));
        tapOnScreen(edit.requireView().findViewById(tab));
        return edit;
    }

    /** A swipe up the track list, held still before the release (no fling), until the control lies in the list's middle. */
    private static View swipedTo(View control) {
        View list = control;
        while (list.getId() != R.id.track_list) list = (View) list.getParent();
        int[] at = new int[2], controlAt = new int[2];
        list.getLocationInWindow(at);
        control.getLocationInWindow(controlAt);
        float x = at[0] + list.getWidth() * 3 / 4f, y = at[1] + list.getHeight() - 8, past = y - android.view.ViewConfiguration.get(list.getContext()).getScaledTouchSlop() - 1;
        float to = past - (controlAt[1] - at[1] - (list.getHeight() - control.getHeight()) / 2f);
        float[] ys = {y, past, to, to, to};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            list.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 500 * i, actions[i], x, ys[i], 0));
        }
        idle();
        return control;
    }

    /** A mixer row (ItemViewVolumeEdit) shown on the edit screen. */
    private static jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeEdit effectRow(View view) {
        if (view instanceof jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeEdit && view.isShown()) {
            return (jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeEdit) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeEdit found = effectRow(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses play on the edit screen; what reaches the AudioTrack until playback ends. */
    private float[] play(AudioEditFragment edit) {
        AudioActivity activity = (AudioActivity) edit.requireActivity();
        waitFor(() -> !activity.getPlaybackController().isPlaying());
        written.clear();
        tapOnScreen(edit.binding.editPlayButton);
        waitFor(() -> !activity.getPlaybackController().isPlaying());
        float[] out = new float[written.size()];
        for (int i = 0; i < out.length; i++) out[i] = written.get(i);
        return out;
    }

    /** Checks what the mixer row's track adds to the mix (the other track adds its 5 x level unchanged). */
    private static void assertRowTrack(float[] out, View row, float lower, float upper) {
        Project track = (Project) org.robolectric.util.ReflectionHelpers.getField(row, "item");
        float other = "Track_1".equals(track.getName()) ? 0.2f : 0.1f;
        assertTrue(out.length > 48000);
        for (int i = 9600; i < 48000; i += 997) {
            float heard = Math.abs(out[i]) - 5f * other;
            assertTrue("sample " + i + ": " + heard, heard > lower * (0.3f - other) && heard < upper * (0.3f - other));
        }
    }

    @Test
    public void compressorSwitchIsHeard() throws Exception {
        AudioActivity activity = openAudioActivity("comp");
        twoTakes(activity);
        AudioEditFragment edit = mixerTab(activity, R.id.VOLUME_TAB_COMPRESSOR_VIEW_ID);
        View row = effectRow(edit.requireView());
        tapOnScreen(swipedTo(row.findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.btn_switch)));   // compressor on
        assertRowTrack(play(edit), row, 0.2f, 4.5f);          // below its 5 x level: compressed
    }

    @Test
    public void equalizerPresetIsHeard() throws Exception {
        AudioActivity activity = openAudioActivity("eq");
        twoTakes(activity);
        AudioEditFragment edit = mixerTab(activity, R.id.VOLUME_TAB_EQUALIZER_VIEW_ID);
        View row = effectRow(edit.requireView());
        tapOnScreen(swipedTo(row.findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.btn_switch)));   // equalizer on
        tapOnScreen(row.findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.tv_compressor)); // its presets
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView presets = popup.getContentView().findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.studio_preset_listview);
        for (int i = 0; i < presets.getChildCount(); i++) assertEquals(1, ((android.widget.TextView) presets.getChildAt(i)).getLineCount());   // each reads on one line
        tapOnScreen(presets.getChildAt(jp.co.draratro.mc.musicpro.setting.EqualizerPresets.EqualizerPreset.VOCAL_BRIGHT_2.ordinal()));
        waitFor(() -> !popup.isShowing());                    // the list clicks its item once the press has shown
        // the takes alternate at every sample (the highest frequency): the preset's +8 dB high shelf lifts them
        assertRowTrack(play(edit), row, 5f * 2f, 5f * 3f);
    }

    @Test
    public void reverbSendIsHeard() throws Exception {
        AudioActivity activity = openAudioActivity("reverb");
        twoTakes(activity);
        AudioEditFragment edit = mixerTab(activity, R.id.VOLUME_TAB_REVERB_VIEW_ID);
        View row = effectRow(edit.requireView());
        // the row's own reverb switch is on for a new track
        assertTrue(((android.widget.CompoundButton) row.findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.btn_start_stop2)).isChecked());
        View more = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(row, "controller"), "increaseButton");
        swipedTo(more);
        for (int i = 0; i < 50; i++) tapOnScreen(more);    // send 50 %
        float[] wet = play(edit);
        // without the send every sample is 5 x (0.1 + 0.2); the reverb's response adds to it
        assertTrue(wet.length > 48000);
        double added = 0;
        for (int i = 0; i < 48000; i++) added += Math.abs(Math.abs(wet[i]) - 1.5f);
        assertTrue("reverb " + added / 48000, added / 48000 > 0.01);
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
