package jp.co.draratro.mc.musicpro.command.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.command.Command;
import jp.co.draratro.mc.musicpro.command.CommandCallback;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleItem;

/** The video timeline's edits go through CommandManager and each is undone and redone. */
@RunWith(RobolectricTestRunner.class)
public class VideoTimelineEditTest {
    private SubtitleTrackEditor editor;
    private SubtitleTrack track;

    @Before
    public void setUp() throws Exception {
        CommandManager.clear();
        // undo and redo show their toast over the screen in front, the edit screen in the app
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        editor = new DataModels().getSyncModel();
        track = new SubtitleTrack(-1, 0, 10_000);
        List<TimelineItem> tracks = new ArrayList<>();
        tracks.add(track);
        editor.setTracks(tracks);
        track.createSubtitle(1000, 3000, "hello",
                new SubtitleItem("SANS_SERIF", 40f, Paint.Align.CENTER, new PointF(500, 300), Color.WHITE, 0), 1);
        editor.commitTrack(-1);
    }

    private static void run(Command command) throws InterruptedException {
        CommandManager.enqueue(command);
        flush();
    }

    private static void undo() throws InterruptedException {
        CommandManager.undoAsync();
        flush();
    }

    private static void redo() throws InterruptedException {
        CommandManager.redoAsync();
        flush();
    }

    private static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CommandManager.submit(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SubtitleInterval live() {
        return track.getSubtitles().get(0);
    }

    @Test
    public void trimSplitSwapDeleteLockAreUndoneAndRedone() throws Exception {
        // trim 1000+3000 to 1000+2000
        SubtitleInterval before = live().clone();
        assertTrue(editor.moveItem(1000, 3000, live()));
        run(new UpdateTimeCommand(editor, before, live()));
        undo();
        assertEquals(3000, live().getDurationMs());
        redo();
        assertEquals(2000, live().getDurationMs());

        // split at 2000: [1000, 2000) and [2000, 3000)
        before = live().clone();
        SubtitleInterval piece = editor.splitItem(live(), 2000);
        run(new ReplaceVideoCommand(editor, before, live(), piece));
        assertEquals(2, track.getSubtitles().size());
        undo();
        assertEquals(1, track.getSubtitles().size());
        assertEquals(2000, live().getDurationMs());
        redo();
        assertEquals(2, track.getSubtitles().size());
        assertEquals(1000, live().getDurationMs());

        // swap: the first piece moves to 5000, as a drag on its track does
        SubtitleInterval first = live();
        SubtitleInterval old = first.clone();
        first.setStartTimeMs(5000);
        run(new SwapTimeCommand(editor, old, first));
        undo();
        assertEquals(1000, editor.findItemById(track, first.getId()).getStartTimeMs());
        redo();
        assertEquals(5000, editor.findItemById(track, first.getId()).getStartTimeMs());

        // delete one piece
        run(new DeleteVideoCommand(editor, live()));
        assertEquals(1, track.getSubtitles().size());
        undo();
        assertEquals(2, track.getSubtitles().size());
        redo();
        assertEquals(1, track.getSubtitles().size());

        // lock the other: undo takes it off its track, redo puts it back
        run(new LockVideoCommand(editor, live()));
        undo();
        assertEquals(0, track.getSubtitles().size());
        redo();
        assertEquals(1, track.getSubtitles().size());
    }

    @Test
    public void volumeFadeReportsEachLevelOnUndoAndRedo() throws Exception {
        List<Float> levels = new ArrayList<>();
        CommandManager.setCallback(new CommandCallback() {
            @Override
            public void onVolumeChanged(float volume) {
                levels.add(volume);
            }
        });
        VideoEditorViewModel viewModel = new VideoEditorViewModel(
                org.robolectric.RuntimeEnvironment.getApplication(), new DataModels());
        run(new VolumeFadeCommand(viewModel, 0.5f, 0.8f));
        undo();
        redo();
        assertEquals(List.of(0.5f, 0.8f), levels);
    }
}
