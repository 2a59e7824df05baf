/*
 * Runs a video export in two phases. First it mixes the audio of qualifying projects through
 * VideoProjectExport, then it saves video with the resulting audio file through VideoSaveService.
 * export checks the storage setting and keeps the projects that pass hasAudioData and have a first
 * take whose file exists. It then either starts the audio phase or goes straight to the save. With
 * audio, the audio phase fills 0–30 percent of progress and the save fills 30–100; without audio,
 * the save fills 0–100. The finished flag stops later phases and progress reports once a run has
 * ended, failed or been cancelled.
 */
package jp.co.draratro.mc.musicpro.video.export;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.video.constants.VideoConstants;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.VideoProjectExport;
import jp.co.draratro.mc.musicpro.video.model.VideoProject;

/**
 * export video manager class
 */
public class VideoExporter implements VideoProjectExport.ExportListener {

    /**
     * Scales audio-phase percent into the first 30 percent of the total, e.g. 50 becomes 15.
     */
    private static final float AUDIO_PROGRESS_WEIGHT = 0.3f;

    private static final float VIDEO_PROGRESS_OFFSET = 30f;

    /**
     * With audio, save-phase percent p becomes p * 0.7 + 30, e.g. 50 becomes 65 and 100 stays 100.
     */
    private static final float VIDEO_PROGRESS_WEIGHT = 0.7f;

    private static final float VIDEO_PROGRESS_SCALE = 70f;

    private DataModels library;
    private VideoProject project;
    private boolean hasAudio;
    private VideoProjectExport audioExporter;

    private ExportCallback callback;

    private VideoSaveService saver;

    private float volume;
    private final int videoSize;
    private final float frameRate;
    private final int bitrate;

    /**
     * Set by cancel, failure, unavailability and save completion. Read by the listeners to drop
     * progress and by the start methods to skip phases.
     */
    boolean finished;
    /**
     * Stays null until setOutputPath or export fills it, and keeps that value for later runs.
     */
    private String outputPath;

    private final SaveListener saveListener = new SaveListener() {
        @Override
        public void onSaveFinished(int returnCode, Uri currentUri, String videoName) {
            // Clearing saver lets a later export create a fresh VideoSaveService.
            finished = true;
            saver = null;
            if (null != callback) {
                callback.onComplete(returnCode, currentUri, videoName);
            }
        }

        @Override
        public void onSaveProgress(long totalSamples, long sampleDone) {
            if (!finished && null != callback) {
                // Example: 300 of 600 samples gives 50, which becomes 65 when hasAudio is true.
                float percent = (float) sampleDone / totalSamples * 100;
                if (hasAudio) {
                    percent = percent * VIDEO_PROGRESS_WEIGHT + VIDEO_PROGRESS_OFFSET;
                }
                callback.onProgress((int) percent);
            }
        }
    };

    /**
     * constructor
     */
    public VideoExporter(int videoSize, float frameRate, int bitrate) {
        this.videoSize = videoSize;
        this.frameRate = frameRate;
        this.bitrate = bitrate;

        LogUtils.debugWithTag("VideoProjectExport", "video size=" + videoSize + ", video fps=" + frameRate + ", video bitrate = " + bitrate);
    }

    /**
     * get saver input data
     *
     * @param audioFile path of exported audio data.
     */
    private VideoExportFactory.ExportParams createSaverInput(String audioFile) {
        int largeEdge;
        // Maps the short edge held in videoSize to its matching long edge. An unrecognised size
        // falls back to the UHD width.
        switch (videoSize) {
            case VideoConstants.HEIGHT_UHD:
                largeEdge = VideoConstants.WIDTH_UHD;
                break;
            case VideoConstants.HEIGHT_FHD:
                largeEdge = VideoConstants.WIDTH_FHD;
                break;
            case VideoConstants.HEIGHT_HD:
                largeEdge = VideoConstants.WIDTH_HD;
                break;
            default:
                largeEdge = VideoConstants.WIDTH_UHD;
        }

        int width;
        int height;

        // The smaller value always becomes width, so the output is portrait. For example, a
        // videoSize of 1080 paired with a long edge of 1920 gives 1080 wide by 1920 high.
        if (largeEdge > videoSize) {
            width = videoSize;
            height = largeEdge;
        } else {
            width = largeEdge;
            height = videoSize;
        }

        return new VideoExportFactory.ExportParams(project, outputPath, width, height, frameRate, bitrate, audioFile);
    }

    /**
     * start export audio data.
     *
     * @param projects audio projects
     */
    private void startAudioExport(List<Project> projects) {
        // The audio exporter is created once and reused. Its listener is this object, so progress,
        // failure and the exported path come back through onProgress, onFailed and onExported.
        if (null == audioExporter) {
            audioExporter = new VideoProjectExport();
            audioExporter.setListener(this);
        }

        // A cancel that happened before this point keeps the audio phase from starting.
        if (finished) {
            return;
        }

        audioExporter.exportVideo(projects, volume);
    }

    /**
     * start save video data.
     *
     * @param audioFile path of exported audio data.
     */
    private void startVideoSave(String audioFile) {
        // The audio phase is over, so the reference is dropped and cancel only has the saver left
        // to stop.
        if (null != audioExporter) {
            audioExporter = null;
        }

        // Skips saving if the run was cancelled or failed while audio was exporting.
        if (finished) {
            return;
        }

        if (null == saver) {
            saver = new VideoSaveService();
            saver.setListener(saveListener);
        }

        VideoExportFactory.ExportParams input = createSaverInput(audioFile);
        saver.startSaver(input);
    }

    /**
     * get audio projects.
     *
     * @return list of projects.
     */
    private List<Project> getAudioTracks() {
        // Keeps the render model's intervals that pass hasAudioData. export then removes those
        // without a usable take.
        return library.getRenderModel().getIntervals().stream()
                .filter(VideoExporter::hasAudioData)
                .collect(Collectors.toList());
    }

    /**
     * filter predicate
     *
     * @param pr project data.
     * @return true: pr has audio, false: pr has NOT audio.
     */
    private static boolean hasAudioData(Project pr) {
        // A project counts as audio only when tempo is off and its offset is positive, so an
        // offset of 0 excludes it.
        return !pr.isTempoOn() && pr.getOffset() > 0;
    }

    /**
     * whether library setting is unavailable.
     *
     * @return true: unavailable, false: available.
     */
    private boolean isLibraryUnavailable() {
        PreferenceStore preferences = new PreferenceStore(AppUtils.getAppContext());
        // A save position of 2000 selects the internal-storage check, and any other value checks
        // external storage.
        if (preferences.getExportSavePosition() == 2000) {
            return !MusicLibraryUtil.checkInternalStorageDefault();
        }
        return !MusicLibraryUtil.checkExternalStorageDefault();
    }

    /**
     * export audio progress callback.
     *
     * @param progress exported percent
     */
    @Override
    public void onProgress(int progress) {
        if (!finished && null != callback) {
            // Audio percent is scaled into the first 30 percent, e.g. 80 becomes 24.
            callback.onProgress((int) (progress * AUDIO_PROGRESS_WEIGHT));
        }
    }

    /**
     * export audio failed callback.
     */
    @Override
    public void onFailed() {
        // Marks the run finished so any later save start or progress is ignored, then reports code
        // 7 with no URI or name.
        finished = true;
        if (null != audioExporter) {
            audioExporter = null;
        }
        if (null != callback) {
            callback.onComplete(7, null, null);
        }
    }

    /**
     * export audio finished callback.
     *
     * @param filePath exported audio data.
     */
    @Override
    public void onExported(String filePath) {
        LogUtils.debugWithTag("VideoProjectExport", "export audio finish. filePath=" + filePath);
        // startVideoSave returns early if the run finished while audio was exporting.
        startVideoSave(filePath);
    }

    /**
     * cancel export video.
     */
    public void cancel() {
        // A second cancel, or a cancel after the run has ended, does nothing.
        if (finished) {
            return;
        }
        // Set before stopping the workers, so callbacks that race with the cancel already see the
        // run as finished.
        finished = true;
        if (null != audioExporter) {
            audioExporter.cancel();
            // Listeners are detached so neither worker reports back after the cancel.
            audioExporter.setListener(null);
            audioExporter = null;
        }

        if (null != saver) {
            saver.cancel();
            saver.setListener(null);
            saver = null;
        }
        if (null != callback) {
            // The caller gets code 1, and the callback is then cleared so no later report can
            // reach it.
            callback.onComplete(1, null, null);
        }
        callback = null;
    }

    /**
     * start export video. (public method.)
     *
     * @param project current VideoProject.
     * @param dest    data models instance.
     */
    public void export(VideoProject project, DataModels dest, ExportCallback callback) {
        // When the storage check fails, the run ends at once with onUnavailable, and project,
        // library and callback are left as they were.
        if (isLibraryUnavailable()) {
            finished = true;
            if (null != callback) {
                callback.onUnavailable();
            }
            return;
        }

        this.project = project;
        this.library = dest;

        this.callback = callback;
        // Reset so the same instance can run again after an earlier run finished.
        finished = false;

        // A path from setOutputPath wins. The project's video path is used only when none was set.
        if (null == outputPath) {
            outputPath = project.getVideoPath();
        }

        List<Project> tracks = getAudioTracks();
        List<Project> unavailables = new ArrayList<>();
        // A project is dropped when it has no takes or when its first take's file is missing.
        for (Project pr : tracks) {
            if (pr.getTakes().size() > 0) {
                Take take = pr.getTakes().get(0);
                if (!LibraryUtils.fileExists(take)) {
                    unavailables.add(pr);
                }
            } else {
                unavailables.add(pr);
            }
        }

        tracks.removeAll(unavailables);

        // hasAudio also decides how save progress is scaled in saveListener.
        hasAudio = !tracks.isEmpty();

        if (hasAudio) {
            LogUtils.debugWithTag("VideoProjectExport", "exporter have audio data. track size=" + tracks.size());
            startAudioExport(tracks);
        } else {
            LogUtils.debugWithTag("VideoProjectExport", "exporter have NO audio data.");
            // Without audio, the save starts at once and its progress fills the whole 0–100 range.
            startVideoSave("");
        }
    }

    /**
     * get export finished or not.
     *
     * @return true: finished, false: on processing.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * set volume of audio.
     *
     * @param volume volume coefficient number. (0.0 to volume up about more than 1.)
     */
    public VideoExporter setVolume(float volume) {
        // Read only when startAudioExport runs, so it must be set before export. If never set, it
        // is 0.
        this.volume = volume;
        return this;
    }

    /**
     * set output path. (defualt: the path of project data.)
     *
     * @param path output path
     */
    public VideoExporter setOutputPath(String path) {
        outputPath = path;
        return this;
    }
}
