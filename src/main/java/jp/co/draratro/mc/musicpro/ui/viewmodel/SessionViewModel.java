/*
 * Prepares a list of tracks for a session export. setTracks supplies the list, and resetIndices
 * and updateTrackIndices manage a shared first and last index pair. saveTrackOrder turns each
 * track into a CountInItem carrying its metadata, file and a StemSeparator, then publishes the
 * array through exportItems. saveTrackOrderAsync separately writes list positions as order numbers
 * on a background thread. SessionResult is a plain holder for a session's tracks, paths and names.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConvertController;
import jp.co.draratro.mc.musicpro.data.CountInItem;
import jp.co.draratro.mc.musicpro.data.LibraryNode;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.StemSeparator;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

import org.json.JSONArray;

public class SessionViewModel extends ViewModel
{

    /**
     * Both stay 0 until resetIndices sets them to 1. Every item built and every track updated
     * copies the current pair.
     */
    private int firstIndex, lastIndex;
    public SingleLiveEvent<SessionResult> sessionResult = new SingleLiveEvent<>();
    public SingleLiveEvent<CountInItem[]> exportItems = new SingleLiveEvent<>();
    public SingleLiveEvent<Void> completed = new SingleLiveEvent<>();

    private List<Project> tracks = new ArrayList<>();

    /**
     * Builds one item per track in list order, with index equal to the list position. The file is
     * looked up by "/" plus the title under the track's kind, and the separator's output directory
     * also depends on the kind. An empty list gives an empty array.
     */
    private CountInItem[] buildExportItems()
    {
        List<CountInItem> tmpList = new ArrayList<>();

        for (int i = 0; i < tracks.size(); i++) {
            CountInItem item = new CountInItem();

            item.index = i;
            item.kind = tracks.get(i).getKind();
            item.trackId = tracks.get(i).getId();
            item.track = tracks.get(i);
            item.artist = tracks.get(i).getArtist();
            item.album = tracks.get(i).getAlbum();
            item.lyricist = tracks.get(i).getLyricist();
            item.arranger = tracks.get(i).getArranger();
            item.firstIndex = firstIndex;
            item.lastIndex = lastIndex;
            item.trackFile = MusicLibraryUtil.getTrackFile("/" + tracks.get(i).getTitle(), tracks.get(i).getKind());
            item.separator = new StemSeparator(item.trackFile, MusicLibraryUtil.getHqTrackDir(tracks.get(i).getKind()), item.firstIndex, item.lastIndex);

            tmpList.add(item);
            LogUtils.debug(item.toString());
        }

        return tmpList.toArray(new CountInItem[0]);
    }

    /**
     * Numbers nodes by their position in the full list, so a skipped node of type 4 still uses up
     * a number. For [track, type 4, track], the two tracks get 1 and 3. Each number is set on the
     * track through setTempo and written to the store as its order number.
     */
    private static void updateTrackOrder(List<? extends LibraryNode> nodes, ProjectStore repository)
    {
        if (nodes == null || nodes.size() == 0)
            return;

        for (int i = 0; i < nodes.size(); i++) {
            LibraryNode node = nodes.get(i);
            if (node.getType() == 4) {
                continue;
            }

            Project track = (Project) node;
            track.setTempo(i + 1);
            repository.setTrackOrderNo(i + 1, track.getId());
        }
    }

    public boolean isGuitarNoiseReductionDialogDoNotShow(Context context)
    {
        return SettingsPreferences.getInstance(context).isGuitarNoiseReductionDialogDoNotShow();
    }

    public List<Project> getTracks() {
        return this.tracks;
    }

    /**
     * Resolves the file from the title and the current project id. A null track gives 0, and
     * File.length also gives 0 for a file that does not exist.
     */
    public long getTrackFileSize(Project track) {
        if (track == null)
            return 0;

        long sceneId = ProjectManager.getInstanceForContext(MusicProApp.getAppContext()).getProjectId();
        File file = MusicLibraryUtil.getTrackFile("/" + track.getTitle(), sceneId);
        return file.length();
    }

    public boolean isVoiceGuitarNoiseReductionDialogDoNotShow(Context context) {
        return SettingsPreferences.getInstance(context).isVoiceGuitarNoiseReductionDialogDoNotShow();
    }

    public boolean isVocalNoiseReductionDialogDoNotShow(Context context) {
        return SettingsPreferences.getInstance(context).isVocalNoiseReductionDialogDoNotShow();
    }

    public void resetIndices() {
        firstIndex = 1;
        lastIndex = 1;
    }

    /**
     * For each item that is not enabled, switches the noise reduction, dereverb, mic simulator and
     * studio simulator states off in the store, and sets both simulator ids to firstIndex. It also
     * sets the item's four option fields to the off text before the array is published, so
     * observers see the reset values. Enabled items pass through unchanged.
     */
    public void saveTrackOrder() {
        CountInItem[] items = buildExportItems();
        ProjectStore store = ProjectStore.getInstance(MusicProApp.getAppContext());

        for(CountInItem item : items) {
            if (!item.isEnabled()) {
                store.setNoiseReductionState(OnOffOption.OFF.getText(), item.trackId);
                store.setTrackDereverbState(OnOffOption.OFF.getText(), item.trackId);
                store.setMicSimulatorState(OnOffOption.OFF.getText(), item.trackId);
                store.setTrackStudioSimulatorState(OnOffOption.OFF.getText(), item.trackId);
                store.setMicSimulatorId(firstIndex, item.trackId);
                store.setTrackStudioSimulatorId(firstIndex, item.trackId);
                item.artist = OnOffOption.OFF.getText();
                item.album = OnOffOption.OFF.getText();
                item.lyricist = OnOffOption.OFF.getText();
                item.arranger = OnOffOption.OFF.getText();
            }
        }
        exportItems.setValue(items);
    }

    public void setTracks(List<Project> tracks) {
        this.tracks = tracks;
    }

    public void setVoiceGuitarNoiseReductionDialogDoNotShow(Context context)
    {
        SettingsPreferences.getInstance(context).setVoiceGuitarNoiseReductionDialogDoNotShow();
    }

    public void setVocalNoiseReductionDialogDoNotShow(Context context)
    {
        SettingsPreferences.getInstance(context).setVocalNoiseReductionDialogDoNotShow();
    }

    /**
     * A null context returns without queuing anything. The store is fetched on the caller's
     * thread, and the lambda keeps the same list reference, so it sees changes made to sessionList
     * before the task runs.
     */
    public void saveTrackOrderAsync(Context context, List<Project> sessionList)
    {
        if (context == null) {
            return;
        }
        ProjectStore store = ProjectStore.getInstance(context);
        TaskExecutor.getInstance().execute(() -> updateTrackOrder(sessionList, store));
    }

    /**
     * Copies firstIndex into each track's last bar and lastIndex into its section count.
     */
    public void updateTrackIndices()
    {
        for (Project track : tracks) {
            track.setLastBar(firstIndex);
            track.setSectionCount(lastIndex);
        }
    }

    public void setGuitarNoiseReductionDialogDoNotShow(Context context)
    {
        SettingsPreferences.getInstance(context).setGuitarNoiseReductionDialogDoNotShow();
    }

    public static class SessionResult
    {
        public CloudConvertController.CloudState cloudStatus;
        public List<Project> tracks;

        public String[] paths;
        public String[] names;

        public String title;

        public long timestamp;

        /**
         * The cloud state starts as UNKNOWN. title and timestamp stay unset until their setters
         * are called.
         */
        public SessionResult(List<Project> tracks, String[] paths, String[] names)
        {
            cloudStatus = CloudConvertController.CloudState.UNKNOWN;
            this.tracks = tracks;
            this.paths = paths;
            this.names = names;
        }

        /**
         * paths must not be null, because the loop iterates over it directly.
         */
        public JSONArray toJsonPaths()
        {
            JSONArray array = new JSONArray();
            for (String path : paths) {
                array.put(path);
            }
            return array;
        }

        /**
         * Returns getKind() of the first track, or -1 when the list is null or empty.
         */
        public long getFirstTrackId()
        {
            if (tracks != null && tracks.size() > 0) {
                for (Project track: tracks) {
                    return track.getKind();
                }
            }
            return -1;
        }

        public void setTimestamp(long ts)
        {
            this.timestamp = ts;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }
    }

}
