package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.command.Command;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * On the edit screen recorded regions are tapped and cut, copied, pasted, moved and deleted
 * through their popup; each edit is undone and redone with the screen's buttons.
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
        List<String> heard = new ArrayList<>();               // what the command listeners are told
        CommandManager.addListener(edited.getLifecycle(), new CommandManager.CommandListener() {
            @Override public void onExecuted(Command command) { heard.add("executed"); }
            @Override public void onUndone(Command command) { heard.add("undone"); }
            @Override public void onRedone(Command command) { heard.add("redone"); }
        });
        tap(region);                                            // selects the region, shows its menu
        menuButton(R.id.CUT_BUTTON_ID).performClick();
        assertEquals(0, groupsAfterCommands(track, 0));

        edit.binding.secondTransImageButton.performClick();   // undo
        assertEquals(1, groupsAfterCommands(track, 1));
        edit.binding.transImageButton.performClick();         // redo
        assertEquals(0, groupsAfterCommands(track, 0));
        assertTrue(CommandManager.canUndo());
        idle();
        assertEquals(Arrays.asList("executed", "undone", "redone"), heard);
    }

    /**
     * Two recorded tracks: the first track's region is copied and pasted into the second track's
     * lane, then the pasted region is moved and deleted; each edit is undone and redone.
     */
    @Test
    public void regionPastedIntoAnotherTrackIsMovedAndDeleted() throws Exception {
        AudioActivity activity = openAudioActivity("paste");
        Project first = recordTake(activity);
        recordTake(activity);
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("w960dp-h600dp-land");   // tall enough to show both lanes
        waitFor(() -> edited.getTrackList().size() == 2 && edited.getTrackList().get(1).getGroups().size() == 1);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        Project second = edited.getTrackList().get(1);
        ProjectStore store = ProjectStore.getInstance(edited);
        Take source = first.getTakes().get(0);

        tap(regionViews(lane(edit.requireView(), first.getId())).get(0));
        menuButton(R.id.COPY_BUTTON_ID).performClick();
        lane(edit.requireView(), second.getId()).performClick();  // the paste menu of the empty lane
        idle();
        edit.binding.waveformLayout.getSeekBar().setProgress(3000);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.PASTE_BUTTON_ID).performClick();
        assertEquals(2, groupsAfterCommands(second, 2));
        assertEquals(1, store.getTakesByTrack(first.getId()).size());
        Take copy = store.getTakesByTrack(second.getId()).stream().filter(t -> t.getStartTime() == 3000).findFirst().get();
        assertEquals(first.getKind(), copy.getProjectId());
        assertNotEquals(source.getTakeFile(), copy.getTakeFile());      // its own file, with the take's sound
        assertEquals(source.getFile().length(), copy.getFile().length());
        TakeGroup pasted = store.getClipsByTrack(second.getId()).stream().filter(g -> g.getStartTime() == 3000).findFirst().get();
        assertTrue(pasted.getSegments().stream().anyMatch(m -> m.getTakeId() == copy.getTakeId()));  // it sounds the copy

        // Files that leave the project with an edit are deleted when the history is cleared.
        java.util.Set<String> dropped = org.robolectric.util.ReflectionHelpers.getStaticField(CommandManager.class, "pendingFiles");
        edit.binding.secondTransImageButton.performClick();   // undo: the pasted row goes
        assertEquals(1, groupsAfterCommands(second, 1));
        assertEquals(1, store.getTakesByTrack(second.getId()).size());
        assertTrue(dropped.contains(copy.getFile().getAbsolutePath()));
        edit.binding.transImageButton.performClick();         // redo
        assertEquals(2, groupsAfterCommands(second, 2));
        assertEquals(2, store.getTakesByTrack(second.getId()).size());
        assertFalse(dropped.contains(copy.getFile().getAbsolutePath()));

        waitFor(() -> regionViews(lane(edit.requireView(), second.getId())).size() == 2);
        tap(regionViews(lane(edit.requireView(), second.getId())).get(1));
        menuButton(R.id.MOVE_RIGHT_BUTTON_ID).performClick();
        waitForCommands();
        waitFor(() -> store.getClipsByTrack(second.getId()).stream().noneMatch(g -> g.getStartTime() == 3000));
        int moved = store.getClipsByTrack(second.getId()).stream().mapToInt(TakeGroup::getStartTime).max().getAsInt();
        assertTrue(moved > 3000);
        edit.binding.secondTransImageButton.performClick();   // undo the move
        waitForCommands();
        waitFor(() -> store.getClipsByTrack(second.getId()).stream().anyMatch(g -> g.getStartTime() == 3000));
        assertTrue(store.getClipsByTrack(second.getId()).stream().anyMatch(g -> g.getStartTime() == 3000));
        edit.binding.transImageButton.performClick();         // redo it
        waitForCommands();
        waitFor(() -> store.getClipsByTrack(second.getId()).stream().anyMatch(g -> g.getStartTime() == moved));
        assertTrue(store.getClipsByTrack(second.getId()).stream().anyMatch(g -> g.getStartTime() == moved));

        waitFor(() -> regionViews(lane(edit.requireView(), second.getId())).size() == 2);
        tap(regionViews(lane(edit.requireView(), second.getId())).get(1));
        menuButton(R.id.DELETE_BUTTON_ID).performClick();
        assertEquals(1, groupsAfterCommands(second, 1));
        assertEquals(1, store.getTakesByTrack(second.getId()).size());
        edit.binding.secondTransImageButton.performClick();   // undo the delete
        assertEquals(2, groupsAfterCommands(second, 2));
        edit.binding.transImageButton.performClick();         // redo it
        assertEquals(1, groupsAfterCommands(second, 1));
    }

    /**
     * Phone turned to landscape: a tap at the take's centre opens its menu; a tap on the empty lane
     * closes it and clears the take's mark, so the next tap on the take opens the menu again, with no
     * Paste while nothing is copied. After Copy, a tap on the empty lane clears the mark and the next
     * opens Paste, which pastes at the seek bar's place: the pasted block starts under the thumb's centre.
     * After Copy on the first take, a tap on the pasted one clears the first's mark, so once that
     * menu is closed the first take's menu opens again.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void closedRegionMenuOpensAgainAndPastes() throws Exception {
        AudioActivity activity = openAudioActivity("reopen");
        recordTake(activity);
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        waitFor(() -> edited.getTrackList().size() == 1 && edited.getTrackList().get(0).getGroups().size() == 1);
        Project track = edited.getTrackList().get(0);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        jp.co.draratro.mc.musicpro.ui.view.EditorWaveView region = edit.requireView().findViewById(R.id.region_wave);
        android.graphics.Rect shown = new android.graphics.Rect();           // the lane's row shows most of it
        assertTrue(region.getGlobalVisibleRect(shown));
        float x = shown.exactCenterX(), y = shown.exactCenterY(), lane = x + region.getWidth();
        press(region, x, y);                                    // the menu
        ViewGroup laneView = lane(edit.requireView(), track.getId());   // the take's drag shadow: its picture, cut from the screen at the take
        int[] takeAt = new int[2];
        android.graphics.Bitmap picture = null;
        for (int i = 0; i < laneView.getChildCount(); i++) {
            View child = laneView.getChildAt(i);
            if (child instanceof jp.co.draratro.mc.musicpro.ui.waveform.TakeLaneView) child.getLocationInWindow(takeAt);
            if (child instanceof jp.co.draratro.mc.musicpro.ui.view.DraggableShadowImageView) picture = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) child).getDrawable()).getBitmap();
        }
        assertEquals("the drag shadow's picture is cut at the take", takeAt[0], Shadows.shadowOf(picture).getCreatedFromX());
        press(region, lane, y);                                 // closes it
        assertFalse(region.isSelectedRange());
        press(region, x, y);                                    // opens it again
        android.widget.PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertFalse(menu.getContentView().findViewById(R.id.PASTE_BUTTON_ID).isShown());   // nothing copied yet
        tapOnScreen(menu.getContentView().findViewById(R.id.MENU_BUTTON_ID));
        tapOnScreen(menu.getContentView().findViewById(R.id.COPY_BUTTON_ID));
        press(region, lane, y);                                 // clears the mark
        press(region, lane, y);                                 // the paste menu
        edit.binding.waveformLayout.getSeekBar().setProgress(3000);
        tapOnScreen(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.PASTE_BUTTON_ID));
        assertEquals(2, groupsAfterCommands(track, 2));
        waitFor(() -> regionViews(lane(edit.requireView(), track.getId())).size() == 2);
        android.widget.SeekBar bar = edit.binding.waveformLayout.getSeekBar();   // the thumb as drawn, over the pasted block's start
        int[] barAt = new int[2], pastedAt = new int[2];
        bar.getLocationInWindow(barAt);
        regionViews(lane(edit.requireView(), track.getId())).get(1).getLocationInWindow(pastedAt);
        assertEquals("the thumb's centre against the pasted block's left edge", pastedAt[0],
                barAt[0] - bar.getScrollX() + bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().exactCenterX(), 4);

        // Copy on the first take, a tap on the pasted one opens its menu and clears the first's mark;
        // once that menu is closed, a tap on the first take opens its menu again.
        List<View> takes = regionViews(lane(edit.requireView(), track.getId()));
        View root = takes.get(0).getRootView();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));             // a frame ends the lane's scroll to the seek bar
        assertTrue(takes.get(1).getGlobalVisibleRect(shown));
        press(root, x, y);
        tapOnScreen(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.MENU_BUTTON_ID));
        tapOnScreen(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.COPY_BUTTON_ID));
        press(root, shown.exactCenterX(), y);                   // the pasted take's menu
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse("the copied take stays marked", ((jp.co.draratro.mc.musicpro.ui.view.EditorWaveView) takes.get(0)).isSelectedRange());
        press(root, (x + shown.exactCenterX()) / 2, y);         // closes it
        press(root, x, y);                                      // the first take's menu again
        assertTrue("no menu on the first take", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // Closed, and a finger drawn left along the lane between the takes: the lanes and the seek bar scroll together.
        press(root, (x + shown.exactCenterX()) / 2, y);
        drawAlong(root, (x + shown.exactCenterX()) / 2, y, -200);
        bar.getLocationInWindow(barAt);
        takes.get(1).getLocationInWindow(pastedAt);
        assertEquals("the thumb's centre against the pasted block's left edge, scrolled", pastedAt[0],
                barAt[0] - bar.getScrollX() + bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().exactCenterX(), 4);
    }

    /** A finger down and up at a point of the view's window, through the window's root. */
    private static void press(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The region waves under a view, in layout order. */
    private static List<View> regionViews(View root) {
        List<View> found = new ArrayList<>();
        if (root.getId() == R.id.region_wave) found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(regionViews(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** Opens the shown region menu's full list and returns one of its buttons. */
    private static View menuButton(int id) {
        View content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.findViewById(R.id.MENU_BUTTON_ID).performClick();
        return content.findViewById(id);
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

    /** The high-quality button, on a recorded take, starts the server check, which stops at the hidden server settings. */
    @Test
    public void highQualityButtonStopsAtTheHiddenServerSettings() throws Exception {
        java.util.List<String> stops = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            java.io.StringWriter trace = new java.io.StringWriter();
            error.printStackTrace(new java.io.PrintWriter(trace));
            stops.add(trace.toString());
        });
        AudioActivity activity = openAudioActivity("hq");
        recordTake(activity);
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        waitFor(() -> edited.getTrackList().size() == 1 && edited.getTrackList().get(0).getGroups().size() == 1);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        waitFor(() -> edit.binding.highQualityButton.isEnabled());
        Shadows.shadowOf(edited.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        android.net.ConnectivityManager connectivity = edited.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);

        edit.binding.highQualityButton.performClick();        // the server check before the conversion page
        waitFor(() -> stops.stream().anyMatch(t -> t.contains("AwsApiClient.executeRequest")));
        assertTrue(stops.toString(), stops.stream().anyMatch(t -> t.contains("AwsApiClient.executeRequest")));
        for (String stop : stops.toArray(new String[0])) {
            assertTrue(stop, stop.contains("ServerSettings.readDefaultSettings"));
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * On a phone, a track's menu button, within the window, opens the track menu; its Rename item
     * opens the rename dialog. Every other control the row shows does something on a tap too (the
     * track button shows the track's type), and no conversion's Cancel shows; Takes opens the take list.
     * At the list's end Add track shows whole and opens the track type dialog.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void trackMenuRenamesTheTrack() throws Exception {
        AudioActivity activity = openAudioActivity("trackmenu");
        recordTake(activity);
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        waitFor(() -> edited.getTrackList().size() == 1 && edit.requireView().findViewById(R.id.menu_button) != null);
        java.util.ArrayDeque<View> header = new java.util.ArrayDeque<>(List.of(edit.requireView().findViewById(R.id.top_controls)));
        while (!header.isEmpty()) {
            View view = header.pop();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) header.push(((ViewGroup) view).getChildAt(i));
            if (view.isShown() && (view.isClickable() || view instanceof android.widget.ImageView) && view.getId() != R.id.p4) {
                assertTrue(view + " does nothing on a tap", view.hasOnClickListeners() || view instanceof android.widget.CompoundButton
                        && org.robolectric.util.ReflectionHelpers.getField(view, "mOnCheckedChangeListener") != null);
            }
        }
        java.util.ArrayList<View> cancels = new java.util.ArrayList<>();     // no conversion runs: no Cancel shows
        edit.requireView().findViewsWithText(cancels, "Cancel", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        cancels.removeIf(view -> !view.isShown());
        assertEquals(List.of(), cancels);
        edit.requireView().findViewById(R.id.z4).performClick();             // Takes opens the row's take list
        idle();
        assertTrue(edit.requireView().findViewById(R.id.C4).isShown());
        tapOnScreen(edit.requireView().findViewById(R.id.menu_button));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_v5).performClick();
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView title = dialog.findViewById(android.R.id.content).findViewById(R.id.title);
        assertEquals("Rename track", title.getText().toString());
        dialog.dismiss();
        androidx.recyclerview.widget.RecyclerView list = edit.binding.waveformLayout.getTrackList();
        list.scrollBy(0, list.computeVerticalScrollRange());              // the list's end
        idle();
        java.util.ArrayList<View> add = new java.util.ArrayList<>();
        list.findViewsWithText(add, "Add track", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue("Add track " + add.get(0) + " shows " + shown, add.get(0).getGlobalVisibleRect(shown) && shown.height() >= 48);
        tapOnScreen(add.get(0));
        assertTrue(((androidx.fragment.app.DialogFragment) edited.getSupportFragmentManager().findFragmentByTag(
                jp.co.draratro.mc.musicpro.ui.dialog.TrackTypeDialog.TAG)).getDialog().isShowing());
    }

    /**
     * A failed conversion, as the service keeps it for the track, shows on the edit screen's row
     * bar; a tap on its text opens the error dialog, whose OK clears the bar.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void failedConversionOpensItsErrorFromTheRow() throws Exception {
        AudioActivity activity = openAudioActivity("hqfail");
        Project track = recordTake(activity);
        jp.co.draratro.mc.musicpro.service.HighQualityServiceManager.saveTrackState(track, 5, 0);  // upload failed
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        waitFor(() -> edited.getTrackList().size() == 1 && edit.requireView().findViewById(R.id.M3) != null);
        View bar = edit.requireView().findViewById(R.id.M3);
        waitFor(bar::isShown);
        View row = bar;
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        int[] barAt = new int[2], listAt = new int[2];
        bar.getLocationInWindow(barAt);
        ((View) row.getParent()).getLocationInWindow(listAt);
        ((View) row.getParent()).scrollBy(0, barAt[1] - listAt[1]);         // the list scrolls to the bar
        idle();
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        tapOnScreen(bar.findViewById(R.id.studio_tuning_error_text));
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("no error dialog", error != before && error.isShowing());
        tapOnScreen(error.findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.ok_button));
        waitFor(() -> !bar.isShown());
    }

    /**
     * The conversion notification opens its project (project_id) while the tutorial project is the
     * current one: the screen starts on that project's edit page.
     */
    @Test
    public void notificationOpensItsProjectFromTheTutorial() {
        openAudioActivity("notified");
        jp.co.draratro.mc.musicpro.data.ProjectManager projects = jp.co.draratro.mc.musicpro.data.ProjectManager.getInstance();
        int notified = (int) projects.getProjectId();
        for (jp.co.draratro.mc.musicpro.data.Scene scene : ProjectStore.getInstance(RuntimeEnvironment.getApplication()).getAllProjects()) {
            if (projects.isTutorialProject(scene.getId())) {
                projects.setProjectId(scene.getId());
                projects.setCurrentProject(scene);
            }
        }
        assertNotEquals(notified, projects.getProjectId());
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
        intent.putExtra("project_id", notified);
        AudioActivity opened = org.robolectric.Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
        idle();
        assertEquals(notified, projects.getProjectId());
        assertNotNull(screen(opened, AudioEditFragment.class));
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
        waitForCommands();
        waitFor(() -> track.getGroups().size() == expected);
        return track.getGroups().size();
    }

    /**
     * Phone turned to landscape, Vocal and Guitar tracks with takes and a Piano track: a finger
     * drawn down the list scrolls it to Track_1; held on Track_1's header (x 60) for the drag
     * delay, then drawn down past Track_2, it swaps the two tracks, on the screen and in the store.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void trackHeaderHeldAndDrawnDownSwapsTheTracks() throws Exception {
        AudioActivity activity = openAudioActivity("reorder");
        Project vocal = recordTake(activity);
        Project guitar = addTrack(activity, jp.co.draratro.mc.musicpro.setting.TrackType2.TRACK_TYPE_GUITAR);
        org.robolectric.util.ReflectionHelpers.<jp.co.draratro.mc.musicpro.ui.waveform.adapter.TrackVolumeAdapter>getField(
                screen(activity, RecordingFragment.class), "trackVolumeAdapter").selectTrack(guitar.getId());
        recordInto(activity, guitar.getId(), 0.25f, screen(activity, RecordingFragment.class).binding.recordButton::performClick);
        addTrack(activity, jp.co.draratro.mc.musicpro.setting.TrackType2.TRACK_TYPE_PIANO);
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        waitFor(() -> edited.getTrackList().size() == 3);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        View root = edit.requireView().getRootView();
        org.robolectric.shadows.ShadowLooper looper = Shadows.shadowOf(android.os.Looper.getMainLooper());
        int[] at = new int[2];
        edit.binding.waveformLayout.getTrackList().getLocationInWindow(at);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);   // frames follow the clock while a drag scrolls the list
        for (long hold : new long[]{0, 700}) {                          // drawn at once (scrolls), then held first
            long down = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, at[1] + 30, 0));
            looper.idleFor(java.time.Duration.ofMillis(hold));
            for (int dy = 10, frame = 0; dy <= 130 || hold > 0 && frame++ < 60 && edited.getTrackList().get(0).getId() != guitar.getId(); dy += 10) {
                looper.idleFor(java.time.Duration.ofMillis(16));       // past the list's bottom it scrolls: held until the rows swap
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 60, at[1] + 30 + Math.min(dy, 130), 0));
            }
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, at[1] + 160, 0));
            looper.idleFor(java.time.Duration.ofMillis(500));
        }
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        assertEquals(List.of(guitar.getId(), vocal.getId()), List.of(edited.getTrackList().get(0).getId(), edited.getTrackList().get(1).getId()));
        ProjectStore store = ProjectStore.getInstance(edited);
        java.util.function.IntSupplier orderOfVocal = () -> store.getTracksByProject(jp.co.draratro.mc.musicpro.data.ProjectManager.getInstance().getProjectId()).stream()
                .filter(t -> t.getId() == vocal.getId()).findFirst().get().getTempo();
        waitFor(() -> orderOfVocal.getAsInt() == 2);
        assertEquals(2, orderOfVocal.getAsInt());
    }

    /**
     * Phone turned, three tracks with takes, the list opened at Track_3 and its Takes button tapped:
     * drawn down until Track_2's header shows above it, a hold on that header (x 60) starts Track_2's
     * drag, and Track_3's takes stay open.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void trackHeaderHeldInTheScrolledListLeavesTheNextTracksTakesOpen() throws Exception {
        AudioActivity activity = openAudioActivity("reorderscrolled");
        for (int i = 0; i < 3; i++) recordTake(activity);
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        waitFor(() -> edited.getTrackList().size() == 3);
        androidx.recyclerview.widget.RecyclerView list = screen(edited, AudioEditFragment.class).binding.waveformLayout.getTrackList();
        View root = list.getRootView();
        org.robolectric.shadows.ShadowLooper looper = Shadows.shadowOf(android.os.Looper.getMainLooper());
        looper.idleFor(java.time.Duration.ofMillis(300));              // the list scrolls to the selected Track_3
        java.util.function.IntFunction<jp.co.draratro.mc.musicpro.databinding.WaveformBinding> row = p ->
                org.robolectric.util.ReflectionHelpers.getField(list.findViewHolderForAdapterPosition(p), "binding");
        tapOnScreen(row.apply(2).secondaryToggleButton);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);   // frames follow the clock, as in a track drag
        long swipe = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(swipe, swipe, MotionEvent.ACTION_DOWN, 60, at[1] + 5, 0));
        for (int dy = 10; dy <= 110; dy += 10) {
            looper.idleFor(java.time.Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 60, at[1] + 5 + dy, 0));
        }
        looper.idleFor(java.time.Duration.ofMillis(300));              // held still (no fling), then lifted
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), action, 60, at[1] + 115, 0));
        }
        looper.idleFor(java.time.Duration.ofMillis(500));              // any drag the swipe began has ended, by the clock
        View button = row.apply(1).secondaryToggleButton, takes = row.apply(2).unblockRecyclerView;
        int[] head = new int[2];
        button.getLocationInWindow(head);
        assertTrue("Track_2's header and Track_3's takes show", head[1] + button.getHeight() - 5 > at[1] && takes.isShown());
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, head[1] + button.getHeight() - 5, 0));
        looper.idleFor(java.time.Duration.ofMillis(700));
        assertTrue("Track_3's takes close while Track_2 is held", takes.isShown());
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, head[1] + button.getHeight() - 5, 0));
        looper.idleFor(java.time.Duration.ofMillis(500));              // the drag's recover animation ends while frames follow the clock
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
    }

    /**
     * Phone turned, the volume panel open: a finger held on the track's volume slider in the header
     * column (x 100) for longer than the drag delay, then slid right, sets the track's volume.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void volumeSliderHeldInTheHeaderColumnThenSlidSetsTheVolume() throws Exception {
        AudioActivity activity = openAudioActivity("volumehold");
        Project track = recordTake(activity);
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        waitFor(() -> edited.getTrackList().size() == 1);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        tapOnScreen(edit.binding.waveformLayout.getVolumeButton());
        android.widget.SeekBar bar = edit.requireView().findViewById(R.id.boomKontrollSeekBar);
        View root = bar.getRootView(), list = edit.binding.waveformLayout.getTrackList();
        org.robolectric.shadows.ShadowLooper looper = Shadows.shadowOf(android.os.Looper.getMainLooper());
        int[] listAt = new int[2], barAt = new int[2];
        list.getLocationInWindow(listAt);
        bar.getLocationInWindow(barAt);
        float laneX = list.getWidth() * 3 / 4f, from = listAt[1] + list.getHeight() - 8;   // the list drawn up on the lane, held still before the lift
        long swipe = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(swipe, swipe, MotionEvent.ACTION_DOWN, laneX, from, 0));
        float to = from;
        while (to > from + listAt[1] + list.getHeight() - barAt[1] - bar.getHeight() - 18) {
            looper.idleFor(java.time.Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, laneX, to -= 10, 0));
        }
        looper.idleFor(java.time.Duration.ofMillis(300));
        root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, laneX, to, 0));
        idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(bar.getGlobalVisibleRect(shown) && shown.height() == bar.getHeight());
        int level = bar.getProgress();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);   // frames follow the clock, as in a track drag
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, shown.exactCenterY(), 0));
        looper.idleFor(java.time.Duration.ofMillis(700));
        for (int x = 110; x <= 200; x += 10) {
            looper.idleFor(java.time.Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, shown.exactCenterY(), 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, shown.exactCenterY(), 0));
        looper.idleFor(java.time.Duration.ofMillis(500));              // any drag has ended before the unbounded idle
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        idle();
        assertNotEquals(level, bar.getProgress());
        ProjectStore store = ProjectStore.getInstance(edited);
        waitFor(() -> store.getTrackById(track.getId()).getTrackVolume() == bar.getProgress());
        assertEquals(bar.getProgress(), store.getTrackById(track.getId()).getTrackVolume());
        // the Pitch tab (the Reverb tab's switch on, as the rows' effects need): a tap on the row's
        // pitch bar opens the track's pitch controls (its track id went to the adapter as a row index)
        for (int tab : new int[]{R.id.VOLUME_TAB_REVERB_VIEW_ID, R.id.AUDIO_REVERB_BUTTON_ID, R.id.VOLUME_TAB_PITCH_VIEW_ID}) {
            tapOnScreen(edit.requireView().findViewById(tab));
            looper.idleFor(java.time.Duration.ofMillis(100));
        }
        View tips = edit.requireView().findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.layout_vocal_tips);
        int[] tipsAt = new int[2];
        swipe = SystemClock.uptimeMillis();                           // the list drawn up until the bar lies 10 px above its end
        root.dispatchTouchEvent(MotionEvent.obtain(swipe, swipe, MotionEvent.ACTION_DOWN, laneX, to = from, 0));
        for (tips.getLocationInWindow(tipsAt); tipsAt[1] + tips.getHeight() > listAt[1] + list.getHeight() - 10 && to > listAt[1]; tips.getLocationInWindow(tipsAt)) {
            looper.idleFor(java.time.Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, laneX, to -= 10, 0));
        }
        looper.idleFor(java.time.Duration.ofMillis(300));                 // held still, then lifted
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), action, laneX, to, 0));
        }
        idle();
        tapOnScreen(tips);
        View pitch = edit.requireView().findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.layout_vocal_alert);
        assertTrue(pitch.isShown());
        assertFalse("the volume/reverb step row is not shown on the Pitch tab", bar.isShown());
        // closed at their close button: the row's header is back at its height, its toggles whole
        // (the row's resize, 300 ms, had set them 16 px high)
        tapOnScreen(edit.requireView().findViewById(R.id.vocal_btn_close));
        looper.idleFor(java.time.Duration.ofMillis(400));
        View header = edit.requireView().findViewById(R.id.j4), takes = header.findViewById(R.id.z4);
        assertFalse(pitch.isShown());
        assertTrue(header.getHeight() + " px", takes.getHeight() >= takes.getMinimumHeight() && header.getHeight() >= takes.getHeight());
        // opened again, the list drawn up until the first slider's steps show: the left (lowering) one lowers the stored speed by one
        tapOnScreen(tips);
        looper.idleFor(java.time.Duration.ofMillis(400));                 // the row's resize
        View lower = ((ViewGroup) edit.requireView().findViewById(R.id.vocal_seek_bar1).getParent()).getChildAt(0);
        swipe = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(swipe, swipe, MotionEvent.ACTION_DOWN, laneX, to = from, 0));
        for (lower.getLocationInWindow(tipsAt); tipsAt[1] + lower.getHeight() > listAt[1] + list.getHeight() && to > listAt[1]; lower.getLocationInWindow(tipsAt)) {
            looper.idleFor(java.time.Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, laneX, to -= 10, 0));
        }
        looper.idleFor(java.time.Duration.ofMillis(300));
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), action, laneX, to, 0));
        }
        idle();
        float speed = store.getTrackById(track.getId()).getPan();
        tapOnScreen(lower);
        waitFor(() -> store.getTrackById(track.getId()).getPan() == speed - 1);
    }

    /**
     * Phone turned, three takes of 440, 660 and 880 Hz recorded from 0 ms into one region of Track_2
     * (Track_1 empty: no take's id is its track's id), Takes on in the track's header: each take shows
     * as a row in the lane; the list drawn up to Take_1's row, a
     * tap in its middle makes Take_1 play there, and the newest take around it. Take_1's > move from
     * the take menu undone, a tap on Take_2 makes Take_2 play there in the region Play reads; Undo
     * brings Take_1 back, Redo Take_2. Take_2 deleted from its take menu, the newest take's file is
     * kept once another project is opened.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void takeTappedInItsMiddlePlaysThere() throws Exception {
        AudioActivity activity = openAudioActivity("comp");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        addTrack(activity, jp.co.draratro.mc.musicpro.setting.TrackType2.TRACK_TYPE_VOCAL);   // the takes go on Track_2: its id is no take's id
        int id = addTrack(activity, jp.co.draratro.mc.musicpro.setting.TrackType2.TRACK_TYPE_VOCAL).getId();
        org.robolectric.util.ReflectionHelpers.<jp.co.draratro.mc.musicpro.ui.waveform.adapter.TrackVolumeAdapter>getField(
                rec, "trackVolumeAdapter").selectTrack(id);
        for (int hz : new int[]{440, 660, 880}) {
            int[] at = {0};
            recordInto(activity, id, 0.25f, () -> {                 // the mic hears a sine of hz as Rec is pressed
                ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                        for (int i = 0; i < size; i++) data[offset + i] = 0.25f * (float) Math.sin(2 * Math.PI * hz * at[0]++ / 48000);
                        return size;
                    }
                });
                rec.binding.recordButton.performClick();
            });
        }
        activity.showEditPage();
        idle();
        AudioActivity edited = rotate("+land");
        waitFor(() -> edited.getTrackList().size() == 2 && edited.getTrackList().get(1).getGroups().size() == 1);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        Project track = edited.getTrackList().get(1);
        int first = track.getTakes().stream().mapToInt(Take::getTakeId).min().getAsInt(), newest = first + 2;
        java.util.function.IntUnaryOperator takeAt = ms -> track.getGroups().get(0).getSegments().stream()   // the live region Play reads
                .filter(m -> m.getStartTime() <= ms && ms < m.getEndTime()).findFirst().get().getTakeId();
        java.util.function.IntSupplier startOfTake1 = () -> track.getTakes().stream().filter(t -> t.getTakeId() == first).findFirst().get().getStartPos();
        org.robolectric.shadows.ShadowLooper looper = Shadows.shadowOf(android.os.Looper.getMainLooper());
        looper.idleFor(java.time.Duration.ofMillis(300));               // the list scrolls to the selected Track_2
        View header = lane(edit.requireView(), id);
        while (header.getParent() != edit.binding.waveformLayout.getTrackList()) header = (View) header.getParent();
        tapOnScreen(header.findViewById(R.id.z4));                      // Takes on in Track_2's header
        looper.idleFor(java.time.Duration.ofMillis(500));               // the lanes' posted refreshes and the screen's delayed scroll to the track run
        View take = lane(edit.requireView(), id).getRegionViewList().get(0).getTakeWaveView(first), root = take.getRootView();
        View list = edit.binding.waveformLayout.getTrackList();
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        android.graphics.Rect shown = new android.graphics.Rect();
        java.util.function.BooleanSupplier whole = () -> take.getGlobalVisibleRect(shown) && shown.height() == take.getHeight();
        float laneX = list.getWidth() * 3 / 4f;
        for (int swipes = 0; swipes < 5 && !whole.getAsBoolean(); swipes++) {   // a finger draws the list up, held still before each lift
            float to = listAt[1] + list.getHeight() - 8;
            long swipe = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, swipe, MotionEvent.ACTION_DOWN, laneX, to, 0));
            while (!whole.getAsBoolean() && to > listAt[1] + 8) {
                looper.idleFor(java.time.Duration.ofMillis(16));
                root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, laneX, to -= 10, 0));
            }
            looper.idleFor(java.time.Duration.ofMillis(300));
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, laneX, to, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(swipe, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, laneX, to, 0));
            idle();
        }
        assertTrue("Take_1's row shows whole", whole.getAsBoolean());
        press(take, shown.exactCenterX(), shown.exactCenterY());
        waitForCommands();
        List<jp.co.draratro.mc.musicpro.data.Segment> areas = new ArrayList<>(ProjectStore.getInstance(edited).getMergesByRegion(track.getGroups().get(0).getGroupId()));
        areas.sort(java.util.Comparator.comparingLong(jp.co.draratro.mc.musicpro.data.Segment::getStartTime));
        assertEquals(List.of(newest, first, newest), areas.stream().map(jp.co.draratro.mc.musicpro.data.Segment::getTakeId).collect(java.util.stream.Collectors.toList()));
        assertTrue(areas.get(1).getStartTime() < 500 && areas.get(1).getEndTime() > 500);

        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tapOnScreen(menu.findViewById(R.id.MENU_BUTTON_ID));
        tapOnScreen(menu.findViewById(R.id.MOVE_RIGHT_BUTTON_ID));      // the take menu's >
        waitForCommands();
        assertTrue(startOfTake1.getAsInt() > 0);
        undoThroughMenu(edit.binding.secondTransImageButton);           // Undo
        waitForCommands();
        waitFor(() -> startOfTake1.getAsInt() == 0);
        idle();
        View take2 = lane(edit.requireView(), id).getRegionViewList().stream().map(v -> v.getTakeWaveView(first + 1))
                .filter(v -> v != null && v.isShown()).findFirst().get();
        assertTrue(take2.getGlobalVisibleRect(shown));
        press(take2, shown.exactCenterX(), shown.exactCenterY());       // a tap on Take_2 after the undo
        waitForCommands();
        int end = track.getGroups().get(0).getEndTime(), middle = (track.getGroups().get(0).getStartPos() + end) / 2;
        assertEquals("Take_2 plays in the middle", first + 1, takeAt.applyAsInt(middle));
        assertEquals(List.of(newest, newest), List.of(takeAt.applyAsInt(0), takeAt.applyAsInt(end - 1)));
        undoThroughMenu(edit.binding.secondTransImageButton);           // Undo: Take_1 again
        waitForCommands();
        waitFor(() -> takeAt.applyAsInt(middle) == first);
        undoThroughMenu(edit.binding.transImageButton);                 // Redo: Take_2 again
        waitForCommands();
        waitFor(() -> takeAt.applyAsInt(middle) == first + 1);
        // Take_2 deleted from its take menu; another project opened as the project list opens one clears
        // the history and deletes the files its edits left: the newest take, still in the region, keeps its file
        idle();
        take2 = lane(edit.requireView(), id).getRegionViewList().stream().map(v -> v.getTakeWaveView(first + 1))   // the rows the redo drew
                .filter(v -> v != null && v.isShown()).findFirst().get();
        assertTrue(take2.getGlobalVisibleRect(shown));
        press(take2, shown.exactCenterX(), shown.exactCenterY());
        waitForCommands();
        menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tapOnScreen(menu.findViewById(R.id.MENU_BUTTON_ID));
        tapOnScreen(menu.findViewById(R.id.DELETE_BUTTON_ID));
        waitForCommands();
        waitFor(() -> track.getTakes().size() == 2);
        Take kept = track.getTakes().stream().filter(t -> t.getTakeId() == newest).findFirst().get();
        openAudioActivity("other");
        java.util.Set<String> queued = org.robolectric.util.ReflectionHelpers.getStaticField(CommandManager.class, "pendingFiles");
        waitFor(queued::isEmpty);                                       // CommandManager.clear's deletes have run
        assertTrue("the newest take's file stays", jp.co.draratro.mc.musicpro.library.MusicLibraryUtil.getTrackFile(kept.getFilePath(), kept.getKind()).exists());
    }

    /** A user's tap on Undo or Redo once it is enabled: with the take menu open, the first tap only closes the menu. */
    private static void undoThroughMenu(View button) {
        waitFor(() -> button.isEnabled() && !jp.co.draratro.mc.musicpro.ui.waveform.util.RegionTakeMenu.getInstance().isDragging());
        if (jp.co.draratro.mc.musicpro.ui.waveform.util.RegionTakeMenu.getInstance().getMenuState()
                != jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase.MenuState.NONE) {
            tapOnScreen(button);
        }
        tapOnScreen(button);
    }
}
