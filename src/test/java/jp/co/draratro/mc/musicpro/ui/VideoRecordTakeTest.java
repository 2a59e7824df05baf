package jp.co.draratro.mc.musicpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.controller.play.Metronome;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.databinding.EditControlsBinding;
import jp.co.draratro.mc.musicpro.host.DeviceAudioTrackShadow;
import jp.co.draratro.mc.musicpro.host.DeviceWavExtractorShadow;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.CountInMeasure;
import jp.co.draratro.mc.musicpro.setting.OnOffOption2;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.dialog.TwoOptionDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoRecordViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.TrackListAdapter;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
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

    /**
     * The device the takes are recorded on (StartApp records its editor's take on it too): a back
     * camera, an AVC encoder, the permissions, a steady sound and room for the takes.
     */
    public static void device(Context context) {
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
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void reshootFromTheEditorRecordsANewTakeAtAnotherFrameRate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        device(context);
        // and a front camera, which the screen opens first
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 24), new Range<>(30, 30)});
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("1", front);
        // on a fresh install the list makes the tutorial project; an audio project, then the video
        // project, made with the list's New
        ProjectStore store = ProjectStore.getInstance(context);
        ActivityController<ProjectManagerActivity> list = Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        MainLooperWait.until("the tutorial project", STEP, () -> store.getAllProjects().size() == 1);
        assertEquals(AudioActivity.class.getName(), newProject(list.get(), R.id.option_top, "Song").getComponent().getClassName());
        Intent record = newProject(list.get(), R.id.option_bottom, "Clip");
        assertEquals(VideoActivity.class.getName(), record.getComponent().getClassName());
        list.pause().stop().destroy();
        ProjectManager manager = ProjectManager.getInstance();
        long id = manager.getProjectId();
        assertEquals(3, id);

        // the first take, at the screen's 30 fps; the project, now with its clip, opens in the
        // editor, which gives it its subtitle tracks (the device's retriever reads the take's size)
        File folder = MusicLibraryUtil.getTrackFile("", id);
        File take1 = new File(folder, "Take_1.mp4");
        File take2 = new File(folder, "Take_2.mp4");
        describe(take1);
        describe(take2);
        Intent next = recordTake(record, null, 0);
        assertEquals(VideoEditActivity.class.getName(), next.getComponent().getClassName());
        // the editor loads this project's own clip, and a subtitle is added from its menu
        ActivityController<VideoEditActivity> editor = openEditor(next, take1);
        editorMenu(editor, R.string.video_edit_subtitle_add);
        MainLooperWait.until("the subtitle", STEP, () -> subtitleRows(store, id).size() == 1
                && CaptionEditor.getInstance().isEditing());
        assertEquals(4, store.getSubtitleIntervals(id).size());
        // Back leaves the subtitle's edit mode; the menu's Reshoot, confirmed, drops the take,
        // the clip and the subtitles and opens the record screen in the editor's place
        editor.get().onBackPressed();
        idle();
        editorMenu(editor, R.string.video_edit_reshoot);
        String question = context.getString(R.string.video_edit_reshoot_message);
        MainLooperWait.until("the reshoot dialog", STEP, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.msg) instanceof TextView
                && question.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Intent[] reshoot = {null};
        MainLooperWait.until("the record screen", STEP,
                () -> (reshoot[0] = shadowOf(editor.get()).getNextStartedActivity()) != null);
        assertEquals(VideoActivity.class.getName(), reshoot[0].getComponent().getClassName());
        assertTrue(reshoot[0].getBooleanExtra(VideoActivity.FLAG_RESHOOT, false));
        assertTrue(editor.get().isFinishing());
        assertTrue(store.getVideoIntervals(id).isEmpty());
        assertTrue(store.getSubtitleIntervals(id).isEmpty());
        editor.pause().stop().destroy();

        // the new take, at 24 fps chosen in the frame-rate popup, after switching front, back, front
        Intent next2 = recordTake(reshoot[0], "24", 2);
        assertEquals(VideoEditActivity.class.getName(), next2.getComponent().getClassName());
        assertTrue(take1.length() > 0);
        assertTrue(take2.length() > 0);
        // the clip is the new take at its rate, the project's only take
        assertEquals(take2.getPath(), store.getVideoPath(id));
        assertEquals(24f, ((VideoInterval) store.getVideoIntervals(id).get(0)).getFps(), 0f);
        assertEquals(1, store.getVideoIntervals(id).size());
        Project track = store.getTracksByProject(id).get(0);
        List<String> names = new ArrayList<>();
        for (Take take : store.getTakesByTrack(track.getId())) {
            names.add(take.getName());
        }
        assertEquals(List.of("Take_2"), names);

        // the editor opens on the new take with empty subtitle tracks, and a subtitle is added; back
        // on the list, the row menu's Duplicate copies the project, and a tap on the copy's row as it
        // shows opens it in the editor with its own clip file and subtitles
        ActivityController<VideoEditActivity> editor2 = openEditor(next2, take2);
        assertEquals(4, store.getSubtitleIntervals(id).size());
        assertTrue(subtitleRows(store, id).isEmpty());
        editorMenu(editor2, R.string.video_edit_subtitle_add);
        MainLooperWait.until("the subtitle", STEP, () -> subtitleRows(store, id).size() == 1
                && CaptionEditor.getInstance().isEditing());
        editor2.get().onBackPressed();
        idle();
        editor2.get().onBackPressed();
        Intent toList = shadowOf(editor2.get()).getNextStartedActivity();
        assertEquals(ProjectManagerActivity.class.getName(), toList.getComponent().getClassName());
        editor2.pause().stop().destroy();
        ProjectManagerActivity projects = Robolectric.buildActivity(ProjectManagerActivity.class, toList).setup().get();
        rowClick(projects, "Clip", R.id.layout_z8);
        touch(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_u8));
        MainLooperWait.until("the copy", STEP, () -> store.getAllProjects().size() == 4);
        long copy = store.getAllProjects().stream().filter(p -> p.getTitle().equals("Clip(1)")).findFirst().get().getSceneId();
        rowClick(projects, "Clip(1)", R.id.layout_n4);
        Intent[] opened = {null};
        MainLooperWait.until("the copy to open", STEP, () -> (opened[0] = shadowOf(projects).getNextStartedActivity()) != null);
        assertEquals(VideoEditActivity.class.getName(), opened[0].getComponent().getClassName());
        File copied = new File(store.getVideoPath(copy));
        assertEquals(take2.getName(), copied.getName());
        assertEquals(take2.length(), copied.length());
        assertFalse(copied.equals(take2));
        describe(copied);
        openEditor(opened[0], copied);
        assertEquals(4, store.getSubtitleIntervals(copy).size());
        assertEquals(1, subtitleRows(store, copy).size());
        assertFalse(subtitleRows(store, copy).get(0).getId() == subtitleRows(store, id).get(0).getId());
    }

    /**
     * A back camera whose only rate (15 fps) is none of the screen's: the screen opens, with no
     * rate to choose, and keeps 24 fps as the project's back-camera rate.
     */
    @Test
    public void cameraWithNoListedRateOpensAt24Fps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 15)});
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        ProjectManager manager = ProjectManager.getInstance();
        long id = manager.createProject("Clip", 1);
        manager.setProjectId(id);
        manager.setCurrentProject(ProjectStore.getInstance(context).getProject(id));
        VideoRecordFragment fragment = (VideoRecordFragment) Robolectric.buildActivity(VideoActivity.class,
                new Intent(context, VideoActivity.class)).setup().get().getSupportFragmentManager()
                .findFragmentByTag(VideoRecordFragment.class.getName());
        idle();
        assertEquals(View.INVISIBLE, fragment.binding.frameRateButton.getVisibility());  // no choice to offer
        assertEquals(24, manager.getCurrentProject().getLoopStart());
    }

    @Test
    public void monitorPopupTurnsMonitoringOnWithWiredHeadphones() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        device(context);
        // wired headphones, an output the app monitors on
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        shadowOf(context.getSystemService(AudioManager.class)).addOutputDevice(headphones, true);
        ProjectManager manager = ProjectManager.getInstance();
        long id = manager.createProject("Clip", 1);
        manager.setProjectId(id);
        manager.setCurrentProject(ProjectStore.getInstance(context).getProject(id));
        VideoRecordFragment fragment = (VideoRecordFragment) Robolectric.buildActivity(VideoActivity.class,
                new Intent(context, VideoActivity.class)).setup().get().getSupportFragmentManager()
                .findFragmentByTag(VideoRecordFragment.class.getName());
        idle();
        // the Monitor button opens the popup, whose switch turns monitoring on; the button shows it
        fragment.binding.monitorOffButton.performClick();
        SwitchCompat monitor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.monitor_switch);
        assertTrue(monitor.isEnabled());
        monitor.performClick();
        idle();
        assertTrue(manager.isEffectEnabled(id));
        assertEquals(View.VISIBLE, fragment.binding.monitorOnButton.getVisibility());
        assertEquals(View.GONE, fragment.binding.monitorOffButton.getVisibility());
        // unplugged, the switch is disabled and Monitor On hides; plugged in again, both return
        shadowOf(context.getSystemService(AudioManager.class)).removeOutputDevice(headphones, true);
        idle();
        assertFalse(monitor.isEnabled());
        assertEquals(View.VISIBLE, fragment.binding.monitorOffButton.getVisibility());
        shadowOf(context.getSystemService(AudioManager.class)).addOutputDevice(headphones, true);
        idle();
        assertTrue(monitor.isEnabled());
        assertEquals(View.VISIBLE, fragment.binding.monitorOnButton.getVisibility());
        // with a headset's mic chosen as input (menu, monitor setting, second choice) nothing can monitor
        shadowOf(context.getSystemService(AudioManager.class)).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        idle();
        fragment.binding.menuButton.performClick();
        idle();
        fragment.requireActivity().findViewById(R.id.menu_monitor_setting).performClick();
        idle();
        jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal<?> d = ReflectionHelpers.getField(
                ReflectionHelpers.getField(fragment, "exportDialog"), "dialogHelper");
        d.choiceGroup.getChildAt(1).performClick();
        d.okButton.performClick();
        idle();
        assertFalse(monitor.isEnabled());
    }

    /**
     * A new video project opens with no track; a 35 s background track loaded with + Track then
     * lays out at the screen's first zoom, one screen width showing the default 30 s.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp", shadows = {DeviceAudioTrackShadow.class, DeviceWavExtractorShadow.class})
    public void firstTrackLoadedIntoANewProjectShowsThirtySecondsAScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        device(context);
        Robolectric.setupContentProvider(MediaImportTest.PickedDocuments.class, "com.android.externalstorage.documents");
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        int bytes = 176400 * 35;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + bytes).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16).putInt(0x61746164).putInt(bytes);
        Files.write(new File(context.getCacheDir(), "long.wav").toPath(), wav.array());
        ProjectStore store = ProjectStore.getInstance(context);
        ActivityController<ProjectManagerActivity> list = Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        MainLooperWait.until("the tutorial project", STEP, () -> store.getAllProjects().size() == 1);
        Intent record = newProject(list.get(), R.id.option_bottom, "Clip");
        list.pause().stop().destroy();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, record).setup().get();
        VideoRecordFragment fragment = (VideoRecordFragment) activity.getSupportFragmentManager().findFragmentByTag(VideoRecordFragment.class.getName());
        MainLooperWait.until("the track", STEP, () -> ReflectionHelpers.getField(fragment, "currentTake") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(fragment.binding.waveformLayout.findViewById(R.id.load_track_button));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/long.wav")));
        MainLooperWait.until("the background track", STEP, () -> fragment.binding.playButton.isEnabled());
        idle();
        int shown = ReflectionHelpers.<jp.co.draratro.mc.musicpro.ui.waveform.controller.WaveformZoomController>getField(fragment, "scrollController").getStep();
        assertEquals(30000, shown, 100);   // to the rounding of a pixel
    }

    /**
     * The tempo control at its place: off, it opens the popup, whose switch turns the metronome on;
     * a tempo is typed and OK closes it; on, a tap on the tempo starts the metronome.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tempoControlStartsTheMetronome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        device(context);
        ProjectStore store = ProjectStore.getInstance(context);
        ActivityController<ProjectManagerActivity> list = Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        MainLooperWait.until("the tutorial project", STEP, () -> store.getAllProjects().size() == 1);
        Intent record = newProject(list.get(), R.id.option_bottom, "Clip");
        list.pause().stop().destroy();
        VideoRecordFragment fragment = (VideoRecordFragment) Robolectric.buildActivity(VideoActivity.class, record).setup()
                .get().getSupportFragmentManager().findFragmentByTag(VideoRecordFragment.class.getName());
        MainLooperWait.until("the track", STEP, () -> ReflectionHelpers.getField(fragment, "currentTake") != null);
        MetronomeController tempo = ReflectionHelpers.getField(fragment, "transportController");
        touch(fragment.binding.playModeButtonCollapsed);
        View popup = tempo.bpmPopup.getContentView();
        popup.findViewById(ResourceIds.Layout2.layout_g6).performClick();
        EditText bpm = popup.findViewById(ResourceIds.Layout2.layout_b6);
        bpm.setText("96");
        bpm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        touch(popup.findViewById(ResourceIds.Layout2.layout_c6));
        assertFalse(tempo.bpmPopup.isShowing());
        assertEquals("96", fragment.binding.playModeButton.getText().toString());
        touch(fragment.binding.playModeButton);
        assertTrue(tempo.bpmPopup.isShowing() && tempo.isRunning());
        Metronome metronome = ReflectionHelpers.getField(tempo, "metronome");
        MainLooperWait.until("the clicks", STEP, metronome::isPlaying);
        touch(popup.findViewById(ResourceIds.Layout2.layout_c6));
        assertFalse(metronome.isPlaying());
    }

    /**
     * A take recorded with the metronome on (the tempo popup's switch) over an imported background
     * track: the player plays the track and the metronome's clicks with it, one a beat (120 bpm:
     * every 24000 frames at 48 kHz); the metronome's own loop pauses while the player plays. Before
     * it, with a one-bar count-in set and the metronome off, plain Play plays the track without clicks;
     * the track's volume, lowered 10 dB at the Volume control's row, is heard and kept.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp", shadows = {DeviceAudioTrackShadow.class, DeviceWavExtractorShadow.class})
    public void takeWithTheMetronomeOnPlaysItsClicksOverTheTrack() throws Exception {
        ReflectionHelpers.setStaticField(AudioTrackPlayer2.class, "instance", null);   // its track on this test's host
        Context context = RuntimeEnvironment.getApplication();
        device(context);
        Robolectric.setupContentProvider(MediaImportTest.PickedDocuments.class, "com.android.externalstorage.documents");
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ByteBuffer wav = ByteBuffer.allocate(44 + 176400 * 4).order(ByteOrder.LITTLE_ENDIAN);   // 4 s, a tenth of full scale
        wav.putInt(0x46464952).putInt(36 + 176400 * 4).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16).putInt(0x61746164).putInt(176400 * 4);
        while (wav.hasRemaining()) wav.putShort((short) 3277);
        Files.write(new File(context.getCacheDir(), "backing.wav").toPath(), wav.array());
        ProjectStore store = ProjectStore.getInstance(context);
        ActivityController<ProjectManagerActivity> list = Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        MainLooperWait.until("the tutorial project", STEP, () -> store.getAllProjects().size() == 1);
        Intent record = newProject(list.get(), R.id.option_bottom, "Clip");
        list.pause().stop().destroy();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, record).setup().get();
        VideoRecordFragment fragment = (VideoRecordFragment) activity.getSupportFragmentManager().findFragmentByTag(VideoRecordFragment.class.getName());
        fragment.binding.previewView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        MainLooperWait.until("the track", STEP, () -> ReflectionHelpers.getField(fragment, "currentTake") != null);
        // + Track, the picker hands back the track
        touch(fragment.binding.waveformLayout.findViewById(R.id.load_track_button));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/backing.wav")));
        MainLooperWait.until("the background track", STEP, () -> fragment.binding.playButton.isEnabled());
        // Replace: a tap on the imported row's wave opens its menu, Overwrite, confirmed, and the
        // picker hands back a track twice as loud, which takes the row (a frame is drawn first, as
        // the device does, and the row's scroll settles)
        wav.position(44);
        while (wav.hasRemaining()) wav.putShort((short) 6554);
        Files.write(new File(context.getCacheDir(), "louder.wav").toPath(), wav.array());
        View root = fragment.binding.getRoot().getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        View imported = ((RecyclerView) fragment.binding.waveformLayout.findViewById(R.id.track_list)).getChildAt(1).findViewById(R.id.region_wave);
        Rect shown = new Rect();
        assertTrue(imported.getGlobalVisibleRect(shown) && shown.height() == imported.getHeight());   // the imported row's wave shows whole
        touch(imported);
        touch(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.DELETE_BUTTON_ID));
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/louder.wav")));
        long id = ProjectManager.getInstance().getProjectId();
        MainLooperWait.until("the picked track", STEP, () -> store.getTracksByProject(id).stream().anyMatch(t -> t.getName().equals("louder")));
        // Volume shows the imported row's volume control; 20 taps on its Vol Down (-10 dB), kept in the project
        touch(fragment.binding.waveformLayout.getVolumeButton());
        View down = ((RecyclerView) fragment.binding.waveformLayout.findViewById(R.id.track_list)).getChildAt(1).findViewById(R.id.volume_decrease_button);
        int volume = ((android.widget.SeekBar) ((View) down.getParent()).findViewById(R.id.volume_seek_bar)).getProgress();
        for (int i = 1; i <= 20; i++) {   // each step kept before the next: the writes go through a two-thread pool
            touch(down);
            int step = volume - i;
            MainLooperWait.until("the kept volume", STEP, () -> store.getTracksByProject(id).stream().anyMatch(t -> t.getName().equals("louder") && t.getTrackVolume() == step));
        }
        MetronomeController tempo = ReflectionHelpers.getField(fragment, "transportController");
        // a count-in belongs to a take: Count-in "1 bar" with the metronome off, plain Play plays the track alone
        touch(fragment.binding.playModeButtonCollapsed);
        countIn(tempo, R.string.count_in_measure1);
        touch(tempo.bpmPopup.getContentView().findViewById(ResourceIds.Layout2.layout_c6));
        List<Float> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.OnAudioDataWrittenListener player = listen(played, () -> true);
        touch(fragment.binding.playButton);
        MainLooperWait.until("a second of Play", STEP, () -> played.size() > 2 * 48000);
        ShadowAudioTrack.removeAudioDataListener(player);
        assertTrue(new ArrayList<>(played).stream().allMatch(level -> Math.abs(level) < 0.1f));
        touch(fragment.binding.pauseButton);
        touch(fragment.binding.rewindButton);
        // Count-in Off again, the metronome on
        touch(fragment.binding.playModeButtonCollapsed);
        countIn(tempo, R.string.count_in_off);
        touch(tempo.bpmPopup.getContentView().findViewById(ResourceIds.Layout2.layout_g6));
        touch(tempo.bpmPopup.getContentView().findViewById(ResourceIds.Layout2.layout_c6));
        List<Float> heard = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.OnAudioDataWrittenListener listener = listen(heard, fragment::isRecording);
        try {
            touch(fragment.binding.recordButton);
            MainLooperWait.until("a second of the take", STEP, () -> heard.size() > 2 * 60000);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        List<List<String>> rows = List.of(new ArrayList<>(), new ArrayList<>());   // the screen's tracks, the project's
        ReflectionHelpers.<VideoRecordViewModel>getField(fragment, "viewModel").takes.getValue().forEach(t -> rows.get(0).add(t.getName()));
        store.getTracksByProject(id).forEach(t -> rows.get(1).add(t.getName()));
        assertEquals(List.of(List.of("Recording", "louder"), List.of("Recording", "louder")), rows);
        assertEquals(0.0316f, heard.get(2 * 12000), 0.003f);              // the new track alone (0.1 at -6 dB, -10 dB less), between clicks
        for (int beat = 0; beat < 3; beat++) {                             // a click on each beat
            float click = 0f;
            for (int frame = beat * 24000; frame < beat * 24000 + 48; frame++) click = Math.max(click, Math.abs(heard.get(2 * frame)));
            assertTrue(click > 0.15f);
        }
    }

    /**
     * Count-in "1 bar" (the tempo popup's Count-in, metronome off, 120 bpm 4/4), then a track
     * imported at + Track, all by taps: the track is placed one bar (2000 ms) later on the screen,
     * and Rec records from the seek bar (0) at once, the count-in over the take's first bar (shift
     * play: VideoRecordFragment.startRecording, showShiftPlayView). The player writes 4 clicks, on
     * 0, 500, 1000 and 1500 ms, and none after; the track (a ramp, its level telling its time) is
     * heard from its start at 2000 ms, as the screen shows it, and the editor, opened after Stop
     * from the project's row, plays it there too. Wired headphones are in and the monitor is on (its
     * popup's switch): the take still lands and the editor opens, as with the monitor off, and the
     * editor's Reshoot opens the record screen again with the monitor on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp", shadows = {DeviceAudioTrackShadow.class, DeviceWavExtractorShadow.class})
    public void oneBarCountInClicksItsBarAndTheTrackIsHeardWhereShown() throws Exception {
        ReflectionHelpers.setStaticField(AudioTrackPlayer2.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        device(context);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { });   // a silent room: the track alone is heard
        Robolectric.setupContentProvider(MediaImportTest.PickedDocuments.class, "com.android.externalstorage.documents");
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ByteBuffer wav = ByteBuffer.allocate(44 + 264600 * 4).order(ByteOrder.LITTLE_ENDIAN);   // 6 s, rising a tenth of full scale a second
        wav.putInt(0x46464952).putInt(36 + 264600 * 4).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16).putInt(0x61746164).putInt(264600 * 4);
        for (int frame = 0; wav.hasRemaining(); frame++) wav.putShort((short) (3277L * frame / 44100)).putShort((short) (3277L * frame / 44100));
        Files.write(new File(context.getCacheDir(), "backing.wav").toPath(), wav.array());
        ProjectStore store = ProjectStore.getInstance(context);
        ActivityController<ProjectManagerActivity> list = Robolectric.buildActivity(ProjectManagerActivity.class).setup();
        MainLooperWait.until("the tutorial project", STEP, () -> store.getAllProjects().size() == 1);
        Intent record = newProject(list.get(), R.id.option_bottom, "Clip");
        list.pause().stop().destroy();
        long id = ProjectManager.getInstance().getProjectId();
        File clip = new File(MusicLibraryUtil.getTrackFile("", id), "Take_1.mp4");
        describe(clip);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, record).setup();
        VideoActivity activity = screen.get();
        VideoRecordFragment fragment = (VideoRecordFragment) activity.getSupportFragmentManager().findFragmentByTag(VideoRecordFragment.class.getName());
        fragment.binding.previewView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        MainLooperWait.until("the track", STEP, () -> ReflectionHelpers.getField(fragment, "currentTake") != null);
        // the tempo control opens the popup; Count-in's list, "1 bar", OK
        MetronomeController tempo = ReflectionHelpers.getField(fragment, "transportController");
        touch(fragment.binding.playModeButtonCollapsed);
        touch(tempo.bpmPopup.getContentView().findViewById(ResourceIds.Layout2.layout_d6));
        ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (((TextView) choices.getChildAt(i)).getText().toString().equals(context.getString(R.string.count_in_measure1))) touch(choices.getChildAt(i));
        }
        touch(tempo.bpmPopup.getContentView().findViewById(ResourceIds.Layout2.layout_c6));
        // then + Track: the track imported after it is placed one bar later
        touch(fragment.binding.waveformLayout.findViewById(R.id.load_track_button));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/backing.wav")));
        MainLooperWait.until("the background track", STEP, () -> fragment.binding.playButton.isEnabled());
        TempoSettings settings = ProjectManager.getInstance().getProjectSettings();
        assertEquals(List.of(CountInMeasure.MEASURE1.getValue(), OnOffOption2.OFF.getDisplayText(), 120.0),
                List.of(settings.getBeatsPerMeasure(), settings.getTitle(), (double) settings.getBpm()));
        MainLooperWait.until("the track one bar later on the screen", STEP,
                () -> ReflectionHelpers.<VideoRecordViewModel>getField(fragment, "viewModel").takes.getValue().get(1).getStartTime() == 2000);

        // wired headphones plugged; Monitor, its popup's switch on, close
        shadowOf(context.getSystemService(AudioManager.class)).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
        touch(fragment.binding.monitorOffButton);
        View monitor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        touch(monitor.findViewById(R.id.monitor_switch));
        touch(monitor.findViewById(R.id.monitor_close));
        // Rec, about 3 s (the device's 10 ms audio periods posted as in recordTake), Stop
        List<Float> heard = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.OnAudioDataWrittenListener listener = listen(heard, fragment::isRecording);
        try {
            touch(fragment.binding.recordButton);
            Object recorder = ReflectionHelpers.getField(fragment, "recorder");
            MainLooperWait.until("3 s of the take", STEP, () -> {
                for (int period = 0; period < 10 && ReflectionHelpers.getField(recorder, "waveFileEncoder") != null; period++) {
                    ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                            ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(ReflectionHelpers.getField(recorder, "audioRecord"))),
                            ReflectionHelpers.ClassParameter.from(int.class, 3 /* NATIVE_EVENT_NEW_POS */), ReflectionHelpers.ClassParameter.from(int.class, 0),
                            ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(Object.class, null));
                }
                return heard.size() > 2 * 3.5 * 48000;
            });
            touch(fragment.binding.stopButton);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        MainLooperWait.until("the take to be saved", STEP, () -> {   // the editor's intent, past the picker's
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && new ComponentName(context, VideoEditActivity.class).equals(next.getComponent());
        });
        assertEquals(1, store.getTakesByTrack(store.getTracksByProject(id).get(0).getId()).size());   // the Recording track's take
        screen.pause().stop().destroy();
        // the editor from the project's row in the list, Play, to the clip's end
        ProjectManagerActivity projects = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        rowClick(projects, "Clip", R.id.layout_n4);
        Intent[] opened = {null};
        MainLooperWait.until("the editor", STEP, () -> (opened[0] = shadowOf(projects).getNextStartedActivity()) != null);
        ActivityController<VideoEditActivity> editorScreen = openEditor(opened[0], clip);
        VideoEditFragment edit = (VideoEditFragment) editorScreen.get().getSupportFragmentManager().findFragmentByTag(VideoEditFragment.class.getName());
        List<Float> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.OnAudioDataWrittenListener editor = listen(played, () -> true);
        try {
            EditControlsBinding eb = ReflectionHelpers.<EditControlsBinding>getField(edit, "binding");
            for (int i = 0; i < eb.progressContainer.getChildCount(); i++) {
                if (eb.progressContainer.getChildAt(i) instanceof android.view.TextureView) ((android.view.TextureView) eb.progressContainer.getChildAt(i)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
            }
            touch(eb.playButton);
            MainLooperWait.until("the editor to play to the clip's end", STEP, () -> played.size() > 0 && !eb.playButton.isSelected());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(editor);
        }

        // the clicks' onsets (ms, to 10 ms) in the take: one bar, none after
        List<Long> clicks = new ArrayList<>();
        for (int frame = 1, last = -48000; frame < heard.size() / 2; frame++) {
            if (Math.abs(heard.get(2 * frame) - heard.get(2 * frame - 2)) > 0.01f && frame - last > 12000) {
                clicks.add(Math.round(frame / 480.0) * 10);
                last = frame;
            }
        }
        // where the track starts in the written sound (ms, to 100 ms): a ramp heard from its start
        // at S is k(t - S); its mean level over 20 ms at 2200 and 2600 ms (between clicks, within the clip)
        java.util.function.ToLongFunction<List<Float>> trackStart = sound -> {
            double a = 0, b = 0;
            for (int frame = -480; frame < 480; frame++) {
                a += sound.get(2 * (105600 + frame));
                b += sound.get(2 * (124800 + frame));
            }
            return Math.round((2200 * b / a - 2600) / (b / a - 1) / 100) * 100;
        };
        // the ramp rises evenly in the take (read as mono, each 32 ms block played half of its sound at half speed)
        double jump = java.util.stream.IntStream.range(100800, 144000).mapToDouble(f -> Math.abs(heard.get(2 * f) - heard.get(2 * f - 2))).max().getAsDouble();
        assertEquals("clicks (ms); the track's start in the take, in the editor (ms); no jumps in the take's track", List.of(List.of(0L, 500L, 1000L, 1500L), 2000L, 2000L, true),
                List.of(clicks, trackStart.applyAsLong(heard), trackStart.applyAsLong(played), jump < 0.0002));
        // Reshoot, confirmed: the record screen opens again with the monitor on
        editorMenu(editorScreen, R.string.video_edit_reshoot);
        MainLooperWait.until("the reshoot dialog", STEP, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        Intent[] reshoot = {null};
        MainLooperWait.until("the record screen", STEP, () -> (reshoot[0] = shadowOf(editorScreen.get()).getNextStartedActivity()) != null);
        VideoActivity again = Robolectric.buildActivity(VideoActivity.class, reshoot[0]).setup().get();
        assertTrue(((VideoRecordFragment) again.getSupportFragmentManager().findFragmentByTag(VideoRecordFragment.class.getName())).binding.recordButton.isShown());
    }

    /** Opens the edit screen from the intent and waits for it to show the clip of that file. */
    private static ActivityController<VideoEditActivity> openEditor(Intent intent, File clip) {
        ActivityController<VideoEditActivity> editor = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        VideoEditorViewModel viewModel = ReflectionHelpers.getField(editor.get().getSupportFragmentManager()
                .findFragmentByTag(VideoEditFragment.class.getName()), "viewModel");
        MainLooperWait.until("the editor to load " + clip.getName(), STEP, () -> viewModel.projectData.getValue() != null
                && viewModel.projectData.getValue().getVideoPath().equals(clip.getPath()));
        return editor;
    }

    /** Taps the item of that title in the editor's menu (its toolbar's menu button). */
    private static void editorMenu(ActivityController<VideoEditActivity> editor, int title) {
        VideoEditFragment fragment = (VideoEditFragment) editor.get().getSupportFragmentManager()
                .findFragmentByTag(VideoEditFragment.class.getName());
        ReflectionHelpers.<EditControlsBinding>getField(fragment, "binding").menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(title));
        menu.dismiss();
    }

    /** What the device's retriever reads from the clip file. */
    public static void describe(File clip) {
        DataSource source = DataSource.toDataSource(clip.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
    }

    private static List<SubtitleInterval> subtitleRows(ProjectStore store, long id) {
        List<SubtitleInterval> all = new ArrayList<>();
        for (TimelineItem track : store.getSubtitleIntervals(id)) {
            all.addAll(store.getSubtitles(id, track.getId()));
        }
        return all;
    }

    /** The list's New, the kind's option and the name; returns the screen the list then opens. */
    private static Intent newProject(ProjectManagerActivity list, int kind, String name) {
        list.findViewById(R.id.new_project_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TwoOptionDialog) list.getSupportFragmentManager().findFragmentByTag(TwoOptionDialog.TAG))
                .getDialog().findViewById(kind).performClick();
        MainLooperWait.until("the name dialog", STEP, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.input) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        Intent[] started = {null};
        MainLooperWait.until("the new project's screen", STEP,
                () -> (started[0] = shadowOf(list).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Taps the tempo popup's Count-in list and its item of that label. */
    private static void countIn(MetronomeController tempo, int label) {
        touch(tempo.bpmPopup.getContentView().findViewById(ResourceIds.Layout2.layout_d6));
        ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (((TextView) choices.getChildAt(i)).getText().toString().equals(choices.getContext().getString(label))) touch(choices.getChildAt(i));
        }
    }

    /** Taps the view of that id in the list's row of that title. */
    private static void rowClick(ProjectManagerActivity list, String title, int id) {
        RecyclerView rows = list.findViewById(R.id.layout_q8);
        View[] row = {null};
        MainLooperWait.until("the row " + title, STEP, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView text = rows.getChildAt(i).findViewById(R.id.layout_s8);
                if (text != null && text.getText().toString().equals(title)) {
                    row[0] = rows.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        touch(row[0].findViewById(id));
    }

    /**
     * A finger on the centre of the view's rect on its window, lifted 0.3 s later (the copy's row
     * flashes for 0.25 s as it shows; the tap is not lost).
     */
    /** Adds and returns a listener that keeps the floats the players write while keep holds. */
    private static ShadowAudioTrack.OnAudioDataWrittenListener listen(List<Float> into, java.util.function.BooleanSupplier keep) {
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            FloatBuffer floats = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            while (floats.hasRemaining() && keep.getAsBoolean()) into.add(floats.get());
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        return listener;
    }

    private static void touch(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the record screen as the project list does, picks the frame rate labelled fps (or
     * keeps the screen's), records about a second and returns the intent the screen then starts.
     */
    public static Intent recordTake(Context context, String fps) throws Exception {
        return recordTake(new Intent(context, VideoActivity.class), fps, 0);
    }

    /** As above, from the intent that opens the screen, switching the camera the given times before Rec. */
    private static Intent recordTake(Intent intent, String fps, int switches) throws Exception {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity activity = controller.get();
        VideoRecordFragment fragment = (VideoRecordFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoRecordFragment.class.getName());
        assertNotNull(fragment);

        // the device's compositor hands the preview view its surface
        fragment.binding.previewView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        idle();
        // the timeline shows the project's track, which Rec records into
        MainLooperWait.until("the track", STEP, () -> ReflectionHelpers.getField(fragment, "currentTake") != null);
        assertFalse(fragment.binding.waveformLayout.findViewById(R.id.no_data_layout).isShown());  // no "No tracks yet" over it
        View onOff = fragment.binding.waveformLayout.findViewById(R.id.q4);
        assertTrue(onOff.getHeight() >= onOff.getMinimumHeight());                                  // the row's header holds its Track on/off whole
        // the list, which doesn't scroll, shows the row's waveform whole and + Track below it
        View wave = fragment.binding.waveformLayout.findViewById(R.id.w4);
        View add = fragment.binding.waveformLayout.findViewById(R.id.load_track_button);
        Rect shown = new Rect();
        assertTrue(wave.getGlobalVisibleRect(shown) && shown.height() == wave.getHeight());
        assertTrue(add != null && add.getGlobalVisibleRect(shown) && shown.height() >= add.getMinimumHeight());
        // the top bar's title and the project name stand apart
        Rect name = new Rect();
        assertTrue(fragment.binding.titleText.getGlobalVisibleRect(shown) && fragment.binding.projectNameText.getGlobalVisibleRect(name));
        assertTrue(name.left > shown.right);
        // the screen stays upright: turned to 640x360 its controls covered the bar and Rec fell off it
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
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
        for (int i = 0; i < switches; i++) {
            // taps within a second (real time) of the last switch are ignored
            Thread.sleep(1000);
            fragment.binding.switchCameraButton.performClick();
            idle();
        }
        Thread.sleep(switches > 0 ? 1000 : 0);
        // the camera recorder runs on its own thread: the test's clock and real time go on together
        fragment.binding.recordButton.performClick();
        MainLooperWait.until("the recording to start", STEP, fragment::isRecording);
        assertTrue(fragment.isRecording());
        // the recording's wave lies whole over the selected track's row
        View row = ((TrackListAdapter) ReflectionHelpers.getField(fragment, "waveformAdapter")).getRecordingItemView();
        Rect onRow = new Rect();
        assertTrue(row.getGlobalVisibleRect(onRow) && fragment.binding.recordingWaveView.getGlobalVisibleRect(shown)
                && shown.height() == fragment.binding.recordingWaveView.getHeight() && onRow.contains(shown));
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
