package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.setting.TrackType2;

/** Select a track, record, stop: the take lands in the track's lane; then it is deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecordingScreenTest {
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedTakeShowsInItsLaneAndIsDeleted() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = i % 2 == 0 ? 0.25f : -0.25f;
                return size;
            }
        });
        // The record button checks the free internal space first (MusicLibraryUtil.checkInternalStorageDefault).
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        AudioActivity activity = openAudioActivity("rec");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        addTrack(activity, TrackType2.TRACK_TYPE_VOCAL);      // a new track is the selected one
        idle();
        rec.binding.recordButton.performClick();
        idle();
        assertTrue(rec.isRecording());
        Object recorder = ReflectionHelpers.getField(rec, "recorder");
        waitFor(() -> ReflectionHelpers.getField(recorder, "waveFileEncoder") != null);
        AudioRecord record = ReflectionHelpers.getField(recorder, "audioRecord");
        for (int i = 0; i < 100; i++) deliverPeriod(record);   // one second of the device's 10 ms periods
        rec.binding.recordStopButton.performClick();
        idle();
        assertFalse(rec.isRecording());

        Project track = activity.getTrackList().get(0);
        waitFor(() -> track.getTakes().size() == 1);
        assertEquals(1, track.getTakes().size());             // the take is in the track's lane
        assertTrue(new java.io.File(track.getTakes().get(0).getFilePath()).getName().endsWith(".wav"));

        waitFor(() -> rec.binding.deleteTakeButton.isEnabled());
        rec.binding.deleteTakeButton.performClick();         // delete the take after its confirm dialog
        idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(jp.co.draratro.mc.musicpro.R.id.ok_button).performClick();
        waitFor(() -> activity.getTrackList().get(0).getTakes().isEmpty());
        assertEquals(0, activity.getTrackList().get(0).getTakes().size());
    }

    /** The device's periodic "new position" callback, as the native recorder posts it. */
    private static void deliverPeriod(AudioRecord record) throws Exception {
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(record), 3, 0, 0, null);
        idle();
    }
}
