package jp.co.draratro.mc.musicpro.data;

import java.io.File;

import jp.co.draratro.mc.musicpro.util.DecibelConverter;

/**
 * Common fields for Take, TakeGroup and Project. The subclasses assign these fields directly in
 * their constructors.
 */
public class MediaItem extends LibraryNode {

	protected long timestamp;
	protected File file;
	protected String title;
	/**
	 * Starts at the converter's default level. Take and Project overwrite it from a constructor
	 * argument, while TakeGroup keeps the default.
	 */
	protected int velocity = DecibelConverter.UNITY_LEVEL.getIndex();
	protected int kind;
	protected boolean selected;
	protected int rank;
	protected int index;
	/**
	 * Public with no accessor, unlike the other fields.
	 */
	public int extra;

	/** 作成日時 */
	public long getTimestamp() {
		return timestamp;
	}

	/** ファイル */
	public File getFile() {
		return file;
	}

	/** タイトル */
	public String getTitle() {
		return title;
	}

	/** ベロシティ */
	public int getVelocity() {
		return velocity;
	}

	/** 種類 */
	public int getKind() {
		return kind;
	}

	/** 選択 */
	public boolean isSelected() {
		return selected;
	}

	/** 順位 */
	public int getRank() {
		return rank;
	}

	/** インデックス */
	public int getIndex() {
		return index;
	}

	/** 作成日時 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** ファイル */
	public void setFile(File file) {
		this.file = file;
	}

	/** タイトル */
	public void setTitle(String title) {
		this.title = title;
	}

	/** ベロシティ */
	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}

	/** 種類 */
	public void setKind(int kind) {
		this.kind = kind;
	}

	/** 選択 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** 順位 */
	public void setRank(int rank) {
		this.rank = rank;
	}

	/** インデックス */
	public void setIndex(int index) {
		this.index = index;
	}

	/** ID; Take keeps its own apart. A track keeps its _id in index, and a TakeGroup its track_id, by which the lanes find it */
	public int getId() {
		return index;
	}

	/** 開始時間 (start_time): Take, TakeGroup and Project all keep it in rank; getStart reads the same value */
	public int getStartTime() {
		return rank;
	}

	public void setStartTime(int startTime) {
		this.rank = startTime;
	}

	public int getStart() {
		return rank;
	}
}
