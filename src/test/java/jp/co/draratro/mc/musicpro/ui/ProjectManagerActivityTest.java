/*
 * Drives the project list screen only through its buttons, popups and dialogs, then checks the
 * results in two places: the store's project titles and the titles the RecyclerView rows show. In
 * paused looper mode, posted main-thread work runs only when the looper is idled, so every click
 * goes through clickAndWait. Work done on background tasks is polled with waitFor until its result
 * appears. Before each test, the app's singletons are reset and a new activity is built. The
 * tutorial tests follow the started Intent into AudioActivity and step through the
 * TutorialDialogFragment's dialog until it closes.
 */
package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.WelcomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.tutorial.TutorialDialogFragment;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHighlightView;
import jp.co.draratro.mc.musicpro.ui.dialog.TwoOptionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The project list: new, open, rename, duplicate, delete and sort through its own buttons. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProjectManagerActivityTest {

    /**
     * Supplies strings, assets and the latest popup window to the tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ProjectManagerActivity activity;

    @Before
    public void setUp() {
        // Robolectric makes a new application per test; the app's singletons must not keep the last one's.
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            // The singletons are cleared by field name, so these static fields must keep the name
            // instance; the next getInstance then builds against this test's application.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // SettingsPreferences keeps its singleton in INSTANCE rather than instance, so it is reset
        // on its own.
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
        activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        // Runs the tasks the activity posted while starting, which setup() alone leaves queued in
        // paused mode.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newProjectIsStoredAndOpensTheRecordingScreen() {
        createProject("Song A");
        // Creation finishes off the main thread, so the started Intent is polled for; peek leaves
        // it in place for the next line to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), next.getComponent().getClassName());
        // The list also holds the tutorial project, which the screen creates on its first start.
        assertEquals(List.of(tutorialTitle(), "Song A"), titles());
        waitFor(() -> rowTitles().contains("Song A"));
    }

    @Test
    public void rowMenuRenamesDuplicatesAndDeletes() {
        createProject("Song A");
        // getLatestDialog keeps returning the create dialog until a new one shows, so it is held
        // to tell the rename dialog apart from it.
        Dialog create = ShadowDialog.getLatestDialog();
        rowMenu("Song A", R.id.layout_t8);
        // The rename dialog opens from a background task, filled with the project's title.
        waitFor(() -> ShadowDialog.getLatestDialog() != create
                && inputOf(ShadowDialog.getLatestDialog()).equals("Song A"));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input)).setText("Song B");
        clickAndWait(rename.findViewById(R.id.ok_button));
        // Polls the store, since the rename is written by a background task.
        waitFor(() -> titles().contains("Song B"));

        // the device has room for the copy
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // From this item the list grows from two titles (tutorial, Song B) to three, the copy
        // titled Song B(1).
        rowMenu("Song B", R.id.layout_u8);
        waitFor(() -> titles().size() == 3);
        assertTrue(titles().contains("Song B(1)"));

        rowMenu("Song B", R.id.layout_v8);
        // The item opens a confirm dialog, and its OK button does the delete.
        clickAndWait(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        // Left are the tutorial and Song B(1).
        waitFor(() -> titles().size() == 2 && !titles().contains("Song B"));
    }

    @Test
    public void sortPopupOrdersTheListByName() {
        createProject("b");
        createProject("a");
        // Opens the sort popup; its window is fetched once and reused for the second choice below.
        clickAndWait(activity.findViewById(R.id.layout_ta));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        clickAndWait(popup.getContentView().findViewById(R.id.sortNameAsc));
        // The tutorial project stays pinned on top; the others follow the chosen order.
        assertEquals(List.of(tutorialTitle(), "a", "b"), rowTitles());
        clickAndWait(activity.findViewById(R.id.layout_ta));
        // The descending choice is read from the content view fetched at the first open.
        clickAndWait(popup.getContentView().findViewById(R.id.sortNameDesc));
        assertEquals(List.of(tutorialTitle(), "b", "a"), rowTitles());
    }

    /**
     * The Tutorial row opens the recording screen on the tutorial's first step; each step goes on
     * by a tap on its mark or its Next, the tutorial gives the project its tracks and takes, and
     * Finish on the last step stores the tutorial as complete.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tutorialProjectRunsTheTutorialFromItsFirstStepToItsEnd() {
        // The tutorial project is made on the screen's first start, possibly after setUp's idle,
        // so its row is waited for.
        waitFor(() -> rowTitles().contains(tutorialTitle()));
        RecyclerView list = activity.findViewById(R.id.layout_q8);
        // The index into rowTitles doubles as the child index, which holds while every child above
        // the row has a title.
        clickAndWait(list.getChildAt(rowTitles().indexOf(tutorialTitle())).findViewById(R.id.layout_n4));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), next.getComponent().getClassName());
        // Builds the recording screen from the Intent the list started, so it sees the tutorial
        // state the list set.
        ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class, next).setup();
        // The list reset the tutorial (not complete, step 0): the record screen starts it at step 1.
        waitFor(() -> shown(audio.get(), R.id.tutorial_arrow_bottom_label) != null);
        // The step counter reads step 1 of the tutorial's 13.
        assertEquals("1 / 13", ((TextView) shown(audio.get(), R.id.tutorial_arrow_bottom_step)).getText().toString());
        tutorialStep(audio.get(), true);                 // Add track: Track_1
        for (int step = 2; step <= 4; step++) {
            tutorialStep(audio.get(), false);            // at 3 and 4 the tutorial's take goes into Track_1
        }
        waitFor(() -> audio.get().getTrackList().get(0).getTakes().size() == 1);
        tutorialStep(audio.get(), true);                 // Edit opens the editor, which turns the device
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange can recreate the activity, so every later step reads audio.get()
        // again instead of holding the old instance.
        audio.configurationChange(app.getResources().getConfiguration()).visible();
        // Steps 6 to 13 make eight taps; only steps 7 and 9 are tapped on their highlight mark,
        // the rest on the tips button.
        for (int step = 6; step < 14; step++) {
            tutorialStep(audio.get(), step == 7 || step == 9);   // the marks on HQ and Start
        }
        // After step 13 the tips button is shown again and carries the Finish text.
        waitFor(() -> shown(audio.get(), R.id.tutorial_tips_button) != null);
        assertEquals(app.getString(R.string.tutorial_finish),
                ((TextView) shown(audio.get(), R.id.tutorial_tips_button)).getText().toString());
        // Taps Finish, the tips button, since onMark is false.
        tutorialStep(audio.get(), false);
        assertTrue(TutorialHelper.isTutorialComplete());
        // The tutorial fragment's dialog is gone once Finish is handled.
        assertNull(tutorialDialog(audio.get()));
        // The vocal and guitar track and the two tuned tracks, each with its take from the tutorial.
        assertEquals(3, audio.get().getTrackList().size());
        // The takes of the tracks load after the list is built, so each is polled until it holds
        // one.
        waitFor(() -> audio.get().getTrackList().stream().allMatch(t -> t.getTakes().size() == 1));
    }

    /** The tutorial's take is its asset's 16-bit samples as floats: twice the data, nothing more. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tutorialTakeHoldsOnlyTheAssetsSamples() throws Exception {
        waitFor(() -> rowTitles().contains(tutorialTitle()));
        RecyclerView list = activity.findViewById(R.id.layout_q8);
        clickAndWait(list.getChildAt(rowTitles().indexOf(tutorialTitle())).findViewById(R.id.layout_n4));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        tutorialStep(audio.get(), true);
        for (int step = 2; step <= 4; step++) {
            tutorialStep(audio.get(), false);
        }
        waitFor(() -> audio.get().getTrackList().get(0).getTakes().size() == 1);
        File wav = new File(SettingsPreferences.getInstance(app).getTutorialWavFilePath());
        long asset = app.getAssets().open("Tutorial_Audio.wav").readAllBytes().length;
        // Both files are taken to have a 44-byte header, and each 2-byte sample becomes a 4-byte
        // float. An asset of 1,044 bytes holds 1,000 data bytes, which gives 44 + 2,000 = 2,044
        // bytes. Any byte beyond that would make the file longer.
        assertEquals(44 + (asset - 44) * 2, wav.length());
    }

    /** Waits until the tutorial shows its step, then taps its mark (or Next). */
    private static void tutorialStep(AudioActivity audio, boolean onMark) {
        // A step counts as shown once either its tips button or its bottom arrow label is visible
        // inside the tutorial dialog.
        waitFor(() -> shown(audio, R.id.tutorial_tips_button) != null
                || shown(audio, R.id.tutorial_arrow_bottom_label) != null);
        // Without onMark the tips button is tapped, so steps run that way must show it.
        View tap = shown(audio, R.id.tutorial_tips_button);
        if (onMark) {
            ViewGroup scene = tutorialDialog(audio).findViewById(R.id.tutorial_overlay);
            for (int i = 0; i < scene.getChildCount(); i++) {
                // When the overlay holds several highlight views, the last child in order is the
                // one tapped.
                if (scene.getChildAt(i) instanceof TutorialHighlightView) tap = scene.getChildAt(i);
            }
        }
        clickAndWait(tap);
    }

    private static View shown(AudioActivity audio, int id) {
        Dialog dialog = tutorialDialog(audio);
        View view = dialog == null ? null : dialog.findViewById(id);
        // Null unless the dialog exists, holds the view, and the view and all its ancestors are
        // visible.
        return view != null && view.isShown() ? view : null;
    }

    private static Dialog tutorialDialog(AudioActivity audio) {
        // Returns the first TutorialDialogFragment with a live dialog; null when none is showing,
        // which the Finish check relies on.
        for (Fragment f : audio.getSupportFragmentManager().getFragments()) {
            if (f instanceof TutorialDialogFragment && ((TutorialDialogFragment) f).getDialog() != null) {
                return ((TutorialDialogFragment) f).getDialog();
            }
        }
        return null;
    }

    private void createProject(String name) {
        clickAndWait(activity.findViewById(R.id.new_project_button));
        TwoOptionDialog source = (TwoOptionDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TwoOptionDialog.TAG);
        // Picks the dialog's top option, which then opens a dialog with a name input.
        clickAndWait(source.getDialog().findViewById(R.id.option_top));
        // The name dialog may open from a background task, so the wait lasts until the latest
        // dialog has an input field.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.input) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(name);
        clickAndWait(dialog.findViewById(R.id.ok_button));
        // Polls the store until the new title is written.
        waitFor(() -> titles().contains(name));
    }

    private void rowMenu(String title, int itemId) {
        waitFor(() -> rowTitles().contains(title));
        RecyclerView list = activity.findViewById(R.id.layout_q8);
        View row = list.getChildAt(rowTitles().indexOf(title));
        // Opens the row's popup and then clicks the item with itemId in the newest popup window.
        clickAndWait(row.findViewById(R.id.layout_z8));
        clickAndWait(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(itemId));
    }

    /** The titles of the rows the list shows, top to bottom (the footer row has none). */
    private List<String> rowTitles() {
        RecyclerView list = activity.findViewById(R.id.layout_q8);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.layout_s8);
            // Rows without a title view, such as the footer, are skipped, so the list can be
            // shorter than the child count.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private String tutorialTitle() {
        return app.getString(R.string.tutorialProjectName);
    }

    private static String inputOf(Dialog dialog) {
        EditText input = dialog == null ? null : dialog.findViewById(R.id.input);
        // Returns "" rather than failing when there is no dialog or input yet, so a waitFor
        // predicate can call it on any dialog.
        return input == null ? "" : input.getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles come in the store's order; the new-project test expects the tutorial first.
        for (Scene scene : ProjectStore.getInstance(app).getAllProjects()) {
            titles.add(scene.getTitle());
        }
        return titles;
    }

    private static void clickAndWait(View view) {
        view.performClick();
        // Runs only the main-looper work the click queued; results from background tasks still
        // need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
