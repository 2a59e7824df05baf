/*
 * Backs the video editor screen by holding the loaded project, the preview's playback controller
 * and the subtitle and exposure edits, and by publishing results through LiveData.
 * openProjectAsync loads the scene on a worker thread and builds the audio play item.
 * prepareExportInput builds timeline contents and hands them to padTracks, which ends in
 * setProject; setProject feeds the PlaybackController and posts the project. Subtitle gestures
 * arrive as surface pixels and are scaled into subtitle-bound space before they hit the
 * CaptionEditor selection. The playback field must be assigned, bindPreview called and the project
 * loaded before most methods run, because they use these fields without null checks.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import video.display.AspectRatio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.util.SizeF;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.video.SwapVideoCommand;
import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectInfo;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.data.play.VideoPlayItem;
import jp.co.draratro.mc.musicpro.databinding.EditControlsBinding;
import jp.co.draratro.mc.musicpro.shoots.CameraRecorder;
import jp.co.draratro.mc.musicpro.ui.VideoActivity;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TimingState;
import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;
import jp.co.draratro.mc.musicpro.video.effect.EffectStrength;
import jp.co.draratro.mc.musicpro.video.effect.EffectUris;
import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.export.ExportCallback;
import jp.co.draratro.mc.musicpro.video.export.ExportSize;
import jp.co.draratro.mc.musicpro.video.export.VideoExporter;
import jp.co.draratro.mc.musicpro.video.input.ContentsCreationTask;
import jp.co.draratro.mc.musicpro.video.model.IntervalType;
import jp.co.draratro.mc.musicpro.video.model.Metadata;
import jp.co.draratro.mc.musicpro.video.model.ProjectIntervalBase;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.model.VideoProject;
import jp.co.draratro.mc.musicpro.video.player.PlaybackController;
import jp.co.draratro.mc.musicpro.video.player.inputsource.EffectSetting;
import jp.co.draratro.mc.musicpro.video.player.inputsource.ShaderEffectType;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleBounds;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleItem;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleLayoutBuilder;
import jp.co.draratro.mc.musicpro.video.utils.VideoInfoLoader;

public class VideoEditorViewModel extends BaseViewModel<DataModels> {
    /**
     * Only PLAYING makes isPlaying true; this class itself posts only IDLE, from resetState.
     */
    public enum PlayerState {
        IDLE, PREPARED, PLAYING, PAUSED, STOPPED, COMPLETED, ERROR
    }
    /**
     * Stays null until bindPreview runs; updatePreviewSize checks for null, but
     * toSubtitlePosition, createSubtitle and selectSubtitleOnPreview use it directly.
     */
    private ProjectPreviewBinder previewBinder;

    // Default exposure value
    public static final float DEFAULT_EXPOSURE = 0.5f;
    /**
     * Playhead position in microseconds. setProject moves it to the first video item's clip start,
     * resetState sets it to 0, and selectSubtitleAt converts it to milliseconds to find subtitles
     * on screen.
     */
    private long progressUs;
    private String videoPath;
    /**
     * Assigned outside this class; resetState sets it to null, and only isPlayerPlaying checks for
     * that before use.
     */
    public PlaybackController playback;
    public long projectId;
    private boolean subtitleEditing;
    private boolean rotationLocked;
    public MutableLiveData<Scene> currentProject = new MutableLiveData<>();
    public MutableLiveData<Boolean> hasAudioLiveData = new MutableLiveData<>();
    public MutableLiveData<VideoProject> projectData = new MutableLiveData<>();
    /**
     * Starts with no value, so the first setProject with a non-null mode counts as a ratio change
     * and re-prepares playback.
     */
    private MutableLiveData<AspectRatio> aspectRatio = new MutableLiveData<>();
        public MutableLiveData<PlayerState> playerState = new MutableLiveData<>(PlayerState.IDLE);
    /**
     * Recomputed from playerState by Transformations.map; true only for PLAYING.
     */
    public LiveData<Boolean> isPlaying = Transformations.map(playerState, VideoEditorViewModel::isPlayingState);
    /**
     * Posted by resetVideoEffects from stored effects; setExposure changes the effect but does not
     * post here.
     */
    public MutableLiveData<Float> exposure = new MutableLiveData<>(DEFAULT_EXPOSURE);

    /**
     * Created by exportProject on the worker thread and kept so releaseExporter can cancel it.
     */
    private VideoExporter exporter;
    public MutableLiveData<VocalParams> clipInfo = new MutableLiveData<>();

    /**
     * Created in loadProject; setProject calls it when it first builds videoPlayItem, so the
     * project load must finish before that.
     */
    private ProjectPlayItem audioPlayer;
    /**
     * Built once, on the first setProject that sees a null field; later projects keep the first
     * video model.
     */
    private VideoPlayItem videoPlayItem;
    /**
     * Posted by selectSubtitleAt when a tap hits a subtitle.
     */
    private final MutableLiveData<SubtitleInterval> selectedSubtitle = new MutableLiveData<>();

    public VideoEditorViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Only this constructor installs the audio player callback; the single-argument one leaves it
     * untouched.
     */
    public VideoEditorViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
        registerAudioListener();
    }

    private static Boolean isPlayingState(PlayerState it) {
        return it == PlayerState.PLAYING;
    }

    public void setSubtitleEditing(boolean editing) {
        subtitleEditing = editing;
    }

    /**
     * Cancels a running export before dropping the reference; clearExporter drops it without
     * cancelling.
     */
    public void releaseExporter() {
        if (exporter != null) {
            exporter.cancel();
            exporter = null;
        }
    }

    public void setRotationLocked(boolean locked) {
        this.rotationLocked = locked;
    }

    void resizeSurface(int width, int height) {
        playback.setSurfaceSize(width, height);
    }

    public void setProgressUs(long progressUs) {
        this.progressUs = progressUs;
    }

    public void updatePreviewSize() {
        if (previewBinder != null) {
            previewBinder.updateTextureViewSize();
        }
    }

    /**
     * Acts only while the CaptionEditor is editing and has a selection with a real id (not -1). It
     * finds the project subtitle with that id, resizes its text and recomputes its bounds for the
     * current aspect ratio, stopping at the first match.
     */
    public void adjustSubtitleFontSize(float fontSize) {
        CaptionEditor editor = CaptionEditor.getInstance();
        ProjectIntervalBase selected = editor.getSelectedItem();
        if (!editor.isEditing() || selected == null || selected.getId() == -1) {
            return;
        }
        for (SubtitleInterval item : getSubtitles()) {
            if (item.getId() == selected.getId()) {
                LogUtils.debugWithTag("VideoProjectSubtitles", "subtitle adjustFontSize:" + fontSize);
                item.renderInfo.resizeText(fontSize);
                SubtitleBounds.applySubtitleBounds(item, getAspectRatio().getValue());
                break;
            }
        }
    }

    /**
     * Ensures the overlay list holds at least four items by inserting empty subtitle tracks at
     * index 0. Each new track spans 0 to the first video item's duration and is saved under the
     * current project id. For example, one overlay item gets three tracks in front of it. Items of
     * any type count toward the four. The first video item must be a VideoInterval.
     */
    public void padTracks(VideoProject project) {
        VideoInterval video = (VideoInterval) project.getVideoItems().get(0);
        List<TimelineItem> timeline = project.getOverlayItems();
        final int minTracks = 4;
        while (timeline.size() < minTracks) {
            // The -1 id marks a track with no stored row yet; save is then called with the project
            // id.
            SubtitleTrack track = new SubtitleTrack(-1L, 0, video.getDurationMs());
            track.save(ProjectManager.getInstance().getProjectId(), getTrackRepository(), false);
            timeline.add(0, track);
        }
        setProject(project);
    }

    /**
     * The argument is a delta: a subtitle at 90 rotated by 45 is set to 135, with no wrap-around.
     * The same editing guard as adjustSubtitleFontSize applies.
     */
    public void rotateSubtitle(int rotation) {
        CaptionEditor editor = CaptionEditor.getInstance();
        ProjectIntervalBase selected = editor.getSelectedItem();
        if (!editor.isEditing() || selected == null || selected.getId() == -1) {
            return;
        }
        for (SubtitleInterval item : getSubtitles()) {
            if (item.getId() == selected.getId()) {
                LogUtils.debugWithTag("VideoProjectSubtitles", "subtitle rotate:" + rotation);
                rotation += item.renderInfo.getRotation();
                item.renderInfo.setRotation(rotation);
                SubtitleBounds.applySubtitleBounds(item, getAspectRatio().getValue());
                break;
            }
        }
    }

    /**
     * Stored intervals are deleted on the worker thread first; returnToReshoot then posts the
     * activity switch to the main thread.
     */
    public void reshoot(Activity activity) {
        TaskExecutor.getInstance().execute(() -> returnToReshoot(activity));
    }

    public void bindPreview(EditControlsBinding binding) {
        previewBinder = new ProjectPreviewBinder(this, binding);
    }

    /**
     * Scales surface pixels into subtitle-bound units by the ratio of bound size to surface size.
     * With bounds 1080 wide and a 540-pixel surface, x=270 becomes 540. The bounds' left and top
     * are not added.
     */
    public PointF toSubtitlePosition(float x, float y) {
        RectF bounds = SubtitleBounds.getBoundsForAspectRatio(aspectRatio.getValue());
        return new PointF(x * bounds.width() / previewBinder.getSurfaceWidth(),
                y * bounds.height() / previewBinder.getSurfaceHeight());
    }

    public void startSeek() {
        playback.startSeek();
    }

    /**
     * A stored clip length of zero or less means no contents exist yet, so metadata is read from
     * the video file using the audio duration cast to int. Otherwise the task builds from stored
     * data. In both cases padTracks is handed to the task.
     */
    public void prepareExportInput(Scene project, String videoPath) {
        // Check clip duration to decide how to create the contents.
        int duration = repository.getRenderModel().getClipLength(project.getSceneId());
        LogUtils.debugWithTag("VideoProject", "check project duration= " + duration + " ms.");
        ContentsCreationTask task;
        if (duration <= 0) {
            Metadata.VideoMetadata video = VideoInfoLoader.loadFromPathWithDuration(videoPath, (int) getAudioDuration());
            task = new ContentsCreationTask(project, List.of(video), repository.getRenderModel(), this::padTracks);
        } else {
            task = new ContentsCreationTask(project, repository.getRenderModel(), this::padTracks);
        }
        TaskExecutor.getInstance().execute(task);
    }

    public void startPlayback() {
        playback.resume();
    }

    public void seekTo(long timeUs) {
        // The steps run in this order: startSeek, seek without the exact flag, then finishSeek.
        // playFromStart repeats the same sequence.
        startSeek();
        seekPlayer(timeUs);
        finishSeek();
    }

    public void finishSeek() {
        playback.finishSeek();
    }

    /**
     * Persists the effects of only the first VIDEO item; with no project loaded it does nothing.
     */
    public void saveVideoItem() {
        VideoProject video = projectData.getValue();
        if (video == null) {
            return;
        }
        for (TimelineItem item : video.getVideoItems()) {
            if (item.getType() == IntervalType.VIDEO) {
                repository.getRenderModel().saveEffects(video.getSceneId(), item.getId(), item.getEffects());
                break;
            }
        }
    }

    /**
     * The repository write runs on the executor, so it never blocks the caller.
     */
    public void saveClip(VocalParams clipInfo) {
        TaskExecutor.getInstance().execute(() -> saveClipInfo(clipInfo));
    }

    public void exportWith(String filePath, float volume, ExportSize size, ExportCallback callback) {
        TaskExecutor.getInstance().execute(() -> exportProject(size, filePath, volume, callback));
    }

    /**
     * postValue delivers the project to observers later on the main thread. Playback is given the
     * project at once.
     */
    public void setProject(VideoProject project) {
        projectData.postValue(project);
        // Every call moves the playhead back to the first video item's clip start, discarding the
        // current position.
        progressUs = ((VideoInterval) project.getVideoItems().get(0)).getClipStartUs();
        // A mode that differs from the stored ratio stops playback and re-prepares it at the new
        // progress before the new ratio is posted.
        if (project.getMode() != aspectRatio.getValue()) {
            playback.stop();
            playback.prepare(progressUs);
            aspectRatio.postValue(project.getMode());
        }
        playback.setProject(project);
        videoPath = project.getVideoPath();
        if (videoPlayItem == null) {
            videoPlayItem = new VideoPlayItem();
            if (project.getVideoItems().size() > 0) {
                videoPlayItem.setVideoModel((VideoInterval) project.getVideoItems().get(0));
                audioPlayer.setVideoPlayItem(videoPlayItem);
            }
        }
        // While paused, scrubbing shows the frame at the reset position.
        if (playback.isNotPlaying()) {
            playback.scrubTo(progressUs);
        }
    }

    /**
     * The time window is half-open: a subtitle at 1000 ms lasting 500 ms matches 1499 but not
     * 1500. The point test is left to the render info.
     */
    private static boolean containsPoint(int cursorTimeMs, float x, float y, SubtitleInterval item) {
        return item.getStartTimeMs() <= cursorTimeMs
                && cursorTimeMs < item.getStartTimeMs() + item.getDurationMs()
                && item.renderInfo.containsPoint(x, y);
    }

    /**
     * Drops the reference without cancelling, unlike releaseExporter.
     */
    public void clearExporter() {
        if (exporter != null) {
            exporter = null;
        }
    }

    /**
     * Same editing guard as the other subtitle edits. The tap is converted to subtitle units and
     * clamped against the full bound size by updateSubtitleBounds.
     */
    public void updateSubtitlePosition(float x, float y) {
        CaptionEditor editor = CaptionEditor.getInstance();
        ProjectIntervalBase selected = editor.getSelectedItem();
        if (!editor.isEditing() || selected == null || selected.getId() == -1) {
            return;
        }
        RectF bounds = SubtitleBounds.getBoundsForAspectRatio(aspectRatio.getValue());
        PointF normalized = toSubtitlePosition(x, y);
        updateSubtitleBounds(selected.getId(), normalized.x, normalized.y,
                new SizeF(bounds.width(), bounds.height()));
    }

    public LiveData<AspectRatio> getAspectRatio() {
        return aspectRatio;
    }

    /**
     * The display position is committed as the stored position before the command is queued and
     * the layout rebuilt, so both see the committed position. The previous and current items go to
     * SwapVideoCommand together.
     */
    public void applySubtitleEdit() {
        CaptionEditor editor = CaptionEditor.getInstance();
        if (!editor.isEditing()) {
            return;
        }
        SubtitleInterval subtitle = editor.getSelectedItem();
        if (subtitle != null) {
            SubtitleItem item = subtitle.renderInfo;
            item.setPosition(item.getDisplayPosition());
            SubtitleInterval previous = editor.getPreviousItem();
            CommandManager.enqueue(new SwapVideoCommand(getEffectRepository(), previous, subtitle));
            item.applyRenderInfo(new SubtitleLayoutBuilder(
                    SubtitleBounds.getBoundsForAspectRatio(aspectRatio.getValue()),
                    item, subtitle.getText(), aspectRatio.getValue()).build());
        }
    }

    /**
     * The new subtitle starts at the surface centre mapped into subtitle units, with size 100, the
     * SANS_SERIF name and centred alignment.
     */
    public SubtitleItem createSubtitle() {
        final float textSize = 100f;
        PointF pos = toSubtitlePosition(previewBinder.getSurfaceWidth() / 2f, previewBinder.getSurfaceHeight() / 2f);
        return new SubtitleItem(CaptionModel.CaptionImage.SANS_SERIF.name(),
                textSize, Paint.Align.CENTER,
                pos, AppUtils.getColor(ResourceIds.dimen.subtitle_default), 0);
    }

    /**
     * Unlike the callers' guard, this accepts any id; an id with no match changes nothing, and
     * only the first match is clamped and re-bounded.
     */
    public void updateSubtitleBounds(long itemId, float x, float y, SizeF bounds) {
        for (SubtitleInterval subtitleInterval : getSubtitles()) {
            if (subtitleInterval.getId() == itemId) {
                subtitleInterval.renderInfo.clampOffset(x, y, bounds);
                SubtitleBounds.applySubtitleBounds(subtitleInterval, getAspectRatio().getValue());
                break;
            }
        }
    }

    public void loadClipInfoAsync() {
        TaskExecutor.getInstance().execute(this::loadClipInfo);
    }

    public void loadHasAudioAsync() {
        TaskExecutor.getInstance().execute(this::loadHasAudio);
    }

    /**
     * Returns 0 until loadProject has created the audio play item.
     */
    public long getAudioDuration() {
        if (audioPlayer != null) {
            return audioPlayer.getEndTime();
        }
        return 0;
    }

    public long getProgressUs() {
        return progressUs;
    }

    /**
     * The id is stored at once, so readers see it before the worker finishes loading.
     */
    public void openProjectAsync(long projectId) {
        this.projectId = projectId;
        TaskExecutor.getInstance().execute(() -> loadProject(projectId));
    }

    public LiveData<SubtitleInterval> getSelectedSubtitle() {
        return selectedSubtitle;
    }

    public SubtitleTrackEditor getEffectRepository() {
        return repository.getSyncModel();
    }

    public IntervalEditor getTrackRepository() {
        return repository.getRenderModel();
    }

    public String getVideoPath() {
        return videoPath;
    }

    public boolean isSubtitleEditing() {
        return subtitleEditing;
    }

    public boolean isRotationLocked() {
        return rotationLocked;
    }

    /**
     * Builds a new flat list of the subtitles of every SubtitleTrack, in overlay order, and an
     * empty list with no project. The intervals are the project's own objects, so edits through
     * them change the project.
     */
    private List<SubtitleInterval> getSubtitles() {
        if (projectData.getValue() == null) {
            return Collections.emptyList();
        }
        List<SubtitleInterval> subtitles = new ArrayList<>();
        for (TimelineItem item : projectData.getValue().getOverlayItems()) {
            if (item instanceof SubtitleTrack) {
                subtitles.addAll(((SubtitleTrack) item).getSubtitles());
            }
        }
        return subtitles;
    }

    /**
     * Returns the first hit in overlay order, or null. Its only caller passes the time in
     * milliseconds, matching containsPoint's millisecond fields.
     */
    private SubtitleInterval findSubtitleAt(float normalizedX, float normalizedY, int cursorTimeUs) {
        return getSubtitles().stream()
                .filter(item -> containsPoint(cursorTimeUs, normalizedX, normalizedY, item))
                .findFirst().orElse(null);
    }

    public boolean isPlayerPlaying() {
        return playback != null && playback.isPlaying();
    }

    /**
     * Works on the first VIDEO item only. In-memory exposure records are dropped, the rest are
     * re-added after clearEffects, and every stored effect is then appended. The exposure value
     * falls back to DEFAULT_EXPOSURE when no stored exposure entry parses.
     */
    public void resetVideoEffects() {
        VideoProject project = projectData.getValue();
        if (project == null) {
            return;
        }
        for (TimelineItem item : project.getVideoItems()) {
            if (item.getType() == IntervalType.VIDEO) {
                VideoInterval video = (VideoInterval) item;
                List<EffectRecord<NamedInputSource>> effects = video.getEffects();
                effects.removeIf(VideoEditorViewModel::isExposureEffect);
                video.clearEffects();
                for (EffectRecord effect : effects) {
                    video.addEffect(effect);
                }
                float exposureValue = DEFAULT_EXPOSURE;
                // Reapply video effects from DB.
                for (ProjectInfo info : repository.getRenderModel().getIntervalEffects(project.getSceneId(), video.getId())) {
                    // With several stored exposure entries, the last one that parses decides the
                    // posted value.
                    if (ShaderEffectType.ADJUST_EXPOSURE.name().equals(info.getName())) {
                        EffectUris.UriReader reader = EffectUris.UriReader.parse(info.getPath());
                        if (reader != null) {
                            exposureValue = EffectStrength.readStrength(reader);
                        }
                    }
                    // Every stored entry, including exposure, is rebuilt as a string setting with
                    // its stored update time and sort order.
                    EffectSetting setting = EffectSetting.EffectSettingFactory.createStringSetting(
                            info.getName(), info.getPath());
                    NamedInputSource effect = new NamedInputSource(setting);
                    EffectRecord<NamedInputSource> effectRecord = new EffectRecord<>(video.getId(),
                            info.getUpdatedAt(), info.getSortOrder(), effect);
                    video.addEffect(effectRecord);
                }
                exposure.postValue(exposureValue);
                break;
            }
        }
    }

    /**
     * Matches by effect name; the cast expects every record to wrap a NamedInputSource.
     */
    private static boolean isExposureEffect(EffectRecord effectRecord) {
        return ShaderEffectType.ADJUST_EXPOSURE.name()
                .equals(((NamedInputSource) effectRecord.effect).getName());
    }

    /**
     * Replaces any exposure record on the first VIDEO item with a new float-setting record and
     * pushes it to playback. Nothing is persisted here; saveVideoItem stores effects, and the
     * exposure LiveData is not updated.
     */
    public void setExposure(float value) {
        VideoProject project = projectData.getValue();
        if (project == null) {
            return;
        }
        for (TimelineItem item : project.getVideoItems()) {
            if (item.getType() == IntervalType.VIDEO) {
                VideoInterval video = (VideoInterval) item;
                EffectSetting exposure = EffectSetting.EffectSettingFactory.createFloatSetting(
                        ShaderEffectType.ADJUST_EXPOSURE.name(), value);
                NamedInputSource exposureEffect = new NamedInputSource(exposure);
                List<EffectRecord<NamedInputSource>> effects = video.getEffects();
                effects.removeIf(VideoEditorViewModel::isExposureEffectPredicate);
                video.clearEffects();
                for (EffectRecord effect : effects) {
                    video.addEffect(effect);
                }
                EffectRecord record = new EffectRecord<>(video.getId(), 0, video.getDurationMs(), exposureEffect);
                video.addEffect(record);
                // Playback is called directly on the main thread; from any other thread the call
                // is posted there.
                if (Looper.getMainLooper().isCurrentThread()) {
                    playback.applyEffect(record);
                } else {
                    // Apply on the main thread.
                    AppUtils.post(() -> applyEffect(record));
                }
                break;
            }
        }
    }

    /**
     * Same name test as isExposureEffect, used by setExposure's removal.
     */
    private static boolean isExposureEffectPredicate(EffectRecord effectRecord) {
        return ShaderEffectType.ADJUST_EXPOSURE.name()
                .equals(((NamedInputSource) effectRecord.effect).getName());
    }

    /**
     * Applies {@code effect} to the current {@link PlaybackController}
     * on the main thread.
     */
    private void applyEffect(EffectRecord effect) {
        playback.applyEffect(effect);
    }

    /**
     * Only pauses the controller; playerState is not changed here.
     */
    public void pauseEditor() {
        LogUtils.debugWithTag("VideoEditorFragment", " viewModel pause");
        playback.pause();
    }

    /**
     * Column and row values are both converted from milliseconds. If the stored current time is
     * within 33,333 µs of progressUs, both players restart at the stored start. Otherwise only the
     * audio player is moved to progressUs. Example: rows 2000 gives 2,000,000 µs; with progressUs
     * 2,020,000 the gap of 20,000 restarts at the column value.
     */
    public void playFromStart() {
        ImageGrid pair = repository.getRenderModel().getTimeRange();
        int startTimeUs = pair.getColumns();
        int currentTimeUs = pair.getRows();
        long progressTimeUs = TimeUnit.MILLISECONDS.toMicros(currentTimeUs);

        if (Math.abs(progressTimeUs - progressUs) <= 33_333) {
            LogUtils.infoWithTag("VideoProjectPlayer", "play startTime=" + startTimeUs + " ms,"
                    + " mProgressUs=" + progressUs + " us");
            startSeek();
            seekPlayer(TimeUnit.MILLISECONDS.toMicros(startTimeUs));
            finishSeek();
        } else {
            AudioTrackPlayer2.getInstance().seekTo(TimeUnit.MICROSECONDS.toMillis(progressUs));
        }
        // Runs in both branches, after the seek.
        playback.resumeIfReady();
    }

    /**
     * The surface is set before play and prepareIfNeeded. The current aspect ratio may still be
     * empty if setProject's post has not landed.
     */
    void onSurfaceReady(Surface surface, int width, int height) {
        playback.setSurface(surface, width, height);
        playback.play(aspectRatio.getValue());
        playback.prepareIfNeeded();
    }

    /**
     * Requests an exact seek before scrubbing, unlike seekPlayer, which passes false.
     */
    public void resumeAtProgress() {
        playback.setExactSeek(true);
        playback.scrubTo(progressUs);
    }

    /**
     * A fresh aspectRatio object makes the next setProject re-prepare playback. Observers that
     * took the old object from getAspectRatio keep the old one. Playback is stopped before it is
     * set to null, and it must be reassigned before any playback method runs again.
     */
    public void resetState() {
        progressUs = 0;
        aspectRatio = new MutableLiveData<>();
        playerState.postValue(PlayerState.IDLE);
        playback.stop();
        playback = null;
    }

    /**
     * Stops playback but keeps the controller, unlike resetState.
     */
    void releasePlayer() {
        playback.stop();
    }

    /**
     * Seeks without the exact flag; seekTo and playFromStart wrap it in startSeek and finishSeek.
     */
    public void seekPlayer(long progress) {
        playback.seekTo(progress, false);
    }

    /**
     * A point on the preview's container, mapped to the surface as the preview's own tap maps it.
     */
    public boolean selectSubtitleOnPreview(float x, float y) {
        PointF surfacePoint = previewBinder.toSurfaceCoords(x, y,
                previewBinder.getSurfaceWidth(), previewBinder.getSurfaceHeight());
        // Returns whatever selectSubtitleAt decides for the mapped point.
        return selectSubtitleAt(surfacePoint.x, surfacePoint.y);
    }

    /**
     * Refuses while playing. Otherwise it maps the tap to subtitle units and looks for a subtitle
     * shown at the playhead; progressUs 1,500,000 checks 1500 ms. A hit hides the border of a
     * different, bordered selection and posts the new subtitle.
     */
    public boolean selectSubtitleAt(float x, float y) {
        if (isPlaying.getValue()) {
            return false;
        }
        PointF position = toSubtitlePosition(x, y);
        SubtitleInterval subtitle = findSubtitleAt(position.x, position.y,
                (int) TimeUnit.MICROSECONDS.toMillis(progressUs));
        if (subtitle != null) {
            SubtitleInterval selectedItem = CaptionEditor.getInstance().getSelectedItem();
            if (selectedItem != null && subtitle.getId() != selectedItem.getId()
                    && selectedItem.renderInfo.isShowBorder()) {
                selectedItem.renderInfo.setShowBorder(false);
            }
            selectedSubtitle.postValue(subtitle);
            return true;
        }
        return false;
    }

    private void saveClipInfo(VocalParams clipInfo) {
        repository.getMixModel().replaceExportSettings(clipInfo);
    }

    /**
     * Does nothing before loadProject has created the audio play item.
     */
    public void setAudioClipInfo(VocalParams clipInfo) {
        if (audioPlayer != null) {
            audioPlayer.setListener(clipInfo);
        }
    }

    /**
     * Both callbacks are empty, so play-state and position events from the audio player are not
     * acted on in this class.
     */
    private void registerAudioListener() {
        AudioTrackPlayer2.getInstance().setCallback(new PlaybackDevice.PlaybackListener() {
            @Override
            public void onPlayingChanged(boolean isPlaying) {
            }

            @Override
            public void onPosition(long positionMs) {
            }
        });
    }

    /**
     * Runs on the executor. With no project it logs and returns without calling the callback. The
     * bitrate comes from the project's frame rate and whether the size value equals the full HD
     * value.
     */
    private void exportProject(ExportSize size, String outputPath, float volume,
                               ExportCallback callback) {
        if (projectData.getValue() == null) {
            LogUtils.warnWithTag("VideoProjectExport", "video project is null.");
            return;
        }

        // Estimate the bitrate for the export.
        boolean isFullHd = ExportSize.EXPORT_SIZE_FULL_HD.getValue() == size.getValue();
        int bitrate = CameraRecorder.estimateBitrate((int) projectData.getValue().getVideoFps(), isFullHd);
        // The exporter is stored before export starts, so releaseExporter can cancel it while it
        // runs.
        exporter = new VideoExporter(size.getValue(), projectData.getValue().getVideoFps(), bitrate);
        exporter.setOutputPath(outputPath).setVolume(volume);
        exporter.export(projectData.getValue(), repository, callback);
    }

    private void returnToReshoot(Activity activity) {
        repository.getRenderModel().deleteAll();
        AppUtils.post(() -> launchReshoot(activity));
    }

    /**
     * Starts VideoActivity with flag_reshoot set to true, then finishes the editor activity; it
     * runs on the main thread via returnToReshoot.
     */
    private static void launchReshoot(Activity activity) {
        Intent launch = new Intent(activity, VideoActivity.class);
        launch.putExtra("flag_reshoot", true);
        activity.startActivity(launch);
        activity.finish();
    }

    /**
     * With no saved settings, defaults are built from the project id and the unity level index.
     * Either result is posted to clipInfo.
     */
    private void loadClipInfo() {
        int projectId = (int) ProjectManager.getInstance().getProjectId();
        VocalParams info = repository.getMixModel().getExportSettings(projectId);
        if (info == null) {
            info = new VocalParams(projectId, 0, DecibelConverter.UNITY_LEVEL.getIndex(), 0, 0f, 0, 0, 0);
        }
        clipInfo.postValue(info);
    }

    /**
     * Reads the id through loadProjectId rather than getProjectId and posts whether a source file
     * exists.
     */
    private void loadHasAudio() {
        final long projectId = ProjectManager.getInstance().loadProjectId();
        boolean hasAudio = repository.getProjectInfoModel().hasSourceFile((int) projectId);
        if (hasAudio) {
            hasAudioLiveData.postValue(true);
        } else {
            hasAudioLiveData.postValue(false);
        }
    }

    /**
     * Runs on the executor. The scene gets its intervals and gap time and becomes current in
     * ProjectManager before the clip path is read by the manager's id. A new audio play item is
     * then built from the player's chunk cache and attached. currentProject is posted last, after
     * audioPlayer is assigned.
     */
    private void loadProject(long projectId) {
        Scene project = repository.getProjectInfoModel().getSceneById(projectId);
        List<Project> tracks = repository.getRenderModel().loadIntervals(projectId);
        project.setTracks(tracks);
        ProjectManager.getInstance().setCurrentProject(project);
        videoPath = repository.getRenderModel().getClipPath(ProjectManager.getInstance().getProjectId());
        int scenePosition = repository.getProjectInfoModel().getVideoGapTime(projectId);
        project.setPosition(scenePosition);
        AudioTrackPlayer2 player = AudioTrackPlayer2.getInstance();
        audioPlayer = new ProjectPlayItem(player.getChunkCache());
        audioPlayer.setFromInterface(3);
        audioPlayer.setProject(project);
        player.setPlayItem(audioPlayer);
        // The position times MILLI_MICROS is truncated to int when stored.
        TimingState.sampleCount = (int) (project.getPosition() * TimingState.MILLI_MICROS);
        currentProject.postValue(project);
    }
}
