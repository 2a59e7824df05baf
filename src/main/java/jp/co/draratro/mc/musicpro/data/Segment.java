/*
 * Holds one time range on a layer that belongs to a take, identified by takeId and optionally
 * linked to the Take object itself, with a creation time, a sequence number, flags and a Point.
 * Callers read the range either raw or scaled by 1000 through getRangeMillis, and clone makes a
 * shallow copy.
 */
package jp.co.draratro.mc.musicpro.data;

import android.graphics.Point;
import android.util.Pair;

import androidx.annotation.NonNull;

public class Segment implements Cloneable {

	private int    sequence;
	private int    takeId;
	private int    layer;
	private long   startTime;
	private long   endTime;
	private long   createTime;
	private int    flags;

	/**
	 * Public and also set by setTake; clone leaves the copy pointing at the same Take.
	 */
	public Take take;
	/**
	 * Non-null unless setPoint is given null; a clone shares this same mutable Point with the
	 * original.
	 */
	private Point point = new Point();

	public Segment(int sequence, int takeId, int layer, long startTime, long endTime, long createTime, int flags) {
		this.sequence = sequence;
		this.takeId = takeId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.createTime = createTime;
		this.layer = layer;
		this.flags = flags;
	}

	/**
	 * takeId is set to -1, and sequence and flags stay 0.
	 */
	public Segment(int layer, long startTime, long endTime, long createTime) {
		this.takeId = -1;
		this.startTime = startTime;
		this.endTime = endTime;
		this.createTime = createTime;
		this.layer = layer;
	}

	public Segment() {
	}

    @NonNull
    @Override
    public Segment clone() throws CloneNotSupportedException {
        return (Segment) super.clone();
    }

	/** 開始時間 */
	public long getStartTime() {
		return startTime;
	}

	/** 終了時間 */
	public long getEndTime() {
		return endTime;
	}

	/** 順 */
	public int getSequence() {
		return sequence;
	}

	/** 作成時間 */
	public long getCreateTime() {
		return createTime;
	}

	/** 区間 */
	public int getTakeId() {
		return takeId;
	}

	/** レイヤー */
	public int getLayer() {
		return layer;
	}

	/** フラグ */
	public int getFlags() {
		return flags;
	}

	/** 開始時間 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/** 終了時間 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/** 順 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/** 作成時間 */
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/** 区間 */
	public void setTakeId(int takeId) {
		this.takeId = takeId;
	}

	/** レイヤー */
	public void setLayer(int layer) {
		this.layer = layer;
	}

	public void setTake(Take take) {
		this.take = take;
	}

	@NonNull
	@Override
	public String toString() {
		// layer, sequence and flags are left out of the text.
		return "(takeId:" + getTakeId() + ", startTime:" + startTime + ", endTime:" + endTime + ", createTime:" + createTime + ")";
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	/** 開始/終了(ms) */
	public Pair<Long, Long> getRangeMillis() {
		// Both ends are multiplied by 1000, e.g. start 2 and end 5 give 2000 and 5000.
		return new Pair<>(startTime * 1000L, endTime * 1000L);
	}
}
