/*
 * Imports a finished recording file into a project's mix. importWaveFileAsync runs importWaveFile
 * on TaskExecutor. That method measures the file, places it in an overlapping or new take group,
 * inserts the take, reloads the project's groups and takes, and recomputes the project's overall
 * range. findOrCreateSegment and mergeOverlapping keep groups apart by stretching one group and
 * then folding in or trimming the groups after it in storage. Results reach the screen through the
 * progress, saved-take and takes-changed LiveData, while the recording, importing, monitoring,
 * stop and processing state is held here for the screen to read.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.TakeAreaUtils;
import jp.co.draratro.mc.musicpro.util.DataUtil;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.RecordingNameUtil;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class RecordViewModel extends BaseViewModel<DataModels> {

    private static final String TAG = "r";

    private MutableLiveData<Boolean> recordingFlag = new MutableLiveData<>();

    /**
     * Receives the imported take's end position (start plus duration), not a percentage.
     */
    private MutableLiveData<Integer> progress = new MutableLiveData<>();

    private MutableLiveData<Take> savedTrack = new MutableLiveData<>();

    private MutableLiveData<Boolean> importingFlag = new MutableLiveData<>();

    /** Set when a recorded take is saved into the project. */
    private MutableLiveData<Boolean> takesChanged = new MutableLiveData<>();

    /** Whether the microphone is being monitored, and whether the user stopped the last take. */
    private boolean monitoring;
    private boolean stopRequested;

    /**
     * A plain field rather than LiveData, so nothing observes changes made through setProcessing.
     */
    private boolean processing;

    private static final int MIN_DURATION_MS = 200; // shorter files are not imported

    public RecordViewModel(@NonNull Application application) {
        super(application);
    }

    public RecordViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
    }

    public boolean getRecordingFlag() {
        return DataUtil.getBooleanOrDefault(recordingFlag, false);
    }

    public boolean getImportingFlag() {
        return DataUtil.getBooleanOrDefault(importingFlag, false);
    }

    public boolean getProcessing() {
        return processing;
    }

    public void setRecordingFlag(boolean flag) {
        // setValue applies the value at once but is allowed only on the main thread. Other
        // threads, such as importWaveFile's early return, use postValue, so getRecordingFlag may
        // still return the old value right after.
        if (Looper.getMainLooper().isCurrentThread()) {
            recordingFlag.setValue(flag);
        } else {
            recordingFlag.postValue(flag);
        }
    }

    public void setMetronomeDialogDoNotShow(Context context) {
        SettingsPreferences.getInstance(context).setMetronomeDialogDoNotShow();
    }

    public void setImportingFlag(boolean flag) {
        // Always posted, so getImportingFlag returns the old value until the main thread applies
        // the new one.
        importingFlag.postValue(flag);
    }

    public void setProcessing(boolean flag) {
        processing = flag;
    }

    private TakeGroup findOrCreateSegment(Project project, int start, int end) {
        List<TakeGroup> groups = project.getGroups();
        // Sorting by start lets this loop and mergeOverlapping assume that each later group starts
        // no earlier than the current one.
        groups.sort(Comparator.comparingInt(MediaItem::getStart));

        TakeGroup grp = null;
        for (int index = 0; index < groups.size(); index++) {
            TakeGroup item = groups.get(index);
            // An overlap test that treats getSortOrder as each group's end. A new 2500–4000 hits
            // 1000–3000 because 2500 < 3000 and 4000 > 1000, while 3000–4000, which only touches
            // it, does not.
            if (start < item.getSortOrder() && end > item.getStart()) {
                mergeOverlapping(groups, index, start, end);
                // mergeOverlapping stretched this same object, so the clone carries the widened
                // range. Only the first overlapping group is used.
                grp = item.clone();
                break;
            }
        }

        // With no overlap, a new group covering exactly start..end is inserted, read back by its
        // id and appended to the list.
        if (grp == null) {
            int id = repository.getMixModel()
                    .insertClip(
                            project.getKind(),
                            project.getId(),
                            start,
                            end
                    );
            grp = repository.getMixModel().getClip(id);
            groups.add(grp);
        }
        return grp.clone();
    }

    /**
     * Sets the project's start to the earliest group start and its length to the latest group end
     * minus that start, both in storage and on the object. Groups 1000–4000 and 5000–6000 give
     * start 1000 and length 5000, and with no groups both values are 0.
     */
    public void updateAlbumRange(Project project) {
        int start = 0;
        int length = 0;

        List<TakeGroup> groups = project.getGroups();
        int size = groups.size();

        if (size > 0) {
            start = groups.get(0).getStart();
            int end = groups.get(0).getSortOrder();
            for (int index = 1; index < groups.size(); index++) {
                TakeGroup item = groups.get(index);
                start = Math.min(start, item.getStart());
                end = Math.max(end, item.getSortOrder());
            }
            length = end - start;
        }

        repository.getMixModel().setTrackStartAndDuration(
                project.getId(), start, length
        );

        project.setStartPos(start);
        project.setOffset(length);
    }

    /**
     * Sorts by track index from highest to lowest. For indexes 3 and 5 it returns 5 - 3 = 2, which
     * places the take with index 5 first.
     */
    private static int compareByPosition(Take track1, Take track2) {
        return (track2.getTrackIndex() - track1.getTrackIndex());
    }

    private void importWaveFile(File file, int start, Project project, String name) {
        int duration = AudioFileUtils.getDurationMs(file);

        // Files under 200 ms are dropped. Only the recording flag is cleared; nothing is stored,
        // and no other LiveData is posted.
        if (duration < MIN_DURATION_MS) {
            setRecordingFlag(false);
            return;
        }

        int stop = start + duration;

        progress.postValue(stop);

        // Has to run before the insert, because the take is stored with this group's id.
        TakeGroup grp = findOrCreateSegment(project, start, stop);
        int gid = grp.getGroupId();
        // The new take's number is one above what maxTrackIndex returns for the existing takes and
        // the project's stored maximum. It is saved as the project's new maximum below.
        int level = RecordingNameUtil.maxTrackIndex(
                project.getTakes(),
                project.getMaxNumber()
        ) + 1; // 트랙번호
        project.setDifficulty(level);
        int id = repository.getMixModel()
                .insertTake(duration, project.getKind(),
                        name, // 트랙명
                        start,
                        project.getId(),
                        file.getName(),
                        gid,
                        level // 레벨
                );

        // Stores the take's start..stop span against the new take id and the group id.
        repository.getMixModel().insertMergeRegion(id, gid, start, stop);
        repository.getMixModel()
                .setMaxNumber(project.getId(), level);
        TakeAreaUtils.applyEffectAreas(AppUtils.getAppContext(), grp, -1);
        Take track = repository.getMixModel().getTakeById(id);
        CopyOnWriteArrayList<Take> tracks = new CopyOnWriteArrayList<>();
        // Groups are reloaded from storage because mergeOverlapping deleted or trimmed later
        // groups only there, and the new take exists only there. The take list is then rebuilt
        // from every reloaded group's takes.
        project.setGroups(repository.
                getMixModel().getClips(project.getId()));
        // If the reloaded groups are null, the project gets an empty take list.
        if (project.getGroups() != null) {
            for (TakeGroup group : project.getGroups()) {
                tracks.addAll(group.getTakes());
            }
        }
        Collections.sort(tracks, RecordViewModel::compareByPosition);
        project.setTakes(tracks);

        // Runs after the reload, so the range reflects merged and trimmed groups.
        updateAlbumRange(project);
        // Posted only after storage and the project object are both updated.
        savedTrack.postValue(track);
        takesChanged.postValue(true);
    }

    /**
     * Stretches group i to cover start..end, then walks later groups while they begin before
     * its new end. For example, i at 1000–3000 with new 2500–4000 becomes 1000–4000. A 3500–3800
     * group is merged in and deleted, and a 3900–6000 group is trimmed to 4000–6000. Later groups
     * change only in storage.
     */
    private void mergeOverlapping(List<TakeGroup> groups, int i, int start, int end) {
        TakeGroup group = groups.get(i);
        group.setStartTime(Math.min(start, group.getStart()));
        group.setSortOrder(Math.max(end, group.getSortOrder()));
        repository.getMixModel().setClipRange(
                group.getGroupId(), group.getStart(), group.getSortOrder()
        );
        // Relies on the list being sorted by start: the walk stops at the first later group that
        // starts at or after the stretched end.
        for (int index = i + 1; index < groups.size(); index++) {
            TakeGroup item = groups.get(index);
            if (item.getStart() < group.getSortOrder()) {
                if (item.getSortOrder() <= group.getSortOrder()) {
                    // Points the swallowed group's id at the stretched group before the swallowed
                    // group is deleted.
                    repository.getMixModel()
                            .setTakeRegion(item.getGroupId(), group.getGroupId());
                    repository.getMixModel().deleteClip(item.getGroupId());

                } else {
                    // Moves the later group's start to the stretched end, so the two groups touch
                    // without overlapping.
                    repository.getMixModel().setClipRange(
                            item.getGroupId(), group.getSortOrder(), item.getSortOrder()
                    );
                }
            } else {
                break;
            }
        }
    }

    public void importWaveFileAsync(Project project, int offset, String name, File file) {
        // The project object passed in is changed on the executor thread, not on the caller's.
        TaskExecutor.getInstance().execute(() ->
                importWaveFile(file, offset, project, name));
    }

    public LiveData<Boolean> getRecordingLiveData() {
        return recordingFlag;
    }

    public LiveData<Take> getSavedTrackLiveData() {
        return savedTrack;
    }

    public LiveData<Integer> getProgressLiveData() {
        return progress;
    }

    /**
     * Returns the metronome dialog do-not-show setting that setMetronomeDialogDoNotShow sets.
     */
    public boolean isMetronomeDialogDoNotShow(Context context) {
        return SettingsPreferences.getInstance(context).isMetronomeDialogDoNotShow();
    }

    public int getAudioSource(Context context) {
        return SettingsPreferences.getInstance(context).getMicSettings();
    }

    public boolean isWiredMicDialogShown(Context context) {
        // Returns the mic-warning do-not-show setting.
        return SettingsPreferences.getInstance(context).isMicWarningDoNotShow();
    }

    public void flushSettings(Context context) {
        SettingsPreferences.getInstance(context).initFirstLaunch();
    }

    public LiveData<Boolean> getTakesChanged() {
        return takesChanged;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    public void setStopRequested(boolean byUser) {
        stopRequested = byUser;
    }

    public void recordUsage(String name) {
        // Counts usage through the Application context rather than a screen's context.
        ProjectStore.getInstance(getApplication()).incrementDailyCount(name);
    }

}
