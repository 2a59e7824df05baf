/*
 * AndroidViewModel base that holds a repository and turns a media Intent into a new project lane.
 * importFromIntent turns away media that is zero-length, MPEG-H, too long or unreadable. For other
 * media it cleans up the title, takes a persistable read grant on the URI and hands the import to
 * MusicLibraryUtil. The import callback, importAudioUri, writes the track, clip, take and
 * merge-region rows through the repository cast to DataModels. Daily usage counts go through the
 * same cast on TaskExecutor.
 */
package jp.co.draratro.mc.musicpro.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.library.MediaLibrary;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.ImportUtil;
import jp.co.draratro.mc.musicpro.util.SpecialCharFilter;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.WaveformLoader;

/**
 * Base ViewModel with shared media import helpers.
 *
 * @param <M> the type of data source/repository this ViewModel manages
 */
public abstract class BaseViewModel<M extends BaseDataSource> extends AndroidViewModel implements ActionCallback {

    /**
     * Repository for model.
     */
    protected M repository;

    /**
     * Construct and initialize View Model.
     * @param app Application
     * @param repo Repository
     */
    public BaseViewModel(@NonNull Application app, M repo) {
        super(app);
        repository = repo;
    }

    /**
     * Leaves repository null; the methods that cast repository to DataModels need the other
     * constructor.
     */
    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public void run(){
    }

    /**
     * Hook for handling a received intent; does nothing by default.
     * @param intent intent received
     */
    public void onIntentReceived(Intent intent){

    }
    @SuppressLint("WrongConstant")
    protected Project importFromIntent(Intent intent){
        Uri mediaUri = intent.getData();
        // The duration in milliseconds picks the path: 0 or MPEG-H audio cancels the import, and
        // anything above TEN_MINUTES_MILLIS shows the limit notice.
        int timeWindows = AudioFileUtils.getUriDurationMs(mediaUri);
        ImportUtil importer;
        if (timeWindows == 0 ||
                AudioFileUtils.isMpeghAudio(mediaUri)){
            // A new ImportUtil with a null second argument is created only to call cancelImport;
            // null tells the caller nothing was imported.
            importer = new ImportUtil(AppUtils.getAppContext(), null);
            importer.cancelImport();
            return null;
        } else if (timeWindows > CommonDialogs.TEN_MINUTES_MILLIS) {
            // The notice is posted through AppUtils.post rather than shown inline, and null is
            // returned at once.
            AppUtils.post(BaseViewModel::dismissDialogs);
            return null;
        }
        Context context = AppUtils.getAppContext();
        MediaMetadataCompat metadata = MediaLibrary.getMetadata(context, mediaUri);
        if (metadata == null) {
            CommonDialogs.showMediaUnreadableNotice();
            return null;
        }
        String displayTitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        // Holds the current project id from ProjectManager, used as the project for every file and
        // row written below.
        long endPos = ProjectManager.getInstance().getProjectId();
        // When present, DISPLAY_TITLE overrides TITLE as the track name.
        String absolutePath = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
        if (absolutePath != null) {
            displayTitle = absolutePath;
        }
        if (SpecialCharFilter.containsSpecialChar(displayTitle))
        {
            displayTitle = SpecialCharFilter.replaceSpecialChars(displayTitle);
        }
        for (String extension : WaveformLoader.SUPPORTED_EXTENSIONS) {
            if (displayTitle != null && displayTitle.endsWith(extension)) {
                // Only a dotted suffix is removed. For an extension "mp3", "song.mp3" becomes
                // "song", while "demomp3" also matches endsWith but stays unchanged; either way,
                // the loop stops at the first matching extension.
                displayTitle = displayTitle.endsWith("." + extension)
                        ? displayTitle.substring(0, displayTitle.length() - extension.length() - 1) : displayTitle;
                break;
            }
        }
        String baseName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);

        // Keeps only the FLAG_GRANT_READ_URI_PERMISSION bit of the intent's flags, so the
        // persisted grant covers reading only.
        int takeFlag = intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        AppUtils.getActivity().getContentResolver().takePersistableUriPermission(mediaUri, takeFlag);

        // The import callback stores the new Project here; the method returns whatever is held
        // when importUri returns, or null if nothing was stored.
        AtomicReference<Project> result = new AtomicReference<>();
        // An effectively final copy of the cleaned title so the lambda can capture it.
        String finalTrackName = displayTitle;
        MusicLibraryUtil.importUri(AppUtils.getActivity(), mediaUri,
                (int) endPos, true, (uri, cachedFileName) -> {
                    importAudioUri(endPos, finalTrackName, timeWindows, baseName, result, uri, cachedFileName);
                });
        return result.get();
    }

    private void importAudioUri(long endPos, String finalTrackName, int timeWindows, String baseName, AtomicReference result, Uri uri, String cachedFileName) {
        // Does nothing without a cached file name or a current activity, which leaves result
        // unset.
        if (!TextUtils.isEmpty(cachedFileName) && AppUtils.getActivity() != null) {
            File file = MusicLibraryUtil.getTrackFile(cachedFileName, endPos);
            // The title is kept as is when getType() is 1; otherwise it is made unique within
            // the project.
            String trackName = ProjectManager.getInstance().getCurrentProject().getType() == 1 ?
                    finalTrackName : ProjectManager.getInstance().makeUniqueNameInProject(finalTrackName, endPos);
            String fileName = trackName + ".wav";
            // Rows go in dependency order: the clip needs trackId, the take needs trackId and
            // clipId, and the merge region needs takeId and clipId.
            int trackId = ((DataModels)repository).getMixModel().insertImportedTrack(timeWindows, endPos, fileName, trackName, baseName);
            // Volume normalization of the cached file runs asynchronously and does not hold up the
            // row inserts.
            WaveformLoader.normalizeVolumeAsync(file, trackId, null);
            int clipId = ((DataModels)repository).getMixModel().insertClip(endPos, trackId, 0, timeWindows);
            int takeId = ((DataModels)repository).getMixModel().insertTake(timeWindows, endPos, file.getName(), 0, trackId, file.getName(), clipId, 1);
            ((DataModels)repository).getMixModel().insertMergeRegion(takeId, clipId, 0L, timeWindows);
            // Only a track id other than -1 produces a lane, which gets track mode 1 and is stored
            // in result.
            if (trackId != -1) {
                Project item = ((DataModels)repository).getStatusLiveData().newLane(trackId);
                item.setTrackMode(1);
                result.set(item);
            }
        }
    }

    /**
     * Shows the notice for media that exceeds the import duration limit.
     */
    private static void dismissDialogs() {
        CommonDialogs.showDurationLimitNotice();
    }

    /**
     * Requires repository to be a DataModels instance.
     */
    private void incrementDailyCount(String columnName) {
        ((DataModels)repository).getSettingsModel().incrementDailyCount(columnName);
    }

    /**
     * Counts the event in today's usage row in background; columnName is its column.
     */
    public void incrementDailyCountInBackground(String columnName){
        // The count is handed to TaskExecutor; this method returns without waiting.
        TaskExecutor.getInstance().execute(() -> {
            incrementDailyCount(columnName);
        });
    }
}
