/*
 * Robolectric tests for the menu that ProjectManagerActivity opens from layout_A5. The looper is
 * paused, so nothing posted to the main thread runs until the test drains it. Every test starts
 * from openMenu, which builds the activity and opens the menu. Each test then clicks one entry and
 * checks the resulting view, dialog, started intent or back navigation. The controller and
 * activity fields are shared with the click and idle helpers, and every click is followed by a
 * drain.
 */
package jp.co.draratro.mc.musicpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.dialog.ActionMenuDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.util.JsonAssetLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** The menu of the project list: about and licences, usage tips, start guide, support. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MenuViewControllerTest {

    /**
     * Kept beside the activity so a test can call recreate; after recreate the new instance comes
     * from controller.get(), while the activity field still holds the old one.
     */
    private ActivityController<ProjectManagerActivity> controller;
    private ProjectManagerActivity activity;

    @Before
    public void openMenu() {
        // setup() takes the activity through create, start, resume and visible before any test
        // code runs.
        controller = Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        activity = controller.get();
        // In paused looper mode, work posted during setup, such as layout and fragment commits,
        // has not run yet; draining it here lets layout_A5 be found and clicked.
        idle();
        click(activity.findViewById(R.id.layout_A5));
        // This is the precondition for every test: the menu's root view is in the hierarchy.
        assertNotNull(activity.findViewById(R.id.menuRoot));
    }

    @Test
    public void aboutShowsTheVersionAndTheLicencesFromAssets() {
        click(activity.findViewById(R.id.menuAbout));
        assertNotNull(activity.findViewById(R.id.home_contents));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        click(activity.findViewById(R.id.showOSSInfoButton));
        WebView web = activity.findViewById(R.id.ossWebView);
        // Reads the HTML string recorded by the WebView shadow for the last loadData call, so the
        // licence page must be loaded through that call for this to be non-null.
        String html = shadowOf(web).getLastLoadData().data;
        assertTrue(html.contains("<b>This app uses the following open source software.</b>"));
        assertTrue(html.contains("Apache License"));

        // Back closes the licence page first, then the about page, then the menu.
        activity.onBackPressed();
        // The back press posts its work like a click does, so the looper is drained before the
        // layout checks.
        idle();
        assertNull(activity.findViewById(R.id.ossInfoLayout));
        // Only the licence page is gone; the about page beneath it remains.
        assertNotNull(activity.findViewById(R.id.home_contents));
    }

    @Test
    public void privacyPolicyOfflineShowsTheNetworkErrorDialog() {
        click(activity.findViewById(R.id.menuAbout));
        click(activity.findViewById(R.id.showPrivacyPolicyButton));
        // This test sets up no network capabilities, unlike the plan dialog test, and expects the
        // error dialog instead of a page.
        assertNetworkErrorDialogShown();
    }

    @Test
    public void questionnaireOfflineShowsTheNetworkErrorDialog() {
        click(activity.findViewById(R.id.menuQuestionnaire));
        assertNetworkErrorDialogShown();
    }

    /**
     * Looks the dialog up by its fragment tag; if it was never shown, the cast yields null and the
     * next line fails with a NullPointerException rather than an assertion message.
     */
    private void assertNetworkErrorDialogShown() {
        SimpleDialog dialog = (SimpleDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("network_error_dialog");
        // requireDialog throws if the fragment has no dialog, so this also checks that a real
        // dialog was created.
        TextView message = dialog.requireDialog().findViewById(R.id.msg);
        assertEquals(activity.getString(R.string.network_error_message), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void usageTipsListTheTipsOfTheAsset() {
        click(activity.findViewById(R.id.menuUseTips));
        RecyclerView list = activity.findViewById(R.id.Yc);
        // The expected count is read from the same asset loader, so the list must show exactly one
        // row per tip, whatever the asset holds.
        assertEquals(JsonAssetLoader.loadUsageTips().size(), list.getAdapter().getItemCount());
        // Back closes the tips, back to the menu.
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.Yc));
        assertNotNull(activity.findViewById(R.id.menuRoot));
    }

    @Test
    public void startGuideOpensTheWelcomeTutorial() {
        click(activity.findViewById(R.id.menuInstruction));
        // The tutorial is placed in account_info_container rather than shown as a dialog.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.account_info_container)
                instanceof WelcomeTutorialFragment);
        // Back on its first page closes it, back to the menu.
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.tutorial_pager));
        assertNotNull(activity.findViewById(R.id.menuRoot));
    }

    @Test
    public void fileBrowserOpensTheExportFolderInTheSystemBrowser() {
        click(activity.findViewById(R.id.menuFileBrowser));
        // getNextStartedActivity removes and returns the oldest recorded start; it returns null if
        // the click started nothing.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("vnd.android.document/directory", intent.getType());
        // The document id ends in primary with the path /Music/MusicPro, whose slashes are
        // percent-encoded as %2f.
        assertTrue(intent.getData().toString().endsWith("/document/primary:%2fMusic%2fMusicPro"));
    }

    /** With an SD card the browser asks which volume; the choice still works after the screen turns. */
    @Test
    public void fileBrowserVolumeChoiceOutlivesTheActivitysRecreation() {
        android.os.storage.StorageManager storage = activity.getSystemService(android.os.storage.StorageManager.class);
        // Adds two mounted volumes: primary at the external storage directory, and a removable one
        // at /storage/1234-5678. With two volumes, the browser asks which one to use.
        for (String id : new String[] {"primary", "1234-5678"}) {
            shadowOf(storage).addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder(id,
                    id.equals("primary") ? android.os.Environment.getExternalStorageDirectory() : new java.io.File("/storage/" + id),
                    id, android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED)
                    .setIsPrimary(id.equals("primary")).setIsRemovable(!id.equals("primary")).build());
        }
        click(activity.findViewById(R.id.menuFileBrowser));
        // Recreation destroys the activity while the volume dialog is open; the fragment manager
        // must restore ActionMenuDialog, and its click must still start the browser.
        controller.recreate();
        idle();
        DialogFragment menu = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(ActionMenuDialog.TAG);
        // The first action is expected to pick the primary volume, so the URI matches the
        // single-volume test.
        click(menu.requireDialog().findViewById(R.id.action_first));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(intent.getData().toString().endsWith("/document/primary:%2fMusic%2fMusicPro"));
    }

    @Test
    public void supportShowsTheSupportMessage() {
        click(activity.findViewById(R.id.menuSupport));
        // The support message is a plain Dialog, so it is found through ShadowDialog rather than a
        // fragment tag.
        View message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void menuHidesTheListsFooterUntilBackClosesIt() {
        // The new-project button is not drawn over the menu's last rows.
        assertFalse(activity.findViewById(R.id.new_project_button).isShown());
        // isShown checks the view and all its ancestors, so the footer button counts as hidden
        // while any of them is hidden by the open menu.
        click(activity.findViewById(R.id.menuBack));
        assertNull(activity.findViewById(R.id.menuRoot));
        assertTrue(activity.findViewById(R.id.new_project_button).isShown());
    }

    /**
     * performClick runs the listener at once; the drain then runs what it posted, such as fragment
     * transactions and dialog shows.
     */
    private static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Runs only the tasks due at the current clock time; delayed tasks wait until the clock is
     * advanced.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
