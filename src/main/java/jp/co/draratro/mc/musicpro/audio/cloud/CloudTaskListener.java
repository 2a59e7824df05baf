/*
 * Callback for a cloud task: progress per bucket, finish, and cancellation.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import java.util.List;

public interface CloudTaskListener {
    void onProgressUpdate(String bucket, List<Integer> progress);

    void onFinished();

    void onCancelled();
}
