/*
 * Retimes clips on waveform lanes and saves their bounds. It also passes recording settings such
 * as camera, bitrate and frame rates to the repository. moveClip does the main work: it finds the
 * lane by the clip's id, moves the clip, writes its four bounds, lets the segment editor apply the
 * range, and makes a paired preset lane's first clip follow. It then updates the lane bounds and
 * notifies the callback. The lane list starts empty, so moveClip returns early until setIntervals
 * supplies lanes.
 */
package jp.co.draratro.mc.musicpro.data.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.ui.waveform.util.SimplePopupMenu;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.video.model.IntervalType;

public class WaveformEditor extends RepositoryHolder {

    private final TrackList trackList;
    private final SegmentEditor timeline;
    private List<Project> intervals;

    public WaveformEditor(ProjectStore repository, TrackList trackList, SegmentEditor timeline) {
        super(repository);
        this.trackList = trackList;
        this.timeline = timeline;
        this.intervals = new ArrayList<>();
    }

    private void setRecordFps(long projectId, int fpsFront, int fpsRear) {
        this.repository.setRecordFps(projectId, fpsFront, fpsRear);
    }

    private void syncFirstClip(Project leader, TakeGroup clip) {
        TakeGroup leaderClip = leader.getGroups().get(0);
        // The delta is taken before the leader's start is overwritten. Example: a leader at 1000
        // and a clip at 1500 give 500.
        int timeDelta = clip.getStartTime() - leaderClip.getStartTime();
        leaderClip.setLane(clip.getLane());
        leaderClip.setStartTime(clip.getStartTime());
        leaderClip.setLevel(clip.getLevel());
        leaderClip.setSortOrder(clip.getSortOrder());
        saveClipTimes(leaderClip);
        this.timeline.shiftGroup(clip, timeDelta);
        this.trackList.updateLaneBounds(leader);
    }

    private void saveClipTimes(TakeGroup clip) {
        // Columns: lane to min_start_time, level to max_end_time, start to start_time, sort order
        // to end_time, keyed by the group id.
        ContentValues row = new ContentValues();
        row.put("min_start_time", clip.getLane());
        row.put("max_end_time", clip.getLevel());
        row.put("start_time", clip.getStartTime());
        row.put("end_time", clip.getSortOrder());
        this.repository.updateClip(clip.getGroupId(), row);
    }

    /**
     * Removes the project's video clip; its other intervals (subtitle tracks) stay.
     */
    public void removeProject(long projectId) {
        // The type is compared as the enum's numeric value, passed as a string argument.
        this.repository.deleteIntervals("project_id = ? AND interval_type = ?", new String[]{
                String.valueOf(projectId), String.valueOf(IntervalType.VIDEO.getValue())});
    }

    public int getRecordCamera(long projectId) {
        return this.repository.getRecordCamera(projectId);
    }

    public void insertRow(ContentValues row) {
        this.repository.insertInterval(row);
    }

    public void moveClip(TakeGroup clip, int takeTime, boolean dragStart, SimplePopupMenu.ActionListener callback) {
        int index = LibraryUtils.indexOfProject(intervals, clip.getId());
        if (index == -1) return;
        Project interval = this.intervals.get(index);
        // In drag-start mode the clip's length comes from the lane offset. Example: an offset of
        // 3000 and a takeTime of 1200 give 1200..4200. Otherwise the clip is translated:
        // 1000..4000 moved to 1500 gives 1500..4500. Lane and level stay as they were.
        if (dragStart) {
            int mExtraTime = interval.getOffset();
            clip.setStartTime(takeTime);
            clip.setSortOrder(mExtraTime + takeTime);
        } else {
            int timeDelta = takeTime - clip.getStartTime();
            clip.setStartTime(clip.getStartTime() + timeDelta);
            clip.setSortOrder(clip.getSortOrder() + timeDelta);
        }
        saveClipTimes(clip);
        this.timeline.applyRange(clip);
        if (interval.isOnPreset()) {
            // The first lane pulls the second lane along only when the second is also preset. Any
            // later preset lane syncs the first.
            if (index == 0) {
                if (this.intervals.size() > 1 && this.intervals.get(1).isOnPreset()) {
                    syncFirstClip(this.intervals.get(1), clip);
                }
            } else syncFirstClip(this.intervals.get(0), clip);
        }
        this.trackList.updateLaneBounds(interval);
        // Runs only after the writes and the syncing, and it must not be null.
        callback.onAction();
    }

    public void setIntervals(List<Project> intervals) {
        this.intervals = intervals;
    }

    public void setRecordCamera(long projectId, int camera) {
        this.repository.setRecordCamera(projectId, camera);
    }

    public void setRecordBitrate(long projectId, int bitrate) {
        this.repository.setRecordBitrate(projectId, bitrate);
    }

    public void scheduleUpdate(long projectId, int start, int end) {
        // Runs on the TaskExecutor, so the method returns before the frame rates are written.
        // Start and end become the front and rear values.
        TaskExecutor.getInstance().execute(() -> setRecordFps(projectId,start,end));
    }
}
