package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.dialog.TrackTypeDialog;

/**
 * A track is added through the track type dialog of the audio screen, shows in the list (its
 * row's controls within a phone's window, no conversion's Cancel) and in the store, and is deleted again
 * (TrackListViewModel2.addTrack/deleteTrack).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void trackChosenInTheDialogIsAddedAndDeleted() {
        AudioActivity activity = openAudioActivity("tracks");
        waitFor(() -> activity.getTrackList() != null);
        int before = activity.getTrackList().size();
        activity.showTrackTypeDialog();
        idle();
        TrackTypeDialog dialog = (TrackTypeDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TrackTypeDialog.TAG);
        assertNotNull(dialog);
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        int guitar = TrackType2.getTrackTypeForAdd().indexOf(TrackType2.TRACK_TYPE_GUITAR);
        list.findViewHolderForAdapterPosition(guitar).itemView.findViewById(R.id.text).performClick();
        waitFor(() -> activity.getTrackList().size() > before);
        assertEquals(before + 1, activity.getTrackList().size());
        Project track = activity.getTrackList().get(before);
        assertEquals(TrackType2.TRACK_TYPE_GUITAR.getId(), track.getTrackType());
        ProjectStore store = ProjectStore.getInstance(activity);
        assertNotNull(store.getTrackById(track.getId()));
        // every control its row's header shows lies within the window, none cut at its edge, and
        // does something on a tap
        java.util.Map<Integer, RecyclerView.ViewHolder> rows = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(screen(activity, RecordingFragment.class), "trackVolumeAdapter"), "holders");
        waitFor(() -> rows.get(track.getIndex()) != null);
        java.util.ArrayDeque<android.view.View> header = new java.util.ArrayDeque<>(java.util.List.of(
                rows.get(track.getIndex()).itemView.findViewById(R.id.top_controls)));
        int buttons = 0;
        while (!header.isEmpty()) {
            android.view.View view = header.pop();
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) header.push(((android.view.ViewGroup) view).getChildAt(i));
            } else if (view.isShown() && (view.isClickable() || view instanceof android.widget.ImageView)) {
                assertWithinWindow(view);
                assertTrue(view + " does nothing on a tap", view.hasOnClickListeners());
                buttons++;
            }
        }
        assertTrue(buttons > 0);
        // no conversion runs: the row shows no Cancel (its progress bars' setState shows it)
        java.util.ArrayList<android.view.View> cancels = new java.util.ArrayList<>();
        rows.get(track.getIndex()).itemView.findViewsWithText(cancels, "Cancel", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        cancels.removeIf(view -> !view.isShown());
        assertEquals(java.util.List.of(), cancels);

        viewModel(activity).deleteTrack(track.getId());
        assertEquals(before, activity.getTrackList().size());
        assertTrue(store.getTracksByProject(track.getProjectId()).isEmpty());
    }

    /**
     * At a phone's size Cancel closes the Tracks hint the screen opens with, and Finish on the hint
     * that Vocal shows adds the Vocal track; each button lies within the hint's window.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void vocalTrackIsAddedThroughItsHint() {
        AudioActivity activity = openAudioActivity("vocal");
        waitFor(() -> activity.getTrackList() != null);
        android.app.Dialog tracksHint = hint(activity);
        assertWithinWindow(tracksHint.findViewById(R.id.pager_cancel));
        tracksHint.findViewById(R.id.pager_cancel).performClick();
        idle();
        assertFalse(tracksHint.isShowing());

        int before = activity.getTrackList().size();
        activity.showTrackTypeDialog();
        idle();
        RecyclerView list = ((TrackTypeDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TrackTypeDialog.TAG)).getDialog().findViewById(R.id.recycler_view);
        int vocal = TrackType2.getTrackTypeForAdd().indexOf(TrackType2.TRACK_TYPE_VOCAL);
        list.findViewHolderForAdapterPosition(vocal).itemView.findViewById(R.id.text).performClick();
        idle();
        assertEquals(before, activity.getTrackList().size());       // not before the hint's Finish
        android.app.Dialog vocalHint = hint(activity);
        assertWithinWindow(vocalHint.findViewById(R.id.pager_finish));
        vocalHint.findViewById(R.id.pager_finish).performClick();
        waitFor(() -> activity.getTrackList().size() > before);
        assertEquals(TrackType2.TRACK_TYPE_VOCAL.getId(), activity.getTrackList().get(before).getTrackType());
    }

    /**
     * The tutorial's tuned vocal track (AudioActivity.addTutorialTrack(2)), added while a track of
     * its fixed name is already there, is added too: the title search does not spin on it.
     */
    @Test
    public void tunedVocalTrackIsAddedWhenOneOfItsNameIsThere() {
        AudioActivity activity = openAudioActivity("tuned");
        waitFor(() -> activity.getTrackList() != null);
        int before = activity.getTrackList().size();
        activity.addTutorialTrack(2);
        waitFor(() -> activity.getTrackList().size() == before + 1);
        activity.addTutorialTrack(2);
        waitFor(() -> activity.getTrackList().size() == before + 2);
        long projectId = ProjectManager.getInstance().getProjectId();
        assertEquals(before + 2, ProjectStore.getInstance(activity).getTracksByProject(projectId).size());
    }
}
