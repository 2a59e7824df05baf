package jp.co.draratro.mc.musicpro.video.export;

import android.net.Uri;

/**
 * 動画保存の進捗を観測するインターフェース
 */
interface SaveListener {

    /**
     * 動画保存の状態が変化した時に呼び出される
     *
     * @param returnCode 状態コード
     * @param currentUri 作成中の動画URI
     * @param videoName  動画ファイル名
     */
    void onSaveFinished(int returnCode, Uri currentUri, String videoName);

    /**
     * 動画保存の状態が変化した時に呼び出される
     *
     * @param totalSamples  総サンプル数
     * @param sampleDone    処理済みサンプル数
     */
    void onSaveProgress(long totalSamples, long sampleDone);
}
