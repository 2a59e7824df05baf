package jp.co.draratro.mc.musicpro.host;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test host: Robolectric's AudioTrack takes byte writes only (its listeners see them, its head
 * is all that was written) and sends no position events. A device also takes float PCM, which
 * the player writes; its head moves with the clock while playing, up to what was written, and
 * it reports each notification period the head passes. Here float writes go as their
 * little-endian bytes, so ShadowAudioTrack.addAudioDataListener hears them (a blocking write waits
 * while its buffer of a quarter second is full); the head follows the main looper's clock, and NEW_POS events are
 * posted for each period it passes.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrackShadow extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private int period;
    private long playedAt = -1;
    private int headAtPlay;
    private int periodsReported;
    private final Handler clock = new Handler(Looper.getMainLooper());

    @Implementation
    protected int native_set_pos_update_period(int updatePeriod) {
        period = updatePeriod;
        return 0;
    }

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format,
            boolean isBlocking) {
        // a blocking write waits while the track's buffer (a quarter second here) is full
        int frames = sizeInFloats / Math.max(1, track.getChannelCount());
        int capacity = Math.max(frames, track.getSampleRate() / 4);
        while (isBlocking && playedAt >= 0 && super.getPlaybackHeadPosition() + frames - head() > capacity) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        ByteBuffer bytes = ByteBuffer.allocate(sizeInFloats * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(audioData, offsetInFloats, sizeInFloats);
        int written = native_write_byte(bytes.array(), 0, sizeInFloats * 4, format, isBlocking);
        return written <= 0 ? written : written / 4;
    }

    private int head() {
        int written = super.getPlaybackHeadPosition();
        long played = playedAt < 0 ? 0 : (SystemClock.uptimeMillis() - playedAt) * track.getSampleRate() / 1000;
        return (int) Math.min(written, headAtPlay + played);
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return head();
    }

    @Implementation
    @Override
    protected void play() {
        headAtPlay = head();
        periodsReported = period > 0 ? headAtPlay / period : 0;
        super.play();
        playedAt = SystemClock.uptimeMillis();
        clock.post(this::tick);
    }

    @Implementation
    protected void pause() {
        headAtPlay = head();
        playedAt = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    protected void stop() {
        headAtPlay = head();
        playedAt = -1;
        Shadow.directlyOn(track, AudioTrack.class, "stop");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        headAtPlay = 0;
        periodsReported = 0;
        if (playedAt >= 0) {
            playedAt = SystemClock.uptimeMillis();
        }
    }

    private void tick() {
        if (playedAt < 0) {
            return;
        }
        while (period > 0 && (periodsReported + 1L) * period <= head()) {
            periodsReported++;
            ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(track)),
                    ClassParameter.from(int.class, 4 /* NATIVE_EVENT_NEW_POS */),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(Object.class, null));
        }
        clock.postDelayed(this::tick, 5);
    }
}
