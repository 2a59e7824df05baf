package jp.co.draratro.mc.musicpro.ui;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Test host: Robolectric's AudioManager answers every getParameters query with null, where
 * a device answers "" for a key it does not know and "key=value" for one it does. MonitorHelper
 * queries "monitoring-supported" when the recording screen opens. Registered for all tests in
 * robolectric.properties (shadows=...).
 */
@Implements(AudioManager.class)
public class DeviceAudioManagerShadow extends ShadowAudioManager {
    @Implementation
    @Override
    protected String getParameters(String keys) {
        String value = getParameter(keys);
        return value == null ? "" : keys + "=" + value;
    }
}
