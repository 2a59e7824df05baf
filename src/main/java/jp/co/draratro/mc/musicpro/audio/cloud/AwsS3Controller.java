/*
 * Uploads and downloads files through the AWS transfer utility and tracks them in batches keyed by
 * a caller-chosen batch id, each batch holding one TransferTask per object key. The upload and
 * download listeners look up the task by transfer id under mLock, then update its state and
 * progress. They retry failed transfers by scheduling them again, check SHA-256 on finished
 * non-config downloads, and report to TransferCallback a percentage split into phases. Each batch
 * runs a freeze timer that fails stalled uploads or retries stalled downloads. Existence checks
 * and copy/delete calls go straight to the shared client on background threads.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.util.Md5Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.service.HighQualityWatch;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.CryptUtil;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;

public class AwsS3Controller {
    private static final String LOG_TAG = "S3LoadState";

    /**
     * Built once by the constructor and shared by every TransferUtility built here and by the
     * direct copy, delete, list and existence calls.
     */
    private AmazonS3Client s3Client = null;
    /**
     * Taken from the first non-null context passed to executeUpload or executeDownload, and
     * cleared by resetStates. Retries pass it to the scheduler. The freeze handlers do nothing
     * while it is null.
     */
    private Context mContext;

    /**
     * Shared by upload and download progress, so it holds whichever listener wrote it last.
     */
    private int mProgress = 0;
    /**
     * Written before the task lookup, so an unknown transfer id still overwrites it. The value is
     * forwarded as is to the callback.
     */
    private TransferState mUploadState = TransferState.UNKNOWN, mDownloadState = TransferState.UNKNOWN;

    private TransferCallback mCallback = null;
    private HighQualityWatch.WatchCallback mServiceCallback;
    /**
     * Guards both batch maps and every TransferTask and TransferBatch field that the listeners,
     * timers and schedulers touch.
     */
    private Object mLock = new Object();

    /**
     * Set from the task most recently looked up. The report methods read it to pick one of their
     * two analytics codes, at the moment the executor runs them.
     */
    private boolean mIsConfigFile = false;

    /**
     * Batch id to batch. executeDownload removes a batch's upload entry when it starts a download
     * with the same batch id.
     */
    private HashMap<Integer, TransferBatch> mSeqUploadStates = new HashMap<>();
    private HashMap<Integer, TransferBatch> mSeqDownloadStates = new HashMap<>();

    /**
     * One listener instance per direction serves every transfer; the transfer id in each callback
     * selects the task.
     */
    private BaseTransferListener mUploadListener = new UploadListener();
    private BaseTransferListener mDownloadListener = new DownloadListener();

    // For AWS Transfer
    public static final int CONNECTION_TIMEOUT_MS = 30 * 1000;
    public static final int SOCKET_TIMEOUT_MS = 30 * 1000;
    /**
     * Used for the client's own request retries, which are separate from the three transfer-level
     * retries counted in TransferTask.
     */
    private static final int MAX_ERROR_RETRIES = 5;
    /**
     * Passed to setNotificationThreshold by each constructor.
     */
    private static final int MAX_CONNECTIONS = 256;
    private static final int maxListItems = 100;
    /**
     * Appended to the renamed object key built in renameObject.
     */
    private static final String CLIENT_FILE_SUFFIX = ".client";

    // Constructor
    public AwsS3Controller(AWSCredentials credentials, TransferCallback callback) {
        // createS3Client reads the region from the session manager, so that manager must be ready
        // before any constructor runs.
        s3Client = createS3Client(credentials);
        s3Client.setNotificationThreshold(MAX_CONNECTIONS);
        mCallback = callback;
    }

    public AwsS3Controller(CognitoCachingCredentialsProvider credentialsProvider, TransferCallback callback) {
        s3Client = createS3ClientWithProvider(credentialsProvider);
        s3Client.setNotificationThreshold(MAX_CONNECTIONS);
        mCallback = callback;
    }

    public AwsS3Controller(CognitoAuthManager.CredentialsHolder holder, TransferCallback callback) {
        s3Client = createS3ClientWithProvider(holder.getProvider());
        s3Client.setNotificationThreshold(MAX_CONNECTIONS);

        mCallback = callback;
    }

    /**
     * Calls can come from transfer-listener threads, the freeze Timer thread or the SHA-256
     * thread. onDownloadStateChanged from the hash check and the timer runs while mLock is held.
     */
    public interface TransferCallback {
        void onUploadStateChanged(TransferState state);
        void onDownloadStateChanged(TransferState state);
        void onProgress(int prg);
        void onError(Exception e);
    }

    public void setServiceCallback(HighQualityWatch.WatchCallback callback) {
        mServiceCallback = callback;
    }

    /**
     * Logs progress and forwards errors unchanged. UploadListener keeps this onError, while
     * DownloadListener replaces it with retry handling.
     */
    class BaseTransferListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState state) { }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            LogUtils.debug("onProgressChanged  id=" + id + "   bytesCurrent=" + bytesCurrent + "   bytesTotal=" + bytesTotal);
        }

        @Override
        public void onError(int id, Exception ex) {
            if(mCallback != null) mCallback.onError(ex);
        }
    }

    class UploadListener extends BaseTransferListener {

        /**
         * Logs a single fixed analytics code when a progress callback has no tracked task.
         */
        private void reportUploadNoState() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 301);
        }

        private void reportUploadProgressMissing() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 309 : 302);
        }

        private void reportUploadProgress() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 310 : 303);
        }

        private void reportUploadRetry() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 311 : 304);
        }

        private void reportUploadCallbackSkipped() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 312 : 305);
        }

        private void reportUploadCompleteSkipped() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 313 : 306);
        }

        /**
         * Resolves the task, records its state and then does one of three things. It restarts on
         * failure, swallows the event while a restart is pending, or forwards the state to the
         * callback outside the lock.
         */
        @Override
        public void onStateChanged(int id, TransferState state) {

            mUploadState = state;

            TransferTask uploadState = null;
            synchronized (mLock) {
                uploadState = findStateById(mSeqUploadStates,id);

                if(uploadState != null) {
                    mIsConfigFile = uploadState.isConfigFile;
                    uploadState.state = state;

                    LogUtils.debugWithTag(LOG_TAG,"<upload> " + uploadState.key + " -> " + state);

                    // A FAILED upload restarts only if retries remain and CloudConfig.isEnabled is
                    // false. restartUpload queues a new transfer; when it registers under the same
                    // key, addTransfer reuses this task and prepareRetry decrements retriesLeft.
                    if(state == TransferState.FAILED && uploadState.canRetry() && !CloudConfig.isEnabled){
                        LogUtils.errorWithTag(LOG_TAG,"upload retry because of FAILED");
                        uploadState.restartUpload();
                        TaskExecutor.getInstance().execute(this::reportUploadRetry);
                        return;
                    }

                    // skip the callback while a retry is pending
                    if(uploadState.retryPending){
                        LogUtils.errorWithTag(LOG_TAG,"The callback is not called because the re-upload is being prepared.");
                        TaskExecutor.getInstance().execute(this::reportUploadCallbackSkipped);
                        return;
                    }
                } else {
                    LogUtils.errorWithTag(LOG_TAG,"objectLoadState == null");
                    return;
                }
            }

            // Runs outside mLock, so the callback may call back into this class without blocking
            // the listeners.
            if(mCallback != null) {
                mCallback.onUploadStateChanged(mUploadState);
            } else {
                TaskExecutor.getInstance().execute(this::reportUploadCompleteSkipped);
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            super.onProgressChanged(id, bytesCurrent, bytesTotal);

            TransferTask uploadState = null;
            synchronized (mLock) {
                // findStateById scans every batch, so the task's batchId is used below to fetch
                // its batch directly.
                uploadState = findStateById(mSeqUploadStates,id);

                if(uploadState != null) {

                    mIsConfigFile = uploadState.isConfigFile;
                    int seqUploadId = uploadState.batchId;

                    TransferBatch seqUploadState = mSeqUploadStates.get(seqUploadId);
                    if(seqUploadState == null) {
                        LogUtils.errorWithTag(LOG_TAG,"not found from uploadStates");
                        TaskExecutor.getInstance().execute(this::reportUploadProgressMissing);
                        return;
                    }

                    // keep watching
                    seqUploadState.startFreezeTimer(true);
                    seqUploadState.updateProgress(id, bytesCurrent,bytesTotal);
                    // Averages the per-file fraction over tasks of the same kind. For example, two
                    // audio files at 50/100 and 100/100 give (0.5 + 1.0) / 2 = 0.75.
                    double progress = seqUploadState.calculateProgress(uploadState.isConfigFile, true);

                    if (uploadState.isConfigFile) {
                        // Config uploads fill 90 to 99. Progress 0.5 gives 90 + (int)4.5 = 94, and
                        // 1.0 gives 99.
                        mProgress = 90 + (int) (9.0 * progress);
                    } else {
                        // Other uploads fill 0 to 90. Progress 0.75 gives (int)67.5 = 67.
                        mProgress = (int) (90.0 * progress);
                    }

                } else {
                    LogUtils.errorWithTag(LOG_TAG,"objectLoadState == null");
                    TaskExecutor.getInstance().execute(this::reportUploadNoState);
                    return;
                }
            }

            // UI
            HighQualityWatch.getInstance().updateAlarmWithCallback("highquality_upload", mProgress, mServiceCallback);

            LogUtils.debugWithTag(LOG_TAG,"mProgress = " + mProgress);

            if(mCallback != null) {
                mCallback.onProgress(mProgress);
            } else {
                TaskExecutor.getInstance().execute(this::reportUploadProgress);
            }
        }
    }

    class DownloadListener extends BaseTransferListener {
        private void reportDownloadProgress() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 519 : 509);
        }
        private void reportDownloadNoState() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 503);
        }

        private void reportDownloadCallbackSkipped() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 514 : 504);
        }

        private void reportDownloadProgressCallback() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 515 : 505);
        }

        /**
         * Runs on its own thread and keeps mLock while hashing, so other listener calls wait until
         * the hash finishes. A mismatch with retries left restarts the download and sends no
         * callback. Otherwise the callback gets COMPLETED, or FAILED on a mismatch.
         */
        private void verifyDownloadSha256(TransferState state, TransferTask downloadState){
            synchronized (mLock) {
                LogUtils.debugWithTag(LOG_TAG,"Calculate Sha256 in other thread.");
                // verifySha256 returns false when no expected hash or file was given, so such a
                // download is treated as a mismatch.
                if(!downloadState.verifySha256()) {
                    state = TransferState.FAILED;
                    downloadState.state = state;
                    if(downloadState.canRetry()){
                        LogUtils.errorWithTag(LOG_TAG,"sha256 mismatch and retry");
                        downloadState.restartDownload();
                        return;
                    }
                }
                LogUtils.debugWithTag(LOG_TAG,"sha256 checked." + state);
                if(mCallback != null) mCallback.onDownloadStateChanged(state);
            }
        }

        private void reportDownloadRetry() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 516 : 506);
        }

        private void reportDownloadReprepare() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 517 : 507);
        }

        private void reportDownloadComplete() {
            AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), mIsConfigFile ? 518 : 508);
        }

        /**
         * Same flow as the upload listener, with a hash check on completion. Failed downloads
         * retry based only on canRetry, with no CloudConfig check.
         */
        @Override
        public void onStateChanged(int id, TransferState state) {
            mDownloadState = state;
            TransferTask downloadState;
            synchronized (mLock) {
                downloadState = findStateById(mSeqDownloadStates,id);

                if(downloadState != null) {
                    mIsConfigFile = downloadState.isConfigFile;
                    downloadState.state = state;

                    LogUtils.debugWithTag(LOG_TAG,"<download> " + downloadState.key + " -> " + state + " mIsConfigFile " + mIsConfigFile);

                    // calculate SHA-256 for the downloaded file in another thread
                    if(state == TransferState.COMPLETED && !downloadState.isConfigFile) {
                        new Thread(()->verifyDownloadSha256(state, downloadState)).start();
                        return;
                    }

                    if(state == TransferState.FAILED && downloadState.canRetry()){
                        LogUtils.errorWithTag(LOG_TAG,"download retry because of FAILED");
                        downloadState.restartDownload();
                        TaskExecutor.getInstance().execute(this::reportDownloadRetry);
                        return;
                    }

                    // skip the callback while a retry is pending
                    if(downloadState.retryPending){
                        LogUtils.errorWithTag(LOG_TAG,"The callback is not called because the re-download is being prepared.");
                        TaskExecutor.getInstance().execute(this::reportDownloadReprepare);
                        return;
                    }
                } else {
                    LogUtils.errorWithTag(LOG_TAG,"objectLoadState == null id=" + id);
                    return;
                }
            }
            if(mCallback != null) {
                mCallback.onDownloadStateChanged(mDownloadState);
            } else {
                TaskExecutor.getInstance().execute(this::reportDownloadComplete);
            }
        }

        /**
         * Download phases mirror uploads in reverse: config files fill 0 to 10 and others fill 10
         * to 99. Unlike uploads, the alarm update and callback run inside mLock.
         */
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            super.onProgressChanged(id, bytesCurrent, bytesTotal);

            TransferTask downloadState = null;
            synchronized (mLock) {
                downloadState = findStateById(mSeqDownloadStates,id);

                if(downloadState != null) {

                    mIsConfigFile = downloadState.isConfigFile;
                    int seqDownloadId = downloadState.batchId;

                    TransferBatch seqDownloadState = mSeqDownloadStates.get(seqDownloadId);
                    if(seqDownloadState == null) {
                        LogUtils.errorWithTag(LOG_TAG,"not found from downloadStates");
                        TaskExecutor.getInstance().execute(this::reportDownloadCallbackSkipped);
                        return;
                    }

                    // keep watching
                    seqDownloadState.startFreezeTimer(false);
                    seqDownloadState.updateProgress(id,bytesCurrent,bytesTotal);
                    double progress = seqDownloadState.calculateProgress(downloadState.isConfigFile, true);

                    if (downloadState.isConfigFile) {
                        // Progress 0.5 gives (int)5.0 = 5.
                        mProgress = (int) (10.0 * progress);
                    } else {
                        // Progress 0.5 gives 10 + (int)44.5 = 54, and 1.0 gives 99.
                        mProgress = 10 + (int) (89.0 * progress);
                    }

                    // UI
                    HighQualityWatch.getInstance().updateAlarmWithCallback("highquality_download", mProgress, mServiceCallback);

                    LogUtils.debugWithTag(LOG_TAG,"mProgress = " + mProgress);

                    if(mCallback != null) {
                        mCallback.onProgress(mProgress);
                    } else {
                        TaskExecutor.getInstance().execute(this::reportDownloadProgressCallback);
                    }
                } else {
                    LogUtils.errorWithTag(LOG_TAG,"objectLoadState == null");
                    TaskExecutor.getInstance().execute(this::reportDownloadNoState);
                    return;
                }
            }
        }

        /**
         * Looks up the task without taking mLock here, but findStateById takes it. With retries
         * left the download restarts. Otherwise FAILED goes to the callback unless a restart is
         * already pending.
         */
        @Override
        public void onError(int id, Exception ex) {
            TransferTask downloadState = findStateById(mSeqDownloadStates,id);

            if(downloadState != null) {
                mIsConfigFile = downloadState.isConfigFile;
                if(downloadState.canRetry()){
                    LogUtils.infoWithTag(LOG_TAG,"reDownload in mDownloadListener onError");
                    downloadState.restartDownload();
                } else {
                    if(mCallback != null && !downloadState.retryPending) mCallback.onDownloadStateChanged(TransferState.FAILED);
                }
            } else {
                TaskExecutor.getInstance().execute(this::reportDownloadProgress);
            }
        }
    }

    private static void reportGetObjectError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 502);
    }

    /**
     * Runs the bucket listing on a separate thread and waits for it. The one-element array lets
     * the lambda hand back its result, which is null when no bucket name matches.
     */
    private Bucket getBucket(String bucketName) {
        Bucket[] holder = new Bucket[1];
        ThreadHelper.startSyncThreadAndWait(() -> lookupBucketInto(holder, bucketName), "AwsS3Controller.getBucket");
        return holder[0];
    }

    private void lookupBucketInto(Bucket[] holder, String bucketName) {
        holder[0] = findBucket(bucketName);
    }

    /**
     * Lists every bucket the credentials can see and returns the first exact name match.
     */
    private Bucket findBucket(String bucketName) {
        List<Bucket> theBuckets = s3Client.listBuckets();
        for(Bucket bkt : theBuckets) {
            LogUtils.debug("get bucket name = " + bkt.getName());
            if(bkt.getName().equals(bucketName)) {
                return bkt;
            }
        }
        return null;
    }

    /**
     * Runs on a background thread from scheduleDownload. The passed context builds the
     * TransferUtility, while mContext keeps the first one seen. With both null, it reports an
     * analytics code and starts nothing.
     */
    private void executeDownload(Context context, String bucketHost, String path, File dlFile, int batchId, int batchIndex, int totalFileNumOfSeqDownload, String sha256) {
        if(mContext == null) {
            if (context == null) {
                LogUtils.errorWithTag("getObject", "context is null.");
                TaskExecutor.getInstance().execute(AwsS3Controller::reportGetObjectError);
                return;
            } else {
                mContext = context;
            }
        }

        // Initializes the SDK's network-loss handler, which TransferUtility expects before any
        // transfer starts.
        TransferNetworkLossHandler.getInstance(context);

        TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context(context).build();

        TransferObserver observer = transferUtility.download(bucketHost, path, dlFile);
        LogUtils.debug("setTransferListener to : " + path);
        // The listener is attached before the lock block below registers the id. Callbacks that
        // arrive earlier find no task and are only logged.
        observer.setTransferListener(mDownloadListener);
        int id = observer.getId();
        HighQualityWatch.getInstance().setTransfer(id, transferUtility);

        synchronized (mLock) {
            // The first transfer for a batch id creates its batch; later ones join it.
            if (!mSeqDownloadStates.containsKey(batchId)) {
                mSeqDownloadStates.put(batchId, new TransferBatch());
            }
            TransferBatch seqDownloadState = mSeqDownloadStates.get(batchId);
            if (seqDownloadState != null) {
                seqDownloadState.addTransfer(id, bucketHost, path, dlFile, batchId, batchIndex, totalFileNumOfSeqDownload, sha256);
            }

            // Starting a download for a batch stops that batch's upload freeze timer and drops its
            // upload tracking. hasFailedState(true, batchId) then returns true for this batch.
            TransferBatch seqUploadState = mSeqUploadStates.get(batchId);
            if (seqUploadState != null) {
                seqUploadState.resetFreezeTimer();
            }

            mSeqUploadStates.remove(batchId);
        }
    }

    private static void reportPutObjectError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 300);
    }

    /**
     * Builds and starts one upload on a background thread, then registers it in its batch with no
     * sequence index, count or hash.
     */
    private void executeUpload(Context context, File file, String bucketName, String key, int batchId) {
        if(mContext == null) {
            if (context == null) {
                LogUtils.errorWithTag("putObject", "context is null.");
                TaskExecutor.getInstance().execute(AwsS3Controller::reportPutObjectError);
                return;
            } else {
                mContext = context;
            }
        }

        TransferNetworkLossHandler.getInstance(context);

        TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context(context).build();

        ObjectMetadata metaData = new ObjectMetadata();
        try {
            // Sends the file's MD5 so S3 can check the body. If hashing throws, the upload still
            // proceeds without the header.
            metaData.setContentMD5(Md5Utils.md5AsBase64(file));
        } catch (IOException e) {
            LogUtils.errorWithThrowable("Md5Utils.md5AsBase64", e);
        }
        // Adds the S3 object-tagging header with the delete tag from the session manager.
        metaData.setHeader("x-amz-tagging", GoogleAuthManager.getSessionManager().getS3DeleteTag());

        TransferObserver observer = transferUtility.upload(bucketName, key, file, metaData);
        observer.setTransferListener(mUploadListener);

        int id = observer.getId();
        HighQualityWatch.getInstance().setTransfer(id, transferUtility);

        synchronized (mLock) {
            if (!mSeqUploadStates.containsKey(batchId)) {
                mSeqUploadStates.put(batchId, new TransferBatch());
            }
            TransferBatch seqUploadState = mSeqUploadStates.get(batchId);
            if (seqUploadState != null) {
                seqUploadState.addTransfer(id, bucketName, key, file, batchId, -1, -1, null);
            }
        }
    }

    /**
     * Debug helper: logs every bucket name and catches and logs any exception instead of throwing.
     */
    private void logBuckets() {
        try {
            List<Bucket> buckets = s3Client.listBuckets();
            for(Bucket bucket : buckets) {
                LogUtils.debug("showBucket name = " + bucket.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("listBuckets error: " + e);
        }
    }

    /**
     * Debug helper: logs each object summary in the bucket. Any exception, including one from a
     * missing owner, is caught and logged.
     */
    private void logObjectsInBucket(String bucketName) {
        try {
            ObjectListing theObjectLists = s3Client.listObjects(bucketName);
            LogUtils.debug("listing: " + theObjectLists);
            if (theObjectLists == null) {
                return;
            }
            List<S3ObjectSummary> objectSummaries = theObjectLists.getObjectSummaries();

            for(S3ObjectSummary objSum : objectSummaries) {
                LogUtils.debug("bucket name: " + objSum.getBucketName());
                LogUtils.debug("ETag: " + objSum.getETag());
                LogUtils.debug("key: " + objSum.getKey());
                LogUtils.debug("last modified: " + objSum.getLastModified());
                LogUtils.debug("Owner: " + objSum.getOwner().getDisplayName());
                LogUtils.debug("Owner id: " + objSum.getOwner().getId());
                LogUtils.debug("size: " + objSum.getSize());
                LogUtils.debug("storage class: " + objSum.getStorageClass());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("listObjects error:" + e);
        }
    }

    /**
     * Per-object record that lives across retries. addTransfer matches a retried transfer to it by
     * key and moves it to the new transfer id.
     */
    class TransferTask {

        public final String bucket;
        public final String key;
        public final File file;
        public final int batchId;
        public final int sequenceIndex;
        public final int totalCount;
        public final boolean isConfigFile;
        private final String expectedSha256;

        public TransferTask(String bucket, String key, File file, int batchId, int batchIndex, int totalNumOfSeqDownload, String sha256){
            this.bucket = bucket;
            this.key = key;
            this.file = file;
            this.batchId = batchId;
            this.sequenceIndex = batchIndex;
            this.totalCount = totalNumOfSeqDownload;

            // The key's extension decides the kind. It selects the progress phase and skips the
            // SHA-256 check for downloads.
            isConfigFile = key.endsWith(".json") || key.endsWith(".ud");
            // For a download the local file may not exist yet, which gives a length of 0.
            // updateProgress later replaces this with the SDK's total.
            if(file != null) bytesTotal = file.length();
            expectedSha256 = sha256;
        }

        private long bytesDone = 0;
        private long bytesTotal = 0;
        public TransferState state;

        /**
         * canRetry does not decrement this; prepareRetry does when the restarted transfer
         * registers. Starting at 3, the decrements go 2, 1, 0, so a task gets three restarts and
         * four attempts in all.
         */
        public int retriesLeft = 3;
        public boolean retryPending = false;

        public boolean canRetry(){
            if (retriesLeft <= 0) {
                LogUtils.errorWithTag(LOG_TAG,"s3 upload/download : No retry allowed (" + retriesLeft + ")");
                return false;
            }
            LogUtils.errorWithTag(LOG_TAG,"s3 upload/download : Retry allowed (" + retriesLeft + ")");
            return true;
        }

        /**
         * Exact string comparison, so the expected hash must use the same hex format as
         * CryptUtil.sha256Hex.
         */
        public boolean verifySha256(){
            if(expectedSha256 == null || file == null){
                LogUtils.errorWithTag(LOG_TAG,"null. sha256 or file");
                return false;
            }

            String downloadSha256 = CryptUtil.sha256Hex(file);
            boolean result = expectedSha256.equals(downloadSha256);
            if(!result) LogUtils.errorWithTag(LOG_TAG,"sha256 un-match.");
            return result;
        }

        /**
         * Schedules the same bucket, key, file and hash again with mContext. If mContext has been
         * cleared, executeDownload reports an error and returns, and retryPending stays set.
         */
        public void restartDownload(){
            retryPending = true;
            scheduleDownload(bucket, key, file, mContext, batchId, sequenceIndex, totalCount, expectedSha256);
        }

        public void restartUpload(){
            retryPending = true;
            // scheduleUpload ignores the index and count, so the new upload registers with -1 for
            // both.
            scheduleUpload(bucket, key, file, mContext, batchId, sequenceIndex, totalCount);
        }

        /**
         * Called by addTransfer when a restarted transfer registers. It clears progress and state
         * so the new attempt starts from zero and its callbacks are forwarded again.
         */
        public void prepareRetry(){
            retriesLeft--;
            bytesDone = 0;
            state = null;
            retryPending = false;
        }

    }

    /**
     * One batch of transfers. keyToId maps each key to its current transfer id, and idToState maps
     * ids to tasks. A retry gets a new id, and the old id is removed so its late callbacks no
     * longer match.
     */
    class TransferBatch {
        private HashMap<String, Integer> keyToId = new HashMap<>();
        private HashMap<Integer, TransferTask> idToState = new HashMap<>();

        /**
         * Kind of the most recently added transfer. findStateById copies it into mIsConfigFile,
         * and retryFrozenDownloads only restarts tasks of this kind.
         */
        private boolean lastIsConfig = true;

        private TransferBatch() {}

        public void addTransfer(int id, String bucket, String key, File file, int batchId, int batchIndex, int totalNumOfSeqDownload, String sha256) {
            TransferTask existingState = null;
            Integer existingId = null;
            // A known key means this registration is a retry of an existing task.
            if (keyToId.containsKey(key)) { // Being retried
                existingId = keyToId.get(key);
                existingState = idToState.get(existingId);
            }

            if(existingId == null || existingState == null){
                LogUtils.debugWithTag(LOG_TAG,"id = " + id + " key = " + key);
                keyToId.put(key, id);
                existingState = new TransferTask(bucket, key, file, batchId, batchIndex, totalNumOfSeqDownload, sha256);
                idToState.put(id, existingState);
            } else {
                LogUtils.debugWithTag(LOG_TAG,"<retried> id = " + id + " key = " + key);
                existingState.prepareRetry();
                keyToId.put(key, id);
                idToState.put(id, existingState);
                // Removed after the new id is stored, so the task is reachable only under its new
                // transfer id.
                idToState.remove(existingId);
            }

            // Switching between config and other files resets the freeze timer, so the next phase
            // starts with a fresh stall check.
            if(lastIsConfig != existingState.isConfigFile) resetFreezeTimer();
            lastIsConfig = existingState.isConfigFile;
        }

        /**
         * True if any task is FAILED; a null entry also counts. An empty batch returns false.
         */
        public boolean hasFailedTransfer(){
            for(TransferTask state : idToState.values()) {
                if(state == null || state.state == TransferState.FAILED) return true;
            }

            return false;
        }

        /**
         * The timer checks every 10 s and reacts after 300 s without progress. A stall is
         * therefore acted on between 300 and 310 s after the last progress update.
         */
        private static final long FREEZE_CHECK_INTERVAL_MS = 10000L;
        private static final long FREEZE_TIMEOUT_MS = 300000L;
        private static final long FREEZE_LIMIT_MS = 300000L;

        /**
         * With isAverage each file counts equally, otherwise bytes are summed. For 50/100 and
         * 100/300 the average is (0.5 + 0.333) / 2 = 0.417 and the sum is 150/400 = 0.375. A zero
         * total is treated as 1 to avoid dividing by zero. No matching tasks gives 0.0.
         */
        public double calculateProgress(boolean isConfigFile, boolean isAverage) {

            ArrayList<Double> bytesDoneArray = new ArrayList<>();
            ArrayList<Double> bytesTotalArray = new ArrayList<>();

            for(TransferTask state : idToState.values()) {
                if(state == null || isConfigFile != state.isConfigFile) continue;
                bytesDoneArray.add((double)state.bytesDone);
                bytesTotalArray.add((double)state.bytesTotal);
            }

            double progress;
            if(isAverage){
                int size = Math.min(bytesDoneArray.size(), bytesTotalArray.size());
                progress = 0.0;
                for(int idx=0; idx < size; idx++){
                    progress += bytesDoneArray.get(idx) / Math.max(1.0,bytesTotalArray.get(idx)) / size;
                }

            } else {
                double bytesDone = bytesDoneArray.stream().mapToDouble(Double::doubleValue).sum();
                double bytesTotal = bytesTotalArray.stream().mapToDouble(Double::doubleValue).sum();
                progress = bytesDone / Math.max(1.0, bytesTotal);
            }

            // Clamped because bytesDone can exceed a stale bytesTotal, such as the file length set
            // in the constructor.
            if(progress > 1.0) progress = 1.0;

            return progress;
        }

        // Transfers without progress for FREEZE_TIMEOUT_MS are treated as frozen
        private long lastUpdateTime = -1L;
        private Timer freezeTimer;

        public boolean containsId(int id){
            return idToState.containsKey(id);
        }

        /**
         * Stores the SDK's byte counts for one task. An id not in this batch is only logged.
         */
        public void updateProgress(int id, long bytesCurrent, long bytesTotal){
            TransferTask downloadState = containsId(id) ? idToState.get(id) : null;
            if(downloadState == null) {
                LogUtils.errorWithTag(LOG_TAG,"cannot get state of the id");
                return;
            }

            downloadState.bytesTotal = bytesTotal;
            downloadState.bytesDone = bytesCurrent;
            LogUtils.debugWithTag(LOG_TAG,downloadState.key + " : " + downloadState.bytesDone + " / " +downloadState.bytesTotal);
        }

        /**
         * Cancels the Timer and its thread, then marks the batch unwatched. The Timer's own task
         * also calls this to stop after it acts.
         */
        public void resetFreezeTimer(){
            LogUtils.debugWithTag(LOG_TAG,"timer reset");
            if (freezeTimer != null){
                LogUtils.debugWithTag(LOG_TAG,"timer reset (mFreezeCheckTimer != null)");
                freezeTimer.cancel();
                freezeTimer = null;
            }
            lastUpdateTime = -1L;
        }

        /**
         * Each progress callback refreshes the timestamp, but only the first call after a reset
         * creates a Timer. The isUpload value from that call decides the stall action until the
         * next reset.
         */
        public void startFreezeTimer(boolean isUpload){
            lastUpdateTime = System.currentTimeMillis();

            if (freezeTimer == null) {
                freezeTimer = new Timer(false);
                freezeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A reset from another thread sets the field to null, so the task cancels
                        // itself here instead of checking a cancelled batch.
                        if (freezeTimer == null){
                            cancel();
                            return;
                        }

                        synchronized (mLock) {
                            LogUtils.debugWithTag(LOG_TAG,"freeze checking (isUpload=" + isUpload + ")");
                            if (lastUpdateTime > 0) {
                                // A stalled upload fails every unfinished transfer in the batch. A
                                // stalled download cancels and restarts its unfinished transfers.
                                if (isUpload && lastUpdateTime + FREEZE_TIMEOUT_MS < System.currentTimeMillis()) {
                                    //Upload process should be failed if not updated
                                    markFailed(isUpload);
                                    resetFreezeTimer();
                                } else if (!isUpload && lastUpdateTime + FREEZE_TIMEOUT_MS < System.currentTimeMillis()) {
                                    // Download process should be re-tried if not updated
                                    retryFrozenDownloads();
                                    resetFreezeTimer();
                                }
                            } else {
                                resetFreezeTimer();
                            }
                        }
                    }
                }, FREEZE_CHECK_INTERVAL_MS, FREEZE_CHECK_INTERVAL_MS);
            }
        }

        /**
         * Cancels every transfer that is not COMPLETED or FAILED and marks it FAILED. It sends one
         * FAILED callback only if something changed, and does nothing while mContext is null. A
         * true argument reports it as an upload.
         */
        private void markFailed(boolean transferType) {

            synchronized (mLock) {
                if (mContext == null) {
                    return;
                }

                boolean changed = false;
                for (TransferTask state : idToState.values()) {
                    boolean isStateKept = Arrays.asList(new TransferState[]{TransferState.COMPLETED, TransferState.FAILED}).contains(state.state);
                    Integer id = keyToId.get(state.key);
                    if (!isStateKept && id != null) {
                        TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context(mContext).build();
                        transferUtility.cancel(id);
                        state.state = TransferState.FAILED;
                        changed = true;
                    }
                }

                if (changed && mCallback != null) {
                    if (transferType) {
                        mCallback.onUploadStateChanged(TransferState.FAILED);
                    } else {
                        mCallback.onDownloadStateChanged(TransferState.FAILED);
                    }
                }
            }
        }

        /**
         * Unlike markFailed, this leaves transfers waiting for network alone and only touches
         * tasks of the kind last added. Every id is cancelled before any restart. Tasks without
         * retries each send a separate FAILED callback.
         */
        private void retryFrozenDownloads() {

            synchronized (mLock) {
                if (mContext == null) {
                    return;
                }

                List<Integer> canceledIds = new ArrayList<>();
                for (TransferTask state : idToState.values()) {
                    boolean isStateKept = Arrays.asList(new TransferState[]{TransferState.COMPLETED, TransferState.FAILED, TransferState.WAITING_FOR_NETWORK}).contains(state.state);
                    Integer id = keyToId.get(state.key);
                    if ((state.isConfigFile == lastIsConfig) && !isStateKept && id != null) { // same type (config file or not)
                        TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context(mContext).build();
                        transferUtility.cancel(id);
                        canceledIds.add(id);
                    }
                }

                for (Integer id : canceledIds) {
                    TransferTask state = idToState.get(id);
                    if (state != null && state.canRetry()) {
                        LogUtils.errorWithTag(LOG_TAG,"download retry because of freeze");
                        // restartDownload queues the registration on another thread, which needs
                        // mLock and so waits until this block ends.
                        state.restartDownload();
                    } else if (mCallback != null) {
                        mCallback.onDownloadStateChanged(TransferState.FAILED);
                    }
                }
            }
        }

    }

    private void queueUpload(String bucketName, File file, String dirName, Context context, int batchId, int batchIndex){
        // The key is dirName/package/file name, so the local file's name decides the S3 key.
        String s3Key = buildObjectKey(dirName,context,file.getName());
        queueUploadWithKey(bucketName, s3Key, file,context,batchId,batchIndex);
    }

    private void queueUploadWithKey(String bucketName, String s3Key, File file, Context context, int batchId, int batchIndex){
        // Uploads carry no file count, so -1 is passed.
        scheduleUpload(bucketName, s3Key, file, context, batchId, batchIndex, -1);
    }

    private void scheduleDownload(String bucketHost, String path, File dlFile, Context context, int batchId, int batchIndex, int totalFileNumOfSeqDownload, String sha256) {
        // The public call returns before the transfer starts or is registered in its batch.
        ThreadHelper.executeBackground(() -> executeDownload(context,bucketHost,path,dlFile,batchId,batchIndex,totalFileNumOfSeqDownload,sha256));
    }

    private void scheduleUpload(String bucketName, String s3Key, File file, Context context, int batchId, int batchIndex, int totalFileNumOfSeqDownload) {
        // Only the batch id reaches executeUpload; the index and count are dropped.
        ThreadHelper.executeBackground(() -> executeUpload(context,file,bucketName,s3Key,batchId));
    }

    /**
     * Copies the object stream to the file in 1 MiB chunks. Both streams are closed by
     * try-with-resources. Errors are logged and not rethrown, so a partial file can remain.
     */
    private void saveS3Object(File dlFile, S3Object s3Object) {
        try (S3ObjectInputStream s3is = s3Object.getObjectContent(); FileOutputStream fos = new FileOutputStream(dlFile)) {
            LogUtils.debug("saveObject start: " + dlFile.getAbsolutePath());

            byte[] read_buf = new byte[1024*1024];
            int read_len = 0;
            while((read_len = s3is.read(read_buf)) > 0) {
                fos.write(read_buf, 0, read_len);
            }
            fos.flush();
            LogUtils.debug("saveObject finish");
        } catch (FileNotFoundException e) {
            LogUtils.error("saveObject FileNotFoundException: " + e);
        } catch (IOException e2) {
            LogUtils.error("saveObject IOException: " + e2);
        }
    }

    /**
     * Blocks the caller until the listing thread finishes.
     */
    private void showBuckets() {
        ThreadHelper.startSyncThreadAndWait(this::logBuckets,"AwsS3Controller.showBucket");
    }

    private void showObjectsInBucket(String bucketName) {
        ThreadHelper.startSyncThreadAndWait(()->logObjectsInBucket(bucketName),"AwsS3Controller.showObjectsInBucket");
    }

    /**
     * Deletes from the default bucket by calling the rename path with setRename false, so no copy
     * is made.
     */
    public void deleteFile(String fileName, Context context) {
        String bucketName = GoogleAuthManager.getSessionManager().getS3Bucket();
        renameObjectAsync(bucketName, fileName, context, false,0,0);
    }

    public void renameFile(String fileName, Context context, boolean setRename, long uploadTime, int uploadCount) {
        String bucketName = GoogleAuthManager.getSessionManager().getS3Bucket();
        renameObjectAsync(bucketName, fileName, context, setRename,uploadTime,uploadCount);
    }

    public void deleteObject(String bucketName, String fileName, Context context) {
        renameObjectAsync(bucketName, fileName, context, false,0,0);
    }

    /**
     * Runs renameObject on a background thread and returns at once; the context argument is not
     * passed on.
     */
    public void renameObjectAsync(String bucketName, String fileName, Context context, boolean setRename, long uploadTime, int uploadCount) {
        ThreadHelper.executeBackground(() -> renameObject(fileName, uploadTime, uploadCount, setRename, bucketName));
    }

    private void renameObject(String fileName, long uploadTime, int uploadCount, boolean setRename, String bucketName) {
        // For fileName "a/b.wav", uploadTime 1000 and uploadCount 2 the new key is
        // "a/b.wav.<androidId>-1000-2.client".
        String newFileName = fileName + "." + DeviceIdUtils.getAndroidId() + "-" + uploadTime + "-" + uploadCount + CLIENT_FILE_SUFFIX;
        try {
            // The copy runs before the original is deleted. An exception at any step stops the
            // later steps and is only logged.
            if(setRename) {
                s3Client.copyObject(bucketName, fileName, bucketName, newFileName);
            }
            s3Client.deleteObject(bucketName, fileName);

            LogUtils.debug("deleteObject finish" + " [" + bucketName + "]" + "[" + fileName + "]");

            if(setRename) {
                s3Client.deleteObject(bucketName, newFileName);
            }

        } catch (AmazonClientException e) {
            LogUtils.error("deleteConvertedFile: " + e);
            LogUtils.error("bucket: " + bucketName);
            LogUtils.error("rename: " + setRename);
            LogUtils.error("original: " + fileName);
            LogUtils.error("rename: " + newFileName);
        }
    }

    /**
     * Downloads from the default bucket, with the key built from path, the package name and the
     * local file's name.
     */
    public void downloadFile(File dlFile, String path, Context context, int batchId, int batchIndex, int totalFileNumOfSeqDownload, long totalFileSizeOfSeqDownload, String sha256) {
        String bucketName = GoogleAuthManager.getSessionManager().getS3Bucket();
        downloadFileFromBucket(bucketName, dlFile, path, context, batchId, batchIndex, totalFileNumOfSeqDownload, sha256);
    }

    private void downloadFileFromBucket(String bucketName, File dlFile, String dirName, Context context, int batchId, int batchIndex, int totalFileNumOfSeqDownload, String sha256){
        String s3Key = buildObjectKey(dirName,context,dlFile.getName());
        startDownload(bucketName, s3Key, dlFile, context, batchId, batchIndex, totalFileNumOfSeqDownload, sha256);
    }

    private void startDownload(String bucketName, String s3Key, File dlFile, Context context, int batchId, int batchIndex, int totalFileNumOfSeqDownload, String sha256){
        LogUtils.debug("download : " + bucketName + ":" + s3Key);
        scheduleDownload(bucketName, s3Key, dlFile, context, batchId, batchIndex, totalFileNumOfSeqDownload, sha256);
    }

    /**
     * Uploads go to the bucket name with suffix, while downloads, deletes and default existence
     * checks use the plain bucket name.
     */
    public void uploadFile(File file, String path, Context context, int batchId, int batchIndex) {
        String bucketName = GoogleAuthManager.getSessionManager().getS3BucketWithSuffix();
        queueUpload(bucketName, file, path, context, batchId, batchIndex);
    }

    /**
     * A blocking network call on the caller's thread. Any error returns false, so false means
     * either absent or not checked.
     */
    public boolean doesObjectExist(String bucketName, String objectName) {
        try {
            return s3Client.doesObjectExist(bucketName, objectName);
        } catch (AmazonServiceException e) {
            e.printStackTrace();
            LogUtils.error("doesObjectExist error:" + e);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("doesObjectExist error:" + e);
        }
        return false;
    }

    public boolean doesDefaultObjectExist(String objectName) {
        String bucketName = GoogleAuthManager.getSessionManager().getS3Bucket();
        return doesObjectExist(bucketName, objectName);
    }

    /**
     * For dirName "hq", package "com.example.app" and file "a.wav" the key is
     * "hq/com.example.app/a.wav".
     */
    public String buildObjectKey(String dirName, Context context, String fileName){
        String tagName = context.getPackageName();
        return dirName + "/" + tagName + "/" + fileName;
    }

    public AmazonS3Client createS3Client(AWSCredentials credentials){
        AmazonS3Client client = new AmazonS3Client(credentials, createRegion(), this.createClientConfiguration());
        return client;
    }

    public AmazonS3Client createS3ClientWithProvider(CognitoCachingCredentialsProvider credentialsProvider){
        AmazonS3Client client = new AmazonS3Client(credentialsProvider, createRegion(), this.createClientConfiguration());
        return client;
    }

    private Region createRegion(){
        String regionName = GoogleAuthManager.getSessionManager().getRegionName();
        Region region = Region.getRegion(regionName);
        return region;
    }

    /**
     * 30 s connect and socket timeouts, with five retries inside the client for each request.
     */
    private ClientConfiguration createClientConfiguration() {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
        clientConfiguration.setSocketTimeout(SOCKET_TIMEOUT_MS);
        clientConfiguration.setMaxErrorRetry(MAX_ERROR_RETRIES);

        return clientConfiguration;
    }

    /**
     * A batch id with no tracked batch counts as failed.
     */
    protected boolean hasFailedState(boolean isUpload, int batchId) {
        synchronized (mLock) {
            TransferBatch seqState = isUpload ? mSeqUploadStates.get(batchId) : mSeqDownloadStates.get(batchId);
            if (seqState != null) return seqState.hasFailedTransfer();
            return true;
        }
    }

    /**
     * Returns true if any tracked batch in that direction has a failed or null task. An empty map
     * returns false. The nested call takes mLock again, which Java allows for the same thread.
     */
    protected boolean allStatesDone(boolean isUpload) {
        synchronized (mLock) {
            HashMap<Integer, TransferBatch> seqStateMap = isUpload ? mSeqUploadStates: mSeqDownloadStates;

            // Returns true if any sequential transfer has failed or is missing its state
            for(Integer seqStateId : seqStateMap.keySet()) {
                if(hasFailedState(isUpload, seqStateId)) return true;
            }
            return false;
        }
    }

    /**
     * Scans every batch in the map, so the cost grows with the number of tracked batches. It also
     * sets mIsConfigFile from the matching batch's lastIsConfig, which callers then overwrite with
     * the task's own flag.
     */
    protected TransferTask findStateById(HashMap<Integer, TransferBatch> seqStateMap, int id) {
        synchronized (mLock) {
            for (TransferBatch seqState : seqStateMap.values()) {
                if (seqState != null && seqState.containsId(id)) {
                    mIsConfigFile = seqState.lastIsConfig;
                    return seqState.idToState.get(id);
                }
            }
            return null;
        }
    }

    /**
     * Stops freeze timers and drops all upload tracking, and download tracking unless
     * keepDownloads is true. Clearing mContext makes the freeze handlers do nothing until the next
     * transfer supplies a context. Callbacks for transfers still running after this find no task.
     */
    public void resetStates(boolean keepDownloads) {
        synchronized (mLock) {
            LogUtils.debugWithTag(LOG_TAG,"reset mSeqUploadStates");
            for (TransferBatch seqState : mSeqUploadStates.values()) {
                if (seqState != null) seqState.resetFreezeTimer();
            }
            mSeqUploadStates.clear();

            if (!keepDownloads) {
                LogUtils.debugWithTag(LOG_TAG,"reset mSeqDownloadStates");
                for (TransferBatch seqState : mSeqDownloadStates.values()) {
                    if (seqState != null) seqState.resetFreezeTimer();
                }
                mSeqDownloadStates.clear();
            }

            mContext = null;
        }
    }
}
