package jp.co.draratro.mc.musicpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.Range;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;

/** Video takes recorded on the record screen land in the project, each with its own file and name. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordTakeTest {

    @Before
    public void freshSingletons() {
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
    }

    @Test
    public void twoTakesAtTwoFrameRatesKeepTheirFilesAndTheProjectsSubtitles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = shadowOf(back);
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowBack.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 24), new Range<>(30, 30)});
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", back);
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 12, 1 << 12,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);

        // the screen opens the camera and starts monitoring only with these permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);

        // the device has room for the take
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = i % 2 == 0 ? 0.25f : -0.25f;
                return size;
            }
        });
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // a project opened from the list, as ProjectManagerFragment does before its intent
        ProjectManager manager = ProjectManager.getInstance();
        long id = manager.createProject("Clip", 1);
        manager.setProjectId(id);
        manager.setCurrentProject(ProjectStore.getInstance(context).getProject(id));
        ProjectStore store = ProjectStore.getInstance(context);

        // the first take, at the screen's 30 fps; the project, now with its clip, opens in the
        // editor, which gives it its subtitle tracks (the device's retriever reads the take's size)
        File folder = MusicLibraryUtil.getTrackFile("", id);
        File take1 = new File(folder, "Take_1.mp4");
        File take2 = new File(folder, "Take_2.mp4");
        for (File take : new File[]{take1, take2}) {
            DataSource clip = DataSource.toDataSource(take.getPath());
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        }
        Intent next = recordTake(context, null);
        assertEquals(VideoEditActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<VideoEditActivity> editor = Robolectric.buildActivity(VideoEditActivity.class, next).setup();
        MainLooperWait.until("the editor's subtitle tracks", STEP, () -> store.getSubtitleIntervals(id).size() >= 4);
        assertEquals(4, store.getSubtitleIntervals(id).size());
        // back to the list, and from there to the record screen again
        editor.get().onBackPressed();
        assertEquals(ProjectManagerActivity.class.getName(),
                shadowOf(editor.get()).getNextStartedActivity().getComponent().getClassName());
        editor.pause().stop().destroy();

        // the second, at 24 fps chosen in the frame-rate popup
        recordTake(context, "24");
        assertTrue(take1.length() > 0);
        assertTrue(take2.length() > 0);
        // the clip is the last take at its rate, and the project keeps its subtitle tracks
        assertEquals(take2.getPath(), store.getVideoPath(id));
        assertEquals(24f, ((VideoInterval) store.getVideoIntervals(id).get(0)).getFps(), 0f);
        assertEquals(1, store.getVideoIntervals(id).size());
        assertEquals(4, store.getSubtitleIntervals(id).size());
        Project track = store.getTracksByProject(id).get(0);
        List<String> names = new ArrayList<>();
        for (Take take : store.getTakesByTrack(track.getId())) {
            names.add(take.getName());
        }
        assertEquals(List.of("Take_1", "Take_2"), names);

        // duplicated as the list's DuplicateTask does: the copy has the clip and the subtitle tracks
        long copy = manager.copyProject(id, manager.makeUniqueProjectName("Clip")).getSceneId();
        assertTrue(store.getVideoPath(copy).endsWith(take2.getName()));
        assertEquals(take2.length(), new File(store.getVideoPath(copy)).length());
        assertEquals(4, store.getSubtitleIntervals(copy).size());
    }

    /**
     * Opens the record screen as the project list does, picks the frame rate labelled fps (or
     * keeps the screen's), records about a second and returns the intent the screen then starts.
     */
    private static Intent recordTake(Context context, String fps) throws Exception {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent(context, VideoActivity.class)).setup();
        VideoActivity activity = controller.get();
        VideoRecordFragment fragment = (VideoRecordFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoRecordFragment.class.getName());
        assertNotNull(fragment);

        // the device's compositor hands the preview view its surface
        fragment.binding.previewView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        idle();
        if (fps != null) {
            fragment.binding.frameRateButton.performClick();
            PopupWindow popup = ReflectionHelpers.getField(fragment, "frameRatePopup");
            ListView list = popup.getContentView().findViewById(R.id.frame_rate_list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (((TextView) row).getText().toString().contains(fps)) {
                    list.performItemClick(row, i, i);
                }
            }
            assertFalse(popup.isShowing());
            assertTrue(fragment.binding.frameRateText.getText().toString().contains(fps));
        }
        // the camera recorder runs on its own thread: the test's clock and real time go on together
        fragment.binding.recordButton.performClick();
        MainLooperWait.until("the recording to start", STEP, fragment::isRecording);
        assertTrue(fragment.isRecording());
        // a second of frames and sound (the device's 10 ms audio periods, posted as its native
        // recorder does), until the stop button takes taps again
        Object recorder = ReflectionHelpers.getField(fragment, "recorder");
        int[] rounds = {0};
        MainLooperWait.until("the stop button to take taps", STEP, () -> {
            if (rounds[0]++ >= 10 && fragment.binding.stopButton.isEnabled()) {
                return true;
            }
            for (int period = 0; period < 10 && ReflectionHelpers.getField(recorder, "waveFileEncoder") != null; period++) {
                AudioRecord record = ReflectionHelpers.getField(recorder, "audioRecord");
                ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(record)),
                        ReflectionHelpers.ClassParameter.from(int.class, 3 /* NATIVE_EVENT_NEW_POS */),
                        ReflectionHelpers.ClassParameter.from(int.class, 0),
                        ReflectionHelpers.ClassParameter.from(int.class, 0),
                        ReflectionHelpers.ClassParameter.from(Object.class, null));
            }
            return false;
        });
        fragment.binding.stopButton.performClick();
        MainLooperWait.until("the recording to stop", STEP, () -> !fragment.isRecording());
        assertFalse(fragment.isRecording());

        // the take is saved and the page closes
        Intent[] started = {null};
        MainLooperWait.until("the next page to start", STEP,
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent next = started[0];
        assertNotNull(next);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        return next;
    }

    private static final Duration STEP = Duration.ofMillis(100);

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        Thread.sleep(10);
    }
}
