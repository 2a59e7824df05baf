package jp.co.draratro.mc.musicpro.video.export;

import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NamedThreadFactory;

/**
 * video data save Service. (not Service class.)
 */
public class VideoSaveService {

    /**
     * lock serializes listener calls, while status is guarded by this object.
     */
    private final Object lock = new Object();

    private SaveListener listener;

    private ExecutorService executor;

    private VideoExporter2 currentSaver;

    private final ExportListener saverListener = new ExportListener() {
        @Override
        public void onPrepared() {
            // A prepared notification shuts the executor down. startSaver creates a new one when
            // needed.
            notifyStopped();
        }

        @Override
        public void onFinished(int returnCode, Uri uri, String fileName) {
            notifyFinished(returnCode, uri, fileName);
        }

        @Override
        public void onProgress(long totalSamples, long samplesDone) {
            notifyProgress(totalSamples, samplesDone);
        }
    };

    /**
     * 0 until a result is recorded, and the first non-zero code wins. After cancel sets 1, a
     * later finish reports 1 instead of the saver's own code.
     */
    private int status = 0;

    /**
     * totalSamples holds the total sample count and samplesDone the done count, as set in
     * onSaverProgress.
     */
    private final AtomicLong totalSamples = new AtomicLong(0);

    private final AtomicLong samplesDone = new AtomicLong(0);

    /**
     * constructor
     */
    public VideoSaveService() {
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(this));
    }

    private void notifyStopped() {
        abortSaver();
    }

    private void notifyFinished(int returnCode, Uri currentUri, String videoName) {
        onSaverFinished(returnCode, currentUri, videoName);
    }

    private void notifyProgress(long totalSamples, long sampleDone) {
        onSaverProgress(totalSamples, sampleDone);
    }

    private void shutdownExecutor() {
        LogUtils.debugWithTag("VideoProjectExport", "VideoSaveService cancelSaver()");
        if (null != executor) {
            // shutdownNow interrupts the running saver and drops queued ones. The field is nulled
            // so startSaver builds a fresh executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    private void abortSaver() {
        shutdownExecutor();
    }

    private void onSaverFinished(int returnCode, Uri currentUri, String videoName) {
        synchronized (this) {
            // The first finish code is stored. Any later finish reports the stored code.
            if (status == 0) {
                status = returnCode;
            } else {
                returnCode = status;
            }
        }

        synchronized (lock) {
            if (null != listener) {
                listener.onSaveFinished(returnCode, currentUri, videoName);
            }
        }

        if (returnCode == 6) {
            LogUtils.infoWithTag("VideoProjectExport", "Saver is busy.");
        }


        // Detached after notifying, so a late callback from this saver cannot reach the listener
        // again.
        synchronized (this) {
            if (null != currentSaver) {
                currentSaver.setListener(null);
                currentSaver = null;
            }
        }
    }

    private void onSaverProgress(long totalSamples, long sampleDone) {
        this.totalSamples.set(totalSamples);
        samplesDone.set(sampleDone);
        synchronized (lock) {
            if (null != listener) {
                listener.onSaveProgress(totalSamples, sampleDone);
            }
        }
    }

    /**
     * cancel saving video.
     */
    public void cancel() {
        LogUtils.debugWithTag("VideoProjectExport", "VideoSaveService cancel()");
        synchronized (this) {
            status = 1;

            // Detaching first keeps the cancelled saver's callbacks out of this service.
            if (null != currentSaver) {
                currentSaver.setListener(null);
                currentSaver = null;
            }
        }

        shutdownExecutor();
    }

    /**
     * set callback.
     */
    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    /**
     * start video save process.
     *
     * @param in save video parameter.
     */
    @SuppressWarnings("resource")
    public void startSaver(VideoExportFactory.ExportParams in) {
        LogUtils.debugWithTag("VideoProjectExport", "VideoSaveService startSaver(VideoSaverInput)");
        // Each call creates a new saver and replaces currentSaver. The single-thread executor runs
        // submitted savers one after another.
        synchronized (this) {
            currentSaver = VideoExportFactory.createExporter(in);
            currentSaver.setListener(saverListener);
        }

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(this));
        }

        executor.submit(currentSaver); // Not using the result
    }

    /**
     * terminate this thread.
     */
    public void stop() {
        // Stops the executor only. status, listener and currentSaver are left as they are.
        LogUtils.debugWithTag("VideoProjectExport", "VideoSaveService stop()");
        shutdownExecutor();
    }
}
