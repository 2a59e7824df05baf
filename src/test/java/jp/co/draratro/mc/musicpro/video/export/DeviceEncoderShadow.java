package jp.co.draratro.mc.musicpro.video.export;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test host: a device encoder's input surface. Robolectric's codec has none; here each frame
 * posted to the surface (DeviceSurfaceShadow) becomes one input buffer of FRAME_BYTES, stamped at
 * the configured frame rate as the renderer's presentation times would, and the end of the input
 * stream is queued as an empty end-of-stream buffer.
 */
@Implements(MediaCodec.class)
public class DeviceEncoderShadow extends ShadowMediaCodec {
    static final int FRAME_BYTES = 1024;
    private static final Map<Surface, MediaCodec> INPUT_SURFACES = new ConcurrentHashMap<>();
    /** The format of the last encoder that handed out its input surface. */
    static volatile MediaFormat surfaceInputFormat;

    @RealObject
    private MediaCodec codec;
    private int frames;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        INPUT_SURFACES.put(surface, codec);
        surfaceInputFormat = codec.getInputFormat();
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    static void onFramePosted(Surface surface) {
        MediaCodec encoder = INPUT_SURFACES.get(surface);
        if (encoder != null) {
            DeviceEncoderShadow shadow = Shadow.extract(encoder);
            shadow.queueFrame();
        }
    }

    private synchronized void queueFrame() {
        int index = codec.dequeueInputBuffer(-1);
        codec.getInputBuffer(index).put(new byte[FRAME_BYTES]);
        codec.queueInputBuffer(index, 0, FRAME_BYTES, presentationTimeUs(), 0);
        frames++;
    }

    private long presentationTimeUs() {
        return (long) (frames * 1_000_000L / codec.getInputFormat().getNumber(MediaFormat.KEY_FRAME_RATE).floatValue());
    }
}
