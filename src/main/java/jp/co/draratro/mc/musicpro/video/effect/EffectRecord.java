/*
 * Pairs an effect's identity with the time span it covers and flattens them into ContentValues for
 * a database row tied to a project.
 */
package jp.co.draratro.mc.musicpro.video.effect;

import android.content.ContentValues;

public class EffectRecord<E extends EffectRecord.EffectInfo> {
	public interface EffectInfo {
		String getName();

		String getExtra();
	}

	private long intervalId;
	public long start;
	public long duration;
	public E effect;

	public EffectRecord(long intervalId, long start, long duration, E effect) {
		this.intervalId = intervalId;
		this.start = start;
		this.duration = duration;
		this.effect = effect;
	}

	/**
	 * intervalId leaves the object only through this map; the name and extra come from the
	 * EffectInfo and may be null, as with EmptyEffectInfo.
	 */
	public ContentValues toContentValues(long projectId) {
		ContentValues values = new ContentValues();
		values.put("project_id", projectId);
		values.put("interval_id", intervalId);
		values.put("effect_name", effect.getName());
		values.put("start", start);
		values.put("duration", duration);
		values.put("extra", effect.getExtra());
		return values;
	}
}
