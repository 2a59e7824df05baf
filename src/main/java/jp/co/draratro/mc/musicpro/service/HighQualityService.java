/*
 * Runs the cloud high-quality conversion of a batch of tracks as a foreground Android service.
 * onStartCommand parses the JSON param into a session result, builds credentials and a progress
 * notification, then on a background thread either uploads the tracks or, when the result says the
 * upload already completed, starts the convert and download. CloudConvertController reports back
 * through the CloudListener callbacks, and onStateChanged maps each cloud state to an item state
 * number. notifyProgress stores that number in items, persists it, forwards it to every
 * HighQualityListener and shows it in the notification. Once every expected converted file has
 * arrived, the files are separated on a background thread and the results are delivered before the
 * service stops itself. Clients drive it through HighQualityBinder, and static helpers read the
 * instance set in onStartCommand.
 */
package jp.co.draratro.mc.musicpro.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.components.Preconditions;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.ActionProgress;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConfig;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConvertController;
import jp.co.draratro.mc.musicpro.audio.cloud.CognitoAuthManager;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.audio.cloud.TokenManager;
import jp.co.draratro.mc.musicpro.data.CountInItem;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.StemSeparator;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.receiver.NetworkStateMonitor;
import jp.co.draratro.mc.musicpro.setting.ProcessStep;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.AudioActivity;
import jp.co.draratro.mc.musicpro.ui.VideoEditActivity;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.util.TakeSelector;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.NotificationHelper;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.WebSocketClient;

/**
 * High quality service for Studio Tuning.
 *
 * <p>This service is used to manage High quality progress.</p>
 *
 * <p>Item states: 1 uploading, 2 converting, 3 downloading, 4 completed, 5 upload failed,
 * 6 download failed, 7 waiting for network, -1 error, 8 alarm, 9 cancel, 10 canceled.</p>
 */
public class HighQualityService extends Service implements CloudConvertController.CloudListener {

    private static final int DELAY_MILLIS = 1000;
    /**
     * The key of "param"
     */
    public static final String EXTRA_PARAM = "param";
    /**
     * The key of "from"
     */
    public static final String EXTRA_FROM = "from";
    /**
     * Joins the song title and the project name in every notification title, e.g. "Song" and
     * "Demo" give "Song - Demo".
     */
    public static final String TITLE_SEPARATOR = " - ";
    /**
     * Whether a task is currently running
     */
    private boolean running;
    /**
     * The notification builder
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Listener for service progress
     */
    private final List<HighQualityListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The list of item keep progress
     */
    private List<CountInItem> items = new ArrayList<>();
    /**
     * The auth manager that hold credentials
     */
    private CognitoAuthManager authManager;
    /**
     * controller for cloud progress
     */
    private CloudConvertController cloudController;
    /**
     * The project list that will be process
     */
    private List<Project> tracks;
    /**
     * The progress of current HighQuality item
     */
    private int cloudProgress;
    /**
     * The control binder
     */
    private final HighQualityBinder binder = new HighQualityBinder(this);
    /**
     * The process step list
     */
    private String[] processSteps;
    /**
     * The download state of current HighQuality task
     */
    private AtomicInteger downloadState = new AtomicInteger(-1);
    /**
     * The error code of cloud progress
     */
    private int errorCode;
    /**
     * The current HighQuality item cloud state
     */
    private CloudConvertController.CloudState cloudState = CloudConvertController.CloudState.UNKNOWN;

    /**
     * The receiver of HighQuality
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Network state monitor
     */
    private NetworkStateMonitor networkMonitor;
    /**
     * The source of current HighQuality item
     */
    private int source;
    /**
     * The title of the track shown in the notification
     */
    private String trackTitle;
    /**
     * The last notified state
     */
    private int lastState = 0;
    /**
     * The last notified percentage
     */
    private int lastPercent = 0;

    /**
     * Set to -1 by startDownloadTask when the download result starts being processed.
     */
    public static int pendingIndex;
    /**
     * Project id of the conversion being recovered after a restart, 0 when none.
     */
    public static int recoveringProjectId;
    /**
     * The service currently handling a start command. onStartCommand sets it and onDestroy clears
     * it. The static isXxxRunning helpers return false whenever it is null.
     */
    @SuppressLint("StaticFieldLeak")
    private static HighQualityService instance;

    /**
     * Binder handed out by onBind. It holds the service only weakly, so a client that keeps the
     * binder does not keep a destroyed service reachable. Each method falls back to a neutral
     * value (-1, false, null or no-op) once the service is gone.
     */
    public static class HighQualityBinder extends Binder implements HighQualityControl {

        private final WeakReference<HighQualityService> serviceRef;

        public HighQualityBinder(HighQualityService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public int getErrorCode() {
            HighQualityService service = serviceRef.get();
            if (service == null) return -1;
            return service.errorCode;
        }

        @Override
        public boolean submitControl(int formantKey, int formantValue, int shiftKey, String coefficientsJson) {
            // Returns true only when a controller exists, a user id is available and
            // checkConfiguration returns a non-empty string. The four values are passed through
            // unchanged with the user id.
            @Nullable final HighQualityService service = serviceRef.get();
            if (service == null) return false;
            if (service.cloudController != null) {
                String userId = AccountManager.getInstance(MusicProApp.getAppContext()).getUserId();
                if (userId == null) {
                    LogUtils.error("userId is null");
                    return false;
                }
                String res = service.cloudController.checkConfiguration(userId, formantKey, formantValue, shiftKey, coefficientsJson);
                return (res.length() > 0);
            }
            return false;
        }

        @Override
        public void retryDownload() {
            // Forwards to the controller. It does nothing before runUpload or runDownload has
            // created one.
            HighQualityService service = serviceRef.get();
            if (service == null) return;
            if (service.cloudController != null) {
                service.cloudController.retryDownload();
            }
        }

        @Override
        public void retryFailedConvert() {
            // Also called by retryOnNetworkChange through this binder when connectivity returns
            // after an OPERATION_FAILED state.
            HighQualityService service = serviceRef.get();
            if (service == null) return;
            if (service.cloudController != null) {
                service.cloudController.retryFailedConvert();
            }
        }

        /**
         * Add listener to HighQuality service.
         *
         * <p>Listener will be added to the service, and report over all progress of HighQuality.</p>
         *
         * @param highQualityListener The listener of HighQuality progress
         */
        public void addListener(HighQualityListener highQualityListener) {
            HighQualityService service = serviceRef.get();
            if (service == null) return;
            // A listener added mid-run gets the current item list at once, so it does not wait for
            // the next dispatchListenerTracks. The list goes out before the listener joins the
            // set, so it cannot receive the list twice from this call.
            if (isRunning()) {
                highQualityListener.onDownloadItems(service.items);
            }
            service.listeners.add(highQualityListener);
        }

        /**
         * Cancel HighQuality running task.
         */
        public void cancelTask() {
            HighQualityService service = serviceRef.get();
            if (service != null) {
                // State 9 hides the abort action, resets the back-progress guard in notifyProgress
                // and reports state 9 to every listener for the first track. This has to happen
                // before tracks is cleared below, or the listeners would not be told.
                service.handleAlarmState(false, 9);
                HighQualitySettings.getInstance().removeParam();
                if (service.tracks != null) {
                    service.tracks.clear();
                }
                service.stopSelf();
                LogUtils.debugWithTag("HighQuality", " server stopSelf cancel complete");
            }
            // The controller is reset after stopSelf was requested. Any conversion it still holds
            // is dropped even though the service object lives on until onDestroy.
            if (service != null && service.cloudController != null) {
                service.cloudController.resetConvert();
            }
        }

        public void clearListeners() {
            HighQualityService service = serviceRef.get();
            if (service == null) return;
            service.listeners.clear();
        }

        /**
         * get HighQuality source value.
         * <p>
         * 0 when started from the audio screen;
         *
         * @return the source of current HighQuality item
         */
        public int getSourceValue() {
            HighQualityService service = serviceRef.get();
            if (service == null) return -1;
            return service.source;
        }

        /**
         * get HighQuality item processing list.
         *
         * @return the item list, if the service is running
         */
        public List<CountInItem> getDownloadItems() {
            HighQualityService service = serviceRef.get();
            if (service == null) return null;
            return service.items;
        }

        /**
         * get current running task.
         *
         * @return the track list of current task
         */
        public List<Project> getTracks() {
            HighQualityService service = serviceRef.get();
            if (service == null) return null;
            return service.tracks;
        }

        /**
         * Is HighQuality service is running.
         *
         * @return {@code true} the service is running, {@code false} otherwise
         */
        public boolean isRunning() {
            HighQualityService service = serviceRef.get();
            if (service == null) return false;
            return service.running;
        }

        /**
         * Remove listener to HighQuality service.
         *
         * @param highQualityListener The listener of HighQuality progress
         */
        public void removeListener(HighQualityListener highQualityListener) {
            HighQualityService service = serviceRef.get();
            if (service == null) return;
            service.listeners.remove(highQualityListener);
        }

        /**
         * stop current service
         */
        public void stopService() {
            HighQualityService service = serviceRef.get();
            if (service == null) return;
            // Every listener is told of the cancel before running is cleared, so a listener that
            // calls isRunning from onCancel still sees true.
            if (service.listeners.size() > 0) {
                for (HighQualityListener listener : service.listeners) {
                    listener.onCancel();
                }
            }
            service.running = false;
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        }

        /**
         * set mixdownState to cloud service
         *
         * @param mixdownState MixdownState, use to upload different stage state
         */
        public void setCloudState(CloudConvertController.CloudState mixdownState) {
            HighQualityService service = serviceRef.get();
            if (service == null) return;
            // Passes the state to the controller, not to onStateChanged. Any local reaction comes
            // back only if the controller reports it through the listener.
            if (service.cloudController != null) {
                service.cloudController.updateCloudState(mixdownState);
            }
        }
    }

    /**
     * The listener to report HighQuality progress.
     */
    public interface HighQualityListener {

        /**
         * Receives the whole item list, either on addListener while running or on the main thread
         * from dispatchListenerTracks.
         */
        void onDownloadItems(List<CountInItem> items);

        /**
         * Called from finishDownload with the array built by buildDownloadItems, after onResults.
         */
        void onDownloadComplete(CountInItem[] item);

        /**
         * The first argument is the note count of the track at the item position; state uses the
         * numbers listed in the class comment and progress is a percentage.
         */
        void onTrackProgress(int noteCount, int state, int progress);

        /**
         * Receives the merged map of all StemSeparator.separate results; skipped when the map is
         * null.
         */
        void onResults(HashMap<Integer, Integer> stemResults);

        /**
         * Called from handleAlarmState with the first track's note count, the alarm or cancel
         * state (8, 9 or 10) and the current cloudProgress.
         */
        void onTrackState(int noteCount, int state, int progress);

        /**
         * mixdown has canceled
         */
        void onCancel();
    }

    /**
     * The controls of the cloud processing.
     */
    public interface HighQualityControl {

        /**
         * Implemented by HighQualityBinder.submitControl, which names the parameters formantKey,
         * formantValue, shiftKey and coefficientsJson.
         */
        boolean submitControl(int key, int value, int coeffOrStem, String extra);

        int getErrorCode();

        void retryDownload();

        void retryFailedConvert();
    }


    /**
     * True when the controller has as many converted files as countTracksWithSeparators expects.
     * For example, 2 tracks with a separation step need 4 files, and 2 tracks without one need 2.
     */
    private boolean isAllDownloaded() {
        LogUtils.debug("HighQuality checkComplete" + tracks.size() + " " + cloudController.getConvertedFilesArray().length);
        return countTracksWithSeparators() == cloudController.getConvertedFilesArray().length;
    }

    /**
     * The listener callback of cloud mixdown state.
     */
    private class AlarmCallback implements HighQualityWatch.WatchCallback {
        /**
         * Fires with the progress recorded when the alarm was armed. It acts only if cloudProgress
         * has not moved since then and cloud processing is not disabled, i.e. the job looks
         * stalled.
         */
        @Override
        public void onAlarm(int progress) {
            LogUtils.debugWithTag("studiotunning", "alarmCallback progress " + progress + " mHighQualityProgress " + cloudProgress);
            if (cloudProgress == progress && !CloudConfig.disabled) {
                // handleAlarmState touches the notification and the listeners, so it is posted to
                // the main thread rather than run on the alarm's thread.
                MainHandler.getInstance().post(this::postAlarm);
            }
        }

        private void postAlarm() {
            // State 8 shows the abort action in the notification and reports the alarm to
            // listeners.
            handleAlarmState(true, 8);
        }

    }

    /**
     * Copy the matching stem files next to the track files and delete the stem files.
     */
    private void copyStemFiles(CountInItem[] items, File[] stemFiles) { // items: original mixdown data;  stemFiles: Stem files
        // True when any configured process step is the separation step. It decides below which
        // stems are kept for which track type.
        boolean stem = false;
        for (String step : processSteps) {
            if (ProcessStep.SEPARATION.getText().equals(step)) {
                stem = true;
            }
        }

        // Every stem file is compared against every item. A stem whose base name matches the
        // item's file is consumed (deleted) during that item's pass.
        for (CountInItem item : items) {
            try {
                for (File stemWav :  stemFiles) {
                    String fileName = stemWav.getName();

                    // Walks the dot-separated segments of the name from the end, setting the
                    // vocal, guitar and piano flags. It keeps going while the segment is one of
                    // StemSeparator.STEM_NAMES, and the final lastIndex bounds the base name cut
                    // out below.
                    int lastIndex = fileName.length();
                    int val = 1;
                    boolean vocal = false;
                    boolean guitar = false;
                    boolean piano = false;
                    while (val != 0) {
                        int newIndex = fileName.lastIndexOf(".", lastIndex);
                        int dot$he_index = fileName.indexOf(".", newIndex + 1);
                        String suffix = "";
                        if (dot$he_index == -1) {
                            suffix = fileName.substring(newIndex + 1);
                        } else {
                            suffix = fileName.substring(newIndex + 1, dot$he_index);
                        }
                        if (suffix.equals("vocal")) {
                            vocal = true;
                        }
                        if (suffix.equals("guitar")) {
                            guitar = true;
                        }
                        if (suffix.equals("piano")) {
                            piano = true;
                        }
                        val = 0;
                        boolean isSuffix = isTrackSuffix(suffix);
                        if (isSuffix) {
                            val = 1;  // continue while
                        } else {
                            newIndex = suffix.length() + 1;
                        }
                        lastIndex = newIndex - 1;

                    }
                    // Base name of the stem, compared with the item's file name further down.
                    String subStr = fileName.substring(0, lastIndex); // delete stem suffix

                    // A base name holding both "-" and "_" is cut after the first underscore, e.g.
                    // "x_song-1" becomes "song-1".
                    if (subStr.contains("-") && subStr.contains("_")) { // in side device mixdown
                        subStr = subStr.substring(subStr.indexOf("_") + 1);
                    }

                    // Item files from buildItems have no "-converted" ending; those from
                    // buildDownloadItems are named "<fileName>-converted". In the second case the
                    // name is shortened by StemSeparator.MAX_TRACKS characters before the
                    // comparison.
                    String itemSubStr = item.file.getName(); // delete -converted
                    if (itemSubStr.endsWith("-converted")) {
                        itemSubStr = itemSubStr.substring(0, itemSubStr.length() - StemSeparator.MAX_TRACKS);
                    }

                    // Only a stem whose base name plus ".wav" equals the item's file name is
                    // copied or deleted.
                    if (itemSubStr.equals(subStr + ".wav")) {
                        String suffix = "";
                        // Only tuned items get a tag. When several flags are set the later check
                        // wins, so piano beats guitar, which beats vocal.
                        if (item.isTuned()) {
                            if (vocal) {
                                suffix = "" + "(Tuned_Vo)";
                            }
                            if (guitar) {
                                suffix = "" + "(Tuned_Gt)";
                            }
                            if (piano) {
                                suffix = "" + "(Tuned_Pf)";
                            }
                        }
                        String stemWavPath = item.file.toPath().toString();

                        // Inserts the tag before each ".wav" in the path, e.g. "/dir/take.wav"
                        // with a guitar stem becomes "/dir/take(Tuned_Gt).wav".
                        if (!"".equals(suffix)) {
                            stemWavPath = stemWavPath.replace(".wav", suffix + ".wav");
                        }

                        // copy when the stem fits the track type and the separation setting
                        if (item.isVocalGuitar || item.isGuitar && (guitar && stem || !guitar && !stem)
                                || !item.isGuitar && (vocal && stem || !vocal && !stem) || item.isVocalPiano || item.isPiano) {
                            // Copies for vocal-guitar, vocal-piano and piano items. A guitar item
                            // copies a guitar stem only with separation on, or a non-guitar stem
                            // only with separation off. Any other item does the same with vocal
                            // stems. REPLACE_EXISTING overwrites an earlier copy at the same path.
                            Files.copy(stemWav.toPath(), new File(stemWavPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        // The matched stem is deleted whether or not it was copied, so it cannot
                        // match a later item.
                        Files.delete(stemWav.toPath());
                    }

                }

            } catch (IOException e) {
                // An IOException only abandons the remaining stems for the current item; the outer
                // loop goes on with the next item.
                e.printStackTrace();
            }
        }
    }

    /**
     * start downLoad to device
     */
    private void startDownload(List<Project> tracks, String[] paths, String title, CognitoAuthManager.CredentialsHolder sessionHolder) {
        LogUtils.debug("downloadInternal:");
        running = true;
        // running is set before the background work starts, so isRunning and isServiceActive
        // report true while runDownload is still building its items.
        ThreadHelper.executeBackground(() -> this.runDownload(tracks, paths, sessionHolder, title));
    }

    /**
     * Create the auth session from the stored tokens.
     *
     * @return The credentials holder instance, hold credentials and sub value
     */
    private CognitoAuthManager.CredentialsHolder createAuthSession() {
        // A new manager is made for each start command. The earlier sign-out leaves only the
        // stored tokens to back the credentials.
        authManager = new CognitoAuthManager();
        authManager.initUserPool(this);
        authManager.signOut();
        String accessToken = TokenManager.getInstance().getToken(0);
        String idToken = TokenManager.getInstance().getToken(1);
        LogUtils.debug("load tokens");
        // Only whether each token is empty is logged, never its value.
        LogUtils.debug("access = " + (TextUtils.isEmpty(accessToken) ? "empty" : "***"));
        LogUtils.debug("id = " + (TextUtils.isEmpty(idToken) ? "empty" : "***"));
        // The result may be null; onStartCommand then stops the service without uploading or
        // downloading.
        return authManager.getCredentials(this, accessToken, idToken);
    }

    /**
     * Create model of the converted tracks for the download result.
     *
     * @return The track list that built by model
     */
    private CountInItem[] buildDownloadItems() {
        ArrayList<CountInItem> itemList = new ArrayList<>();
        // An empty track list logs analytics code 701 off the calling thread; the method still
        // returns an empty array.
        if (tracks.size() == 0) {
            TaskExecutor.getInstance().execute(HighQualityService::notifyUploadStart);
        }
        for (int i = 0; i < tracks.size(); i++) {
            CountInItem item = new CountInItem();
            item.index = i;
            item.kind = tracks.get(i).getKind();
            item.noteCount = tracks.get(i).getNoteCount();
            item.track = tracks.get(i);
            item.isGuitar = (tracks.get(i).getTrackType() == TrackType2.TRACK_TYPE_GUITAR.getId());
            item.isPiano = (tracks.get(i).getTrackType() == TrackType2.TRACK_TYPE_PIANO.getId());
            item.isVocalGuitar = (tracks.get(i).getTrackType() == TrackType2.TRACK_TYPE_VOCAL_GUITAR.getId());
            item.isVocalPiano = (tracks.get(i).getTrackType() == TrackType2.TRACK_TYPE_VOCAL_PIANO.getId());
            item.rateScale = 1;
            item.depthScale = 1;
            // Points each item at the converted file "<fileName>-converted" in the track's library
            // folder instead of the source file that buildItems uses.
            String mixPath = tracks.get(i).getFileName() + "-converted";
            item.file = MusicLibraryUtil.getTrackFile("/" + mixPath, tracks.get(i).getKind());
            item.stemSeparator = new StemSeparator(item.file, MusicLibraryUtil.getHqTrackDir(tracks.get(i).getKind()), item.rateScale, item.depthScale);
            itemList.add(item);
            LogUtils.debug(item.toString());
        }
        // Returns a new array holding the items in track order.
        return itemList.toArray(itemList.toArray(new CountInItem[0]));
    }

    /**
     * Calculate the number of expected track files.
     *
     * @return The quantity
     */
    private int countTracksWithSeparators() {
        // With no tracks the result is 0, so isAllDownloaded is true only when the controller also
        // has no converted files.
        int numTracks = tracks.size();
        if (numTracks <= 0) {
            return 0;
        }
        // Adds one expected file per track when a separation step is configured. For example, 3
        // tracks with steps containing separation give 6, and without it give 3.
        for (Project song : tracks) {
            for (String processStep : processSteps) {
                if (ProcessStep.SEPARATION.getText().equals(processStep)) {
                    numTracks++;
                    break;
                }
            }
        }
        return numTracks;
    }


    private boolean isTrackSuffix(String suffix) {
        boolean endsWithStemName = false;
        // Checks every stem name, with no early exit, and returns true if the suffix equals any of
        // them.
        for (int i = 0; i < StemSeparator.STEM_NAMES.size(); i++) {
            endsWithStemName = endsWithStemName || suffix.equals(StemSeparator.STEM_NAMES.get(i));
        }
        return endsWithStemName;
    }

    /**
     * Check the current track is running or not.
     */
    public static boolean isCurrentTrackRunning() {
        // Compares each track's kind with the current project id. Unlike isTrackIdRunning it does
        // not look at running, so it still reports true after running was cleared as long as
        // tracks is not empty.
        if (instance != null
                && instance.tracks != null
                && instance.tracks.size() > 0) {
            // The project id is cast to int before comparison with getKind.
            int projectId = (int) ProjectManager.getInstanceForContext(MusicProApp.getAppContext()).getProjectId();
            for (Project song : instance.tracks) {
                if (song.getKind() == projectId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the track is in current processing.
     *
     * @param track The track that need to be check
     * @return {@code true} is processing, {@code false} otherwise.
     */
    public static boolean isTrackRunning(Project track) {
        // Matches on the track's note count, not its kind; a null track gives false.
        return track != null && isTrackIdRunning(track.getNoteCount());
    }

    /**
     * -1 is treated as "no id" and never matches. A match also needs a live instance with tracks
     * set and running true.
     */
    public static boolean isTrackIdRunning(int kind) {
        if (kind != -1 && instance != null && instance.tracks != null && instance.running) {
            for (Project song : instance.tracks) {
                if (song.getNoteCount() == kind) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the High Quality Service is running.
     *
     * @return {@code true} if running, {@code false} otherwise.
     */
    public static boolean isServiceActive() {
        // tracks is set only inside runUpload or runDownload, so this stays false until the
        // background work has started.
        return instance != null && instance.tracks != null && instance.running;
    }

    /**
     * Try to download the tracks from Cloud.
     *
     * @param tracks       The songs that need to be processed
     * @param preparePaths The need to download paths
     * @param title        The root folder
     */
    private void runDownload(List tracks, String[] preparePaths, CognitoAuthManager.CredentialsHolder sessionHolder, String title) {
        // Every item starts in state 3 (downloading), since the upload was already done before
        // this service started.
        CountInItem[] mItems = buildItems(tracks);
        for (CountInItem item : mItems) {
            item.state = 3;
        }
        items = Arrays.asList(mItems);
        // The item list is posted to the main thread before tracks and processSteps are set.
        // Listeners get the items while this.tracks may still hold the previous value.
        dispatchListenerTracks();
        this.tracks = tracks;
        processSteps = preparePaths;
        // A fresh controller per run, registered with this service as its listener and with an
        // AlarmCallback that watches for stalled progress.
        cloudController = new CloudConvertController(getApplicationContext());
        cloudController.initWithCredentialData(sessionHolder);
        cloudController.setListener(this);
        cloudController.registerClient();
        cloudController.setCallback(new AlarmCallback());
        LogUtils.debug("registerClient done");
        // Clears any conversion left in the controller before the per-item convert requests are
        // sent.
        cloudController.resetConvert();
        for (CountInItem item : mItems) {
            // Asks the cloud to convert each item, passing 0 and the title from the session
            // result.
            cloudController.startConvertProcess(item.kind, item.noteCount, 0, title);
        }
        // Arms the watch alarm labelled "highquality_download" at progress 0.
        sendAnalyticsEvent("highquality_download");
    }

    /**
     * Post loading errors to Studio tuning log event.
     */
    private static void notifyUploadStart() {
        // Logs analytics code 701, used when buildDownloadItems finds no tracks.
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 701);
    }

    /**
     * Post loading errors to Studio tuning log event.
     */
    private static void notifyUploadError() {
        // Logs analytics code 700, used when notifyProgress rejects a percentage that went back.
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 700);
    }

    /**
     * Get track name.
     *
     * @param track The current track that need to get name.
     */
    private void loadTrackTitle(Project track) {
        // Runs on a background thread from notifyProgress. trackTitle is read afterwards by
        // notifyTrackProgress for the notification title.
        final Context context = MusicProApp.getAppContext();
        trackTitle = ProjectStore.getInstance(context).getProjectName(track.getKind());
    }

    /**
     * Notify track current progress to listener and notification.
     *
     * @param progress The progress of track
     * @param state    The state of track
     * @param position The item list position
     * @param track    The track that is processing.
     */
    private void notifyTrackProgress(int progress, AtomicInteger state, int position, Project track) {
        // Each listener gets the note count of the track at this position in tracks, which can
        // differ from the track passed in if tracks changed in between.
        for (HighQualityListener listener : listeners) {
            LogUtils.debugWithTag("HighQuality", " progress " + progress + " state " + state.get());
            listener.onTrackProgress(tracks.get(position).getNoteCount(), state.get(), progress);
        }
        // The notification is updated once per call, even when there are no listeners.
        updateNotification(this, track, trackTitle, state.get(), progress);
    }

    /**
     * Notify process item to listeners
     */
    private void notifyDownloadListeners() {
        // Run on the main thread through dispatchListenerTracks.
        for (HighQualityListener listener : listeners) {
            listener.onDownloadItems(items);
        }
    }

    /**
     * Separate the downloaded files of every item and collect the results.
     *
     * @param position  The process position of list
     * @param items     The items to separate
     * @param stemWaves The stem wave result
     */
    private void collectWaveforms(int position, CountInItem[] items, AtomicReference stemWaves) {
        // Marks the item as state 4 at 100% first; through updateNotification this posts the
        // completion notification.
        notifyProgress(position, 4, 100);
        for (CountInItem item : items) {
            // Each item separates the whole converted file set, using source. Results from later
            // items overwrite equal keys from earlier ones when merged.
            HashMap<Integer, Integer> stemWaveforms = item.stemSeparator.separate(cloudController.getConvertedFilesArray(), source);
            if (stemWaveforms != null) {
                // The map held by the reference is shared with finishDownload, which reads it only
                // after this method has returned.
                HashMap<Integer, Integer> temp = (HashMap<Integer, Integer>) stemWaves.get();
                if (temp != null) {
                    temp.putAll(stemWaveforms);
                }
            }
        }
    }

    /**
     * Report results to listeners and finish the task.
     *
     * @param stems The stem wave result
     * @param build The track configure
     */
    private void finishDownload(AtomicReference stems, CountInItem[] build) {
        // running is cleared and the saved settings are wiped before the listeners are called, so
        // a listener sees the service as idle.
        running = false;
        HighQualitySettings.getInstance().clearAll();
        ViewUtil.showShortToastRes(MusicProApp.getAppContext(), ResourceIds.String.high_quality_completed);
        // stopSelf only requests the stop; the listener calls below still run in this call.
        stopSelf();
        for (HighQualityListener listener : listeners) {
            // The same merged map is sent to every listener, followed by the built items.
            HashMap<Integer, Integer> waves = (HashMap<Integer, Integer>) stems.get();
            if (waves != null) {
                listener.onResults(waves);
            }
            listener.onDownloadComplete(build);
        }
    }


    /**
     * Post download errors to Studio tuning log events.
     */
    private static void notifyDownloadError() {
        // Logs analytics code 702, used when updateNotification finds no notification builder.
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 702);
    }

    /**
     * Update the studio tuning cancel count.
     */
    private static void resetCancelCount() {
        final Context context = AppUtils.getAppContext();
        final ProjectStore projectStore = ProjectStore.getInstance(context);
        // Adds one to the daily "studio_tuning_cancel_show_count" counter, called at most once per
        // distinct first-track id by handleAlarmState.
        projectStore.incrementDailyCount("studio_tuning_cancel_show_count");
    }

    /**
     * Upload the tracks to the cloud for processing.
     *
     * @param songs         The need process track list
     * @param preparePaths  The process steps
     * @param sessionHolder The auth token
     * @param title         The folder title
     * @param stemPaths     The stem paths
     */
    private void runUpload(List songs, String[] preparePaths, CognitoAuthManager.CredentialsHolder sessionHolder, String title, String[] stemPaths) {
        // Every item starts in state 1 (uploading) and the list is posted to listeners before any
        // upload begins.
        CountInItem[] items = buildItems(songs);
        for (CountInItem item : items) {
            item.state = 1;
        }
        this.items = Arrays.asList(items);
        dispatchListenerTracks();
        tracks = songs;
        processSteps = preparePaths;
        // Same controller setup as runDownload: credentials, listener, registration, alarm
        // callback, then a reset before the uploads.
        cloudController = new CloudConvertController(getApplicationContext());
        cloudController.initWithCredentialData(sessionHolder);
        cloudController.setListener(this);
        cloudController.registerClient();
        LogUtils.debug("registerClient done");
        cloudController.setCallback(new AlarmCallback());
        cloudController.resetConvert();
        // Counts the items when a separation step is configured and gives 0 otherwise. For
        // example, 3 items with separation give 3, and 3 items without it give 0.
        int numTracks = 0;
        for (CountInItem item : items) {
            for (String processStep : preparePaths) {
                if (ProcessStep.SEPARATION.getText().equals(processStep)) {
                    numTracks++;
                    break;
                }
            }
        }
        // Every upload of this run carries the same device id and total item count.
        String deviceId = DeviceIdUtils.getAndroidId();
        // uploadIndex is the upload sequence index, running 0 to items.length - 1 in list order.
        int uploadIndex = 0;
        for (CountInItem item : items) {
            // Each call passes the item's track-type flags and its sequence index, plus the number
            // of uploads in this run.
            cloudController.uploadFile(item.file, title, preparePaths, stemPaths, items.length, item.kind, item.noteCount, uploadIndex, item.isGuitar, item.isPiano, item.isVocalGuitar, item.isVocalPiano, numTracks, deviceId);
            uploadIndex++;
        }
        // Arms the watch alarm labelled "highquality_upload" at progress 0.
        sendAnalyticsEvent("highquality_upload");
    }

    /**
     * Update the item state and report it to listeners and the notification.
     * <p>
     * A running state whose percentage goes back is reported as an error and ignored.</p>
     *
     * @param position The item position
     * @param progress The new state
     * @param percent  The percentage
     */
    private void notifyProgress(int position, int progress, int percent) {
        // Rejects a percentage that drops while the state stays at 1, 2 or 3. For example, after
        // state 2 at 60, a call with state 2 and 40 logs code 700 and changes nothing. A state
        // change (2 to 3 at 0) passes.
        if ((progress == 1 || progress == 3 || progress == 2) && progress == lastState && percent < lastPercent) {
            LogUtils.debug("notifyProgress back error state:" + progress);
            TaskExecutor.getInstance().execute(HighQualityService::notifyUploadError);
            return;
        }
        // Saved before the storage check below, so the guard compares against the requested state,
        // not the -1 it may be turned into.
        lastPercent = percent;
        lastState = progress;
        LogUtils.debug("notifyProgress  "+position+"  state"+progress+"  "+ percent);
        // Held in an AtomicInteger so the possibly changed value can be captured by the background
        // lambda below.
        AtomicInteger state = new AtomicInteger(progress);

        if (state.get() == 1
                || state.get() == 2
                || state.get() == 3
                || state.get() == 7) {
            // stop the operation when the internal storage runs low
            if (MusicLibraryUtil.getInternalAvailableMb() <=  MusicLibraryUtil.getInternalThreshold()) {
                // The storage check applies only to the active states 1, 2, 3 and 7. It turns the
                // state into the error state -1, cancels the cloud operation and sets error code
                // 11 for getErrorCode.
                state.set(-1);
                if (cloudController != null) {
                    cloudController.cancelOperation();
                }
                errorCode = 11;
            }
        } else if (state.get() == -1) {
            // An incoming error state marks the service as no longer running in
            // HighQualityServiceManager.
            HighQualityServiceManager.setServiceRunning(false);
        }

        // Out-of-range positions are ignored by updateItemState; the track is saved only when the
        // position is inside tracks.
        updateItemState(position, state.get(), percent);
        if (tracks != null && position < tracks.size()) {
            Project track = tracks.get(position);
            HighQualityServiceManager.saveTrackState(track, state.get(), percent);
            // The project name is loaded off the calling thread; listeners and the notification
            // are updated only after it is known.
            ThreadHelper.runInBackgroundThen(
                () -> loadTrackTitle(track),
                () -> notifyTrackProgress(percent, state, position, track));
        }
    }

    /**
     * Dispatch process list to listeners on UI thread.
     */
    private void dispatchListenerTracks() {
        // Posted so listeners always get the item list on the main thread, whatever thread built
        // it.
        MainHandler.getInstance().post(this::notifyDownloadListeners);
    }

    /**
     * Start download wave files to device.
     *
     */
    private void startDownloadTask(int position) {
        // Marks the pending download index as cleared before the result is processed.
        pendingIndex = -1;
        // Builds items for the converted files from the current tracks, not the items used during
        // upload or download.
        CountInItem[] build = buildDownloadItems();
        AtomicReference stems = new AtomicReference<>(new HashMap<Integer, Integer>());

        // Separation runs in the background; finishDownload runs only after it, reading the filled
        // map.
        ThreadHelper.runInBackgroundThen(
            () ->  collectWaveforms(position, build, stems),
            () ->  finishDownload(stems, build)
        );

    }

    private void registerReceivers() {
        // Listens for the connectivity-change broadcast so a failed conversion can be retried when
        // the network returns.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityReceiver.ACTION_CONNECTIVITY);
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        registerReceiver(connectivityReceiver, filter);

        // The monitor is created and started only once per service; onDestroy stops it and clears
        // the field.
        if (networkMonitor == null) {
            networkMonitor = new NetworkStateMonitor();
            networkMonitor.startMonitoring(this);
        }
    }

    /**
     * Inner class, so each instance acts on the service that registered it.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        public static final String ACTION_CONNECTIVITY = "android.net.conn.CONNECTIVITY_CHANGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            LogUtils.debug("HighQualityProcessReceiver receiver action:" + intent.getAction());
            // Only the connectivity action is handled; other actions fall through with no effect.
            switch (intent.getAction()){
                case ACTION_CONNECTIVITY:
                    retryOnNetworkChange();
                    break;
            }

        }
    }

    /**
     * Retries only when all hold: the device is online, HighQualityServiceManager reports a
     * recovery, a saved param exists, and the last cloud state was OPERATION_FAILED.
     */
    private void retryOnNetworkChange() {
        final boolean isHighQualityRunning = HighQualityServiceManager.isRecovering();
        LogUtils.debug("isHighQualityRunning:" + isHighQualityRunning + " mColudState:" + cloudState);
        final String param = HighQualitySettings.getInstance().getParamString();
        if (!NetworkUtils.isOffline(MusicProApp.getAppContext()) &&
               isHighQualityRunning && !TextUtils.isEmpty(param)
               && cloudState == CloudConvertController.CloudState.OPERATION_FAILED) {
            binder.retryFailedConvert();
        }

    }


    /**
     * Show or hide the abort action of the notification
     *
     * @param isShow {@code true} show the action, {@code false} remove it.
     */
    @SuppressLint("RestrictedApi")
    private void updateAbortButton(boolean isShow) {
        // Does nothing until onStartCommand has created the notification builder.
        LogUtils.debugWithTag("HighQuality", " setAbortBtnVisibility isShow " + isShow + " mHighQualityBuilder " + notificationBuilder);
        if (notificationBuilder == null) return;

        final Context appContext = MusicProApp.getAppContext();
        NotificationManager notificationManager;
        Intent abortIntent;
        PendingIntent abortPendingIntent;
        String abortText = appContext.getString(ResourceIds.String.abort);
        boolean hasShownAbortButton = false;
        if (isShow) {
            // The abort action is found by its localized title, so showing it twice does not add a
            // second button.
            for (NotificationCompat.Action action : notificationBuilder.mActions.toArray(new NotificationCompat.Action[0])) {
                if (abortText.equals(action.title.toString())) {
                    hasShownAbortButton = true;
                    break;
                }
            }
            if (!hasShownAbortButton) {
                // Source 0 opens the audio screen and first turns off the show-recording setting;
                // any other source opens the video edit screen.
                if (source == 0) {
                    SettingsPreferences.getInstance(AppUtils.getAppContext()).setShowRecording(false);
                    abortIntent = new Intent(AppUtils.getAppContext(), AudioActivity.class);
                } else {
                    abortIntent = new Intent(AppUtils.getAppContext(), VideoEditActivity.class);
                }
                abortIntent.putExtra("has_show_abort_dialog", true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras. FLAG_MUTABLE sets its mutability explicitly, as recent Android
                // versions require.
                abortPendingIntent = PendingIntent.getActivity(AppUtils.getAppContext(), 0, abortIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                notificationBuilder.addAction(0, abortText, abortPendingIntent);
                notificationManager = Preconditions.checkNotNull((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE));
                // Reposts under id 1, the id used by startForeground, so the foreground
                // notification gains the button.
                notificationManager.notify(1, notificationBuilder.build());
            }
        } else {
            // Hiding removes every action, not only abort. The progress notification (id 1) is
            // then cancelled and the service leaves the foreground state.
            notificationBuilder.clearActions();
            notificationManager = Preconditions.checkNotNull((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.notify(1, notificationBuilder.build());
            notificationManager.cancel(1);
            stopForeground(true);
        }
    }

    /**
     * Update notification by the progress of current
     */
    private void updateNotification(Context context, Project track, String name, final int state, final int percentage) {
        LogUtils.debugWithTag("HighQuality", " highqualityservice updateHighQualityState");
        // Despite the variable name, this holds the song title used as the first part of the
        // notification title.
        String noteCount = track.getSongTitle();
        NotificationManager notificationManager = Preconditions.checkNotNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        StringBuilder description = new StringBuilder();
        // Display the progress as a percentage.
        switch (state) { // Progress of each event
            case 1:
                description.append(AppUtils.getFormattedString(ResourceIds.String.high_quality_uploading, percentage));
                break;
            case 2:
                description.append(AppUtils.getFormattedString(ResourceIds.String.high_quality_converting, percentage));
                break;
            case 3:
                description.append(AppUtils.getFormattedString(ResourceIds.String.high_quality_downloading, percentage));
                break;
            default:
                break;
        }
        NotificationCompat.Builder builder = notificationBuilder;
        // Without a builder nothing is shown; analytics code 702 is logged instead.
        if (builder == null) {
            TaskExecutor.getInstance().execute(HighQualityService::notifyDownloadError);
            return;
        }
        builder.setContentTitle(noteCount + TITLE_SEPARATOR + name)
                .setContentText(description.toString())
                .setProgress(100, percentage, false);
        // Progress updates are silent; the completion and error notifications below turn sound
        // back on.
        notificationBuilder.setSilent(true);
        notificationManager.notify(1, notificationBuilder.build());
        // Completion needs both state 4 and at least 100%. It is posted under id 2 on the
        // completion channel, the progress notification (id 1) is removed, and the upload count is
        // reset.
        if (percentage >= 100 && state == 4){
            notificationBuilder.setChannelId("channel_high_complete");
            notificationBuilder.setPriority(1);
            notificationBuilder.setContentText(AppUtils.getFormattedString(ResourceIds.String.high_quality_completed)).setProgress(0, 0, false);
            notificationBuilder.setSilent(false);
            notificationManager.notify(2, notificationBuilder.build());
            notificationManager.cancel(1);
            HighQualityServiceManager.saveUploadCount(0);
            showWaveform(track);
        }
        // Error, upload-failed and download-failed states cancel every notification, then post an
        // error notification under id 3 on the error channel.
        if (state == -1 || state == 5 || state == 6) {
            NotificationHelper.cancelAllNotifications();
            notificationBuilder.setSmallIcon(ResourceIds.Fraction.notification_error);
            notificationBuilder.setChannelId("channel_high_error");
            notificationBuilder.setPriority(1);
            notificationBuilder.setContentTitle(noteCount + TITLE_SEPARATOR + name)
                    .setContentText(getResources().getString(ResourceIds.String.high_quality_error))
                    .setProgress(0, 0, false);
            notificationBuilder.setSilent(false);
            notificationManager.notify(3, notificationBuilder.build());
            HighQualityServiceManager.saveUploadCount(0);
            showWaveform(track);
        }
    }

    public void showWaveform(Project track) {
        // Passes the track to TakeSelector.saveIfUnset; called on completion and on error.
        TakeSelector.saveIfUnset(track);
    }

    private void sendAnalyticsEvent(String data) {
        // Despite the name, this arms the HighQualityWatch alarm with the given label, progress 0
        // and a new AlarmCallback.
        HighQualityWatch.getInstance().updateAlarmWithCallback(data, 0, new AlarmCallback());
    }

    /**
     * Update item by the state and progress
     *
     * @param position The target position
     * @param state    The target state
     * @param progress The target progress
     */
    private void updateItemState(int position, int state, int progress) {
        // Positions at or past the end of items are ignored, so a stale position cannot throw.
        if (items.size() <= position) {
            return;
        }
        // Changes the item object in place; listeners holding the same list see the change.
        items.get(position).state = state;
        items.get(position).progress = progress;
    }

    /**
     * Set Abort Button enable or disable, and update the state of all listener
     *
     * @param isShow {@code true} enable the button, {@code false} disable the button.
     * @param state  The state of current track
     */
    private void handleAlarmState(boolean isShow, int state) {
        LogUtils.debugWithTag("HighQuality", " updateState " + state + " isShowCancel " + isShow);
        // Cancel (9) and canceled (10) reset the back-progress guard, so the next run's first
        // percentage is never rejected as going back.
        if (state == 9 || state == 10) {
            lastState = 0;
            lastPercent = 0;
        }
        updateAbortButton(isShow);
        if (isShow) {
            if (tracks != null && tracks.size() > 0) {
                // Uses the first track's note count as the cancel id. The daily count goes up only
                // when no id is stored or the stored id differs, so repeated alarms for the same
                // track count once.
                int trackId = tracks.get(0).getNoteCount();
                int trackCancelId = SettingsPreferences.getInstance(MusicProApp.getAppContext()).getStudioTuningCancelTrackId();
                if (trackCancelId == 0 || trackId != trackCancelId) {
                    TaskExecutor.getInstance().execute(HighQualityService::resetCancelCount);
                    SettingsPreferences.getInstance(MusicProApp.getAppContext()).setStudioTuningCancelTrackId(trackId);
                }
            }
        }

        for (HighQualityListener listener : listeners) {
            // Listeners are told only when tracks is non-empty, always about the first track.
            LogUtils.debugWithTag("studiotunning", "alarmCallback track size " + (tracks == null ? 0 : tracks.size()));
            if (tracks != null && tracks.size() > 0) {
                listener.onTrackState(tracks.get(0).getNoteCount(), state, cloudProgress);
            }
        }
    }
    private void startUploadTask(List<Project> songs, String[] preparePaths, String[] stemPaths, CognitoAuthManager.CredentialsHolder sessionHolder, String title) {
        LogUtils.debug("uploadInternal:");
        running = true;
        // running is set before the background upload starts, so binder queries see the task at
        // once.
        ThreadHelper.executeBackground(()->this.runUpload(songs, preparePaths, sessionHolder, title, stemPaths));
    }

    /**
     * Create model for cloud controller to process to reduce memory
     *
     * @param tracks The track list that need to be processed.
     * @return The track list that built by model
     */
    public CountInItem[] buildItems(List<Project> tracks) {
        // Builds one item per track with its metadata, type flags and source file; rateScale and
        // depthScale are fixed at 1.
        ArrayList<CountInItem> itemList = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            CountInItem item = new CountInItem();
            item.index = i;
            item.kind = tracks.get(i).getKind();
            item.noteCount = tracks.get(i).getNoteCount();
            item.track = tracks.get(i);
            item.isGuitar = (tracks.get(i).getTrackType() == TrackType2.TRACK_TYPE_GUITAR.getId());
            item.isPiano = (tracks.get(i).getTrackType() == TrackType2.TRACK_TYPE_PIANO.getId());
            item.isVocalGuitar = (tracks.get(i).getTrackType() == TrackType2.TRACK_TYPE_VOCAL_GUITAR.getId());
            item.isVocalPiano = (tracks.get(i).getTrackType() == TrackType2.TRACK_TYPE_VOCAL_PIANO.getId());
            item.artist = tracks.get(i).getArtist();
            item.album = tracks.get(i).getAlbum();
            item.lyricist = tracks.get(i).getLyricist();
            item.arranger = tracks.get(i).getArranger();
            item.rateScale = 1;
            item.depthScale = 1;
            // Points at the track's own file, which is what runUpload sends.
            item.file = MusicLibraryUtil.getTrackFile("/" + tracks.get(i).getFileName(), tracks.get(i).getKind());
            item.stemSeparator = new StemSeparator(item.file, MusicLibraryUtil.getHqTrackDir(tracks.get(i).getKind()), item.rateScale, item.depthScale);
            itemList.add(item);
            LogUtils.debug(item.toString());
        }
        // Returns a new array holding the items in track order.
        return itemList.toArray(itemList.toArray(new CountInItem[0]));
    }

    @Override
    public void onError(Exception e) {
        // Errors are only logged; state changes reach the service through onStateChanged.
        LogUtils.debug("onCloudError: " + e);
    }

    @Override
    public void onStateChanged(CloudConvertController.CloudState cloudState) {
        LogUtils.debug("state = " + cloudState);
        // Saved first so onProgressPercent can replay it and retryOnNetworkChange can test for
        // OPERATION_FAILED.
        this.cloudState = cloudState;

        switch (cloudState) {
            case UPLOADED_CONFIGURATION:
                // Clears the percentage so the next phase does not start from the old value.
                cloudProgress = 0;
                break;
            case OPERATION_IN_PROGRESS:
                // The cloud states map onto item states: converting 2, downloading 3, uploading 1,
                // upload failed 5, download failed 6, waiting for network 7, error -1. Each one is
                // reported at position 0.
                notifyProgress(0, 2, cloudProgress);
                break;
            case OPERATION_COMPLETED:
                // The final converting percentage is reported before it is reset to 0 for the
                // download phase.
                notifyProgress(0, 2, cloudProgress);
                cloudProgress = 0;
                break;
            case DOWNLOADING_CONFIGURATION:
                cloudProgress = 0;
                notifyProgress(0, 3, 0);
                break;
            case DOWNLOAD_IN_PROGRESS:
                notifyProgress(0, 3, cloudProgress);
                break;
            case UPLOAD_IN_PROGRESS:
            case UPLOAD_COMPLETED:
                notifyProgress(0, 1, cloudProgress);
                break;
            case DOWNLOAD_COMPLETED:
                notifyProgress(0, 3, cloudProgress);
                // downloadState 4 marks the result as handled. Later DOWNLOAD_COMPLETED callbacks,
                // such as replays from onProgressPercent, only refresh the progress.
                if (downloadState.get() == 4) {
                    return;
                }
                // Processing waits until the controller holds every expected file; each earlier
                // completed download only updates progress.
                if (isAllDownloaded()) {
                    downloadState.set(4);
                    int progress = 0;
                    // The download task starts at position 0. The abort action, the stall alarm
                    // and the saved cancel track id are then cleared.
                    startDownloadTask(progress);
                    updateAbortButton(false);
                    HighQualityWatch.getInstance().cancelAlarm();
                    SettingsPreferences.getInstance(MusicProApp.getAppContext()).clearStudioTuningCancelTrackId();
                }
                break;
            case UPLOAD_FAILED:
                // Each failure state clears the percentage and the saved cancel track id, reports
                // its item state, closes the WebSocket connection, stops the alarm and hides the
                // abort action.
                cloudProgress = 0;
                SettingsPreferences.getInstance(MusicProApp.getAppContext()).clearStudioTuningCancelTrackId();
                notifyProgress(0, 5, cloudProgress);
                WebSocketClient.getInstance().disconnect();
                HighQualityWatch.getInstance().cancelAlarm();
                updateAbortButton(false);
                break;
            case OPERATION_FAILED:
                cloudProgress = 0;
                SettingsPreferences.getInstance(MusicProApp.getAppContext()).clearStudioTuningCancelTrackId();
                notifyProgress(0, -1, cloudProgress);
                WebSocketClient.getInstance().disconnect();
                HighQualityWatch.getInstance().cancelAlarm();
                updateAbortButton(false);
                break;
            case DOWNLOAD_FAILED:
                cloudProgress = 0;
                SettingsPreferences.getInstance(MusicProApp.getAppContext()).clearStudioTuningCancelTrackId();
                notifyProgress(0, 6, cloudProgress);
                WebSocketClient.getInstance().disconnect();
                HighQualityWatch.getInstance().cancelAlarm();
                updateAbortButton(false);
                break;
            case DOWNLOAD_CANCELED:
                SettingsPreferences.getInstance(MusicProApp.getAppContext()).clearStudioTuningCancelTrackId();
                // A cancel goes through handleAlarmState with state 10, so listeners get
                // onTrackState rather than onTrackProgress.
                handleAlarmState(false, 10);
                WebSocketClient.getInstance().disconnect();
                HighQualityWatch.getInstance().cancelAlarm();
                updateAbortButton(false);
                final NotificationManager manager = Preconditions.checkNotNull((NotificationManager) MusicProApp
                        .getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));
                break;
            case DOWNLOAD_WAITING_FOR_NETWORK:
                // Waiting for the network reports state 7, which still counts as active for the
                // low-storage check.
                notifyProgress(0, 7, cloudProgress);
                break;
            case ERROR:
                // Unlike the failure cases above, a plain ERROR leaves the WebSocket connection
                // open.
                updateAbortButton(false);
                HighQualityWatch.getInstance().cancelAlarm();
                SettingsPreferences.getInstance(MusicProApp.getAppContext()).clearStudioTuningCancelTrackId();
                notifyProgress(0, -1, cloudProgress);
                break;
            default:
                break;
        }
    }


    @Override
    public void onErrorCode(int errorCode) {
        LogUtils.debug("errorCode: " + errorCode);
        // Kept for HighQualityBinder.getErrorCode; it does not change the item state.
        this.errorCode = errorCode;
    }

    @Override
    public void onProgressPercent(int i) {
        // Stored first so the alarm callback sees progress. The last state is then replayed so the
        // new percentage reaches listeners and the notification, unless cloud processing is
        // disabled.
        cloudProgress = i ;
        if (!CloudConfig.disabled) {
            onStateChanged(cloudState);
        }
    }

    @Override
    public void onProgressUpdate(ActionProgress actionProgress, int i, int sequence) {
        // Action progress is always reported as converting (state 2) at position 0, whatever the
        // action type or sequence.
        LogUtils.debug("sequence: " + sequence + " action:" + actionProgress.getActionType().getText() + " actionProgress:" + actionProgress.getActionProgress() + " progress:" + actionProgress.getProgress());
        notifyProgress(0, 2, actionProgress.getProgress());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent param) {
        // Every client shares the one binder instance.
        LogUtils.debug("onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.debug("HighQualityService onCreate");
        // The service is marked running here, before any start command, and channels and receivers
        // are set up once per service life.
        HighQualityServiceManager.setServiceRunning(true);
        NotificationHelper.createAllChannels(this);
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static instance is cleared first so the isXxxRunning helpers stop seeing this
        // service.
        setInstance(null);
        LogUtils.debug("HighQualityService onDestroy");
        binder.clearListeners();
        if (authManager != null) {
            authManager = null;
        }
        HighQualityServiceManager.setServiceRunning(false);
        // The receiver is unregistered only if registered, and the field is cleared so this cannot
        // run twice.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (networkMonitor != null) {
            networkMonitor.stopMonitoring(this);
            networkMonitor = null;
        }
    }

    @RequiresApi(api = 31)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, just keeps the service alive without starting
        // work.
        if (intent == null)
            return START_STICKY;
        HighQualityService.setInstance(this);
        String param = intent.getStringExtra(EXTRA_PARAM);
        // Source defaults to 0 (audio screen); updateAbortButton and the separation step read it
        // later.
        source = intent.getIntExtra(EXTRA_FROM, 0);
        // The raw param is saved before it is checked, so retryOnNetworkChange can see it later.
        HighQualitySettings.getInstance().saveParam(param);
        LogUtils.debug("Service start with param: " + param);
        if (!TextUtils.isEmpty(param)) {
            final Gson gson = new Gson();
            final SessionViewModel.SessionResult result =
                    gson.fromJson(param, SessionViewModel.SessionResult.class);
            // An ERROR status in the param is handled as a cloud ERROR state and the service stops
            // without authenticating.
            if(result.cloudStatus == CloudConvertController.CloudState.ERROR) {
                onStateChanged(result.cloudStatus);
                stopSelf();
                return START_STICKY;
            }
            CognitoAuthManager.CredentialsHolder sessionHolder = createAuthSession();
            this.notificationBuilder = NotificationHelper.createProgressNotificationBuilder(
                this, "channel_high_quality", true, result.getFirstTrackId(), source);

            // Goes to the foreground under id 1 before the auth check, so the later updates and
            // cancels under id 1 act on this notification.
            startForeground(1, this.notificationBuilder.build());
            if (sessionHolder != null) {
                // UPLOAD_COMPLETED skips the upload and goes straight to convert and download,
                // using the session title. Any other status starts from the upload and passes the
                // names as stem paths and the user's sub as the title.
                if (result.cloudStatus == CloudConvertController.CloudState.UPLOAD_COMPLETED) {
                    LogUtils.debug("Service converted down start downloading");
                    startDownload(result.tracks, result.paths, result.title, sessionHolder);
                } else {
                    LogUtils.debug("Service converted start from uploading");
                    startUploadTask(result.tracks, result.paths, result.names, sessionHolder, authManager.getSub());
                }
            } else {
                LogUtils.debug("auth finished with null");
                // Failed auth or a missing param removes the foreground notification and stops the
                // service.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        } else {
            LogUtils.debug("No data, stop HighQualityService");
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_STICKY;

    }




    public static void setInstance(HighQualityService instance) {
        // Also called with null from onDestroy.
        HighQualityService.instance = instance;
    }

}
