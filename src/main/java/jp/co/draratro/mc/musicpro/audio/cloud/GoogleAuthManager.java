/*
 * Manages sign-in and sign-out for one Activity through a shared singleton. It opens a Cognito
 * hosted login page in a Custom Tab with a PKCE challenge, exchanges the code that comes back to
 * handleRedirect for tokens over HTTP, and refreshes them when they expire. Tokens are stored in
 * TokenManager slots 0 (access), 1 (id) and 2 (refresh), and the user id read from them goes to
 * AccountManager. It also drives Google Sign-In client calls and a browser Google sign-out, whose
 * page loads TabCloseWatcher counts to decide when to clear the session and open the Cognito
 * logout page. Static fields shared with the nested callbacks hold the tab connection state, which
 * browser flow is open and the load count. Every method that opens a tab uses customTabHelper, so
 * createCustomTabHelper must run first.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.ui.BackupUiHelper;
import jp.co.draratro.mc.musicpro.ui.MailDeliveryController;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.PkceGenerator;
import jp.co.draratro.mc.musicpro.util.SignOutHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.chrome.customtabs.CustomTabFallback;
import jp.co.draratro.mc.musicpro.util.chrome.customtabs.CustomTabHelper;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleAuthManager {

    /**
     * Values for calledBy, which records which browser flow the open tab belongs to. Only
     * CALLED_BY_GOOGLE_SIGN_OUT makes TabCloseWatcher count page loads.
     */
    private static final int CALLED_BY_NONE = -1;
    private static final int CALLED_BY_LOGIN = 0;
    private static final int CALLED_BY_GOOGLE_SIGN_OUT = 1;
    public static final int REQUEST_CODE_SIGN_IN = 2021;
    /**
     * Same text that TabCloseWatcher.onTabClosed passes to loginCallback.onProgressUpdate.
     */
    public static final String TAB_CLOSED_BY_MANUAL = "tab is closed by manual";
    /**
     * The one shared instance, which holds an Activity. getInstance replaces it when another
     * Activity asks, unless terminating is set.
     */
    @SuppressLint("StaticFieldLeak")
    private static GoogleAuthManager instance = null;
    /**
     * Written by CustomTabsConnectionCallback. openLoginTab and waitForConnectionThenSignOut poll
     * it from background threads until it turns true, unless no browser offers Custom Tabs.
     */
    private static volatile boolean customTabsConnected = false;
    /**
     * Set by openLoginTab, signOutAws and signOutGoogleBrowser. Reset to CALLED_BY_NONE by both
     * connection callbacks and by resetState.
     */
    private static int calledBy = CALLED_BY_NONE;
    /**
     * Number of page loads seen during a Google sign-out. Set back to 0 by finishSignOut and
     * resetState.
     */
    private static int loadCount = 0;
    /**
     * While true, getInstance keeps the current instance for any Activity. A constructor run in
     * this state leaves tokenStore and sessionManager null.
     */
    private static boolean terminating = false;
    /**
     * Used both to encode and to decode base64 text, and to read the client secrets stream.
     */
    private static Charset charset = StandardCharsets.UTF_8;
    /**
     * Set by login. Told about token fetch and refresh failures, invalid grants and a manually
     * closed tab, and passed on to fetchAccountInfo after a successful token save.
     */
    private CloudTaskListener loginCallback;
    /**
     * Set by addAccountWithCallback. Told the outcome of Google account checks and the Google
     * token exchange.
     */
    private CloudTaskListener signInCallback;
    /**
     * True after startLogin and false after startSignIn. handleRedirect sends its analytics events
     * only when it is true.
     */
    private boolean loginRequested;
    /**
     * Bound Custom Tabs helper. Its session is read when building every tab intent, so it must
     * exist before any tab is opened.
     */
    private CustomTabHelper customTabHelper;
    private GoogleSignInClient googleClient = null;

    /**
     * Token slots used here: 0 access, 1 id, 2 refresh, plus 13, read by getStoredValue.
     */
    private TokenManager tokenStore = null;
    private Activity activity;
    /**
     * Supplies the Cognito domains, app client id and secret, the redirect URL and the web client
     * id used to build every request.
     */
    private ServerSettings sessionManager;

    /**
     * When not terminating, this starts the server status check on a background thread, so the
     * constructor returns before the check finishes.
     */
    private GoogleAuthManager(Activity activity) {
        this.activity = activity;
        if (!terminating) {
            this.tokenStore = TokenManager.getInstance();
            sessionManager = new ServerSettings();
            ThreadHelper.executeBackground(this::initSession);
        }
    }

    /**
     * Clears both the stored tokens and the saved account. Used after a sign-out and when a
     * partial account update fails.
     */
    private void clearSession() {
        LogUtils.debug("clear tokens / account info");
        tokenStore.clear();
        AccountManager.getInstance(activity).clearAccount();
    }

    /**
     * Keeps an existing helper only while the tab service is connected. Otherwise the old helper
     * is disconnected and a new one is bound, with a connection callback that updates
     * customTabsConnected and a TabCloseWatcher for page events.
     */
    private void createCustomTabHelper() {
        LogUtils.debug("createCustomTabActivityHelper is called");
        LogUtils.debug("mCustomTabActivityHelper = " + customTabHelper);
        LogUtils.debug("sConnection = " + customTabsConnected);
        if (customTabHelper != null) {
            this.customTabHelper.getSession();
            if (customTabsConnected) {
                return;
            } else {
                customTabHelper.disconnect();
                customTabHelper = null;
            }
        }
        this.customTabHelper = new CustomTabHelper();
        this.customTabHelper.setConnectionCallback(new CustomTabsConnectionCallback());
        this.customTabHelper.setLoadCallback(new TabCloseWatcher(this));
        LogUtils.debug("createCustomTabActivityHelper setCustomTabLoadCallback");
        this.customTabHelper.bind(activity);
        LogUtils.debug("Helper = " + this.customTabHelper);
    }

    /**
     * Runs the token exchange on a background thread. The server auth code is the exchange token,
     * the client token is an empty string, and idToken is not passed on.
     */
    private void submitAccountAsync(String serverAuthCode, String idToken, GoogleSignInAccount acct) {
        ThreadHelper.executeBackground(() -> exchangeGoogleToken(serverAuthCode, "", acct));
    }

    /**
     * Supplies the reader from which exchangeGoogleToken loads its GoogleClientSecrets.
     */
    private InputStream emptySecretsStream() {
        return new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first call creates the instance. A later call from a different Activity releases the old
     * instance (unbinding its tab helper and clearing the static state) and builds a new one,
     * unless markTerminating was called.
     */
    public static GoogleAuthManager getInstance(Activity act) {
        if (null == instance) {
            instance = new GoogleAuthManager(act);
        } else {
            if(instance.activity != act && !terminating) {
                instance.release();
                instance = new GoogleAuthManager(act);
            }
        }
        return instance;
    }

    /**
     * Creates the instance from the current activity if none exists yet.
     */
    public static ServerSettings getSessionManager() {
        if (instance == null) {
            instance = GoogleAuthManager.getInstance(MusicProApp.getCurrentActivity());
        }

        return instance.sessionManager;
    }

    /**
     * The scopes are only logged. Only the server auth code takes part in the token exchange.
     */
    private void handleSignInAccount(GoogleSignInAccount acct) {
        String idToken = acct.getIdToken();
        String serverAuthCode = acct.getServerAuthCode();
        for (Scope sp: acct.getGrantedScopes()) {
            LogUtils.debug("scope: " + sp);
        }

        submitAccountAsync(serverAuthCode, idToken, acct);
    }

    /**
     * getResult throws ApiException when sign-in failed. Both that and a null account are reported
     * to signInCallback as a progress message, and no exchange starts.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            if (acct == null) {
                if (signInCallback != null) {
                    signInCallback.onProgressUpdate("failed to get account information", null);
                }
                return;
            }

            handleSignInAccount(acct);
        } catch (ApiException e) {
            LogUtils.warn("signInResult:failed code = " + e.getStatusCode());
            if (signInCallback != null) {
                signInCallback.onProgressUpdate("failed to register account to Google play(device): code = " + e.getStatusCode(), null);
            }
        }
    }

    /**
     * With a non-null code, this loads client secrets, trades the code at Google's token endpoint,
     * reads the id token, and builds a GoogleCredential holding the access and refresh tokens and
     * the expiry. The account email falls back to the id token's email when it is null or empty.
     * signInCallback.onCancelled marks normal completion, whether or not a code was given; an
     * IOException is reported as a progress message instead.
     */
    private void exchangeGoogleToken(String exchangeToken, String clientToken, GoogleSignInAccount acct) {
        try {
            if (exchangeToken != null) {
                final NetHttpTransport httpTransport = new NetHttpTransport();
                JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

                InputStream secretsStream = emptySecretsStream();
                GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(jsonFactory,
                        new InputStreamReader(secretsStream, charset));

                GoogleTokenResponse tokenResponse = new GoogleAuthorizationCodeTokenRequest(
                        httpTransport, jsonFactory,
                        "https://www.googleapis.com/oauth2/v4/token",
                        clientSecrets.getDetails().getClientId(),
                        clientSecrets.getDetails().getClientSecret(),
                        exchangeToken, clientToken).execute();

                String accessToken = tokenResponse.getAccessToken();
                String newRefreshToken = tokenResponse.getRefreshToken();
                Long expireInSec = tokenResponse.getExpiresInSeconds();
                GoogleIdToken googleIdToken = tokenResponse.parseIdToken();

                LogUtils.debug("googleIdToken = " + (googleIdToken != null ? "****" : null));
                LogUtils.debug("googleIdToken email = " + googleIdToken.getPayload().getEmail());

                String mail = acct.getEmail();
                if (mail == null || mail.equals("")) {
                    mail = googleIdToken.getPayload().getEmail();
                }

                GoogleCredential.Builder builder = new GoogleCredential.Builder()
                        .setTransport(new NetHttpTransport())
                        .setJsonFactory(jsonFactory)
                        .setClientSecrets(clientSecrets);

                // Build google cred from builder
                GoogleCredential cred = builder.build();
                cred.setAccessToken(accessToken);
                cred.setExpiresInSeconds(expireInSec);
                cred.setRefreshToken(newRefreshToken);

            }
            // Reached after a successful exchange and also when exchangeToken was null.
            if (signInCallback != null) signInCallback.onCancelled();
        } catch (IOException e) {
            LogUtils.error("error to convert token: " + e);
            if (signInCallback != null) {
                signInCallback.onProgressUpdate("failed to get Google token: " + e, null);
            }
        }
    }

    /**
     * Each report method logs a studio tuning error with its own fixed code, 201 to 206, so
     * failures can be told apart. These run through TaskExecutor rather than inline.
     */
    private static void reportInvalidGrant() {
        AnalyticsEvents.logStudioTuningError((AppUtils.getAppContext()), 203);
    }

    private static void reportTokenIoError() {
        AnalyticsEvents.logStudioTuningError((AppUtils.getAppContext()), 204);
    }

    private static void reportTokenJsonError() {
        AnalyticsEvents.logStudioTuningError((AppUtils.getAppContext()), 205);
    }

    /**
     * Authorization-code grant with the PKCE verifier, sent synchronously on the caller's thread,
     * which handleRedirect makes a background one. The Basic header is the base64 of
     * clientId:clientSecret; for example, "abc" and "xyz" give "Basic YWJjOnh5eg==". A successful
     * response fills token slots 0, 1 and 2, then resolves the user id.
     */
    private void fetchTokens(String code, String codeVerifier, String url) {
        try {
            String header =  "Basic " + base64Encode(sessionManager.getCognitoAppClientId() + ":" + sessionManager.getCognitoAppClientSecret());
            LogUtils.debug("header = Basic ****");
            RequestBody formBody = new FormBody.Builder()
                    .add("grant_type", "authorization_code")
                    .add("client_id", sessionManager.getCognitoAppClientId())
                    .add("redirect_uri", sessionManager.getRedirectUrl())
                    .add("code", code)
                    .add("code_verifier", codeVerifier)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Content-Type", "'application/x-www-form-urlencoded'")
                    .header("Authorization", header)
                    .post(formBody)
                    .build();

            // Connect, write and read each allow up to three minutes.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES)
                    .writeTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(3, TimeUnit.MINUTES)
                    .build();
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();

            String body = responseBody.string();

            // The verifier is discarded once any body has been read, so a failed exchange needs a
            // new startLogin. An IOException thrown earlier leaves it in place.
            PkceGenerator.clearVerifier();

            // A body that contains "invalid_grant" anywhere stops here with the stored tokens
            // untouched. loginCallback is told onFinished if set; otherwise an analytics event is
            // sent.
            if (body.indexOf("invalid_grant") != -1) {
                if (loginCallback != null) {
                    loginCallback.onFinished();
                } else {
                    TaskExecutor.getInstance().execute(() -> reportInvalidGrant());
                }
                LogUtils.debug("error body " + "getTokens");
                return;
            }

            // A missing id_token, access_token or refresh_token key throws JSONException. That is
            // caught below, reported to analytics and passed to loginCallback.
            JSONObject jsonbody = new JSONObject(body);
            String id_token = jsonbody.getString("id_token");
            String access_token = jsonbody.getString("access_token");
            String refresh_token = jsonbody.getString("refresh_token");

            tokenStore.saveToken(1, id_token);
            tokenStore.saveToken(0, access_token);
            tokenStore.saveToken(2, refresh_token);
            storeUserIdentity(id_token, access_token);
            LogUtils.debug("saveSub is done");
        } catch (IOException e) {
            LogUtils.error("io error : " + e);
            TaskExecutor.getInstance().execute(() -> reportTokenIoError());
            if (loginCallback != null) loginCallback.onProgressUpdate("io error : " + e, null);
        } catch (JSONException e) {
            LogUtils.error("json error : " + e);
            TaskExecutor.getInstance().execute(() -> reportTokenJsonError());
            if (loginCallback != null) loginCallback.onProgressUpdate("json error : " + e, null);
        }
    }

    private static void reportLoginAborted() {
        AnalyticsEvents.logStudioTuningError((AppUtils.getAppContext()), 201);
    }

    private static void reportLoginNoCode() {
        AnalyticsEvents.logStudioTuningError((AppUtils.getAppContext()), 202);
    }

    /**
     * Called by PurchaseManager.checkGoogleAccount. True opens the system add-account screen;
     * false ends the flow with onCancelled.
     */
    private void handleGoogleAccountCheck(boolean needsAddAccount) {
        if (needsAddAccount) {
            openAddAccountSettings();
        } else {
            if (signInCallback != null) signInCallback.onCancelled();
        }
    }

    /**
     * Runs on a background thread and polls every 30 ms until the tab service connects. Interrupts
     * are logged and the wait continues, so the logout page opens only after a connection, or at
     * once through the fallback when no browser offers Custom Tabs.
     */
    private void waitForConnectionThenSignOut() {
        while (!customTabsConnected && CustomTabsClient.getPackageName(activity, null) != null) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                LogUtils.error("Thread.sleep: " + e);
            }
        }

        signOutGoogleBrowser();
    }

    /**
     * Runs on a background thread started by the constructor.
     */
    private void initSession() {
        sessionManager.checkServerStatus();
    }

    private static void reportUserIdMissing() {
        AnalyticsEvents.logStudioTuningError((AppUtils.getAppContext()), 206);
    }

    /**
     * Runs on the background thread started by startLogin. It sets calledBy only after the wait,
     * because onCustomTabsConnected resets calledBy to CALLED_BY_NONE and would otherwise
     * overwrite it.
     */
    private void openLoginTab(String redirectUrl) {
        while (!customTabsConnected && CustomTabsClient.getPackageName(activity, null) != null) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                LogUtils.error("Thread.sleep: " + e);
            }
        }

        calledBy = CALLED_BY_LOGIN;
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabHelper.getSession()).build();
        // setFlags replaces all flags with NO_HISTORY, so the tab is not kept in the back stack
        // once the user leaves it.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        CustomTabHelper.openUrl(AppUtils.getActivity(),
                customTabsIntent, Uri.parse(redirectUrl), new CustomTabFallback());
    }

    /**
     * Plain GET of the Cognito logout URL, with no tab involved. The body is only logged, and IO
     * failures are logged only.
     */
    private static void sendLogoutRequest(String logoutUrl) {
        try {
            Request request = new Request.Builder()
                    .url(logoutUrl)
                    .build();
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES)
                    .writeTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(3, TimeUnit.MINUTES)
                    .build();
            Response response = httpClient.newCall(request).execute();
            ResponseBody responseBody = response.body();
            String body = responseBody.string();
            LogUtils.debug("logout body = " + body);
        } catch (IOException e) {
            LogUtils.error("logout io error : " + e);
        }
    }

    private void loginAndNotify(CloudTaskListener callback) {
        loginInternal(callback);
    }

    /**
     * Refresh-token grant. The response is expected to carry a new id and access token only, so
     * the refresh token passed in is saved back to slot 2 unchanged. Unlike fetchTokens, failures
     * here are reported to loginCallback but send no analytics event.
     */
    private void refreshAwsTokens(String refreshToken, String url) {
        try {
            String header =  "Basic " + base64Encode(sessionManager.getCognitoAppClientId() + ":" + sessionManager.getCognitoAppClientSecret());
            LogUtils.debug("header = Basic ****");
            RequestBody formBody = new FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("client_id", sessionManager.getCognitoAppClientId())
                    .add("refresh_token", refreshToken)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Content-Type", "'application/x-www-form-urlencoded'")
                    .header("Authorization", header)
                    .post(formBody)
                    .build();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES)
                    .writeTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(3, TimeUnit.MINUTES)
                    .build();
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            String body = responseBody.string();


            // On "invalid_grant", slot 2 is marked expired so that the next checkLoginState starts
            // a full browser login instead of another refresh.
            if (body.indexOf("invalid_grant") != -1) {
                tokenStore.expireToken(2);
                if (loginCallback != null) loginCallback.onFinished();
                LogUtils.debug("error body " + "updateAwsToken");
                return;
            }

            JSONObject jsonbody = new JSONObject(body);
            String id_token = jsonbody.getString("id_token");
            String access_token = jsonbody.getString("access_token");

            tokenStore.saveToken(1, id_token);
            tokenStore.saveToken(0, access_token);
            tokenStore.saveToken(2, refreshToken);
            storeUserIdentity(id_token, access_token);
        } catch (IOException e) {
            LogUtils.error("refresh io error : " + e);
            if (loginCallback != null) loginCallback.onProgressUpdate("refresh io error : " + e, null);
        } catch (JSONException e) {
            LogUtils.error("refresh json error : " + e);
            if (loginCallback != null) loginCallback.onProgressUpdate("refresh json error : " + e, null);
        }
    }

    /**
     * An expired refresh token (slot 2) starts a browser login and returns true. Otherwise an
     * expired id or access token triggers a refresh and returns false. For example, with slot 2
     * valid and slot 0 expired, the refresh runs and the result is false, which loginInternal
     * reports as onCancelled.
     */
    public boolean checkLoginState() {
        boolean needsLogin = tokenStore.isExpired(2);
        boolean needsUpdateTokens = (tokenStore.isExpired(1) || tokenStore.isExpired(0));

        if (needsLogin) {
            LogUtils.debug("loginAws() needsLogin");
            startLogin();

        } else if(needsUpdateTokens) {
            LogUtils.debug("loginAws() needsUpdateTokens");
            refreshTokensIfNeeded();
        }
        return needsLogin;
    }

    /**
     * Opens the Google logout page rather than a sign-in page. The helper is prepared first, and
     * the wait-then-open step runs in the background.
     */
    public void startSignIn() {
        loginRequested = false;
        createCustomTabHelper();
        ThreadHelper.executeBackground(this::waitForConnectionThenSignOut);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Drops both listeners so later network results are not delivered.
     */
    public void clearCallbacks() {
        loginCallback = null;
        signInCallback = null;
    }

    /**
     * Starts the Google sign-in flow; the result returns to the activity with {@link #REQUEST_CODE_SIGN_IN}.
     */
    public void signInGoogle() {
        // The boolean passed with the server auth code asks Google to force a code that can be
        // exchanged for a refresh token. Both the id token and the code are requested for the web
        // client id.
        final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()     // emailを使用可能にする
                .requestProfile()   // アカウントIDを使用可能にする
                .requestIdToken(sessionManager.getWebAppClientId())
                .requestServerAuthCode(sessionManager.getWebAppClientId(),true)
                .requestScopes(new Scope("email"), new Scope("profile"))
                .build();
        googleClient = GoogleSignIn.getClient(activity, options);

        // The last signed-in account is only logged; the sign-in intent is started regardless.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        LogUtils.debug("signInGoogle ac = " + account);
        Intent signInIntent = googleClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    /**
     * Login, and get UserID from JWT. Start logging in refresh tokens if required.
     */
    public void login(CloudTaskListener callback) {
        loginCallback = callback;

        AccountManager manager = AccountManager.getInstance(activity);
        // Partial update: when no Google account is saved but a user id is, only the account info
        // is fetched, with no browser login. Success and cancel both end with the caller's
        // onCancelled. An error clears the session and falls back to a full loginInternal, on the
        // thread that delivered the error.
        if (manager.getGoogleAccount() == null) {
            String userId = manager.getUserId();
            if (userId != null) {
                LogUtils.debug("AuthManager : partial update. info remained. so update only.");
                manager.fetchAccountInfo(userId, new CloudTaskListener() {
                    @Override
                    public void onFinished() {
                        if (callback != null) callback.onCancelled();
                    }

                    @Override
                    public void onCancelled() {
                        if (callback != null) callback.onCancelled();
                    }

                    @Override
                    public void onProgressUpdate(String url, List<Integer> response) {
                        LogUtils.error("AuthManager : partial update. error. " + url);
                        clearSession();
                        loginInternal(callback);
                    }
                });
                return;
            }
        }

        // loginInternal runs on a new thread because the token refresh it may start is waited on.
        new Thread(() -> loginAndNotify(callback)).start();
    }

    public void addAccountWithCallback(CloudTaskListener callback) {
        signInCallback = callback;
        requestAccountSelection();
    }

    /**
     * A new PurchaseManager checks for a Google account and reports the result as a boolean to
     * handleGoogleAccountCheck.
     */
    private void requestAccountSelection() {
        PurchaseManager pm = new PurchaseManager(activity, null);
        pm.checkGoogleAccount(this::handleGoogleAccountCheck);
    }

    /**
     * Opens the system add-account screen limited to Google accounts in a new task. The "no error"
     * progress update tells the caller the screen was shown.
     */
    private void openAddAccountSettings() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT)
                .setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);

        String[] types = {"com.google"};
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, types);
        AppUtils.getActivity().startActivity(intent);

        if (signInCallback != null) signInCallback.onProgressUpdate("no error", null);
    }

    /**
     * Clears every static field, including instance and terminating, so the next getInstance
     * builds afresh.
     */
    private static void resetState() {
        instance = null;
        customTabsConnected = false;
        calledBy = CALLED_BY_NONE;
        loadCount = 0;
        terminating = false;
    }

    /**
     * The user id is read from the id token, with the access token as a fallback. A null or empty
     * id is only reported to analytics. Otherwise the id is saved and the account info is fetched,
     * with its result going to loginCallback.
     */
    private void storeUserIdentity(String id_token, String access_token) {
        String userId = CognitoAuthManager.getUserIdFromToken(id_token);
        if (userId == null) userId = CognitoAuthManager.getUserIdFromToken(access_token);
        LogUtils.debug("AuthManager: userId = " + userId);
        if (userId != null && !userId.equals("")) {
            AccountManager.getInstance(activity).setUserId(userId);
            AccountManager.getInstance(activity).fetchAccountInfo(userId, loginCallback);
        } else {
            TaskExecutor.getInstance().execute(() -> reportUserIdMissing());
        }
    }

    private static void setCalledBy(int user) {
        calledBy = user;
    }

    /**
     * Prevent instance re-creating even if activity is changing.
     */
    public static void markTerminating() {
        terminating = true;
    }

    /**
     * Creates a fresh PKCE verifier and sends its S256 challenge in the hosted login URL, with
     * Google as the identity provider. The host is the Cognito domain joined to the auth domain.
     * The helper is created on this thread before the background thread waits for its connection
     * and opens the tab.
     */
    private void startLogin() {
        loginRequested = true;
        PkceGenerator.generateVerifier();
        String challenge = PkceGenerator.getCodeChallenge();
        String redirectUrl = "https://" + sessionManager.getCognitoDomain() + "." + sessionManager.getCognitoAuthDomain()
                + "/login?identity_provider=Google" + "&redirect_uri=" + sessionManager.getRedirectUrl()
                + "&response_type=CODE&client_id=" + sessionManager.getCognitoAppClientId()
                + "&code_challenge=" + challenge  + "&code_challenge_method=S256"
                + "&scope=openid%20profile%20email";

        createCustomTabHelper();
        ThreadHelper.executeBackground(() -> openLoginTab(redirectUrl));
    }

    /**
     * Opens the Cognito logout page in a tab. calledBy is set to CALLED_BY_NONE first, so loads of
     * this page are not counted as Google sign-out loads.
     */
    private void signOutAws() {
        String logoutUrl = "https://" + sessionManager.getCognitoDomain() + "." + sessionManager.getCognitoAuthDomain()
                + "/logout?client_id=" + sessionManager.getCognitoAppClientId() + "&logout_uri=" + sessionManager.getRedirectUrl();
        LogUtils.debug("url = " + logoutUrl);
        calledBy = CALLED_BY_NONE;
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabHelper.getSession()).build();
        CustomTabHelper.openUrl(AppUtils.getActivity(),
                customTabsIntent, Uri.parse(logoutUrl), new CustomTabFallback());
        LogUtils.debug("signOutAws");
    }

    /**
     * Builds the same logout URL as signOutAws but fetches it over HTTP in the background instead
     * of in a tab.
     */
    private void logoutAsync() {
        String logoutUrl = "https://" + sessionManager.getCognitoDomain() + "." + sessionManager.getCognitoAuthDomain()
                + "/logout?client_id=" + sessionManager.getCognitoAppClientId() + "&logout_uri=" + sessionManager.getRedirectUrl();

        LogUtils.debug("url = " + logoutUrl);

        ThreadHelper.executeBackground(() -> sendLogoutRequest(logoutUrl));
    }

    /**
     * Builds a Google Sign-In client with the same options as signInGoogle and signs it out.
     */
    private void resetGoogleAccount() {
        final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()     // emailを使用可能にする
                .requestProfile()   // アカウントIDを使用可能にする
                .requestIdToken(sessionManager.getWebAppClientId())
                .requestServerAuthCode(sessionManager.getWebAppClientId(),true)
                .requestScopes(new Scope("email"), new Scope("profile"))
                .build();
        googleClient = GoogleSignIn.getClient(activity, options);
        googleClient.signOut();
    }

    /**
     * Marks the open tab as the Google sign-out flow, so TabCloseWatcher counts its page loads.
     */
    private void signOutGoogleBrowser() {
        setCalledBy(CALLED_BY_GOOGLE_SIGN_OUT);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabHelper.getSession()).build();
        CustomTabHelper.openUrl(AppUtils.getActivity(),
                customTabsIntent, Uri.parse("https://accounts.google.com/logout"), new CustomTabFallback());
        LogUtils.debug("signOutGoogleForAws");
    }

    /**
     * When no browser login is needed (tokens are valid or were refreshed), the callback gets
     * onCancelled at once. When a login is started, results arrive later through fetchTokens and
     * storeUserIdentity.
     */
    private void loginInternal(CloudTaskListener callback) {
        createCustomTabHelper();
        if (!checkLoginState()) {
            if (callback != null)
                callback.onCancelled();
        }
    }

    /**
     * Reads the refresh token from slot 2 and runs refreshAwsTokens through startSyncThreadAndWait
     * against the Cognito token endpoint.
     */
    private void refreshTokensIfNeeded() {
        String refreshTokenStr = this.tokenStore.getToken(2);
        String url = "https://" + sessionManager.getCognitoDomain() + "." + sessionManager.getCognitoAuthDomain() + "/oauth2/token";
        LogUtils.debug("url = " + url + " refreshToken:****");
        ThreadHelper.startSyncThreadAndWait(() -> refreshAwsTokens(refreshTokenStr, url), "refreshToken");
    }

    /**
     * Package-level accessors through which the static nested callbacks read and change the shared
     * static state.
     */
    static int getCalledBy() {
        return calledBy;
    }

    static int getLoadCount() {
        return loadCount;
    }

    static void updateCalledBy(int user) {
        calledBy = user;
    }

    static void setCustomTabsConnected(boolean connect) {
        customTabsConnected = connect;
    }

    static void setLoadCount(int count) {
        loadCount = count;
    }

    private String getStoredValue() {

        return tokenStore.getToken(13);
    }

    /**
     * Standard base64 of the text's bytes in charset, turned back into a string with the same
     * charset.
     */
    private static String base64Encode(String test) {
            byte[] st = Base64.getEncoder().encode(test.getBytes(GoogleAuthManager.charset));
            return new String(st, GoogleAuthManager.charset);
    }

    /**
     * Resets the server settings and unbinds the tab helper. resetState then clears instance and
     * terminating, so getInstance must assign a new instance after calling this.
     */
    public void release() {
        if (sessionManager != null) {
            sessionManager.reset();
        }
        if (customTabHelper != null) customTabHelper.unbind(activity);
        resetState();
    }

    /**
     * Handles the redirect back from the hosted login. With no data, or with no or an empty code,
     * an analytics event is sent only if this instance started a login. A present code is
     * exchanged in the background with the stored verifier; a NullPointerException while reading
     * the verifier stops the exchange.
     */
    public void handleRedirect(Intent intent) {
        if (intent.getData() == null) {
            if (loginRequested) TaskExecutor.getInstance().execute(() -> reportLoginAborted());
            return;
        }
        String code = intent.getData().getQueryParameter("code");
        LogUtils.debug("code: " + code);
        if (code != null && !code.equals("")) {
            String url = "https://" + sessionManager.getCognitoDomain() + "." + sessionManager.getCognitoAuthDomain() + "/oauth2/token";
            LogUtils.debug("url = " + url);
            String verifier;
            try {
                verifier = PkceGenerator.getVerifier();
            } catch (NullPointerException ex) {
                LogUtils.error("verifier is null");
                return;
            }
            ThreadHelper.executeBackground(() -> fetchTokens(code, verifier, url));
        } else if (loginRequested) {
            TaskExecutor.getInstance().execute(() -> reportLoginNoCode());
        }
    }

    /**
     * Both callbacks reset calledBy to CALLED_BY_NONE. That is why openLoginTab and
     * waitForConnectionThenSignOut set calledBy only after the connection wait.
     */
    private static class CustomTabsConnectionCallback implements CustomTabHelper.ConnectionCallback {
        @Override
        public void onCustomTabsDisconnected() {
            LogUtils.debug("onCustomTabsDisconnected");
            GoogleAuthManager.setCustomTabsConnected(false);
            GoogleAuthManager.updateCalledBy(CALLED_BY_NONE);
        }

        @Override
        public void onCustomTabsConnected() {
            LogUtils.debug("onCustomTabsConnected");
            GoogleAuthManager.setCustomTabsConnected(true);
            GoogleAuthManager.updateCalledBy(CALLED_BY_NONE);
        }
    }

    /**
     * Tracks page loads of the Google sign-out tab; if no further navigation follows the first
     * load shortly, the sign-out is finished without waiting for the browser.
     */
    private static class TabCloseWatcher implements CustomTabHelper.LoadCallback {
        /**
         * Non-null while a watcher thread is running. Cleared by the thread when it ends, or by
         * onNavigationStarted when it cancels.
         */
        private Thread watcherThread;
        /**
         * Set by onNavigationStarted and read by the watcher thread, so it is volatile.
         */
        private volatile boolean cancelled;
        /**
         * Weak, so a pending watcher does not keep a released manager alive. The callbacks return
         * early once it is cleared.
         */
        private final WeakReference<GoogleAuthManager> managerRef;

        public TabCloseWatcher(GoogleAuthManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        /**
         * The mail and backup UI state are cleared even if the manager is gone. After that, the
         * session is cleared, the Cognito logout tab is opened (which ends load counting), the
         * sign-out listeners are told, and the load count returns to 0.
         */
        private void finishSignOut() {
            MailDeliveryController.clearSavedState();
            BackupUiHelper.resetSelectionA();
            GoogleAuthManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            manager.clearSession();
            manager.signOutAws();
            SignOutHandler.onSignedOut();
            GoogleAuthManager.setLoadCount(0);
        }

        /**
         * Checks about every 100 ms for up to 500 ms. For example, a first load at 0 ms with no
         * navigation afterwards ends with finishSignOut at about 500 ms. A navigation or a
         * released manager ends the wait without finishing.
         */
        private void watchAutoClose() {
            long startMillis = System.currentTimeMillis();
            while (System.currentTimeMillis() - startMillis < 500L && managerRef.get() != null && !cancelled) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    LogUtils.errorWithThrowable("auto_tabs_close", e);
                }
            }
            if (managerRef.get() != null && !cancelled) {
                LogUtils.debugWithTag("auto_tabs_close",
                        "Probably because the account is synchronizedand could not log out in chrome, it is forced to exit.");
                finishSignOut();
            }
            watcherThread = null;
        }

        /**
         * Only one watcher runs at a time. A second first-load while one is active is ignored.
         */
        private void startAutoCloseWatcher() {
            if (watcherThread != null) {
                return;
            }
            cancelled = false;
            (watcherThread = new Thread(this::watchAutoClose)).start();
        }

        /**
         * The tab's list goes to loginCallback together with the manual-close message.
         */
        @Override
        public void onTabClosed(List<Integer> list) {
            GoogleAuthManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            if (manager.loginCallback != null) {
                manager.loginCallback.onProgressUpdate("tab is closed by manual", list);
            }
        }

        /**
         * Counts only during Google sign-out. Trace: load 1 sets the count to 1 and starts the
         * watcher; a navigation then cancels it; load 2 sets the count to 2 and finishes sign-out
         * at once, which resets the count to 0.
         */
        @Override
        public void onLoadFinished() {
            if (managerRef.get() == null) {
                return;
            }
            LogUtils.debug("onLoadFinished SCalledBy = " + GoogleAuthManager.getCalledBy());
            if (GoogleAuthManager.getCalledBy() == CALLED_BY_GOOGLE_SIGN_OUT) {
                GoogleAuthManager.setLoadCount(GoogleAuthManager.getLoadCount() + 1);
                LogUtils.debug("onLoadFinished cnt = " + GoogleAuthManager.getLoadCount());
                if (GoogleAuthManager.getLoadCount() == 1) {
                    startAutoCloseWatcher();
                } else if (GoogleAuthManager.getLoadCount() >= 2) {
                    finishSignOut();
                }
            }
        }

        /**
         * A navigation while the count is 1, or above 2, stops a running watcher. The watcher
         * thread sees cancelled and exits, and clearing watcherThread lets a later first load
         * start a new one.
         */
        @Override
        public void onNavigationStarted() {
            if (GoogleAuthManager.getCalledBy() == CALLED_BY_GOOGLE_SIGN_OUT
                    && (GoogleAuthManager.getLoadCount() == 1 || GoogleAuthManager.getLoadCount() > 2)
                    && watcherThread != null) {
                cancelled = true;
                watcherThread = null;
            }
        }
    }
}
