/*
 * Lazily builds one shared thread pool and hands Runnables to it, loosening StrictMode while each
 * task is submitted. getInstance uses double-checked locking on a volatile field, so concurrent
 * first calls still create one pool.
 */
package jp.co.draratro.mc.musicpro.util;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SecondaryTaskExecutor {

    private static final long KEEP_ALIVE_TIME = 10L;

    private static volatile SecondaryTaskExecutor instance;

    private ThreadPoolExecutor executor;

    private SecondaryTaskExecutor() {
        Runtime.getRuntime().availableProcessors();

        // Because the LinkedBlockingQueue is unbounded, tasks beyond the two core threads wait in
        // the queue rather than adding threads up to four.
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

    public static SecondaryTaskExecutor getInstance() {
        if (instance == null) {
            synchronized (SecondaryTaskExecutor.class) {
                if (instance == null) {
                    instance = new SecondaryTaskExecutor();
                }
            }
        }

        return instance;
    }

    public void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Policies are relaxed only around submission; restoring them is handed to MainHandler
        // instead of being done inline.
        StrictModeHelper.permitAllTemporarily();
        executor.execute(runnable);
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // ThreadPoolExecutor.remove only drops tasks still waiting in the queue; a task already
        // running is not stopped.
        executor.remove(runnable);
    }
}
