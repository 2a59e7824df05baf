/*
 * Sends JSON POST requests to the app's backend and passes each result to an ApiCallback, over
 * HTTP with OkHttp or, when WebSocketClient maps the path and parameters to a type other than -1,
 * over a WebSocket connection. Every public entry point ends in requestApiSync: requestApi picks
 * between requestApiAsync and requestApiWithLoading, which adds a wait dialog, and requestApiAsync
 * moves the call to a background thread. For HTTP, executeRequest waits for the session check in
 * ServerSettings, picks the base URL and stage for the path, and retries connection failures with
 * growing delays. performHttpCall attaches the token and app headers, repeats the call once after
 * an authorization failure, and parses the body. Each request's RequestHandler records success, so
 * a request that ends without a parsed response still reaches the listener as an empty JSONObject,
 * and failures are logged to analytics as a per-path code plus a fixed offset.
 */
package jp.co.draratro.mc.musicpro.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.audio.cloud.ServerSettings;
import jp.co.draratro.mc.musicpro.audio.cloud.TokenManager;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.ui.account.AccountInfoFragment;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedVariable", "unused", "FieldCanBeLocal"})
public class AwsApiClient {

    public static final int SHORT_RETRY_COUNT = 3;
    public static final int LONG_RETRY_COUNT = 5;

    // Wall-clock time in ms of the last HTTP response from any URL containing PATH_BILLING_INFO.
    // It is set before the body is examined, so error responses count too, and it stays -1 until
    // the first one.
    private static long lastBillingInfoTimeMillis = -1;
    private static final boolean LOGGING_ENABLED = true;

    public static final String PATH_ACCOUNT_INFO = "api/v1/account/info";
    public static final String PATH_AGREEMENT_LOG = "api/v1/account/agreement/log";
    public static final String PATH_AGREEMENT_MAIL = "api/v1/account/agreement/mail";
    public static final String PATH_AUDIO_CANCEL = "api/v1/audio/convert/cancel";
    public static final String PATH_AUDIO_PROGRESS = "api/v1/audio/convert/progress";
    public static final String PATH_AUDIO_FINISH = "api/v1/audio/convert/finish";
    public static final String PATH_AUDIO_OPERATION_ID = "api/v1/audio/convert/operationid";
    public static final String PATH_BILLING_DELETE = "api/v1/billing/delete";
    public static final String PATH_BILLING_INFO = "api/v1/billing/info";
    public static final String PATH_BILLING_UPDATES = "api/v1/billing/updates";
    public static final String PATH_BILLING_BETA_CHARGE = "api/v1/billing/beta/charge";
    // Prefix checked with startsWith by isServerPath and executeRequest; paths under it go to the
    // API server URL with the app header and without a token.
    private static final String PATH_SERVER_INFO = "api/v1/server/info"; // AWSの各APIのパス
    private static final String PATH_SERVER_DATA = "api/v1/server/data";
    // Built on the server-info prefix, so these paths count as server paths in the handlers and in
    // the routing below.
    public static final String PATH_BETA_PERIOD = PATH_SERVER_INFO + "/beta/period";
    public static final String PATH_BETA_RELEASE_PRODUCTION = PATH_SERVER_INFO + "/beta/release/production";
    public static final String PATH_MAINTENANCE = PATH_SERVER_INFO + "/maintenance";
    public static final String PATH_REGION = PATH_SERVER_INFO + "/region";
    public static final String PATH_QUESTIONNAIRE = PATH_SERVER_INFO + "/questionnaire";
    // With PATH_QUESTIONNAIRE, these paths are sent to the questionnaire endpoint, matched exactly
    // in executeRequest.
    public static final String PATH_QUESTION = PATH_SERVER_DATA + "/questionnaire/question";
    public static final String PATH_ANSWER = PATH_SERVER_DATA + "/questionnaire/answer";
    // Not under either server prefix, but isServerPath matches it exactly, so it is sent with no
    // token and with the app header, and executeRequest routes it to the IDD endpoint.
    public static final String PATH_IDD_SET = "api/v1/data/idd/set";
    // Key under which performHttpCall stores the HTTP status in each parsed response; the empty
    // object sent on failure lacks it, which lets a listener tell the two apart.
    public static final String RESPONSE_CODE_KEY = "responseCode";

    private static final String APP_NAME = "musicpro";

    public static final int MAX_RETRIES = 10; // API コールの最大試行回数
    // Set while a request is being sent again after an authorization failure on this thread.
    private static final ThreadLocal<Boolean> authRetryInProgress = new ThreadLocal<>();
    private static final int RETRY_DELAY_MS = 5000; // API コールを再試行する前の遅延ミリ秒

    // LIFO store of callbacks for handlers from createHandler: each completion pops the most
    // recently pushed callback. A callback must be pushed for every request sent through such a
    // handler, or pop throws EmptyStackException.
    private static Stack<ApiCallback> callbackStack = new Stack<>();

    static Stack<ApiCallback> getCallbackStack() {
        return callbackStack;
    }

    // Package-level alias of getResponseCode, used for the studio-error report.
    static int getApiCode(String path) {
        return getResponseCode(path);
    }

    @SuppressWarnings("unused")
    private static void checkRequest(String path, JSONObject params) throws JSONException {
    }

    // Builds a handler that holds no listener and pops the next callback from callbackStack when
    // the request completes. A failure sends that callback an empty JSONObject and queues a report
    // coded 400 plus the path code.
    private static RequestHandler createHandler(String path) {

        return new RequestHandler() {

            @Override
            boolean isServerPath() {

                return path.startsWith(PATH_SERVER_INFO) ||
                    path.startsWith(PATH_SERVER_DATA) ||
                    path.equals(PATH_IDD_SET);
            }

            @Override
            boolean requiresToken() {

                return !isServerPath();
            }

            @Override
            void onFailure() {

                // Calling super keeps succeeded current before the callback runs.
                super.onFailure();
                TaskExecutor.getInstance().execute(() -> reportApiStudioError(path));
                ApiCallback callback = getCallbackStack().pop();

                if (null != callback) {
                    callback.onResponse(new JSONObject());
                }
            }

            @Override
            void onSuccess(JSONObject result) {

                super.onSuccess(result);
                ApiCallback callback = getCallbackStack().pop();

                if (null != callback) {
                    LogUtils.debugWithTag("requestApiSync", " onSuccess callback:" + callback.toString());
                    callback.onResponse(result);
                }
            }
        };
    }

    // Maps a path or a full URL to an analytics code by substring match, tested in this order with
    // the first hit winning. For example, a URL ending in api/v1/billing/info yields 1107, while
    // PATH_AUDIO_OPERATION_ID, PATH_IDD_SET or an unknown path yields 0.
    private static int getResponseCode(String path) {

        if (path.contains(PATH_ACCOUNT_INFO)) {
            return 1100;
        }

        if (path.contains(PATH_AGREEMENT_LOG)) {
            return 1101;
        }

        if (path.contains(PATH_AGREEMENT_MAIL)) {
            return 1102;
        }

        if (path.contains(PATH_AUDIO_CANCEL)) {
            return 1103;
        }

        if (path.contains(PATH_AUDIO_PROGRESS)) {
            return 1104;
        }

        if (path.contains(PATH_AUDIO_FINISH)) {
            return 1105;
        }

        if (path.contains(PATH_BILLING_DELETE)) {
            return 1106;
        }

        if (path.contains(PATH_BILLING_INFO)) {
            return 1107;
        }

        if (path.contains(PATH_BILLING_UPDATES)) {
            return 1108;
        }

        if (path.contains(PATH_BILLING_BETA_CHARGE)) {
            return 1109;
        }

        if (path.contains(PATH_BETA_PERIOD)) {
            return 1110;
        }

        if (path.contains(PATH_BETA_RELEASE_PRODUCTION)) {
            return 1111;
        }

        if (path.contains(PATH_MAINTENANCE)) {
            return 1112;
        }

        if (path.contains(PATH_REGION)) {
            return 1113;
        }

        if (path.contains(PATH_QUESTIONNAIRE)) {
            return 1114;
        }

        if (path.contains(PATH_QUESTION)) {
            return 1115;
        }

        if (path.contains(PATH_ANSWER)) {
            return 1116;
        }
        return 0;
    }

    public static long getLastBillingInfoTime() {
        return lastBillingInfoTimeMillis;
    }

    // Reported when all MAX_RETRIES connection attempts fail: 200 plus the path code, e.g. 1307
    // for billing info.
    private static void reportApiFailure(String path) {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 200 + getResponseCode(path));
    }

    private static void dispatchSync(String path, JSONObject json, ApiCallback callback) {

        requestApiSync(path, json, callback);
    }

    // Reported by performHttpCall on an IOException that is not a connection failure: 100 plus the
    // path code, e.g. 1207 for billing info.
    private static void reportApiRetry(String path) {

        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 100 + getResponseCode(path));
    }

    // 400 plus the path code; queued by the handlers' onFailure.
    private static void reportApiStudioError(String path) {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 400 + getApiCode(path));
    }

    // The plain path code with no offset; reported when the token is missing or the login has
    // timed out.
    private static void reportApiResult(String path) {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), getResponseCode(path));
    }

    // 300 plus the path code; reported by requestApiSync when the parameters could not be turned
    // into text.
    private static void reportApiNoConnection(String path) {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 300 + getResponseCode(path));
    }

    // Resolves the endpoint for path and sends params through performHttpCall, retrying only
    // connection and unknown-host failures. It blocks the calling thread while the session check
    // runs and during retry delays, which can add up to several minutes.
    private static void executeRequest(String path, String params, RequestHandler handler) {

        if (path == null) {
            throw new NullPointerException("path is null");
        }
        boolean isInformationPath = handler.isServerPath();
        boolean requiresToken = handler.requiresToken();
        // Only the two server prefixes select the API server URL; PATH_IDD_SET is a server path
        // but falls to the general API URL here until it is replaced below.
        boolean addApp = path.startsWith(PATH_SERVER_INFO) || path.startsWith(PATH_SERVER_DATA);
        String url = "";
        String stage = "";

        // ServerSettings を取得します
        ServerSettings serverSettings = GoogleAuthManager.getSessionManager();

        // isChecking() が true を返す間は待機します
        while (serverSettings.isChecking() && !isInformationPath) {
            // Polls every 100 ms; an interrupt is logged and the polling goes on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LogUtils.error("Thread.sleep: " + e);
            }
        }
        if (addApp) {// determine API endpoint
            url = serverSettings.getApiServerUrl();
            stage = serverSettings.getApiServerStagePath();
        } else {
            url = serverSettings.getApiUrl();
            stage = serverSettings.getApiStagePath();
        }

        // リクエストごとのエンドポイントを確認
        if (PATH_QUESTIONNAIRE.equals(path) || PATH_QUESTION.equals(path) || PATH_ANSWER.equals(path)) {
            // Exact matches only, so any other path keeps the endpoint chosen above.
            url = serverSettings.getQuestionnaireUrl();
            stage = serverSettings.getQuestionnaireStagePath();
            LogUtils.info(  "questionnaire request PATH_QUESTIONNAIRE  API ");
        } else if (PATH_IDD_SET.equals(path)) {
            url = serverSettings.getIddUrl();
            stage = serverSettings.getIddStagePath();
            // A stage of "/" is dropped, so the URL becomes the IDD URL followed directly by the
            // path.
            if ("/".equals(stage)) {
                stage = "";
            }
        }

        // isChecking() が true を返す間は待機します
        while (serverSettings.isChecking() && requiresToken) {
            // Requests that need a token poll the session check again, every 100 ms, before the
            // first attempt.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LogUtils.error("Thread.sleep: " + e);
            }
        }

        // Each ConnectException or UnknownHostException uses one attempt and sleeps 5 s times the
        // attempt number. After the tenth attempt the loop ends, having slept 5+10+…+50 = 275 s in
        // all; any other outcome leaves the loop after one call.
        int retryCount = 0;
        while (retryCount < MAX_RETRIES) {
            try {
                performHttpCall(url + stage + path, params, handler, isInformationPath);
                break;
            } catch (ConnectException | UnknownHostException e) { // サーバーが見つからない場合（再試行を行う）
                LogUtils.error("connection error: " + e);
                sleepBeforeRetry(retryCount++);
            }
        }
        // Reached only when every attempt failed to connect. The handler is not told here;
        // requestApiSync's finally block delivers the failure.
        if (retryCount == MAX_RETRIES) {
            TaskExecutor.getInstance().execute( () -> reportApiFailure(path));
        }
    }

    // Returns at once; the whole request, waits and retries included, runs in dispatchSync on a
    // background thread, and for HTTP the callback runs on that thread.
    public static void requestApiAsync(String path, JSONObject params, ApiCallback callback) {

        ThreadHelper.executeBackground( () -> dispatchSync(path, params, callback));
    }

    // Sends one POST and hands the parsed body to handler.onSuccess. Connection and unknown-host
    // failures are rethrown to executeRequest's retry loop; other IO, JSON and missing-token
    // errors are logged and swallowed without telling the handler, leaving the failure to
    // requestApiSync.
    @SuppressWarnings("deprecation")
    private static void performHttpCall(String url, String requestParams, RequestHandler handler, boolean isInformation) throws ConnectException, UnknownHostException {

        try {
            MediaType contentType = MediaType.get("application/json; charset=UTF-8");
            RequestBody body = RequestBody.Companion.create(requestParams, contentType);
            Request.Builder requestBuilder = new Request.Builder().url(url);
            TokenManager tokenManager = null;

            // 認証が必要な場合はトークンをヘッダーに付与する
            if (handler != null && handler.requiresToken()) {
                // check login state
                boolean isTimeOut = GoogleAuthManager.getInstance(MusicProApp.getCurrentActivity()).checkLoginState();

                // トークンを取得
                tokenManager = TokenManager.getInstance();
                String token = tokenManager.getToken(1);
                // A null token or a timed-out login becomes a NullPointerException caught at the
                // end of this method, so the request is not sent.
                if (null == token || isTimeOut) {
                    LogUtils.error("login is needed.");
                    throw new NullPointerException("token is null or re-login is needed, please login first");
                } else {

                    // The token is sent as the whole Authorization value; no scheme prefix is
                    // added here.
                    requestBuilder = requestBuilder.addHeader("Authorization", token);
                }
            }

            if (isInformation) {
                requestBuilder = requestBuilder.addHeader("app", APP_NAME);
            }

            LogUtils.debug("requestApi url = " + url + " body = " + requestParams);
            Request request = requestBuilder.post(body).build();

            // Default client: three-minute connect, read and write timeouts and no overall call
            // timeout.
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES)
                .writeTimeout(3, TimeUnit.MINUTES);
            OkHttpClient okHttpClient = okHttpClientBuilder.build();  // okHttpClientを生成する

            // Requests to the agreement-mail path whose JSON text contains "agreementmail" get a
            // new client with a 5-second limit on each phase and on the whole call.
            if (url.contains(PATH_AGREEMENT_MAIL) && requestParams.contains("agreementmail")) {
                okHttpClientBuilder = new OkHttpClient.Builder()
                    .callTimeout(5, TimeUnit.SECONDS)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS);
                okHttpClient = okHttpClientBuilder.build();  // okHttpClientを生成する
            }
            // Blocks until the response arrives; a timeout raises an IOException and lands in the
            // IOException branch below.
            Response response = okHttpClient.newCall(request).execute();


            LogUtils.debug("requestApi response = " + response);
            if (url.contains(PATH_BILLING_INFO)) {
                lastBillingInfoTimeMillis = System.currentTimeMillis();
            }

            if(response != null) {
                ResponseBody resBody = response.body();

                if (resBody != null) {
                    // string() reads the whole body and closes it, so the body is read only this
                    // once.
                    String str_resBody = resBody.string();
                    int code = response.code();

                    LogUtils.debug("requestApi resBody = " + str_resBody + " code = " + code);
                    // An authorization failure is detected by body text or a 403 status. It is
                    // handled only when a token was attached (tokenManager set) and no retry is
                    // already running on this thread: the token is expired and the same call is
                    // repeated once. A second failure inside that call falls through and is
                    // delivered as an ordinary response.
                    if ((str_resBody.contains("Unauthorized") || str_resBody.contains("not authorized")|| code == 403) && tokenManager != null
                        && !Boolean.TRUE.equals(authRetryInProgress.get())) {
                        tokenManager.expireToken(2);
                        // The flag is thread-local, so requests on other threads keep their own
                        // single retry. The finally clears it even when the nested call throws a
                        // connection exception, which still reaches executeRequest.
                        authRetryInProgress.set(Boolean.TRUE);
                        try {
                            performHttpCall(url, requestParams, handler, isInformation);
                        } finally {
                            authRetryInProgress.remove();
                        }
                        // The nested call has already told the handler, so the outer response is
                        // not parsed.
                        return;
                    }

                    JSONObject json;
                    try {
                        // A body that is not a JSON object is kept as text under "result", e.g. a
                        // body of OK becomes {"result":"OK"}, and the status is then added beside
                        // it.
                        json = new JSONObject(str_resBody);
                    } catch (JSONException e) {
                        json = new JSONObject();
                        json.put("result", str_resBody);
                    }

                    json.put(RESPONSE_CODE_KEY, code);


                    if (handler != null) {
                        handler.onSuccess(json);  // handler.onSuccessにjsonを渡す
                    }
                }
            }
        } catch (ConnectException | UnknownHostException e) {
            LogUtils.error("ConnectException or UnknownHostException e : " + e);
            throw e;
        } catch (IOException e) {
            LogUtils.error("IO e : " + e);
            // Any other IO failure, timeouts included, resets the session's server settings and
            // reports 100 plus the path code; the handler is not called.
            ServerSettings serverSettings = GoogleAuthManager.getSessionManager();
            serverSettings.reset();
            serverSettings.clearValidityAll();
            serverSettings.reset();
            TaskExecutor.getInstance().execute( () -> reportApiRetry(url));
        } catch (JSONException e) {
            LogUtils.error("JSON e : " + e);
        } catch (NullPointerException e) {
            // Reached for the missing-token case thrown above, and for any other
            // NullPointerException while the request is built or sent.
            LogUtils.errorWithTagAndThrowable("AwsApisUtil", "token is null or re-login is needed", e);
            TaskExecutor.getInstance().execute( () -> reportApiResult(url));
        }
    }

    // Runs one request on the calling thread. For HTTP it calls listener once, with the parsed
    // response or, when no response was parsed, with an empty JSONObject. paramsJson and listener
    // must be non-null, and paramsJson is changed in place by addDefaultParams.
    public static void requestApiSync(String path, JSONObject paramsJson, ApiCallback listener) {

        LogUtils.debugWithTag("requestApiSync", " path: " + path + " callback:" + listener.toString());

        RequestHandler handler = new RequestHandler() {

            @Override
            boolean isServerPath() {

                return path.startsWith(PATH_SERVER_INFO) ||
                    path.startsWith(PATH_SERVER_DATA) ||
                    path.equals(PATH_IDD_SET);
            }

            @Override
            boolean requiresToken() {

                return !isServerPath();
            }

            @Override
            void onFailure() {

                super.onFailure();
                TaskExecutor.getInstance().execute( () -> reportApiStudioError(path));
                listener.onResponse(new JSONObject());
            }

            @Override
            void onSuccess(JSONObject result) {

                super.onSuccess(result);
                LogUtils.debugWithTag("requestApiSync", " onSuccess callback:" + listener.toString());
                listener.onResponse(result);
            }
        };

        // JSON errors while adding defaults are ignored, but a null paramsJson throws a
        // NullPointerException out of this method.
        try {
            checkRequest(path, paramsJson);
            addDefaultParams(path, paramsJson);
        } catch (JSONException e) {
            // 失敗しても続行する
        }

        // -1 means plain HTTP; any other type is sent through the WebSocket client.
        final int type = WebSocketClient.getTypeFromPath(path, paramsJson);

        if (type == -1) {
            boolean failureSent = false;
            try {
                // Sent with a four-space indent; if toString(4) throws JSONException, no request
                // is sent.
                executeRequest(path, paramsJson.toString(4), handler);
            } catch (JSONException e) {
                LogUtils.error(e.getMessage());
                // For agreement-mail requests the failure is delivered before the report is
                // queued; failureSent stops the finally block from delivering it a second time.
                if (path.contains(PATH_AGREEMENT_MAIL) && paramsJson.toString().contains("agreementmail")) {
                    handler.onFailure();
                    failureSent = true;
                }
                TaskExecutor.getInstance().execute(() -> reportApiNoConnection(path));
            } finally {
                // Delivers an empty JSONObject whenever no response reached onSuccess: connection
                // retries used up, an IO error, a missing token or a failed conversion of the
                // parameters.
                if (!handler.succeeded && !failureSent) {
                    handler.onFailure();
                }
            }
            return;
        }

        final WebSocketClient client = WebSocketClient.getInstance();
        // The handler is registered for this type before the request is sent, and the result then
        // comes from the WebSocket client. A failed send or a failed connection gives the listener
        // an empty JSONObject.
        client.connectWhenReady(new WebSocketClient.ConnectionCallback() {
            @Override
            public void onConnected() {
                LogUtils.debug("AwsApiUtil ws onContinuedConnection");
                client.setCallback(type, handler);
                client.putActionAndType(type, paramsJson);
                if (!client.sendRequest(paramsJson)) {
                    handler.onFailure();
                }
            }

            @Override
            public void onConnectionFailed() {
                LogUtils.debug("AwsApiUtil ws onFailedAuthorization");
                if (null != handler) {
                    handler.onFailure();
                }
            }
        });
    }

    // While the account page is shown, the request runs without the wait dialog; a null activity
    // always gets the dialog.
    public static void requestApi(AppCompatActivity activity, String path, JSONObject paramsJson,
                                  ApiCallback listener) {

        if (null != activity) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (AccountInfoFragment.isAccountPageShown(fragmentManager)) {
                requestApiAsync(path, paramsJson, listener);
                return;
            }
        }
        requestApiWithLoading(path, paramsJson, listener);
    }

    public static void requestApiWithLoading(String path, JSONObject paramsJson,
                                             ApiCallback listener) {
        WaitDialogManager waitDialogManager = WaitDialogManager.getInstance();
        // The dialog is shown before the request, and dismissDelayed() runs before the listener on
        // every response, failure included.
        waitDialogManager.show();

        ApiCallback callback = new ApiCallback() {

            @Override
            public void onResponse(JSONObject result) {
                WaitDialogManager.getInstance().dismissDelayed();
                listener.onResponse(result);
            }
        };
        requestApiAsync(path, paramsJson, callback);
    }


    // Receives the parsed response, which includes responseCode, or an empty JSONObject on
    // failure.
    public interface ApiCallback {
        void onResponse(JSONObject result);
    }

    // Completion hook for one request; subclasses that override onFailure or onSuccess call super
    // first, so succeeded reflects the outcome before the listener runs.
    public abstract static class RequestHandler {

        /**
         * Read by requestApiSync's finally block to decide whether a failure still has to be
         * delivered.
         */
        public boolean succeeded = false;

        abstract boolean isServerPath();

        abstract boolean requiresToken();

        void onFailure() {

            this.succeeded = false;
        }

        void onSuccess(JSONObject response) {

            this.succeeded = true;
        }
    }

    // Linear back-off: attempt index 0 waits 5000 ms and index 3 waits 20000 ms. An interrupt is
    // logged and cuts that wait short without being passed on.
    private static void sleepBeforeRetry(int retryCount) {
        int timeout = RETRY_DELAY_MS * (retryCount + 1);
        try {
            LogUtils.debug("sleep " + timeout + " ms");
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            LogUtils.error("Thread.sleep: " + e);
        }
    }

    // Changes the caller's params in place; values the caller has already set are kept.
    private static void addDefaultParams(String path, JSONObject params) throws JSONException {
        // アンケートAPI以外には androidId を付与する
        if (!params.has("androidId") && !path.equals(PATH_QUESTIONNAIRE)) {
            params.put("androidId", DeviceIdUtils.getAndroidId());
        }
        // packageName is added on every path, the questionnaire path included.
        if (!params.has("packageName")) {
            params.put("packageName", AppUtils.getAppContext().getPackageName());
        }
    }
}
