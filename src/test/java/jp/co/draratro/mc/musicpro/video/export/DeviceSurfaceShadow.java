package jp.co.draratro.mc.musicpro.video.export;

import android.graphics.Canvas;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurface;

/** Test host: a frame posted to an encoder's input surface reaches that encoder (DeviceEncoderShadow). */
@Implements(Surface.class)
public class DeviceSurfaceShadow extends ShadowSurface {
    @RealObject
    private Surface surface;

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        super.unlockCanvasAndPost(canvas);
        DeviceEncoderShadow.onFramePosted(surface);
    }
}
