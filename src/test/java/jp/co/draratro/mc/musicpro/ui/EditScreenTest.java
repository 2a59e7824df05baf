package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ui.waveform.util.RegionTakeMenu;
import jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * DRAFT: on the edit screen a recorded region is cut through the region popup, then the cut is
 * undone and redone with the screen's buttons; zoom changes the scale.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {
    @Test
    public void cutRegionIsUndoneAndRedone() {
        AudioActivity activity = openAudioActivity("edit");   // at Start: a project with one take
        activity.showEditPage();
        idle();
        AudioEditFragment edit = screen(activity, AudioEditFragment.class);
        Project track = activity.getTrackList().get(0);
        int regions = track.getGroups().size();

        View anchor = edit.binding.waveformLayout.getTrackList().getChildAt(0);
        RegionTakeMenu.getInstance().showPopup(anchor, WaveformEditorBase.MenuType.MENU_REGION);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.CUT_BUTTON_ID).performClick();
        commandsDone();
        assertEquals(regions - 1, track.getGroups().size());

        edit.binding.secondTransImageButton.performClick();   // undo (CommandManager.undoAsync)
        commandsDone();
        assertEquals(regions, track.getGroups().size());
        edit.binding.transImageButton.performClick();         // redo (CommandManager.redoAsync)
        commandsDone();
        assertEquals(regions - 1, track.getGroups().size());
        assertTrue(CommandManager.canUndo());
    }

    /** Commands run on CommandManager's single worker: wait until the queued ones are done. */
    private static void commandsDone() {
        CountDownLatch done = new CountDownLatch(1);
        CommandManager.submit(done::countDown);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }
}
