/*
 * Builds a shared reverb send: each track adds a scaled copy of its block into sendBuffer, and the
 * project item runs that sum through ReverbManager and adds the reverb output to its own block.
 * prepare on a ProjectPlayItem sizes or zeroes sendBuffer for each block. When getFadeOut() is not
 * 1, prepare drops sendBuffer instead, which turns the whole effect off until a later prepare.
 */
package jp.co.draratro.mc.musicpro.data.play.effect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.play.BasePlayItem;
import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.data.play.TrackPlayItem;

/**
 * Reverb effect for projects/tracks
 *
 */
public class ReverbEffect implements EffectProcessor {

    private synchronized void applySend(Playable entity, float[] buffer, float outgain) {
        if (sendBuffer == null) return;
        if (entity instanceof TrackPlayItem) {
            Project track = ((TrackPlayItem) entity).getTrack();

            // With getAccentLevel() at 1, volume 0.5 and outgain 0.8, a sample of 1.0 adds 0.4 to
            // the send. Any other accent level gives 0, and the loop is skipped.
            float sendLevel = track.getAccentLevel()==1 ? track.getVolume() : 0;
            if (sendLevel > 0) {
                for (int i = 0; i < buffer.length; i++) {
                    sendBuffer[i] += (buffer[i]* sendLevel)* outgain;
                }
            }
        }
    }


    /**
     * Holds one block of summed sends. Its length follows state.getBlockSize(), and it is null
     * while the send is off.
     */
    private float[] sendBuffer;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;


    @Override
    public void prepare(BasePlayItem entity, ReadRequest state) {
        if (entity instanceof ProjectPlayItem) {
            ProjectPlayItem project = (ProjectPlayItem) entity;

            if(project.getProject().getFadeOut() == 1){
                // A buffer of the right size is reused and zeroed, so sends from the previous
                // block never carry into this one.
                if( sendBuffer == null || sendBuffer.length != state.getBlockSize()){
                    sendBuffer = new float[state.getBlockSize()];
                }else{
                    Arrays.fill(sendBuffer,0);
                }

            } else {
                sendBuffer = null;
            }
        }
    }

    @Override
    public void process(Playable entity, float[] buffer, float outgain) {

        if(sendBuffer == null){
            return;
        }

        if(entity instanceof ProjectPlayItem) {

            // Load up input buffer
            if (inputBuffer == null || inputBuffer.limit() != sendBuffer.length * 4) {
                // The direct buffers are kept between blocks and reallocated only when the block
                // length changes. A fresh buffer's limit equals its capacity, so comparing the
                // limit with length * 4 detects a size change.
                inputBuffer = ByteBuffer.allocateDirect(sendBuffer.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            } else {
                ((Buffer) inputBuffer).position(0);
            }

            for (float l : sendBuffer) {
                inputBuffer.putFloat(l);
            }

            ((Buffer) inputBuffer).position(0);

            // Load up output buffer
            if (outputBuffer == null || outputBuffer.limit() != sendBuffer.length * 4) {
                outputBuffer = ByteBuffer.allocateDirect(sendBuffer.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            } else {
                ((Buffer) outputBuffer).position(0);
            }

            // Apply reverb
            ReverbManager.getInstance().processPlayer(inputBuffer, outputBuffer);

            // Restore to buffer
            for (int i = 0; i < sendBuffer.length && i < buffer.length; i++) {
                buffer[i] += outputBuffer.getFloat();
            }
        }
        if (entity instanceof TrackPlayItem) {
            applySend(entity,buffer,outgain);
        }
    }
}
