/*
 * Applies the compressor that CompManager keeps under the fixed id -2 to a whole project's block,
 * not to a single track. Only a ProjectPlayItem is handled, and only when it has a listener whose
 * getChannels() is 0 and whose getHopSize() is non-zero; in every other case the buffer comes back
 * unchanged. prepare is empty and no state is kept.
 */
package jp.co.draratro.mc.musicpro.data.play.effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.data.play.BasePlayItem;
import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;

/**
 * Master Compressor effect for global listener.
 *
 */

public class MasterCompEffect implements EffectProcessor{

    @Override
    public void prepare(BasePlayItem entity, ReadRequest state) {

    }

    @Override
    public void process(Playable entity, float[] buffer, float outgain) {

        if (entity instanceof ProjectPlayItem) {

            BasePlayItem item = (ProjectPlayItem) entity;
            VocalParams listener = item.getListener();
            // The null test comes first, and || stops at the first true term, so the two getters
            // after it never run on a null listener.
            if (listener==null
                    || listener.getChannels()!= 0
                    || item.getListener().getHopSize() == 0) return;

            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer outputBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.LITTLE_ENDIAN);

            inputBuffer.asFloatBuffer().put(buffer);
            CompManager.getInstance().processPlayer(-2, inputBuffer, outputBuffer);
            outputBuffer.asFloatBuffer().get(buffer);

        }
    }
}
