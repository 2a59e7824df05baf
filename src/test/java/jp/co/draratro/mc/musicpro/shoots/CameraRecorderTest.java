package jp.co.draratro.mc.musicpro.shoots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The video half of recording a take: the recorder is driven by the record screen's commands and
 * leaves an MP4 file with one frame per frame the screen asked to write.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRecorderTest {

    @Test
    public void recordsTheRequestedFramesIntoAVideoFile() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 12, 1 << 12, (in, out) -> out.put(in)));
        Context context = RuntimeEnvironment.getApplication();
        CameraConfig config = new CameraConfig(context);
        config.getConfig().width = 64;
        config.getConfig().height = 48;
        CameraRecorder recorder = new CameraRecorder(context, new Handler(Looper.getMainLooper()), config);
        recorder.setFrameRate(30, false);

        AtomicReference<String> file = new AtomicReference<>();
        CountDownLatch enoughFrames = new CountDownLatch(5);
        CountDownLatch finished = new CountDownLatch(1);
        RecordCallback callback = new RecordCallback() {
            @Override
            public void onFrame(byte[] waveData, int length, int punctualMax) {
                // as VideoRecordFragment does: each frame offered is written with command 7
                recorder.sendCommand(7);
                enoughFrames.countDown();
            }

            @Override
            public void onRecordFinished(String filePath, boolean cancelled) {
                assertFalse(cancelled);
                file.set(filePath);
                finished.countDown();
            }
        };
        recorder.sendCommandWithArgs(2, new SurfaceTexture(0), callback);
        recorder.sendCommandWithArgs(9, 0, config.getConfig());
        // the frame clock runs on the test's clock: one frame period per step
        for (int i = 0; i < 100 && enoughFrames.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(10);
        }
        assertEquals(0, enoughFrames.getCount());
        assertTrue(recorder.isRecording());
        recorder.sendCommand(10);
        assertTrue(finished.await(5, TimeUnit.SECONDS));

        assertFalse(recorder.isRecording());
        assertEquals(recorder.getVideoFile().getPath(), file.get());
        assertTrue(new File(file.get()).length() > 0);
    }
}
