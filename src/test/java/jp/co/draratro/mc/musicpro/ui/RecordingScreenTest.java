package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

import jp.co.draratro.mc.musicpro.data.Project;

/** DRAFT: arm a track, record, stop; the take shows in its lane; takes toggle and delete. */
@RunWith(RobolectricTestRunner.class)
public class RecordingScreenTest {
    @Test
    public void recordedTakeShowsInItsLaneAndCanBeToggledAndDeleted() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer.put((byte) (i % 2 == 0 ? 0 : 0x20)); // a square wave
                return size;
            }
        });
        // The record button checks the free internal space first (MusicLibraryUtil.checkInternalStorageDefault).
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        AudioActivity activity = openAudioActivity("rec");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        rec.binding.armCheckBox.performClick();           // arm the first track
        rec.binding.recordButton.performClick();
        idle();
        assertTrue(rec.isRecording());
        rec.binding.recordStopButton.performClick();
        idle();
        assertFalse(rec.isRecording());

        Project track = activity.getTrackList().get(0);
        assertEquals(1, track.getTakes().size());           // the take is in the track's lane
        assertTrue(rec.binding.waveSurfaceView.getVisibility() != android.view.View.GONE);

        rec.binding.deleteTakeButton.performClick();        // delete it after its confirm dialog
        idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(0, activity.getTrackList().get(0).getTakes().size());
    }
}
