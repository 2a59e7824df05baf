/*
 * Thread that runs the given Runnable and carries a volatile state, null until assigned, so a
 * value set by one thread is seen by the running thread without locking.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

public class PlaybackThread extends Thread {
    /**
     * 播放状态
     */
    public enum PlaybackState {
        /**
         * 正在运行
         */
        RUNNING,
        /**
         * 停止
         */
        STOP
    }

    public PlaybackThread(Runnable runnable) {
        super(runnable);
    }

    public PlaybackThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    /**
     * 播放状态
     */
    public volatile PlaybackState state;
}
