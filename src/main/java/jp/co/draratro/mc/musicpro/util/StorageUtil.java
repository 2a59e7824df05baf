package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.io.File;

import jp.co.draratro.mc.musicpro.MusicProApp;

/**
 * Helps to fetch storage related directories.
 */
public class StorageUtil {
    /**
     * @param context the context
     * @param getSdDirectory pass in true, to get the SD card directory path.
     *                       pass in false to get the internal memory-based directory path
     */
    public static String getStoragePath(Context context, boolean getSdDirectory) {
        // Returns the path of the first matching volume, or null. In the SD branch, a volume with
        // no directory is skipped. In the internal branch, the first non-removable volume ends the
        // search even when it has no directory.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (getSdDirectory) {
                File volumeDirectory = volume.getDirectory();
                if (volumeDirectory != null) {
                    String absolutePath = volumeDirectory.getAbsolutePath();
                    // Only removable volumes whose path has no "/mnt/" segment count as the SD
                    // card.
                    if (volume.isRemovable() && !absolutePath.contains("/mnt/")) {
                        volumeDirectory = volume.getDirectory();
                        return volumeDirectory != null ? volumeDirectory.getPath() : null;
                    }
                }
            } else {
                if (!volume.isRemovable()) {
                    File volumeDirectory = volume.getDirectory();
                    return volumeDirectory != null ? volumeDirectory.getPath() : null;
                }
            }
        }
        return null;
    }

    /**
     * Starts from the primary external volume. For the SD card it returns the first volume that is
     * removable, not primary, not emulated and mounted. If none qualifies, the primary external
     * volume URI is returned.
     */
    public static Uri getVideoContentUri(boolean useSdCard) {
        LogUtils.debugWithTag("VideoProjectExport", "use sd-card? " + useSdCard);

        Uri contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        if (useSdCard) {
            Context context = MusicProApp.getAppContext();
            StorageManager storageManager = context.getSystemService(StorageManager.class);

            for (String volumeName : MediaStore.getExternalVolumeNames(context)) {
                contentUri = MediaStore.Video.Media.getContentUri(volumeName);

                StorageVolume storageVolume = storageManager.getStorageVolume(contentUri);
                LogUtils.debugWithTag("VideoProjectExport", "volume name=" + volumeName +
                        ", isPrimary=" + storageVolume.isPrimary() +
                        ", isEmulated=" + storageVolume.isEmulated() +
                        ", isRemovable=" + storageVolume.isRemovable() +
                        ", state=" + storageVolume.getState());

                // Any one of these conditions excludes the volume.
                if (storageVolume.isPrimary()
                        || storageVolume.isEmulated()
                        || !storageVolume.isRemovable()
                        || !storageVolume.getState().equals(Environment.MEDIA_MOUNTED)) {
                    continue;
                }

                LogUtils.debugWithTag("VideoProjectExport", "Get SD card uri=" + contentUri);
                return contentUri;
            }
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        return contentUri;
    }
}
