/*
 * Runs plan purchases through the Play Billing client and reports each result to the server's
 * billing endpoints and to a PurchaseCallback. A purchase starts with a check for an unfinished
 * saved order. It then writes a "<type>[.force].plan" marker file and records type, size and force
 * in fields. After that it queries product details and launches the billing flow.
 * onPurchasesUpdated stores the purchase in preferences and sends "api/v1/billing/updates", and
 * handleUpdatesResult consumes data charges and then sends again with consume true, clearing saved
 * state once done. The plan files and saved order outlive the process, so checkBillingContinue and
 * requireToSendTheOrder can resume an interrupted sequence. mClient is published only by
 * BillingClientListener, and work that needs it waits in mReconnectCallback.
 */
package jp.co.draratro.mc.musicpro.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.ui.account.AccountInfoFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;
import jp.co.draratro.mc.musicpro.util.CryptUtil;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.StrictModeHelper;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {
    /**
     * onError receives both these codes and raw BillingResponseCode values from
     * onPurchasesUpdated; the 0x1234 high bits keep them apart from the small response codes.
     */
    public static final int ERROR_NO_USER = 0x12340001;
    private static final int ERROR_SIZE_INVALID = 0x12340002;
    private static final int ERROR_ID_MISMATCH = 0x12340003;
    private static final int ERROR_INTERNAL = 0x12340004;
    public static final int ERROR_NO_PRODUCT = 0x12340005;
    public static final int ERROR_CLIENT_NULL = 0x12340010;
    public static final int ERROR_SERVER = 0x12340020;

    /**
     * Window used by onPurchasesUpdated: a second single-purchase update arriving within 1000 ms
     * of the previous one is logged and not acknowledged again.
     */
    private static final long TIMEOUT_MS = 1000;

    /**
     * Marker files are named like "1.plan" or "2.force.plan"; savePlanFile writes them,
     * getPlanType reads the leading digit, and ".force" anywhere in a found path turns mForce on.
     */
    private static final String PLAN_SUFFIX = "plan";
    private static final String FORCE_MARKER = ".force";

    /**
     * Name of both the encrypted preferences file and the plain fallback that getPreferences opens
     * when encryption setup throws.
     */
    private static final String PREFS_NAME = "purchase_preference";
    private static final String PREF_PURCHASE_TOKEN = "purchase_token";
    private static final String PREF_ORDER_ID = "purchase_order_id";
    private static final String PREF_SIGNATURE = "purchase_signature";
    private static final String PREF_SKU_ID = "purchase_sku_id";
    /**
     * Acknowledgement and consumption states copied from the server reply's "get" object;
     * requireToSendTheOrder resends only when consumption is 0, and uses ack 1 as the consume
     * flag.
     */
    private static final String PREF_ACKNOWLEDGEMENT = "purchase_acknowledgement";
    private static final String PREF_CONSUMPTION = "purchase_consumption";

    private static final String PREF_RECEIPT = "purchase_receipt";

    /**
     * Prefixes stripped from toString() by getPurchaseJson and getHistoryJson when the original
     * JSON is empty.
     */
    private static final String LOG_PURCHASE_JSON = "Purchase. Json: ";
    private static final String LOG_HISTORY_JSON = "PurchaseHistoryRecord. Json: ";

    /**
     * Server error texts checked in handleUpdatesResult: the first is not counted as an error, the
     * second sends the reply into the post-consume branch.
     */
    private static final String MSG_ALREADY_REGISTERED = "can not start basic plan, already registered";
    private static final String MSG_ALREADY_CONSUMED = "can not charge, already consumption";

    /**
     * Used by getBasePath only while no Activity is attached.
     */
    @SuppressLint("SdCardPath")
    private static final String DEFAULT_FILES_DIR = "/data/user/0/jp.co.draratro.mc.musicpro/files/";

    /**
     * Token of the latest data-charge purchase, kept so retryConsumeToken can find and consume it
     * from purchase history; cleared when a consume of that same token reports ITEM_NOT_OWNED.
     */
    private static final String PREF_RECOVERY_TOKEN = "recovery_token";

    /**
     * Plan types are also the leading digit of the plan file name and pick the product id in
     * getSkuId.
     */
    public static final int TYPE_FREE_TRIAL = 0;
    // basic plan
    public static final int TYPE_BASIC = 1;

    public static final int TYPE_DATA_CHARGE = 2;

    private static final String NOT_APPLICABLE = "n/a";

    /**
     * The only message type handlePaymentMessage accepts; any other what value makes it throw
     * IllegalStateException.
     */
    public static final int MSG_PAYMENT_INFO = 3;

    /**
     * waitForGoogleAccount polls billingReady at most 20 times with 100 ms sleeps, about two
     * seconds in all.
     */
    private static final int MAX_RETRY_COUNT = 20;

    private static final int RETRY_INTERVAL_MS = 100;

    private PriceInfoCallback mPaymentCallback;

    /**
     * Also the files directory for plan markers; null after clearActivity, in which case the app
     * context or DEFAULT_FILES_DIR is used.
     */
    Activity mActivity = null;

    private AccountManager mUserSession = null;

    /**
     * Set only by BillingClientListener after a successful setup and reset to null on disconnect
     * or release; many methods return early while it is null.
     */
    BillingClient mClient = null;

    /**
     * Current purchase context, set together in applyPurchaseState and read later by the purchase
     * listener and sendPurchaseUpdates; cancel and cleanup reset mSize to 0 and mForce to false.
     */
    private int mSkuType = TYPE_BASIC;

    private long mSize = 0;

    private boolean mForce = false;

    /**
     * billingReady turns true after any setup result, googleRegistrationIsNeeded only after
     * BILLING_UNAVAILABLE; initBillingClient resets both before each connection.
     */
    private boolean billingReady = false;

    private boolean googleRegistrationIsNeeded = false;

    /**
     * Time of the last single-purchase update, compared against TIMEOUT_MS.
     */
    private long mLongTime = 0;

    private PurchasesUpdatedListener mBillingListener;

    private Handler.Callback mHandlerCallback;

    /**
     * Bound to the main looper, so handlePaymentMessage and the BillingInfoListener it calls run
     * on the UI thread whichever thread the server reply arrives on.
     */
    private Handler mHandler;

    public static final int SKU_TYPE_NONE = 0x00;

    public static final int ACK_STATE_NONE = 0x00;

    public static final int CONSUME_STATE_NONE = 0x00;

    /**
     * Last parsed reply of the info endpoint; savePlanFile drops it and startChargePurchase hands
     * it to clearBasicStatusIfNeeded.
     */
    private PaymentStatus mPaymentStatusCache = null;

    /**
     * Work to run when billing setup finishes; applyPurchaseState clears it so a later setup
     * callback does not launch the same purchase again.
     */
    private ReconnectCallback mReconnectCallback;

    PurchaseCallback mPurchaseCallback;

    /**
     * The purchase listener is bound before initBillingClient because the builder reads
     * mBillingListener; connecting is asynchronous, so mClient stays null until setup reports OK.
     */
    public PurchaseManager(Activity activity, @NonNull PurchaseCallback callback) {
        mBillingListener = this::onPurchasesUpdated;
        mHandlerCallback = PurchaseManager::handlePaymentMessage;
        this.mActivity = activity;
        this.mPurchaseCallback = callback;
        mUserSession = AccountManager.getInstance(mActivity);
        initBillingClient(activity);
        mHandler = new Handler(Looper.getMainLooper(), mHandlerCallback);
    }

    private void launchInAppPurchase(final int type) {
        launchInAppPurchaseFlow(type, true);
    }

    /**
     * Saves every field that requireToSendTheOrder needs to resend this order later; the product
     * id is parsed from the purchase's original JSON.
     */
    private void savePurchaseToPrefs(Purchase purchase) {
        String token = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();
        String sig = purchase.getSignature();
        String skuId = getProductId(purchase.getOriginalJson());
        String receipt = getPurchaseJson(purchase);

        // Opening and writing preferences can touch disk on the calling thread, so StrictMode is
        // relaxed for the access and restored right after.
        StrictModeHelper.permitAllTemporarily();

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_PURCHASE_TOKEN, token);
        editor.putString(PREF_ORDER_ID, orderId);
        editor.putString(PREF_SIGNATURE, sig);
        editor.putString(PREF_SKU_ID, skuId);
        editor.putString(PREF_RECEIPT, receipt);

        editor.apply();

        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Queries details for the one-time product of type; the listener from buildPriceInfoCallback
     * either launches the flow (purchase true) or reports price info.
     */
    private void launchInAppPurchaseFlow(final int type, final boolean purchase) {
        ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(getSkuId(type))
                .setProductType("inapp").build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        mClient.queryProductDetailsAsync(params, buildPriceInfoCallback(purchase));
    }

    /**
     * Hands obj to the main-looper handler; handlePaymentMessage is the receiver.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    private void launchSubscriptionPurchase(final int type) {
        launchSubscriptionPurchaseFlow(type, true);
    }

    /**
     * Same query as the one-time variant but with product type "subs"; returns silently while no
     * client is connected.
     */
    private void launchSubscriptionPurchaseFlow(final int type, final boolean purchase) {
        if (mClient == null) {
            return;
        }

        ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(getSkuId(type))
                .setProductType("subs").build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        mClient.queryProductDetailsAsync(params, buildPriceInfoCallback(purchase));
    }

    /**
     * Called with the server's states after a first-round update; requireToSendTheOrder reads them
     * to decide how to resume.
     */
    private void saveAcknowledgementState(final int ackVal, final int conVal) {
        StrictModeHelper.permitAllTemporarily();

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(PREF_ACKNOWLEDGEMENT, ackVal);
        editor.putInt(PREF_CONSUMPTION, conVal);

        editor.apply();

        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Maps a plan type to its product id; TYPE_BASIC and any unknown type keep the basic plan id,
     * e.g. 2 gives the data charge id and 7 the basic one.
     */
    private String getSkuId(final int type) {
        String skuId = "musicpro_basic_plan_1000mb_one_month_580_yen";

        switch (type) {
            case TYPE_FREE_TRIAL:
                skuId = "musicpro_epsilon_initial_free_trial";
                break;
            case TYPE_BASIC:
                break;
            case TYPE_DATA_CHARGE:
                skuId = "musicpro_data_charge_200mb_one_month_100_yen";
                break;
            default:
                break;
        }
        return skuId;
    }

    /**
     * Symbol for the phase's ISO 4217 code in the default locale, taken from java.util.Currency.
     */
    private String getCurrencySymbol(ProductDetails.PricingPhase offer) {
        return Currency.getInstance(offer.getPriceCurrencyCode()).getSymbol();
    }

    /**
     * Builds a new client and starts connecting; the client goes to BillingClientListener, which
     * stores it in mClient only on OK, so mClient keeps its previous value meanwhile.
     */
    private void initBillingClient(Context context) {
        BillingClient client = BillingClient
                .newBuilder(context.getApplicationContext())
                .setListener(mBillingListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();

        // Reset before connecting so waitForGoogleAccount waits for this connection's result
        // rather than an earlier one.
        billingReady = false;
        googleRegistrationIsNeeded = false;

        client.startConnection(new BillingClientListener(this, client));
    }

    /**
     * Reply of the beta charge endpoint: a "result" equal to the quoted text "\"success\"" is
     * success, any other value ERROR_SERVER, and a missing key ERROR_INTERNAL.
     */
    private void handleChargeResponse(JSONObject obj) {
        if (mPurchaseCallback != null) {
            try {
                String result = obj.getString("result");
                if ("\"success\"".equals(result)) {
                    mPurchaseCallback.onSuccess();
                } else {
                    mPurchaseCallback.onError(ERROR_SERVER);
                }
            } catch (JSONException e) {
                mPurchaseCallback.onError(ERROR_INTERNAL);
            }
        }
    }

    /**
     * Parses the info reply into the cache; only a signature-verified reply is applied to
     * BillingStatusManager, while the listener gets the status whenever it parsed, or null so it
     * shows the account dialog.
     */
    private void handleBillingInfo(final BillingInfoListener callback, JSONObject json) {
        LogUtils.debugWithTag("PATH_BILLING_INFO", LogUtils.jsonToString(json));
        mPaymentStatusCache = new PaymentStatus(json);
        boolean verified = CryptUtil.verifySignature(json, MusicProApp.getAppContext());
        if (verified) {
            BillingStatusManager.applyBillingInfo(mPaymentStatusCache);
        }
        if (mPaymentStatusCache.loaded) {
            sendMessage(MSG_PAYMENT_INFO, new Pair2<>(callback, mPaymentStatusCache));
        } else {
            LogUtils.error("PaymentStatus parse error.");
            sendMessage(MSG_PAYMENT_INFO, new Pair2<>(callback, null));
        }
    }

    /**
     * Sets mForce if the path contains ".force"; it never sets it back to false.
     */
    private void checkForcePlanFile(final String filePathName) {
        LogUtils.debug("checkPlan: " + filePathName);
        if (filePathName.indexOf(FORCE_MARKER) >= 0) {
            mForce = true;
            LogUtils.debug("checkPlan: force on");
        }
    }

    /**
     * A failed delete is only logged; the file stays and will be found again by getPlanType.
     */
    private static void deletePlanFile(final String filePathName) {
        LogUtils.debug("clearPlan: " + filePathName);
        File file = new File(filePathName);
        LogUtils.debug("clearPlan: " + file.getAbsolutePath());
        boolean ret = file.delete();
        if (!ret) {
            LogUtils.error("delete plan failed:" + file.getAbsolutePath());
        }
    }

    /**
     * Only statusCode 200 counts as success; a reply without statusCode reports the exception text
     * to the callback.
     */
    private static void handleDeleteHistoryResponse(final HistoryDeleteCallback callback, final JSONObject obj) {
        LogUtils.debug("delete history: " + obj);
        try {
            long code = obj.getLong("statusCode");
            if (callback != null) {
                if (code == 200) {
                    callback.onSuccess();
                } else {
                    callback.onError("server internal error");
                }
            }
        } catch (JSONException e) {
            LogUtils.error("delete history: " + e);
            if (callback != null) {
                callback.onError(e.toString());
            }
        }
    }

    private void retryConsume() {
        retryConsumeToken();
    }

    /**
     * result is googleRegistrationIsNeeded from waitForGoogleAccount; false, meaning billing set
     * up, starts the token recovery on a new thread, true does nothing.
     */
    private void onBackgroundConsumeResult(boolean result) {
        LogUtils.debug("doConsumeInBackground result = " + result);

        if (!result) {
            Thread thread = new Thread(() -> retryConsume());
            thread.start();
        }
    }

    /**
     * Runs on a background executor: sleeps in 100 ms steps while the session manager is checking,
     * then needs a signed-in user before asking checkGoogleAccount whether billing is usable.
     */
    private void consumeInBackground() {
        LogUtils.debug("start doConsumeInBackground");

        GoogleAuthManager.getInstance(mActivity);

        while (GoogleAuthManager.getSessionManager().isChecking()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                LogUtils.error("Thread.sleep: " + ex);
            }
        }

        String userId = mUserSession.getUserId();
        LogUtils.debug("doConsumeInBackground userId = " + userId);
        if (userId == null) {
            return;
        }

        checkGoogleAccount(isRegistered -> onBackgroundConsumeResult(isRegistered));
    }

    private static boolean isNotDirectory(final Path path) {
        return !Files.isDirectory(path);
    }

    /**
     * Lower-casing with the default locale makes the suffix test case-insensitive, and every path
     * later returned by findFilesWithSuffix is lower-case.
     */
    private static String pathToLowerString(Path path) {
        return path.toString().toLowerCase(Locale.getDefault());
    }

    private static boolean endsWithSuffix(final String suffix, final String target) {
        return target.endsWith(suffix);
    }

    /**
     * Reads the plan type from the first character after basePath and its separator, e.g.
     * ".../files/2.force.plan" gives 2 and sets mForce; a non-digit there makes Integer.parseInt
     * throw.
     */
    private void parsePlanFile(final String basePath, final int[] type, final String filePathName) {
        LogUtils.debug("getPlan: " + filePathName);
        if (filePathName.indexOf(FORCE_MARKER) >= 0) {
            mForce = true;
            LogUtils.debug("checkPlan: force on");
        }
        // plan files are named "<type>[.force].plan"
        String subStr = filePathName.substring(basePath.length() + 1);
        LogUtils.debug("getPlan: " + subStr);
        String prefix = subStr.substring(0, 1);
        // With several plan files each call overwrites type[0], so the last one in walk order
        // wins.
        type[0] = Integer.parseInt(prefix);
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (mPurchaseCallback == null) {
            LogUtils.debug("No use to purchase in this case");
            return;
        }

        // A cancel resets size and force and removes the plan files, so checkBillingContinue finds
        // nothing to resume.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            LogUtils.debug("onPurchasesUpdated canceled");
            mPurchaseCallback.onCanceled();
            mSize = 0;
            mForce = false;
            clearPlanFiles();
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only a list of exactly one purchase is handled; other sizes change no state.
            if (purchases.size() == 1) {
                long time = System.currentTimeMillis();
                // Duplicate guard, e.g. updates at 5000 and 5600 ms differ by 600, below 1000, so
                // the second is skipped; mLongTime is updated in both cases.
                if (time - mLongTime < TIMEOUT_MS) {
                    LogUtils.error("To prevent to call notifyAcknowledge twice");
                } else {
                    for (Purchase purchase : purchases) {
                        savePurchaseToPrefs(purchase);
                        // For a data charge the token is also kept as recovery token, so
                        // retryConsumeToken can consume it later from history if this sequence
                        // breaks off.
                        if (mSkuType == TYPE_DATA_CHARGE) {
                            String token = purchase.getPurchaseToken();
                            saveRecoveryToken(token);
                        }
                        notifyAcknowledge(purchase);
                    }
                }
                mLongTime = time;
            }
        } else {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                LogUtils.debug("onPurchasesUpdated error");
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                LogUtils.debug("onPurchasesUpdated item already owned");
                LogUtils.debug("onPurchasesUpdated purchases = " + purchases);
                LogUtils.debug("onPurchasesUpdated sku type = " + mSkuType);
                if (purchases != null) {
                    LogUtils.debug("purchases size = " + purchases.size());
                    if (purchases.size() == 1) {
                        for (Purchase purchase : purchases) {
                            if (mSkuType == TYPE_BASIC) {
                                notifyAcknowledge(purchase);
                            } else if (mSkuType == TYPE_DATA_CHARGE) {
                                consumePurchase(purchase);
                            }
                        }
                    }
                } else {
                    if (mSkuType == TYPE_BASIC) {
                        querySubsHistory();
                    } else if (mSkuType == TYPE_DATA_CHARGE) {
                        queryInAppPurchases();
                    }
                }
            }
            // Every result reaching this branch is passed to onError with its response code,
            // followed by the same cleanup as a cancel.
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(result.getResponseCode());
            }
            mSize = 0;
            mForce = false;
            clearPlanFiles();
        }
    }

    /**
     * Unpacks the listener and status pair; a null status marks an unparsed info reply and shows
     * the account dialog instead of onBillingInfo. Returns false on every path.
     */
    private static boolean handlePaymentMessage(Message msg) {
        boolean ret = false;
        if (msg.what == MSG_PAYMENT_INFO) {
            Pair2<BillingInfoListener> pair = (Pair2<BillingInfoListener>) msg.obj;
            if (pair != null && pair.first != null) {
                BillingInfoListener callback = pair.first;
                if (pair.second == null) {
                    callback.showAccountDialog();
                    return ret;
                }
                PaymentStatus info = (PaymentStatus) pair.second;
                callback.onBillingInfo(info);
                return ret;
            }
        } else {
            throw new IllegalStateException("not support message type!");
        }
        return ret;
    }

    /**
     * Reply to the trial update: success needs a "sub" field, checked by isResponseValid, after
     * which the plan files are removed.
     */
    private void handleUpdatesResponse(JSONObject obj) {
        boolean subscribed = isResponseValid(obj);
        if (!subscribed) {
            return;
        }
        if (mPurchaseCallback != null) {
            mPurchaseCallback.onSuccess();
        }
        clearPlanFiles();
    }

    /**
     * Besides the count, it sets mForce through checkForcePlanFile; a failed directory walk counts
     * as no files.
     */
    private boolean hasPlanFiles() {
        boolean result = false;

        StrictModeHelper.permitAllTemporarily();
        try {
            List<String> files = findFilesWithSuffix(getBasePathAsPath(), PLAN_SUFFIX);
            LogUtils.debug("file = " + files);

            int cnt = files.size();
            LogUtils.debug("checkPlan cnt = " + cnt);

            files.forEach(file -> checkForcePlanFile(file));
            if (cnt > 0) {
                result = true;
            }
        } catch (IOException e) {
            LogUtils.error("findFiles error: " + e);
        } finally {
            StrictModeHelper.restorePoliciesOnMainThread();
        }
        return result;
    }

    /**
     * Handles the updates reply for both rounds of a purchase; consume tells which round sent it,
     * history marks a replay from purchase history, and purchase is null when replaying from saved
     * preferences or history.
     */
    private void handleUpdatesResult(final boolean consume, final boolean history, final String skuId, final Purchase purchase, final String userId, final String token, final String orderId, final String signature, final String receipt, final JSONObject ret) {
        boolean subscribed = isResponseValid(ret);
        if (!subscribed) {
            return;
        }
        // Starts as the request's consume flag: true means this reply answers the second,
        // post-consume update of a data charge.
        boolean retry = consume;
        boolean hasError = false;

        // an already consumed charge ends the sequence, an already registered basic plan is no error
        try {
            // A reply without an "error" field leaves hasError false and is only logged.
            String error = ret.getString("error");
            if (MSG_ALREADY_CONSUMED.equals(error)) {
                retry = true;
            } else if (!MSG_ALREADY_REGISTERED.equals(error)) {
                hasError = true;
            }
        } catch (JSONException e) {
            LogUtils.error("error is not included in ret value");
        }

        // States stay 0 when "get" or its fields are missing; replays from history do not store
        // them.
        int ackState = 0;
        int conState = 0;
        try {
            JSONObject info = ret.getJSONObject("get");
            ackState = info.getInt("acknowledgementState");
            conState = info.getInt("consumptionState");
        } catch (JSONException e) {
            LogUtils.errorWithTag("notifyStatusUpdatesInternal", "JSONException e: " + e);
        }
        if (!history) {
            saveAcknowledgementState(ackState, conState);
        }

        LogUtils.debug("BILLING_UPDATES hasError = " + hasError);
        // First round. Products other than the charge report success or ERROR_INTERNAL now, while
        // an error-free charge is consumed next: through the live Purchase, or by token when
        // resent from preferences.
        if (retry == false) {
            if (mPurchaseCallback != null
                    && !"musicpro_data_charge_200mb_one_month_100_yen".equals(skuId)
                    && hasError == false) {
                mPurchaseCallback.onSuccess();
            } else if (mPurchaseCallback != null
                    && !"musicpro_data_charge_200mb_one_month_100_yen".equals(skuId)) {
                mPurchaseCallback.onError(ERROR_INTERNAL);
            }

            if ("musicpro_data_charge_200mb_one_month_100_yen".equals(skuId)
                    && hasError == false) {
                if (purchase != null) {
                    consumePurchase(purchase);
                } else {
                    consumeAndStartPurchase(userId, skuId, token, orderId, signature, receipt);
                }
            } else {
                // A failed charge, or any finished non-charge purchase, ends here; only an
                // error-free live update clears the saved order and plan files, so a failed one
                // can be resent later.
                if (mPurchaseCallback != null
                        && "musicpro_data_charge_200mb_one_month_100_yen".equals(skuId)) {
                    mPurchaseCallback.onError(ERROR_INTERNAL);
                }
                mSize = 0;
                mForce = false;
                if (!history && hasError == false) {
                    clearPurchasePrefs();
                    clearPlanFiles();
                }
            }
        } else {
            // Post-consume round, e.g. a charge: first reply without error, then consumePurchase
            // gives OK, then the resend with consume true lands here and calls onSuccess; only the
            // charge reports in this branch.
            if (mPurchaseCallback != null
                    && "musicpro_data_charge_200mb_one_month_100_yen".equals(skuId)
                    && hasError == false) {
                mPurchaseCallback.onSuccess();
            } else if (mPurchaseCallback != null
                    && "musicpro_data_charge_200mb_one_month_100_yen".equals(skuId)) {
                mPurchaseCallback.onError(ERROR_INTERNAL);
            }

            mSize = 0;
            mForce = false;
            if (!history && hasError == false) {
                clearPurchasePrefs();
                clearPlanFiles();
            }
        }
    }

    /**
     * Valid only if a "sub" string is present; a null reply returns false quietly, a missing "sub"
     * also reports ERROR_INTERNAL.
     */
    private boolean isResponseValid(JSONObject ret) {
        if (ret == null) {
            LogUtils.error("obj is null");
            return false;
        }

        try {
            String info = ret.getString("sub");
            LogUtils.debug("obj contains sub. " + info);

        } catch (JSONException e) {
            LogUtils.error("sub is not included in ret value. response error.");

            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_INTERNAL);
            }
            return false;
        }
        return true;
    }

    /**
     * Blocks the calling background thread until setup has reported or the polls run out; an
     * interrupted sleep is not counted toward the limit.
     */
    private void waitForGoogleAccount(final GoogleAccountCallback callback) {
        int count = 0;
        while (billingReady == false && count < MAX_RETRY_COUNT) {
            try {
                Thread.sleep(RETRY_INTERVAL_MS);
                count++;
            } catch (InterruptedException e) {
                LogUtils.error("requiredGoogleAccount wait error" + e);
            }
        }

        if (count >= MAX_RETRY_COUNT) {
            callback.onResult(true);
        }

        callback.onResult(googleRegistrationIsNeeded);
    }

    /**
     * Used before a data charge while the plan file says basic: removes the plan files if the
     * saved basic order is complete and acknowledged (ack 1), or if the given status shows the
     * basic plan active.
     */
    private void clearBasicStatusIfNeeded(PaymentStatus info) {
        LogUtils.debug("clearBasicStatusIfNeeded");

        if (getPlanType() != TYPE_BASIC) {
            return;
        }

        StrictModeHelper.permitAllTemporarily();

        SharedPreferences preferences = getPreferences();

        String skuId = preferences.getString(PREF_SKU_ID, null);
        String token = preferences.getString(PREF_PURCHASE_TOKEN, null);
        String orderId = preferences.getString(PREF_ORDER_ID, null);
        String sig = preferences.getString(PREF_SIGNATURE, null);
        int ack = preferences.getInt(PREF_ACKNOWLEDGEMENT, ACK_STATE_NONE);

        StrictModeHelper.restorePoliciesOnMainThread();

        if (skuId != null && token != null && orderId != null && sig != null
                && ack == 1) {
            LogUtils.debug("basic plan is already acknowledged");
            clearPlanFiles();
            return;
        }

        if (info != null && info.basic) {
            LogUtils.debug("basic plan of last status is already in use");
            clearPlanFiles();
        }
    }

    private String getRecoveryTokenPref() {
        StrictModeHelper.permitAllTemporarily();
        String ret = getPreferences().getString(PREF_RECOVERY_TOKEN, null);
        StrictModeHelper.restorePoliciesOnMainThread();

        return ret;
    }

    /**
     * A failed directory walk logs and deletes nothing; a file that cannot be deleted is logged
     * and the rest are still tried.
     */
    void clearPlanFiles() {
        StrictModeHelper.permitAllTemporarily();
        List<String> files;
        try {
            files = findFilesWithSuffix(getBasePathAsPath(), PLAN_SUFFIX);
        } catch (IOException e) {
            LogUtils.error("findFiles error: " + e);
            return;
        } finally {
            StrictModeHelper.restorePoliciesOnMainThread();
        }

        files.forEach(file -> deletePlanFile(file));
    }

    /**
     * First-round update for a live purchase (consume false).
     */
    private void notifyAcknowledge(final Purchase purchase) {
        LogUtils.debug("notifyAcknowledge purchase: " + purchase);
        notifyPurchaseUpdates(purchase, false);
    }

    private void clearRecoveryTokenPref() {
        StrictModeHelper.permitAllTemporarily();
        getPreferences().edit().remove(PREF_RECOVERY_TOKEN).apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Second-round update, sent after a successful consume (consume true).
     */
    private void notifyPurchaseUpdatesAndSave(Purchase purchase) {
        notifyPurchaseUpdates(purchase, true);
    }

    /**
     * Removes the saved order and its states but keeps the receipt and the recovery token;
     * requireToSendTheOrder no longer resends once the token is gone.
     */
    private void clearPurchasePrefs() {
        StrictModeHelper.permitAllTemporarily();

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(PREF_PURCHASE_TOKEN).apply();
        editor.remove(PREF_ORDER_ID).apply();
        editor.remove(PREF_SIGNATURE).apply();
        editor.remove(PREF_SKU_ID).apply();
        editor.remove(PREF_ACKNOWLEDGEMENT).apply();
        editor.remove(PREF_CONSUMPTION).apply();

        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Resends a stored charge with consume true and no Purchase object, which handleUpdatesResult
     * treats as the post-consume round.
     */
    private void startDataChargePurchase(final String userId, final String skuId, final String token, final String orderId, final String sig, final String receipt) {
        startPurchaseUpdates(userId, skuId, token, orderId, sig, null, true, receipt);
    }

    /**
     * Consumes the purchase so the one-time product can be bought again; only an OK result sends
     * the consume true update, other results are just logged.
     */
    private void consumePurchase(Purchase purchase) {
        if (mClient == null) {
            return;
        }
        String token = purchase.getPurchaseToken();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        ConsumeResponseListener consum = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                LogUtils.debug("onConsumeResponse msg: " + billingResult.getDebugMessage());
                LogUtils.debug("onConsumeResponse code = " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtils.debug("consume orderId: " + purchase.getOrderId() + " success");
                    notifyPurchaseUpdatesAndSave(purchase);
                }
            }
        };
        mClient.consumeAsync(consumeParams, consum);
    }

    /**
     * Sends the free-trial update with placeholder purchase fields; it needs a signed-in user and
     * a size above 0, each failure removing the plan files.
     */
    private void notifyStatusUpdates(long size) {
        if (mPurchaseCallback != null) {
            mPurchaseCallback.onStart();
        }

        String userId = mUserSession.getUserId();
        if (userId == null) {
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_NO_USER);
            }
            clearPlanFiles();
            LogUtils.errorWithTag("Payment", " notifyStatusUpdates userId is null");
            return;
        }

        if (size <= 0) {
            LogUtils.error("size(" + size + ") is strange, so can not notify the updates to server");
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_SIZE_INVALID);
            }
            clearPlanFiles();
            return;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("sub", userId);
            param.put("androidId", DeviceIdUtils.getAndroidId());
            param.put("type", "trial");
            param.put("mode", "official");
            param.put("id", NOT_APPLICABLE);
            param.put("token", NOT_APPLICABLE);
            param.put("orderId", NOT_APPLICABLE);
            param.put("signature", NOT_APPLICABLE);
            param.put("consume", false);
            param.put("size", size);
            param.put("force", false);
        } catch (JSONException e) {
            LogUtils.error("notify updates body: " + e);
        }

        // onEnd is called as soon as this call returns; success or failure is reported from
        // handleUpdatesResponse.
        AwsApiClient.requestApiWithLoading("api/v1/billing/updates", param, ret -> handleUpdatesResponse(ret));

        if (mPurchaseCallback != null) {
            mPurchaseCallback.onEnd();
        } else {
            LogUtils.error("PurchaseCallback is null");
        }
    }

    /**
     * Consumes by token when no Purchase object exists, as when resending from preferences; OK and
     * ITEM_NOT_OWNED both go on to the consume true update, e.g. a token already consumed in an
     * earlier run.
     */
    private void consumeAndStartPurchase(final String userId, final String skuId, final String token, final String orderId, final String sig, final String receipt) {
        if (mClient == null) {
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        ConsumeResponseListener consum = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                LogUtils.debug("onConsumeResponse cont msg: " + billingResult.getDebugMessage());
                LogUtils.debug("onConsumeResponse cont code = " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtils.debug("consume token = " + token + " ok");
                    startDataChargePurchase(userId, skuId, token, orderId, sig, receipt);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    LogUtils.debug("but it seems it can be treated as successfull");
                    startDataChargePurchase(userId, skuId, token, orderId, sig, receipt);
                }
            }
        };
        mClient.consumeAsync(consumeParams, consum);
    }

    /**
     * Checks the purchase against the current sequence before sending; each failed check reports
     * an error and removes the plan files.
     */
    private void notifyPurchaseUpdates(Purchase purchase, boolean consume) {
        if (purchase == null) {
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_INTERNAL);
            }
            clearPlanFiles();
            LogUtils.debugWithTag("Payment", " notifyStatusUpdates purchase is null");
            return;
        }

        String userId = mUserSession.getUserId();
        if (userId == null) {
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_NO_USER);
            }
            clearPlanFiles();
            LogUtils.debugWithTag("Payment", " notifyStatusUpdates userId is null");
            return;
        }

        String skuId = getProductId(purchase.getOriginalJson());

        // The product must match the current mSkuType, e.g. a data charge arriving while mSkuType
        // is TYPE_BASIC gives ERROR_ID_MISMATCH.
        if (!skuId.equals(getSkuId(mSkuType))) {
            LogUtils.error("id is strange, so can not notify the updates to server");
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_ID_MISMATCH);
            }
            clearPlanFiles();
            return;
        }

        // mSize is 0 when no sequence is active (cancel and cleanup reset it), so the update is
        // refused.
        if (mSize == 0) {
            LogUtils.error("size(" + mSize + ") is strange, so can not notify the updates to server");
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_SIZE_INVALID);
            }
            clearPlanFiles();
            return;
        }

        String token = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();
        String sig = purchase.getSignature();

        startPurchaseUpdates(userId, skuId, token, orderId, sig, purchase, consume, getPurchaseJson(purchase));
    }

    /**
     * Recovery path for data charges: consumes a purchase from history and, on OK, sends it as a
     * history post-consume update without order id.
     */
    private void consumeHistoryRecord(PurchaseHistoryRecord record) {
        if (mClient == null) {
            return;
        }

        String purchaseToken = record.getPurchaseToken();

        String savedToken = getRecoveryTokenPref();
        // A different saved token is only logged; the consume still goes ahead for this record.
        if (savedToken != null && !savedToken.equals(purchaseToken)) {
            LogUtils.error("recovery token is mispatch");
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener consum = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                LogUtils.debug("onConsumeResponse msg: " + billingResult.getDebugMessage());
                LogUtils.debug("onConsumeResponse code = " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtils.debug("consume purchaseToken: " + purchaseToken + " success");

                    String userId = mUserSession.getUserId();
                    if (userId == null) {
                        LogUtils.error("userId is null");
                        return;
                    }
                    // Only the first product of the record is used.
                    String skuId = record.getProducts().get(0);
                    LogUtils.debug("skuId = " + skuId);
                    String token = record.getPurchaseToken();
                    LogUtils.debug("token = " + token);
                    String sig = record.getSignature();
                    LogUtils.debug("signature = " + sig);
                    String receipt = getHistoryJson(record);
                    LogUtils.debug("receipt = " + receipt);

                    sendPurchaseUpdates(userId, skuId, token, null, sig, null, true, receipt, true);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    String savedToken = getRecoveryTokenPref();

                    LogUtils.debug("onConsume ITEM NOT OWNED");
                    LogUtils.debug("onConsume saved token = " + savedToken);
                    LogUtils.debug("onConsume consumed token = " + purchaseToken);

                    if (savedToken != null && savedToken.equals(purchaseToken)) {
                        clearRecoveryTokenPref();
                    } else {
                        LogUtils.error("onConsume token is different");
                    }
                }
            }
        };
        mClient.consumeAsync(consumeParams, consum);
    }

    /**
     * Sends a purchase found in history as a first-round update; a null record, no user, or a
     * record with other than exactly one product reports an error and removes the plan files.
     */
    private void notifyHistoryStatusUpdates(PurchaseHistoryRecord history) {
        if (history == null) {
            LogUtils.error("history is null");
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_INTERNAL);
            }
            clearPlanFiles();
            LogUtils.debugWithTag("Payment", " notfifyStatusUpdates history userId is null");
            return;
        }

        String userId = mUserSession.getUserId();
        if (userId == null) {
            LogUtils.error("userId is null");
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_NO_USER);
            }
            clearPlanFiles();
            LogUtils.debugWithTag("Payment", " notfifyStatusUpdates userId is null");
            return;
        }

        if (history.getProducts().size() > 1 || history.getProducts().size() <= 0) {
            LogUtils.error("sku id is strange");
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_INTERNAL);
            }
            clearPlanFiles();
            return;
        }

        String skuId = history.getProducts().get(0);
        LogUtils.debug("skuId = " + skuId);
        String token = history.getPurchaseToken();
        LogUtils.debug("token = " + token);
        String sig = history.getSignature();
        LogUtils.debug("signature = " + sig);
        String receipt = getHistoryJson(history);
        LogUtils.debug("receipt = " + receipt);

        startPurchaseUpdates(userId, skuId, token, null, sig, null, false, receipt);
    }

    /**
     * Nothing to recover without a saved token; otherwise each in-app history record is consumed.
     */
    private void retryConsumeToken() {
        String token = getRecoveryTokenPref();
        if (token == null) {
            LogUtils.debug("consumeRetry, token is null");
            return;
        }

        queryPurchaseHistory(true);
    }

    private void startPurchaseUpdates(final String userId, final String skuId, final String token, final String orderId, final String sig, final Purchase purchase, final boolean consume, final String receipt) {
        sendPurchaseUpdates(userId, skuId, token, orderId, sig, purchase, consume, receipt, false);
    }

    /**
     * Builds the update request; type comes from the product id: basic id gives "basic", charge id
     * gives "charge", anything else, e.g. the trial id, "trial".
     */
    private void sendPurchaseUpdates(final String userId, final String skuId, final String token, final String orderId, final String sig, final Purchase purchase, final boolean consume, final String receipt, final boolean history) {
        String type = "trial";
        if ("musicpro_basic_plan_1000mb_one_month_580_yen".equals(skuId)) {
            type = "basic";
        } else if ("musicpro_data_charge_200mb_one_month_100_yen".equals(skuId)) {
            type = "charge";
        }

        JSONObject param = new JSONObject();
        try {
            param.put("sub", userId);
            param.put("androidId", DeviceIdUtils.getAndroidId());
            param.put("type", type);
            param.put("mode", "official");
            param.put("id", skuId);
            param.put("token", token);
            // orderId is left out when null, as in replays from history.
            if (orderId != null) {
                param.put("orderId", orderId);
            }
            param.put("signature", sig);
            param.put("consume", consume);
            // Size and force come from the fields, not the arguments, so applyPurchaseState or a
            // plan file must have set them before this runs.
            param.put("size", mSize);
            param.put("force", mForce);
            param.put("receipt", receipt);
            param.put("packageName", MusicProApp.getAppContext().getPackageName());
        } catch (JSONException e) {
            LogUtils.error("notify updates body: " + e);
        }

        // Every request value is passed along so the reply handler can consume or resend without
        // reading the preferences again.
        AwsApiClient.requestApiAsync("api/v1/billing/updates", param, ret -> handleUpdatesResult(consume, history, skuId, purchase, userId, token, orderId, sig, receipt, ret));

        if (mPurchaseCallback != null) {
            mPurchaseCallback.onEnd();
        } else {
            LogUtils.error("mPurchaseCallback is null");
        }
    }

    /**
     * Fills PriceInfo from one pricing phase; only called when mPaymentCallback is set.
     */
    private void savePriceInfo(ProductDetails.PricingPhase offer) {
        PriceInfo info = new PriceInfo();

        info.currencySymbol = getCurrencySymbol(offer);
        info.currencyName = getCurrencyName(offer);
        info.price = getPriceValue(offer);
        info.priceText = getPriceString(offer);
        info.formattedPrice = offer.getFormattedPrice();

        mPaymentCallback.onPriceInfo(info);
    }

    /**
     * The plan file is written before connecting, so checkBillingContinue can resume an
     * interrupted sequence; without a client the request waits in a PlanStateRetryTask until setup
     * finishes.
     */
    private void startPurchaseSequence(final int type, final long size, final boolean force) {
        savePlanFile(type, force);
        if (mClient == null) {
            setReconnectCallback(new PlanStateRetryTask(this, type, size, force));
        } else {
            applyPurchaseState(type, size, force);
        }
    }

    /**
     * Walks the directory and its subdirectories, returning lower-cased paths of non-directory
     * entries ending in suffix, e.g. ".../files/1.plan"; the test is a plain endsWith on "plan"
     * with no dot.
     */
    private List<String> findFilesWithSuffix(Path dir, String suffix) throws IOException {
        // A non-directory argument throws IllegalArgumentException, which is not an IOException.
        if (!Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Path must be a directory!");
        }

        List<String> result;
        // try-with-resources closes the walk stream, which keeps directory handles open while it
        // runs.
        try (Stream<Path> walk = Files.walk(dir)) {
            result = walk
                    .filter(path -> isNotDirectory(path))
                    .map(path -> pathToLowerString(path))
                    .filter(name -> endsWithSuffix(suffix, name))
                    .collect(Collectors.toList());
        }

        return result;
    }

    private String getBasePath() {
        LogUtils.debug("getBasePath mActivity = " + mActivity);
        if (mActivity != null) {
            return mActivity.getFilesDir().getAbsolutePath();
        } else {
            return DEFAULT_FILES_DIR;
        }
    }

    /**
     * Clears the pending reconnect work first so a later setup callback cannot launch this
     * purchase again, then records the request and launches the matching flow; TYPE_FREE_TRIAL
     * launches nothing.
     */
    void applyPurchaseState(int type, long size, boolean force) {
        mReconnectCallback = null;

        mSkuType = type;
        mSize = size;
        mForce = force;

        if (mSkuType == TYPE_BASIC) {
            launchSubscriptionPurchase(mSkuType);
        } else if (mSkuType == TYPE_DATA_CHARGE) {
            launchInAppPurchase(mSkuType);
        }
    }

    private void queryInAppPurchases() {
        queryPurchaseHistory(false);
    }

    /**
     * consume true consumes each in-app history record for recovery; false sends each as a
     * first-round update.
     */
    private void queryPurchaseHistory(boolean consume) {
        if (mClient == null) {
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_CLIENT_NULL);
            }
            return;
        }

        QueryPurchaseHistoryParams inappParams = QueryPurchaseHistoryParams
                .newBuilder()
                .setProductType("inapp")
                .build();
        mClient
                .queryPurchaseHistoryAsync(inappParams, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && list != null) {
                            for (PurchaseHistoryRecord record : list) {
                                LogUtils.debug("record inapp: " + record);

                                if (consume) {
                                    consumeHistoryRecord(record);
                                } else {
                                    notifyHistoryStatusUpdates(record);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Subscriptions need an offer token, and the first offer is used; one-time products take none.
     * The launch result is only logged, and outcomes arrive in onPurchasesUpdated.
     */
    private void launchPurchaseFlow(ProductDetails productDetails) {
        if (mActivity == null) {
            return;
        }
        if (mPurchaseCallback != null) {
            mPurchaseCallback.onStart();
        }
        ImmutableList<BillingFlowParams.ProductDetailsParams> pList;

        if (productDetails.getProductType().equals("subs")) {
            String offertoken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
            pList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offertoken)
                    .build());
        } else {
            pList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build());
        }

        BillingFlowParams p = BillingFlowParams.newBuilder().setProductDetailsParamsList(pList).build();
        BillingResult result = mClient.launchBillingFlow(mActivity, p);
        LogUtils.debug("purchaseStart response = " + result.toString());
    }

    /**
     * An empty history reaches notifyHistoryStatusUpdates with null, which reports ERROR_INTERNAL;
     * only basic plan records are sent, and a record with other than one product stops the loop.
     */
    private void querySubsHistory() {
        if (mClient == null) {
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_CLIENT_NULL);
            }
            return;
        }

        QueryPurchaseHistoryParams subsParams = QueryPurchaseHistoryParams
                .newBuilder()
                .setProductType("subs")
                .build();
        mClient
                .queryPurchaseHistoryAsync(subsParams, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && list != null) {
                            if (list.size() == 0) {
                                LogUtils.debug("record subs: null");
                                notifyHistoryStatusUpdates(null);
                            } else {
                                for (PurchaseHistoryRecord record : list) {
                                    LogUtils.debug("record subs: " + record);

                                    if (record.getProducts().size() > 1 || record.getProducts().size() <= 0) {
                                        LogUtils.error("sku id is strange");
                                        break;
                                    }

                                    String id = record.getProducts().get(0);
                                    if ("musicpro_basic_plan_1000mb_one_month_580_yen".equals(id)) {
                                        notifyHistoryStatusUpdates(record);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Starts a new connection only when no client is stored.
     */
    private void ensureBillingClient() {
        if (mClient == null) {
            initBillingClient(mActivity);
        }
    }

    private String getCurrencyName(ProductDetails.PricingPhase offer) {
        return Currency.getInstance(offer.getPriceCurrencyCode()).getDisplayName();
    }

    /**
     * Like PlanStateRetryTask without the relogin: on failure it only drops the purchase callback,
     * so no later result is reported to it.
     */
    void reconnectAndNotify(final int type, final long size, final boolean force) {
        ReconnectCallback callback = new ReconnectCallback() {
            @Override
            public void onConnected() {
                applyPurchaseState(type, size, force);
            }

            @Override
            public void onConnectFailed() {
                LogUtils.error("reconnectBillingServiceAfterLogin error: client = " + mClient);
                mPurchaseCallback = null;
            }
        };
        setReconnectCallback(callback);
    }

    private Path getBasePathAsPath() {
        return Paths.get(getBasePath());
    }

    void setReconnectCallback(ReconnectCallback callback) {
        this.mReconnectCallback = callback;
        ensureBillingClient();
    }

    /**
     * Opens the encrypted preferences on each call, creating the AES256-GCM master key if needed;
     * if that throws, the plain private preferences of the same name are returned instead.
     */
    private SharedPreferences getPreferences() {
        SharedPreferences result = null;
        try {
            result = EncryptedSharedPreferences.create(PREFS_NAME, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    MusicProApp.getAppContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            LogUtils.error("TokenManager.getPreferences : " + e);
        } catch (IOException e) {
            LogUtils.error("TokenManager.getPreferences : " + e);
        }

        if (result == null) {
            result = MusicProApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        return result;
    }

    /**
     * Parses the formatted price minus its first character, e.g. "$5.80" gives 5.8; text that
     * Double.parseDouble rejects, such as "¥1,000" with its comma, gives NO_PRICE.
     */
    private double getPriceValue(ProductDetails.PricingPhase offer) {
        try {
            return Double.parseDouble(getPriceString(offer));
        } catch (NumberFormatException e) {
            LogUtils.error("cannot get price number:" + e);
            return PriceInfo.NO_PRICE;
        }
    }

    public void clearActivity() {
        mActivity = null;
        clearPurchaseCallback();
    }

    public void clearPurchaseCallback() {
        this.mPurchaseCallback = null;
    }

    /**
     * Drops the first character only, e.g. "¥580" gives "580".
     */
    private String getPriceString(ProductDetails.PricingPhase offer) {
        return offer.getFormattedPrice().substring(1);
    }

    /**
     * true when a saved or historic order was found and is being resent, so the caller must not
     * start a new purchase.
     */
    private boolean isOrderRequired(int type) {
        return requireToSendTheOrder(type, false);
    }

    /**
     * Exactly one product is expected. A missing list or any other count ends a purchase with
     * ERROR_NO_PRODUCT and removes the plan files, or gives null price info.
     */
    private ProductDetailsResponseListener buildPriceInfoCallback(final boolean purchase) {
        ProductDetailsResponseListener callback =
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (productDetailsList == null) {
                            LogUtils.error("productDetailsList list is null ");
                        }

                        if (productDetailsList != null && productDetailsList.size() == 1) {
                            if (purchase) {
                                launchPurchaseFlow(productDetailsList.get(0));
                            } else {
                                if (mPaymentCallback != null) {
                                    // Price mode uses the first pricing phase of the first
                                    // subscription offer.
                                    ProductDetails.PricingPhase offer = productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                                    savePriceInfo(offer);
                                }
                            }
                        } else {
                            if (purchase) {
                                if (mPurchaseCallback != null) {
                                    mPurchaseCallback.onError(ERROR_NO_PRODUCT);
                                }
                                clearPlanFiles();
                            } else {
                                if (mPaymentCallback != null) {
                                    mPaymentCallback.onPriceInfo(null);
                                }
                            }
                        }
                    }
                };

        return callback;
    }

    /**
     * Resume logic that only acts while a plan file exists. A complete saved order is resent
     * unless its consumption state is non-zero, which counts as done; with no saved order,
     * purchase history is queried.
     */
    private boolean requireToSendTheOrder(int type, boolean send) {
        LogUtils.debug("requireToSendTheOrder");
        StrictModeHelper.permitAllTemporarily();

        SharedPreferences preferences = getPreferences();

        String id = preferences.getString(PREF_SKU_ID, null);
        String token = preferences.getString(PREF_PURCHASE_TOKEN, null);
        String orderId = preferences.getString(PREF_ORDER_ID, null);
        String sig = preferences.getString(PREF_SIGNATURE, null);
        int ack = preferences.getInt(PREF_ACKNOWLEDGEMENT, ACK_STATE_NONE);
        int con = preferences.getInt(PREF_CONSUMPTION, CONSUME_STATE_NONE);
        String receipt = preferences.getString(PREF_RECEIPT, null);

        StrictModeHelper.restorePoliciesOnMainThread();

        if (hasPlanFiles()) {
            if (id != null && token != null && orderId != null && sig != null && receipt != null) {
                if (mPurchaseCallback != null) {
                    mPurchaseCallback.onStart();
                }
                String userId = mUserSession.getUserId();
                if (userId == null) {
                    if (mPurchaseCallback != null) {
                        mPurchaseCallback.onError(ERROR_NO_USER);
                    }
                    clearPlanFiles();
                }
                LogUtils.debug("con = " + con + " ack = " + ack);
                // E.g. a saved basic order with ack 0 and con 0 is sent as a first round, and a
                // saved charge with ack 1 and con 0 as the post-consume round.
                if (con == CONSUME_STATE_NONE) {
                    startPurchaseUpdates(userId, id, token, orderId, sig, null, ack == 1, receipt);
                } else {
                    if (mPurchaseCallback != null) {
                        mPurchaseCallback.onSuccess();
                    }
                    clearPlanFiles();
                }
                return true;
            } else {
                if (mPurchaseCallback != null) {
                    mPurchaseCallback.onStart();
                }

                if (type == TYPE_BASIC) {
                    querySubsHistory();
                } else {
                    queryInAppPurchases();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the JSON cannot be parsed or has no "productId".
     */
    private String getProductId(String json) {
        String productId = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            productId = jsonObj.getString("productId");
        } catch (JSONException e) {
            LogUtils.error("getProductId: " + e);
        }
        return productId;
    }

    /**
     * Prefers the original JSON; otherwise strips the "Purchase. Json: " prefix from toString(),
     * and returns an empty string if neither yields text.
     */
    private String getPurchaseJson(Purchase purchase) {
        String ret = purchase.getOriginalJson();
        LogUtils.debug("origJson = " + ret);
        if (ret != null && !TextUtils.isEmpty(ret)) {
            return ret;
        }

        ret = purchase.toString();
        if (ret != null && !TextUtils.isEmpty(ret) && ret.startsWith(LOG_PURCHASE_JSON)) {
            return ret.substring(LOG_PURCHASE_JSON.length());
        }
        return "";
    }

    private void savePlan(int type) {
        savePlanFile(type, false);
    }

    private String getHistoryJson(PurchaseHistoryRecord record) {
        String ret = record.getOriginalJson();
        LogUtils.debug("origJson = " + ret);
        if (ret != null && !TextUtils.isEmpty(ret)) {
            return ret;
        }

        ret = record.toString();
        if (ret != null && !TextUtils.isEmpty(ret) && ret.startsWith(LOG_HISTORY_JSON)) {
            return ret.substring(LOG_HISTORY_JSON.length());
        }
        return "";
    }

    /**
     * Creates "<type>[.force].plan" in the files directory, e.g. type 2 with force gives
     * "2.force.plan"; an existing file is left unchanged and only logged. The cached status is
     * dropped first.
     */
    private void savePlanFile(int type, boolean forceMode) {
        mPaymentStatusCache = null;

        String planName = String.valueOf(type);
        if (forceMode) {
            planName += FORCE_MARKER;
        }
        planName += "." + PLAN_SUFFIX;
        StrictModeHelper.permitAllTemporarily();
        File file = null;
        if (mActivity == null) {
            file = new File(MusicProApp.getAppContext().getFilesDir(), planName);
        } else {
            file = new File(mActivity.getFilesDir(), planName);
        }

        LogUtils.debug("savePlan : " + file.getAbsolutePath());
        try {
            boolean flag = file.createNewFile();
            if (!flag) {
                LogUtils.error("can not create file, error: failed to create new file");
            }
        } catch (IOException e) {
            LogUtils.error("can not create file, error: " + e);
        } finally {
            StrictModeHelper.restorePoliciesOnMainThread();
        }
    }

    /**
     * Price-only queries (purchase false) for the two paid types; other types do nothing.
     */
    private void launchPurchaseByType(int type) {
        if (type == PurchaseManager.TYPE_BASIC) {
            launchSubscriptionPurchaseFlow(PurchaseManager.TYPE_BASIC, false);
        } else if (type == PurchaseManager.TYPE_DATA_CHARGE) {
            launchInAppPurchaseFlow(PurchaseManager.TYPE_DATA_CHARGE, false);
        }
    }

    private void saveRecoveryToken(final String token) {
        StrictModeHelper.permitAllTemporarily();

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_RECOVERY_TOKEN, token);

        editor.apply();

        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Writes "0.plan" before sending, so checkBillingContinue can repeat the trial update if it is
     * interrupted.
     */
    public void startNotifyUpdates(long size) {
        savePlan(0);
        notifyStatusUpdates(size);
    }

    /**
     * Reports the beta charge state; onEnd follows the call directly, and the outcome arrives in
     * handleChargeResponse.
     */
    public void sendBetaChargeStatus() {
        if (mPurchaseCallback != null) {
            mPurchaseCallback.onStart();
        }

        String userId = mUserSession.getUserId();
        if (userId == null) {
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onError(ERROR_NO_USER);
            }
            LogUtils.error("userId is null to update status");
            return;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("sub", userId);
            param.put("androidId", DeviceIdUtils.getAndroidId());
        } catch (JSONException e) {
            LogUtils.error("notify updates body: " + e);
        }

        AwsApiClient.requestApiWithLoading("api/v1/billing/beta/charge", param, ret -> handleChargeResponse(ret));

        if (mPurchaseCallback != null) {
            mPurchaseCallback.onEnd();
        } else {
            LogUtils.error("PurchaseCallback is null");
        }
    }

    /**
     * Drops queued handler messages so no BillingInfoListener runs afterwards, ends the client
     * connection and detaches the Activity and purchase callback.
     */
    public void release() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mBillingListener != null) {
            mBillingListener = null;
        }
        if (mClient != null) {
            mClient.endConnection();
            mClient = null;
        }
        clearActivity();
    }

    /**
     * Resumes whatever plan file is left: the trial resends its update, basic and charge rerun
     * their checks with force true and size 1000. Returns false when no plan file exists or its
     * type is unknown.
     */
    public boolean checkBillingContinue() {
        LogUtils.debug("check billing continue");
        int type = getPlanType();
        if (type < 0) {
            return false;
        }
        switch (type) {
            case TYPE_FREE_TRIAL:
                LogUtils.debugWithTag("billing continue", "SKU_TYPE_FREE_TRIAL");
                startNotifyUpdates(1000L);
                break;
            case TYPE_BASIC:
                LogUtils.debugWithTag("billing continue", "SKU_TYPE_BASIC");
                checkBasicPlan(1000L, true);
                break;
            case TYPE_DATA_CHARGE:
                LogUtils.debugWithTag("billing continue", "SKU_TYPE_DATA_CHARGE");
                checkDataCharge(1000L, true);
                break;
            default:
                LogUtils.debugWithTag("billing continue", "not remain.");
                return false;
        }
        return true;
    }

    /**
     * Casts mActivity to AppCompatActivity, so an AppCompatActivity must be attached; the reply
     * reaches the listener on the main thread through handleBillingInfo.
     */
    public void checkBillingInfo(final BillingInfoListener callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("sub", mUserSession.getUserId());
            param.put("androidId", DeviceIdUtils.getAndroidId());
        } catch (JSONException e) {
            LogUtils.error("notify checkPayments body: " + e);
        }

        AwsApiClient.requestApi((AppCompatActivity) mActivity, "api/v1/billing/info", param, ret -> handleBillingInfo(callback, ret));
    }

    /**
     * Returns whether the request was sent; success or failure arrives through the callback.
     */
    public boolean deleteHistory(final HistoryDeleteCallback callback) {
        String userId = mUserSession.getUserId();
        if (userId == null) {
            if (callback != null) {
                callback.onError("userId is null");
            }
            return false;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("sub", userId);
            param.put("androidId", DeviceIdUtils.getAndroidId());
        } catch (JSONException e) {
            LogUtils.error("delete history body: " + e);
        }

        AwsApiClient.requestApiAsync("api/v1/billing/delete", param, ret -> handleDeleteHistoryResponse(callback, ret));

        return true;
    }

    public void startConsumeInBackground() {
        ThreadHelper.executeBackground(() -> consumeInBackground());
    }

    /**
     * Starts a new basic purchase only when no saved or historic order is being resumed.
     */
    public void startBasicPlan(long size) {
        if (!isOrderRequired(TYPE_BASIC)) {
            startPurchaseSequence(TYPE_BASIC, size, false);
        }
    }

    public void checkBasicPlan(final long size, final boolean force) {
        BillingInfoListener callback =
                new BillingInfoListener() {
                    @Override
                    public void onBillingInfo(PaymentStatus info) {
                        boolean startPayment = false;
                        // Pays when an active trial has less than size left, when the trial is
                        // over, or when force is set; e.g. an active trial with 300 left and size
                        // 1000 starts payment.
                        if ((info.trialRestSize < size && info.trialActive)
                                || (!info.trialActive && info.trialDone) || force) {
                            startPayment = true;
                        }
                        if (startPayment) {
                            if (!requireToSendTheOrder(TYPE_BASIC, force)) {
                                startPurchaseSequence(TYPE_BASIC, size, force);
                            }
                        }
                    }
                };
        checkBillingInfo(callback);
    }

    /**
     * Only queries price info for type, with no billing flow; nothing happens while no client is
     * connected.
     */
    public void startPurchase(int type, PriceInfoCallback callback) {
        if (mClient == null) {
            return;
        }
        this.mPaymentCallback = callback;
        launchPurchaseByType(type);
    }

    /**
     * Removes a finished basic plan's marker first, so the charge's own plan file decides what
     * requireToSendTheOrder resumes.
     */
    public void startChargePurchase(long size) {
        clearBasicStatusIfNeeded(mPaymentStatusCache);
        if (!isOrderRequired(TYPE_DATA_CHARGE)) {
            startPurchaseSequence(TYPE_DATA_CHARGE, size, false);
        }
    }

    public void checkDataCharge(final long size, final boolean force) {
        BillingInfoListener callback =
                new BillingInfoListener() {
                    @Override
                    public void onBillingInfo(PaymentStatus info) {
                        boolean startPayment = false;

                        // Pays when the basic plan is active with less than size left, e.g. 150
                        // left and size 200 starts a charge; force pays regardless.
                        if (info.basicRestSize < size && info.basic) {
                            startPayment = true;
                        }
                        if (startPayment || force) {
                            clearBasicStatusIfNeeded(info);
                            if (!requireToSendTheOrder(TYPE_DATA_CHARGE, force)) {
                                startPurchaseSequence(TYPE_DATA_CHARGE, size, force);
                            }
                        }
                    }
                };
        checkBillingInfo(callback);
    }

    /**
     * Returns -1 if no plan file exists or the directory cannot be walked; otherwise the leading
     * digit of the last file read, with mForce set if any file has ".force".
     */
    public int getPlanType() {
        int ret = -1;

        StrictModeHelper.permitAllTemporarily();
        String basePath = getBasePath();

        List<String> files;
        try {
            files = findFilesWithSuffix(Paths.get(basePath), PLAN_SUFFIX);
            LogUtils.debug("file = " + files);
        } catch (IOException e) {
            LogUtils.error("findFiles error: " + e);
            return ret;
        } finally {
            StrictModeHelper.restorePoliciesOnMainThread();
        }

        int cnt = files.size();
        LogUtils.debug("getPlan cnt = " + cnt);
        if (cnt == 0) {
            return ret;
        }

        final int[] type = new int[]{ret};
        files.forEach(file -> parsePlanFile(basePath, type, file));
        ret = type[0];
        return ret;
    }

    public void restartBillingClient() {
        initBillingClient(mActivity);
    }

    /**
     * The callback runs on a background thread; true means billing setup needs an account
     * registration or did not report in time.
     */
    public void checkGoogleAccount(@NonNull final GoogleAccountCallback callback) {
        ThreadHelper.executeBackground(() -> waitForGoogleAccount(callback));
    }

    public static class PriceInfo {
        /**
         * getPriceValue returns it when the price text does not parse.
         */
        public static final double NO_PRICE = -1;

        public String currencySymbol;

        public String currencyName;

        public double price;

        public String priceText;

        public String formattedPrice;
    }

    public interface PriceInfoCallback {
        void onPriceInfo(@NonNull PriceInfo info);
    }

    public interface HistoryDeleteCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Message payload pairing a listener with an untyped status object; handlePaymentMessage casts
     * second back to PaymentStatus.
     */
    public static class Pair2<T> {
        public T first;
        public Object second;

        public Pair2(T first, Object second) {
            this.first = first;
            this.second = second;
        }
    }

    public static abstract class BillingInfoListener {

        /**
         * Shows the error dialog with no OK action and hides the loading indicator of
         * AccountInfoFragment if one is found.
         */
        public void showAccountDialog() {
            Runnable run = null;
            showDialog(run);
            AccountInfoFragment frag = CoreFragment.findFragmentOfClass(AccountInfoFragment.class);
            if (frag != null) {
                frag.hideLoadingAsync();
            }
        }
        /**
         * The dialog cannot be cancelled; OK runs okRunnable when given and returns false.
         */
        public void showDialog(final Runnable okRunnable) {
            DialogNormal<?> dialog = new DialogNormal<>()
                    .setMessage(ResourceIds.String.billing_info_error)
                    .setOkButton((d, v) -> {
                        if (okRunnable != null) {
                            okRunnable.run();
                        }
                        return false;
                    })
                    .setCancelable(false);
            dialog.show();
        }

        public abstract void onBillingInfo(PaymentStatus info);
    }

    public interface GoogleAccountCallback {
        void onResult(boolean noRegistration);
    }

    /**
     * onStart and onEnd bracket a request; onSuccess, onError or onCanceled may arrive after onEnd
     * from asynchronous replies.
     */
    public interface PurchaseCallback {

        void onStart();

        void onError(int errorCode);

        void onEnd();

        void onSuccess();

        void onCanceled();
    }

    interface ReconnectCallback {

        void onConnected();

        void onConnectFailed();
    }

    /**
     * Holds the manager weakly, so a pending connection does not keep it alive; callbacks after it
     * is collected do nothing.
     */
    private static class BillingClientListener implements BillingClientStateListener {

        private final WeakReference<PurchaseManager> sessionRef;

        private final BillingClient client;

        public BillingClientListener(PurchaseManager session, BillingClient client) {
            this.sessionRef = new WeakReference<>(session);
            this.client = client;
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            PurchaseManager session = sessionRef.get();
            if (session == null) {
                return;
            }

            // Only a successful setup publishes the client; codes other than OK and
            // BILLING_UNAVAILABLE neither publish it nor run the reconnect callback.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                LogUtils.debug("onBillingSetupFinished is called");
                session.mClient = client;
                session.googleRegistrationIsNeeded = false;

                if (session.mReconnectCallback != null) {
                    session.mReconnectCallback.onConnected();
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                session.googleRegistrationIsNeeded = true;
                LogUtils.debug("onBillingSetupFinished requires google account registration");

                if (session.mReconnectCallback != null) {
                    session.mReconnectCallback.onConnectFailed();
                }
            }

            // Set for any result, which ends the polling in waitForGoogleAccount.
            session.billingReady = true;
            LogUtils.debug("onBillingSetupFinished result: " + billingResult.getResponseCode());
        }

        @Override
        public void onBillingServiceDisconnected() {
            PurchaseManager session = sessionRef.get();
            if (session == null) {
                return;
            }
            LogUtils.debug("onBillingServiceDisconnected is called");
            // With mClient null, later calls reconnect through ensureBillingClient or return
            // early.
            session.mClient = null;
        }
    }
}
