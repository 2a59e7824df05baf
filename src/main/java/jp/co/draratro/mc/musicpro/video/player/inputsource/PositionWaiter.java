/*
 * Lets threads block until another thread reports a position at or past a target, or marks the
 * waiter finished. setPosition and markFinished wake every waiter, and each one rechecks its own
 * condition.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * 指定時刻（us）への到達を待機するためのユーティリティ。
 * 内部的に wait/notifyAll を用いる。
 */
abstract class PositionWaiter {
    private long position;
    private boolean finished;

    /**
     * 状態を完了にして待機スレッドを起こす。
     */
    public synchronized void markFinished() {
        finished = true;
        notifyAll();
    }

    /**
     * 待機ループの各周回前に呼ばれるフック。
     */
    protected synchronized void onWait() throws InterruptedException {

    }

    public synchronized void setPosition(long position) {
        this.position = position;
        notifyAll();
    }

    /**
     * 指定タイムスタンプに到達するまで待機する。
     * @param timeUs 待機対象のタイムスタンプ(us)
     * @return 完了時点の現在位置(us)
     */
    public synchronized long waitUntil(long timeUs) throws InterruptedException {
        LogUtils.debugWithTag("VideoProjectPlayer", "waitUntil timeUs=" + timeUs + ", mPosition=" + this.position);
        // Returns at once if the waiter is already finished or the position has reached the
        // target; a position update below the target leaves the waiter blocked.
        while (this.finished == false && this.position < timeUs) {
            // The subclass hook runs while holding this object's monitor, before every wait.
            onWait();
            wait();
        }
        return this.position;
    }
}
