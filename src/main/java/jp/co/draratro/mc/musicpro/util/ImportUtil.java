/*
 * Converts an audio file into a new output file through WavExporter and shows a cancellable
 * progress dialog on the main thread. importFile posts the dialog, reads the source format on a
 * TaskExecutor thread, and then runs the converter in the calling thread, with progress posted
 * back to the main handler. A conversion exception or cancelImport ends in onImportComplete. That
 * deletes the output, calls the callback, dismisses the dialog and shows a one-time notice, and
 * closing the notice sends the format details to analytics. The cancel button and activity
 * destruction also delete the output and call the callback, without the notice.
 */
package jp.co.draratro.mc.musicpro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.IOException;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.format.WavExporter;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.ViewDialog;

public class ImportUtil {
    /**
     * Created by importFile; cleanup deletes it whenever it exists.
     */
    private File outputFile;
    /**
     * These four format fields are filled by readTrackInfo on a worker thread and read only for
     * analytics. They stay at 0 or null until that read finishes.
     */
    private String mimeType;
    private int sampleRate;
    private int channelCount;
    private String extension;

    private WavExporter converter;

    private ViewDialog progressDialog;
    private TextView messageView;
    private ProgressBar progressBar;
    private ImportCallback callback;
    private Context context;
    /**
     * Reset to false at the start of importFile and set true only when conversion throws; it is
     * also importFile's return value.
     */
    private boolean cancelled;
    /**
     * Stays set once shown, so the notice appears at most once per instance.
     */
    private DialogNormal<DialogNormal> completionDialog;

    /**
     * Create an importation util.
     * @param context Context
     * @param callback Callback method
     */
    public ImportUtil(Context context, ImportCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Start import the file to a new file.
     * @param inputPath input file path
     * @param outputPath output file path
     * @param fileName display file name
     * @return true if the conversion failed, false otherwise
     * @throws IOException IOException
     */
    public boolean importFile(String inputPath, String outputPath, String fileName) throws IOException {
        this.cancelled = false;
        // Posted because it builds views; messageView and progressBar stay null until this task
        // has run.
        MainHandler.getInstance().post(this::showProgressDialog);
        try {
            long startTime = System.currentTimeMillis();
            // Stereo float-PCM export settings.
            converter = new WavExporter(1.0f, 0, ChannelMode.CHANNEL_STEREO,
                    PcmBitDepth.PCM_FLOAT, false, "",
                    startTime, false, 1.0f);

            File sourceFile = new File(inputPath);
            outputFile = new File(outputPath);
            // createNewFile returns false when the file already exists, which is not treated as an
            // error; only success is logged.
            if (outputFile.createNewFile()) {
                LogUtils.debug("create file success");
            }
            // Text after the last dot, e.g. "song.m4a" gives "m4a". A name with no dot gives index
            // -1 + 1 = 0, so the whole name is used.
            extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            // Runs concurrently with the conversion below, so the format fields may not be set yet
            // when conversion ends.
            readTrackInfoAsync(inputPath);
            int startMicrosecond = 0;
            WavExporter.ProgressListener progressListener = new WavExporter.ProgressListener() {
                private void updateProgress(int progress) {
                    messageView.setText(AppUtils.getFormattedString(ResourceIds.String.importProgressFormat, progress));
                    progressBar.setProgress(progress);
                    // The dialog closes itself at 100%, and this success path shows no notice
                    // dialog.
                    if (progress == 100) {
                        if (progressDialog != null)
                            progressDialog.dismissAllowingStateLoss();
                    }

                }

                @Override
                public void onProgress(int percent) {
                    // Progress values are posted to the main handler because updateProgress
                    // touches views.
                    MainHandler.getInstance().post(() -> updateProgress(percent));
                }
            };
            converter.setProgressListener(progressListener);
            converter.addTrack(sourceFile, outputFile, startMicrosecond, 1.0f, 0f, null,
                    -1, false, false, false);
            converter.process();
        } catch (Exception e) {
            LogUtils.error("convert exception:" + e);
            this.cancelled = true;
            MainHandler.getInstance().post(this::onConversionFailed);
        } finally {
            // Runs on both success and failure.
            converter.reset();
        }
        return this.cancelled;
    }

    private void onConversionFailed() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        onImportComplete();
    }

    /**
     * Reads only the first track (index 0). A missing key gives 0 or "", and on IOException the
     * fields keep their earlier values; the extractor is released either way.
     */
    private void readTrackInfo(String inputPath) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(inputPath);
            MediaFormat trackFormat = extractor.getTrackFormat(0);
            sampleRate = trackFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
            channelCount = trackFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0;
            mimeType = trackFormat.containsKey(MediaFormat.KEY_MIME) ? trackFormat.getString(MediaFormat.KEY_MIME) : "";
        } catch (IOException e) {
            LogUtils.errorWithTagAndThrowable("PlayerCache", "get imported file info failed.", e);
        } finally {
            extractor.release();
        }
    }

    private void readTrackInfoAsync(String inputPath) {
        TaskExecutor.getInstance().execute(()->{
            readTrackInfo(inputPath);
        });
    }


    /**
     * Stops the converter first, then deletes the partial output; a failed delete is only logged.
     */
    private void cleanup() {
        if (converter != null) {
            converter.cancel();
        }
        if (outputFile != null && outputFile.exists()) {
            if (!outputFile.delete()) {
                LogUtils.error("delete file failed:" + outputFile.getAbsolutePath());
            }
        }
    }


    /**
     * Unlike onImportComplete, this path shows no notice and logs no analytics.
     */
    private void onCancelClicked(View v){
        progressDialog.dismissAllowingStateLoss();
        cleanup();
        if (callback != null) {
            callback.onImportDone();
        }
    }

    @SuppressLint("InflateParams")
    private void showProgressDialog() {
        // Skips building the dialog if conversion already failed before this posted task ran.
        if (cancelled) return;
        View dialogView = LayoutInflater.from(context).inflate(ResourceIds.Mipmap.importProgressDialog, null);
        progressDialog = new ViewDialog(dialogView, ResourceIds.Drawable2.progressDialogWidth, ResourceIds.Drawable2.progressDialogHeight);
        // The cast requires context to be an AppCompatActivity, or a ClassCastException is thrown.
        progressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), ViewDialog.TAG);
        TextView titleView = dialogView.findViewById(ResourceIds.Layout2.progressTitle);
        messageView = dialogView.findViewById(ResourceIds.Layout2.progressText);
        progressBar = dialogView.findViewById(ResourceIds.Layout2.progressBar);
        titleView.setText(context.getString(ResourceIds.String.importProgressTitle));
        dialogView.findViewById(ResourceIds.Layout2.cancelButton).setOnClickListener(this::onCancelClicked);
        if (context instanceof LifecycleOwner){
            ((LifecycleOwner) context).getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY){
                        synchronized (context) {
                            // isAdded limits this to a dialog that is still showing; nulling
                            // progressDialog afterwards keeps a later destroy event from repeating
                            // the cleanup and callback.
                            if (progressDialog != null && progressDialog.isAdded()) {
                                cleanup();
                                if (callback != null) {
                                    callback.onImportDone();
                                }
                                progressDialog.dismissAllowingStateLoss();
                                progressDialog = null;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shared end path for conversion failure and cancelImport.
     */
    private void onImportComplete() {
        cleanup();
        if (callback != null) {
            callback.onImportDone();
        }
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        if (completionDialog == null) {
            // show notice to user
            completionDialog = new DialogNormal<>();
            completionDialog.setTitle(ResourceIds.String.importNotice)
                    .setOkButton(ResourceIds.String.ok, null)
                    .setOnDismissTask(this::registerImportedTrack)
                    .show();
        }
    }

    private void registerImportedTrack() {
        // Any format field whose background read has not finished is logged as its default.
        AnalyticsEvents.logUnsupportedAudioImported(extension, mimeType, sampleRate, channelCount);
    }

    /**
     * Cancel import.
     */
    public void cancelImport() {
        // Cancelling goes through the same path as a failure, so it also deletes the output and
        // shows the notice.
        onImportComplete();
    }


    /**
     * Call back for audio import finish.
     */
    public interface ImportCallback {
        /**
         * callback message for audio import finish.
         */
        void onImportDone();
    }
}
