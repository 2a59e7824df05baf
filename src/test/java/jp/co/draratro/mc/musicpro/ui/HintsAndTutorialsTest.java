/*
 * Drives the app's hint dialogs, the private-space hint, the note tips dialog and tutorial steps
 * under Robolectric, with the main looper paused so each action's posted work runs only when
 * idle() or idleFor is called. Each test starts from a fresh ProjectManagerActivity and the
 * fragment in its container. Hint dialogs are shown from that fragment and found again through its
 * parent and child fragment managers. The monitor-hint test also checks that a finished hint
 * leaves a non-empty preference value and is not shown a second time.
 */
package jp.co.draratro.mc.musicpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.tutorial.MarkStepController;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.tutorial.TutorialListener;
import jp.co.draratro.mc.musicpro.ui.dialog.HintPagerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Hint dialogs and tutorials run step by step and are remembered as seen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HintsAndTutorialsTest {

    private ProjectManagerActivity activity;
    /**
     * Fragment in R.id.fragmentContainer after setup; hint dialogs are shown from it and looked up
     * relative to it.
     */
    private Fragment host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        // The looper is paused, so work posted during setup only runs here, before the container
        // fragment is looked up.
        idle();
        host = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void monitorHintShowsOnceAndIsRemembered() {
        HintPagerDialog.showMonitorHint(host);
        idle();
        HintPagerDialog dialog = find();
        assertNotNull(dialog);
        // Finishing the pager dismisses the dialog and stores the seen mark checked below.
        dialog.getDialog().findViewById(R.id.pager_finish).performClick();
        idle();
        assertNull(find());
        assertFalse(PreferenceStore.getString(HintPagerDialog.SHOW_MONITOR_KEY, "").isEmpty());

        // The same call after the mark is stored must show nothing.
        HintPagerDialog.showMonitorHint(host);
        idle();
        assertNull(find());
    }

    @Test
    public void trackHintsStepThroughTheirPages() {
        HintPagerDialog.showTrackHints(host);
        idle();
        HintPagerDialog dialog = find();
        ViewPager2 pager = dialog.getDialog().findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // Next and prev move the pager one page at a time: 0, then 1, then back to 0.
        dialog.getDialog().findViewById(R.id.pager_next).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        dialog.getDialog().findViewById(R.id.pager_prev).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void privateSpaceHintClosesWithItsActivityOnOk() {
        PrivateSpaceHintActivity hint = Robolectric.buildActivity(PrivateSpaceHintActivity.class).setup().get();
        idle();
        // Setting up the activity alone puts its dialog up, so the latest dialog is taken as the
        // hint.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(hint.getString(R.string.privateSpaceHint),
                ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        // OK on the dialog finishes the hosting activity too.
        assertTrue(hint.isFinishing());
    }

    @Test
    public void noteTipsConfirmReportsTheClickAndCloses() {
        AtomicInteger clicks = new AtomicInteger();
        NoteTipsDialog.show(activity.getSupportFragmentManager(), "audio_list_page",
                System.currentTimeMillis(), v -> clicks.incrementAndGet());
        // Moves the paused main looper's clock on by 100 ms, running posted tasks due by then and
        // not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View confirm = activity.getSupportFragmentManager()
                .findFragmentByTag(NoteTipsDialog.class.getSimpleName()).requireView()
                .findViewById(R.id.note_tips_confirm_button);
        // The text fits without scrolling, so confirm is enabled once checked.
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        idle();
        // The listener passed to show is called once for the one tap, and the dialog has removed
        // itself.
        assertEquals(1, clicks.get());
        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag(NoteTipsDialog.class.getSimpleName()));
    }

    /** A tap on step 2's mark with no mark callback set (a recreated dialog) still advances. */
    @Test
    public void markStepTapWithoutCallbackStillAdvances() {
        AtomicInteger refreshed = new AtomicInteger();
        // The host's refresh counts calls and onStepClick does nothing, so a refresh is the only
        // visible effect of a tap.
        MarkStepController step = new MarkStepController(new TutorialListener.StepHost() {
            @Override public void onStepClick() { }
            @Override public void refresh() { refreshed.incrementAndGet(); }
        });
        step.setStepData(TutorialHelper.getStepData(2));
        // No mark callback is set on the controller here, which is the case the test names.
        step.onTap();
        assertEquals(1, refreshed.get());
    }

    /** A tutorial step flashes the view with the mask colour, then returns it to transparent. */
    @Test
    public void tutorialFlashPaintsTheMaskThenClears() {
        View view = new View(activity);
        TutorialHelper.flashBackground(view);
        assertEquals(activity.getColor(R.color.tutorial_mask), ((ColorDrawable) view.getBackground()).getColor());
        // After LONG_DELAY_MS the posted clear has run, and the background colour reads 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TutorialHelper.LONG_DELAY_MS));
        assertEquals(0, ((ColorDrawable) view.getBackground()).getColor());
    }

    /**
     * Looks in the host's parent fragment manager first, then its child one, and returns null when
     * neither holds a HintPagerDialog; the tests read null as the dialog being gone or never
     * shown.
     */
    private HintPagerDialog find() {
        for (Fragment f : host.getParentFragmentManager().getFragments()) {
            if (f instanceof HintPagerDialog) return (HintPagerDialog) f;
        }
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof HintPagerDialog) return (HintPagerDialog) f;
        }
        return null;
    }

    /**
     * Runs the tasks on the paused main looper that are due now, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
