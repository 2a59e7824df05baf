/*
 * Backs up selected projects into a zip archive and restores projects from such an archive into
 * the local database and project folders. backup and restore each reset a static flag in
 * ZipTransfer and hand their work to TaskExecutor, so exportZip and restoreFromUri run off the
 * main thread, while dialogs and listener failures are posted back to the main looper. Export
 * builds a JSON config from the loaded projects, Base64 encodes it, records a name and size for
 * every track file, then zips the selected files while the stopped flag stays clear. Restore lets
 * ZipTransfer read the archive and maps its result code to a dialog and an analytics event. When
 * ZipTransfer reports the loaded projects, each one and its child records are inserted under fresh
 * ids; inserted projects carry transfer status 1 until the whole pass succeeds and they are set to
 * 2, and on failure or cancel the rows and folders still at status 1 are deleted.
 */
package jp.co.draratro.mc.musicpro.transfer;

import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipOutputStream;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.model.ProjectDataStore;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.ProjectDirectory;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.ViewDialog;
import jp.co.draratro.mc.musicpro.ui.view.EllipsizeTextView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ByteLengthFilter;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cancel, stop and pause flags are static fields of ZipTransfer, so every instance of this
 * manager reads and writes the same flags.
 */
public class ProjectTransferManager {

    private static final String TRANSFER_TAG = "Transfer";

    /**
     * Codes compared with the value importZipBackup returns. restoreFromUri tests RESULT_NOT_ZIP,
     * and RESULT_OK is also the analytics code logged by the success, insert-error and done
     * notifiers.
     */
    public static final int RESULT_NONE = -1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_ZIP = 1;

    // project data
    private List<ProjectData> projects = new ArrayList<>();
    /**
     * Supplies the project records for export and receives every insert, transfer-status update
     * and delete made during restore.
     */
    private ProjectDataStore database;
    /**
     * Used by restore, by the integrity check and by the per-project unzip. exportZip builds its
     * own ZipTransfer instead, and resetRestoredBytes is called on this one before each insert
     * pass.
     */
    private ZipTransfer zipArchive;

    public static final int MAX_RETRY_COUNT = 5;

    /**
     * Keys in the exported JSON config. createConfig writes the project array, app version,
     * package name, device info and exclusive flag, and exportZip adds the backup size.
     */
    public static final String PROJECT_ARRAY_KEY = "project_array";
    public static final String TRACK_ARRAY_KEY = "track_array";
    public static final String TAKE_ARRAY_KEY = "take_array";
    public static final String TAKE_EFFECT_AREA_ARRAY_KEY = "take_effect_area_array";
    public static final String REGION_ARRAY_KEY = "region_array";
    public static final String METRONOME_ARRAY_KEY = "metronome_array";
    public static final String EFFECTS_ARRAY_KEY = "effects_array";
    public static final String SUBTITLES_ARRAY_KEY = "subtitles_array";
    public static final String INTERVALS_ARRAY_KEY = "intervals_array";
    public static final String EXPORT_PARAMETER_ARRAY_KEY = "exportparameter_array";
    public static final String APP_VERSION_KEY = "app_version";
    public static final String DEVICE_INFO_KEY = "device_info";
    public static final String BACKUP_SIZE_KEY = "backup_size";
    public static final String PACKAGE_NAME_KEY = "package_name";
    /**
     * Besides being a config key, this is also the project column that insertProjects sets to 1 or
     * 0 from isFinished before inserting.
     */
    public static final String EXCLUSIVE_KEY = "musicpro_exclusive";
    /**
     * Project column holding a comma-separated list of hashed device ids, extended by createConfig
     * on every export.
     */
    public static final String MUSICPRO_ID_KEY = "musicpro_id";

    /**
     * Written as the device info on vendor platforms in place of Build.MANUFACTURER.
     */
    public static final String SONY_DEVICE = "sony";

    public static final int ZIP_VERSION_ONE = 1;
    public static final int ZIP_VERSION_TWO = 2;

    /**
     * Serve both as restore result codes from importZipBackup (2 content error, 3 and 4 modified)
     * and as codes handed to the analytics log by the notify methods.
     */
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;

    public static final String[] INTEGRITY_KEYS = {
            "integrity",
            "data"

    };

    /**
     * Keeps the given store for all database work and creates the ZipTransfer that the restore
     * path uses.
     */
    public ProjectTransferManager(ProjectDataStore projectDataStore) {
        database = projectDataStore;
        zipArchive = new ZipTransfer();
    }

    /**
     * Sums the on-disk length of the given paths. A null list gives 0, and a path whose file is
     * missing adds nothing, so files of 100 and 250 bytes plus one missing path total 350.
     */
    private long totalFileSize(List<String> validPaths) {
        if (validPaths == null) return 0;

        long totalSize = 0;
        for (int i = 0; i < validPaths.size(); i++) {
            File file = new File(validPaths.get(i));
            if (file.exists()) {
                totalSize += file.length();
            }
        }
        return totalSize;
    }

    /**
     * Runs on a TaskExecutor thread started by backup. It loads the selected projects into the
     * shared list, writes the encoded config and integrity files, then streams the selected files
     * into a new zip while reporting through callback. backupList is a raw list, and
     * addResourceIntegrity reads its elements as Integer project ids.
     */
    private void exportZip(List backupList, TransferViewModel.TransferListener2 callback) {
        projects = database.loadProjects(backupList);

        JSONObject integrityJson = new JSONObject();
        // Must follow loadProjects, because createConfig walks the shared projects list and writes
        // the merged device-id list back into each project's values.
        JSONObject config = createConfig();
        TransferFilesUtil fileUtil = new TransferFilesUtil();
        // The total of the store's valid file paths is stored in the config, and the same path
        // list and total are handed to zipSelectedFiles below.
        long backupSize = totalFileSize(database.getValidFilePaths());

        try {
            LogUtils.debug("JS_KEY_BACKUP_SIZE " + backupSize);
            config.put(BACKUP_SIZE_KEY, backupSize);

            // The config is serialized, turned into bytes with the platform default charset and
            // Base64 encoded. integrityJson is then filled by saveExportDbFile and
            // addResourceIntegrity in that order before saveIntegrityFile writes it.
            String exportDb = Base64.getEncoder().encodeToString(config.toString().getBytes());

            fileUtil.saveExportDbFile(exportDb, integrityJson);
            addResourceIntegrity(integrityJson, backupList);
            fileUtil.saveIntegrityFile(integrityJson);

            ZipTransfer zipTransfer = new ZipTransfer();
            File zipFile = zipTransfer.createZipOutputFile();

            // The zip is written only while the stopped flag is clear. backup() clears it, and
            // markBackupStopped sets it.
            if (zipFile.exists() && !isBackupStopped()) {
                FileOutputStream fileOutputStream = null;
                ZipOutputStream zipOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(zipFile.getPath());
                    zipOutputStream = new ZipOutputStream(fileOutputStream);
                    zipTransfer.zipSelectedFiles(backupList, ProjectDirectory.getRootDir().getPath(), zipOutputStream, callback, database.getValidFilePaths(), backupSize);
                } finally {
                    // finish and close of the zip stream are skipped while ZipTransfer.paused is
                    // set, but the underlying file stream is closed in every case.
                    if (zipOutputStream != null && !ZipTransfer.paused) {
                        try {
                            zipOutputStream.finish();
                        } catch (IOException e) {
                            LogUtils.error("export zip e " + e.getMessage());
                        }
                        try {
                            zipOutputStream.close();
                        } catch (IOException e) {
                            LogUtils.error("export zip e " + e.getMessage());
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            LogUtils.error("export zip e " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("export zip e " + e.getMessage());
            if (callback != null) {
                MainHandler.getInstance().post(callback::onFailed);
            }
        }
    }

    /**
     * Runs on a TaskExecutor thread started by restore. importZipBackup reports through the
     * callback below and also returns a code that picks a dialog and analytics event here. Codes
     * outside 1 to 5, RESULT_OK included, lead to nothing further in this method.
     */
    private void restoreFromUri(Uri zipUri, TransferViewModel.TransferListener2 listener) {
        int restored = zipArchive.importZipBackup(zipUri, new ZipTransfer.TransferCallback() {
            @Override
            public void onStorageInsufficient(String msg) {
                // When storage is short, the message is shown, the listener fails and the
                // cancelled analytics code is logged. The listener is null-checked here, unlike in
                // the dialog helpers.
                CommonDialogs.showMessageDialog(msg);

                if (listener != null) {
                    listener.onFailed();
                }
                TaskExecutor.getInstance().execute(ProjectTransferManager::notifyCancelled);
            }

            @Override
            public void onLoaded(List<ProjectData> readProjects, String packageName) {
                LogUtils.debugWithTag(TRANSFER_TAG, " getProjectValueLists list size " + readProjects.size());
                // Refills the shared list before insertProjects walks it. packageName is the
                // source package that insertProjects uses to rewrite interval paths.
                projects.clear();
                projects.addAll(readProjects);
                insertProjects(zipUri, listener, packageName);
            }

            @Override
            public void onError(String errorMessage) {
                showErrorDialog(R.string.restore_error_content, listener);
                TaskExecutor.getInstance().execute(ProjectTransferManager::notifyZipContentError);
            }
        }, listener);

        // Maps the return code to an analytics code as follows: 1 logs 4, 2 logs 3, 3 and 4 both
        // log 2, and 5 logs 0.
        if (restored == RESULT_NOT_ZIP) {


            LogUtils.debugWithTag(TRANSFER_TAG, "zipUri is not zip file");
            showErrorDialog(R.string.restore_error_not_zip, listener);
            TaskExecutor.getInstance().execute(ProjectTransferManager::notifyNotZipFile);
        } else if (restored == STATE_TWO) {
            LogUtils.debugWithTag(TRANSFER_TAG, "zip file content error");
            showErrorDialog(R.string.restore_error_content, listener);
            TaskExecutor.getInstance().execute(ProjectTransferManager::notifyZipContentError);
        } else if(restored == STATE_THREE) {
            LogUtils.debugWithTag(TRANSFER_TAG, " zip file Content has been modified");
            showErrorDialog(R.string.restore_error_modified, listener);
            TaskExecutor.getInstance().execute(ProjectTransferManager::notifyContentModified);
        } else if(restored == STATE_FOUR) {
            LogUtils.debugWithTag(TRANSFER_TAG, " zip file Content has been modified");
            showErrorDialog(R.string.restore_error_modified, listener);
            TaskExecutor.getInstance().execute(ProjectTransferManager::notifyContentModifiedAgain);
        } else if(restored == 5){
            // For code 5, the generic dialog, whose message is the error title, is skipped while
            // ZipTransfer.paused is set, but the analytics event is logged either way.
            if (!ZipTransfer.paused) {
                showErrorDialog(null, listener);
            }
            TaskExecutor.getInstance().execute(ProjectTransferManager::notifyRestoreDone);
        }
    }

    /**
     * Adds one name entry and one size entry per file in each project's Track folder. For example,
     * project 3 holding a 1024-byte a.wav yields 3/Track/a.wav_name = a.wav and 3/Track/a.wav_size
     * = 1024.
     */
    private void addResourceIntegrity(JSONObject integrityJson, List<Integer> pidList) {
        String basePath = ProjectDirectory.getRootDir().getPath();

        for (Integer projectId : pidList) {
            String projectTrackPath = basePath + File.separator + projectId + File.separator + "Track";
            LogUtils.debugWithTag(TRANSFER_TAG, " pid " + projectId + " files_path " + projectTrackPath);
            File trackFolder = new File(projectTrackPath);
            File[] trackFiles = trackFolder.listFiles();

            if (trackFiles != null) {
                for (File singleFile : trackFiles) {
                    // Subfolders and entries that are not regular files are left out of the
                    // integrity record.
                    if (!singleFile.isFile() || !singleFile.exists()) {
                        continue;
                    }

                    String internalPath = projectId + File.separator + "Track" + File.separator + singleFile.getName();
                    try {
                        integrityJson.put(internalPath + "_name", singleFile.getName());
                        integrityJson.put(internalPath + "_size", singleFile.length());
                    } catch (JSONException e) {
                        // A JSON failure drops only this file's entries and the loop goes on.
                        LogUtils.debugWithTag(TRANSFER_TAG, " integrity file json error");
                    }
                }
            } else {
                // listFiles returns null when the Track folder is missing or unreadable, so that
                // project adds no entries.
                LogUtils.warn("resourceIntegrity listFiles == null path:" + trackFolder.getPath());
            }
        }
    }

    /**
     * Shows a restore error with an OK button and then fails the callback, both on the main
     * thread. callback is called without a null check, so callers must pass one. A null descId
     * shows the error title as the message with no title.
     */
    private void showErrorDialog(Integer descId, TransferViewModel.TransferListener2 callback) {
        // While a restore cancel is flagged, no dialog is shown and callback is not called.
        if (ZipTransfer.isCancelled()) return;

        DialogNormal dialog = new DialogNormal<>();
        if (descId != null) {
            dialog.setTitle(R.string.restore_error_title).setMessage(descId.intValue());
        } else {
            dialog.setMessage(R.string.restore_error_title);
        }
        dialog.setOkButton(null);

        // From a worker thread the dialog and the failure are posted together, so they keep their
        // order on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainHandler.getInstance().post(() -> {
                dialog.show();
                callback.onFailed();
            });
        } else {
            dialog.show();
            callback.onFailed();
        }
    }

    /**
     * Shows text, the original name of a project whose renamed form is too long, in a custom view
     * dialog. The current activity must be an AppCompatActivity for the cast. Must run on the main
     * thread; insertProjects posts to it when called from a worker.
     */
    private void showMessageDialog(String text, TransferViewModel.TransferListener2 callback) {
        View dialogView = LayoutInflater.from(AppUtils.getActivity()).inflate(R.layout.dialog_name_too_long, null);
        FragmentManager manager = ((AppCompatActivity) AppUtils.getActivity()).getSupportFragmentManager();
        ViewDialog dialog = new ViewDialog(dialogView, R.color.view_dialog_background, R.color.view_dialog_foreground);
        dialog.setAltTheme(true);

        // The dialog is shown only when manager.isStateSaved() returns false. The listener below is attached
        // either way.
        if (!manager.isStateSaved()) {
            // Showing a fragment after its manager has saved state throws IllegalStateException,
            // so the dialog is dropped in that case.
            dialog.show(manager, ViewDialog.TAG);
        }

        ((EllipsizeTextView) dialogView.findViewById(R.id.dialog_message_text)).setText(text);
        dialogView.findViewById(R.id.dialog_ok_button).setOnClickListener(v -> {
            dialog.dismiss();
        });
        // Failure is reported at once, not when the user dismisses the dialog.
        callback.onFailed();
    }

    /**
     * Delegates the whole check to ZipTransfer.checkZipIntegrity on the restore-side instance.
     */
    private boolean isValidZip(Uri zipUri) {
        return zipArchive.checkZipIntegrity(zipUri);
    }

    /**
     * Inserts every loaded project and its child rows under new database ids, stopping at the
     * first failure. The order is: rename, project row, resource unzip, then tracks, regions,
     * takes and take effect areas, then metronomes and export parameters, then intervals with
     * their effects and subtitles. Each child is inserted only when its remap call accepts the old
     * and new parent ids, so a row lands under the parent it referenced. Afterwards it either
     * finalizes all projects or reports the failure and deletes projects left at status 1.
     */
    private void insertProjects(Uri zipUri, TransferViewModel.TransferListener2 callback, String packageName) {
        LogUtils.debugWithTag(TRANSFER_TAG, " insert db project size " + projects.size());
        boolean hasDbError = false;
        boolean hasProgressFailed = false;
        // The reverb volume stored on every restored project is chosen by the exclusivity flag
        // alone: 31 when not exclusive, -400 otherwise.
        int reverbValue = AppUtils.isNotMusicProExclusive() ? 31 : -400;
        String duplicateProjectName = "";
        LogUtils.debugWithTag(TRANSFER_TAG, " reverbVolume " + reverbValue);
        zipArchive.resetRestoredBytes();

        for (ProjectData currentProject : projects) {
            // The list of existing projects is fetched again for each project rather than once
            // before the loop.
            List<Scene> existingProjects = ProjectStore.getInstance(MusicProApp.getAppContext()).getAllProjects();
            String originalName = currentProject.getValues().getAsString("project_name");
            String newName = originalName;

            // Appends (1) until the name is free. If Song and Song(1) both exist, Song becomes
            // Song(1) and then Song(1)(1).
            while (containsProjectName(existingProjects, newName)) {
                newName = newName + "(1)";
            }

            // A renamed form longer than the byte limit aborts the whole restore. The original
            // name is kept for the message dialog and selects that failure branch below.
            if (ByteLengthFilter.byteLength(newName) > AppUtils.getIntegerResource(R.integer.project_name_max_bytes)) {
                hasProgressFailed = true;
                duplicateProjectName = originalName;
                break;
            } else {
                currentProject.getValues().put("project_name", newName);
            }

            // The old id is kept because the unzip and every child remap need both the old and the
            // new project id.
            long oldProjectId = currentProject.getId();
            currentProject.removeId();

            if (currentProject.isFinished()) {
                currentProject.putValue(EXCLUSIVE_KEY, 1);
            } else {
                currentProject.putValue(EXCLUSIVE_KEY, 0);
            }
            currentProject.putValue("monitoring_reverb_volume", reverbValue);

            // The store returns 0 or less on failure. This counts as a database error and stops
            // the loop before any resources are unzipped.
            long newProjectId = database.insertRecord(TransferEntityType.PROJECT, currentProject.getValues());
            if (newProjectId <= 0) {
                LogUtils.debug("Transfer project " + oldProjectId + " insert db error");
                hasProgressFailed = true;
                hasDbError = true;
                break;
            }

            // Status 1 marks a project whose row exists but whose restore is not final; cancel and
            // failure cleanup delete exactly the projects with this status.
            currentProject.setTransferStatus(1);
            currentProject.setId(newProjectId);
            LogUtils.debugWithTag(TRANSFER_TAG, " insert db project oldid " + oldProjectId + " newPid " + newProjectId);

            try {
                // Any exception while unpacking this project's resources stops the restore without
                // the database-error flag, so it later gets the generic dialog.
                zipArchive.unzipResource(zipUri, oldProjectId, newProjectId, callback);
            } catch (Exception e) {
                LogUtils.debugWithTag(TRANSFER_TAG, " unZip resource error pid" + newProjectId);
                hasProgressFailed = true;
                break;
            }

            currentProject.updateIds(oldProjectId, newProjectId);
            boolean insertFailed = false;
            for (TrackRecord currentTrack : currentProject.getTracks()) {
                // Rows without an _id value are skipped at every level of the hierarchy.
                if (!currentTrack.hasValue("_id")) continue;

                long oldTrackId = currentTrack.getId();
                // Only tracks that remapProject accepts for this project are inserted, each with
                // its pitch default applied first.
                if (currentTrack.remapProject(oldProjectId, newProjectId)) {
                    currentTrack.removeId();
                    currentTrack.setDefaultPitchOn();
                    long newTrackId = database.insertRecord(TransferEntityType.TRACK, currentTrack.getValues());

                    if (newTrackId <= 0) {
                        insertFailed = true;
                        LogUtils.debug("Transfer track " + oldTrackId + " insert db error");
                        hasDbError = true;
                        insertFailed = true;
                    } else {
                        LogUtils.debugWithTag(TRANSFER_TAG, " insert db track oldid " + oldTrackId + " newid " + newTrackId);
                        // Every region is offered to each newly inserted track, and remapTrackIds
                        // on the old project and track ids decides which ones go under this track
                        // with the new ids.
                        for (TrackData currentRegion : currentProject.getRegions()) {
                            long newRegionId;
                            if (!currentRegion.hasValue("_id")) continue;
                            long oldRegionId = currentRegion.getId();

                            if (currentRegion.remapTrackIds(oldProjectId, oldTrackId, newProjectId, newTrackId)) {
                                currentRegion.removeId();
                                newRegionId = this.database.insertRecord(TransferEntityType.REGION, currentRegion.getValues());

                                if (newRegionId <= 0) {
                                    insertFailed = true;
                                    LogUtils.debug("Transfer region " + oldRegionId + " insert db error");
                                    hasDbError = true;
                                    insertFailed = true;
                                    break;
                                }
                                LogUtils.debugWithTag(TRANSFER_TAG, " insert db region oldid " + oldRegionId + " newid " + newRegionId);

                                // Takes are matched against the old project, track and region ids
                                // of the region just inserted, and then moved to the new ids.
                                for (TakeRecord currentTake : currentProject.getTakes()) {
                                    if (!currentTake.hasValue("_id")) continue;
                                    long oldTakeId = currentTake.getId();

                                    if (currentTake.remapProjectTrackRegion(oldProjectId, oldTrackId, oldRegionId, newProjectId, newTrackId, newRegionId)) {
                                        currentTake.removeId();
                                        long newTakeId = this.database.insertRecord(TransferEntityType.TAKE, currentTake.getValues());

                                        if (newTakeId <= 0) {
                                            insertFailed = true;
                                            LogUtils.debug("Transfer take " + oldTakeId + " insert db error");
                                            hasDbError = true;
                                            insertFailed = true;
                                            break;
                                        }
                                        LogUtils.debugWithTag(TRANSFER_TAG, " insert db take oldid " + oldTakeId + " newid " + newTakeId);

                                        // Take effect areas follow their take and region;
                                        // remapTakeAndRegion is given no project id.
                                        for (TakeEffectAreaRecord currentArea : currentProject.getTakeEffectAreas()) {
                                            if (!currentArea.hasValue("_id")) continue;
                                            long oldAreaId = currentArea.getId();

                                            if (currentArea.remapTakeAndRegion(oldTakeId, oldRegionId, newTakeId, newRegionId)) {
                                                currentArea.removeId();
                                                long newAreaId = this.database.insertRecord(TransferEntityType.TAKEEFFECTAREA, currentArea.getValues());
                                                if (newAreaId <= 0) {
                                                    insertFailed = true;
                                                    LogUtils.debug("Transfer takeEffectArea " + oldAreaId + "insert db error");
                                                    hasDbError = true;
                                                    insertFailed = true;
                                                    break;
                                                }
                                                LogUtils.debugWithTag(TRANSFER_TAG, "insert db takeeffectarea oldid" + oldAreaId + "newid " + newAreaId);
                                            }
                                        }
                                        // insertFailed is checked after each inner loop, so one
                                        // failed insert unwinds the take, region and track loops
                                        // in turn.
                                        if (insertFailed) {
                                            break;
                                        }
                                    }
                                }
                                if (insertFailed) {
                                    break;
                                }
                            }
                        }
                    }
                }
                if (insertFailed) {
                    break;
                }
            }

            // A failure anywhere in the track hierarchy becomes a general failure and ends the
            // project loop.
            if (insertFailed) {
                hasProgressFailed = true;
                break;
            }

            // Metronome rows are inserted after dropping their id, with no remap call here; the
            // updateIds call above is the only id change made before this point.
            for (MetronomeRecord currentMetronome : currentProject.getMetronomes()) {
                if (!currentMetronome.hasValue("_id")) continue;

                currentMetronome.removeId();
                long newMetronomeId = database.insertRecord(TransferEntityType.METRONOME, currentMetronome.getValues());
                if (newMetronomeId <= 0) {
                    hasProgressFailed = true;
                    LogUtils.debug("Transfer metronome " + currentMetronome.getId() + " insert db error");
                    hasDbError = true;
                    hasProgressFailed = true;
                    break;
                }
            }

            if (hasProgressFailed) {
                break;
            }

            // Export parameter rows are handled like metronomes: the id is dropped and the row is
            // inserted without a remap call here.
            for (ExportParameterRecord currentParam : currentProject.getExportParameters()) {
                if (!currentParam.hasValue("_id")) continue;

                currentParam.removeId();
                long newParamId = database.insertRecord(TransferEntityType.EXPORTPARAMETER, currentParam.getValues());
                if (newParamId <= 0) {
                    hasProgressFailed = true;
                    LogUtils.debug("Transfer exportparameter " + currentParam.getId() + " insert db error");
                    hasDbError = true;
                    hasProgressFailed = true;
                    break;
                }
            }

            if (hasProgressFailed) {
                break;
            }

            // Each interval accepted by remapProjectAndPath is inserted, and then its effects and
            // subtitles are inserted under the new interval id.
            for (IntervalRecord currentInterval : currentProject.getIntervals()) {
                if (!currentInterval.hasValue("_id")) continue;
                long oldIntervalId = currentInterval.getId();

                if (currentInterval.remapProjectAndPath(oldProjectId, newProjectId)) {
                    currentInterval.removeId();
                    String intervalPath = currentInterval.getValues().getAsString("path");
                    String currentPackage = MusicProApp.getAppContext().getPackageName();
                    LogUtils.debug("Transfer intervals: " + currentPackage + " from " + packageName + " from path : " + intervalPath);

                    // When the archive came from another package, that package name is replaced in
                    // the path. With source a.b and current a.c, /data/a.b/x becomes /data/a.c/x.
                    // An empty source name leaves the path unchanged.
                    if (!packageName.equals("") && !currentPackage.equals(packageName)) {
                        intervalPath = intervalPath.replace(packageName, currentPackage);
                        LogUtils.debug("Transfer intervals update path to: " + intervalPath);
                    }

                    currentInterval.getValues().put("path", intervalPath);
                    long newIntervalId = database.insertRecord(TransferEntityType.INTERVALS, currentInterval.getValues());

                    if (newIntervalId <= 0) {
                        hasProgressFailed = true;
                        LogUtils.debug("Transfer intervals " + oldIntervalId + " insert db error");
                        hasDbError = true;
                        hasProgressFailed = true;
                        break;
                    }
                    LogUtils.debugWithTag(TRANSFER_TAG, " insert db intervals oldid " + oldIntervalId + " newid " + newIntervalId);

                    for (EffectRecord currentEffect : currentProject.getEffects()) {
                        if (!currentEffect.hasValue("_id")) continue;
                        long oldEffectId = currentEffect.getId();

                        // Effects are matched on the old project and interval ids and moved to the
                        // new ones.
                        if (currentEffect.remapProjectAndInterval(oldProjectId, oldIntervalId, newProjectId, newIntervalId)) {
                            currentEffect.removeId();
                            long newEffectId = database.insertRecord(TransferEntityType.EFFECTS, currentEffect.getValues());

                            if (newEffectId <= 0) {
                                hasProgressFailed = true;
                                LogUtils.debug("Transfer effect " + oldEffectId + " insert db error");
                                hasDbError = true;
                                hasProgressFailed = true;
                                break;
                            }
                            LogUtils.debugWithTag(TRANSFER_TAG, " insert db effect oldid " + oldEffectId + " newid " + newEffectId);
                        }
                    }

                    if (hasProgressFailed) {
                        break;
                    }

                    for (SubtitleData currentSubtitle : currentProject.getSubtitles()) {
                        if (!currentSubtitle.hasValue("_id")) continue;
                        long oldSubtitleId = currentSubtitle.getId();

                        // Subtitles are matched the same way as effects, on the old project and
                        // interval ids.
                        if (currentSubtitle.remapIntervalIds(oldProjectId, oldIntervalId, newProjectId, newIntervalId)) {
                            currentSubtitle.removeId();
                            long newSubtitleId = database.insertRecord(TransferEntityType.SUBTITLES, currentSubtitle.getValues());

                            if (newSubtitleId <= 0) {
                                hasProgressFailed = true;
                                LogUtils.debug("Transfer subtitle " + oldSubtitleId + " insert db error");
                                hasDbError = true;
                                hasProgressFailed = true;
                                break;
                            }
                            LogUtils.debugWithTag(TRANSFER_TAG, " db subtitle oldid " + oldSubtitleId + " newid " + newSubtitleId);
                        }
                    }

                    if (hasProgressFailed) {
                        break;
                    }
                }
            }

            if (hasProgressFailed) {
                break;
            }
        }

        // The cancel flag is checked only after the loop ends. A cancelled restore deletes the
        // status-1 projects and returns with no dialog and no callback.
        if (ZipTransfer.isCancelled()) {
            LogUtils.debug("restore canceled");
            List<Long> failedProjects = new ArrayList<>();

            for (ProjectData project : projects) {
                if (project.getTransferStatus() == 1) {
                    failedProjects.add(project.getId());
                }
            }

            clearRestoreProjects(failedProjects);
            return;
        }

        // On success, every project moves to status 2 both in memory and in the store, so later
        // cleanup leaves it alone.
        if (!hasProgressFailed) {
            int targetStatus = 2;
            for (ProjectData project : projects) {
                project.setTransferStatus(targetStatus);
                database.updateTransferStatus(project.getId(), targetStatus);
                File projectDir = ProjectDirectory.getProjectDir(project.getId());
                File[] fileList = projectDir.listFiles();

                if (fileList != null) {
                    for (File child : fileList) {
                        // Any file in the project folder whose name contains .wave_ is deleted;
                        // the results of delete are ignored.
                        if (child.getName().contains(".wave_")) {
                            child.delete();
                        }
                    }
                }
            }
            // Progress 100 is the only success signal sent to the callback from here.
            callback.onProgress(100);
        } else {
            if (!TextUtils.isEmpty(duplicateProjectName)) {
                if (ZipTransfer.isCancelled()) return;
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // The copy is needed because duplicateProjectName is reassigned earlier and so
                    // cannot be captured by the lambda directly.
                    String errorMsg = duplicateProjectName;
                    MainHandler.getInstance().post(() -> {
                        showMessageOnMainThread(errorMsg, callback);
                    });
                } else {
                    showMessageDialog(duplicateProjectName, callback);
                }

                TaskExecutor.getInstance().execute(ProjectTransferManager::notifyProjectError);
            } else {
                // Failures that were not too-long names show the database message when an insert
                // failed. Otherwise, as after an unzip exception, they show the generic dialog and
                // log the notifier code 0.
                if (hasDbError) {
                    showErrorDialog(R.string.restore_error_database, callback);
                    TaskExecutor.getInstance().execute(ProjectTransferManager::notifyInsertError);
                } else {
                    showErrorDialog(null, callback);
                    TaskExecutor.getInstance().execute(ProjectTransferManager::notifyRestoreSuccess);
                }
            }

            // Cleanup runs after the dialog is queued, removing the rows and folders of every
            // project that reached status 1.
            List<Long> failedIds = new ArrayList<>();
            for (ProjectData project : projects) {
                if (project.getTransferStatus() == 1) {
                    failedIds.add(project.getId());
                }
            }

            clearRestoreProjects(failedIds);
        }
    }

    /**
     * Each notifier passes a fixed code to logRestoreError and is run on TaskExecutor by its
     * caller.
     */
    private static void notifyContentModifiedAgain() {
        AnalyticsEvents.logRestoreError(STATE_TWO);
    }

    private static void notifyContentModified() {
        AnalyticsEvents.logRestoreError(STATE_TWO);
    }

    private static void notifyZipContentError() {
        AnalyticsEvents.logRestoreError(STATE_THREE);
    }

    private static void notifyNotZipFile() {
        AnalyticsEvents.logRestoreError(STATE_FOUR);
    }

    private static void notifyProjectError() {
        AnalyticsEvents.logRestoreError(5);
    }

    private static void notifyCancelled() {
        AnalyticsEvents.logRestoreError(STATE_ONE);
    }

    private static void notifyRestoreSuccess() {
        AnalyticsEvents.logRestoreError(RESULT_OK);
    }

    private static void notifyInsertError() {
        AnalyticsEvents.logRestoreError(RESULT_OK);
    }

    private static void notifyRestoreDone() {
        AnalyticsEvents.logRestoreError(RESULT_OK);
    }

    /**
     * Only forwards to showMessageDialog; the switch to the main thread is done by the caller's
     * post.
     */
    private void showMessageOnMainThread(String text, TransferViewModel.TransferListener2 callback) {
        showMessageDialog(text, callback);
    }

    /**
     * Compares every title with the trimmed name and does not stop at the first match. A null list
     * gives false, and with Song existing, a name of Song with a trailing space counts as taken.
     */
    private boolean containsProjectName(List<Scene> projectList, String name) {
        boolean exists = false;
        if (projectList != null) {
            for (Scene scene : projectList) {
                if (scene.getTitle().equals(name.trim())) {
                    exists = true;
                }
            }
        }
        return exists;
    }

    /**
     * Each project folder is removed together with everything inside it.
     */
    private void deleteProjectFiles(List<Long> ids) {
        // Each id is unboxed from Object to long and mapped to the folder root/id, so id 12
        // removes root/12. Ids without a folder are skipped.
        for (Object projectIdObj : ids) {
            long pId = (long) projectIdObj;
            File folder = new File(ProjectDirectory.getRootDir().getPath() + File.separator + pId);

            if (folder.exists()) {
                deleteRecursively(folder);
            }
        }
    }

    /**
     * Deletes children before the parent, since File.delete cannot remove a non-empty directory.
     * Return values are ignored, so anything that fails to delete stays behind unreported.
     */
    private void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Removes the database rows before the folders. A null list is only logged, while an empty
     * list passes through to both steps.
     */
    private void clearRestoreProjects(List<Long> failedProjectIds) {
        if (failedProjectIds == null) {
            LogUtils.warn("clearRestoreProjects ids == null");
            return;
        }
        database.deleteByIds(failedProjectIds);
        deleteProjectFiles(failedProjectIds);
    }

    /**
     * Builds the export config from the shared projects list and the device's identity. On a
     * JSONException, the partly filled object is returned and exportZip goes on with it.
     */
    private JSONObject createConfig() {
        JSONObject configObj = new JSONObject();
        try {
            configObj.put(APP_VERSION_KEY, "1.1.1.A.0.10");
            configObj.put(PACKAGE_NAME_KEY, MusicProApp.getAppContext().getPackageName());

            // Vendor platforms report the fixed device string and the real exclusivity flag; all
            // other devices report Build.MANUFACTURER and false.
            if (AppUtils.isVendorPlatform()) {
                configObj.put(DEVICE_INFO_KEY, SONY_DEVICE);
                if (AppUtils.isMusicProExclusive()) {
                    configObj.put(EXCLUSIVE_KEY, true);
                } else {
                    configObj.put(EXCLUSIVE_KEY, false);
                }
            } else {
                configObj.put(DEVICE_INFO_KEY, Build.MANUFACTURER);
                configObj.put(EXCLUSIVE_KEY, false);
            }

            // Adds this device's hashed id to each project's id list unless it is already present.
            // a,b becomes a,b,c for device c, a,c stays a,c, and an empty or missing list becomes
            // c.
            String deviceId = DeviceIdUtils.getHashedAndroidId();
            JSONArray projectJsonArray = new JSONArray();

            for (ProjectData project : projects) {
                String currentIdsStr = project.getValues().getAsString(MUSICPRO_ID_KEY);
                String finalIdsStr;

                if (currentIdsStr == null || currentIdsStr.isEmpty()) {
                    finalIdsStr = deviceId;
                } else {
                    String[] ids = currentIdsStr.split(",");
                    boolean idExists = false;

                    for (String id : ids) {
                        if (deviceId.equals(id)) {
                            idExists = true;
                            break;
                        }
                    }
                    if (idExists) {
                        finalIdsStr = currentIdsStr;
                    } else {
                        finalIdsStr = currentIdsStr + "," + deviceId;
                    }
                }

                project.getValues().put(MUSICPRO_ID_KEY, finalIdsStr);
                // toJson is called after the merge so the export carries the updated list. The
                // merged value also stays in the in-memory project values.
                projectJsonArray.put(project.toJson());
            }
            configObj.put(PROJECT_ARRAY_KEY, projectJsonArray);

            LogUtils.debugWithTag("createConfig ", configObj.toString());
        } catch (JSONException e) {
            LogUtils.debugWithTag(TRANSFER_TAG, " create data error");
        }
        return configObj;
    }

    /**
     * Keeps only scenes that have at least one track, preserving their order; the input list must
     * not be null.
     */
    private List<Scene> filterProjectsWithTracks(List<Scene> allProjects) {
        List<Scene> validProjects = new ArrayList<>();
        for (Scene scene : allProjects) {
            if (scene.getTracks().size() != 0) {
                validProjects.add(scene);
            }
        }
        return validProjects;
    }

    /**
     * Reads the static stopped flag in ZipTransfer that exportZip checks before it writes the zip.
     */
    public boolean isBackupStopped() {
        return ZipTransfer.isStopped();
    }

    /**
     * Sets the same static cancel flag as markRestoreCancelled. insertProjects reads it after its
     * loop, and showErrorDialog reads it before showing anything.
     */
    public void cancelRestore() {
        ZipTransfer.setCancelled(true);
    }

    /**
     * The cancel flag is cleared on the calling thread before the work is queued, so a cancel left
     * from an earlier restore cannot affect this one.
     */
    public void restore(Uri fileUri, TransferViewModel.TransferListener2 callback) {
        ZipTransfer.setCancelled(false);
        TaskExecutor.getInstance().execute(() -> {
            restoreFromUri(fileUri, callback);
        });
    }

    /**
     * Deletes the rows and folders of every project the store reports as pending transfer, using
     * each scene id widened to long.
     */
    public void clearAllRestoreProjects() {
        List<Scene> restoringProjects = ProjectStore.getInstance(MusicProApp.getAppContext()).getPendingTransferProjects();
        List<Long> projectIds = new ArrayList<>();
        for (Scene scene : restoringProjects) {
            projectIds.add((long) scene.getSceneId());
        }
        clearRestoreProjects(projectIds);
    }

    public void markBackupStopped() {
        ZipTransfer.setStopped(true);
    }

    public void markRestoreCancelled() {
        ZipTransfer.setCancelled(true);
    }

    /**
     * The stopped flag is cleared before the export is queued, so a stop requested afterwards can
     * still prevent the zip from being written.
     */
    public void backup(List<Integer> idList, TransferViewModel.TransferListener2 callback) {
        ZipTransfer.setStopped(false);
        TaskExecutor.getInstance().execute(() -> {
            exportZip(idList, callback);
        });
    }
}
