/*
 * Holds one group of takes on a track lane: its ids, lane, level, offset, lock state, the takes it
 * contains and its segments. The start time lives in the inherited rank and is read under several
 * names, the end time lives in sortOrder, and the track id lives in index. clone copies the takes
 * and segments one by one, so a Project clone can edit groups without touching the original's
 * takes.
 */
package jp.co.draratro.mc.musicpro.data;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class TakeGroup extends MediaItem implements Cloneable {

	private int groupId;
	private int sortOrder;
	private int level;
	private int offset;
	private boolean locked;
	private int lane;

	private List<Take> takes;
	/**
	 * Unlike takes, skipped by Java serialization and Gson because it is transient.
	 */
	private transient List<Segment> segments;

	/**
	 * takes and segments stay null until their setters run; locked starts false.
	 */
	public TakeGroup(int groupId, int kind, int index, int rank, int sortOrder, int lane, int level, int offset, String title) {
		this.groupId = groupId;
		this.kind = kind;
		this.index = index;
		this.rank = rank;
		this.sortOrder = sortOrder;
		this.lane = lane;
		this.level = level;
		this.offset = offset;
		this.title = title;
	}

	/** レーン */
	public int getLane() {
		return lane;
	}

	/** ID */
	public int getGroupId() {
		return groupId;
	}

	/** オフセット */
	public int getOffset() {
		return offset;
	}

	/** セグメント */
	public List<Segment> getSegments() {
		return segments;
	}

	/** 区間 */
	public List<Take> getTakes() {
		return takes;
	}

	/**
	 * sortOrder is also the end time, so this changes getEndTime and getOutPoint.
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/** ロック */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLane(int lane) {
		this.lane = lane;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setSegments(List<Segment> segments) {
		this.segments = segments;
	}

	public void setTakes(List<Take> takes) {
		this.takes = takes;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@NonNull
    @Override
    public TakeGroup clone() {
        TakeGroup cloned = null;
        try {
            // 標準のcloneを呼ぶ
            cloned = (TakeGroup) super.clone();

            // Takeのリストを作成
            List<Take> clonedTakes = new CopyOnWriteArrayList<>();
            // A null list becomes an empty CopyOnWriteArrayList in the copy, and each take is
            // cloned so edits stay apart from the original.
            if (takes != null) {
				for (Take take : takes) {
					Take clonedTake = take.clone();
					clonedTakes.add(clonedTake);
				}
			}
			cloned.setTakes(clonedTakes);

            // Segmentsのリストを作成
            List<Segment> clonedSegments = new CopyOnWriteArrayList<>();
            if (segments != null) {
				for (Segment segment : segments) {
					// Segment.clone is shallow, so each copied segment still points at the
					// original Take and shares its Point.
					Segment clonedSegment = segment.clone();
					clonedSegments.add(clonedSegment);
				}
			}
			cloned.setSegments(clonedSegments);
		} catch (CloneNotSupportedException e) {
            // On failure the error is only logged, and the partly built copy, or null, is
            // returned.
            LogUtils.error("error:" + e.getMessage());
		}
		return cloned;
	}

	/** ソートオーダー */
	public int getSortOrder() {
		return sortOrder;
	}

	/** インデックス */
	public int getGroupIndex() {
		return index;
	}

	/** ロック */
	public boolean isLocked() {
		return locked;
	}

	/** レベル */
	public int getLevel() {
		return level;
	}

	/** トラック (track_id), stored in index */
	public int getTrackId() {
		return index;
	}

	/**
	 * index is also read by getGroupIndex, so both change together.
	 */
	public void setTrackId(int trackId) {
		this.index = trackId;
	}

	/** プロジェクト (project_id), stored in kind */
	public int getProjectId() {
		return kind;
	}

	public void setProjectId(int projectId) {
		this.kind = projectId;
	}

	/** 開始時間 (start_time) under the names its callers use, as getStartTime */
	public int getStartPos() {
		return rank;
	}

	public int getStartPosition() {
		return rank;
	}

	public int getInPoint() {
		return rank;
	}

	public int getLaneIndex() {
		return rank;
	}

	public int getDurationMs() {
		return rank;
	}

	/** 終了時間 (end_time), stored in sortOrder; getOutPoint reads the same value */
	public int getEndTime() {
		return sortOrder;
	}

	public int getOutPoint() {
		return sortOrder;
	}
}
