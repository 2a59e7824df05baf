/*
 * Each test opens one dialog on a ProjectManagerActivity built fresh in setUp, taps its buttons
 * with performClick, and checks what reached the caller's listener and whether the dialog went
 * away. The class runs the main looper paused, so showing, dismissing and posted callbacks happen
 * only when idle() drains it; that is why most shows and clicks are followed by idle() before
 * their effect is read. Dialogs opened through CommonDialogs are found with
 * ShadowDialog.getLatestDialog, while those shown through the fragment manager are reached through
 * their own getDialog or requireView.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** Dialogs open, hand the choice to their caller and close. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DialogsTest {

    private ProjectManagerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        idle();
    }

    @Test
    public void confirmDialogCallsBackOnlyOnOkAndCloses() {
        List<DialogNormal> calls = new ArrayList<>();
        // The callback records the dialog it is handed and returns false: calls.add gives true,
        // and true && false is false, so only the record is checked.
        CommonDialogs.showConfirmDialog((dialog, view) -> calls.add(dialog) && false);
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Cancel comes first, so the dialog must close while the list is still empty, showing that
        // cancel does not reach the callback.
        shown.findViewById(R.id.cancel_button).performClick();
        idle();
        assertFalse(shown.isShowing());
        assertTrue(calls.isEmpty());

        // A second dialog is opened because the first is closed; its OK must call back exactly
        // once and close it too.
        CommonDialogs.showConfirmDialog((dialog, view) -> calls.add(dialog) && false);
        idle();
        shown = ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals(1, calls.size());
        assertFalse(shown.isShowing());
    }

    @Test
    public void twoOptionDialogReportsTheOptionTapped() {
        AtomicReference<String> choice = new AtomicReference<>();
        TwoOptionDialog dialog = new TwoOptionDialog();
        dialog.setListener(new TwoOptionDialog.OptionListener() {
            @Override public void onTopSelected() { choice.set("top"); }
            @Override public void onBottomSelected() { choice.set("bottom"); }
        });
        dialog.show(activity.getSupportFragmentManager(), TwoOptionDialog.TAG);
        idle();
        // No idle() runs between the click and the assertion, so the listener has to be called
        // within performClick itself.
        dialog.getDialog().findViewById(R.id.option_bottom).performClick();
        assertEquals("bottom", choice.get());
    }

    @Test
    public void exportOptionsHandTheTrimmedNameToTheConfirmListener() {
        AtomicReference<String> name = new AtomicReference<>();
        ExportOptionsDialog dialog = new ExportOptionsDialog();
        dialog.setFileName("mix");
        // The listener reads getFileName when OK is tapped, so it sees the name the dialog holds
        // at that moment: typed "  take 2 " comes back as "take 2", trimmed at both ends.
        dialog.setConfirmListener(v -> name.set(dialog.getFileName()));
        dialog.show(activity.getSupportFragmentManager(), ExportOptionsDialog.TAG);
        idle();
        EditText edit = dialog.getDialog().findViewById(R.id.export_options_file_name_edit);
        assertEquals("mix", edit.getText().toString());
        edit.setText("  take 2 ");
        dialog.getDialog().findViewById(R.id.export_options_ok_button).performClick();
        idle();
        assertEquals("take 2", name.get());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void trackTypeDialogReturnsTheTappedType() {
        AtomicReference<Object> picked = new AtomicReference<>();
        TrackTypeDialog dialog = new TrackTypeDialog(TrackTypeDialog.MODE_ALTERNATE, picked::set);
        dialog.show(activity.getSupportFragmentManager(), "track_type");
        idle();
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        // The list is measured and laid out by hand at 1000 by 2000 pixels so that it creates its
        // rows and getChildAt(0) has a first row to tap.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.text).performClick();
        idle();
        assertNotNull(picked.get());
    }

    @Test
    public void contactSupportOpensTheMailApp() {
        CommonDialogs.showContactSupportDialog();
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // On this dialog the cancel button is the one that starts the mail app, as the intent read
        // next shows.
        shown.findViewById(R.id.cancel_button).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The intent is a main-action launch whose selector carries the email-app category, so it
        // opens any app in that category rather than naming one.
        assertTrue(mail.getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertEquals(Intent.ACTION_MAIN, mail.getAction());
    }

    @Test
    public void paymentStepReportsNextAndCancelToItsListener() {
        List<String> steps = new ArrayList<>();
        PaymentDialog dialog = new PaymentDialog(PaymentDialog.STEP_TWO, null, new PaymentStatus(null),
                0L, null, "audio_edit_page");
        dialog.setListener(new PaymentDialog.PaymentListener() {
            @Override public void next() { steps.add("next"); }
            @Override public void cancel() { steps.add("cancel"); }
        });
        dialog.show(activity.getSupportFragmentManager(), PaymentDialog.TAG);
        idle();
        // Both buttons are tapped before idling: next and cancel must be reported in that order,
        // and after idle() the dialog must no longer be added.
        dialog.requireView().findViewById(R.id.confirm_button).performClick();
        dialog.requireView().findViewById(R.id.cancel_button).performClick();
        idle();
        assertEquals(List.of("next", "cancel"), steps);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void ratePromptOpensTheStoreListingOnceAndClearsItsFlag() {
        PreferenceStore store = new PreferenceStore(activity);
        // The flag is stored before a second activity is built, and building that activity is what
        // shows RateAppDialog, looked up here by its tag.
        store.setNewVersionShowNeeded(true);
        ProjectManagerActivity next = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        idle();
        RateAppDialog rate = (RateAppDialog) next.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG);
        rate.getDialog().findViewById(R.id.rate_now_button).performClick();
        idle();
        Intent view = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The address is PLAY_STORE_URL followed by the app's package name; after the tap the
        // stored flag must read false.
        assertEquals(RateAppDialog.PLAY_STORE_URL + next.getPackageName(), view.getDataString());
        assertFalse(store.isNewVersionShowNeeded());
    }

    /**
     * Runs the tasks queued on the paused main looper so that showing, dismissal and callbacks
     * take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
