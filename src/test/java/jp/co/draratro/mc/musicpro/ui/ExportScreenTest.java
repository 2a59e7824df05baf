package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;

/**
 * Export from the edit screen through its export options. Writing the WAV itself is not
 * tested: AudioExporter.export sets up the pitch library's export instances, and that library is
 * not made (lead's decision), so these tests stop before the export starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportScreenTest {
    private static AudioEditFragment openExportMode(String name) {
        AudioActivity activity = openAudioActivity(name);
        activity.showEditPage();
        idle();
        addTrack(activity);
        AudioEditFragment edit = screen(activity, AudioEditFragment.class);
        edit.binding.transButton.performClick();             // the export button
        idle();
        return edit;
    }

    @Test
    public void exportModeChecksEveryUnmutedTrack() {
        AudioEditFragment edit = openExportMode("export");
        assertTrue(edit.isSelectionMode());
        for (Project track : ((AudioActivity) edit.requireActivity()).getTrackList()) {
            assertEquals(!track.isTempoOn(), track.isLocked());
        }
        edit.binding.cancelButton.performClick();
        idle();
        assertFalse(edit.isSelectionMode());
    }

    @Test
    public void startWithoutCheckedTrackOrWithIllegalNameDoesNotExport() {
        AudioEditFragment edit = openExportMode("export2");
        assertTrue(edit.binding.exportSettingView.isMixOutput());
        edit.binding.checkBox.setChecked(false);
        edit.binding.checkBox.performClick();                // select all -> toggles to checked
        edit.binding.checkBox.performClick();                // and back: nothing checked
        idle();
        edit.binding.saveButton.performClick();
        idle();
        assertEquals(edit.getString(R.string.MSPR_MA_02_202), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isSelectionMode());

        edit.binding.checkBox.performClick();                // everything checked again
        ((EditText) edit.binding.exportSettingView.findViewById(R.id.fileNameEdit)).setText("a/b");
        edit.binding.saveButton.performClick();
        idle();
        assertEquals(edit.getString(R.string.file_name_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isSelectionMode());
    }
}
