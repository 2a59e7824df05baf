/*
 * Runs a track's audio block through the native compressor that CompManager keeps for the track's
 * id, then writes the result back into the same float array. prepare is empty, so each process
 * call stands alone, and any entity that is not a TrackPlayItem is left untouched.
 */
package jp.co.draratro.mc.musicpro.data.play.effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.play.BasePlayItem;
import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.data.play.TrackPlayItem;

/**
 * Compressor effect for tracks.
 *
 */
public class CompressorEffect implements EffectProcessor {
    @Override
    public void prepare(BasePlayItem entity, ReadRequest state) {

    }

    @Override
    public void process(Playable entity, float[] buffer, float outgain) {

        if (entity instanceof TrackPlayItem) {
            Project track = ((TrackPlayItem) entity).getTrack();
            // Compression runs only when getStartPosition() is exactly 1.
            if (track.getStartPosition() != 1) return;
            // Each float takes 4 bytes, so a 512-sample block gives two 2048-byte direct buffers,
            // allocated afresh on every call. Little-endian replaces ByteBuffer's default
            // big-endian order.
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer outputBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.LITTLE_ENDIAN);

            inputBuffer.asFloatBuffer().put(buffer);
            CompManager.getInstance().processPlayer(track.getTrackId(), inputBuffer, outputBuffer);
            outputBuffer.asFloatBuffer().get(buffer);

        }
    }
}
