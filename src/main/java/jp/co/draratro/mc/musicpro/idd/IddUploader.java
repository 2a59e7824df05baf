/*
 * Collects analytics events and delivers them two ways. On the vendor platform each event goes
 * straight to the Idd library. When the user has agreed, the event is also stamped with device
 * fields, appended to a JSON file in the cache directory and later sent in encrypted batches of up
 * to 100 to an HTTP API. Cache reads and writes run on background threads and share LOCK, which
 * guards the file and cachedSize. A main-looper Handler debounces flushing, and since reading the
 * cache deletes the file, failed batches are written back for a later flush.
 */
package jp.co.draratro.mc.musicpro.idd;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sonyericsson.idd.api.Idd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.CryptUtil;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploader for Any Android IDD.
 * Only the agreement is made, the data will be collected.
 */
public class IddUploader {
    private static final String PACKAGE_NAME = "jp.co.draratro.mc.musicpro";

    private static final String MUSICPRO_ID_KEY = "musicpro_id";
    private static final String MODEL_KEY = "model";
    private static final String APP_VERSION_NAME_KEY = "app_version_name";
    private static final String EVENT_DATE_KEY = "event_date_ms";
    private static final String IS_ANDROID_KEY = "is_android";
    private static final String IS_XPERIA_KEY = "is_xperia";

    /**
     * Created on the first online event; together with flushRunnable it holds the single pending
     * flush that each new event replaces.
     */
    private static Handler handler = null;
    private static Runnable flushRunnable;
    private static final int FLUSH_DELAY_MS = 30000; // Delay 30s
    private static final String TOTAL_KEY = "total";
    /**
     * Event count after the latest cache write, reset to 0 when the cache is taken; uploadIdd uses
     * it to choose between a delayed and an immediate flush.
     */
    private static int cachedSize = 0;
    private static final int BATCH_SIZE = 100; // send data every 100
    private static final String CACHE_FILE_NAME = "any_idd.dat";
    /**
     * Serialises every read-modify-write of the cache file, so concurrent appends and batch
     * retries do not overwrite each other's entries.
     */
    private static Object LOCK = new Object();

    /**
     * @return true when IDD data collection is agreed or false otherwise.
     */
    public static boolean isEnabled() {
        // Consent comes from the content-provider flag on the vendor platform and from the stored
        // customer agreement everywhere else.
        if (AppUtils.isVendorPlatform()) {
            Context context = AppUtils.getAppContext();
            return IddHelper.isPersonalDataEnabled(context);
        } else {
            return SettingsPreferences
                    .getInstance(AppUtils.getAppContext()).isCustomerAgreementChecked();
        }
    }

    private static void sendBatches() {
        List<JSONObject> idds = new ArrayList<>();
        // takeAllCached empties the file, so from here these events exist only in memory until a
        // failed batch writes them back.
        idds.addAll(takeAllCached(AppUtils.getAppContext()));
        if (idds.size() == 0) {
            return;
        }

        int totalSize = idds.size();
        // Integer division plus one extra pass covers the remainder: 250 events give batchCount 2
        // and three passes.
        int batchCount = totalSize / BATCH_SIZE;
        for (int i = 0; i < batchCount + 1; i++) {
            int currentBatch = BATCH_SIZE;
            if (i == batchCount) {
                // The last pass takes what is left; for 250 events that is (250 - 2 * 100) % 100 =
                // 50, after two full batches of 100.
                currentBatch = (totalSize - i * BATCH_SIZE) % BATCH_SIZE;
            }
            int start = i * BATCH_SIZE;
            // Effectively final copies are needed so the response lambda below can capture the
            // batch bounds.
            int finalCurrentBatch = currentBatch;
            JSONObject data = new JSONObject();
            try {
                data.put(TOTAL_KEY, currentBatch);
                // A fresh key is made per batch and passed through CryptUtil.decryptRsaPublic
                // before being stored under "key". Each event is AES-CBC encrypted with that key
                // and stored under its index within the batch, "0", "1" and so on.
                String encryptKey = CryptUtil.generateKeyAndIv();
                data.put("key", CryptUtil.decryptRsaPublic(encryptKey));
                for (int j = start, k = 0; j < start + currentBatch; j++, k++) {
                    JSONObject jsonObject = idds.get(j);
                    data.put(Integer.toString(k),
                            CryptUtil.encryptAesCbcBase64(jsonObject.toString(), encryptKey));
                }
                LogUtils.debug("IDD: data = " + data);
            } catch (JSONException e) {
                LogUtils.error("error to create data for Any Android IDD: " + e);
            }
            // Requests go out synchronously, one per batch and in order, and each response decides
            // whether that batch is put back in the cache.
            AwsApiClient.requestApiSync("api/v1/data/idd/set", data, (o) -> {
                onBatchResponse(start, finalCurrentBatch, idds, o);
            });
        }
    }

     private static void onBatchResponse(int start, int currentBatch,
             List<JSONObject> idds, JSONObject response) {
        LogUtils.debug("Any Android IDD request completed" + response);
        try {
            // Any response without a responseCode of exactly 200 counts as a failure, and events
            // start to start + currentBatch - 1 are appended back to the cache so a later flush
            // retries them.
            if (!response.has("responseCode") || response.getInt("responseCode") != 200) {
                // Updating cache
                List<JSONObject> updateBatch = new ArrayList<>();
                for (int j = start; j < start +  currentBatch; j++) {
                    updateBatch.add(idds.get(j));
                }
                writeCache(AppUtils.getAppContext(), updateBatch);
            }
        } catch (JSONException e) {
            LogUtils.error("error to analysis response for Android IDD: " + e);
        }
     }

    @WorkerThread
    private static List<JSONObject> readCache(Context context) {
        StringBuffer fileContent = new StringBuffer();
        File file = new File(context.getCacheDir(), CACHE_FILE_NAME);
        // With no file there is nothing cached, so an empty list is returned.
        if (!file.exists()) {
            if (fileContent.length() <= 0) {
                return new ArrayList<>();
            }
        }
        try (FileInputStream in = new FileInputStream(file);
             BufferedReader bufReader = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufReader.readLine()) != null) {
                fileContent.append(line);
            }
        } catch (IOException e) {
            LogUtils.error("load idd error: " + e);
            return new ArrayList<JSONObject>();
        }
        // Deleting after a successful read makes every call consuming; writeCache and
        // appendToCache therefore rewrite the old entries along with the new ones.
        if (file.exists()) {
            file.delete();
        }
        if (fileContent.length() > 0) {
            Gson gson = new Gson();
            // Lines are joined without separators, which matches the single JSON array that Gson
            // writes.
            return gson.fromJson(fileContent.toString(),  new TypeToken<Collection<JSONObject>>(){}.getType());
        } else {
            return new ArrayList<JSONObject>();
        }
    }

    @WorkerThread
    private static void writeCache(Context context, List<JSONObject> idds) {
        synchronized(LOCK) {
            // Because reading removes the file, the old entries plus the new ones are written back
            // as the full contents.
            List<JSONObject> updateBatch = readCache(context);
            LogUtils.debug("IDD: data = " + updateBatch.size());
            updateBatch.addAll(idds);
            String content = new Gson().toJson(updateBatch);
            File file = new File(context.getCacheDir(), CACHE_FILE_NAME);
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] data = content.getBytes(StandardCharsets.UTF_8);
                out.write(data);
            } catch (IOException e) {
                LogUtils.error("save idd error: " + e);
            }
            cachedSize = updateBatch.size();
        }
    }

    @WorkerThread
    private static List<JSONObject> takeAllCached(Context context) {
        synchronized (LOCK) {
            List<JSONObject> idds = readCache(context);
            // The caller now owns these events and the file is already gone, so the count restarts
            // at zero.
            cachedSize = 0;
            return idds;
        }
    }

    @WorkerThread
    private static void appendToCache(Context context, JSONObject desc) {
        synchronized (LOCK) {
            // Same read, append and rewrite cycle as writeCache, but for a single new event.
            List<JSONObject> updateBatch = readCache(context);
            LogUtils.debug("IDD: data = " + updateBatch.size());
            LogUtils.debug("IDD: desc = " + desc);
            updateBatch.add(desc);
            String content = new Gson().toJson(updateBatch);
            File file = new File(context.getCacheDir(), CACHE_FILE_NAME);
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] data = content.getBytes(StandardCharsets.UTF_8);
                out.write(data);
            } catch (IOException e) {
                LogUtils.error("save idd error: " + e);
            }
            cachedSize = updateBatch.size();
        }
    }

    public static void uploadPending() {
        // Runs off the calling thread because sendBatches does file I/O and makes synchronous
        // network requests.
        ThreadHelper.executeBackground(() -> {
            sendBatches();
        });
    }

    private static void enqueue(Context context, JSONObject data) {
        ThreadHelper.executeBackground(()-> {
            appendToCache(context, data);
        });
    }

    private static void flushIfOnline() {
        // When offline, nothing is taken and the events stay cached until a later online event or
        // uploadPending call.
        if (NetworkUtils.isOffline(AppUtils.getAppContext())) {
            return;
        }
        // Batch sending
        uploadPending();
    }

    public static void uploadIdd(Context context, JSONObject data) {

        // IDD Sample Feature
        if (AppUtils.isVendorPlatform()) {
            try {
                String version = IddHelper.getVersionName(context);
                int code = IddHelper.getVersionCode(context);

                // The hashed Android ID is added before the vendor call, so the has() check
                // further down finds it and does not add it again.
                data.put(IddUploader.MUSICPRO_ID_KEY, DeviceIdUtils.getHashedAndroidId());
                LogUtils.debug("uploadIdd->" + data);
                // The event skips the vendor channel when either version lookup fell back to its
                // sentinel; the HTTP path below still runs either way.
                if (IddHelper.isValidVersion(version, code)) {
                    Idd.addAppDataJSON(PACKAGE_NAME, version, code, data);
                }
            } catch (JSONException e) {
                LogUtils.error("IDD IddUpdater JSONException: " + e);
            } catch (Exception e) {
                LogUtils.error("IDD IddUpdater Exception: " + e);
            }
        } else {
            LogUtils.warn("IDD is only support Acme platform.");
        }

        // Consent is checked only after the vendor call; without consent the event is neither
        // stamped nor cached.
        if (!isEnabled()) {
            // customer doesn't provide agreement, don't save here
            return;
        }

        // Any Android IDD feature
        LogUtils.debug("Any Android IDD start to request");
        // Without an ID the event is not queued at all. The model and version fields are best
        // effort and keep any caller value. The event time and the two flags are always
        // overwritten.
        if (!data.has(IddUploader.MUSICPRO_ID_KEY)) {
            try {
                data.put(IddUploader.MUSICPRO_ID_KEY, DeviceIdUtils.getHashedAndroidId());
            } catch (JSONException e) {
                LogUtils.error("can not put musicpro id " + e);
                LogUtils.error("can not send the IDD");
                return;
            }
        }
        if (!data.has(IddUploader.MODEL_KEY)) {
            try {
                data.put(IddUploader.MODEL_KEY, Build.MODEL);
            } catch (JSONException e) {
                LogUtils.error("can not put model " + e);
            }
        }
        if (!data.has(IddUploader.APP_VERSION_NAME_KEY)) {
            try {
                data.put(IddUploader.APP_VERSION_NAME_KEY, "1.1.1.A.0.10");
            } catch (JSONException e) {
                LogUtils.error("can not put versionName " + e);
            }
        }
        try {
            data.put(IddUploader.EVENT_DATE_KEY, System.currentTimeMillis());
        } catch (JSONException e) {
            LogUtils.error("can not put event_date " + e);
        }
        try {
            data.put(IddUploader.IS_ANDROID_KEY, true);
        } catch (JSONException e) {
            LogUtils.error("can not put android " + e);
        }

        try {
            data.put(IddUploader.IS_XPERIA_KEY, AppUtils.isVendorPlatform());
        } catch (JSONException e) {
            LogUtils.error("can not put xperia " + e);
        }

        LogUtils.debug("anyandroid uploadIdd->" + data);
        // Offline events are only queued, and no flush is scheduled here.
        if (NetworkUtils.isOffline(context)) {
            enqueue((context), data);
        } else {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // The append runs on a background thread, so the cachedSize read below may not yet
            // count this event.
            enqueue(context, data);
            // cancel previous task and wait
            if (handler.hasCallbacks(flushRunnable)) {
                LogUtils.debug("IDD: hasCallback");
                handler.removeCallbacks(flushRunnable);
            }
            flushRunnable = () -> {
                flushIfOnline();
            };
            LogUtils.debug("IDD: lsit size = " + cachedSize);
            // Below 100 cached events the flush waits 30 s from the latest event; at 100 or more
            // it is posted to run as soon as the main thread is free.
            if (cachedSize < BATCH_SIZE) {
                handler.postDelayed(flushRunnable, FLUSH_DELAY_MS);
            } else {
                handler.post(flushRunnable);
            }
        }
    }
}
