/*
 * Robolectric tests that drive WelcomeActivity with a paused main looper, so no posted or delayed
 * work runs until a test idles the looper. Each test builds the activity and advances it by
 * clicking views through click, which idles the looper afterwards, or by waitFor, which runs the
 * looper until a condition holds. A test checks its progress by reading which fragment is in
 * main_fragment_container, which activity was started next, and which flags PreferenceStore and
 * SettingsPreferences have stored. Some tests seed PreferenceStore before launch so that the
 * activity starts past the tutorial.
 */
package jp.co.draratro.mc.musicpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.model.ProjectModel;
import jp.co.draratro.mc.musicpro.host.DevicePermissionShadow;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.util.JsonAssetLoader;
import jp.co.draratro.mc.musicpro.util.wave.WaveformLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** First start: splash, welcome tutorial, licence step and privacy policy, then the project list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WelcomeActivityTest {

    /**
     * This is the Robolectric application for the current test; PreferenceStore and
     * SettingsPreferences read and write their flags through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric makes a new application per test; the app's singletons must not keep the last one's.
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            // setStaticField finds each field by name, so this relies on these three classes
            // keeping a static field called instance.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // SettingsPreferences keeps its singleton in a field named INSTANCE rather than instance,
        // so it is cleared on its own line.
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
        // Offline: the app update check reports back at once, as the code does without network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Each test starts with all three permissions granted, and the denial test revokes the mic
        // and camera itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void acceptingTheAgreementAndPolicyIsRememberedAndOpensTheProjectList() {
        // Started as the host does (StartApp): the application class, then the launcher intent.
        assertTrue(app instanceof MusicProApp);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) throws if no launcher activity resolves, and the assertion that follows requires
        // the first match to be WelcomeActivity.
        ResolveInfo found = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(WelcomeActivity.class.getName(), found.activityInfo.name);
        // setClassName makes the launcher intent explicit, so the activity receives the same
        // action and category that the query matched.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class,
                launcher.setClassName(app, found.activityInfo.name)).setup().get();
        // A single click is not enough here, because the splash only moves on after delayed work,
        // so this waits for the tutorial fragment.
        waitFor(() -> current(activity) instanceof WelcomeTutorialFragment);
        ViewPager2 pager = activity.findViewById(R.id.tutorial_pager);
        // The pager starts at item 0, and each click on next must move it by one, to 1, then 2,
        // then 3; only on item 3 is the finish layout expected to be visible.
        for (int page = 1; page < 4; page++) {
            click(activity, R.id.next_button);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish_button_layout).getVisibility());
        click(activity, R.id.finish_button);
        // Tapping finish must clear the stored flag that asks for the tutorial, and that flag is
        // what lets later starts skip it.
        assertFalse(new PreferenceStore(app).isInstructionNeeded());

        waitFor(() -> current(activity) instanceof ProtocolFragment);
        // Both boxes are ticked before the check on protocolDone; the single-box test shows that
        // ticking one of them leaves the button disabled.
        click(activity, R.id.readPrivacyPolicyCheckbox);
        click(activity, R.id.protocolAgreeCheckbox);
        assertTrue(activity.findViewById(R.id.protocolDone).isEnabled());
        click(activity, R.id.protocolDone);

        waitFor(() -> current(activity) instanceof PrivacyPolicyFragment);
        click(activity, R.id.agree_button);
        // Agreeing to the policy makes the activity finish itself; getNextStartedActivity then
        // hands back the intent it started, and that intent is consumed by reading it.
        waitFor(() -> activity.isFinishing());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectManagerActivity.class.getName(), list.getComponent().getClassName());
        // The project list opens with its own screen.
        ProjectManagerActivity projects = Robolectric.buildActivity(ProjectManagerActivity.class, list).setup().get();
        // Idling runs the layout and other posted work, since isShown would otherwise read views
        // in their initial state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(projects.findViewById(R.id.new_project_button).isShown());
        assertTrue(projects.findViewById(R.id.layout_q8).isShown());

        assertTrue(new PreferenceStore(app).isSignProtocolAccepted());
        assertTrue(SettingsPreferences.getInstance(app).hasShowPrivacyPolicy());
        assertTrue(SettingsPreferences.getInstance(app).isCustomerAgreementChecked());

        // The next start goes straight to the project list.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(ProjectManagerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp", shadows = DevicePermissionShadow.class)
    public void withTheMicAndCameraDeniedTheDialogSaysTheyAreNeededInTheAppsSettings() {
        // This overrides the grant from setUp for two of the three permissions; POST_NOTIFICATIONS
        // stays granted.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> current(activity) instanceof WelcomeTutorialFragment);
        for (int page = 1; page < 4; page++) {
            click(activity, R.id.next_button);
        }
        click(activity, R.id.finish_button);
        waitFor(() -> current(activity) instanceof ProtocolFragment);
        click(activity, R.id.readPrivacyPolicyCheckbox);
        click(activity, R.id.protocolAgreeCheckbox);
        click(activity, R.id.protocolDone);
        waitFor(() -> current(activity) instanceof PrivacyPolicyFragment);
        click(activity, R.id.agree_button);

        // The system asks for both and the user denies both.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1000 is reused at the next start, where the result is passed back by hand.
        assertEquals(1000, request.requestCode);
        // Robolectric does not answer permission requests, so the result is passed in directly,
        // and the denials line up with requestedPermissions by position.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Its title says what the rows are; no line shows a layout's placeholder.
        String title = "The app needs the access listed below. You can allow it in the app's settings.";
        // texts walks the dialog's views depth first; the empty string is a visible TextView with
        // no text that sits between the title and the rows.
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        assertEquals(Arrays.asList(title, "", "Microphone", "Camera", "App settings", "Close"), shown);

        // The next start with only the mic allowed: the Camera row alone, under the same title.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The new instance asks for permissions after its own delayed steps, so this waits until a
        // request has been recorded instead of idling once.
        waitFor(() -> shadowOf(again).getLastRequestedPermission() != null);
        again.onRequestPermissionsResult(1000, shadowOf(again).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        assertEquals(Arrays.asList(title, "", "Camera", "App settings", "Close"), shown);
    }

    /**
     * The list visits a parent's text before its children in child order, and isShown leaves out
     * views that are hidden themselves or that sit under a hidden ancestor. The same list is
     * returned so the call can be used inline.
     */
    private static List<String> texts(View view, List<String> shown) {
        if (view instanceof TextView && view.isShown()) {
            shown.add(((TextView) view).getText().toString());
        }
        // The instanceof check sits in the loop condition, so a view that is not a group runs no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), shown);
        }
        return shown;
    }

    @Test
    public void withOnlyOneBoxTickedTheLicenceStepStays() {
        // A returning user: tutorial seen, this version's update pages seen (else the update page comes first).
        new PreferenceStore(app).disableInstruction();
        // Storing the profile version from the update manifest marks this version's update pages
        // as seen, so ProtocolFragment is the first screen.
        new PreferenceStore(app).setProfileVersion(JsonAssetLoader.loadUpdateData(false).getProfileVersion());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> current(activity) instanceof ProtocolFragment);
        click(activity, R.id.protocolAgreeCheckbox);
        View done = activity.findViewById(R.id.protocolDone);
        assertFalse(done.isEnabled());
        // A second of looper time gives any delayed transition a chance to run, which shows that
        // the step stays put instead of merely not having moved yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(current(activity) instanceof ProtocolFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new PreferenceStore(app).isSignProtocolAccepted());
    }

    @Test
    public void aReturningUserFromAnOlderVersionSeesTheUpdatePagesAndKeepsTheTakesWaveforms() throws Exception {
        // Tutorial seen; the last shown update version (0) is older than the manifest's.
        new PreferenceStore(app).disableInstruction();
        // A project with one imported track, a clip, a take and a merge region is enough for
        // loadLanes to return a lane that holds a take.
        long id = ProjectManager.getInstance().createProject("Song", 0);
        ProjectModel mix = new DataModels().getMixModel();
        int trackId = mix.insertImportedTrack(1000, id, "Vocal.wav", "Vocal", "");
        int clipId = mix.insertClip(id, trackId, 0, 1000);
        mix.insertMergeRegion(mix.insertTake(1000, id, "take1.wav", 0, trackId, "take1.wav", clipId, 1), clipId, 0L, 1000);
        Take take = new DataModels()
                .getStatusLiveData().loadLanes(id).get(0).getTakes().get(0);
        // The cache path comes from the take's own track file, which is the file the update step
        // could otherwise clear.
        File cache = new File(WaveformLoader.cacheKey(
                MusicLibraryUtil.getTrackFile(take.getName(), take.getTakeId())));
        // createNewFile returns false if the file already exists, so this assertion also proves
        // that the test created it.
        assertTrue(cache.createNewFile());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> current(activity) instanceof UpdateTutorialFragment);
        // Only the shown version is reset before the update page; the takes' waveforms stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cache.exists());
    }

    private static Fragment current(WelcomeActivity activity) {
        // findFragmentById returns null when no fragment is in the container, so instanceof checks
        // on the result fail instead of throwing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static void click(WelcomeActivity activity, int id) {
        // Idling after the click runs the listeners' posted work and fragment transactions before
        // the caller makes its next assertion.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (the splash waits 3 s after a background step) until cond holds. */
    static void waitFor(BooleanSupplier cond) {
        // The label describes the awaited step and 100 ms is the duration handed to
        // MainLooperWait; because the condition may be checked many times, the ones passed in only
        // read state.
        MainLooperWait.until("the screen's next step", Duration.ofMillis(100), cond);
    }
}
