package jp.co.draratro.mc.musicpro.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoFragmentTest {

    /** Where a background thread stopped: the hidden server settings (ServerSettings reading CryptUtil's secrets). */
    private final java.util.List<Throwable> stops = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    @Test
    public void signedOutPageOffersSignInWhichStopsAtTheHiddenSettings() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> stops.add(error));
        ProjectManagerActivity activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        AccountManager.getInstance(activity).clearAccount();
        // the device is online (the menu and the page show a network error otherwise)
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        idle();
        activity.findViewById(R.id.layout_A5).performClick();      // the list's menu
        idle();

        // The menu's Account item asks the server about maintenance first: that stops at the hidden settings.
        activity.findViewById(R.id.menuAccount).performClick();
        waitFor(() -> !stops.isEmpty());
        assertStoppedAtHiddenSettings();
        assertFalse(AccountInfoFragment.isAccountPageShown(activity.getSupportFragmentManager()));

        // With a maintenance answer the menu opens the page (MenuViewController.showAccountPage): signed out, it offers Sign in.
        AccountInfoFragment.showAccountInfo(activity, activity.getSupportFragmentManager(),
                activity.findViewById(R.id.menuRoot), System.currentTimeMillis(), null);
        waitFor(() -> activity.findViewById(R.id.layout_sign_in) != null
                && activity.findViewById(R.id.layout_sign_in).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_sign_in).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_account_pane).getVisibility());

        // Sign in shows the privacy policy; accepting it starts the web sign-in, which stops at the hidden settings.
        stops.clear();
        activity.findViewById(R.id.button_sign_in).performClick();
        idle();
        View accept = activity.findViewById(R.id.privacyPolicyAccept);
        assertNotNull(accept);
        // (Accept is enabled once the policy page is scrolled to its end; the host's web view has
        // no size, so it stays disabled here; performClick reaches its listener all the same)
        accept.performClick();
        waitFor(() -> !stops.isEmpty());
        assertStoppedAtHiddenSettings();
    }

    /** The free-trial guide, open when the screen turns, shows its first page's title again. */
    @Test
    public void freeTrialGuideKeepsItsTitleWhenTheActivityIsRecreated() {
        org.robolectric.android.controller.ActivityController<ProjectManagerActivity> controller =
                Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        idle();
        new FreeTrialGuideFragment().show();
        idle();
        controller.recreate();
        idle();
        android.widget.TextView title = controller.get().findViewById(R.id.guide_title);
        assertEquals(controller.get().getString(R.string.hq_free_trial_menu_title_1), title.getText().toString());
    }

    private void assertStoppedAtHiddenSettings() {
        assertFalse(stops.isEmpty());
        for (Throwable stop : stops.toArray(new Throwable[0])) {
            java.io.StringWriter trace = new java.io.StringWriter();
            stop.printStackTrace(new java.io.PrintWriter(trace));
            assertTrue(trace.toString(), trace.toString().contains("CryptUtil.loadSecretA")
                    && trace.toString().contains("ServerSettings.readDefaultSettings"));
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        MainLooperWait.until("the page's background work", java.time.Duration.ofMillis(20), done);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
