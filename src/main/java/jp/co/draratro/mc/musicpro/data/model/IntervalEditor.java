/*
 * Keeps two in-memory lane lists in step with the repository and a shared time window: every lane
 * loaded for a project, and the subset currently shown, whose order matters because index 0 is
 * treated as the active choice. loadIntervals fills both lists, and every method that walks the
 * full list needs it to have run first, since that field is only assigned there. applyTimeRange
 * stores a window, clamps each lane's first clip group to it, and writes the window to the video
 * clip given by setVideoClip. shiftClip moves a clip inside the window, shifts its first take and
 * the matching segments through shiftEffects, and copies the new bounds to other non-orchestra
 * lanes. The remaining methods mostly pass video, subtitle and effect rows through to the
 * repository.
 */
package jp.co.draratro.mc.musicpro.data.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.video.constants.VideoConstants;
import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.data.ProjectInfo;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;
import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.model.BgmInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;

public class IntervalEditor extends RepositoryHolder {
    private final TrackList trackList;
    private final SegmentEditor timeline;
    /**
     * Shown lanes, a subset of intervals. Callers read index 0 as the current selection, and a
     * preset group can fill the first two slots.
     */
    private final List<Project> selectedIntervals;
    /**
     * Edit window. Columns hold its start and rows hold its end, both in milliseconds, as
     * applyTimeRange converts them to microseconds. fitIntervalToRange also passes the selected
     * index as a segment end.
     */
    private final ImageGrid range;
    // 全部のAlbum
    private List<Project> intervals;
    /**
     * Must be set before applyTimeRange or updateClipDuration, which dereference it.
     */
    private VideoInterval videoClip;

    public IntervalEditor(ProjectStore repository, TrackList trackList, SegmentEditor timeline) {
        super(repository);
        this.trackList = trackList;
        this.timeline = timeline;
        range = new ImageGrid();
        selectedIntervals = new ArrayList<>();
    }

    /**
     * Makes another lane follow a moved clip. It copies all four bounds into the lane's first
     * group, saves them, and moves that group's first take by the same shift.
     */
    private void updateLinkedClips(Project interval, TakeGroup sourceClip, int shift) {
        TakeGroup primaryClip = interval.getGroups().get(0);
        primaryClip.setLane(sourceClip.getLane());
        primaryClip.setStartTime(sourceClip.getStartTime());
        primaryClip.setLevel(sourceClip.getLevel());
        primaryClip.setSortOrder(sourceClip.getSortOrder());
        this.timeline.persistBounds(primaryClip);
        shiftEffects(primaryClip, shift);
        this.trackList.updateLaneBounds(interval);
    }

    /**
     * Needs at least one group with at least one segment. The first segment's stored range becomes
     * 0 to the window's selected index.
     */
    private void fitIntervalToRange(final Project interval) {
        int start = this.range.getColumns();
        int end = this.range.getRows();
        TakeGroup primaryClip = interval.getGroups().get(0);
        this.repository.setMergeTimeRange(primaryClip.getSegments().get(0).getSequence(), 0, this.range.getSelectedIndex());

        primaryClip.setStartTime(start);
        primaryClip.setSortOrder(end);
        // These read the lane's old start and total position before the lines below reset its
        // start and offset.
        primaryClip.setLane(interval.getStart());
        primaryClip.setLevel(interval.getTotalPosition());

        // Example: a window of 1000..5000 gives start 1000, offset 4000, and a track row with
        // start 1000 and duration 4000.
        interval.setStart(start);
        interval.setOffset(end - start);

        this.timeline.persistBounds(primaryClip);
        this.repository.setTrackStartAndDuration(start, end - start, interval.getId());
    }

    /**
     * Intersects the first take's span with the window. With no takes, or a take at 0/0, the whole
     * window is used. Example: a take of 500..3000 in a window of 1000..5000 gives start 1000 and
     * offset 2000.
     */
    private void clampIntervalToRange(Project interval) {
        int start = 0, position = 0;
        if (interval.getTakes().size() > 0) {
            Take firstTake = interval.getTakes().get(0);
            start = firstTake.getStartTime();
            position = firstTake.getPosition();
        }
        int newStart = this.range.getColumns();
        int newEnd = this.range.getRows();
        if (start != 0 || position != 0) {
            newStart = Math.max(start, newStart);
            newEnd = Math.min(position, newEnd);
        }

        interval.setStart(newStart);
        interval.setOffset(newEnd - newStart);

        TakeGroup primaryClip = interval.getGroups().get(0);
        primaryClip.setStartTime(interval.getStart());
        primaryClip.setSortOrder(interval.getTotalPosition());
        this.timeline.persistBounds(primaryClip);
        // Duration is written as total position minus start, not as the offset set above.
        this.repository.setTrackStartAndDuration(interval.getStart(), interval.getTotalPosition() - interval.getStart(), interval.getId());

    }

    public List<TimelineItem> getSubtitleIntervals(long projectId) {
        return this.repository.getSubtitleIntervals(projectId);
    }

    public TimelineItem getFirstVideoClip(long projectId) {
        List<TimelineItem> items = this.repository.getVideoIntervals(projectId);
        // Returns null when the project has no video intervals. Callers below depend on that.
        return items.isEmpty() ? null : items.get(0);
    }

    public void shiftClip(TakeGroup clip, int newTime) {
        // Only clips whose id matches a shown lane are moved. Any other clip returns here
        // untouched.
        int index = LibraryUtils.indexOfProject(this.selectedIntervals, clip.getId());
        if (index == -1) return;
        int delta = newTime - clip.getStartTime();
        // The outer bounds (lane and level) move by the full delta. The visible start and end are
        // then clipped to the window.
        clip.setLane(clip.getLane() + delta);
        clip.setLevel(clip.getLevel() + delta);
        // Example with window 0..10000 and a clip at 2000..6000: a newTime of 1500 gives delta
        // -500 and 1500..5500, and a newTime of 2500 gives delta 500 and 2500..6500.
        if (delta < 0) {
            clip.setStartTime(Math.max(this.range.getColumns(), newTime));
            clip.setSortOrder(Math.min(this.range.getRows(), clip.getLevel()));
        } else {
            clip.setStartTime(Math.max(this.range.getColumns(), clip.getLane()));
            clip.setSortOrder(Math.min(this.range.getRows(), clip.getSortOrder() + delta));
        }
        this.timeline.persistBounds(clip);

        shiftEffects(clip, delta);

        Project interval = this.selectedIntervals.get(index);
        // オーケストラ以外の場合は、他のレーンのクリップも同期する。
        if (!interval.isOrchestra()) {
            for (Project t : this.intervals) {
                if (t.getId() != interval.getId() && !t.isOrchestra()) {
                    updateLinkedClips(t, clip, delta);
                }
            }
        }
        this.trackList.updateLaneBounds(interval);
    }

    public void saveInterval(final Project interval) {
        // The clone, not the argument, is what gets added to the lists and written.
        Project clonedInterval = interval.clone();
        Project src = LibraryUtils.findProjectById(intervals, interval.getId());
        if (null == src) {
            this.repository.insertTrackRow(clonedInterval);
            this.intervals.add(clonedInterval);
            this.selectedIntervals.add(clonedInterval);
            src = clonedInterval;
        } else {
            // start_timeとoffsetを更新する。
            src.setStart(clonedInterval.getStart());
            src.setOffset(clonedInterval.getOffset());

            // 差し替える
            src.setTakes(clonedInterval.getTakes());
            src.setGroups(clonedInterval.getGroups());
            // 全てり既存ルレコードを削除して、改めて登録する。
            this.repository.deleteMergesOfTrack(src.getId());
            this.repository.deleteTakesByTrack(src.getId());
            this.repository.deleteClipsByTrack(src.getId());
            // Trackレコード更新
            this.repository.updateTrackSettings(src);
        }
        // レコード登録
        if (src.getGroups().size() > 0) {
            this.repository.insertClips(src.getGroups());
            this.repository.insertTakes(src.getTakes());
            List<Segment> merges = new ArrayList<>();
            for (TakeGroup x : clonedInterval.getGroups()) {
                merges.addAll(x.getSegments());
            }
            if (merges.size() != 0) {
                this.repository.insertMerges(merges);
            }
        }
    }

    public void applyTimeRange(ImageGrid timeRange) {
        // Only start and end are copied. The stored selected index keeps its value.
        this.range.setColumns(timeRange.getColumns());
        this.range.setRows(timeRange.getRows());
        fitAllIntervals();

        int startTime = timeRange.getColumns();
        int duration = timeRange.getRows() - startTime;
        // Example: a window of 2000..8000 gives a start of 2000 ms or 2,000,000 µs and a duration
        // of 6000 ms or 6,000,000 µs.
        videoClip.setStartTimeMs(startTime);
        videoClip.setClipStartUs(TimeUnit.MILLISECONDS.toMicros(startTime));
        videoClip.setDurationMs(duration);
        videoClip.setClipDurationUs(TimeUnit.MILLISECONDS.toMicros(duration));
        updateClipDuration();
    }

    public void removeInterval(Project interval) {
        // Matches by id, so another instance with the same id still removes the stored lane. The
        // lane is cleared in storage even when no match is found.
        Project album = LibraryUtils.findProjectById(this.intervals, interval.getId());
        this.trackList.clearLaneAt(interval.getId());
        this.selectedIntervals.remove(album);
        this.intervals.remove(album);
    }


    public void setVideoClip(VideoInterval videoClip) {
        this.videoClip = videoClip;
    }

    public void replaceLastInterval(Project newInterval) {
        // The shown list must not be empty. The new lane is fitted to the window and appended at
        // the end of both lists, and the old last lane is dropped from both.
        Project oldLastInterval = this.selectedIntervals.get(this.selectedIntervals.size() - 1);
        fitIntervalToRange(newInterval);
        this.trackList.clearLaneAt(oldLastInterval.getId());

        this.selectedIntervals.remove(oldLastInterval);
        this.selectedIntervals.add(newInterval);
        this.intervals.remove(oldLastInterval);
        this.intervals.add(newInterval);
    }

    /**
     * A selectedIndex of 0 means the non-preset choice. Any other value is the part count of a
     * preset group.
     */
    public void setSelectedGroup(int selectedIndex) {
        if (this.selectedIntervals.size() == 0) return;
        Project firstInterval = this.selectedIntervals.get(0);
        if (firstInterval.isOnPreset() && firstInterval.getPartCount() == selectedIndex
                || selectedIndex == 0 && !firstInterval.isOnPreset()) {
            // 選択肢に変化がないから、処理しなくていい。
            return;
        }
        // 現在選択されてるアルバムを削除する
        List<Project> needRemove = new ArrayList<>();
        needRemove.add(firstInterval);
        // A preset selection can occupy the first two slots, so both are hidden and saved.
        if (firstInterval.isOnPreset() && selectedIntervals.size() > 1 && selectedIntervals.get(1).isOnPreset()) {
            needRemove.add(selectedIntervals.get(1));
        }
        for (Project x : needRemove) {
            x.setHidden(true);
            this.trackList.saveLane(x);
        }
        selectedIntervals.removeAll(needRemove);

        // Reused to collect the lanes to show. For a non-zero index that is every preset lane with
        // that part count. For 0 it is only the first non-orchestra, non-preset lane.
        needRemove = new ArrayList<>();
        for (Project x : this.intervals) {
            if (selectedIndex != 0) {
                if (selectedIndex == x.getPartCount() && x.isOnPreset()) {
                    needRemove.add(x);
                }
            } else if (!x.isOrchestra() && !x.isOnPreset()) {
                needRemove.add(x);
                break;
            }
        }
        for (Project x : needRemove) {
            x.setHidden(false);
            this.trackList.saveLane(x);
        }
        // The newly shown lanes go to the front in full-list order, so index 0 becomes the new
        // selection.
        this.selectedIntervals.addAll(0, needRemove);
    }

    public int updateVideoClip(long videoClipId, ContentValues row) {
        return this.repository.updateInterval(videoClipId, row);
    }

    public int updateSubtitle(long subtitleId, ContentValues row) {
        return this.repository.updateSubtitle(subtitleId, row);
    }

    public void updateClipDuration() {
        // Writes every field of the video clip, not just its duration.
        this.repository.updateIntervalRow(videoClip.getId(), videoClip.toContentValues());
    }

    public long insertInterval(ContentValues videoClipContentValues) {
        // Inserts nothing. It updates the current project's row with the given values and returns
        // that project's id.
        long project_id = ProjectManager.getInstance().getProjectId();
        this.repository.updateProjectValues(project_id, videoClipContentValues);
        return project_id;
    }

    public void saveEffects(long project_id, long item_id, List<EffectRecord<NamedInputSource>> effects) {
        // Replaces rather than merges: all effect rows for the project and interval are deleted,
        // then one row is inserted per record. An empty list just clears them.
        String whereCase = "project_id = ? AND interval_id == ?";
        String[] whereValues = {
                String.valueOf(project_id),
                String.valueOf(item_id)
        };
        this.repository.deleteEffects(whereCase, whereValues);

        List<ContentValues> effects_rows = new ArrayList<>();
        for (EffectRecord<NamedInputSource> x : effects) {
            ContentValues row = new ContentValues();
            row.put("project_id", project_id);
            row.put("interval_id", item_id);
            row.put("start", x.start);
            row.put("duration", x.duration);
            row.put("effect_name", x.effect.getName());
            row.put("extra", x.effect.getExtra());
            effects_rows.add(row);
        }
        for (ContentValues row : effects_rows) {
            this.repository.insertEffectRow(row);
        }
    }

    /**
     * @return グループサイズ
     */
    public int attachIntervals(HashMap<Integer, Integer> layoutPartCounts) {
        // The shown list must not be empty. The first shown lane's part count goes up by one, for
        // example 2 becomes 3 and 3 is returned. One new lane is added per map key, the values are
        // ignored, and the full list is re-sorted by tempo.
        Project firstInterval = this.selectedIntervals.get(0);
        firstInterval.setPartCount(firstInterval.getPartCount() + 1);
        for (int x : layoutPartCounts.keySet()) {
            Project t = this.trackList.newLane(x);
            this.intervals.add(t);
        }
        this.intervals.sort(Comparator.comparingInt(Project::getTempo));
        return firstInterval.getPartCount();
    }

    public void appendInterval(Project newInterval) {
        // Fitted to the window before being appended to both lists.
        fitIntervalToRange(newInterval);
        this.selectedIntervals.add(newInterval);
        this.intervals.add(newInterval);
    }

    /**
     * クリップの先頭テイクの開始時間をずらして、一致するMergeの時間範囲を更新する。
     *
     * @param clip  対象のクリップ
     * @param shift 時間差
     */
    public void shiftEffects(TakeGroup clip, int shift) {
        // Only the first take moves, so the clip must have at least one take. Each segment with
        // that take's id is set to the take's new start and its current position, both in memory
        // and in storage. Example: a start of 1000 with a shift of 500 becomes 1500.
        Take take = clip.getTakes().get(0);
        take.setStartTime(take.getStartTime() + shift);
        this.repository.setTakeStartTime(take.getStartTime(), take.getTakeId());
        for (Segment merge : clip.getSegments()) {
            // 先頭テイクのIDに一致するMergeを修正する。
            if (merge.getTakeId() == take.getTakeId()) {
                long startTime = take.getStartTime();
                long endTime = take.getPosition();
                merge.setStartTime(startTime);
                merge.setEndTime(endTime);
                this.repository.setMergeTimeRange(merge.getSequence(), startTime, endTime);
            }
        }
    }

    public void deleteAll() {
        // Acts on the project held by the ProjectManager singleton, not on a passed id.
        long project_id = ProjectManager.getInstance().getProjectId();
        this.repository.resetProjectTracks(project_id);
    }

    public void fitAllIntervals() {
        // Needs loadIntervals to have run, since the full list is null until then.
        for (Project x : this.intervals) {
            clampIntervalToRange(x);
        }
    }

    public void deleteByProject(long project_id) {
        // Deletes every interval row of the project whatever its type.
        // WaveformEditor.removeProject deletes only the video rows.
        String whereCause = "project_id = ?";
        String[] whereValues = {String.valueOf(project_id)};
        this.repository.deleteIntervals(whereCause, whereValues);
    }

    public void removeIntervalGroup(Project interval) {
        // Collects the given lane plus every lane sharing its part count. Their lanes are cleared
        // in storage, and they leave the shown list.
        List<Project> needRemove = new ArrayList<>();
        needRemove.add(interval);

        Project firstInterval = null;
        for (Project x : this.intervals) {
            if (x.getPartCount() == interval.getPartCount()) {
                needRemove.add(x);
            }
            // No break here, so the last non-preset, non-orchestra lane wins.
            // findAvailableIntervalId takes the first one instead.
            if (!x.isOnPreset() && !x.isOrchestra()) {
                firstInterval = x;
            }
        }
        this.selectedIntervals.removeAll(needRemove);

        this.selectedIntervals.add(0, firstInterval);
        for (Project x : needRemove) {
            this.trackList.clearLaneAt(x.getId());
        }
    }

    public List<Project> getIntervals() {
        return intervals;
    }

    public float getClipSpeed(long projectId) {
        // Falls back to the export frame rate when there is no clip or when the first clip is not
        // a VideoInterval.
        TimelineItem clip = this.getFirstVideoClip(projectId);
        if (clip instanceof VideoInterval) {
            return ((VideoInterval) clip).getFps();
        }
        return VideoConstants.EXPORT_FPS;
    }

    public List<Project> getSelectedIntervals() {
        return selectedIntervals;
    }

    public int findAvailableIntervalId() {
        // Returns the id of the first lane that is neither orchestra nor preset, or 0 when none
        // exists.
        for (Project x : this.intervals) {
            if (!x.isOrchestra() && !x.isOnPreset()) {
                return x.getId();
            }
        }
        return 0;
    }

    public int getAspectRatio(long projectId) {
        return this.repository.getAspectRatio(projectId);
    }

    public int getClipLength(long projectId) {
        TimelineItem clip = this.getFirstVideoClip(projectId);
        if (clip == null) {
            return 0;
        }
        return clip.getDurationMs();
    }

    public String getClipPath(long projectId) {
        return this.repository.getVideoPath(projectId);
    }

    public Integer[] getDistinctGroupIds() {
        // Each non-zero part count appears once because it passes through the set.
        HashSet<Integer> values = new HashSet<>();
        for (Project x : this.intervals) {
            if (x.getPartCount() != 0) {
                values.add(x.getPartCount());
            }
        }
        values.stream().sorted(IntervalEditor::compareUnordered);
        Integer[] ids = new Integer[values.size()];
        return values.toArray(ids);
    }

    private static int compareUnordered(Integer one, Integer two) {
        return -1;
    }

    public List<SubtitleInterval> getSubtitles(long projectId, long intervalId) {
        return this.repository.getSubtitles(projectId, intervalId);
    }

    public ImageGrid getTimeRange() {
        return range;
    }

    public List<Project> loadIntervals(long projectId) {
        // The shown list is rebuilt from scratch. Visible non-orchestra lanes are added in load
        // order, and the last orchestra lane seen is remembered.
        selectedIntervals.clear();
        this.intervals = this.trackList.loadLanes(projectId);
        Project orchestraInterval = null;
        for (Project x : this.intervals) {
            if (x.isOrchestra()) {
                orchestraInterval = x;
            } else if (!x.isHidden()) {
                selectedIntervals.add(x);
            }
        }
        // At least one visible non-orchestra lane with a take is needed here.
        int offset = selectedIntervals.get(0).getTakes().get(0).getOffset();
        // 最初のアルバムがオフセットが付いている場合、orchestraアルバムを使う必要がある。
        if (null != orchestraInterval && orchestraInterval.getStart() < offset && orchestraInterval.getTotalPosition() > 0) {
            selectedIntervals.add(orchestraInterval);
        }
        return selectedIntervals;
    }

    public long insertVideoRow(ContentValues videoClipContentValues) {
        return this.repository.insertInterval(videoClipContentValues);
    }

    public long insertSubtitle(ContentValues row) {
        return this.repository.insertSubtitle(row);
    }

    public List<ProjectInfo> getIntervalEffects(long projectId, long clipId) {
        // Uses the same filter as saveEffects, so it reads back exactly the rows that method
        // writes.
        String whereCase = "project_id = ? AND interval_id == ?";
        String[] whereValues = {
                String.valueOf(projectId),
                String.valueOf(clipId)
        };
        return this.repository.findEffects(whereCase, whereValues);
    }

    public BgmInterval getFirstVideoTrack(long projectId) {
        List<BgmInterval> videoItems = this.repository.getVideoBgmIntervals(projectId);
        // Returns null when the project has no video BGM intervals.
        return videoItems.isEmpty() ? null : videoItems.get(0);
    }
}
