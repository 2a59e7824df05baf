/*
 * Processes vocal track blocks through PitchManager using settings read from the project. When
 * prepare is given a ProjectPlayItem, it stores that project's pitch mode and pitch shift in this
 * instance. Later process calls for TrackPlayItem entities use the stored pitchShift, so the
 * project must be prepared before its tracks for the shift to be current. Every call first checks
 * the billing status and two AudioFlags switches.
 */
package jp.co.draratro.mc.musicpro.data.play.effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import playback.AudioFlags;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.play.BasePlayItem;
import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.data.play.TrackPlayItem;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;

/**
 * Pitch shift effect for vocal tracks.
 *
 */
public class PitchEffect implements EffectProcessor {

    int pitchMode = 0;
    /**
     * Keeps its last value across blocks and stays 0 until a ProjectPlayItem has been prepared.
     */
    float pitchShift = 0;

    @Override
    public void prepare(BasePlayItem entity, ReadRequest state) {
        if (entity instanceof ProjectPlayItem) {
            ProjectPlayItem project = (ProjectPlayItem) entity;
            pitchMode = project.getProject().getPitchMode();
            pitchShift = project.getProject().getPitchShift();
        }
    }

    @Override
    public void process(Playable entity, float[] buffer, float outgain) {
        // Leaves the buffer untouched unless the billing status equals
        // hashWithTimestamp("in_contract") and both pitchEnabled and vocalPresent are set. These checks
        // apply to every entity type.
        if (!BillingStatusManager.getStatusRefreshed().equals(BillingStatusManager.hashWithTimestamp("in_contract"))
                || !AudioFlags.pitchEnabled || !AudioFlags.vocalPresent) {
            return;
        }

        if (entity instanceof TrackPlayItem) {
            Project track = ((TrackPlayItem) entity).getTrack();
            // Only a vocal-type track with a non-zero lyric count gets the shift. Every other
            // track still goes through processPlayer, so its data passes through the native
            // buffers either way.
            boolean isPitchShift = track.getLyricCount() != 0
                                    && track.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId();
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer outputBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            inputBuffer.asFloatBuffer().put(buffer);
            if (isPitchShift) {
                PitchManager.getInstance().processPlayerPitch(track.getTrackId(), inputBuffer, outputBuffer, pitchShift);
            } else {
                PitchManager.getInstance().processPlayer(track.getTrackId(), inputBuffer, outputBuffer);
            }
            outputBuffer.asFloatBuffer().get(buffer);
        }
    }
}
