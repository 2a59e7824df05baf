/*
 * Static helpers for running work off the main thread. runInBackgroundThen runs a task on
 * TaskExecutor and then posts an optional follow-up through MainHandler, while executeBackground
 * uses its own cached pool. The condition helpers start a named thread that polls a ToggleState
 * every 200 ms and runs it once it may run or is pending. The wait variants block the caller on a
 * latch until the work finishes.
 */
package jp.co.draratro.mc.musicpro.util;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHelper {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void runInBackgroundThen(Runnable runInBackground, Runnable runOnUiThread) {
        // A null background task throws, while a null follow-up is allowed and is skipped.
        if (runInBackground == null) {
            throw new NullPointerException("Runnable is null");
        }

        TaskExecutor.getInstance().execute(() -> runAndPost(runInBackground, runOnUiThread));
    }

    public static void executeBackground(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // StrictMode policies are relaxed only around the submit call and then restored; the task
        // itself runs later in the pool.
        StrictModeHelper.permitAllTemporarily();
        executor.execute(runnable);
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private static void runAndPost(Runnable background, Runnable main) {
        background.run();
        if (main != null) {
            MainHandler.getInstance().post(main);
        }
    }

    public static void startConditionThread(ToggleState conditionRunnable, final String threadName) throws NullPointerException {
        if (conditionRunnable == null)
            throw new NullPointerException("ConditionRunnable is null");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The state stays enabled while waiting. Once canRun or isPending is true, the
                // flag is turned off, pending is cleared and the task runs on this thread. For
                // example, if canRun turns true 450 ms in, the task starts at the 600 ms check.
                conditionRunnable.setEnabled(true);

                while (!conditionRunnable.canRun() && !conditionRunnable.isPending()) {
                    try {
                        // An interrupted sleep is only logged, and polling continues.
                        Thread.sleep(200);
                    } catch (Exception e) {
                        LogUtils.error("Exception: " + e);
                    }
                }

                conditionRunnable.setEnabled(false);
                conditionRunnable.clearPending();
                conditionRunnable.run();
            }
        }, threadName);

        thread.start();
    }

    public static void startConditionThreadAndWait(ToggleState conditionRunnable, final String threadName) throws NullPointerException {
        if (conditionRunnable == null)
            throw new NullPointerException("ConditionRunnable is null");
        // Polls like startConditionThread, but the caller blocks until run returns; an interrupt
        // while waiting prints the trace and returns early.
        final CountDownLatch latch = new CountDownLatch(1);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                conditionRunnable.setEnabled(true);

                while (!conditionRunnable.canRun() && !conditionRunnable.isPending()) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        LogUtils.error("Exception: " + e);
                    }
                }

                conditionRunnable.setEnabled(false);
                conditionRunnable.clearPending();
                conditionRunnable.run();
                latch.countDown();
            }
        }, threadName);

        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public static void startSyncThreadAndWait(VoidCallback syncRunnable, final String threadName) throws NullPointerException {
        if (syncRunnable == null)
            throw new NullPointerException("SyncRunnable is null");
        final CountDownLatch latch = new CountDownLatch(1);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                syncRunnable.execute();
                latch.countDown();
            }
        }, threadName);
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // After one interrupt the caller waits again; only a second interrupt lets it return
            // before the task finishes.
            try {
                latch.await();
            } catch (InterruptedException e1) {
                e.printStackTrace();
            }
        }
    }
}
