package jp.co.draratro.mc.musicpro.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;

/**
 * Equality and hashing use takeId only when it is positive.
 */
public class Take extends MediaItem implements Cloneable {

	private int takeId;
	private int bar;
	private int lane;
	private String name;
	private int offset;
	private int pitch;
	private int volume;
	private int state;

	private String label;
	private int startOffset;

	public Take(int takeId, int kind, int index, int bar, int lane, String title, String name, int offset, int rank,
				int volume, int pitch, float velocity, int state, long timestamp, int startOffset, String label) {

		this.takeId = takeId;
		this.kind = kind;
		this.index = index;
		this.bar = bar;
		this.lane = lane;
		this.title = title;
		this.name = name;
		this.offset = offset;
		this.rank = rank;
		this.volume = volume;
		this.pitch = pitch;
		// The cast truncates toward zero, e.g. 3.9f becomes 3.
		this.velocity = (int) velocity;
		this.state = state;
		this.timestamp = timestamp;
		this.startOffset = startOffset;
		this.label = label;
		// Must stay after title and kind are assigned, since the file is derived from both.
		this.file = MusicLibraryUtil.getTrackFile(getTitle(), getKind());
	}

	/**
	 * レーン
	 */
	public int getLane() {
		return lane;
	}

	/**
	 * 位置
	 */
	public int getBar() {
		return bar;
	}

	/**
	 * 区間ID
	 */
	public int getTakeId() {
		return takeId;
	}

	/**
	 * 名前
	 */
	public String getName() {
		return name;
	}

	/**
	 * オフセット
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * ピッチ
	 */
	public int getPitch() {
		return pitch;
	}

	/**
	 * ボリューム
	 */
	public int getVolume() {
		return volume;
	}

	public boolean isValid() {
		return true;
	}

	public boolean isOn() {
		return state == OnOffFlag.ON.getValue();
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setLane(int lane) {
		this.lane = lane;
	}

	public void setBar(int bar) {
		this.bar = bar;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setPitch(int pitch) {
		this.pitch = pitch;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof Take) {
			Take take = (Take) obj;
			// Two takes are equal only when they share the same positive takeId. Takes whose id is
			// 0 or below are equal only to themselves.
			return take == this || (takeId > 0 && take.getTakeId() == takeId);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Matches equals: positive ids hash by id, and other takes fall back to the parent's hash.
		if (takeId > 0) {
			return Objects.hash(takeId);
		}
		return super.hashCode();
	}

    @NonNull
    @Override
    public Take clone() throws CloneNotSupportedException {
        // Shallow copy. The fields added in this class are primitives or String references.
        return (Take) super.clone();
    }

	public int getPosition() {
		// Same sum as Project.getTotalPosition, e.g. rank 4 plus offset 2 gives 6.
		return rank + offset;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public String getLabel() {
		return label;
	}

	public int getState() {
		return state;
	}

	/** ID (_id), as getTakeId */
	public int getId() {
		return takeId;
	}

	/** プロジェクト (project_id), stored in kind */
	public int getProjectId() {
		return kind;
	}

	public void setProjectId(int projectId) {
		this.kind = projectId;
	}

	/** トラック (track_id), stored in index; getTrackIndex reads the same value */
	public int getTrackId() {
		return index;
	}

	public int getTrackIndex() {
		return index;
	}

	public void setTrackIndex(int trackId) {
		this.index = trackId;
	}

	/** リージョン (region_id), stored in bar */
	public int getGroupId() {
		return bar;
	}

	public int getTakeGroupId() {
		return bar;
	}

	/** ファイル名 (take_file), stored in title; getPath, getFilePath and getFileName read the same value */
	public String getTakeFile() {
		return title;
	}

	public String getFileName() {
		return title;
	}

	public String getPath() {
		return title;
	}

	public String getFilePath() {
		return title;
	}

	/** ファイルの種類, as getKind */
	public int getFileId() {
		return kind;
	}

	/** 開始時間 (start_time) under the names its callers use, as getStartTime */
	public int getStartPos() {
		return rank;
	}

	public int getStartPosition() {
		return rank;
	}

	public int getLeadIn() {
		return rank;
	}

	/** 長さ (take_time), as getOffset */
	public int getLength() {
		return offset;
	}

	/** ボリューム (take_volume), stored in velocity */
	public int getTakeVolume() {
		return velocity;
	}

	/** 作成日時 (create_time), as getTimestamp */
	public long getCreateTime() {
		return timestamp;
	}
}
