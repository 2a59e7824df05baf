/*
 * Keeps one shared WebSocket connection to the cloud server and routes its JSON requests and
 * replies by request type. Callers register a one-shot handler per type with setCallback, connect
 * through connect or connectWhenReady, stamp the action and actype fields with putActionAndType,
 * and send with sendRequest. Each sent request is kept by its request id and gets a retry runnable
 * posted on the main-thread handler, which resends it after 15 seconds unless a reply with that id
 * cancels it first. OkHttp listener callbacks update the connected, connecting and failed flags
 * that sendData and ensureConnected read, and they fail or clear the registered handlers when the
 * socket breaks.
 */
package jp.co.draratro.mc.musicpro.util;

import android.os.Handler;
import android.os.Looper;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.audio.cloud.ServerSettings;
import jp.co.draratro.mc.musicpro.audio.cloud.TokenManager;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton that is also the OkHttp listener for its own socket, so onOpen,
 * onMessage, onClosing, onClosed and onFailure all report back into the same instance state.
 */
public class WebSocketClient extends WebSocketListener {
    public static final String ACTION_BILLING = "billing";
    public static final String ACTYPE_INFO = "info";
    public static final String ACTYPE_UPDATES = "updates";
    public static final String ACTYPE_INFO_DELETE = "info-delete";
    public static final String ACTION_PROGRESS = "progress";
    public static final String ACTYPE_CANCEL = "cancel";
    public static final String ACTYPE_GET_PROGRESS = "get-progress";
    public static final String ACTYPE_FINISH = "finish";
    public static final String ACTYPE_GET_OPERATION_ID = "get-operationId";
    public static final String ACTYPE_NOTIFY_PROGRESS = "notify-progress";
    private static final String SEPARATOR = "-";
    private static final String KEY_ACTION = "action";
    private static final String KEY_ACTYPE = "actype";
    private static final String TAG = "MPWS";
    private static final int WAIT_INTERVAL_MS = 50;
    private static final int RETRY_DELAY_MS = 15 * 1000;
    private static final String PROGRESS_ONLY_RESPONSE_ID = "studiotuning-progress-only";
    private static final int TIMEOUT_MS = 10 * 1000;
    private static final String INTERNAL_SERVER_ERROR = "Internal server error";
    /**
     * Composed request names, e.g. "progress" + "-" + "get-progress" gives
     * "progress-get-progress"; getTypeFromJson matches these against the "request" field of a
     * reply.
     */
    private static final String REQUEST_BILLING_INFO = ACTION_BILLING + SEPARATOR + ACTYPE_INFO;
    private static final String REQUEST_BILLING_UPDATES = ACTION_BILLING + SEPARATOR + ACTYPE_UPDATES;
    private static final String REQUEST_BILLING_INFO_DELETE = ACTION_BILLING + SEPARATOR + ACTYPE_INFO_DELETE;
    private static final String REQUEST_PROGRESS_CANCEL = ACTION_PROGRESS + SEPARATOR + ACTYPE_CANCEL;
    private static final String REQUEST_PROGRESS_GET_PROGRESS = ACTION_PROGRESS + SEPARATOR + ACTYPE_GET_PROGRESS;
    private static final String REQUEST_PROGRESS_FINISH = ACTION_PROGRESS + SEPARATOR + ACTYPE_FINISH;
    private static final String REQUEST_PROGRESS_GET_OPERATION_ID = ACTION_PROGRESS + SEPARATOR + ACTYPE_GET_OPERATION_ID;
    private static final String REQUEST_PROGRESS_NOTIFY_PROGRESS = ACTION_PROGRESS + SEPARATOR + ACTYPE_NOTIFY_PROGRESS;
    /**
     * Type codes index the callbacks array directly, so every valid code must stay in
     * 0..TYPE_COUNT-1; TYPE_NONE marks a reply with no known type.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_BILLING_INFO = 0;
    public static final int TYPE_BILLING_UPDATES = 1;
    public static final int TYPE_BILLING_INFO_DELETE = 2;
    public static final int TYPE_PROGRESS_CANCEL = 3;
    public static final int TYPE_DEVICE_CHECK = 4;
    public static final int TYPE_PROGRESS = 5;
    public static final int TYPE_PROGRESS_FINISH = 6;
    public static final int TYPE_OPERATION_ID = 7;
    public static final int TYPE_COUNT = 8;

    /**
     * handler is created together with instance in getInstance, so any code reached through the
     * instance can post to it; it runs retry runnables on the main looper.
     */
    private static WebSocketClient instance;
    private static Handler handler;

    /**
     * Gates the cancel path in getTypeFromPath; while false, the cancel path maps to no type.
     */
    public static boolean cancelSupported = false;

    private ConnectionCallback connectionCallback;
    private boolean connecting = false;
    /**
     * One pending handler per type code; onMessage clears a slot after delivering a typed reply,
     * and onFailure clears every slot after calling onFailure.
     */
    private AwsApiClient.RequestHandler[] callbacks = new AwsApiClient.RequestHandler[TYPE_COUNT];
    /**
     * Request id to request JSON for every request still awaiting a reply; retryRequest resends
     * from here, and removing an entry stops its retries.
     */
    private Map<String, JSONObject> pendingRequests = new HashMap<>();
    /**
     * runnableRequestIds and requestRunnables form a two-way link between a retry runnable and its
     * request id, so a runnable can find its request and a reply can cancel the runnable; both are
     * updated together under lock.
     */
    private Map<Runnable, String> runnableRequestIds = new HashMap<>();
    private Map<String, Runnable> requestRunnables = new HashMap<>();

    private WebSocket webSocket = null;
    /**
     * Guards the three pending-request maps across the OkHttp thread, the main-thread retries and
     * senders.
     */
    private Object lock = new Object();

    private Thread workerThread;

    private boolean running = true;
    private MessageListener messageListener;

    private boolean connected = false;
    private boolean failed = false;

    /**
     * TYPE_COUNT is 8, so every slot 0..7 starts with no handler.
     */
    private WebSocketClient() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            callbacks[i] = null;
        }
    }

    public static WebSocketClient getInstance() {
        if (instance == null) {
            instance = new WebSocketClient();
            handler = new Handler(Looper.getMainLooper());
        }
        return instance;
    }

    /**
     * Each notify method logs one analytics error code; callers post them through TaskExecutor so
     * the logging runs there instead of on the thread that hit the error.
     */
    private static void notifyLoginRequiredNoCallback() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1001);
    }

    private static void notifyLoginRequired() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1000);
    }

    private static void notifyProgressRemoveError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1004);
    }

    private static void notifyRemoveProgressError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1003);
    }

    private static void notifyWaitInterrupted() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1007);
    }

    private static void notifySendJsonError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1006);
    }

    private static void notifySendNotConnected() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1005);
    }

    private static void notifyOpenNoCallback() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1002);
    }

    private static void notifyFailureNoCallback() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1002);
    }

    private static void notifyResponseIdError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1008);
    }

    private static void notifyNotJsonMessage() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1009);
    }

    private static void notifyConnectionFailed() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1012);
    }

    private static void notifyPassTypeError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1011);
    }

    private static void notifyJsonTypeError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1011);
    }

    private static void notifyTypeSetError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1010);
    }

    private static void notifyUnknownType() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 1013);
    }

    /**
     * Maps an API path to a type code; e.g. "api/v1/billing/updates" gives 1, and any unlisted
     * path gives -1. The progress path reads the "actions" key: a value of "device-check" gives 4,
     * while any other value, a missing key or an unreadable value gives 5.
     */
    public static int getTypeFromPath(String path, JSONObject jsonObj) {
        int result = -1;
        if ("api/v1/billing/info".equals(path)) {
            result = TYPE_BILLING_INFO;
        } else if ("api/v1/billing/updates".equals(path)) {
            result = TYPE_BILLING_UPDATES;
        } else if ("api/v1/billing/delete".equals(path)) {
            result = TYPE_BILLING_INFO_DELETE;
        } else if ("api/v1/audio/convert/cancel".equals(path) && cancelSupported) {
            result = TYPE_PROGRESS_CANCEL;
        } else if ("api/v1/audio/convert/progress".equals(path)) {
            try {
                if (jsonObj.has("actions") && jsonObj.getString("actions").equals("device-check")) {
                    result = TYPE_DEVICE_CHECK;
                    LogUtils.debug("pass type DEVICE-CHECK");
                }
            } catch (JSONException e1) {
                TaskExecutor.getInstance().execute(() -> notifyPassTypeError());
            }
            // Anything other than a device check, including an unreadable request, is treated as progress
            if (result != TYPE_DEVICE_CHECK) {
                result = TYPE_PROGRESS;
                LogUtils.debug("pass type PROGRESS");
            }
        } else if ("api/v1/audio/convert/finish".equals(path)) {
            result = TYPE_PROGRESS_FINISH;
        } else if ("api/v1/audio/convert/operationid".equals(path)) {
            result = TYPE_OPERATION_ID;
        } else {
            result = -1;
            LogUtils.debugWithTag(TAG, "getWebsocketType from path type = " + result);
        }
        return result;
    }

    /**
     * Dropping these entries forgets every outstanding request; any retry runnable still posted
     * finds no id in runnableRequestIds and does nothing when it runs.
     */
    private void clearPendingData() {
        pendingRequests.clear();
        requestRunnables.clear();
        runnableRequestIds.clear();
    }

    /**
     * Reads the "request" field of a reply; e.g. "progress-get-progress" with action
     * "device-check" gives 4, and without it gives 5. A missing "request" field throws, is logged
     * and leaves the result at -1.
     */
    private int getTypeFromJson(JSONObject msg) {
        String request = null;
        int result = -1;
        try {
            request = msg.getString("request");
            if (REQUEST_BILLING_INFO.equals(request)) {
                result = TYPE_BILLING_INFO;
            } else if (REQUEST_BILLING_UPDATES.equals(request)) {
                result = TYPE_BILLING_UPDATES;
            } else if (REQUEST_BILLING_INFO_DELETE.equals(request)) {
                result = TYPE_BILLING_INFO_DELETE;
            } else if (REQUEST_PROGRESS_CANCEL.equals(request)) {
                result = TYPE_PROGRESS_CANCEL;
            } else if (REQUEST_PROGRESS_GET_PROGRESS.equals(request)) {
                if (msg.has(KEY_ACTION) && msg.getString(KEY_ACTION).equals("device-check")) {
                    LogUtils.debug("get type DEVICE-CHECK");
                    result = TYPE_DEVICE_CHECK;
                } else {
                    LogUtils.debug("get type PROGRESS");
                    result = TYPE_PROGRESS;
                }
            } else if (REQUEST_PROGRESS_FINISH.equals(request)) {
                result = TYPE_PROGRESS_FINISH;
            } else if (REQUEST_PROGRESS_GET_OPERATION_ID.equals(request)) {
                result = TYPE_OPERATION_ID;
            } else {
                result = -1;
            }
        } catch (JSONException ex) {
            TaskExecutor.getInstance().execute(() -> notifyJsonTypeError());
        }
        LogUtils.debugWithTag(TAG, "getWebsocketType from json type = " + result);
        return result;
    }

    /**
     * Accepts only codes 0..7 and replaces any handler already registered for that type.
     */
    public void setCallback(int type, AwsApiClient.RequestHandler callback) {
        if (type != TYPE_BILLING_INFO && type != TYPE_BILLING_UPDATES && type != TYPE_BILLING_INFO_DELETE
                && type != TYPE_PROGRESS_CANCEL && type != TYPE_DEVICE_CHECK && type != TYPE_PROGRESS
                && type != TYPE_PROGRESS_FINISH && type != TYPE_OPERATION_ID) {
            throw new IllegalArgumentException("type is missiong");
        }
        callbacks[type] = callback;
    }

    private String buildUrl() {
        ServerSettings settings = GoogleAuthManager.getSessionManager();
        return settings.getWsUrl() + settings.getWsStage();
    }

    /**
     * Acts only on messages whose action is "progress" and actype is "get-progress"; a message
     * lacking either key makes get throw, which is caught and logged. With isRetry the lock is not
     * taken here, since retryRequest already holds it.
     */
    void checkAndRemoveProgressData(JSONObject msg, boolean isRetry) {
        try {
            if (ACTION_PROGRESS.equals(msg.get(KEY_ACTION)) && ACTYPE_GET_PROGRESS.equals(msg.get(KEY_ACTYPE))) {
                if (isRetry) {
                    removeFinishedProgressData(msg);
                } else {
                    synchronized (lock) {
                        removeFinishedProgressData(msg);
                    }
                }
            }
        } catch (JSONException e) {
            TaskExecutor.getInstance().execute(() -> notifyProgressRemoveError());
            LogUtils.error("checkAndRemoveProgressDataIfSame error: " + e);
        }
    }

    /**
     * Starts a new attempt only after a failure while nothing is connecting or connected; it
     * passes no callback, so the result of that attempt reaches no ConnectionCallback.
     */
    private void reconnectIfFailed() {
        if (!connecting && !connected && failed) {
            LogUtils.debugWithTag(TAG, "connect mIsTryingToConnect " + connecting + " mIsConnected " + connected + " mIsFailure " + failed);
            connectTo(buildUrl(), null);
        }
    }

    /**
     * Reuses a live socket when connected, not failed and non-null; otherwise it follows connect's
     * rules.
     */
    public synchronized void connectWhenReady(ConnectionCallback callback) {
        if (connected && !failed && webSocket != null) {
            callback.onConnected();
        } else {
            connect(callback);
        }
    }

    /**
     * Replaces the stored connection callback before anything else, so onOpen or onFailure will
     * report to this caller. Without a token, or when a login is needed, it marks the client
     * failed and reports at once; otherwise the connection opens in the background and the result
     * arrives through onOpen or onFailure.
     */
    public void connectTo(String url, ConnectionCallback callback) {
        connectionCallback = callback;
        LogUtils.debug("connect WebSocket " + url);

        failed = false;
        GoogleAuthManager auth = GoogleAuthManager.getInstance(MusicProApp.getCurrentActivity());
        boolean needLogin = auth.checkLoginState();
        String token = TokenManager.getInstance().getToken(1);
        if (token == null || needLogin) {
            LogUtils.error("login is needed.");
            failed = true;
            if (callback != null) {
                callback.onConnectionFailed();
                TaskExecutor.getInstance().execute(() -> notifyLoginRequired());
            } else {
                TaskExecutor.getInstance().execute(() -> notifyLoginRequiredNoCallback());
            }
        } else {
            LogUtils.debugWithTag(TAG, "connect: " + this);
            connecting = true;
            OkHttpClient client = new OkHttpClient();

            final Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", token)
                    .build();

            LogUtils.debug("WS: connect to " + url);
            // An existing socket is closed with the normal-closure code 1000 and dropped first;
            // because the field then points at the new socket, onClosed ignores the later close
            // event of the old one.
            if (null != webSocket) {
                LogUtils.debugWithTag(TAG, "ws is not null: " + this);
                webSocket.close(1000, "ok");
                webSocket = null;
            }
            webSocket = client.newWebSocket(request, this);
            LogUtils.debugWithTag(TAG, "mWs = " + webSocket + " after newWebSocket");
        }
    }

    /**
     * While an attempt is already connecting and not yet connected, neither branch runs: this
     * callback is not stored or called, and the earlier caller's callback receives the result.
     */
    public void connect(ConnectionCallback callback) {
        if (!connecting && !connected) {
            connectTo(buildUrl(), callback);
        } else if (connected) {
            callback.onConnected();
        }
    }

    /**
     * Blocks the calling thread, polling until connected or failed; it starts a new attempt only
     * after a failure and otherwise waits for the attempt already under way.
     */
    public void ensureConnected() {
        if (webSocket == null) {
            LogUtils.debugWithTag(TAG, "WS: WebSocket is null");
            reconnectIfFailed();
            waitForConnection();
        }

        if (!connected) {
            LogUtils.debugWithTag(TAG, "WS: not connecting before sendData");
            reconnectIfFailed();
            waitForConnection();
        }
        LogUtils.debugWithTag(TAG, "connected: " + connected);
    }

    /**
     * Sets failed so that sendData refuses until a new connection succeeds; the socket is closed
     * but the field is not cleared here, which onClosed does once the close event for that socket
     * arrives.
     */
    public void disconnect() {
        connecting = false;
        connected = false;
        failed = true;
        if (null != webSocket) {
            LogUtils.debugWithTag(TAG, "disconnect: " + this);
            webSocket.close(1000, "OK");
        }
        LogUtils.debugWithTag(TAG, "all retry data cleared");
        clearPendingData();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Runs on OkHttp's thread; clearing connecting here is what lets later connect calls start a
     * new attempt.
     */
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        LogUtils.debugWithTag(TAG, "onOpen: " + response.message());
        connected = true;
        connecting = false;
        if (null != connectionCallback) {
            connectionCallback.onConnected();
        } else {
            TaskExecutor.getInstance().execute(() -> notifyOpenNoCallback());
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        onMessage(webSocket, bytes.utf8());
    }

    /**
     * Any text containing "Internal server error" fails every registered handler without clearing
     * the slots. Otherwise the reply's app_responseId cancels its pending request and retry;
     * progress-only and notify-progress messages go only to the MessageListener, and a
     * get-progress reply drops all other pending get-progress requests.
     */
    @Override
    public void onMessage(WebSocket webSocket, String msg) {
        LogUtils.debugWithTag(TAG, "onMessage msg = " + msg);
        if (null != msg && -1 != msg.indexOf(INTERNAL_SERVER_ERROR)) {
            for (int i = 0; i < TYPE_COUNT; i++) {
                if (null != callbacks[i]) {
                    callbacks[i].onFailure();
                }
            }
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(msg);
            try {
                String responseId = jsonObj.getString("app_responseId");
                removePendingRequest(responseId);
                String action = null;
                String actionType = null;
                if (jsonObj.has(KEY_ACTION)) {
                    action = jsonObj.getString(KEY_ACTION);
                }
                if (jsonObj.has(KEY_ACTYPE)) {
                    actionType = jsonObj.getString(KEY_ACTYPE);
                }
                if (PROGRESS_ONLY_RESPONSE_ID.equals(responseId) || ACTYPE_NOTIFY_PROGRESS.equals(actionType)) {
                    // Runs the listener on a fresh thread, so a slow listener does not hold up the
                    // OkHttp reader thread.
                    new Thread(() -> dispatchToListener(jsonObj)).start();
                    return;
                } else if (ACTION_PROGRESS.equals(action) && ACTYPE_GET_PROGRESS.equals(actionType)) {
                    checkAndRemoveProgressData(jsonObj, false);
                }
            } catch (JSONException e) {
                TaskExecutor.getInstance().execute(() -> notifyResponseIdError());
                LogUtils.errorWithTag(TAG, "error : " + e);
            }

            int type = getTypeFromJson(jsonObj);
            // A typed reply is delivered once and its slot cleared, so a second reply of the same
            // type finds no handler; an untyped reply goes to every registered handler and clears
            // none.
            if (type != TYPE_NONE) {
                if (null != callbacks[type]) {
                    LogUtils.debugWithTag(TAG, " mCallback[" + type + "] onSuccess " + LogUtils.jsonToString(jsonObj));
                    callbacks[type].onSuccess(jsonObj);
                    callbacks[type] = null;
                }
            } else {
                for (int i = 0; i < TYPE_COUNT; i++) {
                    if (null != callbacks[i]) {
                        callbacks[i].onSuccess(jsonObj);
                    }
                }
            }
        } catch (JSONException ex) {
            TaskExecutor.getInstance().execute(() -> notifyNotJsonMessage());
            LogUtils.debugWithTag(TAG, "msg is not jsonobject");
        }

    }

    /**
     * The identity check ignores close events from sockets this client has already replaced. For
     * the current socket, all pending requests are forgotten.
     */
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        LogUtils.debugWithTag(TAG, "onClosed code = " + code + " reason = " + reason);
        if (webSocket != this.webSocket) {
            return;
        }
        connected = false;
        this.webSocket = null;
        clearPendingData();
    }

    /**
     * State is reset as soon as closing starts; the later onClosed for the same socket then finds
     * the field null and returns early.
     */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        LogUtils.debug("WS: onClosing code: " + code);
        LogUtils.debug("WS: onClosing reason: " + reason);
        onClosed(webSocket, code, reason);
    }

    /**
     * Reports the failure to the connection callback, then disconnect marks the client failed and
     * clears pending requests, and finally every registered handler gets onFailure and is removed,
     * so none waits on a reply that will not come.
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        TaskExecutor.getInstance().execute(() -> notifyConnectionFailed());
        failed = true;
        connecting = false;
        // callback
        if (null != connectionCallback) {
            connectionCallback.onConnectionFailed();
        } else {
            TaskExecutor.getInstance().execute(() -> notifyFailureNoCallback());
        }
        LogUtils.errorWithTag(TAG, "onFailure Throwable: " + t);
        LogUtils.errorWithTag(TAG, "onFailure Reaponse: " + response);
        disconnect();
        if (t instanceof SocketException) {
            LogUtils.errorWithTag(TAG, "onFailure reset connection. Refer error message = " + t.getMessage());
            connected = false;
        }
        for (int i = 0; i < TYPE_COUNT; i++) {
            if (null != callbacks[i]) {
                callbacks[i].onFailure();
                callbacks[i] = null;
            }
        }
    }

    /**
     * Unlike setCallback there is no range check: a type outside 0..7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void clearCallback(int type) {
        callbacks[type] = null;
    }

    /**
     * Sends a new request with a fresh id and its own retry runnable.
     */
    public boolean sendRequest(JSONObject data) {
        LogUtils.debugWithTag(TAG, " request api");
        return sendData(data, false, null, null);
    }

    /**
     * For a first send isRetry is false and responseId and runnable are null; retryRequest passes
     * true with the stored id and runnable. A first send records the request before sending, so a
     * fast reply can still find and cancel it; a retry skips recording because the entries already
     * exist.
     */
    public boolean sendData(JSONObject data, boolean isRetry, String responseId, Runnable runnable) {
        LogUtils.debugWithTag(TAG, "sendData: " + this);

        // A send while failed or disconnected fails at once and forgets every outstanding request,
        // not only this one.
        if (failed || !connected) {
            LogUtils.debugWithTag(TAG, "error is occurred, so can not send data" + " mIsFailure " + failed + " mIsConnected " + connected + " WS:" + webSocket);
            TaskExecutor.getInstance().execute(() -> notifySendNotConnected());
            clearPendingData();
            return false;
        }

        try {
            // For a get-progress request this drops earlier pending get-progress requests and
            // their retries. On a retry it also drops the request's own entries, so the run posted
            // below finds nothing and stops.
            checkAndRemoveProgressData(data, isRetry);
            if (null == responseId) {
                responseId = UUID.randomUUID().toString();
            }
            if (!isRetry) {
                synchronized (lock) {
                    pendingRequests.put(responseId, data);
                }
            }
            // The id sent as app_requestId is the key removePendingRequest uses, so a reply whose
            // app_responseId equals it cancels the retry.
            data.put("app_requestId", responseId);

            LogUtils.debugWithTag(TAG, "sendData: data = " + data.toString(4));
            ensureConnected();
            if (null != webSocket) {
                webSocket.send(data.toString(4));
            } else {
                LogUtils.error("Error to send data, but it is impossible");
                checkAndRemoveProgressData(data, isRetry);
            }
            if (null == runnable) {
                // An anonymous class rather than a lambda, so that this is the runnable itself,
                // which retryRequest uses as its key in runnableRequestIds.
                runnable = new Runnable() {
                    public void run() {
                        retryRequest(this);
                    }
                };
            }

            if (!isRetry) {
                synchronized (lock) {
                    runnableRequestIds.put(runnable, responseId);
                    requestRunnables.put(responseId, runnable);
                }
            }
            // Posted every time, including on retries, so a request with no reply is resent every
            // 15 seconds while its entries remain and the client stays connected.
            handler.postDelayed(runnable, RETRY_DELAY_MS);
            return true;
        } catch (JSONException ex) {
            TaskExecutor.getInstance().execute(() -> notifySendJsonError());
            LogUtils.error("WS: sendData error: " + ex.getMessage());
            return false;
        }
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Sleeps 50 ms per pass; an interrupt is logged and the loop continues, so it ends only when
     * connected becomes true or failed is set.
     */
    public void waitForConnection() {
        LogUtils.debugWithTag(TAG, "waitForConnection");
        while (!connected) {
            try {
                Thread.sleep(WAIT_INTERVAL_MS);
            } catch (Exception e) {
                TaskExecutor.getInstance().execute(() -> notifyWaitInterrupted());
            }

            if (failed) {
                break;
            }
        }
        LogUtils.debugWithTag(TAG, "waitForConnection done");
    }

    /**
     * Device-check and progress both produce action "progress" with actype "get-progress"; an
     * unknown type is logged and leaves json unchanged.
     */
    public void putActionAndType(int type, JSONObject json) {
        try {
            switch (type) {
                case TYPE_BILLING_INFO:
                    json.put(KEY_ACTION, ACTION_BILLING);
                    json.put(KEY_ACTYPE, ACTYPE_INFO);
                    break;
                case TYPE_BILLING_UPDATES:
                    json.put(KEY_ACTION, ACTION_BILLING);
                    json.put(KEY_ACTYPE, ACTYPE_UPDATES);
                    break;
                case TYPE_BILLING_INFO_DELETE:
                    json.put(KEY_ACTION, ACTION_BILLING);
                    json.put(KEY_ACTYPE, ACTYPE_INFO_DELETE);
                    break;
                case TYPE_PROGRESS_CANCEL:
                    json.put(KEY_ACTION, ACTION_PROGRESS);
                    json.put(KEY_ACTYPE, ACTYPE_CANCEL);
                    break;
                case TYPE_DEVICE_CHECK:
                case TYPE_PROGRESS:
                    json.put(KEY_ACTION, ACTION_PROGRESS);
                    json.put(KEY_ACTYPE, ACTYPE_GET_PROGRESS);
                    break;
                case TYPE_PROGRESS_FINISH:
                    json.put(KEY_ACTION, ACTION_PROGRESS);
                    json.put(KEY_ACTYPE, ACTYPE_FINISH);
                    break;
                case TYPE_OPERATION_ID:
                    json.put(KEY_ACTION, ACTION_PROGRESS);
                    json.put(KEY_ACTYPE, ACTYPE_GET_OPERATION_ID);
                    break;
                default:
                    LogUtils.error("type error : default");
                    TaskExecutor.getInstance().execute(() -> notifyUnknownType());
            }
        } catch (JSONException ex) {
            TaskExecutor.getInstance().execute(() -> notifyTypeSetError());
            LogUtils.error(ex.getMessage());
        }
    }

    /**
     * messageListener may be unset, in which case progress messages are dropped.
     */
    private void dispatchToListener(JSONObject json) {
        if (null != messageListener) {
            messageListener.onMessage(json);
        }
    }

    /**
     * Unknown ids, including replies that were never requested, leave the maps unchanged.
     */
    private void removePendingRequest(String responseId) {
        synchronized (lock) {
            if (pendingRequests.containsKey(responseId)) {
                pendingRequests.remove(responseId);
            }
            if (requestRunnables.containsKey(responseId)) {
                Runnable runnable = requestRunnables.remove(responseId);
                handler.removeCallbacks(runnable);
                if (runnableRequestIds.containsKey(runnable)) {
                    runnableRequestIds.remove(runnable);
                }
            }
        }
    }

    /**
     * Ids are collected during forEach and removed afterwards, because removing from a HashMap
     * inside its own forEach throws ConcurrentModificationException. Callers hold lock, directly
     * or through retryRequest.
     */
    private void removeFinishedProgressData(JSONObject message) {
        LogUtils.debugWithTag(TAG, "00 removeProgressDataIfSame map size = " + pendingRequests.size());
        List<String> elements = new ArrayList<>();
        pendingRequests.forEach((key, value) -> removeProgressIfSame(elements, key, value));
        for (int i = 0; i < elements.size(); i++) {
            String responseId = elements.get(i);
            if (pendingRequests.containsKey(responseId)) {
                pendingRequests.remove(responseId);
            }
        }
        LogUtils.debugWithTag(TAG, "11 removeProgressDataIfSame map size = " + pendingRequests.size());
    }

    /**
     * For a matching request it cancels the posted retry and unlinks the runnable, but leaves the
     * pendingRequests entry for the caller to remove after iteration.
     */
    private void removeProgressIfSame(List<String> elements, String responseId, JSONObject data) {
        try {
            LogUtils.debugWithTag(TAG, "removeProgressDataIfSame actype: " + data.get(KEY_ACTYPE));
            if (ACTION_PROGRESS.equals(data.get(KEY_ACTION)) && ACTYPE_GET_PROGRESS.equals(data.get(KEY_ACTYPE))) {
                elements.add(responseId);
                if (requestRunnables.containsKey(responseId)) {
                    Runnable runnable = requestRunnables.get(responseId);
                    handler.removeCallbacks(runnable);
                    requestRunnables.remove(responseId);
                    if (runnableRequestIds.containsKey(runnable)) {
                        runnableRequestIds.remove(runnable);
                    } else {
                        LogUtils.errorWithTag(TAG, "removeProgressDataIfSame: can not remove requestId");
                    }
                } else {
                    LogUtils.errorWithTag(TAG, "removeProgressDataIfSame: can not remove runnable");
                }
            }
        } catch (JSONException e) {
            TaskExecutor.getInstance().execute(() -> notifyRemoveProgressError());
            LogUtils.error("removeProgressDataIfSame error = " + e);
        }
    }

    /**
     * Runs on the main looper when a retry delay expires. It resends only if the runnable is still
     * linked to an id whose request is pending and the socket is connected; otherwise the chain of
     * retries ends here, since nothing is posted again.
     */
    private void retryRequest(Runnable runnable) {
        synchronized (lock) {
            if (runnableRequestIds.containsKey(runnable)) {
                String responseId = runnableRequestIds.get(runnable);
                if (pendingRequests.containsKey(responseId)) {
                    if (connected) {
                        LogUtils.debugWithTag(TAG, " retry request");
                        sendData(pendingRequests.get(responseId), true, responseId, runnable);
                    }
                }
            }
        }
    }

    private void stopWorker() {
        running = false;
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    public interface ConnectionCallback {
        void onConnected();

        void onConnectionFailed();
    }

    public interface MessageListener {
        void onMessage(JSONObject msg);
    }
}
