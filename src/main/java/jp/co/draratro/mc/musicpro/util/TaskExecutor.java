/*
 * Holds one lazily created, shared thread pool for background Runnables. The first getInstance
 * call builds it under a class lock. execute relaxes StrictMode around each submission, and cancel
 * removes a still-queued task.
 */
package jp.co.draratro.mc.musicpro.util;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    private static final long KEEP_ALIVE_TIME = 10L;

    private static volatile TaskExecutor instance;

    private ThreadPoolExecutor executor;

    private TaskExecutor() {
        Runtime.getRuntime().availableProcessors();

        // Two core threads serve an unbounded queue, so extra tasks wait; idle threads beyond the
        // core live up to ten hours.
        executor = new ThreadPoolExecutor(
                2,
                4,
                KEEP_ALIVE_TIME,
                TimeUnit.HOURS,
                new LinkedBlockingQueue<>(),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }

        return instance;
    }

    public void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Only submission happens while policies are relaxed; restoring them is delegated to
        // StrictModeHelper.
        StrictModeHelper.permitAllTemporarily();
        executor.execute(runnable);
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Has no effect on a task that has already started.
        executor.remove(runnable);
    }
}
