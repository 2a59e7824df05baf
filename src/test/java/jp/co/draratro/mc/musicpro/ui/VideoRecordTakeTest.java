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
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.Range;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;

import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;

/** A video take recorded on the record screen lands in the project with the project's audio. */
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
    public void recordedVideoTakeIsFoundInTheProject() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = shadowOf(back);
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowBack.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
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

        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(context, VideoActivity.class)).setup().get();
        VideoRecordFragment fragment = (VideoRecordFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoRecordFragment.class.getName());
        assertNotNull(fragment);

        // the device's compositor hands the preview view its surface
        fragment.binding.previewView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        // the camera recorder runs on its own thread: the test's clock and real time go on together
        fragment.binding.recordButton.performClick();
        for (int i = 0; i < 100 && !fragment.isRecording(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(fragment.isRecording());
        // a second of frames and sound (the device's 10 ms audio periods, posted as its native
        // recorder does), until the stop button takes taps again
        Object recorder = ReflectionHelpers.getField(fragment, "recorder");
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        for (int i = 0; i < 100 && (i < 10 || !fragment.binding.stopButton.isEnabled()); i++) {
            for (int period = 0; period < 10 && ReflectionHelpers.getField(recorder, "waveFileEncoder") != null; period++) {
                AudioRecord record = ReflectionHelpers.getField(recorder, "audioRecord");
                post.invoke(null, new WeakReference<>(record), 3 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        fragment.binding.stopButton.performClick();
        for (int i = 0; i < 100 && fragment.isRecording(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertFalse(fragment.isRecording());

        // the take is saved, the page closes, and the project, now with its clip, opens in the editor
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(activity).peekNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(VideoEditActivity.class.getName(), next.getComponent().getClassName());
        ProjectStore store = ProjectStore.getInstance(context);
        File take = new File(context.getCacheDir(), "video_take.mp4");
        assertTrue(take.length() > 0);
        assertEquals(take.getPath(), store.getVideoPath(id));
        Project track = store.getTracksByProject(id).get(0);
        assertEquals(1, store.getTakesByTrack(track.getId()).size());
    }
}
