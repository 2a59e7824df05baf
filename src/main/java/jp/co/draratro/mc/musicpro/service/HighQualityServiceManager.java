/*
 * Connects the UI to HighQualityService and mirrors its cloud conversion progress into the track
 * items of a waveform adapter. It can also restart an interrupted conversion from parameters saved
 * in HighQualitySettings. An instance binds with bindHighQualityService and registers itself as
 * the service's listener when connected. Progress, state, result and completion callbacks then
 * find each track by id in the adapter, write fields on it and notify the adapter. Static members
 * are shared by every instance and by the static recovery path, which asks the server for the last
 * progress, restarts the service in the foreground and reports to each TaskListener. Cancelling
 * sends a server request; its response cancels transfers and then, on the main thread, the bound
 * service's task.
 */
package jp.co.draratro.mc.musicpro.service;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConfig;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConvertController;
import jp.co.draratro.mc.musicpro.audio.cloud.ActionProgress;
import jp.co.draratro.mc.musicpro.audio.cloud.ConvertApi;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.CountInItem;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.ProcessStep;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.WaveformTrackAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.util.TakeSelector;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.DataUtil;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighQualityServiceManager implements HighQualityService.HighQualityListener {
    private final Context appContext;
    /**
     * Static, so every instance and the static recovery path report to one list; entries stay
     * until removeListener is called.
     */
    private static List<TaskListener> listeners = new ArrayList<>();

    /**
     * Set on connection and cleared on disconnect, unbind or stopProcess; calls made while it is
     * null do nothing.
     */
    private HighQualityService.HighQualityBinder service;
    private BaseWaveformAdapter adapter;
    /**
     * Last state given to updateProgress; static, so isCloudStatusNotInProgress sees the latest
     * value from any instance, and it starts at 0.
     */
    private static int cloudStatus;
    private String tag = "HighQualityServiceManager";
    private TrackProgressListener progressListener;
    private StateChecker availabilityChecker;
    private SettingsChangeListener settingsListener;
    private CancelListener cancelListener;
    private DialogNormal cancelDialog;
    /**
     * Source value read from the service on connect and reconnect; applySettings skips its adapter
     * changes when it is 1.
     */
    private int serviceState;
    /**
     * Recovery flag read by isRecovering. It is set before recoverConvert runs and reset on each
     * failure path or when a track reaches state 9.
     */
    private static boolean serviceRunning;
    /**
     * True only when bindService succeeded, so unbindService, which throws for a missing binding,
     * runs only for a real one.
     */
    private boolean bound;

    public HighQualityServiceManager(final Context context,
                                     final BaseWaveformAdapter adapter,
                                     final StateChecker checker
    ) {
        this.availabilityChecker = checker;
        this.adapter = adapter;
        appContext = context;
    }

    /**
     * The count lives in ContentPreferences, so it outlives any manager instance.
     */
    public static int getUploadCount() {
        return ContentPreferences.getInstance(MusicProApp.getAppContext()).getPreferredSynHighQualityCount();
    }

    public static void saveUploadCount(int count) {
        ContentPreferences.getInstance(MusicProApp.getAppContext()).setPreferredSynHighQualityCount(count);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtils.debug("onServiceConnected");
            service = (HighQualityService.HighQualityBinder) binder;
            if (service != null) {
                serviceState = service.getSourceValue();
                // Registering here is what starts the listener callbacks below; they stop when
                // removeListener runs on disconnect or unbind.
                service.addListener(HighQualityServiceManager.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (service != null) {
                service.removeListener(HighQualityServiceManager.this);
            }
            service = null;
            LogUtils.debug("onServiceDisconnected");
        }
    };

    /**
     * Null and "" both become the OFF option's text; for example, an artist of null is shown as
     * OFF.
     */
    private String textOrOff(String text) {
        return TextUtils.isEmpty(text) ? OnOffOption.OFF.getText() : text;
    }

    /**
     * These three helpers only log an analytics error code and show nothing: 900 means no saved
     * parameter, 901 means no operation id and 902 means the request body failed.
     */
    private static void showCancelNoDataError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 900);
    }

    private static void showCancelNoOperationError() {
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 901);
    }

    private static void showCancelBodyError() {
        //error body
        AnalyticsEvents.logStudioTuningError(AppUtils.getAppContext(), 902);
    }

    /**
     * Recovery step run off the main thread. It asks ConvertApi for the saved conversion's last
     * progress and restarts the service with a cloud status chosen from it. An error, or progress
     * for another project or track, undoes the recovery: it clears the project id, flag and saved
     * parameter and reports failure with isRecovery true.
     */
    private static void recoverConvert(int projectId, String userId, SessionViewModel.SessionResult sessionResult, Project track) {
        ProjectStore store = ProjectStore.getInstance(AppUtils.getAppContext());
        // The scene is looked up before the request; its index becomes the service's "from" extra
        // on every restart path.
        Scene scene = store.getProject(projectId);
        ConvertApi.reportConvertProgress(userId, sessionResult, new ConvertApi.ConvertProgressListener() {
            @Override
            public void onProgressError(String msg) {
                HighQualityService.recoveringProjectId = 0;
                HighQualityServiceManager.setServiceRunning(false);
                HighQualitySettings.getInstance().removeParam();
                for (TaskListener taskListener : listeners) {
                    taskListener.onTaskFailed(projectId, track.getTrackId(), true);
                }
                LogUtils.debug("checkRecoverHighQualityService msg:" + msg);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.S)
            public void onProgress(ActionProgress actionProgress) {
                if (actionProgress != null && actionProgress.isSameTrack(projectId, track.getTrackId())) {
                    String action = actionProgress.getActionType().getText();
                    // "init" and the error step restart with UNKNOWN, and "exit" restarts with
                    // UPLOAD_COMPLETED. Every branch restarts the service; only the recorded cloud
                    // status differs.
                    if (action.equals("init") || action.equals(ProcessStep.ERROR.getText())) {
                        sessionResult.cloudStatus = CloudConvertController.CloudState.UNKNOWN;
                        startRecoveryService(sessionResult, scene.getIndex());
                    } else if (action.equals("exit")) {
                        sessionResult.cloudStatus = CloudConvertController.CloudState.UPLOAD_COMPLETED;
                        startRecoveryService(sessionResult, scene.getIndex());
                    } else {
                        if (action.equals(CloudConvertController.CloudState.ERROR)) {
                            sessionResult.cloudStatus = CloudConvertController.CloudState.ERROR;
                            startRecoveryService(sessionResult, scene.getIndex());
                        } else {
                            sessionResult.cloudStatus = CloudConvertController.CloudState.UNKNOWN;
                            startRecoveryService(sessionResult, scene.getIndex());
                        }
                    }
                    // Listeners hear "finished" once the restart has been requested, not when the
                    // service has actually started; a failed start request is reported as failed.
                    for (TaskListener taskListener : listeners) {
                        if (isRecovering()) {
                            taskListener.onTaskFinished(projectId);
                        } else {
                            taskListener.onTaskFailed(projectId, track.getTrackId(), true);
                        }
                    }
                } else {
                    // Null progress, or progress belonging to a different project or track, is
                    // treated like an error.
                    HighQualityService.recoveringProjectId = 0;
                    HighQualityServiceManager.setServiceRunning(false);
                    HighQualitySettings.getInstance().removeParam();
                    for (TaskListener taskListener : listeners) {
                        taskListener.onTaskFailed(projectId, track.getTrackId(), true);
                    }
                }
            }
        });
    }

    /**
     * Posted to the main thread by onCancelResponse; each step is skipped when its target is null.
     */
    private void refreshCancelState() {
        if (service != null) {
            LogUtils.debugWithTag(tag, "  mService.cancelStudioTunningSuccess()");
            service.cancelTask();
        }
        if (cancelListener != null) {
            LogUtils.debugWithTag(tag, "  mHighQualityCancelListener.refreshUI()");
            cancelListener.refreshUI();
        }
    }

    /**
     * For states -1, 1, 2, 3, 5, 6 and 7 this stores "currentProject:track:state:progress", for
     * example "12:3:2:5". Any other state, such as 0 or 4, clears the entry.
     */
    public static void saveTrackState(Project track, int state, int progress) {
        // The id stored is the currently open project from ProjectManager, not the track's own
        // kind.
        long projectId = ProjectManager.getInstanceForContext(AppUtils.getAppContext()).getProjectId();
        if (state == -1 || state == 1 || state == 2 || state == 3
                || state == 5 || state == 6 || state == 7) {
            PreferenceStore.putString("HighQualityTrack",
                    projectId + ":" + track.getTrackId() + ":" + state + ":" + progress);
        } else {
            // Cleared by writing an empty string rather than removing the key, so readers must
            // treat "" as no entry.
            PreferenceStore.putString("HighQualityTrack", "");
        }
    }

    /**
     * Steps run in order: clear the cancel track id, mark cancelling, cancel transfers. The service
     * cancel and UI refresh are then posted to the main handler.
     */
    private void onCancelResponse(JSONObject response) {
        // The response is only logged; whatever it contains, the cancellation steps below still
        // run.
        LogUtils.debug("cancel Studio Tuning: " + response + " mService " + service);
        SettingsPreferences.getInstance(MusicProApp.getAppContext()).clearStudioTuningCancelTrackId();
        CloudConfig.cancelling = true;
        // cancelRequested was set by cancelStudioTuning; it is reset here once the server has
        // answered.
        CloudConfig.cancelRequested = false;
        HighQualityWatch.getInstance().cancelTransfer();
        MainHandler.getInstance().post(this::refreshCancelState);
    }

    /**
     * The second argument is sent as the "from" extra; recoverConvert passes a scene index there.
     */
    public static void startRecoveryService(SessionViewModel.SessionResult sessionResult, int projectId) {
        // Written before the start attempt, so the flag stays set even when the start below fails.
        PreferenceStore.putString("HasExecuteStudioTuning",
                String.valueOf(true));
        try {
            Intent intent = new Intent(MusicProApp.getAppContext(), HighQualityService.class);
            Gson gson = new Gson();
            // The whole SessionResult travels as one JSON string under "param".
            String param = gson.toJson(sessionResult);
            intent.putExtra("param", param);
            intent.putExtra("from", projectId);
            // The service must call startForeground soon after this. Start failures, including
            // background start restrictions on Android 12 and later, are logged and end the
            // recovery.
            MusicProApp.getAppContext().startForegroundService(intent);
        } catch (Exception e) {
            LogUtils.errorWithTag("HighQualityService", "HighQualityService recover failed:" + e);
            HighQualityService.recoveringProjectId = 0;
            HighQualityServiceManager.setServiceRunning(false);
        }
    }

    public static void setServiceRunning(boolean running) {
        HighQualityServiceManager.serviceRunning = running;
    }

    /**
     * Restarts a conversion whose parameters are still saved, unless a recovery is already
     * flagged. The flag is set on the calling thread before the background task, so a second call
     * made meanwhile logs "already running" and returns.
     */
    public static void recoverHighQualityService() {
        String paramJson = HighQualitySettings.getInstance().getParamString();
        if (!TextUtils.isEmpty(paramJson) && !isRecovering()) {
            // start HighQualityService
            LogUtils.debug("exist high quality data,start HighQualityService param json: " + paramJson);
            Gson gson = new Gson();
            SessionViewModel.SessionResult sessionResult = gson.fromJson(paramJson, SessionViewModel.SessionResult.class);
            // A null result leaves the saved parameter in place, unlike the missing-file case
            // below, which removes it.
            if (sessionResult == null) {
                return;
            }
            if (DataUtil.hasMissingFile(sessionResult.tracks)) {
                LogUtils.error("high quality track file is null or not exist");
                HighQualitySettings.getInstance().removeParam();
                return;
            }
            AccountManager accountManager = AccountManager.getInstance(MusicProApp.getAppContext());
            String userId = accountManager.getUserId();
            List<Project> tracks = sessionResult.tracks;
            // Only the first track is used, and its kind serves as the project id. An empty list
            // starts nothing and leaves the flag false.
            if (tracks != null && tracks.size() > 0) {
                Project track = tracks.get(0);
                int projectId = track.getKind();
                HighQualityService.recoveringProjectId = projectId;
                HighQualityServiceManager.setServiceRunning(true);
                TaskExecutor.getInstance().execute(() -> {
                    recoverConvert(projectId, userId, sessionResult, track);
                });
            }

        } else if (isRecovering()) {
            LogUtils.debug("HighQualityService already running");
        } else {
            LogUtils.debug("no high quality data,do not recover HighQualityService");
        }
    }

    public static boolean isRecovering() {
        return serviceRunning;
    }

    /**
     * True only while bound and a service track's kind equals the open project id; download
     * callbacks use it to ignore other projects' work.
     */
    public boolean hasCurrentTrack() {
        if (service != null) {
            List<Project> list = service.getTracks();
            if (list != null && list.size() > 0) {
                int projectId = (int) ProjectManager.getInstanceForContext(appContext).getProjectId();
                for (Project project : list) {
                    if (project.getKind() == projectId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Falls back to the service's static state when not bound, which is how reconnectService
     * decides to bind.
     */
    public boolean isServiceRunning() {
        if (service != null) {
            return service.isRunning();
        } else {
            return HighQualityService.isServiceActive();
        }
    }

    /**
     * The list is static, so a listener added through one instance also hears events caused by the
     * others.
     */
    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    public void setCancelDialog(DialogNormal cancelDialog) {
        LogUtils.debugWithTag(tag, " cancelStudioTuning dialog " + cancelDialog);
        this.cancelDialog = cancelDialog;
    }

    /**
     * Applies a track map that onResults saved while not ready. Readiness is checked before
     * scheduling and again after the 50 ms delay. The saved map is cleared only after it has been
     * applied, so it survives a second not-ready check.
     */
    public void restoreSettings() {
        if (!availabilityChecker.isReady()) {
            return;
        }
        AppUtils.postDelayedReplacing("restoreHighQualityData", new Runnable() {
            @Override
            public void run() {
                if (!availabilityChecker.isReady()) {
                    return;
                }
                PreferenceStore preference = new PreferenceStore(AppUtils.getAppContext());
                HashMap<Integer, Integer> tracks = preference.getHighQualityTrackMap();
                if (tracks.size() > 0) {
                    applySettings(tracks);
                    preference.clearHighQualityTrackMap();
                }
            }
        }, 50);
    }

    public void setSettingsListener(SettingsChangeListener listener) {
        this.settingsListener = listener;
    }

    public void setProgressListener(TrackProgressListener listener) {
        this.progressListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    /**
     * Only drops the service reference; the binding and the bound flag are left for
     * unbindHighQualityService.
     */
    public void stopProcess() {
        LogUtils.debug("stopHighQualityProcess");
        try {
            if (service != null) {
                service.stopService();
                service = null;
            }
        } catch (IllegalArgumentException e) {
            LogUtils.errorWithThrowable("HighQualityServiceManager stopHighQualityProcess() error", e);
        }
    }

    /**
     * Cancels the task of the bound service; nothing happens while not bound.
     */
    public void cancelCurrentTask() {
        if (service != null) {
            service.cancelTask();
        }
    }

    /**
     * Returns early while the bound service is still running, so progress keeps arriving.
     * Otherwise it detaches the listener, unbinds only an existing binding and drops the
     * reference.
     */
    public void unbindHighQualityService() {
        LogUtils.debug("unBindHighQualityService");
        try {
            if (service != null && service.isRunning()) {
                return;
            }
            if (service != null) {
                service.removeListener(HighQualityServiceManager.this);
            }
            if (bound && appContext != null) {
                appContext.unbindService(serviceConnection);
                bound = false;
            }
            service = null;
        } catch (IllegalArgumentException e) {
            LogUtils.errorWithTagAndThrowable(tag, "unBindHighQualityService() error", e);
        }
    }

    /**
     * For each item that is not removed and is found in the adapter, copies four text fields, with
     * empty ones shown as OFF, and refreshes that row; other items are ignored.
     */
    public void applyTrackUpdates(CountInItem[] items) {
        for (CountInItem item : items) {
            if (!item.isRemoved()) {
                int pos = LibraryUtils.indexOfProject(adapter.getTracks(), item.trackId);
                if (pos >= 0) {
                    Project album = (Project) adapter.getTracks().get(pos);
                    album.setArtist(textOrOff(item.artist));
                    album.setAlbum(textOrOff(item.album));
                    album.setLyricist(textOrOff(item.lyricist));
                    album.setArranger(textOrOff(item.arranger));
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    }

    /**
     * Ignores progress outside 0 to 100, an empty adapter and a negative position. The track's
     * startBar holds the state and barCount the progress, so pos 2, state 2, progress 40 gives
     * that track startBar 2 and barCount 40.
     */
    public void updateProgress(int pos, int state, int progress) {
        if (progress < 0 || progress > 100) {
            return;
        }
        if (adapter.getTracks() == null || adapter.getTracks().size() == 0) {
            return;
        }
        if (pos < 0) {
            return;
        }
        LogUtils.debugWithTag(tag, " updateHighQualityProgress state " + state);
        // State 4 closes an open cancel dialog and drops the reference, so it is dismissed once.
        if (state == 4) {
            if (cancelDialog != null && cancelDialog.isShowing()) {
                cancelDialog.dismiss();
                cancelDialog = null;
                LogUtils.debugWithTag(tag, " updateHighQualityProgress close dialog");
            }
        }
        cloudStatus = state;
        Project album = (Project) adapter.getTracks().get(pos);

        album.setStartBar(state);
        album.setBarCount(progress);
        int spTrackId = SettingsPreferences.getInstance(MusicProApp.getAppContext()).getStudioTuningCancelTrackId();
        LogUtils.debugWithTag(tag, " updateHighQualityProgress spTrackId " + spTrackId + " trackId " + album.getTrackId());
        // The pin is only set here, never cleared; updateState is where it can be reset.
        if (album.getTrackId() == spTrackId) {
            album.setPinned(true);
        }
        adapter.refreshHighQualityView(album.getTrackId());
        if (adapter instanceof WaveformTrackAdapter) {
            ((WaveformTrackAdapter) adapter).refreshToggleButton(album);
        }
    }

    /**
     * Pins the track for state 8 or when it is the cancel track, and unpins it otherwise. States 9
     * and 10 reset startBar to 0. With a settings listener the notified row is shifted by two; for
     * example, pos 3 notifies item 5.
     */
    public void updateState(int pos, int state, int progress) {
        if (adapter.getTracks() != null && adapter.getTracks().size() != 0) {
            if (pos < 0) {
                return;
            }
            Project album = (Project) adapter.getTracks().get(pos);
            album.setBarCount(progress);
            TakeSelector.saveSelection(album.getKind(), album.getTrackId());
            int trackId = SettingsPreferences.getInstance(MusicProApp.getAppContext()).getStudioTuningCancelTrackId();
            if (8 == state || album.getTrackId() == trackId) {
                album.setPinned(true);
            } else {
                album.setPinned(false);
            }
            if (9 == state || 10 == state) {
                album.setStartBar(0);
            } else {
                album.setStartBar(state);
            }
            if (settingsListener == null) {
                adapter.notifyItemChanged(pos);
            } else {
                adapter.notifyItemChanged(pos + 2);
            }
        }
    }

    @Override
    public void onDownloadItems(List<CountInItem> items) {
        // Updates are dropped unless the service is working on the open project.
        if (!hasCurrentTrack()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            int trackId = items.get(i).trackId;
            int pos = LibraryUtils.indexOfProject(adapter.getTracks(), trackId);
            // A track missing from the adapter gives a negative position, which updateProgress
            // ignores.
            updateProgress(pos, items.get(i).state, items.get(i).progress);
        }
        if (progressListener != null) {
            progressListener.onItemsUpdated(items);
        }
    }

    /**
     * Applies results only while the current track runs, and always tries to unbind afterwards;
     * that unbind returns early if the service is still running.
     */
    @Override
    public void onDownloadComplete(CountInItem[] items) {
        if (HighQualityService.isCurrentTrackRunning()) {
            applyTrackUpdates(items);
            if (progressListener != null) {
                progressListener.onItemsCompleted(items);
            }
        }
        unbindHighQualityService();
    }

    @Override
    public void onTrackProgress(int trackId, int state, int progress) {
        if (!HighQualityService.isCurrentTrackRunning()) {
            return;
        }
        int pos = LibraryUtils.indexOfProject(adapter.getTracks(), trackId);
        if (pos < 0) {
            return;
        }
        LogUtils.debugWithTag("HighQuality", " notifyProgress " + progress + " state " + state);
        updateProgress(pos, state, progress);
    }

    /**
     * While not ready, the map is saved for restoreSettings; otherwise it is applied at once.
     */
    @Override
    public void onResults(HashMap<Integer, Integer> trackMap) {
        if (!hasCurrentTrack()) {
            return;
        }
        if (!availabilityChecker.isReady()) {
            final PreferenceStore preference = new PreferenceStore(appContext);
            preference.saveHighQualityTrackMap(trackMap);
        } else {
            applySettings(trackMap);
        }
    }

    @Override
    public void onTrackState(int trackId, int state, int progress) {
        if (!HighQualityService.isCurrentTrackRunning()) {
            return;
        }
        int pos = LibraryUtils.indexOfProject(adapter.getTracks(), trackId);
        if (pos < 0) {
            return;
        }
        // State 9 ends the recovery flag before the UI is updated.
        if (9 == state) {
            HighQualityServiceManager.setServiceRunning(false);
        }
        LogUtils.debugWithTag("HighQuality", " notifyState " + progress + " state " + state);
        updateState(pos, state, progress);
    }

    /**
     * Unbinds only while the recovery flag is set.
     */
    @Override
    public void onCancel() {
        if (isRecovering()) {
            unbindHighQualityService();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void applySettings(final HashMap<Integer, Integer> trackMap) {
        if (trackMap == null) {
            return;
        }
        if (settingsListener != null) {
            settingsListener.onSettingsChanged(trackMap);
            return;
        }

        if (serviceState == 1) {
            return;
        }
        for (Map.Entry<Integer, Integer> entry : trackMap.entrySet()) {
            if (LibraryUtils.indexOfProject(adapter.getTracks(), entry.getKey()) > -1) {
                continue;
            }

            int pos = LibraryUtils.indexOfProject(adapter.getTracks(), entry.getValue());
            if (pos >= 0) {
                Project album = (Project) adapter.getTracks().get(pos);
                album.setTempoMode(OnOffFlag.ON.getValue());
            } else {
                pos = 0;
            }

            adapter.notifyItemChanged(pos);
            adapter.setTrackMuted(true, entry.getValue());
        }
        adapter.notifyTracksChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Skipped when a service reference already exists. BIND_AUTO_CREATE creates the service if it
     * is not running, and the result is stored in bound.
     */
    public void bindHighQualityService() {
        if (service != null) {
            return;
        }
        LogUtils.debug("bindHighQualityService");
        Intent intent = new Intent(appContext, HighQualityService.class);
        bound = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Marks the cancel as requested before anything else, then builds the request from the saved
     * parameter. With no parameter, code 900 is logged and nothing is sent. A missing title logs
     * 901, but the request is still sent without operationId. A JSONException logs 902 and sends
     * nothing. onCancelResponse handles the server's reply.
     */
    public void cancelStudioTuning() {
        CloudConfig.cancelRequested = true;
        String operationId = null;
        SessionViewModel.SessionResult param = HighQualitySettings.getInstance().getParam();
        if (param == null) {
            TaskExecutor.getInstance().execute(() -> showCancelNoDataError());
            return;
        }
        operationId = param.title;
        if (operationId == null) {
            TaskExecutor.getInstance().execute(() -> showCancelNoOperationError());
            LogUtils.errorWithTag(tag, " cancel studio tunning operationid is null");
        }
        JSONObject requestBody = new JSONObject();
        try {
            AccountManager accountManager = AccountManager.getInstance(MusicProApp.getAppContext());
            String userId = accountManager.getUserId();
            requestBody.put("sub", userId);
            if (operationId != null) {
                requestBody.put("operationId", operationId);
            }
            requestBody.put("androidId", DeviceIdUtils.getAndroidId());
            // Project and track ids are taken from the first track, and the saved paths are sent
            // as the actions array.
            requestBody.put("projectId", param.tracks.get(0).getKind());
            requestBody.put("trackId", param.tracks.get(0).getTrackId());
            JSONArray actionsArray = new JSONArray();
            for (String action : param.paths) {
                actionsArray.put(action);
            }

            requestBody.put("actions", actionsArray);
        } catch (JSONException e) {
            TaskExecutor.getInstance().execute(() -> showCancelBodyError());
            LogUtils.error("cancel Studio Tuning error body: " + e);
            return;
        }

        AwsApiClient.requestApiAsync("api/v1/audio/convert/cancel", requestBody,
                this::onCancelResponse);
    }

    /**
     * When the service runs and is bound, refreshes serviceState and replays its current download
     * items into the adapter; when it runs but is not bound, binds instead.
     */
    public void reconnectService() {
        if (isServiceRunning()) {
            if (service != null && service.isRunning()) {
                serviceState = service.getSourceValue();
                List<CountInItem> items = service.getDownloadItems();
                if (items != null) {
                    onDownloadItems(items);
                }
            } else {
                //bind new service
                bindHighQualityService();
            }
        }
    }

    /**
     * -1, 0, 4, 5, 6 and 7 count as not in progress, and 1, 2 and 3 as in progress. Any other
     * value, such as 8, logs a warning and returns false.
     */
    public boolean isCloudStatusNotInProgress() {
        boolean result = true;
        switch (cloudStatus) {
            case -1, 0, 4, 5, 6, 7 -> result = true;
            case 1, 2, 3 -> result = false;
            default -> {
                LogUtils.warn("cloudStatusNotInProgress unhandled cloud status " + cloudStatus);
                result = false;
            }
        }
        return result;
    }

    /**
     * Null while not bound.
     */
    public HighQualityService.HighQualityBinder getServiceHandle() {
        return this.service;
    }

    /**
     * When set, it replaces the adapter updates in applySettings and shifts rows in updateState.
     */
    public interface SettingsChangeListener {
        void onSettingsChanged(HashMap<Integer, Integer> trackMap);
    }

    public interface TrackProgressListener {
        void onItemsUpdated(List<CountInItem> states);

        void onItemsCompleted(CountInItem[] items);
    }

    /**
     * Every call in this class passes isRecovery as true.
     */
    public interface TaskListener {
        void onTaskFinished(long projectId);

        void onTaskFailed(long projectId, int trackId, boolean isRecovery);
    }

    public interface CancelListener {
        void refreshUI();
    }

    /**
     * Gates whether results are applied now or saved for restoreSettings.
     */
    public interface StateChecker {
        boolean isReady();
    }
}
