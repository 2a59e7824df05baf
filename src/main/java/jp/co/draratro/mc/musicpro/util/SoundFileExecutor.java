/*
 * Runs SoundFile work one task at a time on a single background thread, taking queued tasks in
 * priority order, lowest number first. The process-wide instance owns a priority queue and a
 * one-thread pool whose threads are recorded by a tracking factory, so clear() can drop pending
 * tasks and interrupt workers. stopAndRemove acts on queued tasks tagged with an activity's class
 * name, removing stopped ones and demoting the rest.
 */
package jp.co.draratro.mc.musicpro.util;

import android.app.Activity;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 一个提供给SoundFile异步调用的小工具
 */
public final class SoundFileExecutor {
    private static final long KEEP_ALIVE_SECONDS = 5L;
    private static volatile SoundFileExecutor instance;
    /**
     * Every worker thread the pool creates is added here; no entry is removed in this class.
     */
    private static Set<Thread> threads = new HashSet<>();

    private BlockingQueue queue;
    private static ThreadPoolExecutor executor;

    private SoundFileExecutor() {
        // PriorityBlockingQueue is unbounded, with 1000 only as its initial capacity, so
        // submissions wait in the queue rather than being rejected; it orders tasks by compareTo.
        queue = new PriorityBlockingQueue<>(1000);
        // One core and one maximum thread means tasks never run concurrently; when no worker
        // exists yet, execute hands the task straight to a new thread instead of queueing it.
        executor = new ThreadPoolExecutor(1, 1,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                queue, new ThreadPoolExecutor.DiscardOldestPolicy());
        // Must follow the executor assignment, since it wraps the executor's current factory.
        installThreadFactory();
    }

    static Set getThreads() {
        return threads;
    }

    public static SoundFileExecutor getInstance() {
        if (instance == null) {
            // Double-checked creation on a volatile field; the lock object is TaskExecutor's
            // class.
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new SoundFileExecutor();
                }
            }
        }
        return instance;
    }

    private static void installThreadFactory() {
        ThreadFactory factory = executor.getThreadFactory();
        executor.setThreadFactory(new TrackingThreadFactory(factory));
    }

    public void clear() {
        // Pending tasks are dropped first, then every recorded thread is interrupted; whether a
        // running task stops depends on how its doWork reacts to the interrupt.
        queue.clear();
        if (threads != null) {
            for (Thread thread : threads) {
                thread.interrupt();
            }
        }
        LogUtils.debug("soundFile clear size=" + queue.size());
    }

    public void execute(SoundFileTask task) {
        // Null tasks are ignored; StrictMode is relaxed only around the submit call and restored
        // on the main thread afterwards.
        if (task == null) {
            return;
        }
        StrictModeHelper.permitAllTemporarily();
        executor.execute(task);
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public boolean contains(SoundFileTask soundFileTask) {
        // Checks only tasks still waiting; a task already taken by the worker is not found.
        return queue.contains(soundFileTask);
    }

    public void stopAndRemove(Activity activity) {
        if (activity != null) {
            String tag = activity.getClass().getSimpleName();
            // The queue's iterator is weakly consistent, so removing and re-adding entries inside
            // the loop does not throw.
            Iterator iterator = queue.iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                if (element instanceof SoundFileTask) {
                    SoundFileTask task = (SoundFileTask) element;
                    // Matching is by the activity's simple class name, so tasks from any instance
                    // of the same activity class are affected.
                    if (tag.equals(task.tag)) {
                        if (task.isStopped()) {
                            iterator.remove();
                        } else if (queue.remove(task)) {
                            task.priority += 1;
                            queue.add(task);
                        }
                    }
                }
            }
        }
        LogUtils.debug("soundFile stopAndRemove size=" + queue.size());
    }

    public abstract static class SoundFileTask implements Runnable, Comparable {
        /**
         * Simple class name of the creating activity, or empty when no activity was given.
         */
        public String tag = "";
        /**
         * Lower values run sooner: the default is 1000, and files whose name contains "Region"
         * start at 999.
         */
        public int priority = 1000;
        public boolean running;
        public File file;

        public SoundFileTask(Activity activity, File soundFile) {
            if (activity != null) {
                tag = activity.getClass().getSimpleName();
            }
            if (soundFile != null && soundFile.getName().contains("Region")) {
                priority -= 1;
            }
            file = soundFile;
        }

        @Override
        public int compareTo(Object obj) {
            if (obj instanceof SoundFileTask) {
                // Orders by ascending priority; objects that are not tasks compare as equal.
                return Integer.compare(priority, ((SoundFileTask) obj).priority);
            }
            return 0;
        }

        @Override
        public void run() {
            LogUtils.debug("soundFile run priority=" + priority + "  mTag=" + tag + "   " + file.getAbsolutePath());
            // running is true only while doWork executes.
            running = true;
            doWork();
            running = false;
        }

        public abstract boolean isStopped();

        public abstract void doWork();
    }

    private static final class TrackingThreadFactory implements ThreadFactory {
        private final ThreadFactory delegate;

        private TrackingThreadFactory(ThreadFactory factory) {
            delegate = factory;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Each new thread is recorded before the pool starts it, so clear() can interrupt it.
            Thread thread = delegate.newThread(runnable);
            getThreads().add(thread);
            return thread;
        }
    }
}
