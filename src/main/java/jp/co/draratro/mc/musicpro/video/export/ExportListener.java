/*
 * Receives an export's callbacks: a prepared signal, progress in microseconds, and the final
 * status with the output location.
 */
package jp.co.draratro.mc.musicpro.video.export;

import android.net.Uri;

public interface ExportListener {
    void onPrepared();
    void onProgress(long videoEndUs, long currentUs);
    void onFinished(int resultCode, Uri uri, String filePath);
}
