package jp.co.draratro.mc.musicpro.audio.local.pitch;

/**
 * PitchInstance table.
 *
 */
public class PitchInstance {

    /** A pitch has been set. */
    private boolean pitchEnabled;
    /** The instance id that was allocated. */
    private int instanceId;
    /** trackId corresponding to instance. */
    private int trackId;
    /** The target that corresponds to the instance. */
    private PitchTarget target;

    /**
     * pitchEnabled selects which native family the instance belongs to: effectInit or
     * effectNoPitchInit. It is fixed at creation.
     */
    public boolean isPitchEnabled() {
        return pitchEnabled;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public PitchTarget getTarget() {
        return target;
    }

    /**
     * -1 means the instance is free for assignTrack. instanceId -1 means the native allocation
     * failed, and the processing methods skip such instances.
     */
    public int getTrackId() {
        return trackId;
    }

    public void setPitchEnabled(boolean pitchEnabled) {
        this.pitchEnabled = pitchEnabled;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public void setTarget(PitchTarget target) {
        this.target = target;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }
}
