package jp.co.draratro.mc.musicpro.transfer;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;

import jp.co.draratro.mc.musicpro.base.BaseViewModel;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.model.ProjectDataStore;

/**
 * View model that sends every transfer request to one ProjectTransferManager, built over the data
 * store of the DataModels that ViewModelFactory hands in.
 */
public class TransferViewModel extends BaseViewModel<DataModels> {

    private ProjectDataStore model;
    private ProjectTransferManager manager;

    public TransferViewModel(@NonNull Application application) {
        super(application);
        initManager();
    }

    public TransferViewModel(@NonNull Application application, DataModels models) {
        super(application, models);
        initManager();
    }

    /**
     * Both constructors call this, so model and manager are set before any transfer method can
     * run.
     */
    private void initManager() {
        model = repository.getTrackGroupModel();
        manager = new ProjectTransferManager(model);
    }


    /**
     * Stops the running backup.
     */
    public void stopBackup() {
        manager.markBackupStopped();
    }


    /**
     * Cancels the running restore.
     */
    public void cancelRestore() {
        manager.markRestoreCancelled();
    }


    /**
     * Clears all restored project data.
     */
    public void clearAllRestoreProjects() {
        manager.clearAllRestoreProjects();
    }

    /**
     * Triggers backup/export of selected tracks.
     *
     * @param trackIndexes indexes of tracks selected for backup
     */
    public void exportTracks(List<Integer> trackIndexes, TransferListener2 listener) {
        manager.backup(trackIndexes, listener);
    }


    /**
     * Cancels the restore operation.
     */
    public void cancelTransfer() {
        manager.cancelRestore();
    }


    /**
     * Restores a project from the given file.
     *
     * @param uri Uri of the file to restore
     */
    public void importFile(Uri uri, TransferListener2 listener) {
        manager.restore(uri, listener);
    }

    /**
     * Callback set passed with backup and restore calls to receive progress, completion or
     * failure.
     */
    public interface TransferListener2 {

        void onProgress(int progress);

        void onComplete();

        void onFailed();
    }
}
