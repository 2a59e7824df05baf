package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;

/** Select a track, record, stop: the take lands in the track's lane as a WAV file; then it is deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecordingScreenTest {
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedTakeShowsInItsLaneAndIsDeleted() throws Exception {
        AudioActivity activity = openAudioActivity("rec");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        Project track = recordTake(activity);
        assertEquals(1, track.getTakes().size());             // the take is in the track's lane
        File take = new File(track.getTakes().get(0).getFilePath());
        assertTrue(take.getName().endsWith(".wav"));

        waitFor(() -> rec.binding.deleteTakeButton.isEnabled());
        assertTrue(rec.binding.deleteTakeButton.isEnabled());
        rec.binding.deleteTakeButton.performClick();         // delete the take after its confirm dialog
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        waitFor(() -> activity.getTrackList().get(0).getTakes().isEmpty());
        assertEquals(0, activity.getTrackList().get(0).getTakes().size());
    }

    @Test
    public void menuOpensTheInputSourceSettingAndBackClosesIt() {
        AudioActivity activity = openAudioActivity("menu");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        rec.binding.menuButton.performClick();
        idle();
        activity.findViewById(R.id.menu_input_source).performClick();
        idle();
        // The mic setting dialog opens (the recording screen's hint pager may be open beside it).
        boolean shown = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.view.View content = dialog.findViewById(android.R.id.content);
            android.widget.TextView title = content == null ? null : content.findViewById(R.id.title);
            shown |= dialog.isShowing() && title != null
                    && activity.getString(R.string.mic_setting_title).equals(title.getText().toString());
        }
        assertTrue(shown);

        // Back closes the menu and stays on the recording screen.
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.menuRoot));
        assertSame(rec, screen(activity, RecordingFragment.class));
    }

    /**
     * Back from the edit screen, the recreated track list shows less than the selected track's row:
     * recording scrolls to it, and the recording wave is laid out under it.
     */
    @Test
    public void recordingAgainAfterTheEditScreenLaysOutItsWave() throws Exception {
        AudioActivity activity = openAudioActivity("again");
        recordTake(activity);
        recordTake(activity);                                   // the second track stays selected
        activity.showEditPage();
        idle();
        rotate("+land").showRecordPage();
        idle();
        AudioActivity back = rotate("port");
        RecordingFragment rec = screen(back, RecordingFragment.class);
        assertNotEquals(android.view.View.VISIBLE, rec.binding.waveSurfaceView.getVisibility());
        rec.binding.recordButton.performClick();
        waitFor(() -> rec.binding.waveSurfaceView.getVisibility() == android.view.View.VISIBLE);
        assertTrue(rec.isRecording());
        assertEquals(android.view.View.VISIBLE, rec.binding.waveSurfaceView.getVisibility());
    }
}
