/*
 * Forwards project, track, take, clip and export-setting edits to the repository inherited from
 * RepositoryHolder, adding no logic of its own. Callers use it to insert imported tracks, takes,
 * clips and merge regions and to change track names, order numbers, mute states, volumes and time
 * ranges. Its one real transformation is argument order: setTrackStartAndDuration takes the track
 * id first but passes it last, so the repository's parameter order must be checked before either
 * signature changes.
 */
package jp.co.draratro.mc.musicpro.data.model;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.setting.TrackType2;

public class ProjectModel extends RepositoryHolder {

    public ProjectModel(ProjectStore store) {
        super(store);
    }

    public void setTrackType(int trackId, int type) {
        repository.setTrackType(trackId, type);
    }

    public void deleteClip(int clipId) {
        repository.deleteClip(clipId);
    }

    public long countTracksWithEffectsOn() {
        return repository.countTracksWithEffectsOn();
    }

    public VocalParams getExportSettings(int projectId) {
        return repository.getExportSettings(projectId);
    }

    public TakeGroup getClip(int id) {
        return repository.getClipById(id);
    }

    /**
     * The copy-on-write list lets callers iterate while other code adds or removes clips, without
     * a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<TakeGroup> getClips(int id) {
        return repository.getClipsByTrack(id);
    }

    public Take getTakeById(int takeId) {
        return repository.getTakeById(takeId);
    }

    /**
     * Returns the int the repository produces for the new track row.
     */
    public int insertImportedTrack(int duration, long projectId, String fileName, String trackName, String artist) {
        return repository.insertImportedTrack(duration, projectId, fileName, trackName, artist);
    }

    /**
     * Returns the int the repository produces for the new take row.
     */
    public int insertTake(int duration, long projectId, String name, int startTime, int trackId,
                            String takeFile, int clipId, int rank) {
        return repository.insertTake(duration, projectId, name, startTime, trackId, takeFile, clipId, rank);
    }

    public Project createTrack(long time, String title, TrackType2 type) {
        return repository.createTrack(time, title, type);
    }

    public int insertClip(long projectId, int trackId, int startTime, int endTime) {
        return repository.insertClip(projectId, trackId, startTime, endTime);
    }

    public void insertMergeRegion(int takeId, int clipId, long startTime, long endTime) {
        repository.insertMergeRegion(takeId, clipId, startTime, endTime);
    }

    public void replaceExportSettings(VocalParams vocalParams) {
        repository.replaceExportSettings(vocalParams);
    }

    public boolean hasTakeFile(long projectId, String takeFile) {
        return repository.hasTakeFile(projectId, takeFile);
    }

    public boolean hasTrackName(long projectId, String trackName) {
        return repository.hasTrackName(projectId, trackName);
    }

    public void setClipRange(int clipId, int startTime, int endTime) {
        repository.setClipTimeRange(clipId, startTime, endTime);
    }

    /**
     * Value-first, id-second order here matches the repository call; setMaxNumber and setTrackType
     * take the id first instead.
     */
    public void setTakeMuteState(int muteState, int takeId) {
        repository.setTakeMuteState(muteState, takeId);
    }

    public void setTakeRegion(int id, int clipId) {
        repository.setTakeRegion(id, clipId);
    }

    public void setTrackFileName(String fileName, int trackId) {
        repository.setTrackFileName(fileName, trackId);
    }

    public void setMaxNumber(int id, int maxNumber) {
        repository.setMaxNumber(id, maxNumber);
    }

    public void setTrackMuteState(int muteState, int trackId) {
        repository.setTrackMuteState(muteState, trackId);
    }

    public void setTrackName(String trackName, int trackId) {
        repository.setTrackName(trackName, trackId);
    }

    public void setTrackOrderNo(int orderNo, int trackId) {
        repository.setTrackOrderNo(orderNo, trackId);
    }

    /**
     * Reorders arguments: the repository receives start time, duration and then track id.
     */
    public void setTrackStartAndDuration(int trackId, int startTime, int duration) {
        repository.setTrackStartAndDuration(startTime, duration, trackId);
    }

    public void setTrackVolume(float volume, int trackId) {
        repository.setTrackVolume(volume, trackId);
    }

    public void updateTrackFields(Project track) {
        repository.updateTrackFields(track);
    }
}
