/*
 * Exercises AudioRecordController against ShadowAudioRecord, whose source supplies fixed samples
 * for each read. Each test builds a controller with a frame callback and a level callback and
 * initializes it for a named take. It then drives recording by firing AudioRecord's periodic
 * new-position event by reflection, one call per period, idling the main looper after each. The
 * tests check frame count and gain, levels, the WAV header on disk, that a prepared recorder
 * meters without writing frames, and that short reads yield only the samples actually read.
 */
package jp.co.draratro.mc.musicpro.controller.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.setting.RecordingFileConfig;

/** Recording a take from the microphone (ShadowAudioRecord's source) into a WAV file of the project. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordControllerTest {
    private static final int NEW_POSITION_EVENT = 3; // AudioRecord's periodic notification

    @After
    public void tearDown() {
        // Removes the source a test set, so it does not feed the next test.
        ShadowAudioRecord.clearSource();
    }

    /** The device's periodic "new position" callback, as the native recorder posts it. */
    private static void deliverPeriod(AudioRecord record) throws Exception {
        // Calls AudioRecord's private static event entry with a weak reference to the recorder, as
        // the native side passes it, then idles the main looper so the controller's listener runs
        // before this returns.
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(record), NEW_POSITION_EVENT, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordedTakeLandsOnDiskAsWav() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                // Every read fills the whole requested range with 0.25 and reports all of it as
                // read.
                for (int i = 0; i < size; i++) data[offset + i] = 0.25f;
                return size;
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        List<float[]> frames = new ArrayList<>();
        List<Double> levels = new ArrayList<>();
        AudioRecordController recorder = new AudioRecordController(context,
                (time, frame) -> frames.add(frame), (sample, db) -> levels.add(db));
        RecordingFileConfig config = RecordingFileConfig.getInstance();
        recorder.initialize(config, "take1", null);
        // the file and its writer are made on TaskExecutor's thread
        MainLooperWait.until("the record file's writer",
                () -> org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder") != null);

        recorder.startRecording(false, 0, 0);
        assertEquals(AudioRecordController.STATUS_RECORDING, recorder.getRecordingStatus());
        Field field = AudioRecordController.class.getDeclaredField("audioRecord");
        field.setAccessible(true);
        // The controller's AudioRecord is taken by reflection so its periods can be delivered by
        // hand.
        AudioRecord record = (AudioRecord) field.get(recorder);
        // Ten periods, each expected to give exactly one frame.
        for (int i = 0; i < 10; i++) deliverPeriod(record);
        recorder.stopRecording(false);

        assertEquals(10, frames.size());
        // The frame carries the source's 0.25 scaled by the configured gain.
        assertEquals(0.25f * config.getGain(), frames.get(0)[0], 1e-6f);
        // The first level reading for the steady 0.25 signal must be above -90 dB.
        assertTrue(levels.get(0) > -90);
        File take = recorder.getRecordFile();
        assertTrue(take.getPath(), take.exists());
        byte[] bytes = Files.readAllBytes(take.toPath());
        // A WAV file starts with RIFF at byte 0 and has WAVE at byte 8.
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
        int samples = 0;
        for (float[] f : frames) samples += f.length;
        assertTrue(bytes.length > 44 + samples); // at least one byte per recorded sample
    }

    @Test
    public void preparedRecorderMetersButWritesNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<float[]> frames = new ArrayList<>();
        List<Double> levels = new ArrayList<>();
        AudioRecordController recorder = new AudioRecordController(context,
                (time, frame) -> frames.add(frame), (sample, db) -> levels.add(db));
        recorder.initialize(RecordingFileConfig.getInstance(), "take2", null);
        // prepare opens the recorder without starting a take, so a period is metered but nothing
        // reaches the frame callback.
        recorder.prepare();
        Field field = AudioRecordController.class.getDeclaredField("audioRecord");
        field.setAccessible(true);
        deliverPeriod((AudioRecord) field.get(recorder));
        recorder.stop();
        assertEquals(0, frames.size());
        assertEquals(2, levels.size()); // one window, then the reset on stop
        assertEquals(AudioRecordController.STATUS_IDLE, recorder.getRecordingStatus());
    }

    @Test
    public void shortReadsWriteOnlyTheSamplesRead() throws Exception {
        // A one-element array, so the anonymous source can add up the total samples it hands out.
        int[] read = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                int ready = size / 2; // the device has half a window ready at each notification
                for (int i = 0; i < ready; i++) data[offset + i] = 0.25f;
                read[0] += ready;
                return ready;
            }
        });
        List<float[]> frames = new ArrayList<>();
        AudioRecordController recorder = new AudioRecordController(RuntimeEnvironment.getApplication(),
                (time, frame) -> frames.add(frame), (sample, db) -> { });
        recorder.initialize(RecordingFileConfig.getInstance(), "take3", null);
        MainLooperWait.until("the record file's writer",
                () -> org.robolectric.util.ReflectionHelpers.getField(recorder, "waveFileEncoder") != null);
        recorder.startRecording(false, 0, 0);
        Field field = AudioRecordController.class.getDeclaredField("audioRecord");
        field.setAccessible(true);
        // The field is read again on each call, so each period goes to whatever recorder the
        // controller holds at that moment.
        for (int i = 0; i < 10; i++) deliverPeriod((AudioRecord) field.get(recorder));
        recorder.stopRecording(false);

        int samples = 0;
        for (float[] f : frames) samples += f.length;
        assertEquals(read[0], samples); // mono: one sample per value read, no zero padding
        byte[] bytes = Files.readAllBytes(recorder.getRecordFile().toPath());
        assertTrue(bytes[bytes.length - 1] != 0 || bytes[bytes.length - 2] != 0); // the take ends in sound
    }
}
