/*
 * Drives the recording screen: a take is recorded into the selected track while the other tracks
 * play through playerControls, its live waveform is drawn from recorder frames, and the finished
 * file is imported through RecordViewModel before a SwapTrackCommand is queued. Play, record and
 * punch-in state sit in MixerViewModel, and the LiveData observers set up in initObservers react
 * to their changes. setupViews runs initData, initObservers and initViews; onResume then starts
 * input monitoring, the audio device callback and the metronome, and releaseOnPause (from onPause
 * or onHiddenChanged) stops them. Device changes and headset broadcasts stop running audio, and
 * the screen also hosts tutorial steps, purchase-status checks and high-quality service task rows.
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
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConfig;
import jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchTarget;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.base.BaseDataBindingFragment;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.command.CommandCallback;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.SwapTrackCommand;
import jp.co.draratro.mc.musicpro.command.ToggleTrackCommand;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2;
import jp.co.draratro.mc.musicpro.controller.record.AudioRecordController;
import jp.co.draratro.mc.musicpro.controller.record.RecordControl;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.databinding.RecordingControlsBinding;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.service.HighQualityServiceManager;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.RecordingFileConfig;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;

import jp.co.draratro.mc.musicpro.tutorial.TutorialDialogFragment;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.tutorial.TutorialListener;
import jp.co.draratro.mc.musicpro.tutorial.TutorialManager;
import jp.co.draratro.mc.musicpro.tutorial.TutorialWaveCopyTask;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.HintPagerDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.OptionDialogHelper;
import jp.co.draratro.mc.musicpro.ui.dialog.ConfirmDialogHelper;
import jp.co.draratro.mc.musicpro.ui.monitor.MonitorPresenter;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.RecordViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.monitor.MonitorHelper;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.TrackVolumeAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.ScrollWaveformController;
import jp.co.draratro.mc.musicpro.util.AppActivityManager;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioDeviceUtils;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;
import jp.co.draratro.mc.musicpro.util.DialogManager;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.StateTracker;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.WaveformLoader;

/**
 * Recording screen. Records takes into the selected track while the other tracks play back.
 */
public class RecordingFragment
        extends BaseDataBindingFragment<RecordingControlsBinding, RecordViewModel, AudioActivity>
        implements StateTracker.StateListener, PlaybackControls.PlaybackListener {
    /**
     * Delay, in ms, after which updateDeleteTakeButton applies the delete-take state; it is posted
     * under DELETE_TAKE_TAG through AppUtils.postDelayedReplacing.
     */
    public static final int DELETE_TAKE_DEBOUNCE_MS = 100;
    private static final long ABORT_DIALOG_INTERVAL_MS = 1000L;
    private static final String TAG = "V4";
    /**
     * Action of the headset plug broadcast that headsetReceiver listens for; initSeekbar registers
     * the receiver and onDestroyView unregisters it.
     */
    private static final String HEADSET_PLUG_ACTION = "android.intent.action.HEADSET_PLUG";
    public static final String TAKE_PREFIX = "Take_";
    public static final String TRACK_PREFIX = "Track_";
    /**
     * Path "/Take_00" handed to the recorder when it is only prepared for input monitoring; a real
     * take instead gets "/" plus the current time in ms, built in startRecording.
     */
    private static final String FIRST_TAKE_PATH = "/" + TAKE_PREFIX + "00";
    public static final String REC_STOP_SOUND_FILE = "RecStop.wav";
    /**
     * Slack used twice: onPositionChanged starts a pending punch-in once playback is within 150 ms
     * before startPosition (start 5000, position 4860: 4860 + 150 = 5010 ≥ 5000, so it starts),
     * and RecordingFrameListener lets a take run 150 ms past the ten-minute limit before cutting
     * it.
     */
    private static final long SEEK_TOLERANCE_MS = 150L;
    /**
     * Time disableControlsTemporarily waits before enableControls turns the transport buttons back
     * on, so a quick second tap on play, stop or record finds them disabled.
     */
    private static final int WAIT_DELAY_MS = 600;
    private static final int SHORT_DELAY_MS = 300;
    public static final int TAKE_MAX_SECONDS = 60;
    /**
     * Pixel allowance used by onRecordClick: the click returns without recording when the
     * track_list_top_offset dimension minus the adapter's scroll position exceeds it.
     */
    public static final int ERROR_THRESHOLD = 10;
    public static final int LONG_DELAY_MS = 500;
    public static final int POST_DELAY_MS = 200;
    public static final int PLAY_DELAY_MS = WAIT_DELAY_MS;
    public static final String DELETE_TAKE_TAG = "tag_delete_take";

    private ScrollWaveformController waveformController;
    private ProjectManager dataManager;
    private AudioRecordController.FrameDataListener frameDataListener;
    /**
     * Name of the take being recorded, "Take_" plus the selected track's take count plus one (two
     * takes give "Take_3"); stopRecording passes it to importWaveFileAsync.
     */
    private String takeName;
    private MonitorPresenter monitorController;
    private Handler handler;
    private double bpmValue;
    private int trackWidth;
    /**
     * Position, in ms, where the current take starts. Live frames are placed relative to it,
     * stopping returns the seekbar to it, and a pending punch-in begins when playback reaches it.
     */
    private int startPosition;
    /**
     * Position returned by recordController.adjustPosition for a punch-in; resumePlayback seeks
     * there instead of the seekbar position while punch-in is active.
     */
    private int recordStartPosition;
    private Take recordingData;    // Latest take recorded
    private List<Project> trackList;
    private Project selectedTrack;
    /**
     * Set when a seekbar drag paused running playback, so the drag's STOP knows to resume it;
     * cleared once that resume is posted.
     */
    private boolean playing;
    /**
     * Copy of the selected track taken before a take is imported; onTakeRecorded queues it with
     * the current selectedTrack and recordingData in a SwapTrackCommand.
     */
    private Project previousTrack;
    /**
     * Set at the start of onDestroyView; the audio device callbacks, setTopControlsEnabled and
     * updateRecordingUi return early once it is true.
     */
    private volatile boolean destroyed;
    /**
     * Position last pushed by syncSeekPosition, capped at TEN_MINUTES_MILLIS rather than at the
     * layout's end, and updated from progress events while the recording flag is set.
     * startRecording starts a take here when it lies past the drawn end.
     */
    private int seekPosition;
    private OptionDialogHelper inputSourceDialog;
    private PlaybackControls.PlayerControls playerControls;
    private MetronomeController recordController;
    private HighQualityServiceManager highQualityServiceManager;
    /**
     * Time, in ms, of the last view refresh in onRecordingFrame, used to refresh those views at
     * most every 100 ms.
     */
    private long lastPositionUpdate;
    /**
     * True after playback was stopped on purpose (stop, punch-out, rewind, stopPlayback). While
     * set, onPositionChanged does not auto-stop at the project's end; resumePlayback clears it.
     */
    private boolean playbackStopped;
    private long projectId;
    /**
     * Set when the unsaved-takes hint could not be shown because playback was running or the
     * project is the tutorial one; handlePlayingChanged clears it and runs checkUnsavedTakes
     * again.
     */
    private boolean pendingTrackCheck;
    private MixerViewModel mixerViewModel;
    private TrackVolumeAdapter trackVolumeAdapter;
    /**
     * Time of the last abort dialog, compared in showAbortDialog.
     */
    private long lastAbortDialogTime = 0L;
    private RecordControl recorder = null;
    /**
     * One-shot flag: when true, the next stopRecording that gets past its guard skips RecStop.wav
     * and clears it. User stop, rewind and record-stop set it; automatic stops leave it false so
     * the sound plays.
     */
    private boolean skipStopSound = false;
    /**
     * Gates the delete-take button together with the play, record and processing state. Progress
     * updates set it true, except in the tutorial before step 15; deleting a take, opening the
     * editor or a track command removal sets it false.
     */
    private boolean saveAllowed = false;
    /**
     * True from releaseOnPause until onResume. While set, live frames and most of a playing-state
     * change are ignored, and each progress update saves the position to dataManager.
     */
    private boolean paused = false;
    private long pageStartTime = 0L;
    private MediaPlayer stopSoundPlayer = null;
    private OrientationEventListener orientationListener = null;
    /**
     * Last device orientation in degrees from orientationListener; logRecordingEvent reports it.
     */
    private int orientation = 0;
    /**
     * Starts disabled. setTopControlsEnabled turns it on whenever the top controls are off, so
     * back presses are swallowed while playing or recording.
     */
    private BackPressCallback backPressCallback = new BackPressCallback(false);

    /**
     * Reacts to audio devices appearing or disappearing. Each callback first checks whether any
     * device besides a remote submix changed, then reinitialises Oboe and re-picks the input
     * device; only a real change goes through onInputDeviceChanged, which restarts monitoring when
     * idle or stops playback and recording otherwise.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        @SuppressLint("WrongConstant")
        public void onAudioDevicesAdded(AudioDeviceInfo[] infos) {
            LogUtils.debugWithTag("mAudioDeviceCallback", "onAudioDevicesAdded :" + infos.length);
            // A list holding only remote submix devices leaves this false: Oboe and the input
            // device are still refreshed, but monitoring and any take are left alone.
            boolean realDeviceChanged = false;
            for (AudioDeviceInfo info : infos) {
                if (info.getType() != AudioDeviceInfo.TYPE_REMOTE_SUBMIX) {
                    realDeviceChanged = true;
                    break;
                }
            }
            // Once onDestroyView has started, nothing below runs, since it touches views and the
            // monitor presenter.
            if (destroyed) {
                return;
            }
            initOboe();
            LogUtils.debugWithTag(TAG, "onAudioDevicesAdded");
            if (realDeviceChanged) {
                onInputDeviceChanged();
            }
            updateInputDevice();
            refreshInputSourceDialog();
            // Only an added device can bring up the wired-mic prompt.
            checkWiredMic();
            monitorController.updatePopup();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] infos) {
            LogUtils.debugWithTag("mAudioDeviceCallback", "onAudioDevicesRemoved:" + infos.length);
            boolean realDeviceChanged = false;
            for (AudioDeviceInfo info : infos) {
                if (info.getType() != AudioDeviceInfo.TYPE_REMOTE_SUBMIX) {
                    realDeviceChanged = true;
                    break;
                }
            }
            if (destroyed) {
                return;
            }
            initOboe();
            LogUtils.debugWithTag(TAG, "onAudioDevicesRemoved");
            if (realDeviceChanged) {
                onInputDeviceChanged();
            }
            updateInputDevice();
            monitorController.updatePopup();
            refreshInputSourceDialog();
        }
    };

    /**
     * Called when the user picks an input source in the dialog opened by showInputSourceDialog.
     */
    private final OptionDialogHelper.ActionCallback inputSourceListener = () -> onInputSourceChanged();

    /**
     * Confirming the wired-mic prompt from checkWiredMic opens the input source dialog.
     */
    private final ConfirmDialogHelper.ConfirmCallback wiredMicDialogListener = new ConfirmDialogHelper.ConfirmCallback() {
        @Override
        public void onConfirmed() {
            showInputSourceDialog();
        }
    };

    /**
     * Any headset plug broadcast, plug or unplug alike, stops playback, ends a running take as a
     * user stop and resets the metronome. The headset plug broadcast is sticky, so this also runs
     * right after registerHeadsetReceiver; stopRecording then returns at its guard when no take
     * runs.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlayback();
            stopRecording(true);
            recordController.onReset();
        }
    };

    /**
     * Listener for the high-quality processing service, added in onResume and removed in onStop.
     */
    private HighQualityServiceManager.TaskListener taskListener = new HighQualityServiceManager.TaskListener() {
        private void markTrackProcessed(int trackId) {
            LibraryUtils.findProjectById(trackVolumeAdapter.getTracks(), trackId).setStartBar(0);
            trackVolumeAdapter.refreshHighQualityView(trackId);
        }

        @Override
        public void onTaskFinished(long taskProjectId) {
            // Only a task of the project currently open makes the manager reconnect to the
            // service.
            if (ProjectManager.getInstance().getProjectId() == taskProjectId) {
                highQualityServiceManager.reconnectService();
            }
        }

        @Override
        public void onTaskFailed(long taskProjectId, int trackId, boolean success) {
            // The failure report is handled on the main thread: the track's start bar goes back to
            // 0 and its high-quality row is redrawn.
            MainHandler.getInstance().post(() -> markTrackProcessed(trackId));
        }
    };

    /**
     * Observer of the progress LiveData, registered in initObservers.
     */
    private void onSeekPositionChanged(Integer position) {
        saveAllowed = true;
        // Before tutorial step 15 the delete-take button stays locked.
        if (TutorialHelper.isCurrentTutorialAvailable() && TutorialDialogFragment.currentStep < 15) {
            saveAllowed = false;
        }
        // Only while the recording flag is set does the progress value become seekPosition.
        if (viewModel.getRecordingFlag()) {
            seekPosition = position;
        }
        // While paused, each progress update is saved so onResume can restore it.
        if (paused) {
            dataManager.savePosition(position);
        }
    }

    /**
     * Two limits apply: seekPosition is capped at TEN_MINUTES_MILLIS, the seekbar, mixer and
     * player at the layout's max position. With a max of 30000 and position 45000, seekPosition
     * keeps 45000 while seekbar, mixer and player go to 30000.
     */
    private void syncSeekPosition(int position) {
        seekPosition = Math.min(position, CommonDialogs.TEN_MINUTES_MILLIS);
        int clampedPosition = Math.min(position, binding.waveformLayout.getMaxPosition());
        binding.waveformLayout.setSeekbarPosition(clampedPosition);
        mixerViewModel.setPosition(clampedPosition);
        playerControls.seekTo(clampedPosition);
    }

    /**
     * Observer of the saved-take LiveData; the new take becomes recordingData, and onTakeRecorded
     * posts the row refresh and queues a SwapTrackCommand with previousTrack and selectedTrack.
     */
    private void onTakeChanged(Take take) {
        recordingData = take;
        onTakeRecorded(viewModel.getRecordingFlag(), selectedTrack, viewModel.getProgressLiveData().getValue());
        updateDeleteTakeButton(true);
        if (!mixerViewModel.isPlaying()) {
            onTracksUpdated();
        }
        // Boolean.FALSE.equals keeps a never-set (null) recording state from starting monitoring;
        // the fragment must also be resumed.
        if (Boolean.FALSE.equals(mixerViewModel.getRecordingState().getValue()) && isResumed()) {
            startInputMonitoring();
        }
    }

    /**
     * Must run before the recorder is built at the end of initViews, which takes
     * frameDataListener.
     */
    private void initSeekbar() {
        frameDataListener = new RecordingFrameListener(this);
        binding.waveformLayout.setSeekbarListener(new WaveformLayout.SeekbarListener() {
            private void resumeAfterSeek() {
                recordController.setPaused(false);
                recordController.seekToPosition();
            }

            private void continuePlayback(int position) {
                if (position < playerControls.getDuration()) {
                    unmuteSelectedTrack();
                    playerControls.play();
                } else {
                    stopAndRewind();
                    mixerViewModel.setPlaying(false);
                }
            }

            @Override
            public void onProgressChanged(int mode, int position, boolean fromUser) {
                // Progress is capped at half the wave view width, the centre where the playhead
                // rests: width 1000 and position 700 give 500.
                int centerPosition = waveformController.getWaveViewWidth() / 2;
                binding.recordingProgress.setProgress(Math.min(position, centerPosition));
                recordController.setOffset(position);
                if (position != 0) {
                    binding.rewindButton.setContentDescription(getString(R.string.desc_return_to_start));
                }
            }

            @Override
            public void onTrackingTouch(WaveformLayout.TrackingState state, int currentPosition) {
                if (state == WaveformLayout.TrackingState.START) {
                    // Running playback is paused but the mixer stays flagged as playing, and the
                    // player's reverb and pitch buffers are cleared. resumeAfterSeek unpauses the
                    // metronome and moves it to the new position 200 ms later.
                    if (mixerViewModel.isPlaying()) {
                        playing = true;
                        playerControls.pause();
                        mixerViewModel.setPlaying(true);
                        MainHandler.getInstance().postDelayed(() -> resumeAfterSeek(), 200L);
                        ReverbManager.getInstance().clearBuffer(ReverbMode.PLAYER);
                        PitchManager.getInstance().resetTracksAndClearBuffers(PitchTarget.PLAYER);
                    }
                    setControlsEnabled(false);
                }
                // On release the views go to the drop point and the player follows unless that
                // point is past its duration. If this drag paused playback, continuePlayback runs
                // 200 ms later: before the end it unmutes the selected track and plays, at or past
                // the end it stops and rewinds.
                if (state == WaveformLayout.TrackingState.STOP) {
                    setProgressPosition(currentPosition);
                    setControlsEnabled(true);
                    if (currentPosition < playerControls.getDuration()) {
                        playerControls.seekTo(currentPosition);
                    }
                    if (playing) {
                        MainHandler.getInstance().postDelayed(() -> continuePlayback(currentPosition), 200L);
                        playing = false;
                    }
                }
            }
        });
        // Paired with unregisterHeadsetReceiver in onDestroyView.
        registerHeadsetReceiver();
    }

    /**
     * Observer of the takes-changed LiveData; a true value also checks for unsaved takes.
     */
    private void onTakesChanged(Boolean changed) {
        mixerViewModel.setTakesChanged(changed);
        if (changed) {
            checkUnsavedTakes();
        }
    }

    /**
     * The window is kept awake only while recording or playing.
     */
    private void updateKeepScreenOn() {
        if (!mixerViewModel.isRecording() && !mixerViewModel.isPlaying()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Ignored while a take is being processed.
     */
    private void onPlayClick(View view) {
        if (!viewModel.getProcessing()) {
            disableControlsTemporarily();
            setSelectedTrackActive(false);
            clearPlayerEffectBuffers();
            // At or past the end of a non-empty project the click only rewinds to 0 without
            // playing: with max length 20000 and the seekbar at 20000, the first tap rewinds and a
            // second tap plays.
            if (binding.waveformLayout.getSeekbarPosition() >= activityRef.getMaxLength()
                    && activityRef.getMaxLength() > 0L) {
                binding.waveformLayout.setSeekbarPosition(0);
                binding.waveformLayout.seekTo(0, false);
                playerControls.seekTo(0);
                mixerViewModel.setPosition(0L);
                return;
            }
            if (activityRef.canPlay()) {
                resumePlayback();
            }
        }
    }

    /**
     * Sets the selected track's muted flag to the argument on the data object only; the player is
     * told separately through setTrackMuted. Does nothing without a selection.
     */
    private void setSelectedTrackActive(boolean active) {
        Project track = selectedTrack;
        if (track != null) {
            track.setMuted(active);
        }
    }

    private void onStopClick(View view) {
        disableControlsTemporarily();
        setSelectedTrackActive(false);
        // A take stopped by the user ends without RecStop.wav.
        if (mixerViewModel.isRecording()) {
            skipStopSound = true;
        }
        stopRecording(true);
        stopPlayback();
        recordController.onClear();
    }

    /**
     * Sets the selected track's muted flag and stores offset through setUpdatedAt: 0 for a normal
     * recording, the seekbar position for a punch-in.
     */
    private void startRecordingFromPos(boolean recording, long offset) {
        Project track = selectedTrack;
        if (track != null) {
            track.setMuted(recording);
            selectedTrack.setUpdatedAt(offset);
        }
    }

    /**
     * Rewind goes through onCompletion, which also cancels any punch-in.
     */
    private void onRewindClick(View view) {
        setSelectedTrackActive(false);
        if (mixerViewModel.isRecording()) {
            skipStopSound = true;
        }
        onCompletion();
    }

    private void onBackClick(View view) {
        // Logs the time spent on this page since pageStartTime.
        activityRef.onBackPressed();
        AnalyticsEvents.logScreenChanged("audio_rec_page", "audio_list_page",
                System.currentTimeMillis() - pageStartTime);
    }

    /**
     * Counts the takes on every track. With at least one take and the project unsaved, the take
     * hint shows at once when stopped outside the tutorial project; otherwise the check is
     * deferred through pendingTrackCheck until playback stops.
     */
    private void checkUnsavedTakes() {
        boolean isTutorialProject = ProjectManager.getInstance().isTutorialProject(projectId);
        int takeCount = 0;
        for (Project track : trackList) {
            takeCount += track.getTakes().size();
        }
        if (!dataManager.isSaved() && takeCount > 0) {
            if (!mixerViewModel.isPlaying() && !isTutorialProject) {
                CommonDialogs.showTakeHint();
            } else {
                pendingTrackCheck = true;
            }
        }
    }

    private void onMenuClick(View view) {
        try {
            AnalyticsEvents.logScreenChanged("audio_rec_page", "menu_main_page",
                    System.currentTimeMillis() - pageStartTime);
            // If the menu view cannot be built (NameNotFoundException) the failure is only logged.
            bindMenuView(MenuViewController.createMenuView(binding.alignLayout, this));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("RecordingFragment.MenuViewController.showView " + e);
        }
    }

    private void showSelectTrackDialog() {
        String message = getResources().getString(R.string.msg_select_track);
        new DialogNormal<>().setMessage(message).setOkButton(null).showWithFragment(this);
    }

    /**
     * Leaving for the editor while recording is refused. Record mode or punch-in is cancelled,
     * monitoring stopped, the seek position saved and the player stopped before the activity is
     * given this fragment and shows the edit page.
     */
    private void onEditorClick(View view) {
        if (mixerViewModel.isRecording()) {
            return;
        }
        trackVolumeAdapter.collapseIfExpanded();
        binding.waveformLayout.setVolumeChecked(false);
        if (isRecordModeActive()) {
            recordController.onReset();
            recordController.onPause();
            endPunchIn();
        }
        monitorController.stopMonitoring();
        saveAllowed = false;
        binding.deleteTakeButton.setEnabled(false);
        dataManager.savePosition(binding.waveformLayout.getSeekbarPosition());
        playerControls.stop();
        activityRef.setEditingFragment((RecordingFragment) activityRef.getSupportFragmentManager()
                .findFragmentByTag(RecordingFragment.class.getName()));
        activityRef.showEditPage();
    }

    private void showInputSourceDialog() {
        // The helper is created once and reused, so refreshInputSourceDialog can check whether its
        // dialog is open.
        if (inputSourceDialog == null) {
            inputSourceDialog = new OptionDialogHelper();
        }
        inputSourceDialog.show(this, inputSourceListener);
    }

    private void onDeleteTakeClick(View view) {
        // Confirming runs onDeleteTakeConfirmed, which undoes the last command; cancel does
        // nothing.
        new DialogNormal<>().setMessage(R.string.msg_delete_take)
                .setOkButton(R.string.btn_delete, (normal, button) -> onDeleteTakeConfirmed(normal, button))
                .setCancelButton(null).showWithFragment(this);
    }

    /**
     * The prompt needs a USB or wired headset input, a stored audio source of 1, no earlier
     * showing, and isMusicProExclusive.
     */
    private void checkWiredMic() {
        AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        int wiredMicPreference = viewModel.getAudioSource(requireContext());
        boolean showPrompt = false;
        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (!AudioDeviceUtils.isUsbOrWiredHeadset(type)) {
                continue;
            }
            LogUtils.debug("Connected wired mic (deviceType:" + type + ")");
            // Only the first matching device is looked at; it is logged in the background even
            // when the prompt was shown before.
            showPrompt = wiredMicPreference == 1;
            TaskExecutor.getInstance().execute(() -> logWiredMicConnected());
            break;
        }
        if (viewModel.isWiredMicDialogShown(requireContext())) {
            return;
        }
        if (showPrompt && AppUtils.isMusicProExclusive()) {
            new ConfirmDialogHelper().show(this, wiredMicDialogListener);
        }
    }

    private void onRecordModeClick(View view) {
        recordController.showPopup(view);
    }

    /**
     * Shown by onRecordClick when no track can take a recording.
     */
    private void showAddTrackDialog() {
        String message = getResources().getString(R.string.msg_add_track);
        new DialogNormal<>().setMessage(message)
                .setOkButton(R.string.btn_add, (normal, view) -> onAddTrackConfirmed(normal, view))
                .setCancelButton(null).showWithFragment(this);
    }

    private void onMonitorClick(View view) {
        monitorController.showPopup(view);
    }

    /**
     * Tutorial projects get no track hints.
     */
    private void showRecordHintIfNeeded() {
        if (ProjectManager.getInstance().isTutorialProject(projectId)) {
            return;
        }
        HintPagerDialog.showTrackHints(this);
    }

    private void onAddTrackClick(View view) {
        // During the tutorial before step 15 the add-track row does nothing.
        if (TutorialHelper.isCurrentTutorialAvailable() && TutorialDialogFragment.currentStep < 15) {
            return;
        }
        activityRef.showTrackTypeDialog();
    }

    /**
     * Sets up the live waveform overlay at the start of a take; skipped when the fragment has no
     * context.
     */
    private void showTakeWaveform() {
        if (getContext() == null) {
            return;
        }
        // The selected track's row is brought into the list, so the adapter binds it (its holder
        // places the recording wave) before the wave is laid out.
        binding.waveformLayout.scrollToCurrentPosition(false);
        // The overlay is placed 200 ms later, after the scroll, since layoutRecordingWave reads
        // the selected row's on-screen location.
        MainHandler.getInstance().postDelayed(() -> layoutRecordingWave(), 200L);
        int waveViewWidth = waveformController.getWaveViewWidth();
        float scale = (float) waveformController.getScale();
        binding.recordingProgress.setMax(waveViewWidth);
        binding.waveSurfaceView.reset();
        // Centre of the wave view, e.g. 540 for a 1080 px width; the overlay and the timeline draw
        // the playhead there.
        long halfWidth = waveViewWidth / 2;
        binding.waveSurfaceView.setScaleAndTitle(scale, halfWidth, selectedTrack.getName());
        binding.waveSurfaceView.setStartPosition(startPosition);
        binding.waveSurfaceView.setRegionManager(trackVolumeAdapter.getRegionView(), selectedTrack);
        binding.timeLineView.applyZoomState(scale, halfWidth, binding.waveformLayout.getSeekBar());
        binding.timeLineView.setMarkView(binding.markView);
        binding.timeLineView.setStartPosition(startPosition);
    }

    /**
     * The button is disabled before the asynchronous undo, so the same take cannot be deleted
     * twice.
     */
    private boolean onDeleteTakeConfirmed(DialogNormal normal, View view) {
        saveAllowed = false;
        binding.deleteTakeButton.setEnabled(false);
        CommandManager.undoAsync();
        return false;
    }

    /**
     * Starts a take on the selected track, either at once or as a punch-in.
     */
    private void onRecordClick(View view) {
        trackVolumeAdapter.collapseIfExpanded();
        binding.waveformLayout.setVolumeChecked(false);
        disableControlsTemporarily();
        // Nothing happens if the internal storage check fails.
        if (!MusicLibraryUtil.checkInternalStorageDefault()) {
            return;
        }
        // A track counts as recordable when it is neither orchestra nor locked; this decides
        // whether a missing selection asks the user to select a track or to add one.
        boolean hasRecordableTrack = false;
        for (Project track : trackList) {
            if (!track.isOrchestra() && !track.isLocked()) {
                hasRecordableTrack = true;
                break;
            }
        }
        int selectedPosition = trackVolumeAdapter.getSelectedPosition();
        if (selectedPosition == -1) {
            if (hasRecordableTrack) {
                showSelectTrackDialog();
            } else {
                showAddTrackDialog();
            }
            return;
        }
        if ((selectedTrack = trackList.get(selectedPosition)) == null) {
            if (hasRecordableTrack) {
                showSelectTrackDialog();
            } else {
                showAddTrackDialog();
            }
            return;
        }
        // Recording is refused while the list is scrolled too far from its top offset: offset 120
        // and scroll 100 leave 20 > 10, so the click returns; scroll 115 leaves 5 and recording
        // goes on.
        if (getDimension(R.dimen.track_list_top_offset) - trackVolumeAdapter.getScrollPosition() > ERROR_THRESHOLD) {
            return;
        }
        // With shift on and nothing playing the click arms a punch-in at the seekbar; otherwise
        // recording starts at once at the seekbar and playback starts with it.
        if (recordController.isShiftEnabled() && !mixerViewModel.isPlaying()) {
            startRecordingAtSeek();
        } else {
            int position = binding.waveformLayout.getSeekbarPosition();
            // A take cannot start at or past the ten-minute limit.
            if (position >= CommonDialogs.TEN_MINUTES_MILLIS) {
                CommonDialogs.showMaxLengthReached();
                return;
            }
            startRecordingFromPos(true, 0L);
            startRecording(false, position);
            resumePlayback();
        }
    }

    /**
     * Arms a punch-in: playback starts from recordStartPosition and onPositionChanged starts the
     * take once playback nears startPosition.
     */
    private void startRecordingAtSeek() {
        int position = binding.waveformLayout.getSeekbarPosition();
        // At least 600 ms must remain before the ten-minute limit.
        if (position >= CommonDialogs.TEN_MINUTES_MILLIS - 600) {
            CommonDialogs.showNotEnoughTime();
            return;
        }
        mixerViewModel.setPunchInActive(true);
        startRecordingFromPos(true, position);
        startPosition = position;
        recordStartPosition = recordController.adjustPosition(position);
        playerControls.clearEffectBuffers();
        // The player gets the record parameters with the seekbar position before playback starts.
        AudioTrackPlayer2.getInstance().setVideoRecordParams(true, binding.waveformLayout.getSeekbarPosition(), true);
        resumePlayback();
    }

    /**
     * Ends the take and, if nothing is playing afterwards, returns the seekbar, mixer and player
     * to where the take started.
     */
    private void onRecordStopClick(View view) {
        disableControlsTemporarily();
        skipStopSound = true;
        // Past the project's end playback is stopped first.
        if (binding.waveformLayout.getSeekbarPosition() > activityRef.getMaxLength()) {
            stopAndRewind();
        }
        finishRecording();
        if (!mixerViewModel.isPlaying()) {
            recordController.onReset();
            binding.waveformLayout.setSeekbarPosition(startPosition);
            binding.waveformLayout.seekTo(startPosition, false);
            playerControls.seekTo(startPosition);
            mixerViewModel.setPosition(startPosition);
        }
    }

    /**
     * Clears playbackStopped even when playback already runs, then returns. Otherwise views and
     * player are aligned on the seekbar and, for a punch-in, moved to recordStartPosition, so the
     * armed punch-in waits in onPositionChanged until playback reaches startPosition.
     */
    private void resumePlayback() {
        playbackStopped = false;
        if (mixerViewModel.isPlaying()) {
            return;
        }
        binding.waveformLayout.seekTo(binding.waveformLayout.getSeekbarPosition(), false);
        syncSeekPosition(binding.waveformLayout.getSeekbarPosition());
        if (mixerViewModel.isPunchInActive()) {
            syncSeekPosition(recordStartPosition);
        }
        // The metronome's count limit is refreshed with the take start and recording state before
        // play.
        recordController.updateCountLimit(false, startPosition, mixerViewModel.isRecording());
        playerControls.play();
        binding.rewindButton.setContentDescription(getString(R.string.desc_stop));
    }

    private void enablePunchOutButton() {
        binding.punchOutButton.setEnabled(true);
    }

    /**
     * Does nothing if a take is already running.
     */
    private void startRecording(boolean resetStart, long offset) {
        if (mixerViewModel.isRecording()) {
            return;
        }
        updateRecordingUi(false);
        // The track list cannot scroll while recording, and monitoring stops before the recorder
        // is initialised with the take's file.
        binding.waveformLayout.setLayoutCanScroll(false);
        stopInputMonitoring();
        mixerViewModel.setRecording(true);
        long takeNumber = selectedTrack.getTakes().size() + 1;
        takeName = TAKE_PREFIX + String.format(Locale.getDefault(), "%d", takeNumber);
        // A seekPosition past the drawn end, such as a restored saved position, becomes the start;
        // otherwise the seekbar gives it.
        if (seekPosition > binding.waveformLayout.getMaxPosition()) {
            startPosition = seekPosition;
        } else {
            startPosition = binding.waveformLayout.getSeekbarPosition();
        }
        showTakeWaveform();
        // The take file is named after the current time in ms.
        String takePath = "/" + System.currentTimeMillis();
        recorder.initialize(RecordingFileConfig.getInstance(), takePath, playerControls.getPlaybackController());
        // The player gets the record parameters when the sound option or shift is on.
        if (recordController.isSoundOn() || recordController.isShiftEnabled()) {
            AudioTrackPlayer2.getInstance().setVideoRecordParams(true, binding.waveformLayout.getSeekbarPosition(), true);
        }
        recorder.startRecording(resetStart, offset, startPosition);
        // The monitor presenter is brought in line with the new recording state.
        monitorController.syncEnabledState();
    }

    /**
     * The button stays off for 600 ms so a second tap cannot end two passes.
     */
    private void onPunchOutClick(View view) {
        binding.punchOutButton.setEnabled(false);
        handler.postDelayed(() -> enablePunchOutButton(), 600L);
        finishRecordingPass();
    }

    /**
     * Needs RECORD_AUDIO; without it nothing happens.
     */
    private void startInputMonitoring() {
        if (ContextCompat.checkSelfPermission(MusicProApp.getAppContext(), "android.permission.RECORD_AUDIO")
                == PackageManager.PERMISSION_GRANTED) {
            // Already monitoring: nothing to do, so repeated calls from onResume and the observers
            // are harmless.
            if (viewModel.isMonitoring()) {
                return;
            }
            viewModel.setMonitoring(true);
            // The recorder is set up with FIRST_TAKE_PATH and prepared, without recording.
            recorder.initialize(RecordingFileConfig.getInstance(), FIRST_TAKE_PATH, playerControls.getPlaybackController());
            recorder.prepare();
        }
    }

    /**
     * Gate for opening the volume panel, passed to bindVolumeButton. It re-enables the rows,
     * collapses the panel when there are no tracks, and allows opening only with at least one
     * track and no take running.
     */
    private boolean canOpenVolume() {
        trackVolumeAdapter.onSetEnabled(true);
        if (trackList.size() == 0) {
            trackVolumeAdapter.collapseIfExpanded();
            binding.waveformLayout.setVolumeChecked(false);
        }
        return trackList.size() > 0 && !mixerViewModel.isRecording();
    }

    /**
     * Ends a pass started with shift or punch-in, from punch-out or when
     * recordController.setPaused reports it.
     */
    private void finishRecordingPass() {
        playbackStopped = true;
        recordController.stopShiftPlay();
        mixerViewModel.setPunchInActive(false);
        endPunchIn();
        // Views and player go back to the take's start before the take is finished.
        syncSeekPosition(startPosition);
        // stopAndRewind follows finishRecording here, so it sees recording already off and takes
        // its non-recording branch.
        if (mixerViewModel.isRecording()) {
            finishRecording();
            stopAndRewind();
        }
    }

    /**
     * Toggles the volume panel; collapsing also restores the high-quality manager's settings, and
     * the volume checkbox is made to match.
     */
    private void onVolumeClick(View view) {
        trackVolumeAdapter.toggleExpanded();
        if (!trackVolumeAdapter.isExpanded()) {
            highQualityServiceManager.restoreSettings();
        }
        RecordingControlsBinding currentBinding = binding;
        if (currentBinding != null && currentBinding.waveformLayout.getVolumeButton() != null) {
            if (trackVolumeAdapter.isExpanded()) {
                binding.waveformLayout.getVolumeButton().setChecked(true);
            } else {
                binding.waveformLayout.getVolumeButton().setChecked(false);
            }
        }
    }

    /**
     * Ends a punch-in: the metronome keeps running only if a take is still recording, punch-in is
     * cleared and playback stops.
     */
    private void endPunchIn() {
        recordController.setMetronomeRunning(mixerViewModel.isRecording());
        mixerViewModel.setPunchInActive(false);
        stopPlayback();
    }

    private void onInputSourceClick(View view) {
        showInputSourceDialog();
    }

    /**
     * Stops the player. While recording, the seekbar, player and mixer go back to the take's
     * start; otherwise they go to 0, unless a take is still processing, in which case they stay
     * where they are.
     */
    private void stopAndRewind() {
        playbackStopped = true;
        playerControls.stop();
        if (mixerViewModel.isRecording()) {
            binding.waveformLayout.setSeekbarPosition(startPosition);
            binding.waveformLayout.seekTo(startPosition, false);
            playerControls.seekTo(startPosition);
            mixerViewModel.setPosition(startPosition);
            binding.rewindButton.setContentDescription(getString(R.string.desc_return_to_start));
        } else if (!viewModel.getProcessing()) {
            binding.rewindButton.setContentDescription(getString(R.string.desc_stop));
            binding.waveformLayout.setSeekbarPosition(0);
            binding.waveformLayout.seekTo(0, false);
            playerControls.seekTo(0);
            mixerViewModel.setPosition(0L);
        }
    }

    /**
     * With Oboe, input source setting 1 stops monitoring and any other value restarts the Oboe
     * engine; monitoring is then started again and the input device re-picked.
     */
    private void onInputSourceChanged() {
        if (AppUtils.isOboeEnabled()) {
            if (new PreferenceStore(requireContext()).getMicSettings() == 1) {
                monitorController.stopMonitoring();
            } else {
                OboeManager.getInstance().initEngine();
            }
        }
        startInputMonitoring();
        updateInputDevice();
        monitorController.updatePopup();
    }

    /**
     * Ends the take with byUser false.
     */
    private void finishRecording() {
        stopRecording(false);
    }

    /**
     * Returns at once when no take runs, so callers may call it whatever the state.
     */
    private void stopRecording(boolean byUser) {
        if (!mixerViewModel.isRecording()) {
            return;
        }
        // Whether the user asked for the stop is handed to the view model first.
        viewModel.setStopRequested(byUser);
        setSelectedTrackActive(false);
        mixerViewModel.setRecording(false);
        updateRecordingUi(true);
        recorder.stopRecording(true);
        // A non-zero start from the recorder replaces startPosition, except that a take started at
        // 0 stays at 0: previous 0 and recorder 120 give 0, previous 4000 and recorder 4120 give
        // 4120.
        if (recorder.getRecordingStartPosition() != 0) {
            int previousStart = startPosition;
            int newStart = startPosition = recorder.getRecordingStartPosition();
            if (previousStart == 0 && newStart > 0) {
                startPosition = 0;
            }
        }
        // Snapshot taken before the import changes the track, for the later SwapTrackCommand.
        previousTrack = selectedTrack.clone();
        File file = recorder.getRecordFile();
        // Without a file on disk no import runs and processing is not set. With one, the peak is
        // measured in the background (onPeakLoaded stores it) and the file is imported at
        // startPosition under takeName.
        if (file != null && file.exists()) {
            WaveformLoader.normalizeVolumeAsync(file, selectedTrack.getId(), peak -> onPeakLoaded(peak));
            viewModel.setProcessing(true);
            viewModel.importWaveFileAsync(selectedTrack, startPosition, takeName, file);
        }
        monitorController.syncEnabledState();
        // RecStop.wav plays unless the stop asked to skip it; the flag is reset either way.
        if (!skipStopSound) {
            playRecStopSound();
        }
        skipStopSound = false;
        // The analytics event is built on TaskExecutor with the take's file.
        TaskExecutor.getInstance().execute(() -> logRecordingEvent(file));
    }

    /**
     * Undoes disableControlsTemporarily; the stop button stays off while the metronome reports a
     * count-in, and a missing LiveData or value counts as no count-in.
     */
    private void enableControls() {
        binding.recordButton.setEnabled(true);
        binding.recordStopButton.setEnabled(true);
        binding.playButton.setEnabled(true);
        Boolean value;
        boolean busy;
        if (recordController.getCountInLive() != null
                && (value = recordController.getCountInLive().getValue()) != null) {
            busy = value;
        } else {
            busy = false;
        }
        binding.stopButton.setEnabled(!busy);
    }

    /**
     * Stops the recorder only if monitoring was on.
     */
    private void stopInputMonitoring() {
        if (viewModel.isMonitoring()) {
            viewModel.setMonitoring(false);
            recorder.stop();
        }
    }

    /**
     * Checks binding because it runs delayed and binding is cleared 500 ms after onDestroyView.
     * Enabling needs the argument true, nothing playing or recording, saveAllowed and no take
     * processing.
     */
    private void applyDeleteTakeEnabled(boolean enabled) {
        RecordingControlsBinding currentBinding = binding;
        if (currentBinding != null) {
            currentBinding.deleteTakeButton.setEnabled(enabled && !mixerViewModel.isPlaying()
                    && !mixerViewModel.isRecording() && saveAllowed && !viewModel.getProcessing());
        }
    }

    /**
     * Idle: input monitoring restarts on the new device. Busy: playback and any take stop, as a
     * user stop.
     */
    private void onInputDeviceChanged() {
        if (!mixerViewModel.isRecording() && !mixerViewModel.isPlaying()) {
            startInputMonitoring();
        } else {
            stopPlayback();
            stopRecording(true);
            recordController.onReset();
        }
    }

    /**
     * Confirming the abort dialog cancels the running studio tuning task.
     */
    private boolean onAbortConfirmed(DialogNormal normal, View view) {
        highQualityServiceManager.cancelStudioTuning();
        return false;
    }

    private void unregisterHeadsetReceiver() {
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(headsetReceiver);
        }
    }

    /**
     * A touch outside the shown abort dialog closes it.
     */
    private static void onAbortDialogShown(DialogNormal normal, Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Re-reads the selected track from the current list first, then unmutes it in the player only
     * if its tempo mode is OFF.
     */
    private void unmuteSelectedTrack() {
        refreshSelectTrack();
        Project track = selectedTrack;
        if (track != null && track.getTempoMode() == OnOffFlag.OFF.getValue()) {
            LogUtils.debugWithTag(TAG, "unmute Select Track:" + selectedTrack.getId());
            playerControls.setTrackMuted(false, selectedTrack.getId());
        }
    }

    /**
     * Used while the seekbar is dragged.
     */
    private void setControlsEnabled(boolean enabled) {
        binding.audioEditorButton.setEnabled(enabled);
        binding.playButton.setEnabled(enabled);
        binding.stopButton.setEnabled(enabled);
        binding.recordButton.setEnabled(enabled);
        binding.rewindButton.setEnabled(enabled);
        trackVolumeAdapter.onSetEnabled(enabled);
        binding.monitorButton.setEnabled(enabled);
        binding.monitorButtonActive.setEnabled(enabled);
        binding.recordModeButton.setEnabled(enabled);
        binding.recordModeButtonAlt.setEnabled(enabled);
        binding.menuButton.setEnabled(enabled);
        // Delete-take also needs nothing playing or recording and saveAllowed.
        binding.deleteTakeButton.setEnabled(enabled && !mixerViewModel.isPlaying()
                && !mixerViewModel.isRecording() && saveAllowed);
    }

    /**
     * Runs on TaskExecutor from checkWiredMic.
     */
    private void logWiredMicConnected() {
        AnalyticsEvents.logWiredMicConnected(requireContext());
        viewModel.recordUsage("wired_mic");
    }

    /**
     * Ignored after onDestroyView.
     */
    private void setTopControlsEnabled(boolean enabled) {
        if (destroyed) {
            return;
        }
        binding.backButton.setEnabled(enabled);
        // Back presses are swallowed exactly while the top controls are off.
        backPressCallback.setEnabled(!enabled);
        binding.audioEditorButton.setEnabled(enabled);
        binding.menuButton.setEnabled(enabled);
        trackVolumeAdapter.onSetEnabled(enabled);
        // The delete-take state follows 600 ms later through updateDeleteTakeButton.
        MainHandler.getInstance().postDelayed(() -> updateDeleteTakeButton(enabled), 600L);
    }

    private boolean onAddTrackConfirmed(DialogNormal normal, View view) {
        activityRef.showTrackTypeDialog();
        return false;
    }

    /**
     * idle true ends the recording look; false starts it.
     */
    private void updateRecordingUi(boolean idle) {
        if (destroyed) {
            return;
        }
        if (idle) {
            binding.recordingProgress.setVisibility(View.GONE);
            binding.markView.setVisibility(View.GONE);
        } else {
            // The progress bar starts at the seekbar position, capped at half the wave view width.
            int currentPosition = binding.waveformLayout.getSeekbarPosition();
            int waveViewWidth = waveformController.getWaveViewWidth();
            binding.recordingProgress.setProgress(Math.min(currentPosition, waveViewWidth / 2));
            binding.recordingProgress.setVisibility(View.VISIBLE);
            binding.markView.setVisibility(View.VISIBLE);
        }
        // Top controls return only when idle and nothing plays.
        setTopControlsEnabled(idle && !mixerViewModel.isPlaying());
        binding.rewindButton.setContentDescription(getString(R.string.desc_stop));
        binding.recordModeButton.setEnabled(idle);
        binding.recordModeButtonAlt.setEnabled(idle);
    }

    /**
     * While recording, onRecordingFrame moves the views instead, so player position reports are
     * ignored.
     */
    private void updatePlayPosition(long position) {
        if (!mixerViewModel.isRecording()) {
            int intPosition = (int) position;
            binding.waveformLayout.updatePlayPosition(intPosition);
            mixerViewModel.setPosition(position);
            setProgressPosition(intPosition);
        }
    }

    /**
     * The measured peak is stored on the selected track through setPlaybackRate.
     */
    private void onPeakLoaded(float peak) {
        selectedTrack.setPlaybackRate(peak);
    }

    /**
     * Progress max is the wave view width and progress is capped at its centre.
     */
    private void setProgressPosition(int position) {
        binding.recordingProgress.setMax(waveformController.getWaveViewWidth());
        int centerPosition = waveformController.getWaveViewWidth() / 2;
        binding.recordingProgress.setProgress(Math.min(position, centerPosition));
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onTracksUpdated() {}

    /**
     * Runs off the main thread. Reports duration, orientation, BPM, music stream volume and the
     * highest channel count among the project's tracks.
     */
    private void logRecordingEvent(File file) {
        int micSupported = AppUtils.isMusicProExclusive() ? 1 : 0;
        int duration = AudioFileUtils.getDurationMs(file);
        int currentOrientation = this.orientation;
        int bpm = dataManager.getBpm();
        int streamVolume = ((AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxChannels = 0;
        for (Project item : dataManager.getCurrentProject().getTracks()) {
            if (item.getChannels() > maxChannels) {
                maxChannels = item.getChannels();
            }
        }
        AnalyticsEvents.logRecordingStopped(getContext(), 1, micSupported, duration, currentOrientation, bpm,
                streamVolume, maxChannels);
    }

    /**
     * Called for each frame by RecordingFrameListener.
     */
    private void onRecordingFrame(long headTimeMs, float[] waveData) {
        if (paused) {
            return;
        }
        binding.waveSurfaceView.addSamples(waveData);
        // Position on the timeline: startPosition 3000 and headTimeMs 1250 give 4250.
        int newPosition = (int) (startPosition + headTimeMs);
        // Throttle the position updates of the views
        if (System.currentTimeMillis() - lastPositionUpdate > 100L) {
            binding.waveSurfaceView.updatePosition(headTimeMs);
            binding.timeLineView.drawAtPosition(headTimeMs);
            // The seekbar only moves while the position is before the layout's end; the progress
            // bar and play position still follow.
            if (newPosition < binding.waveformLayout.getMaxPosition()) {
                binding.waveformLayout.setSeekbarPosition(newPosition);
            }
            setProgressPosition(newPosition);
            binding.waveformLayout.updatePlayPosition(newPosition);
            lastPositionUpdate = System.currentTimeMillis();
        }
        // The mixer gets every frame's position, unthrottled.
        mixerViewModel.setPosition(newPosition);
    }

    /**
     * Precedence: (flash on and nothing playing) or sound on or punch-in active.
     */
    private boolean isRecordModeActive() {
        return recordController.isFlashOn() && !mixerViewModel.isPlaying()
                || recordController.isSoundOn() || mixerViewModel.isPunchInActive();
    }

    /**
     * Posted by onTakeRecorded once a take is saved.
     */
    private void refreshTrackView(boolean followPosition, int position, Project track) {
        // Skipped once the fragment is no longer added.
        if (!isAdded()) {
            return;
        }
        // Not while the user drags the seekbar. Without followPosition the playhead returns to the
        // take's start; seekTo's second argument is true past the drawn end.
        if (!binding.waveformLayout.isTracking()) {
            if (!followPosition) {
                position = startPosition;
            }
            updatePlayPosition(position);
            boolean beyondEnd = position > binding.waveformLayout.getMaxPosition();
            binding.waveformLayout.seekTo(position, beyondEnd);
        }
        binding.waveformLayout.refreshTracks();
        int index = LibraryUtils.indexOfProject(trackList, track.getId());
        trackVolumeAdapter.notifyItemChanged(index);
        // Processing ends here, which lets the delete-take rules and the rewind to 0 in
        // stopAndRewind apply again.
        viewModel.setProcessing(false);
    }

    /**
     * Updates the tutorial highlight rectangle for the editor button.
     */
    private void showEditorTutorial() {
        if (binding != null) {
            TutorialManager.getInstance()
                    .updateViewRect(binding.audioEditorButton, "TUTORIAL_AUDIO_EDITOR_BUTTON", null);
        }
    }

    /**
     * Runs on the main thread from postRequestResult: the progress dialog closes and a failure
     * dialog shows if the new state is the request_fail value.
     */
    private static void onRequestResult(String requestState) {
        DialogManager.getInstance().dismiss();
        if (Objects.equals(requestState, BillingStatusManager.hashWithTimestamp("request_fail"))) {
            CommonDialogs.showPurchaseRequestFailed();
        }
    }

    /**
     * The state is read and the callback set under BillingStatusManager.lock, so the state cannot
     * change in between.
     */
    private void handleRequestState() {
        synchronized (BillingStatusManager.lock) {
            String currentState = BillingStatusManager.getStatus();
            // start_request: listen for the result and show progress; request_fail: report payment
            // status as unavailable. Any other state does nothing.
            if (currentState.equals(BillingStatusManager.hashWithTimestamp("start_request"))) {
                BillingStatusManager.setStatusListener(state -> postRequestResult(state));
                DialogManager.getInstance().show();
            } else if (currentState.equals(BillingStatusManager.hashWithTimestamp("request_fail"))) {
                CommonDialogs.showPurchaseUnavailable();
            }
        }
    }

    /**
     * Does nothing while no player controls are set.
     */
    private void clearPlayerEffectBuffers() {
        PlaybackControls.PlayerControls controls = playerControls;
        if (controls != null) {
            controls.clearEffectBuffers();
        }
    }

    /**
     * Status listener: hands the state to the main thread and removes itself, so it fires once per
     * request.
     */
    private static void postRequestResult(String requestState) {
        MainHandler.getInstance().post(() -> onRequestResult(requestState));
        BillingStatusManager.setStatusListener(null);
    }

    /**
     * Places the live waveform overlay over the selected row.
     */
    private void layoutRecordingWave() {
        int[] itemLocation = trackVolumeAdapter.getSelectedLocation();
        int[] rulerLocation = new int[2];
        binding.timeLineView.getLocationInWindow(rulerLocation);
        // Example: row top 800 after the offset, wave 200 high, ruler at 950: 1000 > 950, so with
        // a wave view taller than 200 the overlay sits at 750 just above the ruler; otherwise it
        // sits at 800.
        itemLocation[1] += getResources().getDimensionPixelSize(R.dimen.recording_wave_offset);
        int waveHeight = getResources().getDimensionPixelSize(R.dimen.recording_wave_height);
        int top;
        int margin;
        if (itemLocation[1] + waveHeight > rulerLocation[1]
                && binding.waveformLayout.getWaveViewHeight() > waveHeight) {
            top = rulerLocation[1] - waveHeight;
            margin = getDimension(R.dimen.recording_wave_margin);
        } else {
            top = itemLocation[1];
            margin = getDimension(R.dimen.recording_wave_margin);
        }
        // The margin and the display cutout inset are subtracted; the width comes from trackWidth,
        // set in onResume.
        int topMargin = top - margin - AppUtils.getDisplayCutoutInset(getActivity().getWindow(), false);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) binding.waveSurfaceView.getLayoutParams();
        layoutParams.topMargin = topMargin;
        layoutParams.width = trackWidth;
        binding.waveSurfaceView.setLayoutParams(layoutParams);
        binding.waveSurfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Reacts to the record mode turning on or off; does nothing while hidden.
     */
    private void onRecordModeChanged(boolean modeOn) {
        if (isHidden()) {
            return;
        }
        recordController.setMetronomeEnabled(false);
        // Off resets the metronome; on while idle closes the count popup if it shows; on while
        // playing or recording closes it.
        if (!modeOn) {
            recordController.onReset();
        } else if (!mixerViewModel.isPlaying() && !mixerViewModel.isRecording()) {
            PopupWindow popup = recordController.bpmPopup;
            if (popup != null && popup.isShowing()) {
                recordController.dismissCountdownPopup();
            }
        } else {
            recordController.dismissCountdownPopup();
        }
        // Example: seekbar at 4000 and stopped, the player is first sent to 0, then
        // syncSeekPosition puts views, mixer and player back at 4000.
        if (!modeOn && !mixerViewModel.isPlaying() && playerControls != null) {
            int position = binding.waveformLayout.getSeekbarPosition();
            int maxPosition = binding.waveformLayout.getMaxPosition();
            playerControls.seekTo(position > 0 ? 0 : maxPosition);
            syncSeekPosition(position);
        }
        clearPlayerEffectBuffers();
        recordController.updateCountLimit(false, startPosition, mixerViewModel.isRecording());
    }

    private void muteSelectedTrack() {
        if (selectedTrack != null) {
            LogUtils.debugWithTag(TAG, "mute Select Track:" + selectedTrack.getId());
            playerControls.setTrackMuted(true, selectedTrack.getId());
        }
    }

    public static RecordingFragment newInstance() {
        return new RecordingFragment();
    }

    /**
     * Starts a take armed by startRecordingAtSeek. Punch-in is cleared first so onPositionChanged
     * does not call this again; a take at 0 passes resetStart true. resumePlayback then only
     * clears playbackStopped, as playback already runs.
     */
    private void startPunchInRecording() {
        mixerViewModel.setPunchInActive(false);
        int position = startPosition;
        startRecording(position == 0, position);
        resumePlayback();
    }

    private int getDimension(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /**
     * The four transport buttons stay off for WAIT_DELAY_MS.
     */
    private void disableControlsTemporarily() {
        binding.recordButton.setEnabled(false);
        binding.recordStopButton.setEnabled(false);
        binding.playButton.setEnabled(false);
        binding.stopButton.setEnabled(false);
        handler.postDelayed(() -> enableControls(), WAIT_DELAY_MS);
    }

    private int getScreenWidth() {
        return AppUtils.getWindowWidth();
    }

    /**
     * One MediaPlayer is kept and reset for each play; onDestroyView releases it.
     */
    private void playRecStopSound() {
        try {
            if (stopSoundPlayer == null) {
                stopSoundPlayer = new MediaPlayer();
            }
            AssetFileDescriptor descriptor = requireContext().getAssets().openFd(REC_STOP_SOUND_FILE);
            stopSoundPlayer.reset();
            stopSoundPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            stopSoundPlayer.setVolume(1.0F, 1.0F);
            stopSoundPlayer.prepare();
            stopSoundPlayer.start();
            // The asset descriptor is closed after start. Any failure is logged and rethrown as a
            // RuntimeException.
            descriptor.close();
        } catch (Exception e) {
            LogUtils.error("playRecStopSound Exception: " + e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Only with Oboe enabled and the input source setting other than 1: monitoring stops and the
     * engine is reinitialised.
     */
    private void initOboe() {
        if (AppUtils.isOboeEnabled()) {
            LogUtils.debugWithTag("mAudioDeviceCallback", " initoboe");
            if (new PreferenceStore(requireContext()).getMicSettings() != 1) {
                monitorController.stopMonitoring();
                OboeManager.getInstance().initEngine();
            }
        }
    }

    /**
     * Observer of the playing LiveData.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void handlePlayingChanged(boolean isPlaying) {
        // The top controls follow even while paused; the rest waits for onResume.
        setTopControlsEnabled(!isPlaying && !mixerViewModel.isRecording());
        if (paused) {
            return;
        }
        updateKeepScreenOn();
        // A take hint deferred during playback is retried now.
        if (pendingTrackCheck) {
            pendingTrackCheck = false;
            checkUnsavedTakes();
        }
        if (isPlaying) {
            // Playing with external output records that the user has played with headphones.
            if (MonitorHelper.hasExternalOutput(requireContext())) {
                SettingsPreferences.getInstance(requireContext()).setPlayedWithHeadphones(true);
            }
            recordController.showFlashGuide(binding.recordModeButton, binding.menuButton);
        }
        // When the metronome reports true on pausing or resuming, the running pass is finished.
        if (recordController.setPaused(isPlaying)) {
            finishRecordingPass();
        }
        if (!isPlaying && !mixerViewModel.isRecording()) {
            onTracksUpdated();
            setSelectedTrackActive(false);
        }
        // Track deletion in the open volume panel is allowed only while stopped.
        if (trackVolumeAdapter.isExpanded()) {
            trackVolumeAdapter.updateDeleteEnabled(!isPlaying);
        }
        highQualityServiceManager.restoreSettings();
    }

    /**
     * Rate 3 is SensorManager.SENSOR_DELAY_NORMAL. The listener is built once and re-enabled on
     * later calls; onDetach disables it.
     */
    private void startOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(getActivity(), 3) {
                @Override
                public void onOrientationChanged(int orientationDegrees) {
                    orientation = orientationDegrees;
                }
            };
        }
        orientationListener.enable();
    }

    /**
     * An open input source dialog is closed and reopened so it lists the current devices.
     */
    private void refreshInputSourceDialog() {
        OptionDialogHelper dialog = inputSourceDialog;
        if (dialog != null && dialog.isDialogShowing()) {
            inputSourceDialog.dismissDialog();
            showInputSourceDialog();
        }
    }

    private void initVolumeButton() {
        binding.waveformLayout.bindVolumeButton(() -> canOpenVolume());
        binding.waveformLayout.setVolumeClickListener(view -> onVolumeClick(view));
    }

    /**
     * Registers on the fragment's context; nothing happens when detached.
     */
    private void registerHeadsetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(HEADSET_PLUG_ACTION);
        Context context = getContext();
        if (context != null) {
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    private void bindMenuView(View view) {
        // Only the input source item is wired here.
        view.findViewById(R.id.menu_input_source).setOnClickListener(button -> onInputSourceClick(button));
    }

    /**
     * Shared by onPause and onHiddenChanged. Punch-in ends first and the position is saved before
     * paused is set; then monitoring, the take (as a user stop) and playback stop, the metronome
     * is released and the service unbound.
     */
    private void releaseOnPause() {
        endPunchIn();
        unregisterAudioDeviceCallback(audioDeviceCallback);
        dataManager.savePosition(binding.waveformLayout.getSeekbarPosition());
        paused = true;
        stopInputMonitoring();
        stopRecording(true);
        stopPlayback();
        paused = true;
        recordController.release();
        highQualityServiceManager.unbindHighQualityService();
    }

    /**
     * Observer of the recording LiveData.
     */
    private void onRecordingChanged(Boolean isRecording) {
        updateKeepScreenOn();
        if (!isRecording) {
            highQualityServiceManager.restoreSettings();
            AudioTrackPlayer2.getInstance().setVideoRecordParams(false, binding.waveformLayout.getSeekbarPosition(), true);
            // After a take, if the project still has no length and playback runs, playback is
            // stopped and rewound.
            if (activityRef.getMaxLength() == 0L && mixerViewModel.isPlaying()) {
                stopAndRewind();
            }
        }
        // With Oboe, the monitor controls are locked while recording.
        if (AppUtils.isOboeEnabled()) {
            MonitorPresenter presenter = monitorController;
            if (presenter != null) {
                presenter.setControlsEnabled(!isRecording);
            }
        }
    }

    private void disableDeleteTake() {
        // Runs on the main handler; saveAllowed false keeps the button off until the next progress
        // update.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                saveAllowed = false;
                binding.deleteTakeButton.setEnabled(false);
            }
        });
    }

    private void onOptionStateChanged(Boolean enabled) {
        recordController.setSoundEnabled(enabled);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_recording;
    }

    /**
     * At most one abort dialog per 1,000 ms, and none while cloud audio is busy. The dialog is
     * shown and handed to the manager, which dismisses it.
     */
    public void showAbortDialog() {
        if (System.currentTimeMillis() - this.lastAbortDialogTime >= ABORT_DIALOG_INTERVAL_MS
                && !CloudConfig.busy) {
            this.lastAbortDialogTime = System.currentTimeMillis();
            String message = AppUtils.getFormattedString(R.string.msg_high_quality_aborted);
            String detail = AppUtils.getFormattedString(R.string.msg_high_quality_retry);
            DialogNormal dialog = new DialogNormal<>();
            dialog.setMessage(message + "\n\n" + detail)
                    .setOkButton(R.string.btn_ok, (normal, view) -> onAbortConfirmed(normal, view))
                    .setCancelable(false).setCancelButton(null)
                    .setOnShowListener((normal, shownDialog) -> onAbortDialogShown(normal, shownDialog)).show();
            highQualityServiceManager.setCancelDialog(dialog);
        }
    }

    @Override
    public int getVariableId() {
        return 7;
    }

    /**
     * Imports the tutorial wave file as a take at 0 named after the track. Without a selection the
     * first track is selected and copied to previousTrack; a missing file stops here.
     */
    public void showTutorialTakeWave() {
        String path = SettingsPreferences.getInstance(activityRef).getTutorialWavFilePath();
        File file = new File(path);
        if (selectedTrack == null) {
            previousTrack = (selectedTrack = trackList.get(0)).clone();
            LogUtils.info("showTakeWave mSelectTrack not exsit reget from mData " + selectedTrack);
        }
        if (!file.exists()) {
            LogUtils.error("showTakeWave track wav file not exsit");
            return;
        }
        if (selectedTrack == null) {
            LogUtils.error("showTakeWave mSelectTrack not exsit");
        }
        Project track = selectedTrack;
        viewModel.importWaveFileAsync(track, 0, track.getName(), file);
    }

    public void addTrack(Project track) {
        // A new track locks delete-take.
        disableDeleteTake();
        boolean isNormalTrack;
        // Non-orchestra tracks are scrolled to by index and scrolling is re-enabled; an orchestra
        // track scrolls to the last row. ToggleTrackCommand is told which kind it is.
        if (track.getTrackType() != TrackType2.TRACK_TYPE_ORCHESTRA.getId()) {
            isNormalTrack = true;
        } else {
            isNormalTrack = false;
        }
        if (isNormalTrack) {
            binding.waveformLayout.scrollTrackToPosition(LibraryUtils.indexOfProject(trackList, track.getId()));
            binding.waveformLayout.setLayoutCanScroll(true);
        } else {
            binding.waveformLayout.scrollTrackToPosition(trackList.size() - 1);
        }
        CommandManager.enqueue(new ToggleTrackCommand(track, isNormalTrack));
    }

    /**
     * Copies the tutorial wave for index in the background. On success the track becomes the
     * selection, its copy becomes previousTrack, the file path is stored for showTutorialTakeWave,
     * and the file is imported unless skipTake.
     */
    public void addTutorialWave(Project track, int index, boolean skipTake) {
        new TutorialWaveCopyTask(dataManager.getProjectId(), index, new TutorialWaveCopyTask.WaveCopyListener() {
            @Override
            public void onWaveCopied(boolean success, File file) {
                if (file.exists() && success) {
                    WaveformLoader.normalizeVolumeAsync(file, track.getId(), peak -> track.setPlaybackRate(peak));
                    viewModel.setProcessing(true);
                    selectedTrack = track;
                    previousTrack = selectedTrack.clone();
                    SettingsPreferences.getInstance(activityRef).setTutorialWavFilePath(file.getAbsolutePath());
                    LogUtils.info("addTutorialWave file: " + file.getPath());
                    if (!skipTake) {
                        viewModel.importWaveFileAsync(track, 0, track.getName(), file);
                    }
                }
            }
        }).execute(new Context[]{AppUtils.getAppContext()});
    }

    /**
     * Passed to HighQualityServiceManager; idle means nothing plays or records and the volume
     * panel is closed.
     */
    public boolean isIdle() {
        return !mixerViewModel.isPlaying() && !mixerViewModel.isRecording()
                && !trackVolumeAdapter.isExpanded();
    }

    public void setMetronomeEnabled(boolean enabled) {
        // Toggles the waveform cursor.
        binding.waveformLayout.setCursorEnabled(enabled);
    }

    /**
     * Player position report, in ms.
     */
    @Override
    public void onPositionChanged(long position) {
        if (isAdded()) {
            // Starts the armed punch-in once position plus 150 ms reaches startPosition.
            if (SEEK_TOLERANCE_MS + position >= startPosition && mixerViewModel.isPunchInActive()) {
                startPunchInRecording();
            }
            updatePlayPosition((int) position);
            // At the project's end, with no take, no punch-in pending and no deliberate stop,
            // playback stops and rewinds to 0 and the metronome resets: max 20000 and position
            // 20010 trigger it.
            if (position >= activityRef.getMaxLength() && !mixerViewModel.isRecording()
                    && !mixerViewModel.isPunchInActive() && !playbackStopped) {
                stopAndRewind();
                recordController.onReset();
            }
        } else {
            LogUtils.error("fragment is not added");
        }
    }

    /**
     * The view refresh is posted to the main thread, while the SwapTrackCommand with
     * previousTrack, selectedTrack and recordingData is queued right away.
     */
    public void onTakeRecorded(boolean followPosition, Project track, int position) {
        MainHandler.getInstance().post(() -> refreshTrackView(followPosition, position, track));
        CommandManager.enqueue(new SwapTrackCommand(previousTrack, selectedTrack, recordingData));
    }

    /** The screen's setup, in the order its parts need: data, view models, then views. */
    @Override
    public void setupViews() {
        initData();
        initObservers();
        initViews();
    }

    /**
     * Builds the monitor presenter, Oboe engine, main handler, project data and metronome
     * controller; binding must already exist, since the metronome takes recordModeButton.
     */
    public void initData() {
        monitorController = new MonitorPresenter(getViewLifecycleOwner(), requireContext(), 0,
                new MonitorPresenter.MonitorListener() {
                    @Override
                    public void onMonitorStart() {
                        initOboe();
                        updateInputDevice();
                    }

                    // Stopping monitoring re-prepares the recorder: it is stopped and started
                    // again.
                    @Override
                    public void onMonitorStop() {
                        stopInputMonitoring();
                        startInputMonitoring();
                    }

                    // monitorButtonActive shows when visible is true, monitorButton otherwise.
                    @Override
                    public void onMonitorChanged(boolean visible) {
                        binding.monitorButtonActive.setVisibility(visible ? View.VISIBLE : View.GONE);
                        binding.monitorButton.setVisibility(!visible ? View.VISIBLE : View.GONE);
                    }
                });
        initOboe();
        handler = new Handler(Looper.getMainLooper());
        trackList = activityRef.getTrackList();
        activityRef = (AudioActivity) getActivity();
        projectId = (dataManager = ProjectManager.getInstanceForContext(requireContext())).getProjectId();
        recordController = new MetronomeController(getViewLifecycleOwner(), new MetronomeController.MetronomeCallback() {
            @Override
            public void onMetronomeStart() {
                clearPlayerEffectBuffers();
            }

            @Override
            public void onMetronomeStop() {
                // After the metronome stops, the scroll position and waveform follow the seekbar
                // again.
                seekPosition = binding.waveformLayout.getSeekbarPosition();
                waveformController.setScrollPosition(seekPosition);
                binding.waveformLayout.seekTo(seekPosition, true);
            }

            @Override
            public void onMetronomeRefresh() {
                String label = recordController.getDisplayText();
                binding.recordModeButton.setText(label);
                binding.recordModeButtonAlt.setText(label);
            }

            @Override
            public void onFlashChanged(boolean modeOn) {
                // modeOn shows recordModeButton, otherwise the Alt button; both carry the same
                // label. Turning off also clears the player's record parameters.
                binding.recordModeButton.setVisibility(modeOn ? View.VISIBLE : View.GONE);
                binding.recordModeButtonAlt.setVisibility(!modeOn ? View.VISIBLE : View.GONE);
                String label = recordController.getDisplayText();
                binding.recordModeButton.setText(label);
                binding.recordModeButtonAlt.setText(label);
                onRecordModeChanged(modeOn);
                if (!modeOn) {
                    AudioTrackPlayer2.getInstance()
                            .setVideoRecordParams(false, binding.waveformLayout.getSeekbarPosition(), true);
                }
            }

            @Override
            public void onLoadingChanged(boolean busy) {
                // Busy locks play, stop and delete-take; not busy re-enables play and, outside the
                // tutorial before step 15, delete-take by the usual rules. Stop is left as it is.
                if (busy) {
                    binding.playButton.setEnabled(false);
                    binding.stopButton.setEnabled(false);
                    binding.deleteTakeButton.setEnabled(false);
                } else {
                    binding.playButton.setEnabled(true);
                    if (TutorialHelper.isCurrentTutorialAvailable() && TutorialDialogFragment.currentStep < 15) {
                        return;
                    }
                    binding.deleteTakeButton.setEnabled(!mixerViewModel.isPlaying()
                            && !mixerViewModel.isRecording() && saveAllowed);
                }
            }

            @Override
            public void onSoundChanged(boolean punchMode) {
                // Punch mode swaps the record button for punch-out and locks the mode buttons and
                // stop.
                binding.recordButton.setVisibility(punchMode ? View.INVISIBLE : View.VISIBLE);
                binding.punchOutButton.setVisibility(!punchMode ? View.GONE : View.VISIBLE);
                binding.recordModeButton.setEnabled(!punchMode);
                binding.recordModeButtonAlt.setEnabled(!punchMode);
                binding.stopButton.setEnabled(!punchMode);
            }
        }, 0, getLifecycle(), requireContext(), requireActivity(), binding.recordModeButton);
        // The tempo checkbox and button bind their text and which one shows to the metronome's model.
        binding.setMeterViewModel(recordController.getViewModel());
        monitorController.syncEnabledState();
        startOrientationListener();
    }

    public void resetPageStartTime() {
        pageStartTime = System.currentTimeMillis();
    }

    @Override
    public void onStateChanged() {
        // When no tracked state remains active the progress dialog closes.
        if (!StateTracker.hasActiveState()) {
            DialogManager.getInstance().dismiss();
        }
    }

    /**
     * Only projects with license type 1 (pitch_on, the paid feature VolumePanel unlocks on contract)
     * and billing enabled (a signed-in user, whom requestPaymentStatus asks for) are checked. With
     * no network, the request is not started.
     */
    public void checkPurchaseRequest() {
        Scene project = ProjectManager.getInstance().getCurrentProject();
        if (project != null && project.getChannel() == 1 && BillingStatusManager.hasCloudSubscription()) {
            String currentState = BillingStatusManager.getStatus();
            if (currentState.equals(BillingStatusManager.hashWithTimestamp("not_request"))) {
                if (NetworkUtils.isOffline(MusicProApp.getAppContext())) {
                    CommonDialogs.showPurchaseUnavailable();
                    return;
                }
                handleRequestState();
                BillingStatusManager.requestPaymentStatus(true);
            } else if (currentState.equals(BillingStatusManager.hashWithTimestamp("start_request"))) {
                handleRequestState();
            } else if (currentState.equals(BillingStatusManager.hashWithTimestamp("request_fail"))) {
                CommonDialogs.showPurchaseUnavailable();
            }
        }
    }

    @Override
    public void onCompletion() {
        // A pending punch-in is paused in the metronome and ended before the rewind.
        if (mixerViewModel.isPunchInActive()) {
            recordController.onPause();
            endPunchIn();
        }
        // stopAndRewind runs before finishRecording, so while a take runs the seekbar returns to
        // the take's start rather than 0.
        stopAndRewind();
        finishRecording();
        recordController.onReset();
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        LogUtils.debugWithTag("record", "isPlay " + isPlaying);
        // mixerViewModel is null until initObservers runs.
        MixerViewModel model = this.mixerViewModel;
        if (model != null) {
            model.setPlaying(isPlaying);
        }
    }

    public boolean closeVolumePanelIfOpen() {
        // Returns true only if the panel was open and is now closed.
        if (trackVolumeAdapter.isExpanded()) {
            trackVolumeAdapter.toggleExpanded();
            binding.waveformLayout.setVolumeChecked(false);
            return true;
        }
        return false;
    }

    public boolean isMultiTouch(MotionEvent event) {
        // Two or more pointers count as multi-touch for every action except a pointer going up:
        // two fingers moving give true, one of two lifting gives false, one finger gives false.
        if (event.getPointerCount() >= 2) {
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                return true;
            }
            return event.getActionMasked() != MotionEvent.ACTION_POINTER_UP;
        }
        return false;
    }

    public boolean isPlaying() {
        return mixerViewModel.isPlaying();
    }

    public void initObservers() {
        // Must run before initViews, which builds the adapter with mixerViewModel.
        binding.setRecordingViewModel(createMixerViewModel());
        (mixerViewModel = binding.getRecordingViewModel()).getPlayingData()
                .observe(getViewLifecycleOwner(), isPlaying -> handlePlayingChanged(isPlaying));
        mixerViewModel.getRecordingState().observe(getViewLifecycleOwner(), isRecording -> onRecordingChanged(isRecording));
        mixerViewModel.getOptionState().observe(getViewLifecycleOwner(), enabled -> onOptionStateChanged(enabled));
        viewModel.getProgressLiveData().observe(getViewLifecycleOwner(), position -> onSeekPositionChanged(position));
        viewModel.getSavedTrackLiveData().observe(getViewLifecycleOwner(), take -> onTakeChanged(take));
        viewModel.getTakesChanged().observe(getViewLifecycleOwner(), changed -> onTakesChanged(changed));
    }

    public boolean isRecording() {
        return mixerViewModel.isRecording();
    }

    public void stopPlayback() {
        // The mixer is flagged stopped before the player pauses; views and player are realigned on
        // the seekbar, and playbackStopped blocks the end-of-project auto stop.
        playbackStopped = true;
        mixerViewModel.setPlaying(false);
        playerControls.pause();
        int position = binding.waveformLayout.getSeekbarPosition();
        binding.waveformLayout.seekTo(position, false);
        playerControls.seekTo(position);
        binding.rewindButton.setContentDescription(getString(R.string.desc_return_to_start));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity is removed from AppActivityManager when this fragment is destroyed.
        AppActivityManager.getInstance().removeActivity(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // destroyed is set first so device callbacks and UI updates stop; then playback is stopped
        // and rewound and any take finished.
        destroyed = true;
        stopAndRewind();
        finishRecording();
        recordController.onReset();
        // binding is cleared 500 ms later, so work posted shortly before, such as the 100 ms
        // delete-take update, still reaches the views.
        MainHandler.getInstance().postDelayed(() -> binding = null, 500L);
        unregisterHeadsetReceiver();
        // The stop-sound player is stopped if playing and released.
        MediaPlayer player = stopSoundPlayer;
        if (player != null) {
            if (player.isPlaying()) {
                stopSoundPlayer.stop();
            }
            stopSoundPlayer.release();
            stopSoundPlayer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            listener.disable();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding works like pausing. Showing again refreshes project id and name, Oboe and monitor
        // state, then calls onResume directly to redo the resume work, and refreshes the waveform
        // layout.
        if (hidden) {
            releaseOnPause();
            activityRef.dismissPopups();
        } else {
            projectId = dataManager.getProjectId();
            binding.projectNameText.setText(dataManager.getProjectName());
            initOboe();
            monitorController.syncEnabledState();
            onResume();
            waveformController.refreshLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A hidden fragment was already released in onHiddenChanged.
        if (isHidden()) {
            return;
        }
        releaseOnPause();
        // An open tutorial dialog is dismissed without state-loss checks.
        DialogFragment dialog = tutorialDialog;
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        activityRef.dismissPopups();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page time restarts even when hidden.
        pageStartTime = System.currentTimeMillis();
        if (isHidden()) {
            return;
        }
        activityRef.setPositionListener(waveformController.getPositionListener());
        // Width of the recording overlay: screen width minus the side margin.
        trackWidth = getScreenWidth() - getDimension(R.dimen.waveform_side_margin);
        paused = false;
        int savedPosition = dataManager.getSavedPosition();
        // A saved position past the drawn end moves the scroll controller to it, while the seekbar
        // stops at the end.
        if (savedPosition > binding.waveformLayout.getMaxPosition()) {
            waveformController.setScrollPosition(savedPosition);
        }
        // syncSeekPosition keeps the full position in seekPosition while clamping the views.
        syncSeekPosition(savedPosition);
        clearPlayerEffectBuffers();
        startInputMonitoring();
        registerAudioDeviceCallback(audioDeviceCallback);
        checkWiredMic();
        recordController.startTouchThread();
        // releaseOnPause drops the metronome (recordController.release): it is built again here.
        recordController.setupMetronome(false);
        recordController.setMetronomeEnabled(true);
        if (savedPosition > binding.waveformLayout.getMaxPosition()) {
            waveformController.setScrollPosition(savedPosition);
            binding.waveformLayout.seekTo(binding.waveformLayout.getMaxPosition(), true);
        } else {
            binding.waveformLayout.seekTo(savedPosition, true);
        }
        showRecordHintIfNeeded();
        setTracks(activityRef.getTrackList());
        highQualityServiceManager.bindHighQualityService();
        highQualityServiceManager.addListener(taskListener);
        // A finished tutorial project gets accessibility restored and its step reset.
        boolean isTutorialProject = ProjectManager.getInstance().isTutorialProject(projectId);
        if (isTutorialProject && TutorialHelper.isTutorialComplete()) {
            TutorialHelper.restoreAccessibility(binding.alignLayout);
            TutorialHelper.resetTutorialStep();
        }
        TutorialDialogFragment.currentStep = TutorialHelper.getCurrentStep();
        // An unfinished tutorial before step 6 hides the screen from accessibility, closes menus
        // and popups and shows the tutorial from the stored step, with 0 becoming 1.
        if (isTutorialProject && !TutorialHelper.isTutorialComplete() && TutorialDialogFragment.currentStep < 6) {
            TutorialHelper.resetTutorialStep();
            TutorialHelper.saveAccessibility(binding.alignLayout);
            TutorialHelper.hideFromAccessibility(binding.alignLayout);
            hideMenus();
            ensureTutorialDialog();
            Fragment dialog = tutorialDialog;
            if (dialog != null && dialog.isAdded()) {
                tutorialDialog.dismissAllowingStateLoss();
            }
            activityRef.dismissPopups();
            int step = TutorialDialogFragment.currentStep;
            int startStep = step != 0 ? step : 1;
            tutorialDialog.showStep(getParentFragmentManager(), TutorialDialogFragment.RECORDING_PAGE, startStep);
            tutorialDialog.setMarkListener(new TutorialStepCallback());
            tutorialDialog.setStepCompleteListener(new TutorialStepListener(this));
            TutorialManager.getInstance().setDialog(tutorialDialog);
            // 50 ms later, step 2 shows the dialog again and step 5 highlights the editor button
            // after a further 50 ms.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (TutorialDialogFragment.currentStep == 2) {
                        activityRef.dismissPopups();
                        tutorialDialog.show(getParentFragmentManager());
                    }
                    if (TutorialDialogFragment.currentStep == 5) {
                        MainHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showEditorTutorial();
                            }
                        }, 50L);
                    }
                }
            }, 50L);
        }
        Bundle arguments = getArguments();
        // The abort dialog requested through arguments shows once; the arguments are cleared so a
        // later resume does not show it again.
        if (arguments != null && arguments.getBoolean("has_show_abort_dialog")) {
            showAbortDialog();
            arguments.clear();
            setArguments(arguments);
        }
    }

    @Override
    public void onStop() {
        // Releases the recorder and monitor, prepares the scroll controller and removes the
        // service task listener.
        super.onStop();
        RecordControl control = recorder;
        if (control != null) {
            control.release();
        }
        monitorController.stopMonitoring();
        waveformController.prepare();
        highQualityServiceManager.removeListener(taskListener);
    }

    public TutorialDialogFragment getTutorialDialog() {
        return tutorialDialog;
    }

    public void updateDeleteTakeButton(boolean enabled) {
        // During the tutorial before step 15 the button is left as it is.
        if (TutorialHelper.isCurrentTutorialAvailable() && TutorialDialogFragment.currentStep < 15) {
            return;
        }
        AppUtils.postDelayedReplacing(DELETE_TAKE_TAG, () -> applyDeleteTakeEnabled(enabled), DELETE_TAKE_DEBOUNCE_MS);
    }

    /**
     * Builds the adapter, scroll controller, high-quality manager and click handlers, and creates
     * the recorder last.
     */
    public void initViews() {
        binding.waveformLayout.getTrackList().setItemAnimator(null);
        trackVolumeAdapter = new TrackVolumeAdapter(mixerViewModel, trackList);
        waveformController = new ScrollWaveformController(trackVolumeAdapter);
        binding.waveformLayout.bindViewModel(getViewLifecycleOwner(), mixerViewModel);
        activityRef.setPositionListener(waveformController.getPositionListener());
        waveformController.bindLayout(binding.waveformLayout);
        binding.recordingProgress.setEnabled(false);
        trackVolumeAdapter.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAbortDialog();
            }
        });
        initVolumeButton();
        // The manager gets the adapter and isIdle.
        highQualityServiceManager = new HighQualityServiceManager(requireContext(), trackVolumeAdapter, this::isIdle);
        trackVolumeAdapter.setCallback(new BaseWaveformAdapter.WaveformCallback() {
            @Override
            public int getPosition() {
                // Reports the service's error code, or -1 without a service; onSelect submits the
                // range to the service and returns false without one.
                if (highQualityServiceManager.getServiceHandle() != null) {
                    return highQualityServiceManager.getServiceHandle().getErrorCode();
                }
                return -1;
            }

            @Override
            public boolean onSelect(int trackId, int start, int end, String name) {
                if (highQualityServiceManager.getServiceHandle() != null) {
                    return highQualityServiceManager.getServiceHandle().submitControl(trackId, start, end, name);
                }
                return false;
            }

            // Resetting a row cancels the current service task.
            @Override
            public void onReset() {
                highQualityServiceManager.cancelCurrentTask();
            }

            @Override
            public void onDismiss() {}

            @Override
            public void onExpandedChanged(boolean success) {}
        });
        binding.stopButton.setKeepScreenOn(true);
        binding.projectNameText.setText(dataManager.getProjectName());
        initSeekbar();
        binding.recordButton.setOnClickListener(view -> onRecordClick(view));
        binding.recordStopButton.setOnClickListener(view -> onRecordStopClick(view));
        binding.punchOutButton.setOnClickListener(view -> onPunchOutClick(view));
        binding.playButton.setOnClickListener(view -> onPlayClick(view));
        binding.stopButton.setOnClickListener(view -> onStopClick(view));
        // The rewind button reads "return to start" when stopped away from 0 and "stop" otherwise.
        if (!mixerViewModel.isPlaying() && !mixerViewModel.isRecording()
                && binding.waveformLayout.getSeekbarPosition() != 0) {
            binding.rewindButton.setContentDescription(getString(R.string.desc_return_to_start));
        } else {
            binding.rewindButton.setContentDescription(getString(R.string.desc_stop));
        }
        binding.rewindButton.setOnClickListener(view -> onRewindClick(view));
        binding.backButton.setImageDrawable(ViewUtil.getDefaultDrawable());
        binding.backButton.setOnClickListener(view -> onBackClick(view));
        binding.menuButton.setOnClickListener(view -> onMenuClick(view));
        binding.audioEditorButton.setOnClickListener(view -> onEditorClick(view));
        binding.deleteTakeButton.setOnClickListener(view -> onDeleteTakeClick(view));
        View.OnClickListener modeListener = view -> onRecordModeClick(view);
        binding.recordModeButton.setOnClickListener(modeListener);
        binding.recordModeButtonAlt.setOnClickListener(modeListener);
        View.OnClickListener monitorListener = view -> onMonitorClick(view);
        binding.monitorButton.setOnClickListener(monitorListener);
        binding.monitorButtonActive.setOnClickListener(monitorListener);
        trackVolumeAdapter.setItemClickListener(view -> onAddTrackClick(view));
        // Built last, after initSeekbar made frameDataListener; it also feeds the peak bar.
        recorder = new AudioRecordController(requireContext(), frameDataListener,
                binding.peakBar.getPeakBarUpdateListener());
        // Added disabled; setTopControlsEnabled turns it on.
        requireActivity().getOnBackPressedDispatcher().addCallback(backPressCallback);
    }

    public MixerViewModel createMixerViewModel() {
        // Created through the application-wide ViewModelFactory.
        return ViewModelFactory.getInstance(getActivity().getApplication()).create(MixerViewModel.class);
    }

    @Override
    public RecordViewModel getViewModelClass() {
        return ViewModelFactory.getInstance(getActivity().getApplication()).create(RecordViewModel.class);
    }

    /**
     * After the track list is replaced the selection is re-resolved by id; if the id is gone the
     * old object stays.
     */
    public void refreshSelectTrack() {
        LogUtils.debug("refreshSelectTrack");
        MediaItem selected = selectedTrack;
        if (selected != null) {
            Project updated = LibraryUtils.findProjectById(trackList, selected.getId());
            if (updated != null) {
                selectedTrack = updated;
            }
        }
    }

    public void setPlayerControls(PlaybackControls.PlayerControls controls) {
        playerControls = controls;
    }

    /**
     * Replaces the list, refreshes the rows, enables the cursor by the project's active flag,
     * re-enables scrolling and installs a new command callback on each call.
     */
    public void setTracks(List<Project> list) {
        trackList = list;
        trackVolumeAdapter.setData(list);
        trackVolumeAdapter.notifyTracksChanged();
        Scene project = ProjectManager.getInstance().getCurrentProject();
        if (project != null) {
            binding.waveformLayout.setCursorEnabled(project.isActive());
        }
        binding.waveformLayout.setLayoutCanScroll(true);
        CommandManager.setCallback(new TrackCommandCallback(this));
    }

    /**
     * Refreshes the recorder's device, then with Oboe picks the input: setting 1 takes the first
     * USB or wired headset input; otherwise, or if none, the first built-in mic; with neither the
     * engine's device is left unchanged.
     */
    public void updateInputDevice() {
        RecordControl control = recorder;
        if (control != null) {
            control.refreshDevice();
        }
        if (AppUtils.isOboeEnabled()) {
            AudioDeviceInfo[] devices = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
                    .getDevices(AudioManager.GET_DEVICES_INPUTS);
            int inputSource = new PreferenceStore(getContext()).getMicSettings();
            if (inputSource == 1) {
                for (AudioDeviceInfo device : devices) {
                    if (AudioDeviceUtils.isUsbOrWiredHeadset(device.getType())) {
                        OboeManager.getInstance().setInputDevice(device.getId());
                        return;
                    }
                }
            }
            for (AudioDeviceInfo device : devices) {
                if (AudioDeviceUtils.isBuiltinMic(device.getType())) {
                    OboeManager.getInstance().setInputDevice(device.getId());
                    return;
                }
            }
        }
    }

    /** Swallows back presses while it is enabled. */
    private static class BackPressCallback extends OnBackPressedCallback {
        public BackPressCallback(boolean enabled) {
            super(enabled);
        }

        @Override
        public void handleOnBackPressed() {}
    }

    /**
     * Frames reach the fragment through a weak reference and are dropped once it is gone.
     */
    private static class RecordingFrameListener implements AudioRecordController.FrameDataListener {
        private final WeakReference<RecordingFragment> fragmentRef;

        public RecordingFrameListener(RecordingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onFrame(long headTimeMs, float[] waveData) {
            RecordingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Example: a take started 1000 ms before the ten-minute limit stops once headTimeMs
            // exceeds 1150: rewound, finished, metronome reset, RecStop.wav played and the limit
            // dialog shown.
            if (fragment.startPosition + headTimeMs > CommonDialogs.TEN_MINUTES_MILLIS + SEEK_TOLERANCE_MS) {
                fragment.stopAndRewind();
                fragment.finishRecording();
                fragment.recordController.onReset();
                fragment.playRecStopSound();
                CommonDialogs.showMaxLengthReached();
                return;
            }
            fragment.onRecordingFrame(headTimeMs, waveData);
        }
    }

    /**
     * Holds the fragment weakly; row updates are posted to the main thread.
     */
    private static class TrackCommandCallback extends CommandCallback {
        private final WeakReference<RecordingFragment> fragmentRef;

        public TrackCommandCallback(RecordingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onCommandCompleted(int trackId) {
            RecordingFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.trackVolumeAdapter != null) {
                int index = LibraryUtils.indexOfProject(fragment.trackList, trackId);
                // A row is refreshed only if the track is in the current list.
                if (index != -1) {
                    AppUtils.post(() -> fragment.trackVolumeAdapter.notifyItemChanged(index));
                }
            }
        }

        @Override
        public void onCommandRemoved(int trackId) {
            RecordingFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.trackVolumeAdapter != null) {
                AppUtils.post(() -> {
                    // A removal reloads all rows and locks delete-take.
                    fragment.trackVolumeAdapter.notifyDataSetChanged();
                    fragment.disableDeleteTake();
                });
            }
        }

        /** A track added (ToggleTrackCommand) reloads the rows as a removed one does. */
        @Override
        public void onCommandChanged(int trackId, boolean reset) {
            onCommandRemoved(trackId);
        }
    }

    /**
     * Tutorial actions run against this fragment and its activityRef.
     */
    class TutorialStepCallback implements TutorialListener.MarkStepCallback {
        @Override
        public void onAdvance() {
            // The first track's wave is copied without importing; onDelayedAdvance imports it
            // later through showTutorialTakeWave.
            addTutorialWave(trackVolumeAdapter.getFirstTrack(), 0, true);
        }

        @Override
        public void onMoveToAudioEditor() {
            activityRef.setEditingFragment((RecordingFragment) activityRef.getSupportFragmentManager()
                    .findFragmentByTag(RecordingFragment.class.getName()));
            activityRef.showEditPage();
        }

        @Override
        public void onHighlight() {
            // A tutorial track is added only when the list is empty.
            if (trackList.size() == 0) {
                activityRef.addTutorialTrack(1);
            }
        }

        @Override
        public void onHidden() {
            // The close step is stored (0 saved as 1), the current step reset in memory and
            // preferences, the page time logged and the activity finished.
            SettingsPreferences.getInstance(requireContext())
                    .setTutorialCloseStep(TutorialHelper.getCurrentStep() == 0 ? 1 : TutorialHelper.getCurrentStep());
            TutorialDialogFragment.currentStep = 0;
            PreferenceStore.putString("TutorialCurrentStep", String.valueOf(0));
            AnalyticsEvents.logScreenChanged("audio_rec_page", "audio_list_page",
                    System.currentTimeMillis() - pageStartTime);
            activityRef.scheduleTutorialLog();
            activityRef.finish();
        }

        @Override
        public void onDelayedAdvance() {
            showTutorialTakeWave();
        }

        @Override
        public void onRestart() {
            activityRef.dismissPopups();
            tutorialDialog.show(getParentFragmentManager());
        }

        @Override
        public void onUnhighlight() {
            activityRef.dismissPopups();
        }

        @Override
        public void onShown() {
        }
    }

    class TutorialStepListener implements TutorialListener.ProgressListener {
        WeakReference<RecordingFragment> fragmentRef;

        public TutorialStepListener(RecordingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onProgress(int step) {
            // Step 5 highlights the editor button after 50 ms.
            if (step == 5) {
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragmentRef.get().showEditorTutorial();
                    }
                }, 50L);
            }
        }
    }

    /** The track rows are emptied before a new track list is set. */
    public void resetTrackViews() {
        trackVolumeAdapter.setData(new ArrayList<>());
        trackVolumeAdapter.notifyTracksChanged();
    }

    /** The metronome counts in before recording while it reports count-in. */
    public boolean isCountingIn() {
        // A missing LiveData or a null value counts as false.
        Boolean busy = recordController.getCountInLive() == null ? null
                : recordController.getCountInLive().getValue();
        return busy != null && busy;
    }

    private void hideMenus() {
        // Closes only the metronome's count popup.
        recordController.dismissCountdownPopup();
    }

    private void registerAudioDeviceCallback(AudioDeviceCallback callback) {
        // A null handler delivers the callbacks on the main thread.
        requireContext().getSystemService(AudioManager.class).registerAudioDeviceCallback(callback, null);
    }

    private void unregisterAudioDeviceCallback(AudioDeviceCallback callback) {
        requireContext().getSystemService(AudioManager.class).unregisterAudioDeviceCallback(callback);
    }

    public void onMenuClosed() {
        resetPageStartTime();
    }

    public void setAudioSwitchOn(boolean on) {
        binding.waveformLayout.setCursorEnabled(on);
    }
}
