/*
 * Manages the track list of the open project. openProject and loadTracks fill the tracks LiveData
 * from the repository's lanes, while createTrack and addTrackFromIntent append new tracks and mark
 * them selected. The remaining setters write mute, volume and effect values for single tracks.
 * Background work runs through TaskExecutor, and results are posted back. openProject also makes
 * the scene current and gives the player a new play item for it. Appends and mute changes act on
 * the list already held in tracks, so a load must have posted one first.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchTarget;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;

import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.model.TrackModel;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class TrackListViewModel2 extends BaseViewModel<DataModels>
{
    public MutableLiveData<Boolean>  projectExists = new MutableLiveData<Boolean>();
    public MutableLiveData<List<Project>>  tracks        = new MutableLiveData<List<Project>>();
    public MutableLiveData<Project>  selectedTrack = new MutableLiveData<>();
    public MutableLiveData<Boolean> playing = new MutableLiveData<>();
    public MutableLiveData<Scene> project = new MutableLiveData<>();

    public TrackListViewModel2(@NonNull Application application)
    {
        super(application);
    }

    public TrackListViewModel2(@NonNull Application application, DataModels model)
    {
        super(application, model);
    }

    public TrackModel getTrackModel()
    {
        return repository.getSeparationModel();
    }

    public void loadTracksAsync(boolean clear)
    {
        TaskExecutor.getInstance().execute(() -> loadTracks(clear));
    }

    public LiveData<Boolean> getPlaying(){ return playing;}

    public void openProjectAsync(long projectId)
    {
        TaskExecutor.getInstance().execute(() -> openProject(projectId));
    }

    public void setPlaying(boolean play){playing.postValue(play);}

    public void setVolume(float volume, int track_id)
    {
        repository.getMixModel().setTrackVolume(volume, track_id);
    }

    /**
     * Looks the track up in the current list, stores the on or off flag through setTempoMode, and
     * persists it. An id not in the list changes nothing.
     */
    public void setTrackMuted(boolean muted, int track_id)
    {
        for (Project track : tracks.getValue()) {
            if (track.getId() == track_id) {
                track.setTempoMode((muted ? OnOffFlag.ON : OnOffFlag.OFF).getValue());
                repository.getMixModel().setTrackMuteState(track.getTempoMode(), track_id);

                break;
            }
        }
    }


    public void updateTrack(Project track)
    {
        repository.getMixModel().updateTrackFields(track);
    }

    @Override
    public void onIntentReceived(Intent intent)
    {
        TaskExecutor.getInstance().execute(() -> addTrackFromIntent(intent));
    }

    /**
     * When importFromIntent returns null, nothing is added. Otherwise the track is appended to the
     * list in place, and only selectedTrack receives a new value.
     */
    private void addTrackFromIntent(Intent intent)
    {
        Project track = importFromIntent(intent);
        if (track != null) {
            tracks.getValue().add(track);
            selectedTrack.postValue(track);
        }
    }

    public void setStudioSimulatorId(int studioSimulatorId, int trackId)
    {
        ProjectStore.getInstance(AppUtils.getAppContext()).setTrackStudioSimulatorId(studioSimulatorId, trackId);
    }

    /**
     * A playing value that was never set counts as stopped, so the buffers are cleared in that
     * case too.
     */
    public void clearEffectBuffersIfStopped()
    {
        if (playing.getValue() == null || !playing.getValue()) {
            ReverbManager.getInstance().clearBuffer(ReverbMode.PLAYER);
            PitchManager.getInstance().clearAllBuffers(PitchTarget.PLAYER);
        }
    }

    public void addTrack(TrackType2 type, int kind)
    {
        TaskExecutor.getInstance().execute(() -> createTrack(kind, type));
    }

    public void deleteTrack(int trackId)
    {
        repository.getSeparationModel().removeTrack(trackId);
    }



    /**
     * projectId must name an existing scene, since the lookup result is used directly. The lanes
     * are attached to the scene before it becomes current and is handed to the play item, so both
     * see the loaded tracks. The tracks LiveData is posted last.
     */
    private void openProject(long projectId)
    {
        Scene curProject = repository.getProjectInfoModel().getSceneById(projectId);
        List<Project> tracks = repository.getStatusLiveData().loadLanes(projectId);
        curProject.setTracks(tracks);
        ProjectManager.getInstance().setCurrentProject(curProject);

        AudioTrackPlayer2 player = AudioTrackPlayer2.getInstance();
        ProjectPlayItem item = new ProjectPlayItem(player.getChunkCache());
        item.setProject(curProject);
        player.setPlayItem(item);

        project.postValue(curProject);
        this.tracks.postValue(tracks);
    }

    /**
     * Starts from the stored track count and tries "Track_" plus count plus one, stepping up until
     * hasTrackName finds no clash. With a count of 2 and "Track_3" taken, the title becomes
     * "Track_4" and 4 is stored as the new count. Kinds 2 and 3 get a fixed tuned title in a
     * single pass. Their count is written back unchanged, because the kind 3 branch undoes the
     * increment.
     */
    private void createTrack(int kind, TrackType2 type)
    {
        long sceneId = ProjectManager.getInstance().getProjectId();
        int order = repository.getProjectInfoModel().getTrackCount(sceneId);
        String title;

        do {
            title = "Track_" + String.format(Locale.getDefault(), "%d", order + 1);
            if (kind == 2) {
                title = "Track1(Tuned_Vo)";
            }
            else {
                order++;
            }
            if (kind == 3) {
                title = "Track1(Tuned_Gt)";
                order--;
            }
        }
        while (kind != 2 && kind != 3 && repository.getMixModel().hasTrackName(sceneId, title));
        repository.getProjectInfoModel().setTrackCount(sceneId, order);
        Project track = repository.getMixModel().createTrack(sceneId, title, type);
        if (track != null) {
            track.setType(2);
            track.setGroups(new CopyOnWriteArrayList<>());
            track.setTakes(new CopyOnWriteArrayList<>());
            if (kind > 1) {
                // tuned vocal and guitar tracks start with these options switched on
                track.setArtist(OnOffOption.ON.getText());
                track.setAlbum(OnOffOption.ON.getText());
                track.setGenre(OnOffOption.ON.getText());
                // The lyricist option is switched on only when AppUtils.isMusicProExclusive
                // returns true.
                if (AppUtils.isMusicProExclusive()) {
                    track.setLyricist(OnOffOption.ON.getText());
                }
                track.setArranger(OnOffOption.ON.getText());
                // Only kinds above 1 are hidden and saved through updateTrack. Other new tracks
                // keep the values that createTrack gave them.
                track.setHidden(true);
                updateTrack(track);
            }
            tracks.getValue().add(track);
            selectedTrack.postValue(track);
        }
    }

    /**
     * Acts only when the project exists. Otherwise projectExists is posted false and tracks keeps
     * its old value. With clean set, every lane is deleted, the track count is reset to 0, and an
     * empty list is posted.
     */
    private void loadTracks(boolean clean)
    {
        long sceneId = ProjectManager.getInstance().getProjectId();
        if (repository.getProjectInfoModel().hasProject(sceneId)) {
            List<Project> tracks = repository.getStatusLiveData().loadLanes(sceneId);
             if(clean && tracks.size() > 0){
                 // deleteTrack removes each track from this same lane list, so a copy is walked
                 List<Project> all = new ArrayList<>(tracks);
                 for (int index=0; index< all.size(); index++) {
                     deleteTrack(all.get(index).getId());
                 }

                 repository.getProjectInfoModel().setTrackCount(sceneId, 0);

                 tracks.clear();
             }
            this.tracks.postValue(tracks);
        }
        else {
            projectExists.postValue(false);
        }
    }

    /**
     * Searches the current list linearly by id and returns null when none matches.
     */
    private Project findTrack(int id)
    {
        for (Project track : tracks.getValue()) {
            if (track.getId() == id) {
                return track;
            }
        }
        return null;
    }

}
