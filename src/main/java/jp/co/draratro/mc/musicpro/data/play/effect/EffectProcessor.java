package jp.co.draratro.mc.musicpro.data.play.effect;

import jp.co.draratro.mc.musicpro.data.play.BasePlayItem;
import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;

/**
 * Effects for audio playback items.
 */
public interface EffectProcessor {
    /**
     * Called before process; some implementations keep state from here, such as the read position
     * or the send buffer.
     */
    void prepare(BasePlayItem entity, ReadRequest state);

    /**
     * Applies effect to buffer data
     */
    void process(Playable entity, float[] buffer, float outgain);

}
