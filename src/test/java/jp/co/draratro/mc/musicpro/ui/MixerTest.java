package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.setting.TrackType2;

/**
 * A track's volume stepped up on its volume row (VolumeSeekController ->
 * MixerViewModel.setGainAsync) reaches the stored track, which the mix reads.
 */
@RunWith(RobolectricTestRunner.class)
public class MixerTest {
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
