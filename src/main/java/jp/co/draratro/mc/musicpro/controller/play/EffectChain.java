/*
 * Composite effect that runs a fixed list of processors in order: pitch, compressor, equalizer,
 * reverb, reverb send, then master compressor. prepare and process pass the same arguments to each
 * processor in turn. A shared instance is available through getInstance, and the constructor also
 * stays public.
 */
package jp.co.draratro.mc.musicpro.controller.play;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.play.BasePlayItem;
import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.data.play.effect.CompressorEffect;
import jp.co.draratro.mc.musicpro.data.play.effect.EffectProcessor;
import jp.co.draratro.mc.musicpro.data.play.effect.EqualizerEffect;
import jp.co.draratro.mc.musicpro.data.play.effect.MasterCompEffect;
import jp.co.draratro.mc.musicpro.data.play.effect.PitchEffect;
import jp.co.draratro.mc.musicpro.data.play.effect.ReverbEffect;
import jp.co.draratro.mc.musicpro.data.play.effect.ReverbSendEffect;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class EffectChain implements EffectProcessor{

    private static final EffectChain INSTANCE = new EffectChain();

    /**
     * Order matters, since each processor is handed the same buffer array after every processor
     * listed before it. The list is public and can be changed by callers.
     */
    public final List<EffectProcessor> effects = new ArrayList<>();

    public EffectChain() {
        effects.add(new PitchEffect());
        effects.add(new CompressorEffect());
        effects.add(new EqualizerEffect());
        effects.add(new ReverbEffect());
        effects.add(new ReverbSendEffect());
        effects.add(new MasterCompEffect());

        LogUtils.debug(" effect -> " + effects);
    }

    public static EffectProcessor getInstance() {
        return INSTANCE;
    }
    @Override
    public void prepare(BasePlayItem item, ReadRequest request) {
        for (EffectProcessor effect : effects) {
            effect.prepare(item, request);
        }
    }

    @Override
    public void process(Playable source, float[] buffer, float normalize) {
        // A null or empty buffer skips every processor; prepare has no such check and always
        // forwards.
        if (buffer == null || buffer.length == 0) {
            return;
        }
        for (EffectProcessor effect : effects) {
            effect.process(source, buffer, normalize);
        }
    }
}
