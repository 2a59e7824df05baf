/*
 * Runs work on one static cached thread pool, either fire-and-forget or as a batch whose integer
 * results are collected. Every call shares this pool, so after shutdownExecutor any later
 * submission is rejected.
 */
package jp.co.draratro.mc.musicpro.util;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadUtils2 {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void shutdownExecutor() {
        ExecutorService executor = ThreadUtils2.executor;
        executor.shutdown();
        try {
            // Gives running tasks up to one second to finish before interrupting them with
            // shutdownNow.
            if (!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LogUtils.errorWithTag("deInit", "InterruptedException e: " + e);
            executor.shutdownNow();
        }
    }

    public static int[] invokeAllTasks(Object caller, List<Callable<Integer>> tasks) {
        LogUtils.debug("Start new threads for " + caller.getClass().getSimpleName());
        try {
            // Blocks until every task has finished, so the get calls below never wait; results
            // keep the order of the task list.
            List<Future<Integer>> futures = executor.invokeAll(tasks);
            int[] results = new int[futures.size()];
            for (int i = 0; i < futures.size(); ++i) {
                results[i] = futures.get(i).get();
            }

            return results;
        } catch (InterruptedException e) {
            LogUtils.warn("Tasks have been interrupted");
        } catch (ExecutionException e) {
            LogUtils.errorWithThrowable("Error occurred during executing tasks", e);
        }

        // Reached when the wait is interrupted or any single task throws, so one failure discards
        // all results.
        return null;
    }

    public static void executeTask(Class caller, Runnable task) {
        LogUtils.debug("Start a new thread for " + caller.getSimpleName());
        executor.execute(task);
    }

    public static void executeTaskFor(Object caller, Runnable task) {
        // Logs the caller's runtime class name before submitting.
        executeTask(caller.getClass(), task);
    }
}
