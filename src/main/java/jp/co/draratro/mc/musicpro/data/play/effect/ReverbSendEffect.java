/*
 * Applies cross-fades to take blocks through CrossFader. prepare stores the ReadRequest for every
 * entity, and for a ProjectPlayItem it also rebuilds the fade data from the project's tracks.
 * process then fades each TakePlayItem using the take's start position and the stored play
 * position. process reads playState, so prepare must have run at least once first.
 */
package jp.co.draratro.mc.musicpro.data.play.effect;

import java.nio.FloatBuffer;

import jp.co.draratro.mc.musicpro.data.play.BasePlayItem;
import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.data.play.TakePlayItem;
import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.util.CrossFader;

/**
 * Cross-fade effect for takes.
 *
 */
public class ReverbSendEffect implements EffectProcessor {

    ReadRequest playState;
    int blockSize = (int) AudioDataUtils.scaleBy192(1L, 2);

    @Override
    public void prepare(BasePlayItem entity, ReadRequest state) {
        playState = state;
        if (entity instanceof ProjectPlayItem) {
            // Fade data is rebuilt from the project's tracks before the block's takes are
            // processed.
            CrossFader.rebuildFadeData(((ProjectPlayItem) entity).getProject().getTracks());
        }
    }

    @Override
    public void process(Playable entity, float[] buffer, float outgain) {

        if (entity instanceof TakePlayItem) {
            TakePlayItem takePlayItem = (TakePlayItem) entity;
            // FloatBuffer.wrap shares the array, so the fade is written straight into buffer.
            CrossFader.applyFade(takePlayItem.getTrack(), takePlayItem.getTake().getStartPos(), FloatBuffer.wrap(buffer), playState.getPosition(), blockSize);
        }
    }


}
