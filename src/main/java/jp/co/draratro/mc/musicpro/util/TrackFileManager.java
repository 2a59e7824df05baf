/*
 * Keeps a FIFO queue of TrackFileTask objects and submits its head to TaskExecutor. enqueue adds a
 * task under the queue's lock and starts the head only when no task is current. Each task's run
 * removes it from the queue and then submits the new head or clears currentTask, so tasks start in
 * the order they were added. Separately, generateTrackFile loads a track's project and takes from
 * ProjectStore, collects the segments of the track's clips, trims them with clipTracksToRanges,
 * fills gaps with TakeAreaUtils and passes the result to AudioFileUtils.mergeSessionTakes.
 */
package jp.co.draratro.mc.musicpro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;

@SuppressWarnings("unused")
public final class TrackFileManager {

    /**
     * Volatile so the double-checked check in getInstance reads a fully built instance.
     */
    private static volatile TrackFileManager instance;
    /**
     * Null means no task has been submitted, so the next enqueue starts one right away; enqueue
     * and run change it while holding the pendingTasks lock.
     */
    private static TrackFileTask currentTask;
    /**
     * Index 0 is the task submitted to the executor; tasks compare equal by id.
     */
    private static final Vector<TrackFileTask> pendingTasks = new Vector<>();

    private TrackFileManager() {
    }

    static Vector<TrackFileTask> getPendingTasks() {
        return pendingTasks;
    }

    static void setCurrentTask(TrackFileTask task) {
        currentTask = task;
    }

    static void processQueue() {
        startFirstTask();
    }

    /**
    * Clip segments so they do not extend beyond the range of their matching clip.
    * Segments with a matching clip but no intersection are removed.
    *
    * @param segmentList segments to clip
    * @param tracks      clips defining the allowed ranges
    */

    public static void clipTracksToRanges(List<Segment> segmentList, List<TakeGroup> tracks) {
        // Removals are collected and applied after the loop, because removing from the list inside
        // the for-each would throw ConcurrentModificationException.
        List<Segment> toRemove = new ArrayList<>();

        for (Segment segment : segmentList) {
            // A segment whose layer matches no group gets null here and is kept unchanged.
            TakeGroup track = LibraryUtils.findGroupById(tracks, segment.getLayer());

            if (track != null) {
                if (segment.getEndTime() < track.getStartTime()
                    || segment.getStartTime() > track.getSortOrder()) {
                    // Segment is completely outside the track range
                    toRemove.add(segment);
                } else {
                    // Adjust overlapping portion
                    long clippedStart = Math.max(segment.getStartTime(), track.getStartTime());
                    long clippedEnd = Math.min(segment.getEndTime(), track.getSortOrder());

                    segment.setStartTime(clippedStart);
                    segment.setEndTime(clippedEnd);
                }
            }
        }

        // Remove segments outside their track range
        segmentList.removeAll(toRemove);
    }
    private static void startFirstTask() {

        Vector<TrackFileTask> tasks = pendingTasks;
        // With an empty queue nothing is submitted and currentTask keeps its value.
        if (tasks.size() == 0) {
            return;
        }
        // The head stays in the queue until its run removes it, so contains still reports it while
        // it is waiting to run.
        currentTask = tasks.get(0);
        TaskExecutor.getInstance().execute( currentTask);
    }

    public static void generateTrackFile(int id) {

        try {

            LogUtils.debug("generateTrackFile");
            ProjectStore projectStore =  ProjectStore.getInstance(AppUtils.getAppContext());
            Project project = projectStore.getTrackById(id);
            // A missing project throws a NullPointerException here, which the catch below logs;
            // nothing is produced.
            project.setTakes(projectStore.getTakesByTrack(id));
            // The track's own clips, with their merges.
            List<TakeGroup> trackResults = projectStore.getClipsForTrack(id);

            // Passed to fillGaps as an empty list.
            List waveData = new ArrayList<>();
            List<Segment> speech = new ArrayList<>();
            for (TakeGroup group : trackResults) {
                speech.addAll(group.getSegments());
            }

            clipTracksToRanges(speech, trackResults);

            // Keyed by take id; duplicate ids make toMap throw IllegalStateException, which the
            // catch below logs.
            List<Segment> completeSpeech = TakeAreaUtils.fillGaps(
                    speech, waveData, project.getTakes()
                        .stream()
                        .collect(Collectors.toMap(Take::getTakeId, TrackFileManager::passThrough))
            );
            AudioFileUtils.mergeSessionTakes(project, trackResults, completeSpeech);

        } catch (Exception e) {
            // Every failure ends here and is only logged; callers get no signal.
            LogUtils.error(e.getMessage());
        }


    }

    private static Take passThrough(Take take) {
        return take;
    }

    public static TrackFileManager getInstance() {

        // Double-checked: the lock is taken only while the instance is still null.
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TrackFileManager();
                }
            }
        }
        return instance;
    }

    public void enqueue(TrackFileTask task) {

        // Null tasks are ignored, so the queue never holds null.
        if (task == null) {
            return;
        }
        synchronized (pendingTasks) {
            pendingTasks.add(task);

            // Starts the head only when idle; otherwise the running task's run submits the next
            // one.
            if (currentTask == null) {
                startFirstTask();
            }
        }
    }

    /**
     * Matches by taskId, so a different object with the same id also counts.
     */
    public boolean contains(TrackFileTask task) {

        return pendingTasks.contains(task);
    }

    public boolean hasPendingTasks() {
        return pendingTasks.size() != 0;
    }

    /**
     * Queue entry whose equality and hash use only taskId, so two tasks with the same id are
     * interchangeable in the queue.
     */
    public static class TrackFileTask implements Runnable {

        private final int taskId;

        public TrackFileTask(int taskId) {
            this.taskId = taskId;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (!(o instanceof TrackFileTask)) {
                return false;
            }
            TrackFileTask other = (TrackFileTask) o;
            return taskId == other.taskId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.taskId);
        }

        @Override
        public void run() {
            // Locks the same monitor as enqueue, so removing this task and choosing the next
            // happen as one step with respect to new additions.
            synchronized (getPendingTasks()) {
                getPendingTasks().remove(this);

                if (getPendingTasks().size() > 0) {
                    processQueue();
                } else {
                    // Clearing it lets the next enqueue start its task right away.
                    setCurrentTask(null);
                }
            }
        }
    }
}
