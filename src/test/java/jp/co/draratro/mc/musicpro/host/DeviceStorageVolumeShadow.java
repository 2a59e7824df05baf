package jp.co.draratro.mc.musicpro.host;

import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Test host: a device always lists its primary (internal, not removable) storage volume; Robolectric
 * lists none unless a test adds one. StorageUtil.getStoragePath reads it for the backup folder
 * (Documents/MusicPro). Registered for all tests in robolectric.properties (shadows=...).
 */
@Implements(StorageManager.class)
public class DeviceStorageVolumeShadow extends ShadowStorageManager {
    @Implementation
    @Override
    protected List<StorageVolume> getStorageVolumes() {
        List<StorageVolume> added = super.getStorageVolumes();
        if (!added.isEmpty()) {
            return added;
        }
        return Collections.singletonList(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
    }
}
