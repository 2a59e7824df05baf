package jp.co.draratro.mc.musicpro.util;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.ui.dialog.ErrorDialog;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityProgressBar;

/**
 * A utility class for checking and displaying error dialogs based on various conditions.
 **
 * - If the project duration exceeds a predefined limit (10 minutes)
 * - If the device is offline
 * - If there is low storage space
 *
 * Each condition corresponds to an {@link ErrorType} enumeration and triggers an error dialog when encountered.
 */
public class ErrorDialogHelper {
    public static final int DURATION_LIMIT_MINUTES = 10;
    /**
     * 10 min × 60 s × 1000 ms = 600,000 ms. getDurationError compares the project offset against
     * this value.
     */
    public static final int DURATION_LIMIT_MS = 10 * 60 * 1000;
    public static final int DURATION_LIMIT_3 = 11;

    /**
     * Checks run in the order duration, storage, network. The first failure shows its dialog and
     * returns false, so each call shows at most one dialog.
     */
    public static boolean canImport(Project project, FragmentManager fm) {
        ErrorType type = getDurationError(project);
        if (isError(type)) {
            showErrorDialog(ErrorType.ERROR_DURATION, fm);
            return false;
        }

        type = getStorageError();
        if (isError(type)) {
            showErrorDialog(ErrorType.ERROR_STORAGE, fm);
            return false;
        }

        type = getNetworkError();
        if (isError(type)) {
            showErrorDialog(ErrorType.ERROR_NET, fm);
            return false;
        }

        ProjectManager projectManager = ProjectManager.getInstanceForContext(MusicProApp.getAppContext());
        long id = projectManager.getProjectId();
        type = getStudioTuningError(id);
        // The Studio Tuning state does not block the import.
        isError(type);
        return true;
    }

    /**
     * Constructs an ErrorType from the project's duration.
     *
     * @param project Music project object
     * @return the ErrorType
     */
    public static ErrorType getDurationError(Project project) {
        // A null project is not an error. The check is strict: an offset of exactly 600,000 ms
        // passes, and 600,001 fails.
        ErrorType error = ErrorType.ERROR_DURATION;
        if (project == null) {
            error = ErrorType.ERROR_NONE;
        } else {
            long duration = project.getOffset();
            if (duration > DURATION_LIMIT_MS) {
                error = ErrorType.ERROR_DURATION;
            } else {
                error = ErrorType.ERROR_NONE;
            }
        }
        return error;
    }

    /**
     * Construct the Network Error Type
     * @return the Network Error Type
     */
    public static ErrorType getNetworkError() {
        ErrorType type = ErrorType.ERROR_NONE;

        if (NetworkUtils.isOffline(MusicProApp.getAppContext())) {
            type = ErrorType.ERROR_NET;
        }
        return type;
    }

    /**
     * @param trackId Track Id
     * @param errorType Tracks' error type.
     * @return the error type
     */
    private static ErrorType getCloudError(long trackId, ErrorType errorType) {
        // Returns the caller's errorType only when HighQualitySettings contains the track.
        // Otherwise it returns ERROR_NONE.
        ErrorType type = ErrorType.ERROR_NONE;

        HighQualitySettings highQualitySettings = HighQualitySettings.getInstance();
        if (highQualitySettings.containsTrack(trackId)) {
            type = errorType;
        }

        return type;
    }

    /**
     * Check for cloud error and, if present, show an error dialog.
     *
     * @param trackId Track Id
     * @param errorType error type that corresponds to the specific error prompt dialog
     * @param fm  Fragment Manager
     * @return true if there is no error, false otherwise.
     */
    public static boolean checkAndShowCloudError(long trackId, ErrorType errorType, FragmentManager fm) {
        // The dialog shown is the caller's errorType. If ERROR_NONE is passed in, this always
        // returns true.
        ErrorType type = getCloudError(trackId, errorType);
        if (isError(type)) {
            showErrorDialog(errorType, fm);
            return false;
        }
        return true;
    }

    /**
     * Determine if an error occurred on the device because the available storage is low.
     *
     * @return the ErrorType
     */
    public static ErrorType getStorageError() {
        ErrorType type = ErrorType.ERROR_NONE;

        long availableInternalMemorySize = MusicLibraryUtil.getInternalAvailableMb();
        long threshold = MusicLibraryUtil.getInternalThreshold();

        // The comparison is inclusive: available space equal to the threshold already counts as
        // low.
        if (availableInternalMemorySize <= threshold) {
            type = ErrorType.ERROR_STORAGE;
        }

        return type;
    }

    /**
     * Check if the track is being processed by Studio Tuning.
     *
     * @param trackId track id
     * @return the ErrorType
     */
    private static ErrorType getStudioTuningError(long trackId) {
        ErrorType type = ErrorType.ERROR_NONE;

        HighQualitySettings highQualitySettings = HighQualitySettings.getInstance();
        // Only membership in HighQualitySettings is checked, not the processing state.
        if (highQualitySettings.containsTrack(trackId)) {
            type = ErrorType.ERROR_STUDIO_TUNING;
        }

        return type;
    }

    /**
     * Every value except ERROR_NONE counts as an error, including ERROR_STUDIO_TUNING.
     */
    private static boolean isError(ErrorType type) {
        return type != ErrorType.ERROR_NONE;
    }

    /**
     * Shows the corresponding Studio Tuning error dialog, based on the error code provided
     * during a background process that handles audio enhancement (e.g., upload, download, tuning).
     *
     * @param errorCode -1 -> Issue during audio tuning
     *                  6  -> Download failed
     *                  5  -> Upload failed due to network
     *                  7  -> Download waiting for network
     * @param fm Fragment manager
     * @param highQualityProgressBar High Quality Progress Bar
     */
    public static void showStudioTuningError(int errorCode, FragmentManager fm, HighQualityProgressBar highQualityProgressBar) {
        // Codes not listed below leave ERROR_NONE, and a dialog is still created with it.
        ErrorType errorType = ErrorType.ERROR_NONE;

        switch(errorCode) {
            case -1: {
                errorType = ErrorType.ERROR_STUDIO_TUNING_ERROR;
                break;
            }
            case 6: {
                errorType = ErrorType.ERROR_STUDIO_TUNING_DOWNLOAD_ERROR;
                break;
            }
            case 5: {
                errorType = ErrorType.ERROR_STUDIO_TUNING_UPLOAD_NET_ERROR;
                break;
            }
            case 7: {
                errorType = ErrorType.ERROR_STUDIO_TUNING_DOWNLOAD_WAIT_FOR_NET;
                break;
            }
            default: {
                break;
            }
        }
        showErrorDialogWithBar(errorType, fm, highQualityProgressBar);
    }

    /**
     * This method creates and displays an error dialog corresponding to the given error type
     * and associated track value.
     *
     * @param errorType the type of error that occurred
     * @param value the value related to the error (usually trackId)
     */
    public static void showErrorDialogWithValue(ErrorType errorType, long value) {
        ErrorDialog errorDialog = new ErrorDialog(errorType, value);
        errorDialog.show();
    }

    /**
     * Shows error dialog.
     * @param errorType the error type
     * @param fragmentManager FragmentManager
     */
    public static void showErrorDialog(ErrorType errorType, FragmentManager fragmentManager) {
        ErrorDialog errorDialog = new ErrorDialog(errorType);
        errorDialog.show();
    }

    /**
     * Shows error dialog with high quality progress bar
     * @param errorType the error type
     * @param fragmentManager FragmentManager of activity
     * @param highQualityProgressBar HighQualityBar
     */
    public static void showErrorDialogWithBar(ErrorType errorType, FragmentManager fragmentManager, HighQualityProgressBar highQualityProgressBar) {
        ErrorDialog errorDialog = new ErrorDialog(errorType, highQualityProgressBar);
        errorDialog.show();
    }

    /**
     * Helper to show a hint for the user.
     */
    public static void showHintToast(Context context){
        // A null context shows nothing. Otherwise the two hint lines are joined with a newline.
        if (context==null) return;
        String warning0 = AppUtils.getFormattedString(ResourceIds.String.hintFirstLine);
        String warning1 = AppUtils.getFormattedString(ResourceIds.String.hintSecondLine);
        ViewUtil.showShortToastText(context, warning0 +"\n"+warning1);
    }

}
