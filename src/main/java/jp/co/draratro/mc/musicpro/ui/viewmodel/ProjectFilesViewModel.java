/*
 * Reports a project's file lists and how much disk space its files take. loadFilesAsync runs
 * loadFileLists on a TaskExecutor thread, which posts the scenes returned for argument 0 to
 * projectFiles and for argument 1 to takeFiles. collectValidTakeFiles reads the project's take
 * rows and interval rows into one list of distinct paths, sumFileSizes adds up their byte lengths,
 * and formatSizeMb turns a byte total into megabyte text.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.transfer.TransferFilesUtil;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.wave.WaveformLoader;

/**
 * Project file list model.
 *
 */

public class ProjectFilesViewModel extends BaseViewModel<DataModels> {

    private androidx.lifecycle.MutableLiveData<Boolean> loadingFlag = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Gets project sizeText.
     */
    public androidx.lifecycle.MutableLiveData<String> sizeText = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Gets project files.
     */
    public androidx.lifecycle.MutableLiveData<List<Scene>> projectFiles = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Gets take files.
     */
    public androidx.lifecycle.MutableLiveData<List<Scene>> takeFiles = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Initializes a new instance of the {@link ProjectFilesViewModel} class.
     *
     * @param application Application instance.
     */
    public ProjectFilesViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Initializes a new instance of the {@link ProjectFilesViewModel} class.
     *
     * @param application Application instance.
     * @param repository  Data models.
     */
    public ProjectFilesViewModel(@NonNull Application application, DataModels repository) {
        super(application, repository);
    }

    /**
     * This runs off the main thread through loadFilesAsync, which is why both lists are published
     * with postValue rather than setValue.
     */
    private void loadFileLists() {
        projectFiles.postValue(repository.getProjectInfoModel().getScenesOf(0));
        takeFiles.postValue(repository.getProjectInfoModel().getScenesOf(1));

    }

    /**
     * Divides by 1048576 (1024 × 1024) and rounds any remainder up to two places: 1572864 bytes
     * gives 1.5, shown as "1.50", while 1048577 bytes gives about 1.00000095, shown as "1.01".
     */
    public String formatSizeMb(long totalSizeBytes) {
        double sizeMb = totalSizeBytes / 1048576.0;
        LogUtils.info("queryProjectsSizeMb totalSizeBytes : " + totalSizeBytes + " sizeMb " + sizeMb);
        // totalSizeMB to 2 decimal places
        BigDecimal totalSizeMB = new BigDecimal(sizeMb).setScale(2, RoundingMode.UP);
        LogUtils.info("queryProjectsSizeMb totalSizeMB : " + totalSizeMB);
        return String.valueOf(totalSizeMB);
    }

    /**
     * Load the media files asynchronously.
     */
    public void loadFilesAsync() {
        // Load the files on a background thread.
        TaskExecutor.getInstance().execute(this::loadFileLists);
    }

    /**
     * Find total size of files.
     *
     * @param filePathList File list path.
     */
    public long sumFileSizes(List<String> filePathList) {
        // File.length returns 0 for a path that does not exist, so missing files add nothing to
        // the total rather than failing.
        long totalSizeBytes = 0;
        for (int index = 0; index < filePathList.size(); index++) {
            File file = new File(filePathList.get(index));
            totalSizeBytes = totalSizeBytes + file.length();
        }

        LogUtils.info("queryProjectsSizeBytes totalSizeBytes : " + totalSizeBytes);
        return totalSizeBytes;
    }

    /**
     * Query valid take file info.
     *
     * @param projectId Project Id of project.
     * @param context   Context of the application.
     */
    @SuppressLint("Range")
    public long collectValidTakeFiles(long projectId, Context context) {
        // The total is assigned only after both queries finish, so any exception along the way
        // makes the method return 0 even if some paths were already gathered.
        long takeFileSizeBytes = 0;
        try {
            List<String> takeFileList = new ArrayList<>();
            // The same argument array binds projectId to the placeholder in both the take query
            // and the interval query.
            String[] args = { String.valueOf(projectId) };
            Cursor takeFileCursor = ProjectStore.getInstance(context)
                    .queryUri(MusicProContract.TakeColumns.contentUri, "project_id = ?", args);
            try {
            // The finally block closes this cursor before the interval query opens, even if
            // reading a row throws.
            while (takeFileCursor.moveToNext()) {
                String takeFileName = takeFileCursor.getString(
                        takeFileCursor.getColumnIndex("take_file"));
                LogUtils.info("projectId " + projectId + " takeFileName " + takeFileName);
                File trackFile = MusicLibraryUtil.getTrackFile(takeFileName, projectId);
                //1 addTakeFile
                String waveFilePath = WaveformLoader.cacheKey(trackFile);
                // Paths are checked before adding so a file shared by several take rows is counted
                // once in the size total.
                if (!takeFileList.contains(trackFile.getPath())) {
                    takeFileList.add(trackFile.getPath());
                    LogUtils.debug(
                            "add addTakeFile PID: " + projectId + " file:" + trackFile.getPath());
                }
                //2 WaveFile
                if (!takeFileList.contains(waveFilePath)) {
                    LogUtils.debug("add waveFilePath " + waveFilePath);
                    takeFileList.add(waveFilePath);
                }

                //3 wavHeaderFile
                String wavHeaderPath = MusicLibraryUtil.getTrackFile(
                                TransferFilesUtil.takeFileName, projectId)
                        .getPath();
                // This path is built from a fixed file name and the project ID, so it is the same
                // on every row; the contains check keeps it in the list once.
                if (!wavHeaderPath.isEmpty() && !takeFileList.contains(wavHeaderPath)) {
                    LogUtils.debug("add wavHeaderPath " + wavHeaderPath);
                    takeFileList.add(wavHeaderPath);
                }
            }
            } finally {
                takeFileCursor.close();
            }

            //4 addVideoFiles
            Cursor videoFileCursor = ProjectStore.getInstance(context)
                    .queryUri(MusicProContract.IntervalColumns.contentUri, "project_id = ?", args);
            try {
            // Each interval row adds its path column; empty paths are skipped so they are not
            // passed to File as an empty name.
            while (videoFileCursor.moveToNext()) {
                String videoFilePath = videoFileCursor.getString(
                        videoFileCursor.getColumnIndex("path"));
                if (!videoFilePath.isEmpty() && !takeFileList.contains(videoFilePath)) {
                    LogUtils.debug("add videoPath " + videoFilePath);
                    takeFileList.add(videoFilePath);
                }
            }
            } finally {
                // Closed in finally so the cursor is released even when a row's path is null and
                // isEmpty throws.
                videoFileCursor.close();
            }

            // With no paths gathered the result stays 0 without calling sumFileSizes.
            if (takeFileList.size() > 0) {
                takeFileSizeBytes = sumFileSizes(takeFileList);
            }
        } catch (Exception e) {
            // Failures are only logged and the method still returns, so callers get 0 instead of
            // an exception.
            LogUtils.info("queryValidTakeFile e: " + e.getMessage());
        }
        return takeFileSizeBytes;
    }
}
