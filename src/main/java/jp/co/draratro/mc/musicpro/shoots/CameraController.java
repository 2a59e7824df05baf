/*
 * Wraps the system CameraManager for one camera at a time: it picks an id, opens that device on a
 * handler the caller gives, and keeps the opened CameraDevice so closeCamera can release it.
 * Device events are forwarded to the screen's StateCallback, except a disconnect, which only
 * closes and forgets the device. The chosen id is cached, so a camera switch goes through
 * setCameraId before the next openCamera, and closeCamera can be called repeatedly.
 */
package jp.co.draratro.mc.musicpro.shoots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import androidx.annotation.NonNull;

import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Opens and closes one camera through CameraManager and reports the device to the screen's
 * callback. Camera access errors are logged and answered as "no camera".
 */
public class CameraController {
    private static final String TAG = "camera";

    private final CameraManager manager;
    private final CameraOptions options;
    private final CameraDeviceHelper.StateCallback callback;
    private String cameraId;
    private CameraDevice device;

    public CameraController(Context context, CameraOptions options, CameraDeviceHelper.StateCallback callback) {
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.options = options;
        this.callback = callback;
    }

    public String[] getCameraIdList() {
        try {
            return manager.getCameraIdList();
        } catch (CameraAccessException e) {
            LogUtils.errorWithTagAndThrowable(TAG, "camera list", e);
            // An empty list lets getCameraId fall through to null, which openCamera treats as no
            // camera.
            return new String[0];
        }
    }

    public CameraCharacteristics getCharacteristics(String id) {
        try {
            return manager.getCameraCharacteristics(id);
        } catch (CameraAccessException e) {
            // Unlike the list query, an access error here reaches the caller as an unchecked
            // exception, including through getCameraId.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The id set last, else the first camera facing options.preferredFacing, else the first one;
     * null without cameras.
     */
    public String getCameraId() {
        // Example: ids {"0", "1"}, where "0" faces front (0) and "1" faces back (1), with
        // preferredFacing 1 gives "1"; if no lens matches, "0" is taken. The result is kept until
        // setCameraId replaces it.
        if (cameraId == null) {
            String[] ids = getCameraIdList();
            for (String id : ids) {
                Integer facing = getCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == options.preferredFacing) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null && ids.length > 0) {
                cameraId = ids[0];
            }
        }
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    @SuppressLint("MissingPermission")
    public void openCamera(Handler handler) {
        String id = getCameraId();
        if (id == null) {
            return;
        }
        try {
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    device = camera;
                    callback.onOpened(camera);
                }

                @Override
                public void onClosed(@NonNull CameraDevice camera) {
                    // Reached after close(), whether from closeCamera or from the error path.
                    callback.onClosed();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    camera.close();
                    device = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    device = null;
                    callback.onError(error);
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            // A missing camera permission surfaces as SecurityException and, like an access error,
            // is only logged; the callback hears nothing.
            LogUtils.errorWithTagAndThrowable(TAG, "open camera " + id, e);
        }
    }

    public void closeCamera() {
        if (device != null) {
            device.close();
            device = null;
        }
    }
}
