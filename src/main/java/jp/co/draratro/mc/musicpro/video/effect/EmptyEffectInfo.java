/*
 * Effect info with neither a name nor an extra, so a record built on it stores null in both
 * columns.
 */
package jp.co.draratro.mc.musicpro.video.effect;

public class EmptyEffectInfo implements EffectRecord.EffectInfo {
	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getExtra() {
		return null;
	}
}
