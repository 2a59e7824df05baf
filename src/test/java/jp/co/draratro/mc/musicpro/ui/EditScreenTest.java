package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.Project;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * On the edit screen a recorded region is tapped and cut through its popup, then the cut is
 * undone and redone with the screen's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void cutRegionIsUndoneAndRedone() throws Exception {
        AudioActivity activity = openAudioActivity("edit");
        recordTake(activity);
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");                 // the edit screen asks for landscape
        waitFor(() -> edited.getTrackList().size() == 1 && edited.getTrackList().get(0).getGroups().size() == 1);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        Project track = edited.getTrackList().get(0);
        assertEquals(1, track.getGroups().size());

        View region = edit.requireView().findViewById(R.id.region_wave);
        tap(region);                                            // selects the region, shows its menu
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.MENU_BUTTON_ID).performClick();
        popup.getContentView().findViewById(R.id.CUT_BUTTON_ID).performClick();
        assertEquals(0, groupsAfterCommands(track, 0));

        edit.binding.secondTransImageButton.performClick();   // undo
        assertEquals(1, groupsAfterCommands(track, 1));
        edit.binding.transImageButton.performClick();         // redo
        assertEquals(0, groupsAfterCommands(track, 0));
        assertTrue(CommandManager.canUndo());
    }

    /** The top bar's high-quality and menu buttons show; hide-tracks mode (menu, dialog OK) shows its own bar over the footer. */
    @Test
    public void toolbarButtonsShowAndHideModeShowsItsBar() {
        AudioActivity activity = openAudioActivity("bars");
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        idle();
        assertTrue(edit.binding.highQualityButton.isShown());
        assertTrue(edit.binding.rightImageButton.isShown());
        assertEquals(View.GONE, edit.binding.toolbarLayout.getVisibility());

        edit.binding.rightImageButton.performClick();                         // the menu
        edit.binding.alignLayout.findViewById(R.id.menuAudioEditItem).performClick();
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.ok_button).performClick();
        idle();
        assertTrue(edit.isMoveMode());
        assertEquals(View.VISIBLE, edit.binding.toolbarLayout.getVisibility());
        assertTrue(edit.binding.hideCancelButton.isShown());
        assertEquals(View.INVISIBLE, edit.binding.footerLayout.getVisibility());
        edit.binding.hideCancelButton.performClick();
        idle();
        assertEquals(View.GONE, edit.binding.toolbarLayout.getVisibility());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Commands run on CommandManager's single worker: waits until the queued ones are done. */
    private static int groupsAfterCommands(Project track, int expected) {
        CountDownLatch done = new CountDownLatch(1);
        CommandManager.submit(done::countDown);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        waitFor(() -> track.getGroups().size() == expected);
        return track.getGroups().size();
    }
}
