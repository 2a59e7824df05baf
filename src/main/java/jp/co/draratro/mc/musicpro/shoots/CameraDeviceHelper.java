package jp.co.draratro.mc.musicpro.shoots;

import android.hardware.camera2.CameraDevice;

/**
 * Camera device events passed from CameraController to the screen.
 */
public final class CameraDeviceHelper {
    private CameraDeviceHelper() {
    }

    /**
     * Every event is optional; the screen overrides the ones it needs.
     */
    public abstract static class StateCallback {
        public void onOpened(CameraDevice cameraDevice) {
        }

        public void onClosed() {
        }

        public void onError(int error) {
        }
    }
}
