/*
 * Builds DataModels over a RecordingProvider, points CommandManager at its separation model, and
 * checks that commands on the model's lanes list are undone and redone. Commands run on
 * CommandManager's worker, so each check first calls drain, which queues a latch behind them.
 * setUp clears the static history so that tests share no undo state.
 */
package jp.co.draratro.mc.musicpro.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.model.TrackModel;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.provider.RecordingProvider;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;

/** Edit commands on the project's tracks, each undone and redone through CommandManager. */
@RunWith(RobolectricTestRunner.class)
public class CommandManagerTest {
    private TrackModel model;
    private List<Project> lanes;

    @Before
    public void setUp() {
        // Registers the provider at the contract's authority before the models are built.
        Robolectric.setupContentProvider(RecordingProvider.class, MusicProContract.authority);
        DataModels models = new DataModels();
        model = models.getSeparationModel();
        lanes = models.getStatusLiveData().getLanes();
        // The manager is static: clear drops history left by earlier tests, and setModel points it
        // at this test's model.
        CommandManager.clear();
        CommandManager.setModel(model);
    }

    /** A track row as ProjectStore reads it: id, project, order, type, name, file, volume... */
    private static Project track(int id, int order) {
        // Arguments are positional; only the id, the order and the derived name and file vary,
        // while project 1, the vocal type and unity volume stay fixed.
        return new Project(id, 1, order, TrackType2.TRACK_TYPE_VOCAL.getId(), "Vocal " + id, "vocal" + id,
                "", DecibelConverter.UNITY_LEVEL.getIndex(), 0, 1000, 0, -1, -1, "OFF", "OFF", "OFF", "OFF", "OFF",
                0, 0, 0f, 0f, 0, 0f, 0, 0, 0, 1, 0, 1, 0, 0f, 0f);
    }

    /** Waits until the command worker has run everything submitted so far. */
    private static void drain() throws InterruptedException {
        // Relies on the worker running submissions in order, so the countdown happens only after
        // every earlier command has finished.
        CountDownLatch done = new CountDownLatch(1);
        CommandManager.submit(done::countDown);
        // The undo/redo toasts stay posted on the main looper: no activity is shown here.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void deleteAndDuplicateAreUndoneAndRedone() throws Exception {
        // Merging two tracks gives two lanes.
        model.mergeTrack(track(1, 1));
        model.mergeTrack(track(2, 2));
        assertEquals(2, lanes.size());

        // Removes the second lane. Once it has run, one lane is left, undo is available and the
        // redo history is empty.
        CommandManager.enqueue(new RemoveTrackCommand(lanes.get(1), 2));
        drain();
        assertEquals(1, lanes.size());
        assertTrue(CommandManager.canUndo());
        assertFalse(CommandManager.canRedo());

        // Undo restores the lane and fills the redo history, which redo then replays.
        CommandManager.undoAsync();
        drain();
        assertEquals(2, lanes.size());
        assertTrue(CommandManager.canRedo());
        CommandManager.redoAsync();
        drain();
        assertEquals(1, lanes.size());

        // ExtendCommand on the remaining lane adds a lane, which is undone and redone the same
        // way.
        CommandManager.enqueue(new ExtendCommand(lanes.get(0)));
        drain();
        assertEquals(2, lanes.size());
        CommandManager.undoAsync();
        drain();
        assertEquals(1, lanes.size());
        CommandManager.redoAsync();
        drain();
        assertEquals(2, lanes.size());
    }

    @Test
    public void aNewCommandDropsTheRedoHistoryAndTheOldestBeyondTwenty() throws Exception {
        model.mergeTrack(track(1, 1));
        Project first = lanes.get(0);
        // Queues MAX_HISTORY_SIZE + 1 toggles, 21 when the limit is twenty. Only the newest 20 are
        // kept, so 20 undos empty the history.
        for (int i = 0; i < CommandManager.MAX_HISTORY_SIZE + 1; i++) {
            CommandManager.enqueue(new ToggleTrackCommand(first, true));
        }
        drain();
        // All undos are queued before a single drain, since the worker runs them in order.
        for (int i = 0; i < CommandManager.MAX_HISTORY_SIZE; i++) CommandManager.undoAsync();
        drain();
        assertFalse(CommandManager.canUndo());
        // A new command after the undos clears the redo history.
        CommandManager.enqueue(new ToggleTrackCommand(first, true));
        drain();
        assertFalse(CommandManager.canRedo());
    }
}
