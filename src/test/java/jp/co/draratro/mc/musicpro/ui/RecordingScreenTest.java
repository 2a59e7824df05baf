package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.setting.TrackType2;

/** Select a track, record, stop: the take lands in the track's lane as a WAV file; then it is deleted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = jp.co.draratro.mc.musicpro.host.DeviceAudioTrackShadow.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // texts measured as on a device
public class RecordingScreenTest {
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedTakeShowsInItsLaneAndIsDeleted() throws Exception {
        AudioActivity activity = openAudioActivity("rec");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        Project track = recordTake(activity);
        assertEquals(1, track.getTakes().size());             // the take is in the track's lane
        File take = new File(track.getTakes().get(0).getFilePath());
        assertTrue(take.getName().endsWith(".wav"));

        waitFor(() -> rec.binding.deleteTakeButton.isEnabled());
        assertTrue(rec.binding.deleteTakeButton.isEnabled());
        rec.binding.deleteTakeButton.performClick();         // delete the take after its confirm dialog
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        waitFor(() -> activity.getTrackList().get(0).getTakes().isEmpty());
        assertEquals(0, activity.getTrackList().get(0).getTakes().size());
    }

    /**
     * At a phone's size the Tracks hint that opens with the screen pages on by Next and closes by
     * Finish, each within the hint's window.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void trackHintPagesOnAndClosesByItsButtons() {
        AudioActivity activity = openAudioActivity("hint");
        android.app.Dialog hint = hint(activity);
        for (int page = 1; page <= 2; page++) {
            assertWithinWindow(hint.findViewById(R.id.pager_next));
            hint.findViewById(R.id.pager_next).performClick();
            idle();
            assertEquals(page, ((androidx.viewpager2.widget.ViewPager2) hint.findViewById(R.id.pager)).getCurrentItem());
        }
        assertWithinWindow(hint.findViewById(R.id.pager_finish));
        hint.findViewById(R.id.pager_finish).performClick();
        idle();
        assertFalse(hint.isShowing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void menuOpensTheInputSourceSettingAndBackClosesIt() {
        AudioActivity activity = openAudioActivity("menu");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        rec.binding.menuButton.performClick();
        idle();
        // The menu's switch turns the project's ruler from bars to time (mm:ss:hh labels).
        android.widget.SeekBar ruler = rec.binding.waveformLayout.getSeekBar();
        assertFalse(labels(ruler).contains(":"));
        tapOnScreen(activity.findViewById(R.id.menuSwitch));
        assertTrue(labels(ruler), labels(ruler).contains(":"));
        activity.findViewById(R.id.menu_input_source).performClick();
        idle();
        // The mic setting dialog opens (the recording screen's hint pager may be open beside it).
        boolean shown = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.view.View content = dialog.findViewById(android.R.id.content);
            android.widget.TextView title = content == null ? null : content.findViewById(R.id.title);
            shown |= dialog.isShowing() && title != null
                    && activity.getString(R.string.mic_setting_title).equals(title.getText().toString());
        }
        assertTrue(shown);

        // Back closes the menu and stays on the recording screen.
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.menuRoot));
        assertSame(rec, screen(activity, RecordingFragment.class));
    }

    /**
     * With wired headphones the monitor popup's switch is enabled from the start and turns monitoring
     * on; unplugging them disables it and hides Monitor On, plugging them in enables it again;
     * choosing a wired headset's mic as input disables it. Its equalizer and reverb lists read their
     * options, and a choice tapped in each sets the monitor's effect in the engine. On a phone the
     * switch and the popup's close button are within the window; close closes the popup.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void monitorPopupFollowsWiredHeadphones() {
        android.media.AudioManager audio = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.media.AudioManager.class);
        android.media.AudioDeviceInfo headphones = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder()
                .setType(android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        org.robolectric.Shadows.shadowOf(audio).addOutputDevice(headphones, true);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);   // monitors through oboe
        AudioActivity activity = openAudioActivity("monitor");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        tapOnScreen(rec.binding.monitorButton);
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        android.widget.CompoundButton monitor = popup.getContentView().findViewById(R.id.monitor_switch);
        assertTrue(monitor.isEnabled());
        tapOnScreen(monitor);
        idle();
        assertTrue(jp.co.draratro.mc.musicpro.data.ProjectManager.getInstance().isEffectEnabled(
                jp.co.draratro.mc.musicpro.data.ProjectManager.getInstance().getProjectId()));
        assertEquals(android.view.View.VISIBLE, rec.binding.monitorButtonActive.getVisibility());
        // the equalizer and reverb lists read their options; a choice tapped in each sets the monitor's effect
        android.widget.Spinner eq = popup.getContentView().findViewById(R.id.monitor_equalizer_spinner);
        android.widget.Spinner reverb = popup.getContentView().findViewById(R.id.monitor_reverb_spinner);
        assertEquals("Off", ((android.widget.TextView) eq.getSelectedView()).getText().toString());
        assertEquals("Off", ((android.widget.TextView) reverb.getSelectedView()).getText().toString());
        assertEquals("Low cut 1", choose(activity, eq, 1));
        assertEquals("Medium", choose(activity, reverb, 2));
        jp.co.draratro.mc.musicpro.data.ProjectManager projects = jp.co.draratro.mc.musicpro.data.ProjectManager.getInstance();
        assertEquals("EQUALIZER_HIGHPASS_1", projects.getEqualizerSetting(projects.getProjectId()));
        assertEquals("REVERB_MIDDLE", projects.getReverbSetting(projects.getProjectId()));
        jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager oboe = jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager.getInstance();
        assertNotEquals(-1, (int) org.robolectric.util.ReflectionHelpers.getField(oboe, "equalizerInstanceId"));
        assertNotEquals(-1, (int) org.robolectric.util.ReflectionHelpers.getField(oboe, "reverbInstanceId"));

        org.robolectric.Shadows.shadowOf(audio).removeOutputDevice(headphones, true);
        idle();
        assertFalse(monitor.isEnabled());
        assertEquals(android.view.View.VISIBLE, rec.binding.monitorButton.getVisibility());
        org.robolectric.Shadows.shadowOf(audio).addOutputDevice(headphones, true);
        idle();
        assertTrue(monitor.isEnabled());
        assertEquals(android.view.View.VISIBLE, rec.binding.monitorButtonActive.getVisibility());
        org.robolectric.Shadows.shadowOf(audio).addOutputDevice(org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder()
                .setType(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        idle();
        // with a headset's mic chosen as input (menu, input source, second choice) nothing can monitor
        rec.binding.menuButton.performClick();
        idle();
        activity.findViewById(R.id.menu_input_source).performClick();
        idle();
        jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal<?> d = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(rec, "inputSourceDialog"), "dialogHelper");
        d.choiceGroup.getChildAt(1).performClick();
        d.okButton.performClick();
        idle();
        assertFalse(monitor.isEnabled());
        tapOnScreen(popup.getContentView().findViewById(R.id.monitor_close));
        assertFalse(popup.isShowing());
    }

    /**
     * Wired headphones plugged, the monitor switched on in its popup and the popup closed; Rec,
     * 1.5 s of a 440 Hz tone from the mic, Stop: the take lands, 1500 ms of the tone. The switch is
     * disabled while the take runs, and the mic is monitored again after it.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void aTakeWithTheMonitorOnLandsWithItsTone() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);   // monitoring meters the mic
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.media.AudioManager.class)).addOutputDevice(org.robolectric.shadows.AudioDeviceInfoBuilder
                .newBuilder().setType(android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
        AudioActivity activity = openAudioActivity("monitored");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        addTrack(activity, TrackType2.TRACK_TYPE_VOCAL);
        Object recorder = org.robolectric.util.ReflectionHelpers.getField(rec, "recorder");
        Object idleWriter = org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder");
        tapOnScreen(rec.binding.monitorButton);
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow();
        android.widget.CompoundButton monitor = popup.getContentView().findViewById(R.id.monitor_switch);
        tapOnScreen(monitor);
        tapOnScreen(popup.getContentView().findViewById(R.id.monitor_close));
        assertTrue(monitor.isChecked());
        // the switch restarts the mic's meter; its file is made on the task thread (initialize)
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder") != idleWriter);

        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = 0.25f * (float) Math.sin(2 * Math.PI * 440 * at[0]++ / 48000);
                return size;
            }
        });
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        Object monitorWriter = org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder");
        tapOnScreen(rec.binding.recordButton);
        assertFalse(monitor.isEnabled());
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder") != monitorWriter);   // the take's file
        android.media.AudioRecord record = org.robolectric.util.ReflectionHelpers.getField(recorder, "audioRecord");
        java.lang.reflect.Method post = android.media.AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        for (int i = 0; i < 150; i++) {                            // 150 periods of 10 ms
            post.invoke(null, new java.lang.ref.WeakReference<>(record), 3 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
            idle();
        }
        tapOnScreen(rec.binding.recordStopButton);
        jp.co.draratro.mc.musicpro.ui.viewmodel.RecordViewModel screenModel = org.robolectric.util.ReflectionHelpers.getField(rec, "viewModel");
        waitFor(() -> activity.getTrackList().get(0).getTakes().size() == 1 && !screenModel.getProcessing());
        jp.co.draratro.mc.musicpro.data.Take take = activity.getTrackList().get(0).getTakes().get(0);
        assertEquals(1500, take.getLength());
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(jp.co.draratro.mc.musicpro.library.MusicLibraryUtil
                .getTrackFile(take.getFilePath(), jp.co.draratro.mc.musicpro.data.ProjectManager.getInstance().getProjectId()).toPath()))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 72000 * 4, wav.limit());                 // 1.5 s of mono float at 48 kHz
        int rises = 0;
        for (int p = 48; p < wav.limit(); p += 4) if (wav.getFloat(p - 4) < 0 && wav.getFloat(p) >= 0) rises++;
        assertEquals(660, rises, 2);                               // 440 Hz
        assertTrue(monitor.isEnabled());
        assertTrue(screenModel.isMonitoring());
        assertTrue(rec.binding.monitorButtonActive.isShown());
        assertFalse(rec.binding.monitorButton.isShown());        // one Monitor button, the lit one
    }

    /**
     * The playhead tapped to a point on the seek bar, Rec, the transport Stop (which, unlike the
     * record Stop, leaves the playhead where the take ended): once the take lands, refreshTrackView
     * puts the playhead back at the take's start; a finger then drawn far along the lane, and back
     * to the lanes' start, leaves the thumb over it, and the ruler labels the seek bar row's shown part.
     * After a thumb drag, the lanes drawn back reach their start (the thumb kept within a row as wide
     * as the lanes show, waveform_start_margin).
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void aTakeEndedByStopPutsThePlayheadBackAtItsStart() throws Exception {
        AudioActivity activity = openAudioActivity("stopped");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        tapOnScreen(hint(activity).findViewById(R.id.pager_cancel));
        addTrack(activity, TrackType2.TRACK_TYPE_VOCAL);
        jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout timeline = rec.binding.waveformLayout;
        int[] at = new int[2];
        timeline.getSeekBar().getLocationInWindow(at);
        float x = at[0] + timeline.getSeekBar().getPaddingLeft() + 200, y = at[1] + timeline.getSeekBar().getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        timeline.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        timeline.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        int start = timeline.getSeekbarPosition();
        assertTrue(start > 0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, 0.25f);
                return size;
            }
        });
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        Object recorder = org.robolectric.util.ReflectionHelpers.getField(rec, "recorder");
        Object idleWriter = org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder");
        tapOnScreen(rec.binding.recordButton);
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder") != idleWriter);
        android.media.AudioRecord record = org.robolectric.util.ReflectionHelpers.getField(recorder, "audioRecord");
        java.lang.reflect.Method post = android.media.AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        for (int i = 0; i < 150; i++) {                            // 150 periods of 10 ms
            post.invoke(null, new java.lang.ref.WeakReference<>(record), 3 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        assertTrue(timeline.getSeekbarPosition() > start);         // the playhead followed the take
        tapOnScreen(rec.binding.stopButton);
        jp.co.draratro.mc.musicpro.ui.viewmodel.RecordViewModel screenModel = org.robolectric.util.ReflectionHelpers.getField(rec, "viewModel");
        waitFor(() -> activity.getTrackList().get(0).getTakes().size() == 1 && !screenModel.getProcessing());
        assertEquals(start, activity.getTrackList().get(0).getTakes().get(0).getStartTime());
        assertEquals(start, timeline.getSeekbarPosition());

        // A finger drawn far left along the lane, held and lifted, the scroll settled: the thumb's centre stays over the take's start.
        View laneView = lane(timeline, activity.getTrackList().get(0).getId()), take = laneView.findViewById(R.id.region_wave);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(laneView.getGlobalVisibleRect(shown));
        drawAlong(timeline.getRootView(), shown.right - 20, shown.exactCenterY(), -100);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        timeline.getRootView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 640, android.graphics.Bitmap.Config.ARGB_8888)));
        android.widget.SeekBar bar = timeline.getSeekBar();
        bar.getLocationInWindow(at);
        int[] takeAt = new int[2];
        take.getLocationInWindow(takeAt);
        assertEquals("the thumb's centre against the take's start", takeAt[0],
                at[0] - bar.getScrollX() + bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().exactCenterX(), 4);
        assertTrue("the ruler labels from the seek bar row's shown part on", rulerLabels(bar).get(0) >= timeline.getBottomScrollView().getScrollX());

        // Drawn back right to the lanes' start: the seek bar row follows them there, the thumb still over the take's start.
        assertTrue(laneView.getGlobalVisibleRect(shown));
        for (int i = 0; i < 2; i++) drawAlong(timeline.getRootView(), shown.left + 5, shown.exactCenterY(), shown.width() - 10);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        timeline.getRootView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 640, android.graphics.Bitmap.Config.ARGB_8888)));
        assertEquals(0, ((View) laneView.getParent().getParent()).getScrollX());
        bar.getLocationInWindow(at);
        take.getLocationInWindow(takeAt);
        assertEquals("the thumb's centre against the take's start, drawn back", takeAt[0],
                at[0] - bar.getScrollX() + bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().exactCenterX(), 4);

        // Drawn left again, the thumb dragged to the lanes' right edge (the row goes on with it while it is held there), the lanes
        // drawn back past their start and flung back: they and the row reach their start, the thumb over its time on the lanes.
        drawAlong(timeline.getRootView(), shown.right - 20, shown.exactCenterY(), -210);
        bar.getLocationInWindow(at);
        float thumb = at[0] - bar.getScrollX() + bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().exactCenterX();
        now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            timeline.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50 * i, i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == 6 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, thumb + (shown.right - 5 - thumb) * Math.min(i, 5) / 5, y, 0));
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            timeline.getRootView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 640, android.graphics.Bitmap.Config.ARGB_8888)));
        }
        idle();
        for (int i = 0; i < 2; i++) drawAlong(timeline.getRootView(), shown.left + 5, shown.exactCenterY(), shown.width() - 10);
        assertEquals("the row drawn back", 0, timeline.getBottomScrollView().getScrollX());
        now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            timeline.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10 * i, i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == 5 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, shown.left + 5 + 40 * i, shown.exactCenterY(), 0));
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        timeline.getRootView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 640, android.graphics.Bitmap.Config.ARGB_8888)));
        assertEquals(0, ((View) laneView.getParent().getParent()).getScrollX());
        assertEquals(0, timeline.getBottomScrollView().getScrollX());
        bar.getLocationInWindow(at);
        take.getLocationInWindow(takeAt);
        double scale = org.robolectric.util.ReflectionHelpers.<Double>getField(org.robolectric.util.ReflectionHelpers.getField(rec, "waveformController"), "scale");
        assertEquals("the thumb's centre against its time on the lanes", takeAt[0] + (timeline.getSeekbarPosition() - start) * scale,
                at[0] - bar.getScrollX() + bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().exactCenterX(), 4);
    }

    /**
     * A take, the thumb tapped 200 px on and a second take there; on the edit screen two fingers
     * spread over the lanes zoom in, and spread again once the lanes are drawn left: the time under
     * the fingers stays there, within a few px, and the ruler labels the seek bar row's shown part.
     * The seek bar drawn to the row's right end and held there steps the lanes on, the thumb over the
     * time it shows; held at the row's left end, it steps them back.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void fingersSpreadOverTheDrawnLanesZoomAtTheirPlace() throws Exception {
        AudioActivity activity = openAudioActivity("zoom");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        tapOnScreen(hint(activity).findViewById(R.id.pager_cancel));
        recordTake(activity);
        android.widget.SeekBar bar = rec.binding.waveformLayout.getSeekBar();
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            bar.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, at[0] + bar.getPaddingLeft() + 200, at[1] + bar.getHeight() / 2f, 0));
        }
        idle();
        recordTake(activity);
        tapOnScreen(rec.binding.audioEditorButton);
        AudioActivity edited = rotate("+land");
        waitFor(() -> edited.getTrackList().size() == 2 && edited.getTrackList().get(1).getGroups().size() == 1);
        AudioEditFragment edit = screen(edited, AudioEditFragment.class);
        androidx.recyclerview.widget.RecyclerView list = edit.binding.waveformLayout.getTrackList();
        android.graphics.Rect shown = new android.graphics.Rect();
        java.util.function.Supplier<View> shownLane = () -> edited.getTrackList().stream().map(t -> (View) lane(list, t.getId()))
                .filter(l -> l != null && l.getGlobalVisibleRect(shown)).findFirst().orElse(null);
        waitFor(() -> shownLane.get() != null);                 // a lane the list shows (it follows the selected track)
        View root = shownLane.get().getRootView();
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        pinch(root, x, y, 200, 320);
        shownLane.get();                                         // shown: the lane the list now shows
        drawAlong(root, shown.right - 10, shown.exactCenterY(), 20 - shown.width());
        Object zoom = org.robolectric.util.ReflectionHelpers.getField(edit, "playbackController");
        View lane = shownLane.get();
        lane.getLocationInWindow(at);
        double scale = org.robolectric.util.ReflectionHelpers.<Double>getField(zoom, "scale"), looked = (x - at[0]) / scale;
        assertTrue(((View) lane.getParent().getParent()).getScrollX() > 100);
        pinch(root, x, shown.exactCenterY(), 200, 320);
        shownLane.get().getLocationInWindow(at);
        scale = org.robolectric.util.ReflectionHelpers.<Double>getField(zoom, "scale");
        assertEquals(looked, (x - at[0]) / scale, 3 / scale);
        assertTrue("the ruler labels from the seek bar row's shown part on", rulerLabels(edit.binding.waveformLayout.getSeekBar()).get(0)
                >= edit.binding.waveformLayout.getBottomScrollView().getScrollX());
        assertTrue("a ruler label in the seek bar row's last 100 px", rulerLabels(edit.binding.waveformLayout.getSeekBar()).stream().anyMatch(l -> l
                >= edit.binding.waveformLayout.getBottomScrollView().getScrollX() + edit.binding.waveformLayout.getBottomScrollView().getWidth() - 100));

        View row = (View) shownLane.get().getParent().getParent();
        int scrolled = row.getScrollX();
        android.widget.SeekBar thumb = edit.binding.waveformLayout.getSeekBar();
        holdSeekBar(thumb, root.getWidth() - 4);
        assertTrue(scrolled + " -> " + row.getScrollX(), row.getScrollX() > scrolled);
        shownLane.get().getLocationInWindow(at);
        int[] thumbAt = new int[2];
        thumb.getLocationInWindow(thumbAt);
        assertEquals("the thumb's centre over the time it shows", at[0] + thumb.getProgress() * scale,
                thumbAt[0] - thumb.getScrollX() + thumb.getPaddingLeft() - thumb.getThumbOffset() + thumb.getThumb().getBounds().exactCenterX(), 4);
        scrolled = row.getScrollX();
        row.getLocationInWindow(at);
        holdSeekBar(thumb, at[0] + 4);
        assertTrue(scrolled + " -> " + row.getScrollX(), row.getScrollX() < scrolled);
    }

    /** A finger put down on the seek bar's shown part, drawn to x and held there 1.2 s, frames drawn between moves. */
    private static void holdSeekBar(View bar, float x) {
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(bar.getGlobalVisibleRect(shown));
        View root = bar.getRootView();
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        long down = android.os.SystemClock.uptimeMillis();
        float at = shown.exactCenterX();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, at, shown.exactCenterY(), 0));
        for (int held = 0; held < 1200; held += at == x ? 16 : 0) {
            at = x > at ? Math.min(x, at + 20) : Math.max(x, at - 20);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.draw(frame);
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, at, shown.exactCenterY(), 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, shown.exactCenterY(), 0));
        idle();
    }

    /** Two fingers put down span apart around a point of the window, drawn to span to and lifted, through the window's root. */
    private static void pinch(View root, float x, float y, float span, float to) {
        long down = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent.PointerProperties[] ids = {new android.view.MotionEvent.PointerProperties(), new android.view.MotionEvent.PointerProperties()};
        ids[1].id = 1;
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x - span / 2, y, 0));
        for (int i = 0; i <= 11; i++) {
            float apart = span + (to - span) * Math.min(i, 10) / 10;
            android.view.MotionEvent.PointerCoords[] at = {new android.view.MotionEvent.PointerCoords(), new android.view.MotionEvent.PointerCoords()};
            at[0].x = x - apart / 2;
            at[1].x = x + apart / 2;
            at[0].y = at[1].y = y;
            int action = i == 0 ? android.view.MotionEvent.ACTION_POINTER_DOWN : i == 11 ? android.view.MotionEvent.ACTION_POINTER_UP : android.view.MotionEvent.ACTION_MOVE;
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action == android.view.MotionEvent.ACTION_MOVE ? action
                    : action | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x - to / 2, y, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** Taps the list, then its option at position in the list it opens; returns the text the list then shows, on one line. */
    private static String choose(AudioActivity activity, android.widget.Spinner list, int position) {
        tapOnScreen(list);
        android.widget.ListView options = (android.widget.ListView) org.robolectric.Shadows.shadowOf(activity.getApplication())
                .getLatestPopupWindow().getContentView();
        tapOnScreen(options.getChildAt(position - options.getFirstVisiblePosition()));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));   // the list's tap
        assertEquals(1, ((android.widget.TextView) list.getSelectedView()).getLineCount());
        return ((android.widget.TextView) list.getSelectedView()).getText().toString();
    }

    /**
     * Back from the edit screen, the recreated track list shows less than the selected track's row:
     * recording scrolls to it, and the recording wave is laid out under it.
     */
    @Test
    public void recordingAgainAfterTheEditScreenLaysOutItsWave() throws Exception {
        AudioActivity activity = openAudioActivity("again");
        recordTake(activity);
        recordTake(activity);                                   // the second track stays selected
        activity.showEditPage();
        idle();
        rotate("+land").showRecordPage();
        idle();
        AudioActivity back = rotate("port");
        RecordingFragment rec = screen(back, RecordingFragment.class);
        assertNotEquals(android.view.View.VISIBLE, rec.binding.waveSurfaceView.getVisibility());
        rec.binding.recordButton.performClick();
        waitFor(() -> rec.binding.waveSurfaceView.getVisibility() == android.view.View.VISIBLE);
        assertTrue(rec.isRecording());
        assertEquals(android.view.View.VISIBLE, rec.binding.waveSurfaceView.getVisibility());
    }

    /**
     * Count-in of one bar (the metronome popup's count-in choice, metronome off): record plays
     * the clicks of one bar (4 beats at 120 bpm, 2000 ms) from 2000 ms before the take's start,
     * then records the take there, and the clicks stop; played again, the take has no clicks.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void countInClicksOneBarThenRecords() throws Exception {
        AudioActivity activity = openAudioActivity("countin");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, 0.25f);
                return size;
            }
        });
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        Project track = addTrack(activity, jp.co.draratro.mc.musicpro.setting.TrackType2.TRACK_TYPE_VOCAL);
        MetronomeController metronome = org.robolectric.util.ReflectionHelpers.getField(rec, "recordController");
        metronome.createBpmPopup();
        android.widget.Spinner countIn = metronome.bpmPopup.getContentView().findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.layout_d6);
        countIn.getOnItemSelectedListener().onItemSelected(countIn, null, 1, 1);   // "1 bar"
        idle();

        java.util.List<Float> before = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        java.util.List<Float> during = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener heard = (t, data, format) -> {
            java.nio.FloatBuffer floats = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            while (floats.hasRemaining()) (rec.isRecording() ? during : before).add(floats.get());
        };
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(heard);
        try {
            rec.binding.recordButton.performClick();
            idle();
            assertFalse(rec.isRecording());                        // the count-in comes first
            waitFor(rec::isRecording);
            assertTrue(rec.isRecording());
            long second = android.os.SystemClock.uptimeMillis() + 1000;
            waitFor(() -> android.os.SystemClock.uptimeMillis() > second);   // a second into the take
        } finally {
            org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(heard);
        }
        // one click per beat (every 500 ms: 24000 stereo frames) through the bar before the take
        int onsets = 0;
        int lastOnset = -48000;
        for (int frame = 0; frame < before.size() / 2; frame++) {
            if (Math.abs(before.get(2 * frame)) > 0.01f && frame - lastOnset > 12000) {
                assertEquals(onsets * 24000, frame, 48);
                onsets++;
                lastOnset = frame;
            }
        }
        assertEquals(4, onsets);
        assertEquals(96000, before.size() / 2, 9600);
        for (int i = 4800; i < during.size(); i++) assertEquals(0f, during.get(i), 0f);   // no clicks in the take

        recordPeriodsThenStop(rec);
        waitFor(() -> activity.getTrackList().get(0).getTakes().size() == 1);
        assertEquals(1, activity.getTrackList().get(0).getTakes().size());
        assertEquals(0, activity.getTrackList().get(0).getTakes().get(0).getStartTime());

        // played again from its start (Rewind, Play at their places), the take plays without clicks
        org.robolectric.shadows.ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        tapOnScreen(rec.binding.rewindButton);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        java.util.List<Float> played = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener playback = (t, data, format) -> {
            java.nio.FloatBuffer floats = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            while (floats.hasRemaining()) played.add(floats.get());
        };
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(playback);
        try {
            tapOnScreen(rec.binding.playButton);
            waitFor(() -> played.size() > 96000);                  // the take's second
        } finally {
            org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(playback);
        }
        float take = played.get(2 * 12000);
        assertNotEquals(0f, take, 0.01f);
        for (int frame = 0; frame < 47000; frame++) assertEquals("frame " + frame, take, played.get(2 * frame), 0.001f);
    }

    /**
     * Vocal, Guitar and Piano added with Add track, a take on Track_1 (its track button, Rec):
     * after the take a drag on the list brings the Piano's row into view, whose lane a tap
     * selects, and a drag back brings Track_1's row; a tap on its lane selects it again, its row
     * shows the colour refreshTrackColor marks the selected track with and the others don't, and
     * the next take lands on Track_1.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void afterATakeTheListScrollsAndTheSelectedRowIsMarked() throws Exception {
        AudioActivity activity = openAudioActivity("marked");
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        RecyclerView list = rec.binding.waveformLayout.getTrackList();
        jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter lanes =
                (jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter) list.getAdapter();
        tapOnScreen(hint(activity).findViewById(R.id.pager_cancel));
        for (TrackType2 type : new TrackType2[]{TrackType2.TRACK_TYPE_VOCAL, TrackType2.TRACK_TYPE_GUITAR, TrackType2.TRACK_TYPE_PIANO}) {
            int before = activity.getTrackList().size();
            java.util.ArrayList<View> add = new java.util.ArrayList<>();
            list.findViewsWithText(add, "Add track", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            tapOnScreen(add.get(0));
            RecyclerView types = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                    jp.co.draratro.mc.musicpro.ui.dialog.TrackTypeDialog.TAG)).getDialog().findViewById(R.id.recycler_view);
            tapOnScreen(types.findViewHolderForAdapterPosition(TrackType2.getTrackTypeForAdd().indexOf(type)).itemView.findViewById(R.id.text));
            if (type == TrackType2.TRACK_TYPE_VOCAL) tapOnScreen(hint(activity).findViewById(R.id.pager_finish));
            waitFor(() -> activity.getTrackList().size() > before);
        }
        int[] ids = activity.getTrackList().stream().mapToInt(Project::getId).toArray();
        waitForCommands();                                         // the list has followed the added tracks
        touch(list, list.getHeight() / 2f);                        // back up to Track_1's row
        tapOnScreen(row(list, ids[0]).findViewById(R.id.p4));      // Track_1 picked by its track button
        assertEquals(ids[0], lanes.getSelectedTrack().getId());
        recordInto(activity, ids[0], 0.25f, () -> tapOnScreen(rec.binding.recordButton));
        waitFor(rec.binding.recordButton::isEnabled);              // the screen takes taps again after the take

        touch(list, -list.getHeight() / 2f);                       // up to the Piano's row
        assertShownWhole(row(list, ids[2]));
        touch(lane(list, ids[2]), 0);
        assertEquals(ids[2], lanes.getSelectedTrack().getId());
        touch(list, list.getHeight() / 2f);                        // back to Track_1's row
        assertShownWhole(row(list, ids[0]));
        touch(lane(list, ids[0]), 0);
        assertEquals(ids[0], lanes.getSelectedTrack().getId());
        assertEquals(jp.co.draratro.mc.musicpro.util.ColorPalette.getPaletteColorAlt(ids[0], true), markOf(row(list, ids[0])));
        assertNotEquals(markOf(row(list, ids[0])), markOf(row(list, ids[1])));
        assertNotEquals(markOf(row(list, ids[0])), markOf(row(list, ids[2])));

        recordInto(activity, ids[0], 0.25f, () -> tapOnScreen(rec.binding.recordButton));
        assertEquals(java.util.List.of(2, 0, 0), activity.getTrackList().stream().map(t -> t.getTakes().size()).collect(java.util.stream.Collectors.toList()));
    }

    /** A finger on the middle of the view's shown part, moved by dy and held still before it lifts (no fling); dy 0 is a tap. */
    private static void touch(View view, float dy) {
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        float past = y + Math.signum(dy) * (android.view.ViewConfiguration.get(view.getContext()).getScaledTouchSlop() + 1);
        float[] ys = dy == 0 ? new float[]{y, y} : new float[]{y, past, y + dy, y + dy, y + dy};
        // a moment later: the display draws a frame each 16 ms meanwhile, which runs the rows' scroll animations
        View root = view.getRootView();
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.draw(frame);
        }
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == ys.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + (dy == 0 ? 50 : 500) * i, action, x, ys[i], 0));
        }
        idle();
    }

    /** The list's row of the track with the given id. */
    private static View row(RecyclerView list, int trackId) {
        View row = lane(list, trackId);
        while (row.getParent() != list) row = (View) row.getParent();
        return row;
    }

    private static void assertShownWhole(View row) {
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(row.getGlobalVisibleRect(shown));
        assertEquals("row shown " + shown, row.getHeight(), shown.height());
    }

    /** The colour a render of the row shows in the middle of its left_controls, which has a size on screen. */
    private static int markOf(View row) {
        View mark = row.findViewById(R.id.left_controls);
        assertTrue("left_controls is " + mark.getWidth() + "x" + mark.getHeight(), mark.getWidth() > 0 && mark.getHeight() > 0);
        android.graphics.Rect at = new android.graphics.Rect();
        mark.getDrawingRect(at);
        ((android.view.ViewGroup) row).offsetDescendantRectToMyCoords(mark, at);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(row.getWidth(), row.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        row.draw(new android.graphics.Canvas(shot));
        return shot.getPixel(at.centerX(), at.centerY());
    }

    /** The labels a frame of the view draws. */
    private static String labels(View view) {
        StringBuilder drawn = new StringBuilder();
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                drawn.append(text).append(' ');
            }
        });
        return drawn.toString();
    }
}
