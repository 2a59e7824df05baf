/*
 * Adapts an EffectSetting into EffectRecord's EffectInfo, copying its effect and extra and naming
 * it after the effect constant's name().
 */
package jp.co.draratro.mc.musicpro.video.effect;

import jp.co.draratro.mc.musicpro.video.player.inputsource.EffectSetting;

public class NamedInputSource extends EffectSetting implements EffectRecord.EffectInfo {
	public NamedInputSource(EffectSetting setting) {
		super(setting.getEffect(), setting.getExtra());
	}

	@Override
	public String getName() {
		return getEffect().name();
	}

	@Override
	public String getExtra() {
		// This override only routes the interface method to the inherited getter.
		return super.getExtra();
	}
}
