/*
 * Checks whether a camera can record high-speed video, reading its stream configuration from the
 * system camera service; any failure along the way gives false.
 */
package jp.co.draratro.mc.musicpro.shoots;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;

/**
 * Camera capability checks.
 */
public final class CameraUtil {
    private CameraUtil() {
    }

    /**
     * Whether the camera records at more than 60 frames per second (its high-speed ranges).
     */
    public static boolean supportsHighSpeed(Context context, String cameraId) {
        // A null id is answered before the camera service is touched.
        if (cameraId == null) {
            return false;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Devices that report no stream configuration map count as not supporting high speed.
            if (map == null) {
                return false;
            }
            for (Range<Integer> range : map.getHighSpeedVideoFpsRanges()) {
                // Only the top of each range counts: a range of 30 to 120 returns true, while 30
                // to 60 does not, because the test is strictly greater than 60; an empty array of
                // ranges falls through to false.
                if (range.getUpper() > 60) {
                    return true;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            // An id the camera service rejects or cannot reach is answered with false rather than
            // thrown to the caller.
            return false;
        }
        return false;
    }
}
