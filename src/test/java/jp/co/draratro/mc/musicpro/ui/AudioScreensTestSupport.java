package jp.co.draratro.mc.musicpro.ui;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Opens AudioActivity on a new project the way the project
 * list does, and finds its screens.
 */
final class AudioScreensTestSupport {
    private AudioScreensTestSupport() {
    }

    static AudioActivity openAudioActivity(String projectName) {
        // Robolectric makes a new application per test; the app's singletons must not keep the last one's.
        for (Class<?> type : new Class<?>[]{jp.co.draratro.mc.musicpro.data.ProjectStore.class, ProjectManager.class,
                jp.co.draratro.mc.musicpro.data.ContentPreferences.class,
                jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2.class}) {
            org.robolectric.util.ReflectionHelpers.setStaticField(type, "instance", null);
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(
                jp.co.draratro.mc.musicpro.setting.SettingsPreferences.class, "INSTANCE", null);
        // As the project list does (ProjectManagerFragment.openRecordingActivity), on its screen: create, select,
        // open. Its activity is the current one while it makes the first project (the tutorial's, on a first
        // start), which loads the effect lists' texts (Equalizer, ReverbType) from it.
        Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        waitUntil(() -> "created".equals(jp.co.draratro.mc.musicpro.setting.PreferenceStore.getString("TutorialProjectCreated", "")));
        ProjectManager projects = ProjectManager.getInstance();
        jp.co.draratro.mc.musicpro.data.Scene project = projects.findProject(projectName, 0);
        projects.setProjectId(project.getSceneId());
        projects.setCurrentProject(project);
        jp.co.draratro.mc.musicpro.setting.SettingsPreferences.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication()).setShowRecording(true);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AudioActivity.class);
        controller = Robolectric.buildActivity(AudioActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static ActivityController<AudioActivity> controller;

    /**
     * The device turns to the orientation the screen asked for (the edit screen asks for landscape):
     * AudioActivity handles no configuration change, so it is recreated.
     */
    static AudioActivity rotate(String qualifiers) {
        org.robolectric.RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
        idle();
        return controller.get();
    }

    static <T extends Fragment> T screen(AudioActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The hint pager the screen shows (HintPagerDialog.showFromFragment's tag), as its dialog. */
    static android.app.Dialog hint(AudioActivity activity) {
        return ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                jp.co.draratro.mc.musicpro.ui.dialog.HintPagerDialog.class.toString())).getDialog();
    }

    /** The view shows whole (no parent clips it) within its window and the screen. */
    static void assertWithinWindow(android.view.View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        int[] onScreen = new int[2];
        view.getLocationOnScreen(onScreen);
        android.util.DisplayMetrics screen = view.getResources().getDisplayMetrics();
        org.junit.Assert.assertTrue(view + " is not within the window", view.isShown() && view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight()
                && onScreen[0] >= 0 && onScreen[1] >= 0 && onScreen[0] + view.getWidth() <= screen.widthPixels
                && onScreen[1] + view.getHeight() <= screen.heightPixels);
    }

    /** A user's tap on a view within its window: a press at its centre goes through the window's root. */
    static void tapOnScreen(android.view.View view) {
        assertWithinWindow(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        android.view.View root = view.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger put down at a point of the window, drawn dx along, held still (no fling) and lifted, frames passing meanwhile. */
    static void drawAlong(android.view.View root, float x, float y, float dx) {
        long now = android.os.SystemClock.uptimeMillis();
        float[] xs = {x, x + dx / 2, x + dx, x + dx, x + dx};
        for (int i = 0; i < xs.length; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 300 * i, i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, xs[i], y, 0));
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        idle();
    }

    /** The x of each label a frame of the seek bar's ruler draws, in the bar (the seek bar row's content). */
    static java.util.List<Float> rulerLabels(android.widget.SeekBar ruler) {
        java.util.List<Float> xs = new java.util.ArrayList<>();
        ruler.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                float[] at = {x, y};
                getMatrix().mapPoints(at);
                xs.add(at[0]);
            }
        });
        return xs;
    }

    /** Adds a vocal track to the open project through the data model and waits for the list to show it. */
    static jp.co.draratro.mc.musicpro.data.Project addTrack(AudioActivity activity) {
        int before = activity.getTrackList() == null ? 0 : activity.getTrackList().size();
        new jp.co.draratro.mc.musicpro.data.DataModels().getMixModel().createTrack(
                ProjectManager.getInstance().getProjectId(), "Track_" + (before + 1),
                jp.co.draratro.mc.musicpro.setting.TrackType2.TRACK_TYPE_VOCAL);
        activity.refreshList();
        waitUntil(() -> activity.getTrackList() != null && activity.getTrackList().size() > before);
        return activity.getTrackList().get(before);
    }

    /** Background work (TaskExecutor) posts its results to the main looper: idle until the condition holds. */
    static void waitUntil(java.util.function.BooleanSupplier condition) {
        MainLooperWait.until("the background work's result", condition);
    }

    /** Lets the view models' TaskExecutor work and the main looper (and its clock) run until done holds. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        // the main clock moves with the wait, as fast as real time
        MainLooperWait.until("the screen's background work", java.time.Duration.ofMillis(20), 20, done);
    }

    /**
     * Waits until CommandManager's thread has run every command queued so far: a command leaves
     * the pending list before it is pushed on the undo stack, which the screens' syncTrackData reads.
     */
    static void waitForCommands() {
        waitFor(() -> CommandManager.getPendingCommands().isEmpty());
        java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
        CommandManager.submit(ran::countDown);
        waitFor(() -> ran.getCount() == 0);
    }

    /** The recorder's AudioRecord reports 100 periods (its source is read at each), then Stop is pressed. */
    static void recordPeriodsThenStop(RecordingFragment rec) throws Exception {
        Object recorder = org.robolectric.util.ReflectionHelpers.getField(rec, "recorder");
        android.media.AudioRecord record = org.robolectric.util.ReflectionHelpers.getField(recorder, "audioRecord");
        java.lang.reflect.Method post = android.media.AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        for (int i = 0; i < 100; i++) {
            post.invoke(null, new java.lang.ref.WeakReference<>(record), 3 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
            idle();
        }
        rec.binding.recordStopButton.performClick();
        idle();
    }

    /** The activity's own TrackListViewModel2 (BaseViewModelActivity.viewModel). */
    static jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel2 viewModel(AudioActivity activity) {
        try {
            java.lang.reflect.Field f = jp.co.draratro.mc.musicpro.base.BaseViewModelActivity.class.getDeclaredField("viewModel");
            f.setAccessible(true);
            return (jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel2) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a track of the given type as the track type dialog's choice does. */
    static jp.co.draratro.mc.musicpro.data.Project addTrack(AudioActivity activity,
            jp.co.draratro.mc.musicpro.setting.TrackType2 type) {
        int before = activity.getTrackList().size();
        viewModel(activity).addTrack(type, 0);
        waitFor(() -> activity.getTrackList().size() > before);
        return activity.getTrackList().get(activity.getTrackList().size() - 1);
    }
    /**
     * Records about a second into a new vocal track from the record screen (ShadowAudioRecord's
     * source, the device's 10 ms periods posted as its native recorder does) and waits for the take.
     */
    static jp.co.draratro.mc.musicpro.data.Project recordTake(AudioActivity activity) throws Exception {
        return recordTake(activity, 0.25f);
    }

    /** As recordTake, into a new track, of a square wave of the given level; returns that track. */
    static jp.co.draratro.mc.musicpro.data.Project recordTake(AudioActivity activity, float level) throws Exception {
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        int id = addTrack(activity, jp.co.draratro.mc.musicpro.setting.TrackType2.TRACK_TYPE_VOCAL).getId();
        idle();
        // a tap on the new track's lane selects it (RegionManagerView -> selectTrack)
        jp.co.draratro.mc.musicpro.ui.waveform.adapter.TrackVolumeAdapter lanes =
                org.robolectric.util.ReflectionHelpers.getField(rec, "trackVolumeAdapter");
        lanes.selectTrack(id);
        idle();
        return recordInto(activity, id, level, rec.binding.recordButton::performClick);
    }

    /**
     * Records a take of a square wave of the given level into the selected track (id), started by
     * pressRec, and waits until the track holds it; returns the track.
     */
    static jp.co.draratro.mc.musicpro.data.Project recordInto(AudioActivity activity, int id, float level, Runnable pressRec) throws Exception {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = i % 2 == 0 ? level : -level;
                return size;
            }
        });
        // The record button checks the free internal space first (MusicLibraryUtil.checkInternalStorageDefault).
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        java.util.function.Supplier<jp.co.draratro.mc.musicpro.data.Project> track = () -> activity.getTrackList().stream()
                .filter(t -> t.getId() == id).findFirst().get();
        int takes = track.get().getTakes().size() + 1;
        Object recorder = org.robolectric.util.ReflectionHelpers.getField(rec, "recorder");
        Object lastWriter = org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder");
        pressRec.run();
        idle();
        org.junit.Assert.assertTrue(rec.isRecording());
        // the take's file and writer are made on the task thread (initialize); until then the
        // recorder still holds the last take's writer, closed, and periods written to it are lost
        waitFor(() -> {
            Object writer = org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder");
            return writer != null && writer != lastWriter;
        });
        recordPeriodsThenStop(rec);
        org.junit.Assert.assertFalse(rec.isRecording());
        // the list is reloaded as the take is imported: wait until a reload holds it
        Object screenModel = org.robolectric.util.ReflectionHelpers.getField(rec, "viewModel");
        waitFor(() -> track.get().getTakes().size() == takes
                && !(Boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(screenModel, "getProcessing"));
        org.junit.Assert.assertEquals(takes, track.get().getTakes().size());
        return track.get();
    }

    /** The lane (RegionManagerView) of the track with the given id. */
    static jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView lane(android.view.View root, int trackId) {
        if (root instanceof jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView
                && ((jp.co.draratro.mc.musicpro.data.Project) org.robolectric.util.ReflectionHelpers.getField(root, "track")).getId() == trackId) {
            return (jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView found = lane(((android.view.ViewGroup) root).getChildAt(i), trackId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
