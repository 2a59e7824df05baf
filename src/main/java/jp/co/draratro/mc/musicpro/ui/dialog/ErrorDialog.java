/*
 * Builds and shows an error dialog for one ErrorType. The constructors set the error type and,
 * optionally, a required byte count for storage errors or the high-quality progress bar that the
 * tuning messages read. show() gets its text from buildErrorMessage(), which hands both
 * download-error types to buildCommonMessage(), and attaches an OK handler chosen by type. Strings
 * are resolved through the application context, so no Activity is needed.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.view.View;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityProgressBar;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class ErrorDialog {
    private ErrorType errorType;
    private HighQualityProgressBar progressBar;
    /**
     * -1 means no byte count was given; buildErrorMessage() then falls back to the library's
     * internal threshold.
     */
    private long requiredBytes = -1;

    public ErrorDialog(ErrorType errorType) {
        this.errorType = errorType;
    }

    public ErrorDialog(ErrorType errorType, long requiredBytes) {
        this.errorType = errorType;
        this.requiredBytes = requiredBytes;
    }

    public ErrorDialog(ErrorType errorType, HighQualityProgressBar progressBar) {
        this.errorType = errorType;
        this.progressBar = progressBar;
    }

    /**
     * Runs as the dismiss task of the non-waiting dialog, so the storage-full analytics event is
     * logged when a storage error dialog is dismissed.
     */
    private void logStorageError() {
        if (errorType == ErrorType.ERROR_STORAGE || errorType == ErrorType.ERROR_STORAGE_HIGH_QUALITY_START){
            AnalyticsEvents.logStorageFullError();
        }
    }

    /**
     * Waiting-for-network gets the Wi-Fi guidance text. Other types get the short temporary-error
     * text when there is no network error and the progress bar cannot tune, and the retry
     * instructions otherwise. Because of short-circuit evaluation, progressBar is read only when
     * the network error is ERROR_NONE.
     */
    public String buildCommonMessage() {
        StringBuffer sb = new StringBuffer();

        if (errorType == ErrorType.ERROR_STUDIO_TUNING_DOWNLOAD_WAIT_FOR_NET) {
            sb.append(getString(R.string.high_quality_only_wifi));
            sb.append(getString(R.string.must_connect_wifi_during_downloading));
            sb.append("\n");
            sb.append(getString(R.string.disconnect_will_stop_downloading));
        } else {
            if (ErrorDialogHelper.getNetworkError() == ErrorType.ERROR_NONE && !progressBar.canTune()) {
                sb.append(getString(R.string.sorry_error));
                sb.append(getString(R.string.temporary_error));
            } else {
                sb.append(getString(R.string.re_try_tuning));
                sb.append("\n\n");
                sb.append(getString(R.string.exit_app_if_not_success));
                sb.append("\n\n");
                sb.append(getString(R.string.temporary_error));
            }
        }

        return sb.toString();
    }

    /**
     * Maps each handled type to its text; a type without a case returns an empty string. The
     * tuning-error case reads progressBar, so it relies on the progress-bar constructor.
     */
    public String buildErrorMessage() {
        String errorMessage = "";
        switch (errorType) {
            case ERROR_DURATION:
                // Both format arguments are fixed at 10.
                errorMessage = String.format(getString(R.string.error_dur),
                        10,
                        10);
                break;
            case ERROR_NET:
                errorMessage = getString(R.string.no_network);
                break;
            case ERROR_DELETE:
                errorMessage = getString(R.string.error_r_file_text) +
                        getString(R.string.error_delete);
                break;
            case ERROR_COPY:
                errorMessage = getString(R.string.error_r_file_text) +
                        getString(R.string.error_copy);
                break;
            case ERROR_STUDIO_TUNING:
                errorMessage = getString(R.string.failed_tuning) +
                        getString(R.string.exit_app) +
                        getString(R.string.bad_network);
                break;
            case ERROR_STUDIO_TUNING_UPLOAD_NET_ERROR:
                errorMessage = new StringBuffer()
                        .append(AppUtils.getFormattedString(R.string.unable_to_access_server))
                        .append("\n\n")
                        .append(AppUtils.getFormattedString(R.string.temporary_error))
                        .toString();
                break;
            case ERROR_STUDIO_TUNING_ERROR:
                errorMessage = new StringBuffer()
                        .append(getString(R.string.re_try_tuning))
                        .append("\n\n")
                        .append(String.format(getString(R.string.server_error),
                                progressBar.getErrorCode()))
                        .append("\n\n")
                        .append(getString(R.string.exit_app_if_not_success))
                        .append("\n\n")
                        .append(getString(R.string.temporary_error))
                        .toString();
                break;
            case ERROR_STUDIO_TUNING_DOWNLOAD_ERROR:
            case ERROR_STUDIO_TUNING_DOWNLOAD_WAIT_FOR_NET:
                errorMessage = buildCommonMessage();
                break;
            case ERROR_STORAGE:
            case ERROR_STORAGE_HIGH_QUALITY_START:
                String thresholdTemplate = getString(R.string.storage_space_low);
                // Example: new ErrorDialog(ERROR_STORAGE, 500) formats 500 into the template; with
                // the one-argument constructor requiredBytes stays -1 and the internal threshold
                // is used instead.
                long threshold = requiredBytes != -1 ? requiredBytes : MusicLibraryUtil.getInternalThreshold();
                errorMessage = String.format(thresholdTemplate, threshold);
                break;
        }

        return errorMessage;
    }

    /**
     * Only logs; the download keeps running in the background and nothing is reset or cleared.
     */
    private static boolean onNetWaitClick(DialogNormal normal, View view) {
        LogUtils.errorWithTag("ErrorDlg", "download wait for net. running in background.");
        return false;
    }

    /**
     * Resets the progress bar when one was supplied; upload network errors and download errors
     * also clear all stored high-quality settings.
     */
    private boolean onRetryClick(DialogNormal normal, View view) {
        if (progressBar != null){
            progressBar.reset();
        }

        if (errorType == ErrorType.ERROR_STUDIO_TUNING_UPLOAD_NET_ERROR ||
                errorType == ErrorType.ERROR_STUDIO_TUNING_DOWNLOAD_ERROR) {
            HighQualitySettings.getInstance().clearAll();
        }

        return false;
    }

    public void show() {
        // The waiting dialog has no dismiss task, so it never logs a storage error; every other
        // type gets the retry handler plus storage logging on dismiss.
        if (errorType == ErrorType.ERROR_STUDIO_TUNING_DOWNLOAD_WAIT_FOR_NET) {
            new DialogNormal<>()
                    .setMessage(buildErrorMessage())
                    .setOkButton(null, (dialogNormal, view) -> onNetWaitClick(dialogNormal, view))
                    .show();
        } else {
            new DialogNormal<>()
                    .setMessage(buildErrorMessage())
                    .setOkButton(null, (ErrorDialog.this::onRetryClick))
                    .setOnDismissTask(this::logStorageError)
                    .show();
        }
    }

    private String getString(int resId) {
        return MusicProApp.getAppContext().getResources().getString(resId);
    }
}
