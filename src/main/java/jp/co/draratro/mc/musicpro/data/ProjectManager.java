/*
 * Holds one current music project in memory and links the UI, the project database (ProjectStore),
 * a preference store (ContentPreferences) and the live monitoring effect controllers. setProjectId
 * or createProject chooses the project. loadProjectFields then caches its name, monitoring
 * settings, metronome settings and an extra JSON string in fields that the getters read without
 * touching the store. Most setters update the cached value or the audio controller at once and
 * persist on the TaskExecutor thread, while the JSON marker setters write synchronously.
 * copyProject duplicates a whole project: its row, its folder on external storage, metronome,
 * tracks with their clips, takes and merges, and a saved position, plus, when the project's index
 * is 1, its first video interval and subtitle clips.
 */
package jp.co.draratro.mc.musicpro.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.controller.monitor.MonitoringController;
import jp.co.draratro.mc.musicpro.controller.monitor.ReverbController;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.TrackType;
import jp.co.draratro.mc.musicpro.setting.Equalizer;
import jp.co.draratro.mc.musicpro.setting.OnOffOption2;
import jp.co.draratro.mc.musicpro.setting.OnOffSetting;
import jp.co.draratro.mc.musicpro.setting.ReverbType;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.RecordingNameUtil;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.model.IntervalType;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. Every instance field describes whichever project id was last assigned,
 * so all callers share one current project.
 */
public final class ProjectManager {
    /**
     * Keys inside the project's extra JSON string. The gap-hint, monitor-volume and
     * video-rec-method keys hold booleans, and the tutorial key holds an int.
     */
    public static final String GAP_HINT_FIELD = "expand_field_gap_hint";
    public static final String MONITOR_VOLUME_FIELD = "expand_field_monitor_volume";
    public static final String VIDEO_REC_METHOD_FIELD = "expand_field_video_rec_method";
    public static final String TUTORIAL_PROJECT_FIELD = "if_tutorial_project";
    public static final int NO_VALUE = 0;
    /**
     * Int key in the same JSON. When it is absent, getHighQualityType returns NOT_SET.
     */
    private static final String HIGH_QUALITY_TYPE_FIELD = "expand_field_high_quality_type";
    public static final int NOT_SET = -1;

    /**
     * The single instance keeps the context obtained in its constructor for as long as the process
     * lives.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ProjectManager instance;

    private final Context context;
    private final AudioManager audioManager;
    private final MonitoringController monitoringController;
    private final ReverbController reverbController;
    private final ProjectStore projectStore;

    /**
     * -1 means not known yet; getProjectId then loads it from preferences.
     */
    private long projectId = -1L;
    private String projectName;
    private boolean effectEnabled;
    private int monitorVolume;
    private int reverbLevel;
    private String equalizerSetting;
    private String reverbSetting;
    private int latestTrackIndex;
    /**
     * Null until loaded; getProjectSettings substitutes defaults so setters can always write into
     * it.
     */
    private TempoSettings projectSettings;
    private boolean hasAbortDialogShown;
    /**
     * Cached copy of the current project's extra JSON. The mark and has methods parse and rewrite
     * it, so it must belong to the current project.
     */
    private String extraJson;
    /**
     * Running byte total filled by getDirectorySize's recursion; it must be zeroed before each
     * measurement.
     */
    private long directorySizeAccumulator;
    private ProjectChangeListener changeListener;
    /**
     * Cached Scene, filled lazily by getCurrentProject or set directly by setCurrentProject.
     */
    private Scene currentProject;

    private static final int DEFAULT_MONITOR_VOLUME = 20;
    public static final int MAX_FILE_NUMBER = 9999;
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    public static final String PROJECT_ID_KEY = "project_id";
    public static final String HAS_SHOW_ABORT_DIALOG_KEY = "has_show_abort_dialog";
    /**
     * Used instead of DEFAULT_MONITOR_VOLUME when createProject runs outside exclusive mode.
     */
    private static final int REDUCED_MONITOR_VOLUME = 10;

    /**
     * Obtains the audio service, the shared controllers and the store once; every later call
     * reuses them.
     */
    private ProjectManager() {
        context = AppUtils.getAppContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        monitoringController = MonitoringController.getInstance(audioManager);
        reverbController = ReverbController.getInstance(audioManager);
        projectStore = ProjectStore.getInstance(context);
    }

    /**
     * Walks the tree depth first and adds each regular file's length to directorySizeAccumulator.
     * Recursive calls' return values are ignored because they add into the same field. A missing
     * path, or a listing that returns null, adds nothing.
     */
    private long getDirectorySize(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        getDirectorySize(files[i].getPath());
                    } else {
                        directorySizeAccumulator += files[i].length();
                    }
                }
            }
        }
        return directorySizeAccumulator;
    }

    /**
     * Tries baseName, then baseName(1), baseName(2) and so on until a candidate is absent. For
     * example, "Take" with existing ["Take", "Take(1)"] yields "Take(2)". A null or empty list
     * returns baseName unchanged.
     */
    public static String makeUniqueName(String baseName, List<String> existingNames) {
        if (existingNames == null) {
            return baseName;
        }
        int duplicateCounts = 0;
        String uniqueName = baseName;
        while (existingNames.contains(uniqueName)) {
            duplicateCounts++;
            uniqueName = baseName + "(" + duplicateCounts + ")";
        }
        return uniqueName;
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock ensures only one is created.
     */
    public static ProjectManager getInstance() {
        if (instance == null) {
            synchronized (ProjectManager.class) {
                if (instance == null) {
                    instance = new ProjectManager();
                }
            }
        }
        return instance;
    }

    /**
     * The context argument is ignored; the singleton keeps the context from its constructor.
     */
    public static ProjectManager getInstanceForContext(Context context) {
        return getInstance();
    }

    private void updateCurrentField(int offset) {
        updateProjectField(projectId, offset);
    }

    /**
     * Stores offset as the project's preferred track position. getVideoIntervalId, savePosition,
     * getSavedPosition and copyProjectAudioData read or write this same value.
     */
    public static void updateProjectField(long projectId, int offset) {
        ContentPreferences store = ContentPreferences.getInstance(AppUtils.getAppContext());
        store.setPreferredTrackPosition(projectId, offset);
    }

    /**
     * Records a copied file name on the row with the given id, choosing the store setter by track
     * type; any other type throws IllegalStateException.
     */
    private void applyTrackFile(TrackType trackType, String filePath, int id) {
        switch (trackType) {
            case TRACK_FILE:
                projectStore.setTrackFileName(filePath, id);
                break;
            case TRACK_FILE_REGION:
                projectStore.setClipFileName(filePath, id);
                break;
            case TRACK_FILE_TAKE:
                projectStore.setTakeFile(filePath, id);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + trackType);
        }
    }

    /**
     * Returns the preferred track position that updateProjectField stores for the project.
     */
    public static int getVideoIntervalId(long projectId) {
        ContentPreferences store = ContentPreferences.getInstance(AppUtils.getAppContext());
        return store.getPreferredTrackPosition(projectId);
    }

    /**
     * Orders timeline items by ascending id, using the difference of their ids.
     */
    private static int compareById(TimelineItem left, TimelineItem right) {
        return (int) (left.getId() - right.getId());
    }

    /**
     * Runs on the executor thread from setProjectId. For an unknown id it only logs, so the fields
     * keep the previous project's values.
     */
    private void loadProjectFields(long projectId) {
        if (!projectStore.hasProject(projectId)) {
            LogUtils.debug("Project is not exist");
            return;
        }
        this.projectName = projectStore.getProjectName(projectId);
        this.effectEnabled = projectStore.isMonitoringEnabled(projectId);
        this.monitorVolume = projectStore.getMonitoringVolume(projectId);
        this.equalizerSetting = projectStore.getMonitoringEqualizer(projectId);
        this.reverbSetting = projectStore.getMonitoringReverb(projectId);
        this.reverbLevel = projectStore.getMonitoringReverbVolume(projectId);
        this.projectSettings = projectStore.getMetronome(projectId);
        this.hasAbortDialogShown = projectStore.isMaxtrackDialogDonotShow(projectId);
        this.extraJson = projectStore.getProjectExtendField(projectId);
    }

    /**
     * The save helpers each write one value for projectId as it stands when they run on the
     * executor thread, not when they were queued.
     */
    private void saveOnOffSetting(OnOffSetting setting) {
        projectStore.setAccentState(projectId, setting.getDisplayText());
    }

    /**
     * Reads equalizerSetting at run time, so a later setter call made before this runs makes it
     * write the newer value.
     */
    private void saveEqualizer() {
        projectStore.setProjectMonitoringEqualizer(projectId, equalizerSetting);
    }

    private void saveTimeSignature(TimeSignature signature) {
        projectStore.setMetronomeBeat(projectId, signature.getDisplayText());
    }

    /**
     * The default flag is stored as 1 or 0.
     */
    private void saveBpm(double bpm, boolean isDefault) {
        projectStore.setMetronomeBpm(projectId, bpm, isDefault ? 1 : 0);
    }

    private void saveCountIn(int countIn) {
        projectStore.setMetronomeCountIn(projectId, countIn);
    }

    /**
     * Chooses a recursive directory copy or a single-file copy.
     */
    private void copyTrackPath(String srcPath, String desPath, boolean isDir) {
        if (isDir) {
            MusicLibraryUtil.copyDirectory(srcPath, desPath);
        } else {
            MusicLibraryUtil.copyFile(srcPath, desPath);
        }
    }

    private void saveOnOffOption(OnOffOption2 option) {
        projectStore.setMetronomeState(projectId, option.getDisplayText());
    }

    private void saveVolume(float volume) {
        projectStore.setMetronomeVolume(projectId, volume);
    }

    private void saveMonitorVolume(int volume) {
        projectStore.setProjectMonitoringVolume(projectId, volume);
    }

    private void saveReverbSetting() {
        projectStore.setProjectMonitoringReverb(projectId, reverbSetting);
    }

    /**
     * Does nothing unless isCopy is true. The node's class picks the title and track type: Project
     * maps to TRACK_FILE, TakeGroup to TRACK_FILE_REGION, and anything else is cast to Take for
     * TRACK_FILE_TAKE. An empty title means there is no file to copy.
     */
    private void copyTrackFile(LibraryNode trackInfo, int srcId, int fileId, boolean isCopy) {
        if (!isCopy) return;
        StringBuffer fileName = new StringBuffer();
        String filePath;
        TrackType fileType;
        if (trackInfo instanceof Project) {
            filePath = ((Project) trackInfo).getTitle();
            fileType = TrackType.TRACK_FILE;
        } else if (trackInfo instanceof TakeGroup) {
            filePath = ((TakeGroup) trackInfo).getTitle();
            fileType = TrackType.TRACK_FILE_REGION;
        } else {
            filePath = ((Take) trackInfo).getTitle();
            fileType = TrackType.TRACK_FILE_TAKE;
        }
        if (!TextUtils.isEmpty(filePath) && fileType != null) {
            renameTrackFile(filePath, fileName, fileType, fileId, srcId);
        }
    }

    private void saveReverbVolume(int volume) {
        projectStore.setMonitoringReverbVolume(projectId, volume);
    }

    /**
     * Copies the whole per-project external files directory, named after the source project id,
     * into the directory named after the new id.
     */
    private void copyProjectFolder(long fromProjectId, long toProjectId) {
        File from = new File(context.getExternalFilesDir(String.valueOf(fromProjectId)) + "");
        File to = new File(context.getExternalFilesDir(String.valueOf(toProjectId)) + "");
        copyTrackPath(from.getAbsolutePath(), to.getAbsolutePath(), true);
    }

    /**
     * Copies subtitle tracks in ascending id order so their new rows keep the source order.
     * Removing _id lets the store assign a fresh id, which each copied subtitle then references
     * through interval_id, together with the target project id.
     */
    private void copyVideoClips(long fromProjectId, long toProjectId) {
        List<TimelineItem> clipList = projectStore.getSubtitleIntervals(fromProjectId);
        clipList.sort(((o1, o2) -> compareById(o1, o2)));
        for (TimelineItem item : clipList) {
            SubtitleTrack clip = (SubtitleTrack) item;
            List<SubtitleInterval> subList = projectStore.getSubtitles(fromProjectId, clip.getId());
            ContentValues contentValues = clip.toContentValues();
            contentValues.put(PROJECT_ID_KEY, toProjectId);
            contentValues.remove("_id");
            long newIntervalId = projectStore.insertInterval(contentValues);
            for (SubtitleInterval sub : subList) {
                ContentValues val = sub.toContentValues();
                val.put(PROJECT_ID_KEY, toProjectId);
                val.put("interval_id", newIntervalId);
                projectStore.insertSubtitle(val);
            }
        }
    }

    /**
     * Copies the source file into the srcId folder under a fresh name built from the track type,
     * the source extension and srcId, then records that name on row fileId. Nothing happens when
     * the source file is missing.
     */
    private void renameTrackFile(String srcName, StringBuffer fileName, TrackType fileType, int fileId, int srcId) {
        File trackFile = MusicLibraryUtil.getTrackFile(srcName, srcId);
        if (trackFile != null && trackFile.exists()) {
            int suffix = -1;
            if (srcName.contains(".")) {
                // The extension keeps its dot; for example, "take.wav" gives ".wav".
                suffix = srcName.lastIndexOf(".");
                String ext = srcName.substring(suffix);
                fileName.append(RecordingNameUtil.createFileName(fileType, ext, srcId));
            }

            String filePath = trackFile.getAbsolutePath();
            String newFileName = fileName.toString();
            String desPath = MusicLibraryUtil.getTrackPath(newFileName, srcId);
            copyTrackPath(filePath, desPath, false);
            applyTrackFile(fileType, newFileName, fileId);
        }
    }

    /**
     * Re-inserts each effect of the source interval. Each effect's id is set to the id argument
     * (the target project id in copyVideoSource) and its created-at field to latestId, the new
     * interval's id. Missing effects only log.
     */
    private void copyVideoIntervals(long srcIntervalId, long id, long latestId) {

        List<ProjectInfo> effectData = projectStore.getEffectsByInterval(srcIntervalId);
        if (effectData == null || effectData.size() == 0) {
            LogUtils.info("copyVideoInterval: no effectsData data need copy");
            return;
        }
        for (int i = 0; i < effectData.size(); i++) {
            effectData.get(i).setId(id);
            effectData.get(i).setCreatedAt(latestId);
            projectStore.insertEffectInfo(effectData.get(i));
        }
    }

    private void copyVideoSource(long fromProjectId, long toProjectId) {
        // Only the first video interval and its effects are copied here
        List<TimelineItem> sourceData = projectStore.getVideoIntervals(fromProjectId);
        // The video file must exist; the early return also skips copying the interval rows.
        String srcPath = projectStore.getVideoPath(fromProjectId);
        File src = new File(srcPath);
        if (!src.exists() || srcPath.isEmpty()) {
            LogUtils.info("copyVideoInterval: no src video data need copy");
            return;
        }
        // The copied interval points at a file of the same name under the target project's track
        // path.
        String desPath = MusicLibraryUtil.getTrackPath(src.getName(), toProjectId);
        LogUtils.info("copyVideoInterval desPath: " + desPath + src.getName());
        if (sourceData.size() > 0) {
            if (sourceData.get(0).getType() == IntervalType.VIDEO) {
                // The new interval id is the highest existing id plus one; -1 from the store stops
                // the copy.
                int latestId = projectStore.getLastIntervalId();
                if (latestId == -1) {
                    return;
                }
                LogUtils.info("copyVideoInterval latestId: " + latestId);
                ContentValues oldVal = ((VideoInterval) sourceData.get(0)).toContentValues();
                // The source interval id is read before _id is overwritten, so that its effects
                // can still be found.
                long srcIntervalId = (long) oldVal.get("_id");
                LogUtils.info("copyVideoInterval srcIntervalId: " + srcIntervalId);
                oldVal.put(PROJECT_ID_KEY, toProjectId);
                oldVal.put("_id", ++latestId);
                oldVal.put("path", desPath);
                projectStore.insertInterval(oldVal);
                copyVideoIntervals(srcIntervalId, toProjectId, latestId);
            }
        }
    }

    /**
     * Removes the project row and its saved position. Only flag 1 also deletes its interval and
     * effect rows.
     */
    public void deleteProject(long projectId, int flag) {
        projectStore.deleteProject(projectId);
        ContentPreferences store = ContentPreferences.getInstance(context);
        store.removePreferredTrackPosition(projectId);
        if (flag == 1) {
            deleteProjectFiles(projectId);
        }
    }

    public void setChangeListener(ProjectChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Deletes the project's interval and effect rows; the project row itself stays.
     */
    public void deleteProjectFiles(long projectId) {
        projectStore.deleteIntervalsByProject(projectId);
        projectStore.deleteEffectsByProject(projectId);
    }

    /**
     * When monitoring effects are on, the preset is applied between disabling and re-enabling the
     * controller. EQUALIZER_OFF outside exclusive mode also releases the Oboe equalizer. The
     * setting is cached and persisted whether or not effects are on.
     */
    public void setEqualizerSetting(Equalizer eqType) {
        if (effectEnabled) {
            monitoringController.setEnabled(false);
            monitoringController.setEqPreset(eqType);
            monitoringController.setEnabled(true);
            if (eqType == Equalizer.EQUALIZER_OFF && AppUtils.isNotMusicProExclusive()) {
                OboeManager.getInstance().releaseEqualizer();
            }
        }
        equalizerSetting = String.valueOf(eqType);
        TaskExecutor.getInstance().execute(() -> {
            saveEqualizer();
        });
    }

    /**
     * Persists synchronously, unlike most setters here.
     */
    public void setEffectEnabled(boolean enabled) {
        this.effectEnabled = enabled;
        projectStore.setProjectMonitoringEnabled(projectId, enabled);
    }

    /**
     * Also persisted synchronously for the current project.
     */
    public void setAbortDialogShown(boolean hide) {
        this.hasAbortDialogShown = hide;
        projectStore.setMaxtrackDialogDonotShow(projectId, hide);
    }

    /**
     * Always appends a counter. It tries baseName(1) up to baseName(n), where n is the number of
     * projects, and returns the first name the store lacks. For example, with 3 projects and
     * "Song(1)" taken, it gives "Song(2)". If every candidate is taken it returns baseName(n). An
     * empty baseName, or a store with no projects, gives an empty string.
     */
    public synchronized String makeUniqueProjectName(String baseName) {
        StringBuffer uniqueName = new StringBuffer();
        if (TextUtils.isEmpty(baseName)) {
            return uniqueName.toString();
        }
        List<Scene> projects = projectStore.getAllProjects();
        if (projects != null && projects.size() > 0) {
            int maxCount = projects.size();
            for (int m = 1; m <= maxCount; m++) {
                uniqueName.setLength(0);
                String duplicateCounts = "(" + m + ")";
                uniqueName.append(baseName).append(duplicateCounts);
                if (!projectStore.hasProjectName(uniqueName.toString())) {
                    break;
                }
            }
        }
        return uniqueName.toString();
    }

    /**
     * Updates the cached metronome settings now and persists the captured value on the executor
     * thread; the other metronome setters below follow the same pattern.
     */
    public void setTimeSignature(TimeSignature signature) {
        getProjectSettings().setBeatTypeKey(signature.getDisplayText());
        TaskExecutor.getInstance().execute(() -> {
            saveTimeSignature(signature);
        });
    }

    /**
     * Collects the song titles of the project's tracks and defers to makeUniqueName.
     */
    public String makeUniqueNameInProject(String baseName, long projectId) {
        List<Project> trackList = projectStore.getTracksByProject(projectId);
        List<String> existingNames = new ArrayList<>();
        for (Project track : trackList) {
            existingNames.add(track.getSongTitle());
        }
        return makeUniqueName(baseName, existingNames);
    }

    public void setTempo(double bpm, boolean isDefault) {
        getProjectSettings().setBpm(bpm);
        TaskExecutor.getInstance().execute(() -> {
            saveBpm(bpm, isDefault);
        });
    }

    /**
     * Finds the sibling tracks using the track's kind value as the project id, then suffixes the
     * title if it clashes.
     */
    public String makeUniqueTrackName(Project trackInfo) {
        List<Project> sourceTracks = projectStore.getTracksByProject(trackInfo.getKind());
        List<String> existingNames = new ArrayList<>();
        for (Project track : sourceTracks) {
            existingNames.add(track.getSongTitle());
        }
        return makeUniqueName(trackInfo.getSongTitle(), existingNames);
    }

    public void setBeatsPerMeasure(int countIn) {
        getProjectSettings().setBeatsPerMeasure(countIn);
        TaskExecutor.getInstance().execute(() -> {
            saveCountIn(countIn);
        });
    }

    /**
     * Loads once from the store for getProjectId and keeps it until setCurrentProject replaces it.
     */
    public Scene getCurrentProject() {
        if (currentProject == null) {
            currentProject = ProjectStore.getInstance(context).getProject(getProjectId());
            LogUtils.error("ProjectManager re load mCurrentProject");
        }
        return currentProject;
    }

    public void setOnOffOption(OnOffOption2 isOn) {
        getProjectSettings().setTitle(isOn.getDisplayText());
        TaskExecutor.getInstance().execute(() -> {
            saveOnOffOption(isOn);
        });
    }

    /**
     * The projectId argument is ignored; the result is the cached setting of the current project.
     */
    public String getEqualizerSetting(long projectId) {
        return equalizerSetting;
    }

    public void setVolume(float volume) {
        getProjectSettings().setVolume(volume);
        TaskExecutor.getInstance().execute(() -> {
            saveVolume(volume);
        });
    }

    /**
     * Returns NOT_SET when the JSON is empty or unparsable, or lacks the key.
     */
    public int getHighQualityType() {
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject extraObj = new JSONObject(extraJson);
                return extraObj.getInt(HIGH_QUALITY_TYPE_FIELD);
            } catch (JSONException e) {
                LogUtils.error(e.getMessage());
            }
        }
        return NOT_SET;
    }

    /**
     * Applies the volume to the live controller before caching and persisting it.
     */
    public void setMonitorVolume(int volume) {
        monitoringController.setVolume(volume);
        this.monitorVolume = volume;
        TaskExecutor.getInstance().execute(() -> {
            saveMonitorVolume(volume);
        });
    }

    public void setLatestTrackIndex(int trackIndex) {
        latestTrackIndex = trackIndex;
    }

    /**
     * Writes the preference that getNextFileNumber reads.
     */
    public void setMonitorVolumeStored(int volume) {
        ContentPreferences saveData = ContentPreferences.getInstance(context);
        saveData.setPreferredProjectNum(volume);
    }

    /**
     * The id argument is ignored; the cached flag of the current project is returned.
     */
    public boolean isEffectEnabled(long id) {
        return effectEnabled;
    }

    /**
     * With effects on, the controller is disabled first. Any type but REVERB_OFF is then set and
     * re-enabled, while REVERB_OFF leaves it disabled and, outside exclusive mode, releases the
     * Oboe reverb. The string is cached and persisted in every case.
     */
    public void setReverbType(ReverbType reverbType) {
        if (effectEnabled) {
            reverbController.setEnabled(false);
            if (reverbType != ReverbType.REVERB_OFF) {
                reverbController.setPreset(reverbType);
                reverbController.setEnabled(true);
            } else if (!AppUtils.isMusicProExclusive()) {
                OboeManager.getInstance().releaseReverb();
            }
        }
        reverbSetting = String.valueOf(reverbType);
        TaskExecutor.getInstance().execute(() -> {
            saveReverbSetting();
        });
    }

    public boolean isAbortDialogShown() {
        return hasAbortDialogShown;
    }

    public void setReverbLevel(int level) {
        reverbController.setVolume(level);
        this.reverbLevel = level;
        TaskExecutor.getInstance().execute(() -> {
            saveReverbVolume(level);
        });
    }

    /**
     * Creates defaults when nothing has loaded yet, so callers never receive null.
     */
    public TempoSettings getProjectSettings() {
        if (projectSettings == null) {
            projectSettings = TempoSettings.createDefault();
        }
        return projectSettings;
    }

    public int getMonitorVolume() {
        return monitorVolume;
    }

    public int getLatestTrackIndex() {
        return latestTrackIndex;
    }

    /**
     * Sets the key in the cached JSON while keeping the other keys, then writes the whole string
     * synchronously. An unparsable cached string is logged and nothing is written.
     * markMonitorVolume, markVideoRecMethod and setHighQualityType work the same way.
     */
    public void markGapHint() {
        try {
            JSONObject extraObj;
            if (!TextUtils.isEmpty(extraJson)) {
                extraObj = new JSONObject(extraJson);
            } else {
                extraObj = new JSONObject();
            }
            extraObj.put(GAP_HINT_FIELD, true);
            extraJson = extraObj.toString();
            projectStore.setProjectExtendField(projectId, extraJson);
        } catch (JSONException e) {
            LogUtils.error(e.getMessage());
        }
    }

    /**
     * fileType 1 uses the video prefix with the recording counter; any other value uses the track
     * prefix with the file counter. Both counters come back as the stored value plus one, so a
     * stored 4 gives a suffix of 5. Neither counter is saved here.
     */
    public String buildTrackName(int fileType) {
        String trackName;
        if (fileType == 1) {
            trackName = AppUtils.getFormattedString(R.string.video_track_name_prefix) + getRecordingFileCount(true);
        } else {
            trackName = AppUtils.getFormattedString(R.string.track_name_prefix) + getNextFileNumber(true);
        }

        return trackName;
    }

    public void markMonitorVolume() {
        try {
            JSONObject extraObj;
            if (!TextUtils.isEmpty(extraJson)) {
                extraObj = new JSONObject(extraJson);
            } else {
                extraObj = new JSONObject();
            }
            extraObj.put(MONITOR_VOLUME_FIELD, true);
            extraJson = extraObj.toString();
            projectStore.setProjectExtendField(projectId, extraJson);
        } catch (JSONException e) {
            LogUtils.error(e.getMessage());
        }
    }

    /**
     * With reset true, the stored number plus one is returned; a result above MAX_FILE_NUMBER
     * wraps to 1, so a stored 9999 gives 1. The stored value is not changed.
     */
    public int getNextFileNumber(boolean reset) {
        ContentPreferences saveData = ContentPreferences.getInstance(context);
        int num = saveData.getPreferredProjectNum();
        num = reset ? num + 1 : num;
        return num > MAX_FILE_NUMBER ? 1 : num;
    }

    public void markVideoRecMethod() {
        try {
            JSONObject extraObj;
            if (!TextUtils.isEmpty(extraJson)) {
                extraObj = new JSONObject(extraJson);
            } else {
                extraObj = new JSONObject();
            }
            extraObj.put(VIDEO_REC_METHOD_FIELD, true);
            extraJson = extraObj.toString();
            projectStore.setProjectExtendField(projectId, extraJson);
        } catch (JSONException e) {
            LogUtils.error(e.getMessage());
        }
    }

    /**
     * A negative id triggers a reload from preferences, which only sets the id and does not load
     * the project's fields.
     */
    public long getProjectId() {
        if (projectId < 0) {
            loadProjectId();
            LogUtils.debug("ProjectManager re get mProjectId from loadProjectId:" + projectId);
        }
        LogUtils.debug("ProjectManager get mProjectId " + projectId);
        return projectId;
    }

    /**
     * Writes the preference that getRecordingFileCount reads.
     */
    public void setRecordingQuality(int quality) {
        ContentPreferences saveData = ContentPreferences.getInstance(context);
        saveData.setPreferredVideoNum(quality);
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * The projectId argument is ignored; the cached setting is returned.
     */
    public String getReverbSetting(long projectId) {
        return reverbSetting;
    }

    public int getReverbLevel() {
        return reverbLevel;
    }

    /**
     * Reads the preferred track position of the current project.
     */
    public int getVideoIntervalCount() {
        return getVideoIntervalId(projectId);
    }

    /**
     * Follows the same rules as getNextFileNumber, applied to the video counter.
     */
    public int getRecordingFileCount(boolean reset) {
        ContentPreferences saveData = ContentPreferences.getInstance(context);
        int num = saveData.getPreferredVideoNum();
        num = reset ? num + 1 : num;
        return num > MAX_FILE_NUMBER ? 1 : num;
    }

    /**
     * Returns false for an empty or unparsable cache or a missing key; the two has methods below
     * behave the same.
     */
    public boolean hasGapHint() {
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject extraObj = new JSONObject(extraJson);
                return extraObj.getBoolean(GAP_HINT_FIELD);
            } catch (JSONException e) {
                LogUtils.error(e.getMessage());
            }
        }
        return false;
    }

    public boolean hasMonitorVolumeFlag() {
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject extraObj = new JSONObject(extraJson);
                return extraObj.getBoolean(MONITOR_VOLUME_FIELD);
            } catch (JSONException e) {
                LogUtils.error(e.getMessage());
            }
        }
        return false;
    }

    public boolean hasVideoRecMethodFlag() {
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject extraObj = new JSONObject(extraJson);
                return extraObj.getBoolean(VIDEO_REC_METHOD_FIELD);
            } catch (JSONException e) {
                LogUtils.error(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Reads the store rather than the cache, so it works for any project id. markTutorialProject
     * writes FLAG_OFF, and that value is what counts as a tutorial here; a missing key gives
     * false.
     */
    public boolean isTutorialProject(long projectId) {
        String extraJson = projectStore.getProjectExtendField(projectId);
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject extraObj = new JSONObject(extraJson);
                return extraObj.getInt(TUTORIAL_PROJECT_FIELD) == FLAG_OFF ? true : false;
            } catch (JSONException e) {
                LogUtils.error(e.getMessage());
            }
        }
        return false;
    }

    public boolean hasProjects() {
        return projectStore.hasAnyProject();
    }

    /**
     * Returns null when the store is absent, the source is missing or storage is short. Otherwise
     * it inserts the copied row, duplicates folder, metronome, tracks and saved position, and adds
     * the video parts when the index is 1.
     */
    public synchronized Scene copyProject(long sourceId, String projectName) {
        if (projectStore == null) {
            return null;
        }
        Scene projectInfo = projectStore.getProject(sourceId);
        if (projectInfo != null) {
            projectInfo.setTitle(projectName);
            // Free internal storage is checked against the source folder size in whole megabytes
            // before anything is inserted.
            if (!MusicLibraryUtil.checkInternalStorage(getProjectSizeMb(sourceId))) {
                return null;
            }
            long newProjectId = projectStore.insertProject(projectInfo);
            // The copy becomes the current project by direct assignment; setProjectId's field
            // loading and preference update do not run.
            projectId = newProjectId;
            copyProjectFolder(sourceId, newProjectId);
            TempoSettings metronome = projectStore.getMetronome(sourceId);
            // The metronome is copied only when its id equals the source project id, and it is
            // re-keyed to the new project.
            if (metronome != null && metronome.getId() == sourceId) {
                metronome.setId((int) newProjectId);
                projectStore.insertMetronome(metronome);
            }

            List<Project> tracks = projectStore.getTracksByProject(sourceId);
            if (tracks != null && tracks.size() > 0) {
                for (Project track : tracks) {
                    int trackId = (int) newProjectId;
                    track.setProjectId(trackId);
                    // isCopied is false, so copyTrackFile returns at once and only the database
                    // rows are duplicated.
                    updateTrack(track, trackId, false, null);
                }
            }

            copyProjectAudioData(sourceId, newProjectId);
            if (projectInfo.getIndex() == 1) {
                copyVideoSource(sourceId, newProjectId);
                copyVideoClips(sourceId, newProjectId);
            }
            // Reads the row back, so the caller sees its stored form.
            return projectStore.getProject(newProjectId);
        }
        return null;
    }

    /**
     * Copies the takes of region fileId to a new region. Walking from last to first, each take is
     * given trackId, kind taskId and bar, then inserted as a new row, and its merges are
     * re-inserted under the new take id with layer bar. Merges of the region whose take id is -1
     * are then added as region-level merges for bar. When updateTrack calls this, bar carries the
     * new clip id.
     */
    public void updateFileFields(int fileId, int bar, int trackId, int taskId, boolean copied) {
        List<Take> takeList = projectStore.getTakesByRegion(fileId);
        if (takeList.size() > 0) {
            for (int m = takeList.size() - 1; m >= 0; m--) {
                takeList.get(m).setTrackIndex(trackId);
                takeList.get(m).setKind(taskId);
                takeList.get(m).setBar(bar);
                long takeId = projectStore.insertTakeRecord(takeList.get(m));
                // A zero id is treated as a failed insert, so its file and merges are skipped.
                if (takeId != 0) {
                    LibraryNode trackInfo = takeList.get(m);
                    int srcId = (int) takeId;
                    // Argument order passes taskId as the source folder id and the new take id as
                    // the row to rename.
                    copyTrackFile(trackInfo, taskId, srcId, copied);
                    List<Segment> mergeList = projectStore.getMergesByTake(takeList.get(m).getTakeId());
                    if (mergeList.size() > 0) {
                        for (Segment merge : mergeList) {
                            merge.setTakeId(srcId);
                            merge.setLayer(bar);
                            projectStore.insertMerge(merge);
                        }
                    }
                }
            }
        }
        List<Segment> regions = projectStore.getMergesByRegion(fileId);
        for (Segment region : regions) {
            if (region.getTakeId() == -1) {
                projectStore.insertMergeRegion(-1, bar, region.getStartTime(), region.getEndTime());
            }
        }
    }

    /**
     * Inserts project as a new track after making its title unique, then copies each clip of its
     * old track id to the new track, along with that clip's takes and merges. Nothing further
     * happens when the insert returns 0. The listener fires before the callback, which receives
     * the new id and the final title.
     */
    public void updateTrack(Project project, int srcId, boolean isCopied, TrackNameCallback callback) {
        if (project == null) {
            return;
        }
        project.setSongTitle(makeUniqueTrackName(project));
        long trackId = projectStore.insertTrackData(project);
        if (trackId != 0) {
            int id = (int) trackId;
            copyTrackFile(project, srcId, id, isCopied);
            List<TakeGroup> regionList = projectStore.getClipsByTrack(project.getTrackId());
            if (regionList.size() > 0) {
                for (TakeGroup region : regionList) {
                    region.setProjectId(srcId);
                    region.setTrackId(id);
                    int fileId = projectStore.insertClipData(region);
                    if (fileId != 0) {
                        // Passes the source region's group id so its takes are found, and the new
                        // clip id as bar.
                        updateFileFields(region.getGroupId(), fileId, id, srcId, isCopied);
                    }
                }
            }
            if (changeListener != null) {
                changeListener.onProjectChanged();
            }
            if (callback != null) {
                callback.onTrackNamed(id, project.getSongTitle());
            }
        }
    }

    /**
     * Always creates a new project row from these values and returns it as read back from the
     * store.
     */
    public Scene findProject(String projectName, int shutdownCause) {
        long newProjectId = createProject(projectName, shutdownCause);
        return projectStore.getProject(newProjectId);
    }

    /**
     * Overwrites projectId with the stored current id without loading the project's fields.
     */
    public long loadProjectId() {
        ContentPreferences saveData = ContentPreferences.getInstance(context);
        projectId = saveData.getCurrentProjectId();
        return projectId;
    }

    /**
     * Fields load on the executor thread, so getters may return the previous project's values
     * until that work ends. The id is also saved as the current project in preferences, and
     * latestTrackIndex resets to -1.
     */
    public void setProjectId(long id) {
        this.projectId = id;
        CommandManager.setSessionId(id);
        TaskExecutor.getInstance().execute(() -> {
            loadProjectFields(id);
        });
        clearProjectIntervals();
        latestTrackIndex = -1;
    }

    /**
     * Zeroes the accumulator, then divides the byte total with integer division, so 3,145,727
     * bytes gives 2 MB.
     */
    public long getProjectSizeMb(long projectId) {
        directorySizeAccumulator = 0;
        File audioFile = new File(context.getExternalFilesDir(String.valueOf(projectId)) + "");
        return getDirectorySize(audioFile.getAbsolutePath()) / (1024 * 1024);
    }

    public void setHighQualityType(int type) {
        try {
            JSONObject extraObj;
            if (!TextUtils.isEmpty(extraJson)) {
                extraObj = new JSONObject(extraJson);
            } else {
                extraObj = new JSONObject();
            }
            extraObj.put(HIGH_QUALITY_TYPE_FIELD, type);
            extraJson = extraObj.toString();
            projectStore.setProjectExtendField(projectId, extraJson);
        } catch (JSONException e) {
            LogUtils.error(e.getMessage());
        }
    }

    /**
     * Copies only the saved track position preference from one project to the other.
     */
    public void copyProjectAudioData(long fromProjectId, long toProjectId) {
        ContentPreferences preferences = ContentPreferences.getInstance(context);
        int currentIndex = preferences.getPreferredTrackPosition(fromProjectId);
        preferences.setPreferredTrackPosition(toProjectId, currentIndex);
    }

    /**
     * Saves projectId as the current project id in preferences; loadProjectId reads it back.
     */
    public void clearProjectIntervals() {
        ContentPreferences currentData = ContentPreferences.getInstance(context);
        currentData.setCurrentProjectId(projectId);
    }

    /**
     * Same as updateProjectField, applied to the current project.
     */
    public void setCurrentFieldValue(int offset) {
        updateCurrentField(offset);
    }

    /**
     * Sets a global preference flag, then marks the project whose id is createdAt.
     */
    public void markTutorialCreated(int createdAt) {
        PreferenceStore.putString("TutorialProjectCreated", "created");
        markTutorialProject(createdAt);
    }

    /**
     * Works on the stored JSON for the given id rather than the cached extraJson, so the cache of
     * the current project is left unchanged.
     */
    public void markTutorialProject(long createdAt) {
        try {
            String projectExtras = projectStore.getProjectExtendField(createdAt);
            JSONObject projectExtanded;
            if (!TextUtils.isEmpty(projectExtras)) {
                projectExtanded = new JSONObject(projectExtras);
            } else {
                projectExtanded = new JSONObject();
            }
            projectExtanded.put(TUTORIAL_PROJECT_FIELD, FLAG_OFF);
            String newJson = projectExtanded.toString();
            projectStore.setProjectExtendField(createdAt, newJson);
        } catch (JSONException e) {
            LogUtils.error(e.getMessage());
        }
    }

    public void setOnOffSetting(OnOffSetting setting) {
        getProjectSettings().setLabel(setting.getDisplayText());
        TaskExecutor.getInstance().execute(() -> {
            saveOnOffSetting(setting);
        });
    }

    /**
     * Notified by updateTrack after each track is inserted.
     */
    public interface ProjectChangeListener {
        void onProjectChanged();
    }

    /**
     * Creates the row with mode-dependent defaults: outside exclusive mode the reserve value is 31
     * and the monitor volume REDUCED_MONITOR_VOLUME, otherwise -400 and DEFAULT_MONITOR_VOLUME.
     * The new id becomes projectId directly, without setProjectId's loading, and a default
     * metronome row is added for it.
     */
    public long createProject(String name, int flags) {
        int defaultVolume;
        String eqSetting = String.valueOf(Equalizer.getDefaultValue());
        String reverbSetting = String.valueOf(ReverbType.getDefaultValue());
        int defaultReserve;
        if (AppUtils.isNotMusicProExclusive()) {
            defaultReserve = 31;
            defaultVolume = REDUCED_MONITOR_VOLUME;
        } else {
            defaultReserve = -400;
            defaultVolume = DEFAULT_MONITOR_VOLUME;
        }
        LogUtils.debugWithTag("Monitor", " defaultMonitorVolume:" + defaultVolume);
        long newId = ProjectStore.getInstance(context).insertProjectRow(name, flags, false, defaultVolume, eqSetting, reverbSetting, defaultReserve, false);
        projectId = newId;
        projectStore.insertDefaultMetronome(newId);
        return projectId;
    }

    /**
     * Keeps the current project's playback position, so that a later visit starts there.
     */
    public void savePosition(int position) {
        ContentPreferences.getInstance(context).setPreferredTrackPosition(projectId, position);
    }

    public int getSavedPosition() {
        return ContentPreferences.getInstance(context).getPreferredTrackPosition(projectId);
    }

    /**
     * True when the current project has been saved (its flag is 1).
     */
    public boolean isSaved() {
        // A missing row counts as not saved.
        Scene project = projectStore.getProject(projectId);
        return project != null && project.isEnabled();
    }

    /**
     * Truncates toward zero, so 120.7 becomes 120.
     */
    public int getBpm() {
        return (int) getProjectSettings().getBpm();
    }

    public void setCurrentProject(Scene projectInfo) {
        currentProject = projectInfo;
    }

    /**
     * updateTrack calls this with the new track id and its unique title.
     */
    public interface TrackNameCallback {
        void onTrackNamed(int trackId, String name);
    }

}
