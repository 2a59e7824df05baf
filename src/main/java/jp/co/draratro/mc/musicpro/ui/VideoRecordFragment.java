/*
 * Records camera video while capturing a microphone take, optionally against one imported track
 * held at index 1 of viewModel.takes, then exports the result. A record click sends the camera
 * recorder command 9 through startVideoRecording. Once the recorder reports a start, a prompt
 * sound plays, and startRecording begins audio capture and playback after the prompt's length plus
 * 300 ms. Stopping sends command 10, and onRecordFinished stops audio, stores the measured delay
 * and exports the file. onPause and hiding run stopAll, onPause also closes the camera, and
 * onResume reopens the saved camera once stopAll has set isRestarting.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchTarget;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.base.BaseDataBindingFragment;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2;
import jp.co.draratro.mc.musicpro.controller.record.AudioRecordController;
import jp.co.draratro.mc.musicpro.controller.record.RecordControl;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.databinding.FragmentVideoRecordBinding;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.RecordingFileConfig;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.shoots.CameraConfig;
import jp.co.draratro.mc.musicpro.shoots.CameraController;
import jp.co.draratro.mc.musicpro.shoots.CameraDeviceHelper;
import jp.co.draratro.mc.musicpro.shoots.CameraOptions;
import jp.co.draratro.mc.musicpro.shoots.CameraRecorder;
import jp.co.draratro.mc.musicpro.shoots.CameraUtil;
import jp.co.draratro.mc.musicpro.shoots.GestureTextureView;
import jp.co.draratro.mc.musicpro.shoots.RecordCallback;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.OptionDialogHelper;
import jp.co.draratro.mc.musicpro.ui.dialog.NoticeDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.ConfirmDialogHelper;
import jp.co.draratro.mc.musicpro.ui.monitor.MonitorPresenter;
import jp.co.draratro.mc.musicpro.ui.view.RecordingWaveSurfaceView;
import jp.co.draratro.mc.musicpro.ui.view.volume.volumeview.VolumeSeekbar;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoRecordViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.TrackListAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.BaseWaveformController;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.WaveformZoomController;
import jp.co.draratro.mc.musicpro.ui.waveform.util.SimplePopupMenu;
import jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase;
import jp.co.draratro.mc.musicpro.util.AppActivityManager;
import jp.co.draratro.mc.musicpro.util.AudioDeviceUtils;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TakeNamer;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TimingState;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.WaveformLoader;
import jp.co.draratro.mc.musicpro.video.export.ExportFrameRate;

public class VideoRecordFragment
        extends BaseDataBindingFragment<FragmentVideoRecordBinding, VideoRecordViewModel, VideoActivity>
        implements MetronomeController.PositionListener {

    /**
     * Tag for the debug line MainHandler writes; it is assigned in the static block rather than
     * here.
     */
    private static final String LOG_TAG;

    /**
     * The headset receiver listens for this action only; any such broadcast stops playback, video
     * and audio recording and resets the metronome.
     */
    private static final String HEADSET_PLUG_ACTION = "android.intent.action.HEADSET_PLUG";

    /**
     * Path handed to the recorder when it is prepared for monitoring only (startMonitoring); a
     * real take gets a path built from the current time in startAudioRecording instead.
     */
    private static final String DEFAULT_TAKE_PATH = "/Take_00";
    /**
     * Asset names of the two prompt sounds loaded into the SoundPool; playPromptSound compares its
     * name argument with RECORD_START_SOUND to decide whether audio recording follows the sound.
     */
    public static final String RECORD_START_SOUND = "RecStart.wav";
    public static final String RECORD_STOP_SOUND = "RecStop.wav";

    /**
     * Debounce window between camera switch and record clicks, and the delay before the record and
     * stop buttons are enabled again after a tap.
     */
    private static final long ONE_SECOND_MS = 1000L;
    /**
     * Message code on which MainHandler saves the finished video file as a take.
     */
    private static final int MSG_SAVE_TAKE = 1;
    private static final int FLAG_TWO = 1;
    public static final int PREVIEW_MODE = 1;

    /**
     * SHORT_DELAY_MS spaces the pause and resume around a seek-bar drag; MEDIUM_DELAY_MS is the
     * wait before the binding is dropped after onDestroyView.
     */
    public static final int SHORT_DELAY_MS = 200;
    public static final int MEDIUM_DELAY_MS = 500;
    /**
     * Added to the start prompt's length, both as the wait before startRecording runs and as the
     * delay stored in startTimeMillis.
     */
    private static final int START_DELAY_MS = 300;

    /**
     * The title text is capped at this many dp when the user's font scale makes the same number of
     * sp larger than dp.
     */
    private static final int TEXT_SIZE_DP = 16;

    public static final String TAKE_NAME_PREFIX = "Take_";

    /**
     * How long play and pause stay disabled after a play or pause tap.
     */
    private static final int CONTROLS_DELAY_MS = 600;
    public static final int DEBOUNCE_MS = 1000;
    /**
     * Grace added to the ten-minute limit before RecordProgressListener ends the recording.
     */
    private static final long SEEK_THRESHOLD_MS = 150L;
    public static final int MAX_COUNT = 10;
    /**
     * Every export frame rate; setupFrameRates keeps the entries the open camera supports, in this
     * list's order.
     */
    private static final List<ExportFrameRate> FRAME_RATES;
    /**
     * Both are set in the static block from TimeUnit: one minute in ms, and ten times that;
     * TEN_MINUTES_MS is the seek-bar end when no track is imported.
     */
    public static final int ONE_MINUTE_MS;
    public static final int TEN_MINUTES_MS;

    /**
     * Metronome, count-in and shift control; it is released by stopAll and built again in
     * onResume.
     */
    private MetronomeController transportController;
    /**
     * Receives audio frames during recording; a RecordProgressListener created in setupSeekbar
     * that holds this fragment weakly.
     */
    private AudioRecordController.FrameDataListener recordProgressListener;
    private TextureView.SurfaceTextureListener surfaceListener;
    private GestureTextureView.GestureListener gestureListener;
    private VolumeDialog audioSettingsDialog;
    private OptionDialogHelper exportDialog;
    private SurfaceTexture previewTexture;
    /**
     * The project being recorded into; onTakesChanged copies the take list into it, and it carries
     * the saved frame rate for each lens.
     */
    private Scene project;
    /**
     * First entry of the take list; saveVideoTake saves the video file under it.
     */
    private Project currentTake;
    /**
     * Name for the next take, derived from the highest take number plus one; startAudioRecording
     * rebuilds it from TAKE_NAME_PREFIX, so a maximum of 2 gives Take_3.
     */
    private String takeName;
    private MixerViewModel recordViewModel;
    /**
     * Project length from the previous updateDuration call; the zoom listener is told only when
     * the length changes or is 0.
     */
    private int lastTakeEnd;
    /**
     * Rate shown on the frame rate button and passed to the recorder and to export; null only
     * while setupCamera looks for a saved rate.
     */
    private ExportFrameRate selectedFrameRate;
    private TrackListAdapter waveformAdapter;
    /**
     * Zoom state of the timeline; its step is the progress bar maximum and half the step is the
     * visible range used by the recording views.
     */
    private WaveformZoomController scrollController;
    private BaseWaveformController.PositionListener zoomListener;
    private List<Project> takeList;
    /**
     * Take the recording goes into, chosen from the adapter's selected row in startRecording; null
     * before the first recording.
     */
    private Project selectedTake;
    /**
     * Playhead capped at CommonDialogs.TEN_MINUTES_MILLIS (updateSeekPosition), or the playhead
     * when the metronome stops; startAudioRecording starts from it when it lies past the layout's
     * end.
     */
    private int maxRecordPosition;
    /**
     * Timeline position in ms where the current take starts; rewind, stop and the end of a
     * recording return the playhead here.
     */
    private int startPosition;
    /**
     * Set in onDestroyView; the tasks posted by disableControlsTemporarily and
     * updateRecordingViews check it because the binding is dropped 500 ms later.
     */
    private volatile boolean isDestroyed;
    /**
     * Width of the live waveform: the screen width minus the track header offset, measured at each
     * recording start.
     */
    private int viewWidthPx;
    private AudioTrackPlayer2 playbackController;
    /**
     * Set when a drag starts during playback, so that the end of the drag resumes playback.
     */
    private boolean seekInProgress;
    /**
     * Height of the live recording waveform from resources; updateWaveformLayout centers the
     * waveform on the recording row with it.
     */
    private float waveformHeight;
    /**
     * Selection popup over the tracks: its mode and bounds drive interceptTouchEvent, and its two
     * buttons replace or delete the imported track.
     */
    private SimplePopupMenu overlayController;
    /**
     * One-shot listener that sizes the preview once; it removes itself and sets this field to null
     * on its first run.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Limit dialog kept so its cancelable flag can be set after show.
     */
    private DialogNormal<DialogNormal> confirmDialog;
    private AssetManager assets;
    private CameraController cameraController;
    private Handler mainHandler;
    /**
     * Configuration passed to the recorder with command 9 when video recording starts.
     */
    private CameraConfig cameraEvents;
    private CameraRecorder cameraRecorder;
    private MonitorPresenter audioMonitor;
    /**
     * Time of the last redraw in onRecordProgress; redraws are at most 100 ms apart.
     */
    private long lastUpdateTime;
    private float previewScale = 0f;
    /**
     * Created once in startOrientationListener and disabled in onDetach.
     */
    private OrientationEventListener orientationListener = null;
    /**
     * True from a record click until stop; updateRotation and the orientation listener ignore
     * changes meanwhile.
     */
    private boolean orientationLocked = false;
    /**
     * Last rotation code applied; -1 makes the first call apply whatever code it gets.
     */
    private int rotation = -1;
    /**
     * Assumes the back lens until a device opens.
     */
    private boolean backCameraOpen = true;
    /**
     * Bitrate passed to export; setFrameRate replaces it with the recorder's value and saves it
     * for the project.
     */
    private int bitrate = 4000000;
    /**
     * The audio recorder, built in onPostBind; it serves both monitoring (DEFAULT_TAKE_PATH) and
     * real takes.
     */
    private RecordControl recorder = null;
    /**
     * Set by stopAll and cleared in onResume. While set, progress frames are dropped, play state
     * changes skip the record button, a finished recording exports without closing the page, and
     * onResume reopens the saved camera.
     */
    private boolean isRestarting = false;
    /**
     * String form of the camera id saved for the project, or of the open camera when the fragment
     * pauses.
     */
    private String cameraId = "";
    /**
     * Holds both prompt sounds; created in preparePromptSound and released in onDestroyView.
     */
    private SoundPool promptSoundPool = null;
    /**
     * Frame rates the open camera supports, rebuilt by setupFrameRates each time a camera is set
     * up.
     */
    private List<ExportFrameRate> availableFrameRates = new ArrayList<>();
    private PopupWindow frameRatePopup = null;
    /**
     * Path of the last finished recording; when that file still exists on resume, the page closes
     * instead of restarting the camera.
     */
    private String pendingFilePath = "";
    /**
     * Set by RecordProgressListener when the ten-minute limit ends a recording; the finished
     * recording then shows the limit dialog, which clears it.
     */
    private boolean isPendingImport = false;
    /**
     * Times of the last camera switch and the last record click, compared so neither action
     * follows the other within a second.
     */
    private long lastCameraClickMs = 0L;
    private long lastRecordClickMs = 0L;
    /**
     * Ids returned by SoundPool.load for the two prompts.
     */
    private int startSoundId = 0;
    private int stopSoundId = 0;
    /**
     * Last raw orientation angle from the listener, logged with each recording.
     */
    private int currentVolume = 0;
    /**
     * When this page last came into view; screen-change analytics report the time since then.
     */
    private long lastResumeMs = 0L;
    /**
     * Length of the start prompt in ms, read when the sounds are loaded.
     */
    private int promptDurationMs = 0;
    /**
     * Set by checkTrackTouch when a touch falls inside the track area.
     */
    private boolean hasPendingTap = false;

    /**
     * Camera device events from CameraController. On open, the device goes to the recorder as
     * command 1; the preview (command 2) starts here only when the preview texture already exists,
     * and otherwise onSurfaceTextureAvailable starts it.
     */
    private CameraDeviceHelper.StateCallback cameraDeviceCallback = new CameraDeviceHelper.StateCallback() {
        @Override
        public void onClosed() {
            super.onClosed();
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            LogUtils.debugWithTag("zoom", "onDeviceOpened");
            super.onOpened(cameraDevice);
            // backCameraOpen holds the lens direction that updateRotation uses to pick the angle.
            backCameraOpen = isBackCamera(cameraDevice);
            // The rotation is forced because the lens may have changed while the rotation code
            // stayed the same.
            if (previewTexture != null && getContext() != null) {
                updateRotation(rotation, true);
                cameraRecorder.sendCommandWithArg(1, cameraDevice);
                cameraRecorder.sendCommandWithArgs(2, previewTexture, recordingCallback);
            } else {
                cameraRecorder.sendCommandWithArg(1, cameraDevice);
            }
        }
    };

    /**
     * Whatever the broadcast says, the same full stop runs: playback pauses, video and audio
     * recording stop and the metronome resets.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausePlayback();
            if (cameraRecorder != null && cameraRecorder.isRecording()) {
                stopVideoRecording();
            }
            stopAudioRecording();
            transportController.onReset();
        }
    };

    /**
     * Any input or output device change rebuilds the audio engine and picks the input again; a
     * change involving any device other than a remote submix also goes through
     * onAudioRouteChanged, which stops an active session.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        @SuppressLint("WrongConstant")
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // True when any device in the batch is not a remote submix.
            boolean checkGotBuiltinMic = false;
            for (AudioDeviceInfo device : addedDevices) {
                if (device.getType() != AudioDeviceInfo.TYPE_REMOTE_SUBMIX) {
                    checkGotBuiltinMic = true;
                    break;
                }
            }
            resetAudioEngine();
            if (checkGotBuiltinMic) {
                onAudioRouteChanged();
            }
            // Only additions run checkWiredMic, so plugging in a wired mic can bring up its
            // prompt.
            updateInputDevice();
            refreshMonitorSettingDialog();
            checkWiredMic();
            audioMonitor.updatePopup();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            boolean checkGotBuiltinMic = false;
            for (AudioDeviceInfo device : removedDevices) {
                if (device.getType() != AudioDeviceInfo.TYPE_REMOTE_SUBMIX) {
                    checkGotBuiltinMic = true;
                    break;
                }
            }
            resetAudioEngine();
            if (checkGotBuiltinMic) {
                onAudioRouteChanged();
            }
            updateInputDevice();
            audioMonitor.updatePopup();
            refreshMonitorSettingDialog();
        }
    };

    /**
     * Called from the monitor setting dialog; monitoring is then re-applied.
     */
    private final OptionDialogHelper.ActionCallback exportDialogCallback = () -> onMonitorSettingChanged();

    /**
     * Confirming the wired-mic prompt opens the monitor setting dialog.
     */
    private final ConfirmDialogHelper.ConfirmCallback micDialogCallback = new ConfirmDialogHelper.ConfirmCallback() {
        @Override
        public void onConfirmed() {
            showMonitorSettingDialog();
        }
    };

    /**
     * Events from the camera recorder; the handlers that touch views are posted to the UI thread
     * through ThreadUtils.
     */
    private RecordCallback recordingCallback = new RecordCallback() {
        // Ends the session: playback and audio stop, the metronome resets and the playhead returns
        // to startPosition. The delay measured for this take (startTimeMillis) is added to
        // TimingState.audioGapTime and stored for the project before the counters reset.
        private void onRecordFinishedOnUi(String filePath) {
            resetPlayback();
            stopAudioRecording();
            transportController.onReset();
            binding.waveformLayout.setSeekbarPosition(startPosition);
            updateSeekPosition(startPosition);
            recordViewModel.setPosition(startPosition);
            viewModel.setRecordingStarted(false);
            // For example a 500 ms prompt makes startTimeMillis 800, and those 800 ms are added to
            // the running gap.
            TimingState.audioGapTime = (int) (TimingState.audioGapTime + startTimeMillis);
            viewModel.updateRecordDelay(project.getId(), TimingState.audioGapTime);
            TimingState.resetCounters();
            pendingFilePath = filePath;
            // A normal stop exports and then closes the page; a limit stop exports without closing
            // and shows the limit dialog, whose OK closes the page; a stop from stopAll only
            // exports.
            if (!isPendingImport && !isRestarting) {
                exportVideo(filePath, true);
            } else if (isPendingImport) {
                exportVideo(filePath, false);
                showRecordLimitDialog(filePath);
            } else {
                exportVideo(filePath, false);
            }
        }

        private void playStartSound() {
            playPromptSound(RECORD_START_SOUND, startSoundId);
        }

        @Override
        public void onProgress(int progressPercent) {
            super.onProgress(progressPercent);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onFrame(byte[] waveData, int length, int punctualMax) {
            super.onFrame(waveData, length, punctualMax);
            // Each captured frame makes the recorder handle command 7.
            cameraRecorder.sendCommand(7);
        }

        @Override
        public void onRecordFinished(String filePath, boolean cancelled) {
            super.onRecordFinished(filePath, cancelled);
            ThreadUtils.runOnUiThread(() -> onRecordFinishedOnUi(filePath));
        }

        @Override
        public void onRecordStarted(boolean isResult) {
            // A failed start plays no prompt, and since startRecording is only scheduled from the
            // prompt, no audio recording begins either.
            if (!isResult) {
                return;
            }
            ThreadUtils.runOnUiThread(() -> playStartSound());
        }

        @Override
        public void onRecordError(String filePath, int recordWidth, int recordHeight) {
            // An error only clears the recording-started flag, which brings back the idle
            // controls.
            viewModel.setRecordingStarted(false);
        }

        @Override
        public void onViewChanged(int width, int height) {
            super.onViewChanged(width, height);
            LogUtils.debugWithTag("camera", " onViewChange width:" + width + ", height:" + height);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private long startTimeMillis = 0L;

    static {
        LOG_TAG = "jp.co.draratro.mc.musicpro.ui.a8";
        FRAME_RATES = ExportFrameRate.getFrameRateList();
        ONE_MINUTE_MS = (int) TimeUnit.MINUTES.toMillis(1L);
        TEN_MINUTES_MS = ONE_MINUTE_MS * 10;
    }

    /**
     * Observer of the view model's recording-started flag, set on a record click and cleared when
     * recording ends; the parameter is that flag. The screen stays on, switch camera and import
     * are locked, and the recording views replace the idle ones.
     */
    private void onRecordingStateChanged(Boolean isOrientationLocked) {
        updateKeepScreenOn();
        updateSwitchCameraButton(isOrientationLocked);
        updateImportEnabled(isOrientationLocked);
        updateRecordingViews(!isOrientationLocked);
    }

    /**
     * Applies the recorder orientation for a rotation code from the orientation listener (1, 0 or
     * 9). Nothing changes while orientation is locked for recording, and an unchanged code is
     * ignored unless forced. backCameraOpen holds whether the open lens faces back. Code 1 gives 90
     * for back and 270 for front. Code 9 gives 270 for back and 90 for front. Code 0 only sets the
     * front lens to 90.
     */
    private void updateRotation(int rotation, boolean isForceUpdate) {
        if (cameraRecorder == null) {
            return;
        }
        if (orientationLocked) {
            return;
        }
        if (!isForceUpdate && this.rotation == rotation) {
            return;
        }
        // Stored before applying, so the same code is skipped next time unless forced.
        this.rotation = rotation;
        boolean backCamera = isBackCameraOpen();
        if (rotation == 1) {
            if (backCamera) {
                cameraRecorder.setOrientation(90);
            } else {
                cameraRecorder.setOrientation(270);
            }
        } else if (rotation == 0) {
            if (!backCamera) {
                cameraRecorder.setOrientation(90);
            }
        } else if (rotation == 9) {
            if (backCamera) {
                cameraRecorder.setOrientation(270);
            } else {
                cameraRecorder.setOrientation(90);
            }
        }
    }

    /**
     * Observer of viewModel.takes: the list is copied into the project first, even when the view
     * is gone. An empty list resets the track type to vocal. With a track imported at index 1, the
     * seek bar end is pinned to its start and scrolling is disabled; otherwise the timeline runs
     * to ten minutes.
     */
    private void onTakesChanged(List<Project> takes) {
        project.setTracks(takes);
        if (takes.size() == 0) {
            viewModel.setTrackType(TrackType2.TRACK_TYPE_VOCAL);
        }
        if (getContext() == null) {
            return;
        }
        if (takes.size() > 0) {
            currentTake = takes.get(0);
            // For example a highest take number of 4 names the next take from 5.
            takeName = TakeNamer.takeNameFor(currentTake.getMaxNumber() + 1);
            updateDuration(true);
            waveformAdapter.setData(takes);
            // Keeps the setting store's list of takes in step with the live value.
            viewModel.getSettingStore().updateTakes(viewModel.takes.getValue());
            if (hasBackgroundTrack()) {
                int startPos = takes.get(1).getStartTime();
                binding.waveformLayout.updateSeekbarEnd(startPos, false);
                binding.waveformLayout.setSeekBarAndScrollViewDisable(true);
                transportController.setupMetronome(false);
                // an imported track starts where the count-in ends (onPositionChanged)
                transportController.seekToPosition();
            } else {
                binding.waveformLayout.setSeekBarAndScrollViewDisable(false);
                binding.waveformLayout.updateSeekbarEnd(TEN_MINUTES_MS, true);
            }
        }
        // Play, rewind and the volume button act only on an imported track; rewind also needs the
        // playhead away from 0.
        binding.playButton.setEnabled(hasBackgroundTrack());
        binding.playButton.setAlpha(hasBackgroundTrack() ? 1.0f : 0.5f);
        binding.rewindButton.setEnabled(hasBackgroundTrack() && binding.waveformLayout.getSeekbarPosition() != 0);
        binding.rewindButton.setAlpha(!hasBackgroundTrack() || binding.waveformLayout.getSeekbarPosition() == 0 ? 0.5f : 1.0f);
        binding.waveformLayout.getVolumeButton().setEnabled(hasBackgroundTrack());
    }

    /**
     * The screen stays on while recording or playing and may turn off otherwise.
     */
    private void updateKeepScreenOn() {
        if (!recordViewModel.isRecording() && !recordViewModel.isPlaying()) {
            activityRef.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activityRef.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void onMonitorSettingClick(View view) {
        showMonitorSettingDialog();
    }

    /**
     * Marks the selected take as being recorded or not; does nothing before startRecording has
     * chosen a take.
     */
    private void setTakeRecording(boolean isSelected) {
        if (selectedTake != null) {
            selectedTake.setSelected(isSelected);
        }
    }

    /**
     * With the Oboe engine, mic setting 1 stops the monitor and any other value rebuilds the
     * engine; monitoring then restarts, the input device is picked again and the popup refreshes.
     */
    private void onMonitorSettingChanged() {
        if (AppUtils.isOboeEnabled()) {
            if (new PreferenceStore(requireContext()).getMicSettings() == 1) {
                audioMonitor.stopMonitoring();
            } else {
                OboeManager.getInstance().initEngine();
            }
        }
        startMonitoring();
        updateInputDevice();
        audioMonitor.updatePopup();
    }

    private void setPreviewRotation(int rotation) {
        binding.previewView.setRotation(rotation);
    }

    /**
     * Runs 500 ms after onDestroyView.
     */
    private void clearBinding() {
        binding = null;
    }

    /**
     * Needs overlayController and waveformAdapter, which onPostBind creates first. The expanded
     * and collapsed play mode buttons share one listener, as do the monitor on and off buttons.
     */
    private void setupClickListeners() {
        binding.backButton.setOnClickListener(view -> onBackClick(view));
        binding.menuButton.setOnClickListener(view -> onMenuClick(view));
        binding.recordButton.setOnClickListener(view -> onRecordClick(view));
        binding.stopButton.setOnClickListener(view -> onStopClick(view));
        binding.playButton.setOnClickListener(view -> onPlayClick(view));
        binding.pauseButton.setOnClickListener(view -> onPauseClick(view));
        binding.rewindButton.setOnClickListener(view -> onRewindClick(view));
        binding.frameRateButton.setOnClickListener(view -> onFrameRateClick(view));
        binding.switchCameraButton.setOnClickListener(view -> onSwitchCameraClick(view));
        View.OnClickListener playModeListener = view -> onPlayModeClick(view);
        binding.playModeButton.setOnClickListener(playModeListener);
        binding.playModeButtonCollapsed.setOnClickListener(playModeListener);
        View.OnClickListener monitorListener = view -> onMonitorClick(view);
        binding.monitorOffButton.setOnClickListener(monitorListener);
        binding.monitorOnButton.setOnClickListener(monitorListener);
        overlayController.setSecondaryClickListener(view -> onReplaceImportClick(view));
        overlayController.setPrimaryClickListener(view -> onDeleteImportClick(view));
        waveformAdapter.setItemClickListener(view -> onImportClick(view));
        binding.waveformLayout.setVolumeClickListener(view -> onVolumeClick(view));
    }

    /**
     * Posted by disableControlsTemporarily 600 ms after a play or pause tap; skipped once the view
     * is gone.
     */
    private void enablePlayControls() {
        if (isDestroyed) {
            return;
        }
        binding.playButton.setEnabled(true);
        binding.pauseButton.setEnabled(true);
    }

    /**
     * Opens a list of the available rates above the frame rate button; not while recording, not
     * with fewer than two rates, and not while it is already open.
     */
    private void showFrameRatePopup() {
        if (frameRatePopup != null && frameRatePopup.isShowing()) {
            return;
        }
        if (!isRecording() && availableFrameRates.size() > 1) {
            View popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_frame_rate, null);
            PopupWindow window = new PopupWindow(getContext());
            frameRatePopup = window;
            window.setContentView(popupView);
            ListView listView = popupView.findViewById(R.id.frame_rate_list);
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return availableFrameRates.size();
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View contentView, ViewGroup parent) {
                    if (contentView == null) {
                        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.item_frame_rate, null);
                    }
                    TextView textView = (TextView) contentView;
                    textView.setText(availableFrameRates.get(position).getLabel());
                    // Current FPS
                    if (selectedFrameRate == availableFrameRates.get(position)) {
                        textView.setTextColor(getResources().getColor(R.color.frame_rate_selected_text, null));
                        // The first and last rows get their own top and bottom backgrounds, the
                        // rows between a plain color; the selected row uses the selected variants.
                        if (position == 0) {
                            textView.setBackgroundResource(R.drawable.bg_frame_rate_top_selected);
                        } else if (position == availableFrameRates.size() - 1) {
                            textView.setBackgroundResource(R.drawable.bg_frame_rate_bottom_selected);
                        } else {
                            textView.setBackgroundColor(getResources()
                                    .getColor(R.color.frame_rate_selected_background, null));
                        }
                    } else {
                        textView.setTextColor(getResources().getColor(R.color.frame_rate_text, null));
                        if (position == 0) {
                            textView.setBackgroundResource(R.drawable.bg_frame_rate_top);
                        } else if (position == availableFrameRates.size() - 1) {
                            textView.setBackgroundResource(R.drawable.bg_frame_rate_bottom);
                        } else {
                            textView.setBackgroundColor(getResources()
                                    .getColor(R.color.frame_rate_background, null));
                        }
                    }
                    return contentView;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // A pick only records the rate; it is applied and saved when the popup closes
                    // (onFrameRatePopupDismissed).
                    selectedFrameRate = availableFrameRates.get(position);
                    if (frameRatePopup != null && frameRatePopup.isShowing()) {
                        frameRatePopup.dismiss();
                    }
                }
            });
            window.setBackgroundDrawable(null);
            // Outside touches close the list, and being focusable it receives the back key.
            window.setOutsideTouchable(true);
            window.setFocusable(true);
            int lableHeight = getResources().getDimensionPixelSize(R.dimen.frame_rate_item_height);
            // The negative offset lifts the list by its full height, so its bottom meets the
            // anchor's bottom edge; for example 3 rows of 40 px give -120.
            int verticalOffset = -lableHeight * availableFrameRates.size();
            window.setWidth(getResources().getDimensionPixelSize(R.dimen.frame_rate_list_width));
            window.setHeight(lableHeight * availableFrameRates.size());
            window.setOnDismissListener(() -> onFrameRatePopupDismissed());
            window.showAsDropDown(binding.frameRateButton, 0, verticalOffset, 88);
        }
    }

    /**
     * Posted by disableControlsTemporarily one second after a record or stop tap.
     */
    private void enableRecordControls() {
        // the page may have closed after the take within the second
        if (isDestroyed) {
            return;
        }
        binding.recordButton.setEnabled(true);
        binding.stopButton.setEnabled(true);
    }

    /**
     * Shown after the ten-minute limit ended a recording. OK closes the record page, the dialog
     * can't be cancelled, and isPendingImport is cleared so the next finished recording doesn't
     * show it again.
     */
    private void showRecordLimitDialog(String path) {
        pendingFilePath = path;
        (confirmDialog = new DialogNormal<>()).setMessage(R.string.record_limit_reached, 10)
                .setOkButton(new DialogNormal.ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(DialogNormal dialog, View view) {
                        ((VideoActivity) getContext()).closeRecordPage();
                        return false;
                    }
                }).show();
        confirmDialog.setCancelable(false);
        isPendingImport = false;
    }

    /**
     * Maps the setting to an analytics index: 30 gives 2, 60 gives 3 and any other value gives 1;
     * logged from setFrameRate on a background task.
     */
    private void logFrameRateSetting() {
        int settingValue = selectedFrameRate.getSettingValue();
        int streamIndex;
        if (settingValue != 30) {
            if (settingValue != 60) {
                streamIndex = 1;
            } else {
                streamIndex = 3;
            }
        } else {
            streamIndex = 2;
        }
        LogUtils.debugWithTag("TAG", "fpsSettings: " + streamIndex);
        AnalyticsEvents.logVideoFpsChanged(requireContext(), streamIndex);
    }

    /**
     * One helper instance is created on first use and reused.
     */
    private void showMonitorSettingDialog() {
        if (exportDialog == null) {
            exportDialog = new OptionDialogHelper();
        }
        exportDialog.show(this, exportDialogCallback);
    }

    /**
     * Runs when export ends; the page closes only when asked to and the host is a VideoActivity.
     */
    private void onExportFinished(boolean showAfterExport) {
        if (showAfterExport && getActivity() instanceof VideoActivity) {
            ((VideoActivity) getActivity()).closeRecordPage();
        }
    }

    /**
     * Scans the inputs for a USB or wired headset. At the first one found, the connection is
     * logged in the background, and the prompt is wanted only when the audio source setting is 1.
     * The prompt then shows unless it was shown before or the AppUtils check at the end fails.
     */
    private void checkWiredMic() {
        AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        int targetAudioSource = viewModel.getAudioSource(requireContext());
        boolean shouldDisplay = false;
        for (int index = 0; index < devices.length; index++) {
            int deviceType = devices[index].getType();
            if (!AudioDeviceUtils.isUsbOrWiredHeadset(deviceType)) {
                continue;
            }
            LogUtils.debug("Connected wired mic (deviceType:" + deviceType + ")");
            shouldDisplay = targetAudioSource == 1;
            TaskExecutor.getInstance().execute(() -> logWiredMic());
            break;
        }
        // Once the view model reports the prompt as already shown, nothing more happens; the
        // logging above still runs.
        if (viewModel.isWiredMicDialogShown(requireContext())) {
            return;
        }
        if (shouldDisplay && AppUtils.isMusicProExclusive()) {
            new ConfirmDialogHelper().show(this, micDialogCallback);
        }
    }

    /**
     * A touch while the frame rate list is open closes the list and is consumed; any other goes
     * through interceptTouchEvent (the touch point the track rows read, the selection).
     */
    public boolean handleOverlayTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && frameRatePopup != null && frameRatePopup.isShowing()) {
            frameRatePopup.dismiss();
            return true;
        }
        return interceptTouchEvent(event);
    }

    /**
     * Back while the frame rate list is open only closes the list.
     */
    public boolean handleBackPress() {
        if (frameRatePopup != null && frameRatePopup.isShowing()) {
            frameRatePopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * The menu closed: the time on this page is counted from now.
     */
    public void markResumeTime() {
        lastResumeMs = System.currentTimeMillis();
    }

    /**
     * A track was imported (+ Track, or Replace on the imported row): it takes the imported row.
     */
    public void addTake(Project project) {
        if (project != null) {
            addImportedTake(project);
        }
    }

    /**
     * Back leaves for the video list, logging the time spent since lastResumeMs.
     */
    private void onBackClick(View view) {
        activityRef.onBackPressed();
        AnalyticsEvents.logScreenChanged("video_rec_page", "video_list_page", System.currentTimeMillis() - lastResumeMs);
    }

    /**
     * Fits the live waveform overlay and its timeline to the current zoom: the scroll controller's
     * step is the progress bar maximum and half the step the visible range, so a step of 20000
     * gives 10000. Needs selectedTake, which startRecording sets first.
     */
    private void setupRecordingWaveform() {
        if (getContext() == null) {
            return;
        }
        updateWaveformLayout();
        int maxSeekBarPos = scrollController.getStep();
        float seekBarGap = (float) scrollController.getRatio();
        binding.recordProgressBar.setMax(maxSeekBarPos);
        binding.recordingWaveView.reset();
        RecordingWaveSurfaceView waveView = binding.recordingWaveView;
        long maxRange = maxSeekBarPos / 2;
        waveView.setScaleAndTitle(seekBarGap, maxRange, selectedTake.getName());
        binding.recordingWaveView.setStartPosition(startPosition);
        binding.recordingWaveView.setRegionManager(waveformAdapter.getRegionManager(), selectedTake);
        binding.recordingTimeline.applyZoomState(seekBarGap, maxRange, binding.waveformLayout.getSeekBar());
        binding.recordingTimeline.setMarkView(binding.markView);
        binding.recordingTimeline.setStartPosition(startPosition);
    }

    /**
     * Opening the menu logs the screen change and wires the monitor setting row of the inflated
     * menu view.
     */
    private void onMenuClick(View view) {
        try {
            AnalyticsEvents.logScreenChanged("video_rec_page", "menu_main_page", System.currentTimeMillis() - lastResumeMs);
            setupMenuView(MenuViewController.createMenuView(binding.rootLayout, this));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("VideoRecordFragment.MenuViewController.showView " + e);
        }
    }

    /**
     * Needs the imported track at index 1; its start time and the playhead go to the metronome's
     * shift display anchored on the menu button.
     */
    private void showShiftPlayView() {
        int seekBarPosition = binding.waveformLayout.getSeekbarPosition();
        int shiftPlayStartTime = viewModel.takes.getValue().get(1).getStartTime();
        LogUtils.info("showShiftPlayView bgmStartTime: " + shiftPlayStartTime + " seekBarPosition: " + seekBarPosition);
        transportController.showShiftPlay(seekBarPosition, shiftPlayStartTime, binding.menuButton);
    }

    private void onPlayModeClick(View view) {
        transportController.showPopup(view);
    }

    /**
     * Re-seeks the player to the playhead, tells the metronome where its count-in stops, then
     * starts the player. When already playing it returns after only enabling rewind.
     */
    private void startPlayback() {
        binding.rewindButton.setEnabled(true);
        binding.rewindButton.setAlpha(1.0f);
        if (recordViewModel.isPlaying()) {
            return;
        }
        binding.waveformLayout.seekTo(binding.waveformLayout.getSeekbarPosition(), false);
        updateSeekPosition(binding.waveformLayout.getSeekbarPosition());
        // A count-in ends where the imported track starts (onPositionChanged shifts it there), or
        // its bars after the take's start when there is no track.
        TempoSettings tempo = ProjectManager.getInstance().getProjectSettings();
        // For example a take starting at 2000 with 4 beats per measure and a bar duration of 500
        // gives a count-in end of 2000 + 4 × 500 = 4000.
        int countInEnd = hasBackgroundTrack() ? viewModel.takes.getValue().get(1).getStartTime()
                : startPosition + (int) (tempo.getBeatsPerMeasure() * tempo.getBarDurationMillis());
        transportController.updateCountLimit(false, countInEnd, recordViewModel.isRecording());
        playbackController.setPlayWhenReady(true);
    }

    private void onMonitorClick(View view) {
        audioMonitor.showPopup(view);
    }

    /**
     * Orientation is locked before command 9 so the rotation used by the recorder can't change;
     * the monitor buttons are then brought in line with the recording state.
     */
    private void startVideoRecording() {
        setOrientationLocked(true);
        cameraRecorder.sendCommandWithArgs(9, 0, cameraEvents.getConfig());
        audioMonitor.syncEnabledState();
    }

    /**
     * Opens the import screen; the chosen track comes back through addTake and replaces the one at
     * index 1.
     */
    private void onReplaceImportClick(View view) {
        activityRef.openImport();
        resetPlayback();
        viewModel.countEvent("video_import_replace_click_count");
    }

    /**
     * Runs after the start prompt (playPromptSound). It is skipped if the fragment is no longer
     * resumed, since the prompt wait may outlast the page. The play item is rebuilt, monitoring
     * stops, the volume panel closes and the selected take is chosen before audio capture starts
     * at the playhead.
     */
    private void startRecording() {
        if (!isResumed()) {
            LogUtils.info("fragment not visible, don't startRecording");
            return;
        }
        preparePlayParameter();
        stopMonitoring();
        // Width of the waveform area: the screen width minus the track header offset, e.g. 1080 -
        // 160 = 920 px.
        viewWidthPx = getScreenWidth() - getDimensionPx(R.dimen.waveform_start_offset);
        waveformAdapter.collapseIfExpanded();
        binding.waveformLayout.setVolumeChecked(false);
        takeList = project.getTracks();
        int selectedIndex = waveformAdapter.getSelectedPosition();
        // selectedTake must be set before startAudioRecording, which names the take and draws into
        // it.
        selectedTake = takeList.get(selectedIndex);
        startAudioRecording(false, binding.waveformLayout.getSeekbarPosition());
        // With shift on, or an imported track whose sound is on, the player plays along in record
        // mode from the playhead.
        if (transportController.isShiftEnabled()) {
            playbackController.setVideoRecordParams(true, binding.waveformLayout.getSeekbarPosition(), false);
            // the take counts in: its clicks end with the count-in (startPlayback's updateCountLimit)
            transportController.setSoundEnabled(true);
        }
        if (hasBackgroundTrack() && transportController.isSoundOn()) {
            playbackController.setVideoRecordParams(true, binding.waveformLayout.getSeekbarPosition(), false);
            showShiftPlayView();
        }
        startPlayback();
    }

    /**
     * Removes the imported track and rewinds playback to 0.
     */
    private void onDeleteImportClick(View view) {
        removeImportedTake();
        resetPlayback();
    }

    /**
     * Does nothing when already recording. Monitoring stops so the recorder can be initialized
     * again with a path named by System.currentTimeMillis(). The take starts from
     * maxRecordPosition when that lies past the layout's end, and otherwise from the playhead.
     */
    private void startAudioRecording(boolean recTime, long position) {
        if (recordViewModel.isRecording()) {
            return;
        }
        setTakeRecording(true);
        binding.waveformLayout.setLayoutCanScroll(false);
        stopMonitoring();
        recordViewModel.setRecording(true);
        // For example a highest take number of 2 gives the name Take_3.
        long takeNumber = selectedTake.getMaxNumber() + 1;
        takeName = TAKE_NAME_PREFIX + String.format(Locale.getDefault(), "%d", takeNumber);
        if (maxRecordPosition > binding.waveformLayout.getMaxPosition()) {
            startPosition = maxRecordPosition;
        } else {
            startPosition = binding.waveformLayout.getSeekbarPosition();
        }
        setupRecordingWaveform();
        String path = "/" + System.currentTimeMillis();
        recorder.initialize(RecordingFileConfig.getInstance(), path, playbackController);
        recorder.startRecording(recTime, position, startPosition);
        audioMonitor.syncEnabledState();
        // Record and stop stay disabled for one second after the start.
        disableControlsTemporarily(false);
    }

    private void onImportClick(View view) {
        activityRef.openImport();
        viewModel.countEvent("video_import_click_count");
    }

    /**
     * Needs the record-audio permission (0 is PERMISSION_GRANTED) and no monitoring already
     * running; the recorder is prepared on DEFAULT_TAKE_PATH without recording.
     */
    private void startMonitoring() {
        if (ContextCompat.checkSelfPermission(MusicProApp.getContext(), "android.permission.RECORD_AUDIO") == 0) {
            if (viewModel.isMonitoring()) {
                return;
            }
            viewModel.setMonitoring(true);
            recorder.initialize(RecordingFileConfig.getInstance(), DEFAULT_TAKE_PATH, playbackController);
            recorder.prepare();
        }
    }

    private void onVolumeClick(View view) {
        waveformAdapter.toggleExpanded();
    }

    /**
     * The recorder is released before the camera device is closed.
     */
    private void closeCamera() {
        cameraRecorder.release();
        cameraController.closeCamera();
    }

    /**
     * Ignored within a second of a camera switch, or when the internal storage check fails. The
     * click time is recorded first, so a camera switch can't follow within a second either.
     */
    private void onRecordClick(View view) {
        if (System.currentTimeMillis() - lastCameraClickMs < ONE_SECOND_MS) {
            return;
        }
        lastRecordClickMs = System.currentTimeMillis();
        if (!MusicLibraryUtil.checkInternalStorageDefault()) {
            return;
        }
        viewModel.setRecordingStarted(true);
        startVideoRecording();
    }

    /**
     * Stops the player and moves every playhead: to startPosition while recording, otherwise to 0
     * with the stop button's description restored.
     */
    private void resetPlayback() {
        binding.rewindButton.setEnabled(false);
        binding.rewindButton.setAlpha(0.5f);
        playbackController.stop();
        if (recordViewModel.isRecording()) {
            binding.waveformLayout.setSeekbarPosition(startPosition);
            binding.waveformLayout.seekTo(startPosition, false);
            playbackController.seekTo(startPosition);
            recordViewModel.setPosition(startPosition);
        } else {
            binding.stopButton.setContentDescription(AppUtils.getAppContext()
                    .getString(R.string.stop_button_description));
            binding.waveformLayout.setSeekbarPosition(0);
            binding.waveformLayout.seekTo(0, false);
            playbackController.seekTo(0L);
            recordViewModel.setPosition(0L);
        }
    }

    /**
     * Stop disables record and stop for a second, ends video recording and logs the move to the
     * edit page.
     */
    private void onStopClick(View view) {
        disableControlsTemporarily(false);
        stopVideoRecording();
        AnalyticsEvents.logScreenChanged("video_rec_page", "video_edit_page", System.currentTimeMillis() - lastResumeMs);
    }

    /**
     * Unlocks orientation and sends command 10; the finished file arrives later through
     * onRecordFinished.
     */
    private void stopVideoRecording() {
        setOrientationLocked(false);
        cameraRecorder.sendCommand(10);
        audioMonitor.syncEnabledState();
    }

    /**
     * At or past the end, a play tap only rewinds to 0 and does not play. Otherwise playback
     * starts only when a track is imported.
     */
    private void onPlayClick(View view) {
        disableControlsTemporarily(true);
        setTakeRecording(false);
        if (binding.waveformLayout.getSeekbarPosition() >= activityRef.getMaxPosition()) {
            binding.rewindButton.setEnabled(false);
            binding.rewindButton.setAlpha(0.5f);
            binding.waveformLayout.setSeekbarPosition(0);
            binding.waveformLayout.seekTo(0, false);
            playbackController.seekTo(0L);
            recordViewModel.setPosition(0L);
            return;
        }
        if (hasImportedTrack()) {
            preparePlayParameter();
            startPlayback();
        }
    }

    /**
     * Called by MainHandler on MSG_SAVE_TAKE; the video file is saved under currentTake with the
     * current takeName.
     */
    private void saveVideoTake() {
        File file = cameraRecorder.getVideoFile();
        viewModel.saveVideo(currentTake, 0, takeName, file);
    }

    /**
     * Pause disables play and pause for 600 ms, stops the player at the playhead and pauses the
     * metronome.
     */
    private void onPauseClick(View view) {
        disableControlsTemporarily(true);
        setTakeRecording(false);
        pausePlayback();
        transportController.onPause();
    }

    /**
     * Ends capture and plays the stop prompt. A start position reported by the recorder replaces
     * startPosition, except that a take started at 0 stays at 0: start 0 with a reported 120 keeps
     * 0, while start 3000 with a reported 3120 gives 3120. A written wav file has its peak
     * analyzed and is committed as a take at startPosition.
     */
    private void stopAudioRecording() {
        if (!recordViewModel.isRecording()) {
            return;
        }
        setTakeRecording(false);
        recordViewModel.setRecording(false);
        recorder.stopRecording(false);
        playPromptSound(RECORD_STOP_SOUND, stopSoundId);
        if (recorder.getRecordingStartPosition() != 0) {
            int startTime = startPosition;
            int recordStart = startPosition = recorder.getRecordingStartPosition();
            if (startTime == 0 && recordStart > 0) {
                startPosition = 0;
            }
        }
        File wavFile = recorder.getRecordFile();
        if (wavFile != null && wavFile.exists()) {
            WaveformLoader.normalizeVolumeAsync(wavFile, selectedTake.getId(), peak -> onPeakAnalyzed(peak));
            viewModel.commitRecordingAsync(selectedTake, startPosition, takeName, wavFile);
        }
        audioMonitor.syncEnabledState();
        // Logging runs on TaskExecutor and reads the file after the stop.
        TaskExecutor.getInstance().execute(() -> logRecording(wavFile));
    }

    /**
     * resetPlayback puts the player at 0 when not recording; the seek bar and view model then move
     * back to startPosition.
     */
    private void onRewindClick(View view) {
        setTakeRecording(false);
        resetPlayback();
        transportController.onReset();
        binding.waveformLayout.setSeekbarPosition(startPosition);
        binding.waveformLayout.seekTo(startPosition, false);
        recordViewModel.setPosition(startPosition);
    }

    /**
     * Stops the recorder only if it was monitoring, so it is safe to call twice.
     */
    private void stopMonitoring() {
        if (viewModel.isMonitoring()) {
            viewModel.setMonitoring(false);
            recorder.stop();
        }
    }

    private void onFrameRateClick(View view) {
        showFrameRatePopup();
    }

    /**
     * When idle, monitoring restarts on the new route; while recording or playing, video, playback
     * and audio recording all stop and the metronome resets.
     */
    private void onAudioRouteChanged() {
        if (!recordViewModel.isRecording() && !recordViewModel.isPlaying()) {
            startMonitoring();
        } else {
            if (cameraRecorder != null && cameraRecorder.isRecording()) {
                stopVideoRecording();
            }
            pausePlayback();
            stopAudioRecording();
            transportController.onReset();
        }
    }

    /**
     * Camera id 1 logs as 1 and any other id as 2.
     */
    private void logCameraSwitch() {
        int parsedId = Integer.parseInt(cameraController.getCameraId());
        AnalyticsEvents.logVideoCameraDeviceChanged(requireContext(), parsedId != 1 ? 2 : 1);
    }

    /**
     * Looks for a camera facing the other way: from a back lens (1) it looks for a front lens (0),
     * from any other lens for a back one. When no camera faces that way, the current id is closed
     * and opened again.
     */
    private void switchCamera() {
        Integer targetFacing = 1;
        String currentId = cameraController.getCameraId();
        Integer currentFacing = cameraController.getCharacteristics(currentId).get(CameraCharacteristics.LENS_FACING);
        if (currentFacing != null && currentFacing.intValue() == 1) {
            targetFacing = 0;
        }
        String[] cameraIds = cameraController.getCameraIdList();
        for (String id : cameraIds) {
            if (cameraController.getCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == targetFacing) {
                currentId = id;
                break;
            }
        }
        LogUtils.debugWithTag("Camera", "preview click currentId:" + currentId);
        closeCamera();
        openCamera(currentId);
    }

    /**
     * Turned off while the seek bar is dragged and back on when the drag ends.
     */
    private void setPlayControlsEnabled(boolean enabled) {
        binding.playButton.setEnabled(enabled);
        binding.pauseButton.setEnabled(enabled);
        binding.recordButton.setEnabled(enabled);
        waveformAdapter.onSetEnabled(enabled);
        binding.monitorOffButton.setEnabled(enabled);
        binding.monitorOnButton.setEnabled(enabled);
        binding.playModeButton.setEnabled(enabled);
        binding.playModeButtonCollapsed.setEnabled(enabled);
        binding.menuButton.setEnabled(enabled);
    }

    /**
     * A switch needs a second since both the last switch and the last record click; the change is
     * logged in the background.
     */
    private void onSwitchCameraClick(View view) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastCameraClickMs >= ONE_SECOND_MS && currentTimeMillis - lastRecordClickMs >= ONE_SECOND_MS) {
            lastCameraClickMs = currentTimeMillis;
            switchCamera();
            TaskExecutor.getInstance().execute(() -> logCameraSwitch());
        }
    }

    /**
     * Unregisters from the current context; does nothing once the fragment is detached.
     */
    private void unregisterHeadsetReceiver() {
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(headsetReceiver);
        }
    }

    /**
     * Back, menu and the track rows; skipped once the view is gone.
     */
    private void setNavigationEnabled(boolean enabled) {
        if (isDestroyed) {
            return;
        }
        binding.backButton.setEnabled(enabled);
        binding.menuButton.setEnabled(enabled);
        waveformAdapter.onSetEnabled(enabled);
    }

    /**
     * Applies and saves whatever rate is selected, whether or not a row was picked.
     */
    private void onFrameRatePopupDismissed() {
        setFrameRate(selectedFrameRate);
        saveFrameRate();
    }

    /**
     * true means idle: the progress bar and mark are hidden. false means recording: the progress
     * bar takes the playhead capped at half the step and stays invisible until onRecordProgress
     * shows it on the first frame. Navigation is enabled only when idle and not playing.
     */
    private void updateRecordingViews(boolean isOrientationChangeEnabled) {
        if (isDestroyed) {
            return;
        }
        if (isOrientationChangeEnabled) {
            binding.recordProgressBar.setVisibility(View.GONE);
            binding.markView.setVisibility(View.GONE);
        } else {
            int currentProgress = binding.waveformLayout.getSeekbarPosition();
            int seekBarMaxValue = scrollController.getStep();
            binding.recordProgressBar.setProgress(Math.min(currentProgress, seekBarMaxValue / 2));
            binding.recordProgressBar.setVisibility(View.INVISIBLE);
            binding.markView.setVisibility(View.VISIBLE);
        }
        setNavigationEnabled(isOrientationChangeEnabled && !recordViewModel.isPlaying());
        binding.playModeButton.setEnabled(isOrientationChangeEnabled);
        binding.playModeButtonCollapsed.setEnabled(isOrientationChangeEnabled);
        binding.frameRateButton.setEnabled(isOrientationChangeEnabled);
    }

    private void logWiredMic() {
        AnalyticsEvents.logWiredMicConnected(requireContext());
        viewModel.countEvent("wired_mic");
    }

    /**
     * True when the device's lens faces back, read from CameraController's characteristics.
     */
    private boolean isBackCamera(CameraDevice cameraDevice) {
        String id = cameraDevice.getId();
        return CameraCharacteristics.LENS_FACING_BACK == cameraController.getCharacteristics(id).get(CameraCharacteristics.LENS_FACING).intValue();
    }

    /**
     * The analyzed peak is stored on the take through setPlaybackRate.
     */
    private void onPeakAnalyzed(float peak) {
        selectedTake.setPlaybackRate(peak);
    }

    /**
     * Player positions move the playhead only while not recording, when recording progress drives
     * it; reaching the end stops playback and rewinds to 0.
     */
    private void onPlaybackPosition(long snappedPos) {
        if (!recordViewModel.isRecording()) {
            // timeline position changed by waveForm
            binding.waveformLayout.updatePlayPosition((int) snappedPos);
            recordViewModel.setPosition(snappedPos);
            if (snappedPos >= activityRef.getMaxPosition()) {
                resetPlayback();
                transportController.onReset();
            }
        }
    }

    /**
     * The saved camera opens only after the activity reports the required permissions granted.
     */
    private void requestPermissions() {
        ((VideoActivity) getActivity()).requestRequiredPermissions(() -> onPermissionGranted());
    }

    /**
     * Runs on TaskExecutor: collects the file's duration, the last orientation angle, the tempo,
     * the music stream volume (stream 3 is STREAM_MUSIC) and the loudest track volume for the
     * recording event.
     */
    private void logRecording(File file) {
        int wiredMic = AppUtils.isMusicProExclusive() ? 1 : 0;
        int duration = AudioFileUtils.getDurationMs(file);
        int orientation = currentVolume;
        int tempo = (int) project.getTempo();
        int streamVolume = ((AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(3);
        Iterator<Project> iterator = project.getTracks().iterator();
        int maxTrackVolume = 0;
        while (iterator.hasNext()) {
            Project take = iterator.next();
            if (take.getTrackVolume() > maxTrackVolume) {
                maxTrackVolume = take.getTrackVolume();
            }
        }
        AnalyticsEvents.logRecordingStopped(getContext(), 2, wiredMic, duration, orientation, tempo, streamVolume, maxTrackVolume);
    }

    /**
     * Called for each audio frame with a position relative to the take start, e.g. start 2000 and
     * position 500 make 2500. Samples and the view model position update every frame; waveform,
     * timeline, playhead and progress bar redraw at most every 100 ms. Progress is capped at half
     * the step, so step 20000 and position 12000 give 10000.
     */
    private void onRecordProgress(long position, float[] peaks) {
        // Frames after stopAll has run are ignored.
        if (isRestarting) {
            return;
        }
        // The progress bar is kept invisible by updateRecordingViews until the first frame
        // arrives.
        if (binding.recordProgressBar.getVisibility() == View.INVISIBLE) {
            binding.recordProgressBar.setVisibility(View.VISIBLE);
        }
        binding.recordingWaveView.addSamples(peaks);
        int currentPosition = (int) (startPosition + position);
        if (System.currentTimeMillis() - lastUpdateTime > 100L) {
            binding.recordingWaveView.updatePosition(position);
            binding.recordingTimeline.drawAtPosition(position);
            int maxRange = scrollController.getStep() / 2;
            if (currentPosition < binding.waveformLayout.getMaxPosition()) {
                binding.waveformLayout.updatePlayPosition(currentPosition);
            }
            if (currentPosition <= maxRange) {
                binding.recordProgressBar.setProgress(currentPosition);
            } else {
                binding.recordProgressBar.setProgress(maxRange);
            }
            binding.waveformLayout.updatePlayPosition(currentPosition);
            lastUpdateTime = System.currentTimeMillis();
        }
        recordViewModel.setPosition(currentPosition);
    }

    /**
     * Takes the leftmost x and the top and bottom y over all pointers. A touch right of the track
     * header that lies wholly within the track area's height, with the volume panel closed, sets
     * hasPendingTap.
     */
    private void checkTrackTouch(MotionEvent ev) {
        float leftValue = ev.getX(0);
        float topValue = ev.getY(0);
        float bottomValue = ev.getY(0);
        for (int i = 1; i < ev.getPointerCount(); i++) {
            if (ev.getX(i) < leftValue) {
                leftValue = ev.getX(i);
            }
            if (ev.getY(i) < topValue) {
                topValue = ev.getY(i);
            }
            if (ev.getY(i) > bottomValue) {
                bottomValue = ev.getY(i);
            }
        }
        int[] location = new int[2];
        binding.trackArea.getLocationInWindow(location);
        if (leftValue >= AppUtils.getDimensionSizeRes(R.dimen.track_header_width)) {
            int top = location[1];
            if (topValue > top && bottomValue < top + binding.trackArea.getHeight() && !waveformAdapter.isExpanded()) {
                hasPendingTap = true;
            }
        }
    }

    /**
     * Centers the live waveform on the recording row: margin = (row height - wave height) / 2, so
     * 200 and 120 give 40; the width is viewWidthPx.
     */
    private void updateWaveformLayout() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.recordingWaveView.getLayoutParams();
        layoutParams.topMargin = (int) ((waveformAdapter.getRecordingItemView().getMeasuredHeight() - waveformHeight) / 2.0f);
        layoutParams.width = viewWidthPx;
        binding.recordingWaveView.setLayoutParams(layoutParams);
    }

    /**
     * true disables play and pause for 600 ms, false disables record and stop for one second; the
     * posted tasks skip once the view is gone.
     */
    private void disableControlsTemporarily(boolean needForwardSnapshot) {
        if (needForwardSnapshot) {
            binding.playButton.setEnabled(false);
            binding.pauseButton.setEnabled(false);
            jp.co.draratro.mc.musicpro.util.MainHandler.getInstance().postDelayed(() -> enablePlayControls(), CONTROLS_DELAY_MS);
        } else {
            binding.recordButton.setEnabled(false);
            binding.stopButton.setEnabled(false);
            jp.co.draratro.mc.musicpro.util.MainHandler.getInstance().postDelayed(() -> enableRecordControls(), ONE_SECOND_MS);
        }
    }

    /**
     * Asks the view model to remove the track at index 1, then sets the list again so observers
     * run; the import footer shows again.
     */
    private void removeImportedTake() {
        List<Project> takes = viewModel.takes.getValue();
        if (takes == null) {
            return;
        }
        viewModel.removeTake(takes.get(1));
        viewModel.takes.setValue(takes);
        waveformAdapter.setFooterVisible(true);
    }

    /**
     * Player events: positions go to the UI thread as ints, and play state changes go straight
     * into the view model.
     */
    private void setupPlayerListener() {
        playbackController.setCallback(new PlaybackDevice.PlaybackListener() {
            private void onPositionOnUi(long time) {
                onPlaybackPosition((int) time);
            }

            @Override
            public void onPosition(long time) {
                ThreadUtils.runOnUiThread(() -> onPositionOnUi(time));
            }

            @Override
            public void onPlayingChanged(boolean playing) {
                if (playing) {
                    recordViewModel.setPlaying(true);
                } else {
                    recordViewModel.setPlaying(false);
                }
            }
        });
    }

    /**
     * Opens the device on mainHandler, then reads the frame rates the new camera supports.
     */
    private void openCamera(String cameraId) {
        cameraController.setCameraId(cameraId);
        cameraController.openCamera(mainHandler);
        setupCamera();
    }

    /**
     * Ignored while hidden. Any change disables the metronome; hiding the shift display resets it,
     * and showing it dismisses the countdown popup unless the page is idle with no tempo popup
     * open.
     */
    private void onShiftModeChanged(boolean isShown) {
        if (isHidden()) {
            return;
        }
        transportController.setMetronomeEnabled(false);
        if (!isShown) {
            transportController.onReset();
        } else {
            if (!recordViewModel.isPlaying() && !recordViewModel.isRecording()) {
                PopupWindow popup = transportController.bpmPopup;
                if (popup == null || !popup.isShowing()) {
                    return;
                }
            }
            transportController.dismissCountdownPopup();
        }
    }

    /**
     * Prefers the first front-facing camera (LENS_FACING 0), otherwise the first id; with no
     * camera at all it only logs.
     */
    private void openDefaultCamera() {
        String[] cameraIds = cameraController.getCameraIdList();
        if (cameraIds.length == 0) {
            LogUtils.error("The device not available camera!");
            return;
        }
        String expectId = "";
        for (String id : cameraIds) {
            if (cameraController.getCharacteristics(id).get(CameraCharacteristics.LENS_FACING).intValue() == 0) {
                expectId = id;
                break;
            }
        }
        openCamera(TextUtils.isEmpty(expectId) ? cameraIds[0] : expectId);
    }

    /**
     * Reads the camera id saved for this project and stores it on the current project. With camera
     * permission, that id opens if the device lists it, and the default camera opens otherwise.
     */
    private void openSavedCamera() {
        ProjectManager manager = ProjectManager.getInstance();
        int savedId = viewModel.getSettingStore().getCameraId(manager.getProjectId());
        manager.getCurrentProject().setCameraId(savedId);
        cameraId = "" + savedId;
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == 0) {
            if (!TextUtils.isEmpty(cameraId)) {
                String[] cameraIds = cameraController.getCameraIdList();
                boolean notFound = true;
                for (String id : cameraIds) {
                    if (id.equals(cameraId)) {
                        openCamera(cameraId);
                        notFound = false;
                    }
                }
                if (!notFound) {
                    return;
                }
            }
            openDefaultCamera();
        }
    }

    /**
     * Record is enabled again, the player stops at the playhead, and updateSeekPosition brings the
     * view model and player to the same position.
     */
    private void pausePlayback() {
        binding.recordButton.setEnabled(true);
        recordViewModel.setPlaying(false);
        // AudioTrackPlayer2.pause() acts only while playing.
        playbackController.pause();
        int seekbarPosition = binding.waveformLayout.getSeekbarPosition();
        binding.waveformLayout.seekTo(seekbarPosition, false);
        updateSeekPosition(seekbarPosition);
    }

    private int getDimensionPx(int dimensResId) {
        return getResources().getDimensionPixelSize(dimensResId);
    }

    /**
     * startTimeMillis becomes the prompt length plus 300 ms for either sound, e.g. 500 ms gives
     * 800. Only the start sound schedules startRecording that long after playing. Any failure is
     * logged and rethrown as a RuntimeException.
     */
    private void playPromptSound(String fileName, int soundId) {
        try {
            startTimeMillis = promptDurationMs + START_DELAY_MS;
            promptSoundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            if (fileName.equals(RECORD_START_SOUND)) {
                jp.co.draratro.mc.musicpro.util.MainHandler.getInstance().postDelayed(() -> startRecording(), promptDurationMs + START_DELAY_MS);
            }
        } catch (Exception e) {
            LogUtils.error("playPromptSound Exception: " + e.toString());
            throw new RuntimeException(e);
        }
    }

    private int getScreenWidth() {
        return AppUtils.getWindowWidth();
    }

    /**
     * Navigation is off while playing or recording. The rest is skipped after stopAll; otherwise
     * the screen-on flag follows and record is disabled while playing.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void onPlayingStateChanged(boolean playRequested) {
        setNavigationEnabled(!playRequested && !recordViewModel.isRecording());
        if (isRestarting) {
            return;
        }
        updateKeepScreenOn();
        binding.recordButton.setEnabled(!playRequested);
    }

    /**
     * The switch button shows only with more than one camera and while not recording.
     */
    private void updateSwitchCameraButton(boolean isOrientationLocked) {
        if (cameraController.getCameraIdList().length > 1 && !isOrientationLocked) {
            binding.switchCameraButton.setVisibility(View.VISIBLE);
        } else {
            binding.switchCameraButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads both prompts into a one-stream SoundPool with sonification attributes and enforced
     * audibility; the start prompt's length sets promptDurationMs. Both descriptors are closed
     * after loading, and failures are rethrown.
     */
    private void preparePromptSound() {
        try {
            AssetFileDescriptor startFd = assets.openFd(RECORD_START_SOUND);
            AssetFileDescriptor stopFd = assets.openFd(RECORD_STOP_SOUND);
            if (promptSoundPool == null) {
                promptSoundPool = new SoundPool.Builder().setMaxStreams(1)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()).build();
            }
            startSoundId = promptSoundPool.load(startFd, 1);
            stopSoundId = promptSoundPool.load(stopFd, 1);
            promptDurationMs = AppUtils.getMediaDuration(startFd);
            startFd.close();
            stopFd.close();
        } catch (Exception e) {
            LogUtils.error("preparePromptSound Exception: " + e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * With the Oboe engine and a mic setting other than 1, the monitor stops and the engine is
     * rebuilt.
     */
    private void resetAudioEngine() {
        if (AppUtils.isOboeEnabled() && new PreferenceStore(requireContext()).getMicSettings() != 1) {
            audioMonitor.stopMonitoring();
            OboeManager.getInstance().initEngine();
        }
    }

    /**
     * Does nothing until frame rates are known. The rate goes to the recorder with the camera's
     * high-speed support, the recorder's bitrate is kept and saved, and the label is shown. A
     * change is logged only when the label changes between two non-empty texts.
     */
    private void setFrameRate(ExportFrameRate frameRate) {
        if (availableFrameRates.size() == 0) {
            return;
        }
        selectedFrameRate = frameRate;
        if (cameraRecorder != null) {
            boolean hiQualityMode = CameraUtil.supportsHighSpeed(getActivity(), cameraController.getCameraId());
            cameraRecorder.setFrameRate(selectedFrameRate.getSettingValue(), hiQualityMode);
            bitrate = cameraRecorder.getBitrate();
        }
        String originText = binding.frameRateText.getText().toString();
        binding.frameRateText.setText(selectedFrameRate.getLabel());
        String latestText = binding.frameRateText.getText().toString();
        viewModel.getSettingStore().saveBitrate(ProjectManager.getInstance().getCurrentProject().getId(), bitrate);
        if (!originText.equals(latestText) && !originText.isEmpty() && !latestText.isEmpty()) {
            TaskExecutor.getInstance().execute(() -> logFrameRateSetting());
        }
    }

    /**
     * A showing monitor setting dialog is dismissed and shown again.
     */
    private void refreshMonitorSettingDialog() {
        if (exportDialog != null && exportDialog.isDialogShowing()) {
            exportDialog.dismissDialog();
            showMonitorSettingDialog();
        }
    }

    private void preparePlayParameter() {
        // A new play item is built on the player's position updater, set to the preview mode (2)
        // with this project, and then installed.
        ProjectPlayItem previewParameter = new ProjectPlayItem(playbackController.getChunkCache());
        previewParameter.setFromInterface(ProjectPlayItem.PLAY_FROM_PREVIEW);
        previewParameter.setProject(project);
        playbackController.setPlayItem(previewParameter);
    }

    private void registerHeadsetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(HEADSET_PLUG_ACTION);
        Context context = getContext();
        if (context != null) {
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    /**
     * The first argument is the finished file's path from onRecordFinishedOnUi; showAfterExport
     * decides whether the page closes when export ends.
     */
    private void exportVideo(String takeName, boolean showAfterExport) {
        viewModel.exportVideo(takeName, selectedFrameRate.getValue(), selectedFrameRate.getSettingValue(), bitrate,
                () -> onExportFinished(showAfterExport));
    }

    /**
     * Used by onPause and onHiddenChanged. isRestarting is set before video recording stops, so
     * the finished recording exports without closing the page and late progress frames are
     * dropped.
     */
    private void stopAll() {
        unregisterAudioCallback(audioDeviceCallback);
        updateSeekPosition(binding.waveformLayout.getSeekbarPosition());
        isRestarting = true;
        stopMonitoring();
        if (cameraRecorder != null && cameraRecorder.isRecording()) {
            stopVideoRecording();
        }
        stopAudioRecording();
        pausePlayback();
        isRestarting = true;
        transportController.release();
        transportController.stopShiftPlay();
    }

    /**
     * When the preview texture appears, it goes to the recorder with command 2 together with the
     * recording callback.
     */
    private void setupPreviewListeners() {
        surfaceListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                LogUtils.debug("onSurfaceTextureAvailable");
                previewTexture = surface;
                cameraRecorder.sendCommandWithArgs(2, previewTexture, recordingCallback);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        };
        gestureListener = new GestureTextureView.GestureListener() {
            @Override
            public void onDoubleTap(boolean state) {
            }

            @Override
            public void onZoom(float offset) {
            }

            @Override
            public void onFocus(float x, float y) {
            }

            @Override
            public void onZoomStart() {
            }

            @Override
            public void onZoomEnd() {
            }

            @Override
            public void onCancel() {
            }
        };
        binding.previewView.setSurfaceTextureListener(surfaceListener);
        binding.previewView.setGestureListener(gestureListener);
    }

    /**
     * The rate is saved per lens: a front lens (0) writes the first slot and project.setEndFrame,
     * any other lens the second slot and project.setLoopStart; -1 fills the other slot, which
     * setupCamera reads as no saved rate.
     */
    private void saveFrameRate() {
        CameraController cameraController = this.cameraController;
        if (cameraController.getCharacteristics(cameraController.getCameraId())
                .get(CameraCharacteristics.LENS_FACING).intValue() == 0) {
            viewModel.getSettingStore().saveFrameRates(project.getId(), selectedFrameRate.getSettingValue(), -1);
            project.setEndFrame(selectedFrameRate.getSettingValue());
        } else {
            viewModel.getSettingStore().saveFrameRates(project.getId(), -1, selectedFrameRate.getSettingValue());
            project.setLoopStart(selectedFrameRate.getSettingValue());
        }
    }

    /**
     * Keeps the FRAME_RATES entries whose setting value equals an fps upper bound of the camera,
     * each once. For example bounds 15, 30, 30, 60 keep the entries for 30 and 60 when FRAME_RATES
     * has them. The button shows only with two or more rates.
     */
    private void setupFrameRates(int maxFps, List<Integer> videoFpsList) {
        availableFrameRates.clear();
        for (int i = 0; i < FRAME_RATES.size(); i++) {
            ExportFrameRate frameRateEnum = FRAME_RATES.get(i);
            for (Integer integer : videoFpsList) {
                if (integer.intValue() == frameRateEnum.getSettingValue() && !availableFrameRates.contains(frameRateEnum)) {
                    availableFrameRates.add(frameRateEnum);
                    break;
                }
            }
        }
        if (availableFrameRates.size() <= 1) {
            binding.frameRateButton.setVisibility(View.INVISIBLE);
        } else {
            binding.frameRateButton.setVisibility(View.VISIBLE);
        }
        // A rate restored by setupCamera is applied as it is.
        if (selectedFrameRate != null) {
            setFrameRate(selectedFrameRate);
            return;
        }
        // With no match, 24 is used; otherwise 30 when available, else the last kept entry; the
        // choice is saved for this lens.
        if (availableFrameRates.size() == 0) {
            selectedFrameRate = ExportFrameRate.EXPORT_VIDEO_FPS_24;
            setFrameRate(ExportFrameRate.EXPORT_VIDEO_FPS_24);
            saveFrameRate();
        } else if (availableFrameRates.contains(ExportFrameRate.EXPORT_VIDEO_FPS_30)) {
            setFrameRate(ExportFrameRate.EXPORT_VIDEO_FPS_30);
            saveFrameRate();
        } else {
            setFrameRate(availableFrameRates.get(availableFrameRates.size() - 1));
            saveFrameRate();
        }
    }

    /**
     * Wires the monitor setting row of the menu view.
     */
    private void setupMenuView(View view) {
        view.findViewById(R.id.menu_monitor_setting).setOnClickListener(cameraLayout -> onMonitorSettingClick(cameraLayout));
    }

    private boolean isBackCameraOpen() {
        return backCameraOpen;
    }

    /**
     * The import row is disabled only while recording with no imported track.
     */
    private void updateImportEnabled(boolean isOrientationLocked) {
        if (isOrientationLocked && !hasBackgroundTrack()) {
            waveformAdapter.setLoadTrackEnabled(false);
        } else {
            waveformAdapter.setLoadTrackEnabled(true);
        }
    }

    /**
     * A track counts as imported only at index 1 and only with a non-empty file name.
     */
    private boolean hasBackgroundTrack() {
        List<Project> takes = viewModel.takes.getValue();
        return takes != null && takes.size() > 1 && !TextUtils.isEmpty(takes.get(1).getFileName());
    }

    private void setOrientationLocked(boolean isLocked) {
        orientationLocked = isLocked;
    }

    private void onPermissionGranted() {
        openSavedCamera();
    }

    /**
     * The seek bar, view model and player are clamped to the layout's end, while maxRecordPosition
     * keeps the position up to CommonDialogs.TEN_MINUTES_MILLIS; e.g. a layout end of 90000 and a
     * position of 120000 seek to 90000 but keep 120000 when that is under the cap.
     */
    private void updateSeekPosition(int position) {
        maxRecordPosition = Math.min(position, CommonDialogs.TEN_MINUTES_MILLIS);
        int seekPosition = Math.min(position, binding.waveformLayout.getMaxPosition());
        binding.waveformLayout.setSeekbarPosition(seekPosition);
        recordViewModel.setPosition(seekPosition);
        playbackController.seekTo(seekPosition);
    }

    /**
     * Play state drives the navigation and record buttons, and the metronome's pause flag.
     */
    private void onPlayingChanged(Boolean isPlaying) {
        onPlayingStateChanged(isPlaying);
        transportController.setPaused(isPlaying);
    }

    /**
     * Installs the audio frame listener and the seek-bar listener, then registers the headset
     * receiver.
     */
    private void setupSeekbar() {
        recordProgressListener = new RecordProgressListener(this);
        binding.waveformLayout.setSeekbarListener(new WaveformLayout.SeekbarListener() {
            private void refreshTransport() {
                transportController.setPaused(false);
                transportController.seekToPosition();
            }

            private void resumeAfterSeek(int handleTime) {
                if (handleTime < activityRef.getMaxPosition()) {
                    binding.rewindButton.setEnabled(true);
                    binding.rewindButton.setAlpha(1.0f);
                    playbackController.setPlayWhenReady(true);
                } else {
                    resetPlayback();
                    recordViewModel.setPlaying(false);
                }
            }

            @Override
            public void onProgressChanged(int lane, int currentPosition, boolean isPlaying) {
                // Dragging moves the progress bar (capped at half the step), the metronome offset
                // and rewind's state.
                int maxRange = scrollController.getStep() / 2;
                binding.recordProgressBar.setProgress(Math.min(currentPosition, maxRange));
                transportController.setOffset(currentPosition);
                binding.rewindButton.setEnabled(currentPosition != 0);
                binding.rewindButton.setAlpha(currentPosition == 0 ? 0.5f : 1.0f);
            }

            @Override
            public void onTrackingTouch(WaveformLayout.TrackingState edgeType, int handleTime) {
                // A drag during playback pauses the player but keeps the playing flag set, clears
                // the player's reverb and pitch buffers, and re-syncs the metronome 200 ms later.
                // Controls stay off until the drag ends.
                if (edgeType == WaveformLayout.TrackingState.START) {
                    if (recordViewModel.isPlaying()) {
                        seekInProgress = true;
                        playbackController.pause();
                        recordViewModel.setPlaying(true);
                        jp.co.draratro.mc.musicpro.util.MainHandler.getInstance().postDelayed(() -> refreshTransport(), SHORT_DELAY_MS);
                        ReverbManager.getInstance().clearBuffer(ReverbMode.PLAYER);
                        PitchManager.getInstance().resetTracksAndClearBuffers(PitchTarget.PLAYER);
                    }
                    setPlayControlsEnabled(false);
                }
                if (edgeType == WaveformLayout.TrackingState.STOP) {
                    setPlayControlsEnabled(true);
                    updateSeekPosition(handleTime);
                    // Playback resumes 200 ms after the drag ends; a drag ending at or past the
                    // end rewinds instead.
                    if (seekInProgress) {
                        jp.co.draratro.mc.musicpro.util.MainHandler.getInstance().postDelayed(() -> resumeAfterSeek(handleTime), SHORT_DELAY_MS);
                        seekInProgress = false;
                    }
                }
            }
        });
        registerHeadsetReceiver();
    }

    /**
     * When audio recording ends, record-mode playback and the metronome sound turn off and the
     * recording-started flag clears; with the Oboe engine, monitor controls are locked while
     * recording.
     */
    private void onRecordingChanged(Boolean isRecording) {
        if (!isRecording) {
            playbackController.setVideoRecordParams(false, binding.waveformLayout.getSeekbarPosition(), false);
            transportController.setSoundEnabled(false);
        }
        if (!isRecording) {
            viewModel.setRecordingStarted(false);
        }
        if (AppUtils.isOboeEnabled()) {
            if (audioMonitor != null) {
                audioMonitor.setControlsEnabled(!isRecording);
            }
        }
    }

    /**
     * Rotation code from the orientation listener; repeats of the last code are skipped.
     */
    private void updateOrientation(int orientation) {
        updateRotation(orientation, false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_video_record;
    }

    @Override
    public int getVariableId() {
        return 10;
    }

    /**
     * Asks the view model to remove any track at index 1, appends the new one and sets the list
     * again so observers run; the import footer hides and row 1 redraws.
     */
    public void addImportedTake(Project take) {
        List<Project> takes = viewModel.takes.getValue();
        if (takes == null) {
            return;
        }
        if (takes.size() > 1) {
            viewModel.removeTake(takes.get(1));
        }
        takes.add(take);
        viewModel.takes.setValue(takes);
        waveformAdapter.setFooterVisible(false);
        waveformAdapter.notifyItemChanged(1);
    }

    /**
     * Same test as hasBackgroundTrack but for callers outside this class.
     */
    public boolean hasImportedTrack() {
        return viewModel.takes != null && viewModel.takes.getValue().size() > 1
                && !TextUtils.isEmpty(viewModel.takes.getValue().get(1).getFileName());
    }

    /**
     * Turns the waveform cursor on or off.
     */
    public void setVolumeVisible(boolean isVisible) {
        binding.waveformLayout.setCursorEnabled(isVisible);
    }

    /**
     * The project length is the largest offset + start time over all takes: offset 2000 with start
     * 3000 gives 5000, offset 4000 with start 3000 gives 7000, so the length is 7000.
     */
    public void updateDuration(boolean reset) {
        int totalDuration = 0;
        for (int i = 0; i < viewModel.takes.getValue().size(); i++) {
            Project take = viewModel.takes.getValue().get(i);
            int takeEnd = take.getOffset() + take.getStartTime();
            if (totalDuration < takeEnd) {
                totalDuration = takeEnd;
            }
        }
        if (zoomListener != null && (lastTakeEnd != totalDuration || totalDuration == 0)) {
            zoomListener.onPositionChanged(totalDuration, reset);
        }
        lastTakeEnd = totalDuration;
    }

    /**
     * Same as markResumeTime: the page time counts from now.
     */
    public void resetPageStartTime() {
        lastResumeMs = System.currentTimeMillis();
    }

    /**
     * Loads the prompt sounds, makes sure a project exists, loads its takes, then builds the
     * monitor presenter and the metronome controller.
     */
    @Override
    public void setupViews() {
        assets = requireContext().getAssets();
        preparePromptSound();
        // The record view model is bound first: the views and controllers set up below and in
        // onPostBind use it.
        binding.setRecordViewModel(createRecordViewModel());
        recordViewModel = binding.getRecordViewModel();
        ProjectManager preferences = ProjectManager.getInstance();
        // -1 means no current project; a new one is created and its id set on both the manager and
        // the view model.
        if (preferences.getProjectId() == -1L) {
            long projectId = preferences.createProject(preferences.getProjectName(), 1);
            preferences.setProjectId(projectId);
            viewModel.setProjectId(projectId);
        }
        project = preferences.getCurrentProject();
        viewModel.loadProject(project.getId());
        viewModel.getSettingStore().updateTakes(viewModel.takes.getValue());
        recordViewModel.setPunchInActive(false);
        playbackController = AudioTrackPlayer2.getInstance();
        audioMonitor = new MonitorPresenter(getViewLifecycleOwner(), requireContext(), 1,
                new MonitorPresenter.MonitorListener() {
                    @Override
                    public void onMonitorStart() {
                        // A monitor start rebuilds the engine and picks the input again; a monitor
                        // stop restarts monitoring.
                        resetAudioEngine();
                        updateInputDevice();
                    }

                    @Override
                    public void onMonitorStop() {
                        stopMonitoring();
                        startMonitoring();
                    }

                    @Override
                    public void onMonitorChanged(boolean isResumed) {
                        binding.monitorOnButton.setVisibility(isResumed ? View.VISIBLE : View.GONE);
                        binding.monitorOffButton.setVisibility(!isResumed ? View.VISIBLE : View.GONE);
                    }
                });
        resetAudioEngine();
        activityRef = (VideoActivity) getActivity();
        transportController = new MetronomeController(getViewLifecycleOwner(), new MetronomeController.MetronomeCallback() {
            @Override
            public void onMetronomeStart() {
            }

            @Override
            public void onMetronomeStop() {
                binding.waveformLayout.getSeekBar().refreshWaveform();
                // When the metronome stops, the playhead becomes maxRecordPosition.
                maxRecordPosition = binding.waveformLayout.getSeekbarPosition();
            }

            @Override
            public void onMetronomeRefresh() {
                String timeText = transportController.getDisplayText();
                binding.playModeButton.setText(timeText);
                binding.playModeButtonCollapsed.setText(timeText);
            }

            @Override
            public void onFlashChanged(boolean isShown) {
                // The expanded button shows with the flash and the collapsed one without; hiding
                // also turns record-mode playback off.
                binding.playModeButton.setVisibility(isShown ? View.VISIBLE : View.GONE);
                binding.playModeButtonCollapsed.setVisibility(!isShown ? View.VISIBLE : View.GONE);
                String timeText = transportController.getDisplayText();
                binding.playModeButton.setText(timeText);
                binding.playModeButtonCollapsed.setText(timeText);
                onShiftModeChanged(isShown);
                if (!isShown) {
                    playbackController.setVideoRecordParams(false, binding.waveformLayout.getSeekbarPosition(), false);
                }
            }

            @Override
            public void onSoundChanged(boolean isHidden) {
            }

            @Override
            public void onLoadingChanged(boolean isBusy) {
                binding.playModeButton.setEnabled(!isBusy);
                binding.playModeButtonCollapsed.setEnabled(!isBusy);
            }
        }, 1, getLifecycle(), requireContext(), requireActivity(), binding.playModeButton);
        // Monitor On/Off show the project's setting; monitoring itself starts once the recorder
        // exists (onResume, the device callback).
        audioMonitor.syncEnabledState();
    }

    /**
     * The shift position from the metronome: the imported take is moved to start there.
     */
    @Override
    public void onPositionChanged(int startTimeMs) {
        List<Project> takes = viewModel.takes.getValue();
        Objects.requireNonNull(takes);
        // Nothing is shifted without a track at index 1.
        if (takes.size() < 2) {
            return;
        }
        Project take = viewModel.takes.getValue().get(1);
        viewModel.shiftTake(take, startTimeMs, new SimplePopupMenu.ActionListener() {
            // Posted after the view model moves the take: the seek bar end moves to the new start,
            // row 1 redraws and the length is recomputed.
            private void applyShift(Project shiftedTake) {
                int startPos = shiftedTake.getStartTime();
                binding.waveformLayout.updateSeekbarEnd(startPos, false);
                waveformAdapter.notifyItemChanged(1);
                updateDuration(true);
            }

            @Override
            public void onAction() {
                AppUtils.post(() -> applyShift(take));
            }
        });
    }

    /**
     * Returns true only when an open volume panel was closed, so the caller knows the event was
     * used.
     */
    public boolean closeVolumePanel() {
        if (waveformAdapter.isExpanded()) {
            waveformAdapter.collapseIfExpanded();
            binding.waveformLayout.setVolumeChecked(false);
            return true;
        }
        return false;
    }

    /**
     * On ACTION_DOWN the touch point is stored; with a selection active, a down inside its bounds
     * (left, top, right, bottom) passes through, and one outside clears the selection and is
     * consumed. Multi-touch is consumed except on ACTION_POINTER_UP.
     */
    public boolean interceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float eventX = event.getX();
            float eventY = event.getY();
            ViewUtil.setLastTouchPoint(eventX, eventY);
            if (overlayController.getMode() != WaveformEditorBase.SelectionMode.NONE) {
                int[] selectBounds = overlayController.getBounds();
                if (eventX >= selectBounds[0] && eventX <= selectBounds[2]
                        && eventY >= selectBounds[1] && eventY <= selectBounds[3]) {
                    return false;
                }
                overlayController.reset();
                return true;
            }
        }
        if (event.getPointerCount() >= 2) {
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                return true;
            }
            return event.getActionMasked() != MotionEvent.ACTION_POINTER_UP;
        }
        return false;
    }

    public boolean isPlaying() {
        return recordViewModel.isPlaying();
    }

    public boolean isRecording() {
        return recordViewModel.isRecording();
    }

    /**
     * Play and recording state follow the view lifecycle; the take list is observed on the
     * fragment's own lifecycle.
     */
    @Override
    public void setupObservers() {
        recordViewModel.getPlayingData().observe(getViewLifecycleOwner(), isPlaying -> onPlayingChanged(isPlaying));
        recordViewModel.getRecordingState().observe(getViewLifecycleOwner(), isRecording -> onRecordingChanged(isRecording));
        viewModel.getRecordingState().observe(getViewLifecycleOwner(), isRecording -> onRecordingStateChanged(isRecording));
        viewModel.takes.observe(this, takes -> onTakesChanged(takes));
    }

    /**
     * Applies the configuration orientation once, then listens for angles at rate 3
     * (SENSOR_DELAY_NORMAL). Angles from 315 to 45 give code 1, 135 to 225 give 9, and the rest
     * give 0; e.g. 90 gives 0 and 180 gives 9. An unknown angle (-1) matches no range. The angle
     * is stored before the lock check.
     */
    void startOrientationListener() {
        updateOrientation(getResources().getConfiguration().orientation);
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(getActivity(), 3) {
                @Override
                public void onOrientationChanged(int orientation) {
                    currentVolume = orientation;
                    if (orientationLocked) {
                        return;
                    }
                    if (orientation >= 0 && orientation < 45 || orientation >= 315) {
                        updateOrientation(1);
                    } else if (orientation >= 135 && orientation < 225) {
                        updateOrientation(9);
                    } else if (orientation >= 45 && orientation < 135 || orientation >= 225) {
                        updateOrientation(0);
                    }
                }
            };
        }
        orientationListener.enable();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.debug("onConfigurationChanged orientation: " + newConfig.orientation);
    }

    /**
     * The activity is removed from AppActivityManager when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppActivityManager.getInstance().removeActivity(getActivity());
    }

    /**
     * isDestroyed is set first so posted tasks skip; playback, video and audio recording stop, the
     * binding is dropped 500 ms later, and the receiver, prompt pool and player are released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestroyed = true;
        resetPlayback();
        if (cameraRecorder != null && cameraRecorder.isRecording()) {
            stopVideoRecording();
        }
        stopAudioRecording();
        transportController.onReset();
        jp.co.draratro.mc.musicpro.util.MainHandler.getInstance().postDelayed(() -> clearBinding(), MEDIUM_DELAY_MS);
        unregisterHeadsetReceiver();
        if (promptSoundPool != null) {
            promptSoundPool.release();
            promptSoundPool = null;
        }
        playbackController.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * Hiding runs stopAll; showing rebuilds the audio engine and runs onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopAll();
        } else {
            resetAudioEngine();
            onResume();
        }
    }

    /**
     * Skipped while hidden, when stopAll has already run. The open camera id is saved to the
     * project and the setting store, then the camera closes.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isHidden()) {
            return;
        }
        stopAll();
        cameraId = cameraController.getCameraId();
        // update project when pause
        ProjectManager preferences = ProjectManager.getInstance();
        preferences.getCurrentProject().setCameraId(Integer.parseInt(cameraId));
        viewModel.getSettingStore().saveCameraId(ProjectManager.getInstance().getProjectId(),
                preferences.getCurrentProject().getCameraId());
        cameraController.closeCamera();
    }

    /**
     * lastResumeMs is set even while hidden. A finished recording file still on disk closes the
     * page instead; after stopAll, the saved camera opens again.
     */
    @Override
    public void onResume() {
        super.onResume();
        lastResumeMs = System.currentTimeMillis();
        if (isHidden()) {
            return;
        }
        if (!TextUtils.isEmpty(pendingFilePath)) {
            File pendingFile = new File(pendingFilePath);
            if (pendingFile.exists() && pendingFile.isFile()) {
                ((VideoActivity) getContext()).closeRecordPage();
                return;
            }
        }
        if (isRestarting) {
            openSavedCamera();
        }
        isRestarting = false;
        startMonitoring();
        registerAudioCallback(audioDeviceCallback);
        checkWiredMic();
        transportController.startTouchThread();
        // stopAll drops the metronome (transportController.release): it is built again here.
        transportController.setupMetronome(false);
        transportController.setMetronomeEnabled(true);
    }

    /**
     * The camera opens from here once permissions are granted.
     */
    @Override
    public void onStart() {
        super.onStart();
        requestPermissions();
    }

    /**
     * The recorder and the monitor are released while the page is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        binding.waveformLayout.unregisterLayoutListener();
        if (recorder != null) {
            recorder.release();
        }
        audioMonitor.stopMonitoring();
    }

    /**
     * Collects the upper bound of each auto-exposure target fps range, e.g. ranges [15,30],
     * [30,30] and [60,60] give 30, 30, 60. A saved rate for this lens is looked for: endFrame for
     * a front lens, loopStart otherwise, with -1 meaning none. The list then goes to
     * setupFrameRates.
     */
    public void setupCamera() {
        CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        String cameraId = cameraController.getCameraId();
        try {
            cameraManager.getCameraCharacteristics(cameraId);
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer>[] fpsRangesWithLimit = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            List<Integer> fullFpsList = new ArrayList<>();
            int maxFps = -1;
            for (Range<Integer> range : fpsRangesWithLimit) {
                Integer videoMaxFps = range.getUpper();
                fullFpsList.add(videoMaxFps);
                if (videoMaxFps > maxFps) {
                    maxFps = videoMaxFps;
                }
            }
            boolean is24FpsSupport = characteristics.get(CameraCharacteristics.LENS_FACING).intValue() == 0;
            // Cleared so a rate chosen on the previous lens is not carried over; the loop below
            // keeps the last matching entry.
            selectedFrameRate = null;
            if (project.getEndFrame() != -1 || project.getLoopStart() != -1) {
                for (int index = 0; index < FRAME_RATES.size(); index++) {
                    ExportFrameRate frameRateEnum = FRAME_RATES.get(index);
                    if (is24FpsSupport) {
                        if (frameRateEnum.getSettingValue() == project.getEndFrame()) {
                            selectedFrameRate = frameRateEnum;
                        }
                    } else if (frameRateEnum.getSettingValue() == project.getLoopStart()) {
                        selectedFrameRate = frameRateEnum;
                    }
                }
            }
            setupFrameRates(maxFps, fullFpsList);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built from the application-scoped factory, so it does not take this fragment's lifecycle.
     */
    public MixerViewModel createRecordViewModel() {
        return ViewModelFactory.getInstance(getActivity().getApplication()).create(MixerViewModel.class);
    }

    /**
     * Builds the track list, zoom controller, camera controller and recorder, the preview
     * listeners and the audio recorder. setupSeekbar runs first, so the frame listener exists when
     * the audio recorder is created last.
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onPostBind(Bundle savedInstanceState) {
        super.onPostBind(savedInstanceState);
        setupPlayerListener();
        setupSeekbar();
        // The notice shows unless in demo mode or the manager already has the video recording
        // flag.
        if (!MusicProApp.isDemoMode() && !ProjectManager.getInstanceForContext(AppUtils.getAppContext()).hasVideoRecMethodFlag()) {
            NoticeDialog.show(this);
        }
        waveformAdapter = new TrackListAdapter(recordViewModel, new ArrayList<>());
        scrollController = new WaveformZoomController(waveformAdapter, recordViewModel, getViewLifecycleOwner());
        binding.recordProgressBar.setEnabled(false);
        waveformHeight = AppUtils.getDimensionSize(R.dimen.recording_wave_height);
        int maxRange = scrollController.getStep() / 2;
        binding.recordingWaveView.setFrozenDuration(waveformHeight, maxRange);
        waveformAdapter.setData(new ArrayList<>());
        overlayController = new SimplePopupMenu();
        waveformAdapter.setRenderer(overlayController);
        binding.waveformLayout.setHideNoDataLayout(true);
        binding.waveformLayout.setTrackAdapter(waveformAdapter);
        binding.recordingTimeline.setTranslucent(true);
        binding.waveformLayout.bindViewModel(getViewLifecycleOwner(), recordViewModel);
        binding.waveformLayout.registerLayoutListener();
        binding.waveformLayout.getVolumeButton()
                .setBackgroundColor(AppUtils.getColor(R.color.transparent));
        binding.waveformLayout.getVolumeButton().setVolumeControlBtnTranslucent(true);
        binding.waveformLayout.getVolumeButton().setImageResource(R.drawable.ic_volume_translucent);
        binding.waveformLayout.setCursorEnabled(project.isActive());
        zoomListener = scrollController.getPositionListener();
        scrollController.bindLayout(binding.waveformLayout);
        binding.waveformLayout.setLayoutCanScroll(false);
        transportController.setPositionListener(this);
        Context context = getActivity().getApplicationContext();
        audioSettingsDialog = new VolumeDialog(getActivity());
        mainHandler = new MainHandler(this);
        cameraController = new CameraController(context, new CameraOptions(), cameraDeviceCallback);
        // The title is capped at 16 dp when the font scale would make it larger.
        if (AppUtils.spToPx(TEXT_SIZE_DP) > AppUtils.dpToPx(TEXT_SIZE_DP)) {
            binding.titleText.setTextSize(0, AppUtils.dpToPx(TEXT_SIZE_DP));
        }
        // Camera high-speed support picks the recorder constructor.
        boolean quadHD = CameraUtil.supportsHighSpeed(context, cameraController.getCameraId());
        cameraEvents = new CameraConfig(context);
        if (quadHD) {
            cameraRecorder = new CameraRecorder(context, mainHandler, cameraEvents, true);
        } else {
            cameraRecorder = new CameraRecorder(context, mainHandler, cameraEvents);
        }
        setupPreviewListeners();
        binding.projectNameText.setText(project.getTitle());
        binding.backButton.setImageDrawable(ViewUtil.getDefaultDrawable());
        setupClickListeners();
        startOrientationListener();
        updateSwitchCameraButton(false);
        // Sizes the preview once layout has measured the background. Above a 9:16 width-to-height
        // ratio (0.5625) the preview is pinned between the top bar and the bottom with width 0
        // (MATCH_CONSTRAINT); otherwise its bottom link is cleared and width -1 (MATCH_PARENT).
        // For example 1080 × 1700 gives 0.635, which pins it.
        if (globalLayoutListener == null) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                private void resizePreview() {
                    if (globalLayoutListener == null) {
                        return;
                    }
                    BaseAlignConstraintLayout layout = binding.rootLayout;
                    View dummySurfaceView = binding.previewContainer;
                    // The listener is removed and the field cleared before the layout changes, so
                    // the layout pass these changes cause does not run the resize again.
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                    globalLayoutListener = null;
                    View backgroundView = binding.previewBackground;
                    int backgroundWidth = backgroundView.getWidth();
                    int backgroundHeight = backgroundView.getHeight();
                    ConstraintLayout.LayoutParams previewLayoutParams =
                            (ConstraintLayout.LayoutParams) dummySurfaceView.getLayoutParams();
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(layout);
                    int width;
                    // wider than 9:16
                    if ((float) backgroundWidth / backgroundHeight > 0.5625f) {
                        constraintSet.connect(dummySurfaceView.getId(), ConstraintSet.TOP,
                                binding.topBar.getId(), ConstraintSet.BOTTOM);
                        constraintSet.connect(dummySurfaceView.getId(), ConstraintSet.BOTTOM,
                                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                        width = 0;
                    } else {
                        constraintSet.clear(dummySurfaceView.getId(), ConstraintSet.BOTTOM);
                        width = -1;
                    }
                    constraintSet.applyTo(layout);
                    previewLayoutParams.width = width;
                    previewLayoutParams.height = 0;
                    dummySurfaceView.setLayoutParams(previewLayoutParams);
                }

                @Override
                public void onGlobalLayout() {
                    // Posted so the resize runs after the current layout pass.
                    AppUtils.post(() -> resizePreview());
                }
            };
        }
        binding.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        TimingState.resetCounters();
        // The recorder sends frames to RecordProgressListener and peak levels to the level meter;
        // monitoring is switched on for it.
        AudioRecordController audioRecorder = new AudioRecordController(requireContext(),
                recordProgressListener, binding.levelMeter.getPeakBarUpdateListener());
        recorder = audioRecorder;
        audioRecorder.setMonitorEnabled(true);
        audioMonitor.syncEnabledState();
    }

    @Override
    public VideoRecordViewModel getViewModelClass() {
        return ViewModelFactory.getInstance(getActivity().getApplication()).create(VideoRecordViewModel.class);
    }

    /**
     * The recorder re-reads its device. With the Oboe engine, mic setting 1 picks the first USB or
     * wired headset input; otherwise, or when none is found, the first built-in mic is used.
     */
    public void updateInputDevice() {
        if (recorder != null) {
            recorder.refreshDevice();
        }
        if (AppUtils.isOboeEnabled()) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            int backEnd = new PreferenceStore(getContext()).getMicSettings();
            if (backEnd == 1) {
                for (int i = 0; i < devices.length; i++) {
                    if (AudioDeviceUtils.isUsbOrWiredHeadset(devices[i].getType())) {
                        OboeManager.getInstance().setInputDevice(devices[i].getId());
                        return;
                    }
                }
            }
            for (int i = 0; i < devices.length; i++) {
                if (AudioDeviceUtils.isBuiltinMic(devices[i].getType())) {
                    OboeManager.getInstance().setInputDevice(devices[i].getId());
                    return;
                }
            }
        }
    }

    /**
     * Dialog built from dialog_volume on a transparent window; the close button dismisses it and
     * an outside touch cancels it.
     */
    class VolumeDialog extends Dialog {
        public ImageButton closeButton;
        public CheckBox monitorCheck;
        public VolumeSeekbar mainVolumeSeekbar;
        public View mainVolumeLayout;
        public View subVolumeLayout;
        public VolumeSeekbar subVolumeSeekbar;

        @SuppressLint("MissingInflatedId")
        public VolumeDialog(Context context) {
            super(context);
            getWindow().setBackgroundDrawableResource(R.color.transparent);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_volume, null);
            setContentView(view);
            setCanceledOnTouchOutside(true);
            closeButton = (ImageButton) view.findViewById(R.id.close_button);
            monitorCheck = (CheckBox) view.findViewById(R.id.monitor_checkbox);
            mainVolumeSeekbar = (VolumeSeekbar) view.findViewById(R.id.main_volume_seekbar);
            mainVolumeLayout = view.findViewById(R.id.main_volume_layout);
            subVolumeLayout = view.findViewById(R.id.sub_volume_layout);
            subVolumeSeekbar = (VolumeSeekbar) view.findViewById(R.id.sub_volume_seekbar);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VolumeDialog.this.dismiss();
                }
            });
            mainVolumeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            subVolumeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            monitorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                }
            });
            mainVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            subVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }

        /**
         * Shows the dialog.
         */
        public void showDialog() {
            show();
        }
    }

    /**
     * Handler on the main looper that holds the fragment weakly. Message MSG_SAVE_TAKE saves the
     * finished video file as a take.
     */
    private static class MainHandler extends Handler {
        WeakReference<VideoRecordFragment> fragmentRef;

        public MainHandler(VideoRecordFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SAVE_TAKE) {
                fragmentRef.get().saveVideoTake();
                LogUtils.debugWithTag(LOG_TAG, " mainHandler");
            }
        }
    }

    /**
     * Audio frame listener that holds the fragment weakly. A frame past
     * CommonDialogs.TEN_MINUTES_MILLIS plus 150 ms sets isPendingImport and stops video recording
     * instead of updating progress; the finished recording then shows the limit dialog.
     */
    private static class RecordProgressListener implements AudioRecordController.FrameDataListener {
        private final WeakReference<VideoRecordFragment> fragmentRef;

        public RecordProgressListener(VideoRecordFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onFrame(long currentPos, float[] peaks) {
            VideoRecordFragment fragment = fragmentRef.get();
            // Frames arriving after the fragment is gone are dropped.
            if (fragment == null) {
                return;
            }
            if (currentPos > CommonDialogs.TEN_MINUTES_MILLIS + SEEK_THRESHOLD_MS) {
                fragment.isPendingImport = true;
                fragment.stopVideoRecording();
                return;
            }
            fragment.onRecordProgress(currentPos, peaks);
        }
    }
}
