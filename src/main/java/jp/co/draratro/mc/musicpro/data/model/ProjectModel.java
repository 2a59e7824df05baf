package jp.co.draratro.mc.musicpro.data.model;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.setting.TrackType2;

/**
 * Thin layer over the repository. Each method forwards its arguments in a single call, so null or
 * out-of-range values reach the store as given. Return values are the repository's own.
 */
public class ProjectModel extends RepositoryHolder {

    public ProjectModel(ProjectStore store) {
        super(store);
    }

    public void updateTrackState(int trackId, int state) {
        repository.setTrackType(trackId, state);
    }

    public void removeProject(int id) {
        repository.deleteClip(id);
    }

    public long getLastModified() {
        return repository.countTracksWithEffectsOn();
    }

    public VocalParams getEffect(int id) {
        return repository.getExportSettings(id);
    }

    public TakeGroup getClip(int id) {
        return repository.getClipById(id);
    }

    /**
     * The copy-on-write list lets callers iterate while another thread changes it. Each iterator
     * sees the list as it was when iteration began.
     */
    public CopyOnWriteArrayList<TakeGroup> getClips(int id) {
        return repository.getClipsByTrack(id);
    }

    public Take getRegion(int id) {
        return repository.getTakeById(id);
    }

    public int insertClip(int id, long duration, String title, String artist, String album) {
        return repository.insertImportedTrack(id, duration, title, artist, album);
    }

    public int insertRegion(int id, long time, String artist, int title, int albumId,
                            String album, int duration, int number) {
        return repository.insertTake(id, time, artist, title, albumId, album, duration, number);
    }

    public Project createTrack(long time, String title, TrackType2 type) {
        return repository.createTrack(time, title, type);
    }

    public int updateTrackOrder(long time, int id, int count, int duration) {
        return repository.insertClip(time, id, count, duration);
    }

    public void updateRegionRange(int trackId, int id, long startTime, long endTime) {
        repository.insertMergeRegion(trackId, id, startTime, endTime);
    }

    public void deleteEffect(VocalParams vocalParams) {
        repository.replaceExportSettings(vocalParams);
    }

    public boolean hasTrackNamed(long trackId, String path) {
        return repository.hasTakeFile(trackId, path);
    }

    public boolean hasAlbumNamed(long trackId, String title) {
        return repository.hasTrackName(trackId, title);
    }

    public void setClipRange(int trackId, int startTick, int endTick) {
        repository.setClipTimeRange(trackId, startTick, endTick);
    }

    public void setTrackPan(int id, int pan) {
        repository.setTakeMuteState(id, pan);
    }

    public void setRegionFlag(int id, int sheetId) {
        repository.setTakeRegion(id, sheetId);
    }

    public void setAlbumTag(String fileName, int trackId) {
        repository.setTrackFileName(fileName, trackId);
    }

    public void setSceneColor(int id, int maxNumber) {
        repository.setMaxNumber(id, maxNumber);
    }

    public void setSceneFlag(int id, int muteState) {
        repository.setTrackMuteState(id, muteState);
    }

    public void setProjectTag(String title, int trackId) {
        repository.setTrackName(title, trackId);
    }

    public void setSortOrder(int id, int orderNo) {
        repository.setTrackOrderNo(id, orderNo);
    }

    /**
     * The repository takes the id last, but callers pass it first here.
     */
    public void setClipOrder(int id, int startTime, int duration) {
        repository.setTrackStartAndDuration(startTime, duration, id);
    }

    public void setTrackGain(float volume, int id) {
        repository.setTrackVolume(volume, id);
    }

    public void deleteTrack(Project track) {
        repository.updateTrackFields(track);
    }
}
