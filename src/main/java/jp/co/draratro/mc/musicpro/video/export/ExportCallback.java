package jp.co.draratro.mc.musicpro.video.export;

import android.net.Uri;

/**
 * export video callback
 */
public interface ExportCallback {

    /**
     * export video prepared.
     */
    void onPrepared();

    /**
     * export video unavailable.
     */
    void onUnavailable();

    /**
     * save progress
     *
     * @param currentPercent saving current length
     */
    void onProgress(int currentPercent);

    /**
     * complete export video.
     *
     * @param returnCode 状態コード
     * @param currentUri 作成中の動画URI
     * @param videoName  動画ファイル名
     */
    void onComplete(int returnCode, Uri currentUri, String videoName);
}
