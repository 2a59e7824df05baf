/*
 * Process-wide singleton that runs gain and fetch tasks on a cached thread pool and recycles fetch
 * tasks and audio chunks. A fetch task is reused when its busy flag is clear; executeFetch sets
 * the flag, and the task clears it when run ends. Chunks use their ended flag as an in-use marker:
 * acquireProject takes one whose flag is clear and sets it, and releaseProjects clears the flag on
 * every pooled chunk at once.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayExecutor {
    private ExecutorService executor = Executors.newCachedThreadPool();
    private static final PlayExecutor INSTANCE = new PlayExecutor();
    private volatile List<DataFetchTask> fetchTasks = new ArrayList<>();
    private volatile List<AudioChunk> projectTasks = new ArrayList<>();

    interface DataCallback{
        void onData(float[] data, int index);
    }
    private PlayExecutor() {

    }

    public static PlayExecutor getInstance() {
        return INSTANCE;
    }

    public void executeGain(GainTask task) {
        executor.execute(task);
    }

    public void executeFetch(DataFetchTask task) {
        task.busy = true;
        executor.execute(task);
    }
    /**
     * Returns the first idle pooled task, or creates and keeps a new one, after loading it with
     * the list, callback and request.
     */
    public DataFetchTask acquireFetch(List<Playable> items, DataCallback callback, ReadRequest context) {
        DataFetchTask task = null;
        for (DataFetchTask i : fetchTasks) {
            if (!i.busy) {
                task = i;
                break;
            }
        }
        if (task == null) {
            task = new DataFetchTask();
            fetchTasks.add(task);
        }
        task.prepareList(items , callback, context);
        return task;
    }

    public synchronized DataFetchTask acquireFetchItem(Playable playable, DataCallback callback, ReadRequest context, int index) {
        DataFetchTask task = null;
        for (DataFetchTask i : fetchTasks) {
            if (!i.busy) {
                task = i;
                break;
            }
        }
        if (task == null) {
            task = new DataFetchTask();
            fetchTasks.add(task);
        }
        task.prepare(playable, callback, context, index);
        return task;
    }

    /**
     * A chunk handed out here stays marked until releaseProjects, so chunks from one round must be
     * released before any of them can be reused.
     */
    public synchronized AudioChunk acquireProject(float[] data, int key) {
        AudioChunk task = null;
        for (AudioChunk i : projectTasks) {
            if (!i.isEnded()) {
                task = i;
                break;
            }
        }
        if (task == null) {
            task = new AudioChunk();
            projectTasks.add(task);
        }
        task.setSamples(data);
        task.setSortKey(key);
        task.setEnded(true);
        return task;
    }

    public void releaseProjects() {
        for (AudioChunk i : projectTasks) {
            i.setEnded(false);
        }
    }
}
