package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.WelcomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.ui.dialog.TwoOptionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupWindow;

/** The project list: new, open, rename, duplicate, delete and sort through its own buttons. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProjectManagerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProjectManagerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newProjectIsStoredAndOpensTheRecordingScreen() {
        createProject("Song A");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(List.of("Song A"), titles());
    }

    @Test
    public void rowMenuRenamesDuplicatesAndDeletes() {
        createProject("Song A");
        rowMenu(R.id.layout_t8);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input)).setText("Song B");
        clickAndWait(rename.findViewById(R.id.ok_button));
        waitFor(() -> titles().contains("Song B"));

        rowMenu(R.id.layout_u8);
        waitFor(() -> titles().size() == 2);
        assertTrue(titles().get(1).startsWith("Song B"));

        rowMenu(R.id.layout_v8);
        clickAndWait(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        waitFor(() -> titles().size() == 1);
    }

    @Test
    public void sortPopupOrdersTheListByName() {
        createProject("b");
        createProject("a");
        clickAndWait(activity.findViewById(R.id.layout_ta));
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickAndWait(popup.getContentView().findViewById(R.id.sortNameAsc));
        RecyclerView list = activity.findViewById(R.id.layout_q8);
        assertEquals("a", rowTitle(list, 0));
        clickAndWait(activity.findViewById(R.id.layout_ta));
        clickAndWait(popup.getContentView().findViewById(R.id.sortNameDesc));
        assertEquals("b", rowTitle(list, 0));
    }

    private void createProject(String name) {
        clickAndWait(activity.findViewById(R.id.new_project_button));
        TwoOptionDialog source = (TwoOptionDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TwoOptionDialog.TAG);
        clickAndWait(source.getDialog().findViewById(R.id.option_top));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.input) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(name);
        clickAndWait(dialog.findViewById(R.id.ok_button));
        waitFor(() -> titles().contains(name));
    }

    private void rowMenu(int itemId) {
        RecyclerView list = activity.findViewById(R.id.layout_q8);
        clickAndWait(list.getChildAt(0).findViewById(R.id.layout_z8));
        clickAndWait(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(itemId));
    }

    private static String rowTitle(RecyclerView list, int row) {
        return ((android.widget.TextView) list.getChildAt(row).findViewById(R.id.layout_s8)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Scene scene : ProjectStore.getInstance(app).getAllProjects()) {
            titles.add(scene.getTitle());
        }
        return titles;
    }

    private static void clickAndWait(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
