/*
 * Keeps pools of native pitch instances for each processing target and maps audio track ids onto
 * them, so callers address tracks rather than native ids. initAllInstances builds 20 slots for
 * each listed target; initTargetInstances builds 10 for any one target. assignTrack then binds a
 * track to the first free slot of the wanted family, and the process, parameter, latency and clear
 * methods find that slot by target and track. Slots whose native allocation failed keep id -1 and
 * are skipped everywhere. releaseTarget and releaseAll free the native ids and drop the slots.
 */
package jp.co.draratro.mc.musicpro.audio.local.pitch;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * pitch manager class.
 *
 */
public final class PitchManager {

    /** player count. */
    private static final int PLAYER_INSTANCE_COUNT = 10;

    /** target list. */
    private List<PitchTarget> targets = new ArrayList<>();

    /** instance list. */
    private List<PitchInstance> instances = new ArrayList<>();

    /**
     * Pattern based on beginning to initial singleton instance.
     */
    private static class PitchManagerHolder {
        private static final PitchManager INSTANCE = new PitchManager();
        static PitchManager getInstance() {
            return PitchManager.PitchManagerHolder.INSTANCE;
        }
    }

    /**
     * get pitch manager singleton.
     * @return pitch manager
     */
    public static PitchManager getInstance() {
        return PitchManagerHolder.getInstance();
    }

    /**
     * private constructor.
     */
    private PitchManager() {
        // PLAYER is listed from construction and never removed, so initAllInstances always builds
        // player slots; EXPORT is listed only after enableTarget.
        targets.add(PitchTarget.PLAYER);
    }

    /**
     * all clear pitch buffer corresponding to target.
     * @param target target
     */
    public void clearAllBuffers(PitchTarget target) {
        // Clears every allocated slot of the target, whether or not it holds a track, using the
        // clear call that matches the family the slot was allocated from.
        for (PitchInstance instance: instances) {
            if (instance.getTarget() == target) {
                int instanceId = instance.getInstanceId();
                if (instanceId == -1) {
                    continue;
                }
                if (instance.isPitchEnabled()) {
                    PitchConvert.getInstance().clearPitchBuffer(instanceId);
                } else {
                    LogUtils.debugWithTag("Pitch", " clearbuffer " + instanceId);
                    PitchConvert.getInstance().clearNoPitchBuffer(instanceId);
                }
            }
        }
    }

    /**
     * clear pitch buffer corresponding to target and track.
     * @param target target
     * @param trackId trackID
     */
    public void clearTrackBuffer(PitchTarget target, int trackId) {
        // Stops at the first allocated slot of the target holding trackId, so only one slot is
        // cleared; an unallocated slot holding the track is passed over and the search goes on.
        for (PitchInstance instance: instances) {
            if (instance.getTarget() != target) {
                continue;
            }
            int instanceId = instance.getInstanceId();
            if (instanceId == -1) {
                continue;
            }
            if (instance.getTrackId() == trackId) {
                if (instance.isPitchEnabled()) {
                    PitchConvert.getInstance().clearPitchBuffer(instanceId);
                } else {
                    PitchConvert.getInstance().clearNoPitchBuffer(instanceId);
                }
                break;
            }
        }
    }

    /**
     * reset track ids and clear pitch buffer corresponding to target.
     * @param target target
     */
    public void resetTracksAndClearBuffers(PitchTarget target) {
        for (PitchInstance instance: instances) {
            if (instance.getTarget() == target) {
                // The track is unbound before the allocation check, so unallocated slots are freed
                // too; only allocated slots get their buffers cleared.
                instance.setTrackId(-1);
                if (instance.getInstanceId() == -1) {
                    continue;
                }
                if (instance.isPitchEnabled()) {
                    PitchConvert.getInstance().clearPitchBuffer(instance.getInstanceId());
                } else {
                    PitchConvert.getInstance().clearNoPitchBuffer(instance.getInstanceId());
                }
            }
        }
    }

    /**
     * export pitch none process.
     * @param trackId trackID
     * @param inBuffer ByteBuffer in
     * @param outBuffer ByteBuffer out
     */
    public void processExport(int trackId, ByteBuffer inBuffer, ByteBuffer outBuffer) {
        // Unlike processPlayer there is no early exit, so every allocated EXPORT slot holding
        // trackId runs on the same buffers in turn; pitch slots use pitchNoProcess and no-pitch
        // slots pitchNoProcessNoBuffer.
        for (PitchInstance instance: instances) {
            if (instance.getTarget() != PitchTarget.EXPORT) {
                continue;
            }

            if (instance.getTrackId() == trackId) {
                int instanceId = instance.getInstanceId();
                if (instanceId == -1) {
                    continue;
                }
                if (instance.isPitchEnabled()) {
                    PitchConvert.getInstance().pitchNoProcess(instanceId, inBuffer, outBuffer);
                } else {
                    PitchConvert.getInstance().pitchNoProcessNoBuffer(instanceId, inBuffer, outBuffer);
                }
            }
        }
    }

    /**
     * export pitch process.
     * @param trackId trackID
     * @param inBuffer ByteBuffer in
     * @param outBuffer ByteBuffer out
     * @param volumeAdjust volumeAdjust
     */
    public void processExportWithPitch(int trackId, ByteBuffer inBuffer, ByteBuffer outBuffer, float volumeAdjust) {
        // Calls pitchProcess for each allocated EXPORT slot holding trackId, whichever family the
        // slot came from, again without stopping at the first match.
        for (PitchInstance instance: instances) {
            if (instance.getTarget() != PitchTarget.EXPORT) {
                continue;
            }

            if (instance.getTrackId() == trackId) {
                int instanceId = instance.getInstanceId();
                if (instanceId == -1) {
                    continue;
                }
                PitchConvert.getInstance().pitchProcess(instanceId, inBuffer, outBuffer, volumeAdjust);
            }
        }
    }

    /**
     * get export latency.
     * @param trackId trackID
     * @return latency
     */
    public int getExportLatency(int trackId) {
        // Returns 0 when no allocated EXPORT instance holds the track. The latency call matches
        // the family each instance was created from.
        int latency = 0;
        LogUtils.debugWithTag("EXPORT", " trackId " + trackId);
        for (PitchInstance instance: instances) {
            LogUtils.debugWithTag("EXPORT", " PitchInstance "
                    + instance.getTarget().name()
                    + " trackId " + instance.getTrackId()
                    + " instanceId " + instance.getInstanceId());
            if (instance.getTarget() != PitchTarget.EXPORT) {
                continue;
            }

            if (instance.getTrackId() == trackId) {
                int instanceId = instance.getInstanceId();
                if (instanceId == -1) {
                    continue;
                }
                if (instance.isPitchEnabled()) {
                    latency = PitchConvert.getInstance().getLatency(instanceId);
                } else {
                    latency = PitchConvert.getInstance().getNoPitchLatency(instanceId);
                }
                LogUtils.debugWithTag("EXPORT", " getExportLatency " + latency);
                break;
            }
        }
        return latency;
    }

    /**
     * get player pitch latency.
     * @param trackId trackID
     * @return latency
     */
    public int getPlayerLatency(int trackId) {
        // Same lookup as getExportLatency, but over PLAYER slots: 0 when no allocated slot holds
        // the track, otherwise the first match's latency from the call for its family.
        int latency = 0;
        for (PitchInstance instance: instances) {
            if (instance.getTarget() != PitchTarget.PLAYER) {
                continue;
            }

            if (instance.getTrackId() == trackId) {
                int instanceId = instance.getInstanceId();
                if (instanceId == -1) {
                    continue;
                }
                if (instance.isPitchEnabled()) {
                    latency = PitchConvert.getInstance().getLatency(instanceId);
                    Log.d("PitchProcess", " pitch latency " + latency);
                } else {
                    latency = PitchConvert.getInstance().getNoPitchLatency(instanceId);
                    Log.d("PitchProcess", " nopitch latency " + latency);
                }
                break;
            }
        }
        return latency;
    }

    /**
     * get active track id list.
     * @return active track id list
     */
    public List<Integer> getActivePlayerTrackIds() {
        // Also removes duplicates: the first PLAYER slot with a given track keeps it and any later
        // slot with the same track is reset to -1, so each track appears once, in slot order.
        // Example: slots holding 3, 5, 3 give [3, 5] and the third slot becomes free.
        List<Integer> list = new ArrayList<>();
        for (PitchInstance instance: instances) {
            int trackId = instance.getTrackId();
            if (instance.getTarget() != PitchTarget.PLAYER) {
                continue;
            }

            if (trackId != -1) {
                if (list.contains(trackId)) {
                    instance.setTrackId(-1);
                } else {
                    list.add(trackId);
                }
            }
        }
        return list;
    }

    /**
     * Get the number of vocal tracks.
     * @param projects projects
     * @return The number of vocal tracks
     */
    public int countVocalTracks(List<Project> projects) {
        // Counts projects whose track type equals the vocal type id, without reading any slot
        // state; an empty list gives 0.
        int nums = 0;
        for (Project project: projects) {
            if (project.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId()) {
                nums++;
            }
        }
        return nums;
    }

    /**
     * release and remove instances corresponding to target.
     * @param target target
     */
    public void releaseTarget(PitchTarget target) {
        // Removes by index while iterating, so after remove(i) both i and max step back to revisit
        // the slot that shifted into position i. Example: with three slots, all of this target, i
        // stays 0 while max drops 3, 2, 1, 0.
        for (int i = 0, max = instances.size(); i < max; ++i) {
            PitchInstance instance = instances.get(i);
            if (instance.getTarget() != target) {
                continue;
            }

            // use instanceid first and delete
            int instanceId = instance.getInstanceId();
            // Only allocated ids are freed, each with the deinit of its own family; unallocated
            // slots are simply removed from the list.
            if ((instanceId != -1)) {
                if (instance.isPitchEnabled()) {
                    PitchConvert.getInstance().effectDeinit(instanceId);
                } else {
                    PitchConvert.getInstance().effectNoPitchDeinit(instanceId);
                }
            }
            instances.remove(i);
            --i;
            --max;
        }
    }

    /**
     * PitchManager deinit all.
     */
    public void releaseAll() {
        // Frees the native id of every slot across all targets, then empties the list; the target
        // list is kept, so initAllInstances can rebuild the same targets.
        for (PitchInstance instance: instances) {
            // use instanceid first and delete
            int instanceId = instance.getInstanceId();
            if (instanceId != -1) {
                if (instance.isPitchEnabled()) {
                    PitchConvert.getInstance().effectDeinit(instanceId);
                } else {
                    PitchConvert.getInstance().effectNoPitchDeinit(instanceId);
                }
            }
        }
        instances.clear();
    }

    /**
     * initAllInstances.
     */
    public void initAllInstances() {
        for (PitchTarget target : targets) {
            // Builds PLAYER_INSTANCE_COUNT + 10 = 20 slots per listed target: indexes 0 to 9 are
            // pitch instances and 10 to 19 no-pitch. Calling it again without a release appends
            // another 20 per target instead of replacing them.
            for (int i = 0, max = PLAYER_INSTANCE_COUNT + 10; i < max; i++) {
                int instanceId;
                boolean isPitchEnable = false;
                if (i < PLAYER_INSTANCE_COUNT) {
                    instanceId = PitchConvert.getInstance().effectInit();
                    isPitchEnable = true;
                } else {
                    instanceId = PitchConvert.getInstance().effectNoPitchInit();
                }
                // A failed allocation is only logged; the slot is still added with id -1, so the
                // slot count stays fixed and later lookups skip it.
                if (instanceId == -1) {
                    LogUtils.error("pitchInit() can not get instance");
                }
                PitchInstance instance = new PitchInstance();
                instance.setInstanceId(instanceId);
                instance.setTarget(target);
                // New slots start free with track -1, so assignTrack can bind them.
                instance.setTrackId(-1);
                instance.setPitchEnabled(isPitchEnable);
                instances.add(instance);
            }
        }
    }

    /**
     * PitchManager init.
     * @param target target
     * @param numberTrack numberTrack
     */
    public void initTargetInstances(PitchTarget target, int numberTrack) {
        // Builds exactly PLAYER_INSTANCE_COUNT = 10 slots for the given target, whether or not it
        // is listed; the first numberTrack are pitch instances and the rest no-pitch. Example:
        // numberTrack 3 gives 3 pitch and 7 no-pitch slots; 0 or less gives all no-pitch, 10 or
        // more all pitch.
        for (int i = 0, max = PLAYER_INSTANCE_COUNT; i < max; i++) {
            int instanceId;
            boolean isPitchEnable = false;
            if (i < numberTrack) {
                instanceId = PitchConvert.getInstance().effectInit();
                isPitchEnable = true;
            } else {
                instanceId = PitchConvert.getInstance().effectNoPitchInit();
            }
            if (instanceId == -1) {
                LogUtils.error("pitchInit() can not get instance");
            }
            PitchInstance instance = new PitchInstance();
            instance.setInstanceId(instanceId);
            instance.setTarget(target);
            instance.setTrackId(-1);
            instance.setPitchEnabled(isPitchEnable);
            instances.add(instance);
        }
    }

    /**
     * PitchManager instance set trackId.
     * @param target target
     * @param trackId trackId
     * @param isVocal isVocal
     * @param pitchEnabled pitchEnabled
     */
    public void assignTrack(PitchTarget target, int trackId, boolean isVocal, boolean pitchEnabled) {
        // Binds trackId to the first free slot of the target whose family matches pitchEnabled; if
        // none is free, the track stays unbound without notice. It does not check for an existing
        // binding, so a second call can bind the track to a second slot, which
        // getActivePlayerTrackIds later undoes for PLAYER.
        for (PitchInstance instance: instances) {
            if (instance.getTarget() != target) {
                continue;
            }
            if (instance.getTrackId() != -1) {
                continue;
            }
            if (pitchEnabled != instance.isPitchEnabled()) {
                continue;
            }
            instance.setTrackId(trackId);
            break;
        }
    }

    /**
     * PitchManager process track id param.
     * @param trackId trackId
     * @param mixMode mixMode
     * @param semitone semitone
     * @param basicPitch basicPitch
     * @param vocalSharpness vocalSharpness
     * @param volumeRatio volumeRatio
     * @param target target
     */
    public void updatePitchParams(int trackId, int mixMode, int semitone, float basicPitch, float vocalSharpness, float volumeRatio, PitchTarget target) {
        // Sends the parameters to the first allocated slot of the target holding trackId, whatever
        // its family; an unallocated match is skipped and the search goes on.
        for (PitchInstance instance: instances) {
            int instanceId = instance.getInstanceId();
            if (instance.getTarget() != target) {
                continue;
            }

            if (instance.getTrackId() == trackId) {
                if (instanceId == -1) {
                    continue;
                }
                PitchConvert.getInstance().pitchUpdateParams(instanceId, mixMode, semitone, basicPitch, vocalSharpness, volumeRatio);
                break;
            }
        }
    }

    /**
     * PitchManager player process.
     * @param trackId trackId
     * @param inBuffer ByteBuffer in
     * @param outBuffer ByteBuffer out
     */
    public void processPlayer(int trackId, ByteBuffer inBuffer, ByteBuffer outBuffer) {
        // Stops after the first allocated PLAYER slot holding trackId; pitch slots run
        // pitchNoProcess and no-pitch slots pitchNoProcessNoBuffer, each logged at error level.
        for (PitchInstance instance: instances) {
            if (instance.getTarget() != PitchTarget.PLAYER) {
                continue;
            }
            if (instance.getTrackId() != trackId) {
                continue;
            }

            int instanceId = instance.getInstanceId();
            if (instanceId == -1) {
                continue;
            }
            if (instance.isPitchEnabled()) {
                LogUtils.errorWithTag("Pitch", " playerPitchProcess trackId:" + trackId + " instanceId:" + instanceId);
                PitchConvert.getInstance().pitchNoProcess(instanceId, inBuffer, outBuffer);
            } else {
                LogUtils.errorWithTag("Pitch", " playerPitchNoProcess trackId:" + trackId + " instanceId:" + instanceId);
                PitchConvert.getInstance().pitchNoProcessNoBuffer(instanceId, inBuffer, outBuffer);
            }
            break;
        }
    }

    /**
     * PitchManager player process with pitch.
     * @param trackId trackId
     * @param inBuffer ByteBuffer in
     * @param outBuffer ByteBuffer out
     * @param volumeAdjust volumeAdjust
     */
    public void processPlayerPitch(int trackId, ByteBuffer inBuffer, ByteBuffer outBuffer, float volumeAdjust) {
        // Runs pitchProcess on the first allocated PLAYER slot holding trackId; unallocated
        // matches are skipped, and if nothing matches this method never writes outBuffer.
        for (PitchInstance instance: instances) {
            if (instance.getTarget() != PitchTarget.PLAYER) {
                continue;
            }
            if (instance.getTrackId() != trackId) {
                continue;
            }
            int instanceId = instance.getInstanceId();
            if (instanceId != -1) {
                PitchConvert.getInstance().pitchProcess(instanceId, inBuffer, outBuffer, volumeAdjust);
                break;
            }
        }
    }

    /**
     * Lists the target for initAllInstances, which builds instances only for listed targets.
     * @param target target
     */
    public void enableTarget(PitchTarget target) {
        // Listing a target twice has no effect, and existing slots stay untouched until
        // initAllInstances runs.
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    /**
     * PitchManager track id init.
     * @param target PitchTarget
     */
    public void resetTrackIds(PitchTarget target) {
        // Frees every slot of the target for reassignment without clearing buffers or releasing
        // native ids; resetTracksAndClearBuffers also clears the buffers.
        for (PitchInstance instance: instances) {
            if (instance.getTarget() == target) {
                instance.setTrackId(-1);
            }
        }
    }

}
