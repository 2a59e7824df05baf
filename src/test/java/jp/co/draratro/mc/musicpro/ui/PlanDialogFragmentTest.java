/*
 * Drives the PaymentDialog steps and the PlanDialogFragment in a single test on a
 * ProjectManagerActivity made to look online. Steps are shown through the show helper with a
 * no-plan status and a file size; texts are read through text(), and background work is awaited
 * with MainLooperWait. While no billing service is registered, step two's confirm ends in an
 * add-account intent. After the package manager shadow is given a store billing service bound to a
 * Binder, step one's confirm opens NoteTipsDialog, and its confirm raises today's free-trial count
 * in the content provider. The order matters: the store is registered only after the no-store
 * checks.
 */
package jp.co.draratro.mc.musicpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.ui.dialog.PaymentDialog;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;
import jp.co.draratro.mc.musicpro.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The payment steps and the plan dialog, opened as the high-quality page opens them once the
 * billing info has come (a user with no plan), on a device with no store: Play Billing never connects;
 * then on one whose store takes the billing connection.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanDialogFragmentTest {

    @Test
    public void paymentStepsAndPlanDialogShowTheirTextsAndAPurchaseLeavesTheFreePlan() throws Exception {
        ProjectManagerActivity activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Gives the active network INTERNET and VALIDATED capabilities, so code that reads them
        // sees a validated connection.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // Built from null; the checks below expect getPlanType to stay -1 while this status is
        // used.
        PaymentStatus noPlan = new PaymentStatus(null);

        // Step one: the free trial's limit and its two links.
        PaymentDialog stepOne = show(activity, PaymentDialog.STEP_ONE, noPlan, 0);
        // The limit is formatted as a string from the integer resource, so the message, and the
        // description check after it, compare against the same digits.
        String limit = String.valueOf(activity.getResources().getInteger(R.integer.free_trial_limit));
        assertEquals(activity.getString(R.string.payment_message, limit), text(stepOne, R.id.message_text).toString());
        CharSequence description = text(stepOne, R.id.description_text);
        // Containing the number and no raw %d means the placeholder in the description was filled.
        assertTrue(description.toString(), description.toString().contains(limit) && !description.toString().contains("%d"));
        // The spans are read from the TextView's own CharSequence, which is why text() does not
        // convert it to a String.
        ClickableSpan[] links = ((Spanned) description).getSpans(0, description.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        // Its first link opens the plan dialog: the period and payments, and no price from a store.
        links[0].onClick(stepOne.getView().findViewById(R.id.description_text));
        // The link's click only posts the plan dialog's transaction; draining commits it so it can
        // be found by tag.
        idle();
        PlanDialogFragment plan = (PlanDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PlanDialogFragment.class.getSimpleName());
        assertNotNull(plan);
        // R.string.bi is formatted with the string "30" and R.string.Lb with the int 30; each must
        // match its view's text exactly.
        assertEquals(activity.getString(R.string.bi, "30"), ((TextView) plan.rootView.findViewById(R.id.B)).getText().toString());
        assertEquals(activity.getString(R.string.Lb, 30), ((TextView) plan.rootView.findViewById(R.id.C)).getText().toString());
        View signIn = plan.rootView.findViewById(R.id.o5);
        // o5 turns visible only after background work, so the test polls instead of draining once.
        waitFor(() -> signIn.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, plan.rootView.findViewById(R.id.E).getVisibility());
        // Exactly one ClickableSpan must start within the first seven characters of o5's text.
        assertEquals(1, ((Spanned) ((TextView) signIn).getText()).getSpans(0, 7, ClickableSpan.class).length);
        // Clicks w0, then dismisses step one and drains, so neither dialog is left when the next
        // step is shown under the same tag.
        plan.rootView.findViewById(R.id.w0).performClick();
        stepOne.dismiss();
        idle();

        // The other steps open with their message; the data charge (step four) with its own description;
        // steps three and four with the file's size, number and unit.
        for (int step : new int[]{PaymentDialog.STEP_THREE, PaymentDialog.STEP_FOUR, PaymentDialog.STEP_FIVE}) {
            // With 1536 bytes, 1536 / 1024 = 1.5, shown with two decimals as "1.50 KB".
            PaymentDialog other = show(activity, step, noPlan, 1536);
            assertTrue(text(other, R.id.message_text).toString().startsWith("High-quality conversion"));
            if (step != PaymentDialog.STEP_FIVE) {
                assertEquals("1.50 KB", text(other, R.id.file_size_text).toString());
                ViewGroup sizes = (ViewGroup) other.getView().findViewById(R.id.file_size_text).getParent();
                // The label is the view just before the size text in its parent.
                assertEquals("File size", ((TextView) sizes.getChildAt(sizes.indexOfChild(other.getView().findViewById(R.id.file_size_text)) - 1)).getText().toString());
            }
            if (step == PaymentDialog.STEP_FOUR) {
                assertEquals(activity.getString(R.string.payment_description_charge), text(other, R.id.description_text).toString());
            }
            other.dismiss();
            idle();
        }

        // Step two (the basic plan): confirming goes to Play Billing, which asks for a Google account; no plan is bought.
        PaymentDialog stepTwo = show(activity, PaymentDialog.STEP_TWO, noPlan, 0);
        assertTrue(text(stepTwo, R.id.description_text).toString().contains(
                activity.getString(R.string.payment_description_second)));
        stepTwo.getView().findViewById(R.id.confirm_button).performClick();
        // A one-element array lets the polling lambda store the intent it finds, since a lambda
        // cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        // With no billing service registered, the confirm ends in the system's add-account screen.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, started[0].getAction());
        assertEquals(-1, new PurchaseManager(activity, null).getPlanType());
        // The refreshed status must differ from the timestamped hash for STATUS_IN_CONTRACT, so no
        // contract was recorded.
        assertNotEquals(BillingStatusManager.hashWithTimestamp(BillingStatusManager.STATUS_IN_CONTRACT),
                BillingStatusManager.getStatusRefreshed());

        // On a device with the Play Store, step one's confirm shows the notes; their confirm starts the
        // free-trial request (counted today), and still no plan is bought.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Registers the service, an intent filter for the bind action, and a plain Binder returned
        // to bindService for that exact intent, so the billing connection can be made.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(store, new IntentFilter(BILLING_BIND));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage(store.getPackageName()).setComponent(store), store, new Binder());
        // Unlike show(), this passes a real PurchaseFlow; its listener ignores every callback,
        // since only the dialogs and the stored count are checked.
        PaymentDialog trial = new PaymentDialog(PaymentDialog.STEP_ONE, new PurchaseFlow(activity, new PurchaseFlow.PopupWindowListener() {
            @Override public void close() {}
            @Override public void onResult(int pageType, long requestedSize, PaymentStatus status) {}
            @Override public void onSubscriptionMissing() {}
        }), noPlan, 0, null, "test_page");
        trial.show(activity.getSupportFragmentManager(), PaymentDialog.TAG);
        idle();
        trial.getView().findViewById(R.id.confirm_button).performClick();
        String tips = NoteTipsDialog.class.getSimpleName();
        // The notes dialog is added after background work, so the test polls for its tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tips) != null);
        DialogFragment notes = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tips);
        View tipsConfirm = notes.getView().findViewById(R.id.note_tips_confirm_button);
        // The confirm button is enabled only once the notes are laid out; the wait repeats until
        // it is.
        MainLooperWait.until("the notes' layout", java.time.Duration.ofMillis(50), tipsConfirm::isEnabled);
        // The notes take a dialog's minimum width, nearly the screen's, not their Close button's.
        assertTrue(notes.requireDialog().getWindow().getDecorView().getWidth() * 10
                >= activity.getResources().getDisplayMetrics().widthPixels * 9);
        tipsConfirm.performClick();
        // Counted in the provider's row for today's date key; polling covers the write on a
        // background thread.
        waitFor(() -> freeTrialCount(activity) == 1);
        assertEquals(-1, new PurchaseManager(activity, null).getPlanType());
    }

    /**
     * Used in both the intent filter and the bind intent, so the registered binder answers this
     * action.
     */
    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Reads count_free_trial from today's row of the event table; returns 0 when no row exists
     * yet. The cursor is closed by try-with-resources.
     */
    private static int freeTrialCount(ProjectManagerActivity activity) {
        try (Cursor row = activity.getContentResolver().query(MusicProContract.IddEventColumns.contentUri,
                new String[]{"count_free_trial"}, "date = ?", new String[]{String.valueOf(DateUtil.getTodayKey())}, null)) {
            return row.moveToFirst() ? row.getInt(0) : 0;
        }
    }

    /**
     * Passes no PurchaseFlow, so these dialogs only render; the drain commits the show so getView
     * is no longer null.
     */
    private static PaymentDialog show(ProjectManagerActivity activity, int step, PaymentStatus status, long fileSize) {
        PaymentDialog dialog = new PaymentDialog(step, null, status, fileSize, null, "test_page");
        dialog.show(activity.getSupportFragmentManager(), PaymentDialog.TAG);
        idle();
        return dialog;
    }

    /**
     * Returns the raw CharSequence so callers can read spans; getView is null until the dialog has
     * been committed.
     */
    private static CharSequence text(PaymentDialog dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // Uses one fixed label for every wait in this class.
        MainLooperWait.until("the dialog's background work", done);
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
