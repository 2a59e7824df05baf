/*
 * Runs one cloud audio conversion through S3 transfers and an HTTP API: uploadFile uploads a
 * renamed copy of the audio, a waiting thread then uploads a JSON job configuration, and
 * startUploadCycle fetches an operation id and polls progress for each track every 10 s. An EXIT
 * answer at 100 percent, or startConvert from outside, leads to downloadConvertedFiles, which
 * fetches a JSON list of outputs, downloads each into the app's external files folder and then
 * calls the finish API. Transfer callbacks from AwsS3Controller decrement pendingTransfers. Each
 * phase's waiting thread goes on when the count hits zero or cloudState turns failed or canceled,
 * meets its sibling threads on downloadCounter or uploadCounter, and sets the count back to -1 so
 * the next phase can arm it. One of the init methods has to run first, and many state changes go
 * through setCloudStateIfChanged, which does nothing while no listener is set.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.service.HighQualityWatch;
import jp.co.draratro.mc.musicpro.setting.ProcessStep;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.ToggleState;
import jp.co.draratro.mc.musicpro.util.WaitDialogManager;
import jp.co.draratro.mc.musicpro.util.WebSocketClient;
import jp.co.draratro.mc.musicpro.util.fcm.FcmMessagingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one cloud conversion. It uploads the audio and a job configuration, gets an operation id,
 * polls progress, then downloads the configuration listing the results and the result files
 * themselves. Completion is tracked by pendingTransfers, plus two counters that the waiting
 * condition threads use as a meeting point.
 */
public class CloudConvertController implements AwsS3Controller.TransferCallback {
    /**
     * Reported through CloudListener.onErrorCode by doConvertProcess when progress answers keep
     * naming another project or track after all retries.
     */
    public static final int ERROR_NOT_SAME_TRACK = 9999;
    /**
     * Reported through onErrorCode when empty progress answers have been arriving for longer than
     * NETWORK_TIMEOUT_MS since the first of them.
     */
    public static final int ERROR_NETWORK_TIMEOUT = 9998;
    /**
     * Sent as the actions value of the device-check progress request built by requestProgress.
     */
    public static final String DEVICE_CHECK_ACTION = "device-check";
    /**
     * Stored in operationIds when the server answers with an empty operation id; fetchOperationId
     * asks again on seeing it, and runConvertUpdate skips progress polls while it holds.
     */
    private static final String RETRY_MARKER = "retry";
    private static final String AWS_THREAD_NAME = "AwsController_thread";
    private static final String CLOUD_STATE_THREAD = "getCloudState";
    private static final String KEY_OPERATION_ID = "operationId";
    private static final String KEY_PROJECT_ID = "projectId";
    private static final String KEY_TRACK_ID = "trackId";
    private static final String KEY_SEQUENCE = "sequence";
    private static final String KEY_DURATION = "duration";
    public static final int ONE_SECOND_MS = 1000;
    private static final String KEY_SUB = "sub";
    private static final String KEY_ANDROID_ID = "androidId";
    private static final String KEY_ACTIONS = "actions";
    private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    private static final int CONVERT_RETRY_COUNT = 3;
    /**
     * Used both as the wait for an operation-id reply in requestOperationId and as the pause
     * before the convert thread starts in startUploadCycle.
     */
    private static final int OPID_SLEEP_MS = 5000;
    private static final int DEVICE_CHECK_DURATION = 20;
    private static final int SHORT_SLEEP_MS = 1 * ONE_SECOND_MS;
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms of consecutive empty progress answers before
     * doConvertProcess gives up.
     */
    private static final long NETWORK_TIMEOUT_MS = 5 * 60 * 1000;
    private static final long MAX_WAIT_MS = 15 * 60 * 1000;
    private static final int CONVERT_WAIT_MS = 10 * 1000;
    private static final int RETRY_SLEEP_MS = 1000;
    private static final long STATUS_WAIT_MS = 5 * 1000L;
    /**
     * requestOperationId marks the operation failed on the sixth consecutive 5 s wait without a
     * reply, since the miss count must exceed this value.
     */
    private static final int MAX_OPID_MISS = 5;
    /**
     * fetchOperationId fails the operation only after this many tries counted while online and
     * connected; offline or disconnected rounds are not counted.
     */
    private static final int MAX_OPID_TRIES = 60;
    private static final int RETRY_WAIT_MS = 3000;
    private static final int SLEEP_1S_MS = 1000;
    /**
     * Attempts made by retryFinishApi to call the finish API once the result files are downloaded.
     */
    private static final int UPLOAD_RETRY_COUNT = 3;
    /**
     * Retries on top of the first progress request, so one track gets up to four attempts before
     * an error code is reported.
     */
    protected static final int PROGRESS_RETRY_COUNT = 3;
    public static final boolean DEBUG_ENABLED = true;
    /**
     * Passed to downloadConfig, so a results list that fails to parse is downloaded one more time
     * before DOWNLOAD_FAILED.
     */
    private static final int MIN_RETRY_NUM = 1;

    /**
     * Sequence handed to the results-list download; reset to -1 so its first incrementAndGet
     * yields 0.
     */
    private final AtomicInteger downloadSequence;
    /**
     * Sequence for each result-file download, also starting from -1 so the first file gets 0.
     */
    private final AtomicInteger downloadIndex;
    /**
     * Guards convertedFiles, which download threads add to while callers take a snapshot.
     */
    private final Object convertedFilesLock;
    /**
     * Meeting counter: each waiting thread in uploadFiles and downloadConfig increments it, then
     * polls once a second until it reaches that phase's expected total.
     */
    private final AtomicInteger downloadCounter;
    /**
     * Meeting counter for the threads in startUploadCycle and downloadFileToLocal, used the same
     * way; uploadFiles and parseDownloadList zero it when they arm pendingTransfers.
     */
    private final AtomicInteger uploadCounter;

    private Context context = null;
    private AwsS3Controller s3Controller = null;
    private SnsEndpointController snsEndpointController = null;
    /**
     * Operation ids keyed by sequence number, filled by storeOperationId from the API callback and
     * read by the blocking fetch; a value may be null or RETRY_MARKER.
     */
    private Map operationIds;
    private CloudListener listener = null;
    /**
     * Set by storeOperationId on any reply, even one without an id, and cleared before each
     * operationid request; volatile because the reply arrives on another thread.
     */
    private volatile boolean operationIdReceived = false;
    /**
     * Phase of the conversion, read by every waiting thread's canRun; updateCloudState writes it,
     * and a few paths assign it directly without telling the listener.
     */
    private CloudState cloudState;
    /**
     * Consecutive operation-id requests that got no reply within OPID_SLEEP_MS; reset only when a
     * reply arrives.
     */
    private int operationIdMissCount = 0;
    /**
     * Result files whose download finished while the operation was not canceled.
     */
    private List<File> convertedFiles;
    private HighQualityWatch.WatchCallback callback;
    /**
     * Thread that counts progress up between server answers; replacing or clearing this field also
     * ends the previous thread's loop.
     */
    private Thread progressThread;
    /**
     * Transfer completions still expected in the current phase, or -1 when no phase has armed it;
     * the state callbacks decrement it only while it is not -1.
     */
    private int pendingTransfers;
    /**
     * Guards pendingTransfers so arming, decrementing and disarming don't interleave.
     */
    private final Object stateLock;
    /**
     * Whether a count-up thread is running; with lastAction it decides in doConvertProcess when a
     * new one starts.
     */
    private boolean progressStarted;
    private String lastAction;
    /**
     * Time of the first empty progress answer in a row, or 0; any non-empty answer resets it.
     */
    private long retryStartTime;
    /**
     * The request built after the audio upload, used by retryFailedConvert and retryDownload;
     * cleared when a finish or cancel request succeeds.
     */
    private ConvertRequest currentRequest;

    /**
     * Only fills fields; an init method must run before any transfer, because the transfer helpers
     * throw NullPointerException while s3Controller is null.
     */
    public CloudConvertController(Context context) {
        cloudState = CloudState.UNKNOWN;
        // -1 marks that no phase is waiting on transfers yet, so the first uploadFile or
        // downloadConfig call arms it.
        pendingTransfers = -1;
        stateLock = new Object();
        downloadSequence = new AtomicInteger(-1);
        downloadIndex = new AtomicInteger(-1);
        convertedFiles = new ArrayList<>();
        convertedFilesLock = new Object();
        downloadCounter = new AtomicInteger(0);
        uploadCounter = new AtomicInteger(0);
        // Wrapped so the API callback thread and the fetch thread can use it together; HashMap
        // also accepts the null value fetchOperationId stores to clear a marker.
        operationIds = Collections.synchronizedMap(new HashMap());

        progressStarted = false;
        lastAction = null;
        retryStartTime = 0;

        this.context = context;
    }

    /**
     * Receives state changes, progress and errors; while none is set, the transfer callbacks log
     * analytics codes instead.
     */
    public interface CloudListener {
        void onError(Exception e);

        void onStateChanged(CloudState newState);

        void onErrorCode(int error);

        /**
         * Carries the raw transfer percentage from AwsS3Controller.onProgress.
         */
        void onProgressPercent(int progressPercentage);

        /**
         * convertCount is the number of tracks, and sequence is the index of the track the
         * progress belongs to.
         */
        void onProgressUpdate(ActionProgress actionProgress, int convertCount, int sequence);
    }

    /**
     * The upload and download groups mirror TransferState one to one (see mapTransferState); the
     * CONFIGURATION and OPERATION values mark phases set by this class.
     */
    public enum CloudState {
        UNKNOWN,
        ERROR,
        UPLOAD_CANCELED,
        UPLOAD_COMPLETED,
        UPLOAD_FAILED,
        UPLOAD_IN_PROGRESS,
        UPLOAD_PAUSED,
        UPLOAD_PART_COMPLETED,
        UPLOAD_WAITING,
        UPLOAD_WAITING_FOR_NETWORK,
        UPLOAD_PENDING_CANCEL,
        UPLOAD_PENDING_NETWORK_DISCONNECT,
        UPLOAD_PENDING_PAUSE,
        UPLOAD_RESUMED_WAITING,
        UPLOADING_CONFIGURATION,
        UPLOADED_CONFIGURATION,
        OPERATION_IN_PROGRESS,
        OPERATION_COMPLETED,
        OPERATION_CANCELED,
        OPERATION_FAILED,
        DOWNLOADING_CONFIGURATION,
        DOWNLOADED_CONFIGURATION,
        DOWNLOAD_CANCELED,
        DOWNLOAD_COMPLETED,
        DOWNLOAD_FAILED,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_PAUSED,
        DOWNLOAD_PART_COMPLETED,
        DOWNLOAD_WAITING,
        DOWNLOAD_WAITING_FOR_NETWORK,
        DOWNLOAD_PENDING_CANCEL,
        DOWNLOAD_PENDING_NETWORK_DISCONNECT,
        DOWNLOAD_PENDING_PAUSE,
        DOWNLOAD_RESUMED_WAITING
    }

    /**
     * Each init variant builds a fresh S3 controller with this object as its transfer callback,
     * plus an SNS controller from the same credentials.
     */
    public void initWithCognito(CognitoCachingCredentialsProvider provider) {
        s3Controller = new AwsS3Controller(provider, this);
        snsEndpointController = new SnsEndpointController(provider);
    }

    /**
     * Used by startConvertProcess with credentials built from the stored tokens.
     */
    public void initWithCredentialData(CognitoAuthManager.CredentialsHolder holder) {
        s3Controller = new AwsS3Controller(holder, this);
        snsEndpointController = new SnsEndpointController(holder);
    }

    public void initWithCredentials(AWSCredentials credentials) {
        s3Controller = new AwsS3Controller(credentials, this);
        snsEndpointController = new SnsEndpointController(credentials);
    }

    /**
     * Acts only after a failed operation with a kept request; UPLOAD_COMPLETED is written
     * directly, without notifying, so the new cycle's canRun takes the branch that fetches an
     * operation id again.
     */
    public void retryFailedConvert() {
        if (currentRequest != null && cloudState == CloudState.OPERATION_FAILED) {
            cloudState = CloudState.UPLOAD_COMPLETED;
            startUploadCycle(currentRequest);
        }
    }

    /**
     * Waits for the configuration upload to end, then starts the operation phase; as uploadFiles
     * builds it, the request carries the sub in fileName and the file-name array in actions.
     */
    private void startUploadCycle(ConvertRequest request) {
        ThreadHelper.startConditionThread(new ToggleState() {
            @Override
            public boolean canRun() {
                // Failure and cancellation also satisfy the condition so that run can report them.
                if (cloudState == CloudState.UPLOAD_FAILED) {
                    return true;
                }
                if (cloudState == CloudState.OPERATION_CANCELED || cloudState == CloudState.OPERATION_FAILED) {
                    return true;
                }
                // canRun has side effects here: it advances the state twice and starts the convert
                // thread after a 5 s pause; with a listener set, the state leaves
                // UPLOAD_COMPLETED, so a later check does not repeat this branch.
                if (cloudState == CloudState.UPLOAD_COMPLETED) {
                    setCloudStateIfChanged(CloudState.UPLOADED_CONFIGURATION);
                    setCloudStateIfChanged(CloudState.OPERATION_IN_PROGRESS);
                    Thread thread = new Thread(() -> runConvertUpdate(request), CLOUD_STATE_THREAD);
                    sleep(OPID_SLEEP_MS);
                    thread.start();
                    return true;
                }
                return false;
            }

            private void runConvertUpdate(ConvertRequest request) {
                HighQualityWatch.getInstance().updateAlarmWithCallback("highquality_convert", 0,
                        CloudConvertController.this.callback);
                String operationId = null;
                try {
                    // Blocks until fetchOperationId settles; the uploaded file's length is sent as
                    // the filesize.
                    operationId = getOperationIdBlocking(request.fileName, request.actions, request.trackId, request.sequence, request.duration, request.file.length());
                } catch (IllegalStateException e) {
                    LogUtils.error("Error to get operationId");
                }
                // The id may be null or RETRY_MARKER here; it is stored in the settings and on the
                // request either way.
                HighQualitySettings.getInstance().setParamField(operationId);
                HighQualitySettings.getInstance().removeTrack(request.file.length());
                request.setOperationId(operationId);
                // Polls every 10 s until the state leaves OPERATION_IN_PROGRESS (download start,
                // failure, cancel) or the global cancel flag is set.
                while (cloudState == CloudState.OPERATION_IN_PROGRESS && !ConversionStatus.cancelled) {
                    LogUtils.debug("updateConvertThread mCloudState = " + cloudState);
                    LogUtils.debug("mCount_separation = " + request.separationCount);
                    // While the server has only answered with an empty id there is nothing to
                    // poll, so the loop just waits.
                    if (!RETRY_MARKER.equals(operationId)) {
                        updateConvertState(request.fileName, request.actions,
                                request.trackId, request.sequence, request.duration, operationId);
                    }
                    // An interrupt during the wait logs analytics code 400, and polling continues.
                    sleepOrShowErrorCode(CONVERT_WAIT_MS, 400);
                }
            }

            @Override
            public void run() {
                // Clears the S3 controller's states; true is the flag the upload paths pass.
                s3Controller.resetStates(true);
                // Meeting point: each thread started for this phase adds one, then polls once a
                // second until the count reaches projectId. Example: projectId 2 – the first
                // thread sees 1 and waits, the second sees 2, and both proceed.
                int counter = uploadCounter.incrementAndGet();
                while (true) {
                    if (counter >= request.projectId) {
                        break;
                    }
                    try {
                        Thread.sleep(SLEEP_1S_MS);
                    } catch (Exception e) {
                        LogUtils.error("error to wait runAfterConditionTrue");
                    }
                    counter = uploadCounter.get();
                }
                synchronized (stateLock) {
                    // Disarms the phase only if all its transfers completed, so the next phase can
                    // arm pendingTransfers again.
                    if (pendingTransfers == 0) {
                        pendingTransfers = -1;
                    }
                }
                // Nothing more happens here on success, since canRun already started the operation
                // phase.
                if (cloudState == CloudState.UPLOAD_FAILED) {
                    LogUtils.error("uploading config: " + request.file.getName() + " is failed");
                    setCloudStateIfChanged(CloudState.UPLOAD_FAILED);
                } else if (cloudState == CloudState.OPERATION_CANCELED || cloudState == CloudState.OPERATION_FAILED) {
                    LogUtils.debug("uploading config or operation is canceled/failed");
                }
            }
        }, "uploadConfig");
    }

    /**
     * Entry for a trigger from outside (the drop log names push notifications); the wait runs off
     * the caller's thread.
     */
    public void startConvert(int projectId, int trackId, int sequence, String operationId) {
        ThreadHelper.executeBackground(() -> startConvertWhenIdle(projectId, trackId, sequence, operationId));
    }

    /**
     * Goes on only if the state is still OPERATION_IN_PROGRESS after two 10 s waits. If it changes
     * sooner, or was never in progress, the trigger is dropped. Example: the state turns
     * OPERATION_FAILED after 12 s, the check at 20 s ends the loop, and nothing starts.
     */
    private void startConvertWhenIdle(int projectId, int trackId, int sequence, String operationId) {
        int waitCount = 0;
        while (cloudState == CloudState.OPERATION_IN_PROGRESS && waitCount < 2) {
            waitCount++;
            sleep(CONVERT_WAIT_MS);
        }
        if (cloudState == CloudState.OPERATION_IN_PROGRESS) {
            startConvertProcess(projectId, trackId, sequence, operationId);
        } else {
            LogUtils.debug("drop from push notification trigger");
        }
    }

    /**
     * Rebuilds credentials from the stored tokens (index 0 as access token, 1 as id token),
     * replaces both controllers, registers for push, clears the counters and downloads the
     * results.
     */
    public void startConvertProcess(int projectId, int trackId, int sequence, String operationId) {

        CognitoAuthManager cognitoAuthManager = new CognitoAuthManager();
        cognitoAuthManager.initUserPool(context);
        String accessToken = TokenManager.getInstance().getToken(0);
        String idToken = TokenManager.getInstance().getToken(1);
        CognitoAuthManager.CredentialsHolder holder = cognitoAuthManager.getCredentials(context, accessToken, idToken);
        initWithCredentialData(holder);

        registerClient();

        // Has to come before the download so that pendingTransfers is -1 and the sequences restart
        // at 0 for the new phase.
        resetConvert();

        downloadConvertedFiles(projectId, trackId, sequence, operationId);
    }

    /**
     * The registration id is read before tryRegister and passed on as the user id for the
     * endpoint lookup.
     */
    public void registerClient() {
        LogUtils.debug("registerClient enter:");
        final String userId = FcmMessagingService.getRegistrationId2(context);
        FcmMessagingService.tryRegister(context);

        // The task waits until FcmMessagingService reports registration, then refreshes the SNS
        // endpoint for userId.
        ThreadHelper.startConditionThread(new RegisterClientTask(this, userId), "FcmRegistration");
    }

    @Override
    public void onProgress(int progressPercentage) {
        if (listener != null) {
            listener.onProgressPercent(progressPercentage);
        } else {
            TaskExecutor.getInstance().execute(CloudConvertController::reportError600);
        }
    }

    @Override
    public void onDownloadStateChanged(TransferState state) {
        // Completions are counted before the listener check so waiting threads progress even
        // without a listener; while the count is -1 the event is ignored.
        synchronized (stateLock) {
            if (pendingTransfers != -1 && TransferState.COMPLETED == state) {
                pendingTransfers--;
            }
        }
        // With a listener, the state is mapped and reported when it is FAILED or
        // allStatesDone(false) is still false; without one, code 602 is logged.
        if (listener != null && (TransferState.FAILED == state || !s3Controller.allStatesDone(false))) {
            updateCloudState(mapTransferState(state, true));
            listener.onStateChanged(cloudState);
        } else if (listener == null) {
            TaskExecutor.getInstance().execute(CloudConvertController::reportError602);
        }
    }

    @Override
    public void onUploadStateChanged(TransferState state) {
        // Same counting as for downloads; allStatesDone(true) and code 601 are the upload
        // counterparts.
        synchronized (stateLock) {
            if (pendingTransfers != -1 && TransferState.COMPLETED == state) {
                pendingTransfers--;
            }
        }
        if (listener != null && (TransferState.FAILED == state || !s3Controller.allStatesDone(true))) {
            updateCloudState(mapTransferState(state, false));
            listener.onStateChanged(cloudState);
        } else if (listener == null) {
            TaskExecutor.getInstance().execute(CloudConvertController::reportError601);
        }
    }

    @Override
    public void onError(Exception e) {
        // Code 603 replaces the listener call when none is set.
        if (listener != null) {
            listener.onError(e);
        } else {
            TaskExecutor.getInstance().execute(CloudConvertController::reportError603);
        }
    }

    /**
     * Marks the state canceled locally (visible only with a listener set), then asks the server to
     * cancel through ConvertApi.
     */
    public void cancelConvertUpload(String sub, int projectId, int trackId, int sequence, String operationId) {
        setCloudStateIfChanged(CloudState.OPERATION_CANCELED);
        ConvertApi.cancelConvert(sub, projectId, trackId, sequence, operationId);
    }

    /**
     * Local only: with a listener set, the waiting threads' canRun sees OPERATION_CANCELED; no
     * server call is made.
     */
    public void cancelOperation() {
        setCloudStateIfChanged(CloudState.OPERATION_CANCELED);
    }

    /**
     * Returns the name of the results list for this operation: "<operationId>.json" for a known
     * id, and with none it first fetches the id, blocking, using the actions and file size saved
     * after the upload.
     */
    public String checkConfiguration(String sub, int projectId, int trackId, int sequence, String operationId) {
        LogUtils.debug("checkConfiguration operationId = " + operationId);
        // Example: operationId "abc" gives "abc.json"; if the fetch yields null, string
        // concatenation gives "null.json".
        if (operationId != null) {
            return operationId + ".json";
        } else if (operationId == null) {
            // The saved param's paths are the action texts; its timestamp is the uploaded file's
            // size, stored by removeTrack(request.file.length()) when the upload finished.
            SessionViewModel.SessionResult param = HighQualitySettings.getInstance().getParam();
            // Blocks the caller on the operationid API; the result is whatever storeOperationId
            // left under this sequence.
            operationId = getOperationIdBlocking(sub, param.paths, projectId, trackId, sequence, param.timestamp);
            return operationId + ".json";
        } else {
            String configFileName = appendExtension(DeviceIdUtils.getAndroidId() + "-" + projectId + "-" + trackId, ".json");
            if (s3Controller.doesDefaultObjectExist(sub + "/" + configFileName)) {
                return configFileName;
            }

            configFileName = appendExtension(projectId + "-" + trackId + "-" + sequence, ".json");
            if (s3Controller.doesDefaultObjectExist(sub + "/" + configFileName)) {
                return configFileName;
            }
            return "";
        }
    }

    /**
     * Clears each per-phase counter and the result list so the next transfer phase starts from a
     * clean count; it also stops the count-up thread.
     */
    public void resetConvert() {
        LogUtils.debug("resetConvert is called");
        stopProgressThread();
        synchronized (stateLock) {
            pendingTransfers = -1;
        }
        // Back to -1 so the next incrementAndGet hands out sequence 0.
        downloadSequence.set(-1);
        downloadIndex.set(-1);
        synchronized (convertedFilesLock) {
            convertedFiles.clear();
        }
        downloadCounter.set(0);
        uploadCounter.set(0);
    }

    /**
     * Asks the progress API whether this device still has an operation running; handleDeviceCheck
     * decides what the callback receives.
     */
    public void requestProgress(final String sub, final BooleanCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(KEY_SUB, sub);
            // Fixed values mark this as a device check rather than a per-track poll: sequence 0,
            // duration 20 and action "device-check".
            body.put(KEY_SEQUENCE, 0);
            body.put(KEY_DURATION, DEVICE_CHECK_DURATION);
            body.put(KEY_ACTIONS, DEVICE_CHECK_ACTION);
            body.put(KEY_ANDROID_ID, DeviceIdUtils.getAndroidId());
        } catch (JSONException e) {
            LogUtils.error("progress body: " + e);
        }
        AwsApiClient.requestApiWithLoading("api/v1/audio/convert/progress", body,
                (response) -> handleDeviceCheck(callback, sub, response));
    }

    /**
     * Downloads the results again from the kept request's stored fields; nothing happens when no
     * request is kept.
     */
    public void retryDownload() {
        if (currentRequest != null) {
            downloadConvertedFiles(currentRequest.trackId, currentRequest.sequence,
                    currentRequest.duration, currentRequest.operationId);
        }
    }

    /**
     * With no listener, setCloudStateIfChanged and setCloudStateAndNotify change nothing, and the
     * transfer callbacks log codes 600 to 603 instead.
     */
    public void setListener(CloudListener listener) {
        this.listener = listener;
    }

    /**
     * Removes a result through renameFile on the object key built for this user and file; throws
     * when no init method has run.
     */
    public void deleteConvertedFile(String sub, String filePlusExt, int projectId, long fileSize) {
        if (s3Controller == null) {
            throw new NullPointerException("Not initialized AwsS3Controller");
        }
        String objectId = s3Controller.buildObjectKey(sub, context, filePlusExt);
        LogUtils.debug("deleteConvertedFile = " + objectId);
        s3Controller.renameFile(objectId, context, true, fileSize, projectId);
    }

    /**
     * The same callback is used for the alarm updates of the convert and download phases; only an
     * S3 controller existing at this moment receives it, since the init methods do not pass it on.
     */
    public void setCallback(HighQualityWatch.WatchCallback callback) {
        this.callback = callback;
        if(s3Controller != null) {
            s3Controller.setServiceCallback(callback);
        }
    }

    /**
     * Drops both controllers; until an init method runs again, upload and download calls throw
     * NullPointerException.
     */
    public void resetStores() {
        s3Controller = null;
        snsEndpointController = null;
    }

    /**
     * Starts a conversion: arms the upload phase with projectId expected completions, copies the
     * audio under a device- and track-specific name and uploads it, then starts the thread that
     * uploads the job configuration.
     */
    public void uploadFile(File file, final String sub, String[] sequenceId, String[] durationId, int projectId, int trackId, int sequence, int duration, boolean toneFlag, boolean linkFlag, boolean separationFlag, boolean separationPlusFlag, int separationCount, String operationId) {
        synchronized (stateLock) {
            // Only a call made while the phase is unarmed sets the count and zeroes
            // downloadCounter; later calls leave both as they are.
            if (pendingTransfers == -1) {
                pendingTransfers = projectId;
                downloadCounter.set(0);
            }
        }
        // Example: trackId 3 and "song.wav" give "<androidId>-3_song.wav" in the same folder.
        String key = DeviceIdUtils.getAndroidId() + "-" + trackId + "_" + file.getName();
        File fileRenamed;
        try {
            fileRenamed = new File(file.getParentFile(), key);
            Files.copy(file.toPath(), fileRenamed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LogUtils.error(e.getMessage());
            // If the copy fails, the original file is uploaded under its own name.
            fileRenamed = file;
        }

        // A new upload ends any count-up left from an earlier conversion.
        stopProgressThread();

        // The audio upload is queued first; uploadFiles only waits for its completion.
        uploadFileRemote(fileRenamed, sub, projectId, duration);
        // sequenceId and durationId go on as the file names and hashes of the job configuration.
        uploadFiles(fileRenamed, sub, sequenceId, durationId, projectId, trackId, sequence, duration, toneFlag, linkFlag, separationFlag, separationPlusFlag, separationCount, operationId);
    }

    /**
     * Synchronized write without notification; callers that must tell the listener use
     * setCloudStateIfChanged or setCloudStateAndNotify.
     */
    public synchronized void updateCloudState(CloudState state) {
        LogUtils.debug("updateCloudState from " + cloudState + " to " + state);
        cloudState = state;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while downloads keep adding.
     */
    public File[] getConvertedFilesArray() {
        synchronized (convertedFilesLock) {
            return convertedFiles.toArray(new File[0]);
        }
    }

    /**
     * Sends a finish request with cancel set for each operation id, skipping "" and
     * "test-operationId", and reports false through callback once all have succeeded; retryRemain
     * of 0 or less only logs.
     */
    private void cancelConvert(final int retryRemain, final String sub, final int projectId, final int trackId, final int sequence, final String[] operationIds, final BooleanCallback callback) {
        if (retryRemain > 0) {
            LogUtils.debug("cancel convert data in server before retry remain num = " + retryRemain);
            // A null id array still yields one request, made with a null operation id.
            int cancelTotal = 1;
            if (operationIds != null) {
                cancelTotal = operationIds.length;
                if (cancelTotal > 1) {
                    LogUtils.debug("cancelConvert length operationIds is over 1...");
                }
            }
            final AtomicInteger cancelCount = new AtomicInteger(0);
            int cancelTargets = cancelTotal;
            // Each item compares its success count with this total. Example: ids {"a", "", "b"}
            // give 2, so the second success clears the request.
            final int targets = countCancelTargets(operationIds, cancelTotal);
            for (int i = 0; i < cancelTotal; i++) {
                if (operationIds != null && ("".equals(operationIds[i]) || "test-operationId".equals(operationIds[i]))) {
                    cancelTargets--;
                    continue;
                }
                final int index = i;
                ThreadHelper.executeBackground(() -> {
                                cancelConvertItem(operationIds, index, cancelCount, targets, callback, retryRemain, sub, projectId, trackId, sequence);
                });

            }
            // When every id is skipped, as with {""} or an empty array, no request runs and the
            // callback fires at once.
            if (cancelTargets == 0) {
                clearCurrentRequest(callback);
            }
        } else {
            LogUtils.error("cancel Convert Api. The maximum number of retries has been exceeded.");
        }
    }

    /**
     * Runs one cancel request: successes count toward cancelTargets, and failures retry while
     * retryRemain is above 1, so 3 allows three attempts.
     */
    private void cancelConvertItem(String[] operationIds, int index,
            AtomicInteger cancelCount, int cancelTargets, BooleanCallback callback,
            int retryRemain, String sub, int projectId, int trackId, int sequence) {
        final String operationId = (operationIds != null? operationIds[index] : null);
        sendFinishRequest(sub, projectId, trackId, sequence, operationId,
                new ConvertCallback() {
                    @Override
                    public void onSuccess() {
                        LogUtils.debug("cancel convert success");
                        int done = cancelCount.incrementAndGet();
                        LogUtils.debug("count = " + done + " cancelCount " + cancelTargets);
                        // Only the success that brings the count to the total clears the request,
                        // so the callback fires once.
                        if (done == cancelTargets) {
                            clearCurrentRequest(callback);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        LogUtils.error("cancel convert failed " + error);
                        // if there is any error cancel convert data in server. retry
                        if (retryRemain > 1) {
                            cancelConvertItem(operationIds, index, cancelCount, cancelTargets, callback, retryRemain - 1, sub, projectId, trackId, sequence);
                        } else {
                            LogUtils.error("cancel Convert Api. The maximum number of retries has been exceeded.");
                        }
                    }
                }, true);
    }

    /**
     * Counts the ids cancelConvert will actually send, using the same skip rule.
     */
    private static int countCancelTargets(String[] operationIds, int cancelTotal) {
        int targets = cancelTotal;
        if (operationIds != null) {
            for (String id : operationIds) {
                if ("".equals(id) || "test-operationId".equals(id)) {
                    targets--;
                }
            }
        }
        return targets;
    }

    /**
     * Reports false to the caller and forgets the kept request, so later retries have nothing to
     * repeat.
     */
    private void clearCurrentRequest(BooleanCallback callback) {
        if (callback != null) {
            callback.onResult(false);
        }
        currentRequest = null;
    }

    /**
     * The results-list download passes fileSize -1 and null metadata; result files pass their size
     * and sha256.
     */
    private void queueDownload(File file, String sub, int projectId, int trackId,
            int sequence, long fileSize, String metadata) {
        if (s3Controller == null) {
            throw new NullPointerException("Not initialized AwsS3Controller");
        }
        s3Controller.downloadFile(file, sub, context, projectId, trackId, sequence, fileSize,
                metadata);
    }

    /**
     * A null callback ends here. An "init" or error action gives false. A running operation shows
     * the wait dialog and cancels its ids first, so false comes only after all cancels succeed.
     * Any other answer gives true.
     */
    private void handleDeviceCheck(final BooleanCallback callback, final String sub,
            JSONObject response) {
        if (callback == null) {
            return;
        }
        try {
            ActionProgress actionProgress = new ActionProgress(response);
            // Parsed before the action check, so an answer without "operationIds" ends in the
            // silent catch below with no callback at all.
            JSONArray array = response.getJSONArray("operationIds");
            String[] operationIds = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                operationIds[i] = array.getString(i);
                LogUtils.debug("device-check opid: " + operationIds[i]);
            }
            String action = response.optString("action");
            if (action.equals("init") || action.equals(ProcessStep.ERROR.getText())) {
                callback.onResult(false);
                return;
            }
            if (actionProgress.hasRunningOperation()) {
                WaitDialogManager.getInstance().show();
                // Three attempts per id; the sequence is fixed at 0.
                cancelConvert(3, sub, actionProgress.getProjectId(), actionProgress.getTrackId(),
                        0, operationIds, callback);
            } else {
                callback.onResult(true);
            }
        } catch (JSONException e) {
            // Ignore exception
        }
    }

    /**
     * Replaces any count-up thread with one that derives percentages from the server's start time
     * and total estimate.
     */
    private void startProgressThread(ActionProgress actionProgress, Project[] trackList,
            int sequence) {
        long startTime = actionProgress.getStartTime();
        long totalTime = actionProgress.getEstimatedFinishTime();
        long totalEstimatedTime = actionProgress.getTotalEstimatedTime();

        // The interrupt only cuts a sleep short; the old loop actually ends because progressThread
        // no longer refers to it.
        if (progressThread != null) {
            progressThread.interrupt();
        }

        LogUtils.debugWithTag("HighQuality", " startProgressAutoCountup " + actionProgress.getActionType());

        progressThread = new Thread(() -> runProgressCountup(startTime, totalEstimatedTime,
                totalTime, actionProgress, trackList, sequence));

        progressThread.start();
    }

    private void runProgressCountup(long startTime, long totalEstimatedTime, long totalTime,
            ActionProgress actionProgress, Project[] trackList, int sequence) {
        // Stops when progressStarted is cleared, this thread is replaced, the conversion is
        // canceled or the device goes offline.
        while (progressStarted
                && Thread.currentThread() == progressThread
                && !ConversionStatus.cancelled
                && !NetworkUtils
                    .isOffline(MusicProApp.getAppContext())) {
            long currentMs = System.currentTimeMillis();
            LogUtils.debug("progress: startTime -> "+startTime);
            LogUtils.debug("progress: now -> "+currentMs);
            LogUtils.debug("progress: now - startTime-> "+(currentMs - startTime));
            LogUtils.debug("progress: now - startTime / totalEstimatedTime -> "+((double) (currentMs - startTime) / totalEstimatedTime));
            // Elapsed share of the estimate in percent. Example: startTime 10000, now 40000 and
            // totalEstimatedTime 60000 give 100 × 30000 / 60000 = 50.
            int progress = (int)(100*((double) (currentMs - startTime) / totalEstimatedTime));
            LogUtils.debug("progress: prog * 100 -> "+progress);
            LogUtils.debug("progress: estimatedFinishTime -> "+totalTime);
            LogUtils.debug("progress: totalEstimatedTime -> "+totalEstimatedTime);
            // Once the elapsed time passes the estimate, the thread ends.
            if (progress > 100) break;
            actionProgress.setProgress(progress);
            // Delivered on a fresh thread so a slow listener does not delay the next one-second
            // tick.
            new Thread(() -> notifyProgressUpdate(actionProgress, trackList, sequence)).start();
            sleep(SHORT_SLEEP_MS);
        }
    }

    private void notifyProgressUpdate(ActionProgress actionProgress, Project[] trackList, int sequence) {
        // The listener is not null-checked here; the track count is trackList.length.
        listener.onProgressUpdate(actionProgress, trackList.length, sequence);
    }

    /**
     * Clearing lastAction makes the next progress answer with timing data start a new count-up,
     * even for the same action.
     */
    private void stopProgressThread() {
        progressStarted = false;
        lastAction = null;
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
    }

    /**
     * Runs fetchOperationId on its own thread and waits for it, then reads the map; the result may
     * be null when the fetch gave up.
     */
    private String getOperationIdBlocking(final String sub, final String[] actions, final int projectId,
                                          final int trackId, final int sequence, final long fileSize) throws IllegalStateException {
        ThreadHelper.startSyncThreadAndWait(() -> fetchOperationId(sub, actions, projectId, trackId, sequence, fileSize), "getOperationId");

        String response = (String)operationIds.get(sequence);
        LogUtils.debug("getOperationId : " + response);
        return response;
    }

    private void checkInitialized() {
        if (s3Controller == null) {
            throw new NullPointerException("Not initialized AwsS3Controller");
        }
    }

    /**
     * Downloads the results list into the external cache, waits for it and for the other threads
     * of this phase, then parses it and starts the result downloads; retryNum is how many times a
     * parse failure downloads it again.
     */
    private void downloadConfig(int retryNum, final String fileName, final String sub,
        final int projectCount, final int projectId,
        final int trackId, final int sequence, final int separationCount,
        final String operationId) {
        File dir = context.getExternalCacheDir();
        // Creates the cache folder when it is missing.
        if (!dir.exists()) {
            LogUtils.debug("dir not available: " + dir.getAbsolutePath());
            if (dir.mkdirs()) {
                LogUtils.debug("dir created successful: " + dir.getAbsolutePath());
            }
        }
        final File configFile = new File(context.getExternalCacheDir(), fileName);

        // Arms the phase with one completion per track unless a phase is already armed;
        // downloadSequence and downloadCounter restart with it.
        synchronized (stateLock) {
            if (pendingTransfers == -1) {
                pendingTransfers = projectCount;
                downloadSequence.set(-1);
                downloadCounter.set(0);
            }
        }
        // The list's sequence comes from downloadSequence, so the first download of a phase is 0.
        queueDownload(configFile, sub, sequence, projectCount, downloadSequence.incrementAndGet(), -1, null);

        ThreadHelper.startConditionThread(new ToggleState() {
            @Override
            public boolean canRun() {
                // Ends the wait on failure, on cancel, or when every expected completion has been
                // counted.
                if (cloudState == CloudState.DOWNLOAD_FAILED) {
                    return true;
                }
                if (cloudState == CloudState.OPERATION_CANCELED) {
                    return true;
                }
                synchronized (stateLock) {
                    return pendingTransfers == 0;
                }
            }

            @Override
            public void run() {
                // Meets the other threads of this phase: it goes on when downloadCounter equals
                // projectCount, checking once a second; an interrupt logs code 510.
                int count = downloadCounter.incrementAndGet();
                while (true) {
                    if (count == projectCount) {
                        break;
                    }
                    sleepOrShowErrorCode(SLEEP_1S_MS, 510);
                    count = downloadCounter.get();
                }
                synchronized (stateLock) {
                    // Disarms only a finished phase, so parseDownloadList can arm the file
                    // downloads with its own total.
                    if (pendingTransfers == 0) {
                        pendingTransfers = -1;
                    }
                }
                // Failure and cancel reset the download states and log 511 or 512 without reading
                // the list.
                if (cloudState == CloudState.DOWNLOAD_FAILED) {
                    LogUtils.error("downloading config: " + fileName + " is failed");
                    setCloudStateIfChanged(CloudState.DOWNLOAD_FAILED);
                    s3Controller.resetStates(false);
                    TaskExecutor.getInstance().execute(CloudConvertController.this::reportError511);
                    return;
                } else if (cloudState == CloudState.OPERATION_CANCELED) {
                    LogUtils.debug("downloading config is canceled");
                    s3Controller.resetStates(false);
                    TaskExecutor.getInstance().execute(CloudConvertController.this::reportError512);
                    return;
                }
                JSONArray jsonArr;
                // Lines are joined without separators; a read error leaves the text partial or
                // empty, and parsing then fails.
                StringBuffer sb = new StringBuffer();
                try (FileInputStream fis = new FileInputStream(configFile);
                    BufferedReader br = new BufferedReader(
                        new InputStreamReader(fis, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    LogUtils.error("downloadConfiguration load error: " + e);
                }
                try {
                    // An empty or broken file gives null and leads to code 513 below.
                    jsonArr = new JSONArray(sb.toString());
                } catch (JSONException e) {
                    LogUtils.error("downloadConfiguration JSON error: " + e);
                    jsonArr = null;
                }

                // unregister the FCM endpoint
                clearFcmConfig();

                if (jsonArr != null) {
                    LogUtils.debug(jsonArr.toString());
                    try {
                        parseDownloadList(sub, jsonArr, projectCount, projectId,
                                trackId, sequence, separationCount, operationId);
                    } catch (JSONException e) {
                        LogUtils.error("json data parsing failed");
                        // With retries left, the file is deleted, the download states are cleared
                        // and downloadConfig runs again with one retry fewer; this thread then
                        // returns without reaching the final delete.
                        if(retryNum > 0) {
                            try {
                                configFile.delete();
                            } catch (SecurityException s) {
                                LogUtils.error("can not delete the downloadConfiguration : " + e);
                            }
                            s3Controller.resetStates(false);
                            downloadConfig(retryNum - 1, fileName, sub, projectCount, projectId,
                                    trackId, sequence, separationCount, operationId);
                            LogUtils.error("HighQuality config data prasing Download error");
                            return;
                        } else {
                            LogUtils.error("HighQuality config file Download error");
                            // With MIN_RETRY_NUM at 1, a second parse failure ends here.
                            setCloudStateIfChanged(CloudState.DOWNLOAD_FAILED);
                        }
                    }
                } else {
                    LogUtils.error("load config error");
                    s3Controller.resetStates(false);
                    TaskExecutor.getInstance().execute(CloudConvertController::reportError513);
                }
                try {
                    // The cached list is removed once it has been parsed or rejected.
                    configFile.delete();
                } catch (SecurityException e) {
                    LogUtils.error("can not delete the downloadConfiguration : " + e);
                }
            }
        }, "downloadConfig");
    }

    /**
     * Fetches the results of one operation: finds the list's name, marks the operation completed
     * and downloads the list with the number of files to expect.
     */
    private void downloadConvertedFiles(final int projectId, final int trackId, final int sequence,
            final String operationId) {
        HighQualityWatch.getInstance().updateAlarmWithCallback("highquality_download", 0, callback);

        // The account user id serves as sub; without it the download fails with code 500.
        String sub = AccountManager.getInstance(context).getUserId();
        if(sub == null) {
            LogUtils.error("userId is null");
            setCloudStateIfChanged(CloudState.DOWNLOAD_FAILED);
            TaskExecutor.getInstance().execute(CloudConvertController::reportError500);
            return;
        }
        // May block on the operationid API when no id is given.
        final String fileName = checkConfiguration(sub, projectId, trackId, sequence, operationId);
        if (fileName.length() > 0) {
            setCloudStateIfChanged(CloudState.OPERATION_COMPLETED);
            // setCloudStateIfChanged does nothing without a listener, so the state is written
            // directly here.
            if (listener == null) {
                updateCloudState(CloudState.OPERATION_COMPLETED);
            }
            // トラック個数に応じてファイルダウンロードの個数を決める
            final String paramString = HighQualitySettings.getInstance().getParamString();

            final SessionViewModel.SessionResult aParam = new Gson().fromJson(paramString, SessionViewModel.SessionResult.class);
            // Adds one separation file per track when any action is SEPARATION: 3 tracks with
            // separation give 3, without it 0.
            int separationFileNum = 0;
            for (Project track: aParam.tracks) {
                for (String action: aParam.paths) {
                    if (ProcessStep.SEPARATION.getText().equals(action)) {
                        separationFileNum++;
                        break;
                    }
                }
            }
            // One retry for a list that fails to parse; tracks.size() becomes the phase's expected
            // count.
            downloadConfig(MIN_RETRY_NUM, fileName, sub, aParam.tracks.size(), projectId, trackId,
                    sequence, separationFileNum, operationId);
        } else {
            LogUtils.debug("downloadConvertedFiles the configuration file does not exist");
            // An empty name fails the download with code 501.
            setCloudStateIfChanged(CloudState.DOWNLOAD_FAILED);
            TaskExecutor.getInstance().execute(CloudConvertController::reportError501);
        }
    }

    private void clearFcmConfig() {
        // The ARN comes from the FCM service's stored value and is unregistered through the SNS
        // controller.
        final String endpointArn = FcmMessagingService.getEndpointArn2(context);
        snsEndpointController.unregisterEndpoint(endpointArn);
    }

    /**
     * Turns the results list into local targets, downloads each on its own thread and calls the
     * finish API once all are in; a key outside sub stops everything without a state change.
     */
    private void parseDownloadList(String sub, JSONArray jsonArr, int projectCount,
            int projectId, int trackId, int sequence, int separationCount,
            String operationId) throws JSONException {
        String[] fileNames = new String[jsonArr.length()];
        String[] hashes = new String[jsonArr.length()];
        Long[] fileSizes = new Long[jsonArr.length()];
        try {
            // Reading the first element also fails for an empty list, which goes back to
            // downloadConfig as a parse failure.
            String userId = jsonArr.getJSONObject(0).getString("sub");

            for (int i = 0; i < fileNames.length; i++) {
                fileNames[i] = jsonArr.getJSONObject(i).getJSONObject("output").getString("key");
                hashes[i] = jsonArr.getJSONObject(i).getJSONObject("output").getString("sha256");
                // Each key must start with the user's sub; otherwise nothing is downloaded and the
                // finish API is not called.
                if (fileNames[i].indexOf(sub) != 0) {
                    LogUtils.error("Errror userId(" + sub + ") is different from " + userId);
                    return;
                } else {
                    // Strips "sub/", then everything up to the next slash. Example: sub "u1" and
                    // key "u1/op/vocal.wav" give "vocal.wav"; "u1/a/b/c.wav" gives "b/c.wav".
                    fileNames[i] = fileNames[i].substring(sub.length() + 1);
                    int pos = fileNames[i].indexOf("/");
                    if (pos >= 0) {
                        fileNames[i] = fileNames[i].substring(pos + 1);
                    }
                }
                fileSizes[i] = jsonArr.getJSONObject(i).getJSONObject("output").getLong("size");
            }
        } catch (JSONException e) {
            LogUtils.error("json data parsing error: " + e);
            // Rethrown so that downloadConfig can delete the list and try again.
            throw new JSONException(e);
        }

        final File[] targets = new File[fileNames.length];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new File(context.getExternalFilesDir(null), fileNames[i]);
        }
        // Completions to expect: one per track plus one per separation file, so 2 tracks with
        // separation give 4.
        final int counter = projectCount + separationCount;
        synchronized (stateLock) {
            // Arms the phase for the file downloads and restarts downloadIndex and uploadCounter,
            // which those threads use.
            if (pendingTransfers == -1) {
                pendingTransfers = counter;
                downloadIndex.set(-1);
                uploadCounter.set(0);
            }
        }
        for (int i = 0; i < targets.length; i++) {
            final int index = i;
            // counter goes on as the meeting total of each download thread.
            ThreadHelper.executeBackground(() -> downloadIndexedFile(targets, index, fileNames, sub, sequence, counter, fileSizes, hashes));
        }
        // When every file is counted, or on failure or cancel, the download states are cleared;
        // only success goes on to the finish API.
        ThreadHelper.startConditionThread(new ToggleState() {
            @Override
            public boolean canRun() {
                if (cloudState == CloudState.DOWNLOAD_FAILED) {
                    return true;
                }
                if (cloudState == CloudState.OPERATION_CANCELED) {
                    return true;
                }
                synchronized (stateLock) {
                    return pendingTransfers == 0;
                }
            }

            @Override
            public void run() {
                s3Controller.resetStates(false);
                if (cloudState == CloudState.DOWNLOAD_FAILED || cloudState == CloudState.OPERATION_CANCELED) {
                    return;
                }
                // Up to three finish attempts; a success also drops the kept request and closes
                // the WebSocket.
                retryFinishApi(UPLOAD_RETRY_COUNT, sub, projectId, trackId, sequence, operationId);
            }
        }, "waitDownloadFinish");
    }

    /**
     * Passes sequence into the projectId slot and counter into the trackId slot of
     * downloadFileToLocal, where trackId serves as the meeting total.
     */
    private void downloadIndexedFile(File[] targets, int index, String[] fileNames, String sub, int projectId, int counter, Long[] fileSizes, String[] hashes) {
        LogUtils.debug("downloadFile file = " + targets[index].getPath());
        downloadFileToLocal(targets[index], fileNames[index], sub, projectId, counter, fileSizes[index], hashes[index]);
    }

    /**
     * Queues one result file with the next downloadIndex value, its size and its sha256, then
     * waits to add it to convertedFiles.
     */
    private void downloadFileToLocal(File file, String fileName, String sub, int projectId, int trackId, long fileSize, String metadata) {
        queueDownload(file, sub, projectId, trackId, downloadIndex.incrementAndGet(), fileSize, metadata);

        ThreadHelper.startConditionThread(new ToggleState() {
            @Override
            public boolean canRun() {
                if (cloudState == CloudState.DOWNLOAD_FAILED) {
                    return true;
                }
                if (cloudState == CloudState.OPERATION_CANCELED) {
                    return true;
                }
                synchronized (stateLock) {
                    return pendingTransfers == 0;
                }
            }

            @Override
            public void run() {
                // Meets the other file threads of this phase on uploadCounter until it equals
                // trackId, the expected total, checking once a second.
                int count = uploadCounter.incrementAndGet();
                while (true) {
                    if (count == trackId) {
                        break;
                    }
                    sleep(SLEEP_1S_MS);
                    count = uploadCounter.get();
                }
                // A failed phase adds nothing to the list.
                if (cloudState == CloudState.DOWNLOAD_FAILED) {
                    LogUtils.error("downloading: " + fileName + " is failed");
                    setCloudStateIfChanged(CloudState.DOWNLOAD_FAILED);
                    return;
                }
                if (cloudState == CloudState.OPERATION_CANCELED) {
                    LogUtils.debug("downloading is canceled");
                }
                // The lock orders these adds against getConvertedFilesArray.
                synchronized (convertedFilesLock) {
                    if (cloudState != CloudState.OPERATION_CANCELED) {
                        convertedFiles.add(file);
                        LogUtils.debug("mConvertedFiles add file = " + file.getAbsolutePath());
                        // setCloudStateAndNotify reports DOWNLOAD_COMPLETED again after each add,
                        // where setCloudStateIfChanged would stay silent.
                        if (cloudState == CloudState.DOWNLOAD_COMPLETED) {
                            setCloudStateAndNotify(cloudState);
                        }
                    }
                }
            }
        }, "downloadFiles");
    }

    /**
     * Sends one progress request per track in the saved track list and registers a WebSocket
     * listener for that track; an empty or missing list logs code 401.
     */
    private void updateConvertState(final String sub, final String[] actions, final int projectId,
            final int trackId, final int sequence, final String operationId) {
        LogUtils.debugWithTag("HighQuality", " updateConvertState");
        final Project[] trackList = HighQualitySettings.getInstance().getTracks();
        if (trackList == null || trackList.length == 0) {
           TaskExecutor.getInstance().execute(CloudConvertController::reportError401);
           return;
        }

        for (int i = 0; i < trackList.length; i++) {
            JSONObject body = new JSONObject();
            try {
                // Divided by 1000 with truncation: an offset of 125400 gives 125.
                int duration = (int)(trackList[i].getOffset() / ONE_SECOND_MILLIS);
                body.put(KEY_PROJECT_ID, projectId);
                body.put(KEY_TRACK_ID, trackId);
                body.put(KEY_SUB, sub);
                // The body's sequence is the track index, not the sequence argument.
                body.put(KEY_SEQUENCE, i);
                body.put(KEY_DURATION, duration);
                body.put(KEY_ANDROID_ID, DeviceIdUtils.getAndroidId());
                JSONArray actArr = new JSONArray();
                for (String act: actions) {
                    actArr.put(act);
                }
                body.put(KEY_ACTIONS, actArr);
                body.put(KEY_OPERATION_ID, operationId);
            } catch (JSONException e) {
                LogUtils.error("progress body: " + e);
            }
            final int sequence_index = i;
            doConvertProcess(PROGRESS_RETRY_COUNT, body, trackList, projectId, trackId, sequence,
                    sequence_index, sub, operationId);
            // setMessageListener is called once per track, each time with that track's index.
            registerProgressCallback(trackList, i);
        }
    }

    /**
     * Binds the track index into the WebSocket listener so pushed progress is reported for that
     * track.
     */
    private void registerProgressCallback(Project[] trackList, int i) {
        WebSocketClient.MessageListener listenerRef = (msg) -> handleNotifyProgress(trackList, i, msg);
        WebSocketClient.getInstance().setMessageListener(listenerRef);
    }

    /**
     * A finished progress detaches the WebSocket listener; one with an action type goes to the
     * listener, which is not null-checked, and any other is only logged.
     */
    private void handleNotifyProgress(Project[] trackList, int sequence, JSONObject msg) {
        ActionProgress actionProgress = new ActionProgress(msg);
        LogUtils.debug("notify-progress");
        Log.d("MPWS", "notify-progress");
        if (actionProgress.isFinished()) {
            WebSocketClient.getInstance().setMessageListener(null);
            return;
        }
        LogUtils.debug("notify-progress progress: "+actionProgress.getProgress());
        if (actionProgress.getActionType() != null) {
            listener.onProgressUpdate(actionProgress, trackList.length, sequence);
        } else {
            try {
                if (msg.has("action")) {
                    String action = msg.getString("action");
                    LogUtils.debug("notify-progress action = " + action);
                } else {
                    LogUtils.debug("notify-progress action seems entry");
                }
            } catch (JSONException e) {
                LogUtils.error("notify-progress error: " + e);
            }
        }
    }

    /**
     * Polls the progress API for one track and reacts to the answer: network gaps retry without
     * using up retryNum, a wrong track or ERROR retries with one fewer, EXIT at 100 starts the
     * download, and anything else updates the progress.
     */
    private void doConvertProcess(final int retryNum, final JSONObject body,
            final Project[] trackList, final int projectId, final int trackId,
            final int sequence, final int index, final String sub,
            final String operationId) {
            LogUtils.debugWithTag("HighQuality", " doConvertProcess");

        AwsApiClient.requestApiAsync("api/v1/audio/convert/progress", body,
            (response) -> {
                LogUtils.debugWithTag("StudioTunning", " PATH_CONVERT_PROGRESS "+LogUtils.jsonToString(response));
                // After a cancel, answers are ignored.
                if (ConversionStatus.cancelled) {
                    LogUtils.debugWithTag("StudioTunning", " studio tunning cancel");
                    return;
                }
                if (listener != null) {
                    ActionProgress actionProgress = new ActionProgress(response);
                    // An empty answer is treated as a network problem.
                    if (response.length() == 0) {
                        LogUtils.debug("seems network connection error is occurred while getting progress");
                        // Example: the first empty answer comes at time t and more keep arriving;
                        // one after t + 300000 ms reports 9998 and fails the operation.
                        if (System.currentTimeMillis() - retryStartTime > NETWORK_TIMEOUT_MS &&
                                retryStartTime != 0) {
                            listener.onErrorCode(ERROR_NETWORK_TIMEOUT);
                            setCloudStateIfChanged(CloudState.OPERATION_FAILED);
                            return;
                        }
                        // Offline or with the WebSocket down, it waits 3 s on the answering thread
                        // and asks again with the same retryNum, so these waits end only through a
                        // non-empty answer, a cancel or the five-minute timeout.
                        if (NetworkUtils.isOffline(context)) {
                            LogUtils.error("internet connection is disconnected");
                            if (retryStartTime == 0) {
                                retryStartTime = System.currentTimeMillis();
                            }
                            sleep(RETRY_WAIT_MS);
                            doConvertProcess(retryNum, body, trackList, projectId, trackId,
                                    sequence, index, sub, operationId);
                            return;
                        } else if (!WebSocketClient.getInstance().isConnected()) {
                            LogUtils.error("not connected to the server to get the progress");
                            WebSocketClient.getInstance().ensureConnected();
                            if (retryStartTime == 0) {
                                retryStartTime = System.currentTimeMillis();
                            }
                            sleep(RETRY_WAIT_MS);
                            doConvertProcess(retryNum, body, trackList, projectId, trackId,
                                    sequence, index, sub, operationId);
                            return;
                        }
                    } else {
                        // A real answer closes the outage window.
                        retryStartTime = 0;
                    }
                    // Answers about another project or track are retried after 1 s; with
                    // PROGRESS_RETRY_COUNT at 3, the fourth mismatch reports 9999.
                    if(!actionProgress.isSameTrack(projectId, trackId)) {
                        if(retryNum>0) {
                            LogUtils.debug("doConvertProcess retryNum = "+retryNum);
                            sleep(RETRY_SLEEP_MS);
                            doConvertProcess(retryNum-1, body, trackList, projectId, trackId,
                                    sequence, index, sub, operationId);
                        } else {
                            LogUtils.debug("doConvertProcess error not sameTrack");
                            listener.onErrorCode(ERROR_NOT_SAME_TRACK);
                            setCloudStateIfChanged(CloudState.OPERATION_FAILED);
                        }
                        return;
                    }

                    // An answer without an action type logs code 404, and nothing else happens for
                    // it.
                    if(actionProgress.getActionType() == null) {
                        LogUtils.warn("Requested empty result");
                        TaskExecutor.getInstance().execute(CloudConvertController::reportError404);
                    } else if (actionProgress.getActionType() == ProcessStep.ERROR) {
                        // A server ERROR is retried like a mismatch; once retries run out, its
                        // error code goes to the listener, push progress is detached and the
                        // count-up stops.
                        if(retryNum>0) {
                            LogUtils.debug("doConvertProcess retryNum = "+retryNum);
                            sleep(RETRY_SLEEP_MS);
                            doConvertProcess(retryNum-1, body, trackList, projectId,
                                    trackId, sequence, index, sub, operationId);
                        } else {
                            LogUtils.debug("doConvertProcess error code:" + actionProgress.getErrorCode());
                            listener.onErrorCode(actionProgress.getErrorCode());
                            setCloudStateIfChanged(CloudState.OPERATION_FAILED);
                            TaskExecutor.getInstance().execute(CloudConvertController::reportError403);
                            WebSocketClient.getInstance().setMessageListener(null);
                            stopProgressThread();
                        }
                    } else if (actionProgress.getActionType() == ProcessStep.EXIT &&
                            actionProgress.getProgress() == 100) {
                        // Only EXIT with progress 100 leads to the download; EXIT below 100 falls
                        // into the progress branch.
                        LogUtils.debug("exit -> start to download");
                        stopProgressThread();
                        downloadConvertedFiles(projectId, trackId, sequence, operationId);
                    } else {
                        String action = actionProgress.getActionType().getText();
                        LogUtils.debug("progress: last action = " + lastAction);
                        LogUtils.debug("progress: action = " + action);
                        // A count-up starts only when all three times are non-zero, which keeps
                        // its division valid, and either none runs or the action changed.
                        if (actionProgress.getStartTime() != 0 && actionProgress.getEstimatedFinishTime() != 0 &&
                                actionProgress.getTotalEstimatedTime() != 0 &&
                                (!progressStarted || lastAction == null ||
                                !lastAction.equals(action))) {
                            LogUtils.debug("progress update thread");
                            progressStarted = true;
                            lastAction = action;
                            startProgressThread(actionProgress, trackList, index);
                        }
                        // Each progress answer is also forwarded, with the track index as
                        // sequence.
                        listener.onProgressUpdate(actionProgress, trackList.length, index);
                    }
                } else {
                    // Without a listener nothing is done and code 402 is logged.
                    TaskExecutor.getInstance().execute(CloudConvertController::reportError402);
                }
            });
    }

    /**
     * Calls the finish API with cancel false until one call succeeds or retries run out; each
     * failure closes the WebSocket after starting the next attempt.
     */
    private void retryFinishApi(final int retries, final String sub, final int projectId,
            final int trackId, final int sequence, final String operationId) {
        if(retries>0) {
            LogUtils.debug("finish convert. redundantly delete remote files. retry remain num = " + retries);
            sendFinishRequest(sub, projectId, trackId, sequence, operationId,
                new ConvertCallback() {
                    @Override
                    public void onSuccess() {
                        LogUtils.debug("finish convert success");
                        // Once the request is dropped, retryFailedConvert and retryDownload do
                        // nothing.
                        currentRequest = null;
                        WebSocketClient.getInstance().disconnect();
                        LogUtils.debug("Studio Tuning finish Websocket disconnect");
                    }

                    @Override
                    public void onFailure(String error) {
                        LogUtils.error("finish convert failed " + error);
                        retryFinishApi(retries - 1, sub, projectId, trackId, sequence, operationId);
                        WebSocketClient.getInstance().disconnect();
                    }
                }, false);
        } else {
            LogUtils.error("callFinishApi. The maximum number of retries has been exceeded.");
            WebSocketClient.getInstance().disconnect();
            LogUtils.debug("Studio Tuning finish Websocket disconnect");
        }
    }

    /**
     * Sends the finish API body; cancel true is used by the cancel path and false by the normal
     * end after the downloads, and the app's package name goes with it.
     */
    private void sendFinishRequest(String sub, int projectId, int trackId, int sequence,
            String operationId, final ConvertCallback callback, boolean cancel) {
        JSONObject body = new JSONObject();
        try {
            body.put(KEY_SUB, sub);
            body.put(KEY_ANDROID_ID, DeviceIdUtils.getAndroidId());
            body.put(KEY_PROJECT_ID, projectId);
            body.put(KEY_TRACK_ID, trackId);
            body.put(KEY_SEQUENCE, sequence);
            body.put("cancel", cancel);
            body.put(KEY_OPERATION_ID, operationId);
            body.put("packageName", MusicProApp.getAppContext().getPackageName());
        } catch (JSONException e) {
            LogUtils.error("finish convert body: " + e);
            if (callback != null) {
                callback.onFailure("" + e);
            }
        }
        AwsApiClient.requestApiAsync("api/v1/audio/convert/finish", body,
                (response) -> handleFinishResponse(callback, response));
    }

    /**
     * Only HTTP 200 in statusCode counts as success; any other code, or a missing field, reports
     * failure.
     */
    private static void handleFinishResponse(ConvertCallback callback, JSONObject response) {
        LogUtils.debug("finish convert: " + response);
        try {
            final long statusCode = response.getLong("statusCode");
            if(callback != null) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("server internal error");
                }
            }
        } catch (JSONException e) {
            LogUtils.error("finish convert: " + e);
            if (callback != null) {
                callback.onFailure(e.toString());
            }
        }
    }

    private void uploadFileRemote(File file, String sub, final int projectId, final int sequence) {
        // Throws when no init method has run; otherwise queues the upload on the S3 controller.
        if (s3Controller == null) {
            throw new NullPointerException("Not initialized AwsS3Controller");
        }
        s3Controller.uploadFile(file, sub, context, projectId, sequence);
    }

    /**
     * Any TransferState without a case maps to CloudState.UNKNOWN.
     */
    private CloudState mapTransferState(TransferState state, boolean isDownload) {
        CloudState result = CloudState.UNKNOWN;

        if (isDownload) {
            switch (state) {
                case CANCELED:
                    result = CloudState.DOWNLOAD_CANCELED;
                    break;
                case COMPLETED:
                    result = CloudState.DOWNLOAD_COMPLETED;
                    break;
                case FAILED:
                    result = CloudState.DOWNLOAD_FAILED;
                    break;
                case IN_PROGRESS:
                    result = CloudState.DOWNLOAD_IN_PROGRESS;
                    break;
                case PAUSED:
                    result = CloudState.DOWNLOAD_PAUSED;
                    break;
                case PART_COMPLETED:
                    result = CloudState.DOWNLOAD_PART_COMPLETED;
                    break;
                case WAITING:
                    result = CloudState.DOWNLOAD_WAITING;
                    break;
                case WAITING_FOR_NETWORK:
                    result = CloudState.DOWNLOAD_WAITING_FOR_NETWORK;
                    break;
                case PENDING_CANCEL:
                    result = CloudState.DOWNLOAD_PENDING_CANCEL;
                    break;
                case PENDING_NETWORK_DISCONNECT:
                    result = CloudState.DOWNLOAD_PENDING_NETWORK_DISCONNECT;
                    break;
                case PENDING_PAUSE:
                    result = CloudState.DOWNLOAD_PENDING_PAUSE;
                    break;
                case RESUMED_WAITING:
                    result = CloudState.DOWNLOAD_RESUMED_WAITING;
                    break;
                default:
                    break;
            }
        } else {
            switch (state) {
                case CANCELED:
                    result = CloudState.UPLOAD_CANCELED;
                    break;
                case COMPLETED:
                    result = CloudState.UPLOAD_COMPLETED;
                    break;
                case FAILED:
                    result = CloudState.UPLOAD_FAILED;
                    break;
                case IN_PROGRESS:
                    result = CloudState.UPLOAD_IN_PROGRESS;
                    break;
                case PAUSED:
                    result = CloudState.UPLOAD_PAUSED;
                    break;
                case PART_COMPLETED:
                    result = CloudState.UPLOAD_PART_COMPLETED;
                    break;
                case WAITING:
                    result = CloudState.UPLOAD_WAITING;
                    break;
                case WAITING_FOR_NETWORK:
                    result = CloudState.UPLOAD_WAITING_FOR_NETWORK;
                    break;
                case PENDING_CANCEL:
                    result = CloudState.UPLOAD_PENDING_CANCEL;
                    break;
                case PENDING_NETWORK_DISCONNECT:
                    result = CloudState.UPLOAD_PENDING_NETWORK_DISCONNECT;
                    break;
                case PENDING_PAUSE:
                    result = CloudState.UPLOAD_PENDING_PAUSE;
                    break;
                case RESUMED_WAITING:
                    result = CloudState.UPLOAD_RESUMED_WAITING;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Waits for the audio upload of this phase, then uploads the job configuration and starts the
     * operation cycle; fileNames and hashes go into the configuration.
     */
    private void uploadFiles(File file, final String sub, String[] fileNames, String[] hashes, final int projectId, final int trackId, final int sequence, int duration, boolean toneFlag, boolean linkFlag, boolean separationFlag, boolean separationPlusFlag, final int separationCount, final String operationId) {

        // Name and size are read now, before any thread runs.
        final String fileName = file.getName();
        final long fileSize = file.length();

        // waits until the upload has finished, failed or been canceled
        ThreadHelper.startConditionThread(new ToggleState() {
            @Override
            public boolean canRun() {
                if (cloudState == CloudState.UPLOAD_FAILED) {
                    return true;
                }
                if (cloudState == CloudState.OPERATION_CANCELED) {
                    return true;
                }
                synchronized (stateLock) {
                    return pendingTransfers == 0;
                }
            }

            @Override
            public void run() {
                // Meets the other threads of this phase on downloadCounter, which uploadFile
                // zeroed when arming, until it equals projectId.
                int count = downloadCounter.incrementAndGet();
                while (true) {
                    if (count == projectId) {
                        break;
                    }
                    try {
                        Thread.sleep(SLEEP_1S_MS);
                    } catch (Exception e) {
                        LogUtils.error("error to wait runAfterConditionTrue");
                    }
                    count = downloadCounter.get();
                }
                synchronized (stateLock) {
                    // Disarms the finished audio phase so the configuration phase can arm its own
                    // count just below.
                    if (pendingTransfers == 0) {
                        pendingTransfers = -1;
                    }
                }
                // A failed or canceled upload resets the upload states and logs 307 or 308; no
                // configuration is sent.
                if (cloudState == CloudState.UPLOAD_FAILED) {
                    LogUtils.error("uploading file: " + file.getName() + " is failed");
                    setCloudStateIfChanged(CloudState.UPLOAD_FAILED);
                    s3Controller.resetStates(true);

                    // report error to analytics
                    TaskExecutor.getInstance().execute(CloudConvertController.this::reportError307);
                    return;
                } else if (cloudState == CloudState.OPERATION_CANCELED) {
                    LogUtils.debug("uploading canceled");
                    s3Controller.resetStates(true);
                    // report error to analytics
                    TaskExecutor.getInstance().execute(CloudConvertController.this::reportError308);
                    return;
                }

                // reset pending flag in push notification before uploading config file
                FcmMessagingService.resetPending(projectId);

                setCloudStateIfChanged(CloudState.UPLOADING_CONFIGURATION);
                // Re-arms pendingTransfers for the configuration upload and zeroes uploadCounter,
                // the counter startUploadCycle's threads meet on.
                synchronized (stateLock) {
                    if (pendingTransfers == -1) {
                        pendingTransfers = projectId;
                        uploadCounter.set(0);
                    }
                }
                // The configuration upload is queued before the cycle starts watching cloudState.
                buildAndUploadConfig(sub, fileNames, hashes, fileName, fileSize, projectId, trackId, sequence, duration, toneFlag, linkFlag, separationFlag, separationPlusFlag, operationId);
                // The request keeps sub in its fileName field and the configuration's file names
                // as actions, which runConvertUpdate sends on.
                currentRequest = new ConvertRequest(file, sub, projectId, trackId, sequence, duration, separationCount, fileNames);
                startUploadCycle(currentRequest);
            }
        }, "uploadFiles");
    }

    /**
     * The configuration names the uploaded audio by its object key and size and carries the stored
     * SNS endpoint ARN; if it cannot be saved, the state becomes UPLOAD_FAILED (with a listener
     * set), which ends the cycle's wait.
     */
    private void buildAndUploadConfig(String sub, String[] fileNames, String[] hashes, String fileName, long fileSize, int projectId, int trackId, int sequence, int duration, boolean toneFlag, boolean linkFlag, boolean separationFlag, boolean separationPlusFlag, String operationId) {
        final String endpointArn = FcmMessagingService.getEndpointArn2(context);
        JSONObject mJobConfig;
        mJobConfig = HighQualitySettings.getInstance().buildConfiguration(sub, fileNames, hashes,
                s3Controller.buildObjectKey(sub, context, fileName),
                fileSize, endpointArn, trackId, sequence, duration, toneFlag, linkFlag,
                separationFlag, separationPlusFlag, operationId);

        LogUtils.debug("uploadConfiguration fileName = " + fileName);
        File fileConfiguration = saveJsonFile(mJobConfig, fileName);
        if (fileConfiguration == null) {
            setCloudStateIfChanged(CloudState.UPLOAD_FAILED);
            return;
        }
        LogUtils.debug("uploadConfiguration fileConfiguration = " + fileConfiguration.getAbsolutePath());
        LogUtils.debug(mJobConfig.toString());
        // Uploaded through the same S3 controller as the audio, so its completion callback
        // decrements the pendingTransfers armed in uploadFiles.
        uploadFileRemote(fileConfiguration, sub, projectId, duration);
    }

    /**
     * Writes the configuration to the external cache with its extension replaced by ".ud": "a.wav"
     * becomes "a.ud". A write error is logged and null is returned.
     */
    private File saveJsonFile(JSONObject json, String fileName) {
        // Example: "abc-3_song.wav" becomes "abc-3_song.ud".
        String renamedFileName = appendExtension(fileName, ".ud");

        File dir = context.getExternalCacheDir();
        if (!dir.exists()) {
            LogUtils.debug("dir not available: " + dir.getAbsolutePath());
            if (dir.mkdirs()) {
                LogUtils.debug("dir created successful: " + dir.getAbsolutePath());
            }
        }
        File file = new File(context.getExternalCacheDir(), renamedFileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtils.error("saveJsonObject error: " + e);
            return null;
        }
        return file;
    }

    /**
     * Replaces the last extension, or appends one when there is none: "a.b.wav" with ".json" gives
     * "a.b.json", and "1-2-0" gives "1-2-0.json".
     */
    private String appendExtension(String fileName, String extension) {
        String renamedFileName;
        int pos = fileName.lastIndexOf('.');
        if (pos >= 0) {
            // The old extension is used as a regular expression anchored at the end, so only the
            // final one is replaced.
            renamedFileName = fileName.replaceFirst(fileName.substring(pos) + "$", extension);
        } else {
            renamedFileName = fileName + extension;
        }
        return renamedFileName;
    }

    private void deleteRemoteFile(String userId, String filePlusExt) {
        // Deletes the object "<userId>/<filePlusExt>" through the S3 controller.
        s3Controller.deleteFile(userId + "/" + filePlusExt, context);
    }

//<editor-fold desc="Report Analytics">
    private static void reportError600() {
        // Each reportError method logs one fixed code to analytics, and callers run them on
        // TaskExecutor; 600 to 603 mean a transfer callback found no listener.
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 600);
    }

    private static void reportError601() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 601);
    }

    private static void reportError602() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 602);
    }

    private static void reportError603() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 603);
    }
    private static void reportError513() {
        // 511, 512 and 513 mark a results list that failed, was canceled or could not be read; 500
        // means no user id and 501 no list name.
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 513);
    }

    private void reportError512() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 512);
    }

    private void reportError511() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 511);
    }

    private static void reportError500() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 500);
    }

    private static void reportError501() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 501);
    }

    private static void reportError404() {
        // 401 means no tracks, 402 no listener for progress, 403 a server error after retries and
        // 404 an answer without an action; 307 and 308 mark an upload that failed or was canceled.
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 404);
    }

    private static void reportError403() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 403);
    }

    private static void reportError402() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 402);
    }

    private static void reportError401() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 401);
    }

    private void reportError308() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 308);
    }

    private void reportError307() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 307);
    }

    private static void reportError(int code) {
        // Used for codes chosen at the call site, such as 400 and 510 from sleepOrShowErrorCode.
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), code);
    }

//</editor-fold>


    public interface BooleanCallback {
        /**
         * In the device check, true means no operation is running on the server; false covers
         * init, error and a completed cancel.
         */
        void onResult(boolean result);
    }

    /**
     * Outcome of a finish request, with success only for status 200.
     */
    public interface ConvertCallback {
        void onSuccess();
        void onFailure(String message);
    }

    /**
     * Values of one conversion, kept in currentRequest for retries.
     */
    public static class ConvertRequest {
        public File file;
        public String fileName;
        public int projectId;
        public int trackId;
        /**
         * Set once the operation-id fetch ends; it may be null or RETRY_MARKER.
         */
        public String operationId;
        public int sequence;
        public int duration;
        public int separationCount;
        public String[] actions;

        public ConvertRequest(File file, String fileName, int projectId, int trackId,
                int sequence, int duration, int separationCount, String[] actions) {
            this.file = file;
            this.fileName = fileName;
            this.projectId = projectId;
            this.trackId = trackId;
            this.sequence = sequence;
            this.duration = duration;
            this.separationCount = separationCount;
            this.actions = actions;
        }

        public void setOperationId(String operationId) {
            this.operationId = operationId;
        }
    }

    /**
     * Waits for FCM registration and then refreshes the endpoint; it holds the controller weakly
     * so a pending task does not keep it alive.
     */
    private static class RegisterClientTask extends ToggleState {
        private final WeakReference<CloudConvertController> controllerRef;
        private final String userId;

        public RegisterClientTask(CloudConvertController cloudConvertController, String userId) {
            this.controllerRef = new WeakReference<>(cloudConvertController);
            this.userId = userId;
        }

        @Override
        public boolean canRun() {
            LogUtils.debug("checkCondition for registerClient: " + FcmMessagingService.isRegistered());
            return FcmMessagingService.isRegistered();
        }

        @Override
        public void run() {
            CloudConvertController controller = controllerRef.get();
            // The controller may be gone by the time registration completes, and then nothing
            // happens.
            if (controller == null) {
                return;
            }
            controller.updateFcmToken(userId);
        }
    }

    /**
     * Gets an endpoint ARN for this user and registration id from the SNS controller and saves it
     * when one is returned; a null result keeps the stored one.
     */
    private void updateFcmToken(String userId) {
        final String registrationId = FcmMessagingService.getRegistrationId2(context);
        final String endpointARN = FcmMessagingService.getEndpointArn2(context);
        String newEndpointArn = snsEndpointController.getEndpointArn(userId, registrationId, endpointARN);
        if (newEndpointArn != null) {
            FcmMessagingService.saveEndpointArn2(context, newEndpointArn);
        }
    }

    /**
     * Sends one operationid request and waits 5 s for any reply; with none it sends again, and on
     * the sixth consecutive miss it marks the operation failed without notifying.
     */
    private void requestOperationId(final String sub, final String[] actions,
            final int projectId, final int trackId, final int sequence, final long fileSize) {
        JSONObject body = new JSONObject();
        try {
            body.put(KEY_SUB, sub);
            body.put(KEY_ANDROID_ID, DeviceIdUtils.getAndroidId());
            JSONArray actionArray = new JSONArray();
            for (String action : actions) {
                actionArray.put(action);
            }
            body.put(KEY_ACTIONS, actionArray);
            body.put(KEY_PROJECT_ID, projectId);
            body.put(KEY_TRACK_ID, trackId);
            body.put(KEY_SEQUENCE, sequence);
            body.put("filesize", fileSize);
        } catch (JSONException e) {
            LogUtils.error("requestOperationId body: " + e);
        }
        // Cleared before sending so the wait below looks for a new reply.
        operationIdReceived = false;
        AwsApiClient.requestApiAsync("api/v1/audio/convert/operationid", body,
                (response) -> storeOperationId(sequence, response));
        String operationId = (String)operationIds.get(sequence);
        // Runs at most once: a reply resets the miss count and leaves the loop, while a miss
        // recurses or fails and then breaks.
        while (!operationIdReceived) {
            LogUtils.debug("OPID: sleep");
            sleep(OPID_SLEEP_MS);
            if (operationIdReceived) {
                operationIdMissCount = 0;
                LogUtils.debug("OPID: received ok");
                continue;
            }
            operationIdMissCount++;
            LogUtils.debug("OPID: not available cnt = " + operationIdMissCount);
            // Example: with no replies from the start, calls 1 to 5 recurse after 5 s each, and
            // the sixth, 30 s in, sets OPERATION_FAILED.
            if (operationIdMissCount > MAX_OPID_MISS) {
                cloudState = CloudState.OPERATION_FAILED;
            } else {
                requestOperationId(sub, actions, projectId, trackId, sequence, fileSize);
            }
            break;
        }
        LogUtils.debug("OPID: ok");
    }

    /**
     * Any reply sets the flag first, even one that fails to parse, so requestOperationId stops
     * waiting.
     */
    private void storeOperationId(int sequence, JSONObject response) {
        operationIdReceived = true;
        String operationId;
        try {
            operationId = response.getString(KEY_OPERATION_ID);
            LogUtils.debug("operaionId = " + operationId);
            // An empty id is stored as RETRY_MARKER so that fetchOperationId asks again.
            if ("".equals(operationId)) {
                operationIds.put(sequence, RETRY_MARKER);
            } else {
                operationIds.put(sequence, operationId);
            }
        } catch (JSONException e) {
            LogUtils.error("get operaionId error: " + e);
        }
    }

    /**
     * Asks once, then checks the map after growing waits, asking again whenever no usable id is
     * stored; it stops on a real id or after MAX_OPID_TRIES counted tries.
     */
    private void fetchOperationId(final String sub, final String[] actions, final int projectId,
            final int trackId, final int sequence, final long fileSize) {
        requestOperationId(sub, actions, projectId, trackId, sequence, fileSize);
        int apiCallCount = 0;                                   // api call count
        int delayTime = SHORT_SLEEP_MS;                         // wait before the next check, grows after each counted try
        String operationId = null;
        while (operationId == null) {
            operationId = (String)operationIds.get(sequence);
            LogUtils.debug("getOperationId data : " + operationId);
            if (RETRY_MARKER.equals(operationId)) {
                // Storing null removes the marker, so a later read does not see it again before a
                // new reply.
                operationIds.put(sequence, null);
                requestOperationId(sub, actions, projectId, trackId, sequence, fileSize);
                operationId = null;
            } else if (operationId == null) {
                requestOperationId(sub, actions, projectId, trackId, sequence, fileSize);
            }
            // Delay example: 1000, then 2000, 4000, 7000 and 11000 ms, as counted tries 1 to 4 add
            // 1, 2, 3 and 4 s.
            sleep(delayTime);
            // Offline or disconnected rounds neither count nor lengthen the delay.
            if (NetworkUtils.isOffline(AppUtils.getAppContext())) {
                LogUtils.debug("waiting internet connection to get operationId");
            } else if (!(WebSocketClient.getInstance().isConnected())) {
                LogUtils.debug("not connected to the server to get operationId");
                WebSocketClient.getInstance().ensureConnected();
            } else {
                apiCallCount++;
                delayTime += 1000 * apiCallCount;       // +1s, +2s, +3s, ...

                // after more than 60 tries the operation is marked as failed
                if (apiCallCount > MAX_OPID_TRIES) {
                    LogUtils.error("error to get operationId");
                    // Written directly, so the listener is not told.
                    cloudState = CloudState.OPERATION_FAILED;
                    return;
                }
            }
        }
    }

    /**
     * Swallows interrupts, which also clears the thread's interrupted flag, so loops using it keep
     * going unless they check their own exit condition.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like sleep, but logs the given code to analytics when interrupted.
     */
    private void sleepOrShowErrorCode(long ms, int errorCode) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            TaskExecutor.getInstance().execute(() -> reportError(errorCode));
            e.printStackTrace();
        }
    }

    private void setCloudStateIfChanged(CloudState newState) {
        // Silent without a listener or when the state is unchanged, so repeated calls with one
        // state notify once.
        if (listener != null && cloudState != newState) {
            LogUtils.debugWithTag("HighQuality", " onCloudStateChanged " + newState.name());
            updateCloudState(newState);
            listener.onStateChanged(cloudState);
        }
    }

    private void setCloudStateAndNotify(CloudState state) {
        // Notifies even when the state is unchanged, unlike setCloudStateIfChanged.
        if (listener != null) {
            updateCloudState(state);
            listener.onStateChanged(cloudState);
        }
    }
}
