/*
 * Runs the screen where the current project's tracks are edited, played, mixed and exported.
 * initData, initViewModels and initViews must run in that order, because each step reads fields
 * the step before it set. The result is one shared trackList that the waveform adapter, the drag
 * callback and most handlers read; in export and hide modes each track's locked flag serves as its
 * check mark. Export runs runExport on a TaskExecutor thread, and ProgressCallback reaches the
 * progress views and completion through the static accessors at the end of the class.
 * CommandManager events arrive through a weakly held listener and reach the adapter on the main
 * thread. onResume replays the current tutorial step, and TutorialStepListener advances it.
 */
package jp.co.draratro.mc.musicpro.ui;

import ui.track.TrackNameDialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConfig;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.base.BaseDataBindingFragment;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.command.CommandCallback;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.ToggleTrackCommand;
import jp.co.draratro.mc.musicpro.data.CountInItem;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.databinding.MainScreenBinding;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.service.HighQualityServiceManager;
import jp.co.draratro.mc.musicpro.setting.FileType;
import jp.co.draratro.mc.musicpro.setting.MixMode;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;

import jp.co.draratro.mc.musicpro.tutorial.TutorialDialogFragment;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.tutorial.TutorialListener;
import jp.co.draratro.mc.musicpro.tutorial.TutorialManager;
import jp.co.draratro.mc.musicpro.ui.account.AccountInfoFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.LacksPermissionDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.ViewDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.StreamingModeDialog;
import jp.co.draratro.mc.musicpro.ui.view.ExportSettingView;
import jp.co.draratro.mc.musicpro.ui.view.volume.VolumePanel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ExportViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.ui.waveform.TrackDragCallback;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.HeaderWaveformAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.WaveformTrackAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.PlaybackWaveformController;
import jp.co.draratro.mc.musicpro.ui.waveform.util.RegionTakeMenu;
import jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase;
import jp.co.draratro.mc.musicpro.util.AppActivityManager;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioExporter;
import jp.co.draratro.mc.musicpro.util.ColorPalette;
import jp.co.draratro.mc.musicpro.util.DataUtil;
import jp.co.draratro.mc.musicpro.util.HighQualityPageController;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.NotificationHelper;
import jp.co.draratro.mc.musicpro.util.StateTracker;
import jp.co.draratro.mc.musicpro.util.StorageUtil;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * Fragment for editing, mixing and exporting the tracks of the current project.
 */
public class AudioEditFragment extends BaseDataBindingFragment<MainScreenBinding, ExportViewModel, AudioActivity>
        implements PlaybackControls.PlaybackListener {
    private static final String TAG = "e0";
    private static final int REQUEST_CODE = 6002;
    /**
     * Bundle key under which onSaveInstanceState stores projectId.
     */
    private static final String KEY_PROJECT_ID = "ProjectId";
    private static final int DEFAULT_VALUE = 0;

    // Minimum interval in ms between showing abort dialogs
    private static final long DIALOG_INTERVAL_MS = 1000L;

    /**
     * Read from ProjectManager by initData and loadProjectInfo. It is shown in nameText, and
     * runExport passes it to AudioExporter.getDirByName to measure the output location for
     * analytics.
     */
    private String projectName;
    /**
     * Compared against ProjectManager's tutorial project and current id to decide whether tutorial
     * handling applies; saved in the instance state under KEY_PROJECT_ID.
     */
    private long projectId;
    /**
     * Set only when the user starts dragging the seekbar while playback runs. On release it tells
     * the handler to resume, or to rewind if the drop point is past the end, and is then cleared.
     */
    private boolean seeking;
    /**
     * The list object shared with trackAdapter (through setData) and trackDragCallback.
     * setTrackData replaces it with the activity's list. applyHiddenTracks sorts it in place, and
     * export and hide modes rewrite each track's locked flag in it.
     */
    private List<Project> trackList;
    private WaveformTrackAdapter trackAdapter;
    private File tempFile;

    /**
     * Injected by setPlayerControls. It must be set before onResume, which seeks it in
     * restorePlaybackPosition, and before any play, seek or export-mode step.
     */
    private PlaybackControls.PlayerControls playerControls;
    /**
     * Time of the last abort dialog, used by showAbortDialog to drop repeated requests within
     * DIALOG_INTERVAL_MS.
     */
    private long lastDialogTime = 0L;

    /**
     * Start of the current screen-time measurement for analytics. onResume and resetResumeTime
     * reset it; menu, back and tutorial-exit events log the time elapsed since then.
     */
    private long resumeTime = 0L;
    /**
     * Set when export mode is entered; exitExportMode logs the time spent in export mode from it.
     */
    private long exportStartTime = 0L;
    private ProjectManager projectManager;

    /**
     * Created by showProgressDialog for each export run. ProgressCallback reaches it, progressText
     * and progressBar through the static getters, and cancel, failure and media eject dismiss it.
     */
    private ViewDialog progressDialog;
    private TextView progressText;
    private ProgressBar progressBar;
    // Export destination mode (2000 or 2001)
    private int exportMode;
    /**
     * Bottom popup shown in hide-tracks mode; exitHideMode and refreshTracks dismiss it when it
     * exists.
     */
    private PopupWindow hidePopup;
    /**
     * The RegionTakeMenu singleton. It gets the waveform seekbar in initViews and is released in
     * onDestroyView.
     */
    private RegionTakeMenu regionTakeMenu;
    /**
     * Assigned from binding.secondTransImageButton in initViews; redoButton comes from
     * binding.transImageButton.
     */
    private ImageButton undoButton;
    private ImageButton redoButton;
    /**
     * Treated as the open sub page: handleBackPressed closes it, and releaseSubPage dismisses it
     * and clears the field.
     */
    private DialogFragment subPageController;
    /**
     * Created during tutorial steps 8 and 9; dismissed by onPause, onResume and the later steps.
     */
    private TrackNameDialog trackNameDialog;
    /**
     * Activity-scoped SessionViewModel taken from the binding in setupPlaybackAndTracks; its
     * LiveData drive the high-quality service flow.
     */
    private SessionViewModel sessionViewModel;

    /**
     * Returns the tracks whose locked flag is set, in list order. In export mode that flag is the
     * per-track check mark, so an empty result means nothing is checked.
     */
    private List<Project> getSelectedTracks() {
        final List<Project> tracks = new ArrayList<>();
        for (Project track : trackList) {
            if (track.isLocked()) {
                tracks.add(track);
            }
        }

        return tracks;
    }


    /**
     * Checked tracks of one track type, used only for the reverb analytics. With MIX output it
     * keeps only tracks with tempo off, the same rule onExportStartClick applies to the exported
     * list. It reads trackList, not the list passed to runExport.
     */
    private List<Project> filterTracksByType (final int type) {
        final List<Project> tracks = new ArrayList<>();
        for (Project track : trackList) {
            if (track.isLocked() && track.getTrackType() == type) {
                tracks.add(track);
            }
        }

        if (binding.exportSettingView.getOutputType() == MixMode.MIX) {
            return tracks.stream()
                    .filter (track -> isMixTarget(track))
                    .collect (Collectors.toList ());
        }

        return tracks;
    }

    /**
     * Highest send level as an integer percent; an empty list gives 0. Example: send levels 0.3
     * and 0.75 give 75. Because max starts at 0, a list with only negative levels also gives 0.
     */
    private int maxVolume(List<Project> tracks) {
        if (tracks.size() == 0) {
            return 0;
        }

        float max = 0;
        for (Project track : tracks) {
            if(track.getSendLevel() > max){
                max = track.getSendLevel();
            }
        }

        // The cast truncates: a level of 0.755 gives 75, not 76.
        return (int) (max * 100);
    }


    /**
     * Mean send level as an integer percent. Example: 0.25 and 0.75 average to 0.5, giving 50. The
     * empty check keeps the division away from a zero size.
     */
    private int averageVolume(List<Project> tracks) {
        if (tracks.size() == 0) {
            return 0;
        }

        float average = 0.0f;

        for (Project track : tracks) {
            average += track.getSendLevel();
        }

        return (int) ((average / tracks.size()) * 100);
    }

    /**
     * Created lazily on the export thread and kept for later runs. The main thread reads it to
     * cancel an export from the cancel button, media eject and onDestroyView.
     */
    private AudioExporter audioExporter;

    /**
     * Performs the actual export in a background thread and reports analytics.
     */
    private void runExport(List<Project> takes, ExportSettingView settingView) {
        // The exporter is kept in the field so cancellation paths on other threads can reach the
        // running instance.
        if (audioExporter == null) {
            audioExporter = new AudioExporter ();
        }

        // ProgressCallback holds this fragment and drives the progress views and completion
        // through the static accessors at the end of the class.
        ProgressCallback callback = new ProgressCallback(this);
        try {
            // The settings are read from the view at call time on this background thread. The
            // remaining arguments are passed as shown.
            audioExporter.export(takes, settingView.getMasterGain(), settingView.getOutputType(),
                    settingView.getChannelType(), settingView.getFileName(),
                    settingView.getBitType(), callback, 0);
        } catch (Exception e) {
            LogUtils.errorWithTag("exported failed", e.getMessage());
            // Only the first path to clear exporting reports the failure. If the cancel button or
            // a media eject already cleared it, no failure dialog is shown. The dialog is posted
            // because views must be touched on the main thread.
            if(exporting){
                exporting = false;
                viewModel.setExportRunning(false);
                MainHandler.getInstance().post(this::showExportFailed);
            }
        }
        // The analytics below read the binding and the context, which are gone once the view has
        // been torn down.
        if (binding == null || getContext() == null) {
            return;
        }
        // For mixed output, logs the track count and the total take count. Example: two tracks
        // with 3 and 1 takes log (2, 4).
        if (settingView.isMixOutput()) {
            int clipCount = 0;
            for (Project track : takes) {
                clipCount += track.getTakes().size();
            }
            AnalyticsEvents.logMixedAudioFileExported(requireContext(),
                    takes.size(), clipCount);
        }
        // Analytics encode WAV as 1 and every other file type as 2.
        int fileType = settingView.getFileType() == FileType.WAV ? 1 : 2;
        List<PcmBitDepth> bitTypeOptions = PcmBitDepth.getBitTypeOptions ();

        // The bit depth is logged as its 1-based position in the options list, and stays 1 if it
        // is not found. Example: the third option logs 3.
        int bitType = 1;
        for (int i = 0; i < bitTypeOptions.size(); i++) {
            if (settingView.getBitType() == bitTypeOptions.get(i)) {
                bitType = i + 1;
                break;
            }
        }

        // outputType is 1 for mix and 2 otherwise. channelType comes from the exporter's pitchOn
        // flag, not from the channel setting.
        int outputType = settingView.isMixOutput() ? 1 : 2;
        int channelType = audioExporter.pitchOn ? 1 : 2;
        int maxBalance = maxVolume(takes);
        // Master gain times ten, truncated, for mixed output, and 0 otherwise. Example: a gain of
        // 1.25 logs 12.
        int param = (int)(outputType == 1 ? settingView.getMasterGain() * 10.0f : 0.0f);
        int preMasterDynCompRelease = settingView.getCompressorReleaseTimeMs();
        // Logs the length() of the File that getDirByName returns for this project name, cast to
        // int.
        int outputFileLength = (int)AudioExporter.getDirByName(requireContext(), projectName, 0).length();
        int spaceCount = 0;
        int tunedCount = 0;
        int vocalCount = 0;
        // Counts, per exported track: tunedCount for chordCount 1, vocalCount for compOn 1, and
        // spaceCount for vocal-type tracks with lyricCount 1. These counts feed the summary event
        // and decide which per-feature events follow.
        for (Project track : takes) {
            if (track.getChordCount() == 1) {
                tunedCount++;
            }
            if (track.getCompOn() == 1) {
                vocalCount++;
            }
            if (track.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId() &&
                    track.getLyricCount() == 1) {
                spaceCount++;
            }
        }
        Scene scene = ProjectManager.getInstance().getCurrentProject();
        // Each yes/no field is encoded as 1 for yes and 2 for no; the pitch field also needs the
        // scene's pitch mode to be 1.
        AnalyticsEvents.logSoundExported(requireContext(), fileType, bitType,
                outputType, channelType, spaceCount > 0 && scene.getPitchMode() == 1 ? 1 : 2,
                vocalCount > 0 ? 1 : 2, tunedCount > 0 ? 1 : 2, maxBalance, param,
                preMasterDynCompRelease, outputFileLength);
        ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount("export_audio_count");
        // True if any exported track has a non-zero send level. Together with channelType 1, it
        // gates the detailed reverb event.
        boolean hasHIsend = false;
        for (Project track : takes) {
            if (track.getSendLevel() != 0) {
                hasHIsend = true;
                break;
            }
        }

        int total = takes.size();
        if(channelType == 1 && hasHIsend) {
            int reverb = projectManager.getCurrentProject().getReverb();

            // Per-type maximum and average send levels, as percent, from the checked tracks
            // through filterTracksByType. A type with no checked tracks logs 0 for both.
            int trackClassicMax = maxVolume(filterTracksByType(TrackType2.TRACK_TYPE_ORCHESTRA.getId()));
            int trackVocalMax = maxVolume(filterTracksByType(TrackType2.TRACK_TYPE_VOCAL.getId()));
            int trackGuitarMax = maxVolume(filterTracksByType(TrackType2.TRACK_TYPE_GUITAR.getId()));
            int trackGuitarVocalMax = maxVolume(filterTracksByType(TrackType2.TRACK_TYPE_VOCAL_GUITAR.getId()));
            int trackPianoMax = maxVolume(filterTracksByType(TrackType2.TRACK_TYPE_PIANO.getId()));
            int trackPianoVocalMax = maxVolume(filterTracksByType(TrackType2.TRACK_TYPE_VOCAL_PIANO.getId()));

            int trackClassicAve = averageVolume(filterTracksByType(TrackType2.TRACK_TYPE_ORCHESTRA.getId()));
            int trackVocalAve = averageVolume(filterTracksByType(TrackType2.TRACK_TYPE_VOCAL.getId()));
            int trackGuitarAve = averageVolume(filterTracksByType(TrackType2.TRACK_TYPE_GUITAR.getId()));
            int trackGuitarVocalAve = averageVolume(filterTracksByType(TrackType2.TRACK_TYPE_VOCAL_GUITAR.getId()));
            int trackPianoAve = averageVolume(filterTracksByType(TrackType2.TRACK_TYPE_PIANO.getId()));
            int trackPianoVocalAve = averageVolume(filterTracksByType(TrackType2.TRACK_TYPE_VOCAL_PIANO.getId()));

            // Counts exported tracks with send mode 1 and a non-zero send level.
            int trackHiFx = 0;
            for (Project track : takes) {
                if (track.getSendMode() == 1 && track.getSendLevel() != 0) {
                    trackHiFx++;
                }
            }

            AnalyticsEvents.logEnabledReverbExported(requireContext(), 1,
                    reverb, trackClassicMax, trackVocalMax, trackGuitarMax, trackGuitarVocalMax,
                    trackPianoMax, trackPianoVocalMax, trackClassicAve, trackVocalAve,
                    trackGuitarAve, trackGuitarVocalAve, trackPianoAve, trackPianoVocalAve,
                    trackHiFx, total);
        }

        // The per-feature events fire only when at least one exported track used the feature, and
        // each reports that count against the total exported.
        if (tunedCount > 0) {
            AnalyticsEvents.logEnabledEqExported(1, tunedCount, total);
        }

        if (vocalCount > 0) {
            AnalyticsEvents.logEnabledCompExported(1, vocalCount, total);
        }

        if (spaceCount > 0 && scene.getPitchMode() == 1) {
            AnalyticsEvents.logEnabledPitchExported(1, scene, spaceCount, total);
        }
    }

    /**
     * Written from the main thread and the export thread, so it is volatile. The cancel button,
     * media eject and the failure path each check or clear it so the export ends only once.
     */
    private volatile boolean exporting;
    /**
     * Disables the high-quality button while service items are updating. On completion it
     * re-evaluates that button and the undo/redo buttons.
     */
    private final HighQualityServiceManager.TrackProgressListener trackProgressListener =
            new HighQualityServiceManager.TrackProgressListener() {
                @Override
                public void onItemsUpdated(List<CountInItem> items) {
                    setConfirmEnabled(false);
                }

                @Override
                public void onItemsCompleted(CountInItem[] items) {
                    updateConfirmButton();
                    scheduleButtonUpdate();
                }
            };

    private HighQualityPageController highQualityController;

    public static AudioEditFragment findFragment() {
        return CoreFragment.findFragmentOfClass(AudioEditFragment.class);
    }

    public static AudioEditFragment newInstance() {
        return new AudioEditFragment();
    }

    /**
     * Called from the abort dialog's show listener. Only the platform Dialog is changed; the
     * DialogNormal argument is unused.
     */
    private static void enableCancelOnTouchOutside(DialogNormal dialog, Dialog dialogInterface) {
        dialogInterface.setCanceledOnTouchOutside(true);
    }

    private HighQualityServiceManager serviceManager;

    private PlaybackWaveformController playbackController;

    /**
     * Undo and redo are enabled only when nothing else is active: not playing, not in export mode,
     * volume panel closed. Each also needs CommandManager to have history in that direction.
     * Usually run through scheduleButtonUpdate.
     */
    private void updateButtonStates() {
        boolean playing = mixerViewModel.isPlaying();
        boolean hasAction = !playing && !isExportMode() && !volumePanel.isVisible();

        undoButton.setEnabled(hasAction
                && CommandManager.canUndo());

        redoButton.setEnabled(hasAction
                && CommandManager.canRedo());
    }

    /**
     * Kept so onDestroyView can tell whether CommandManager still holds this fragment's listener
     * before clearing it.
     */
    private WeakCommandListener commandListener;
    /**
     * Holds the fragment weakly so that CommandManager's stored callback does not keep a destroyed
     * fragment alive. Every callback returns early once the fragment has been collected, and most
     * also return when the adapter is not yet created.
     */
    private static class WeakCommandListener extends CommandCallback {
        private final WeakReference<AudioEditFragment> fragmentRef;

        public WeakCommandListener(AudioEditFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }


        @Override
        public void onTrackChanged(Project track, final Take take) {
            AudioEditFragment f = fragmentRef.get();
            if (f == null) {
                return;
            }
            // On the main thread the track change is applied at once; from any other thread it is
            // posted to the main thread, where views may be touched.
            if (Looper.getMainLooper ().isCurrentThread ()) {
                f.onTrackUpdated(track, take);
            } else {
                AppUtils.post(() -> applyTrackChanged(f, track, take));
            }
        }

        private static void applyTrackChanged(AudioEditFragment f, Project track, Take take) {
            f.onTrackUpdated(track, take);
        }

        @Override
        public void onCommandCompleted(int index) {
            AudioEditFragment f = fragmentRef.get();
            if (f == null || f.trackAdapter == null) {
                return;
            }

            // Command indexes are mapped to list positions through LibraryUtils.indexOfProject. A
            // result of -1 means the command's track is not in this list, so nothing is notified.
            final int realIndex = LibraryUtils.indexOfProject(f.trackList, index);
            if (realIndex == -1) {
                return;
            }
            AppUtils.post(() -> applyCommandCompleted(f, realIndex));
        }

        private static void applyCommandCompleted(AudioEditFragment f, int realIndex) {
            f.trackAdapter.notifyItemChanged(realIndex);
        }

        @Override
        public void onIndexChanged (final int index) {
            AudioEditFragment f = fragmentRef.get ();
            if (f == null || f.trackAdapter == null) {
                return;
            }
            // The index reaches resetTakesScroll as given, without mapping to a list position.
            AppUtils.post(() -> applyIndexChanged(f, index));
        }

        private static void applyIndexChanged(AudioEditFragment f, int index) {
            f.trackAdapter.resetTakesScroll (index);
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onCommandRemoved (int index) {
            AudioEditFragment f = fragmentRef.get ();
            if (f == null || f.trackAdapter == null) {
                return;
            }
            // A removal rebinds every row and re-evaluates the high-quality button, which depends
            // on the first track.
            AppUtils.post(() -> applyCommandRemoved(f));
        }

        private static void applyCommandRemoved(AudioEditFragment f) {
            f.trackAdapter.notifyDataSetChanged ();
            f.updateConfirmButton ();
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onCommandChanged (int index, boolean reset) {
            AudioEditFragment f = fragmentRef.get ();
            if (f == null || f.trackAdapter == null) {
                return;
            }

            AppUtils.post(() -> applyCommandChanged(f, index, reset));
        }

        private static void applyCommandChanged(AudioEditFragment f, int index, boolean reset) {
            // A change at list position 0 redraws everything. At any other position the row is
            // reported as inserted, the tutorial hook runs, and the following rows are rebound.
            // Example: with 5 tracks and position 2, the insert is at 2 and the range (2, 3)
            // covers rows 2 to 4. At the last position no range is needed.
            final int realIndex = LibraryUtils.indexOfProject(f.trackList, index);
            if (realIndex != -1) {
                if (realIndex == 0) {
                    // 先頭が移動した場合は全体再描画とする
                    f.trackAdapter.notifyDataSetChanged();
                } else {
                    f.trackAdapter.notifyItemInserted(realIndex);
                    f.addTutorialTunedTake(realIndex);
                    if(realIndex < f.trackList.size() - 1) {
                        f.trackAdapter.notifyItemRangeChanged(realIndex, f.trackList.size() - realIndex);
                    }
                }
            }
            // With reset set, the high-quality view is refreshed using the raw command index, not
            // the mapped position.
            if (reset) {
                f.trackAdapter.refreshHighQualityView(index);
            }
        }

        @Override
        public void onBeforeChange () {
            AudioEditFragment f = fragmentRef.get ();
            if (f == null) {
                return;
            }
            // Both before and after a change, the undo/redo refresh is posted, so the buttons
            // reflect the manager's state once the current message finishes.
            f.scheduleButtonUpdate ();
        }

        @Override
        public void onAfterChange () {
            AudioEditFragment f = fragmentRef.get ();
            if (f == null) {
                return;
            }
            f.scheduleButtonUpdate ();
        }
    }

    private TrackDragCallback trackDragCallback;

    private MixerViewModel mixerViewModel;
    // 共通音量パネル
    private VolumePanel volumePanel;

    /**
     * The eject receiver is registered each time the view is created, and onDestroyView
     * unregisters it, so registrations pair with view lifetimes.
     */
    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        registerMediaEjectReceiver();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Register BroadcastReceiver on external storage removed
     */
    private void registerMediaEjectReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media eject broadcasts carry file: data URIs, so the filter needs this scheme to match
        // them.
        filter.addDataScheme("file");
        final Context context = getContext();
        // Without a context no receiver is registered. The later unregister then throws
        // IllegalArgumentException, which the catch in unregisterMediaEjectReceiver absorbs.
        if (context != null) {
            context.registerReceiver(mediaEjectReceiver, filter);
        }
    }

    private void unregisterMediaEjectReceiver() {
        try {
            Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(mediaEjectReceiver);
            }
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }

    /** The screen's setup, in the order its parts need: data, view models, then views. */
    @Override
    public void setupViews() {
        initData();
        initViewModels();
        initViews();
    }

    public void initViews() {
        binding.pitchLoadingView.setFromPage("audio_edit_page");
        // Needs trackList from initData and mixerViewModel from initViewModels; the adapter shares
        // the list object rather than holding its own.
        trackAdapter = new WaveformTrackAdapter(mixerViewModel, trackList);

        playbackController = new PlaybackWaveformController (trackAdapter, mixerViewModel,
                getViewLifecycleOwner ());
        binding.waveformLayout.bindViewModel(getViewLifecycleOwner(), mixerViewModel);

        playbackController.bindLayout(binding.waveformLayout);

        // Every full data change re-evaluates the export button, whose state depends on whether
        // any tracks exist.
        trackAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onAdapterDataChanged();
            }
        });

        // initialize the region/take select menu
        regionTakeMenu = RegionTakeMenu.getInstance ();
        // The singleton menu is pointed at this layout's seekbar and is also the adapter's
        // renderer.
        regionTakeMenu.setSeekBar (binding.waveformLayout.getSeekBar());

        trackAdapter.setRenderer(regionTakeMenu);
        binding.nameText.setText(projectName);
        trackAdapter.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 showAbortDialog();
            }
        });
        // Order matters: the listeners and the drag helper need trackAdapter, and
        // setupPlaybackAndTracks creates serviceManager and highQualityController, which later
        // handlers use.
        setupWaveformListeners();
        setupTrackList();
        setupPlaybackAndTracks();

        // The high-quality button starts disabled; service, selection and playback events enable
        // it later through updateConfirmButton.
        setConfirmEnabled(false);


        // 再生ボタン
        binding.editPlayButton.setOnClickListener(this::onPlayClick);
        // Keeps the screen on while this view is visible in the window; the button's click pauses
        // playback.
        binding.closeButton.setKeepScreenOn(true);
        binding.closeButton.setOnClickListener(this::onPauseClick);
        binding.stopButton.setOnClickListener(this::onStopClick);
        binding.applyButton.setOnClickListener(this::onAudioListClick);
        binding.leftImageButton.setImageDrawable(ViewUtil.getDefaultDrawable());
        binding.leftImageButton.setOnClickListener(this::onBackToListClick);
        binding.transButton.setOnClickListener(exportClickListener);
        // INVISIBLE keeps the button's space in the layout, and the click listener below is still
        // attached.
        if (MusicProApp.isHighQualityDisabled()) {
            binding.highQualityButton.setVisibility(View.INVISIBLE);

            LogUtils.debug("Remove HighQuality button");
        }
        binding.highQualityButton.setOnClickListener(this::onHighQualityClick);
        binding.rightImageButton.setOnClickListener(this::onMenuClick);
        undoButton = binding.secondTransImageButton;
        redoButton = binding.transImageButton;

        // Posted, so the first undo/redo evaluation runs after setup has finished.
        scheduleButtonUpdate();
        undoButton.setOnClickListener(this::onUndoClick);
        redoButton.setOnClickListener(this::onRedoClick);

        applyFontScaleLayout();

        setupVolumePanel();

        // setTrackData reloads project info, installs the command listener and points the adapter
        // and drag callback at the activity's list.
        setTrackData(activityRef.getTrackList());
    }

    /**
     * Compacts the toolbar only for large text on dense screens. Example: fontScale 1.3 with
     * scaledDensity 2.8 matches the first test, and 1.15 with 3.1 matches the second; 1.15 with
     * 2.8 matches neither. The header is re-anchored between the redo button and the high-quality
     * button, and text and icons shrink to the font_scale dimensions.
     */
    public void applyFontScaleLayout(){
        if(getActivity() == null){
            return;
        }
        final float fontScale = getResources().getConfiguration().fontScale;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        if((fontScale > 1.2F && scaledDensity > 2.7F) || (fontScale > 1.1F && scaledDensity > 3.0F)){
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(binding.bodyLayout);
            constraintSet.connect(binding.headerLayout.getId(), ConstraintSet.START,
                    binding.transImageButton.getId(), ConstraintSet.END);
            constraintSet.connect(binding.headerLayout.getId(), ConstraintSet.END,
                    binding.highQualityButton.getId(), ConstraintSet.START);
            constraintSet.applyTo(binding.bodyLayout);

            Context context = getContext();
            ViewUtil.setTextSize(context, binding.stopButton,
                    R.dimen.font_scale_text_size);
            ViewUtil.setTextSize(context, binding.closeButton,
                    R.dimen.font_scale_button_size);
            ViewUtil.setTextSize(context, binding.editPlayButton,
                    R.dimen.font_scale_button_size);
            ViewUtil.setTextSize(context, binding.secondTransImageButton,
                    R.dimen.font_scale_undo_size);
            ViewUtil.setTextSize(context, binding.transImageButton,
                    R.dimen.font_scale_redo_size);
            ViewUtil.setDrawableSize(context, binding.highQualityButton,
                    R.dimen.font_scale_text_size);
            ViewUtil.setDrawableSize(context, binding.transButton,
                    R.dimen.font_scale_text_size);
        }
    }

    private void showOpenFolderDialog(String dirPath) {

        // Offers to open the folder holding the exported file; the cancel button keeps its default
        // label.
        new DialogNormal<>()
                .setTitle(R.string.MSPR_CM_00_039)
                .setMessage(R.string.MSPR_CM_00_034)
                .setCancelButton(null)
                .setOkButton(R.string.MSPR_CM_00_060,
                        (dlg, v) -> onFolderPathClicked(dirPath, dlg,
                                v))
                .show();
    }

    /**
     * Paths under the primary storage path open through openPrimaryVolumeFolder; any other path
     * goes to openExternalFolder.
     */
    private boolean onFolderPathClicked(String path, DialogNormal dialog, View view) {
        if (path.startsWith(StorageUtil.getStoragePath(AppUtils.getAppContext(), false))) {
            MenuViewController.openPrimaryVolumeFolder(getContext(), path);
        } else {
            MenuViewController.openExternalFolder(getContext(), path);
        }
        return false;
    }

    /**
     * Reacts only to service events for the project ProjectManager has open; events for any other
     * project id are ignored.
     */
    private HighQualityServiceManager.TaskListener serviceTaskListener =
            new HighQualityServiceManager.TaskListener () {
                @Override
                public void onTaskFinished(long projectId) {
                    if(ProjectManager.getInstance().getProjectId() == projectId){
                        serviceManager.reconnectService();
                    }
                }

                @Override
                public void onTaskFailed(long projectId, int trackId, boolean registered) {
                    if(ProjectManager.getInstance().getProjectId() == projectId) {
                        // Failure handling is posted to the main thread because it changes views.
                        // The button takes the registered state, the failed track's start bar
                        // resets to 0, and its high-quality view is redrawn.
                        MainHandler.getInstance().post(()->updateHighQualityState(registered, trackId));
                    }
                }

                private void updateHighQualityState(boolean registered, int trackId) {
                    binding.highQualityButton.setEnabled(registered);
                    LibraryUtils.findProjectById(trackAdapter.getTracks(), trackId).setStartBar(0);
                    trackAdapter.refreshHighQualityView(trackId);
                }

            };

    /**
     * Enables the export button when there are tracks and nothing else is in progress.
     */
    public void updateTransButton() {
        // After onDestroyView the binding is null, so late calls do nothing.
        if (binding != null && binding.transButton != null) {
            boolean hasTracks = trackList.size() > 0;
            boolean playing = mixerViewModel.isPlaying();

            boolean enabled = hasTracks &&
                    (!playing && !isExportMode() && !volumePanel.isVisible());

            binding.transButton.setEnabled(enabled);
        }
    }

    public void updateConfirmButton() {
        if(binding == null || binding.highQualityButton == null){
            return;
        }

        // Disabled first, then enabled only if every test below passes; each early return leaves
        // it disabled.
        binding.highQualityButton.setEnabled (false);

        // While the service is recovering, the button stays off until CloudConfig reports ready.
        if (HighQualityServiceManager.isRecovering() && !CloudConfig.ready) {
            return;
        }

        List<Project> tracks = trackAdapter.getTracks ();
        if (tracks == null || tracks.size() <= 0) {
            return;
        }

        // Only the first track's eligibility is checked, matching showHighQualityPage, which works
        // on the first track.
        if (!tracks.get (0).isHighQualityEligible()) {
            return;
        }

        if (mixerViewModel.isPlaying()) {
            return;
        }

        if (volumePanel.isVisible()) {
            return;
        }

        binding.highQualityButton.setEnabled (true);
    }


    private void onAdapterDataChanged() {
        updateTransButton();
    }

    @Override
    public ExportViewModel getViewModelClass() {
        return ViewModelFactory
                .getInstance(getActivity().getApplication())
                .create(ExportViewModel.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_main;
    }

    @Override
    public int getVariableId() {
        return 2;
    }

    /**
     * Keeps the seekbar and view model in step with playback. Once the position reaches the
     * activity's duration, a runnable 200 ms later stops the player and rewinds the seekbar, track
     * scroll and stored position to 0. The position is cast to int for the seekbar.
     */
    @Override
    public void onPositionChanged(long position) {
        // seekbarにポジションセット
        binding.waveformLayout.updatePlayPosition((int) position);
        mixerViewModel.setPosition(position);
        // 再生終了
        if (position >= activityRef.getDuration()) {
            MainHandler.getInstance ().
            postDelayed (new Runnable() {
                @Override
                public void run() {
                    playerControls.stop();
                    mixerViewModel.setPlaying(false);
                    binding.waveformLayout.updatePlayPosition(0);
                    trackAdapter.scrollAllTo(0, 0);
                    mixerViewModel.setPosition(0L);
                }
            }, 200L);
        }
    }

    /**
     * Passing false disables the high-quality button directly. Passing true does not force it on;
     * it re-runs every test in updateConfirmButton.
     */
    public void setConfirmEnabled(boolean enabled) {
        if(binding == null || binding.highQualityButton == null){
            return;
        }

        if(!enabled){
            binding.highQualityButton.setEnabled(false);
            return;
        }

        updateConfirmButton ();
    }

    /**
     * Shows the abort-tuning dialog at most once per DIALOG_INTERVAL_MS; a second request 400 ms
     * after the first is dropped. Nothing shows while CloudConfig.busy is set. The two messages
     * are joined by a blank line, and the dialog is handed to serviceManager as its cancel dialog.
     */
    public void showAbortDialog() {
        if (System.currentTimeMillis() - lastDialogTime < DIALOG_INTERVAL_MS) {
            return;
        }

        if(CloudConfig.busy){
            return;
        }

        lastDialogTime = System.currentTimeMillis();
        String error = AppUtils.getFormattedString(R.string.MSPR_CM_00_021);
        String error2 = AppUtils.getFormattedString(R.string.MSPR_AT_01_378);
        String combined = error + "\n\n" + error2;

        DialogNormal dialog = new DialogNormal<>();
        dialog
            .setMessage(combined)
            .setOkButton(R.string.MSPR_AT_01_310,
                    (dlg, v) -> onAbortClicked(dlg, v))
            .setCancelable(false)
            .setCancelButton(null)
            .setOnShowListener((dlg, dialogInterface) -> enableCancelOnTouchOutside(dlg, dialogInterface))
            .show();
        serviceManager.setCancelDialog(dialog);
    }

    /**
     * Confirming the dialog cancels the studio tuning task in the service manager.
     */
    private boolean onAbortClicked(DialogNormal dialog, View view) {
        serviceManager.cancelStudioTuning();
        return false;
    }

    /**
     * Updates the adapter and the waveform with the given track data.
     */
    public void setTrackData(List<Project> tracks){
        // Needs the binding, since loadProjectInfo writes the project name into the view.
        loadProjectInfo();
        trackList = tracks;
        trackAdapter.setData(tracks);
        // The drag callback must share the same list object, or drags would reorder a list the
        // adapter no longer shows.
        trackDragCallback.setTracks(trackList);
        binding.waveformLayout.refreshTracks(true);
        ProjectManager.getInstance().getProjectSettings()
                .setMaxCount(2147483645);
        Scene scene = ProjectManager.getInstance().getCurrentProject();
        // The ruler (time or bars) is set only when a current project exists.
        if(scene != null){
            binding.waveformLayout.setCursorEnabled(
                    scene.isActive());
        }

        // Each call installs a fresh weak listener as CommandManager's callback and remembers it,
        // so onDestroyView clears the callback only while it is still this one.
        commandListener = new WeakCommandListener(this);
        CommandManager.setCallback(commandListener);

    }

    /**
     * Counts checked tracks, enables confirm when there is at least one, and shows the plural
     * count. The select-all box is checked when the checked count equals the number passed in, the
     * visible-track count captured on entering export mode. Example: 3 visible and 3 checked ticks
     * the box; 2 checked does not.
     */
    private void updateTakeCount(int selectedTrackCount) {
        long total = countSelectedTracks ();
        binding.confirmButton.setEnabled(total > 0);
        String text = getResources().getQuantityString(R.plurals.MSPR_MA_01_244,
                (int) total, total);
        binding.selectedCountText.setText(text);

        binding.checkBox.setChecked(selectedTrackCount == total);
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        // 再生・停止切替
        if (mixerViewModel != null) {
            mixerViewModel.setPlaying(playing);
        }
    }

    @Override
    public void onCompletion() {
        // seekbar原点
        binding.waveformLayout.setSeekbarPosition(0);
    }

    /**
     * While stopped, any scroll of the track list moves the waveform layout. During playback only
     * user touch scrolls do, so playback-driven scrolling is not fed back into the layout.
     */
    private ObservableHorizontalScrollView.ScrollViewListener trackListScrollListener =
            new ObservableHorizontalScrollView.ScrollViewListener () {
                @Override
                public void onScrollChanged(int x, int oldX) {
                    if (!mixerViewModel.isPlaying()) {
                        playbackController.updateLayoutScroll(x, oldX);
                    } else {
                        if (binding.waveformLayout
                                .isTouchScrolling ()) {
                            playbackController.updateLayoutScroll(x, oldX);
                        }
                    }
                }
    };

    /**
     * During playback the rows follow the bottom scroll view's own position; otherwise they follow
     * the x this listener reports.
     */
    private ObservableHorizontalScrollView.ScrollViewListener waveformScrollListener =
            new ObservableHorizontalScrollView.ScrollViewListener () {
        @Override
        public void onScrollChanged(int x, int oldX) {
            if (mixerViewModel.isPlaying()) {
                int bottomScrollViewX = binding.waveformLayout.getBottomScrollView().getScrollX();
                trackAdapter.scrollAllTo(bottomScrollViewX, oldX);
            } else {
                trackAdapter.scrollAllTo(x, oldX);
            }
        }
    };

    /**
     * While the tutorial runs, clicks before step 15 are ignored, and the panel never toggles in
     * export mode.
     */
    private void onVolumeClick(View view) {
        if (TutorialHelper.isCurrentTutorialAvailable() &&
                TutorialDialogFragment.currentStep < 15) {
            return;
        }
        if(!isExportMode()) {
            volumePanel.togglePanel();
        }
    }

    /**
     * Given to the waveform layout as the volume button's enabled test: not in export mode and at
     * least one track.
     */
    private boolean isVolumeButtonEnabled() {
        return !isExportMode() && trackList.size() > 0;
    }

    /**
     * Given to HighQualityServiceManager as its gate: the service may run only while stopped and
     * while no adapter row is expanded.
     */
    public boolean canRunService() {
        return !mixerViewModel.isPlaying() && !trackAdapter.isExpanded();
    }

    public void initViewModels() {
        binding.setMainViewModel (createMixerViewModel());
        mixerViewModel = binding.getMainViewModel();
        // Both observers follow the view lifecycle: the playing flag drives onBusyChanged and the
        // update flag drives onExportRunningChanged.
        mixerViewModel.getPlayingData().observe(getViewLifecycleOwner(),
                this::onBusyChanged);
        mixerViewModel.getUpdateData().observe (getViewLifecycleOwner(),
                this::onExportRunningChanged);
    }

    public MixerViewModel createMixerViewModel() {
        return ViewModelFactory.getInstance(getActivity().getApplication())
                .create(MixerViewModel.class);
    }

    /**
     * Returns false when the view or the binding's ExportViewModel is gone, so it is usable during
     * teardown.
     */
    public boolean isExportMode() {
        if (binding == null) {
            return false;
        }

        ExportViewModel viewModel = binding.getTrackViewModel();
        if (viewModel == null) {
            return false;
        }

        return viewModel.isExportMode();
    }

    public boolean isExportRunning() {
        if (binding == null) {
            return false;
        }

        ExportViewModel viewModel = binding.getTrackViewModel();
        if (viewModel == null) {
            return false;
        }

        return viewModel.isExportRunning();
    }

    /**
     * getMode reports the current track count to the high-quality page, and onActiveChanged feeds
     * setConfirmEnabled.
     */
    private HighQualityPageController.Callback highQualityCallback =
            new HighQualityPageController.Callback() {
                @Override
                public void onTrackChanged(Project track) {
                    trackAdapter.clearCheck(track);
                }

                @Override
                public void onLoadingChanged(boolean ready) {
                }

                @Override
                public void onActiveChanged(boolean showing) {
                    setConfirmEnabled(showing);
                }

                @Override
                public int getMode() {
                    return trackList.size();
                }
            };

    /**
     * Any audio device being attached or detached pauses playback. The platform reports
     * already-connected devices through onAudioDevicesAdded right after registration, so each
     * registration in onResume also pauses. Unregistered in pauseAndSave.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            LogUtils.debug("onAudioDevicesAdded");
            playerControls.pause ();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            LogUtils.debug("onAudioDevicesRemoved");
            playerControls.pause ();
        }
    };

    private final BroadcastReceiver mediaEjectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Ends an export only when it targets the alternate destination and is still
                // running. The flag is cleared before cancelling, so the export thread's failure
                // path does not show a second dialog.
                if(exportMode == StreamingModeDialog.MODE_ALTERNATE && progressDialog != null && exporting) {
                    exporting = false;
                    viewModel.setExportRunning(false);
                    if (audioExporter != null) {
                        audioExporter.cancelExport();
                    }
                    progressDialog.dismissAllowingStateLoss();
                    new DialogNormal<>().setMessage(R.string.export_failed).setOkButton(null).show();
                }

                // Any eject resets a saved alternate export destination back to standard.
                PreferenceStore preferenceStore = new PreferenceStore(MusicProApp.getAppContext());
                if (preferenceStore.getExportSavePosition() == StreamingModeDialog.MODE_ALTERNATE) {
                    preferenceStore.setExportSavePosition(StreamingModeDialog.MODE_STANDARD);
                }
            }
        }
    };

    private View.OnClickListener exportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // handle the tutorial when click export button
            if (TutorialHelper.isCurrentTutorialAvailable()) {
                if(TutorialDialogFragment.currentStep < 15) {
                    return;
                } else if(TutorialDialogFragment.currentStep == 15) {
                    DialogNormal.showMessage (R.string.MSPR_GEN_02_077);
                    return;
                }
            }

            // With no tracks a toast is shown instead of entering export mode.
            if(trackList.size() != 0) {
                enterExportMode();
            } else {
                ViewUtil.showShortToastRes(requireContext(), R.string.MSPR_MA_02_202);
            }
        }
    };

    public void observeViewModels(){
        // The three session outputs drive, in turn, item progress, starting the recovery service,
        // and re-checking the high-quality button.
        sessionViewModel.exportItems.observe(getViewLifecycleOwner(), this::onHighQualityStatesChanged);

        sessionViewModel.sessionResult.observe(getViewLifecycleOwner(),
                this::startHighQualityService);

        sessionViewModel.completed.observe(getViewLifecycleOwner(),
                this::onTracksUpdated);
    }

    /**
     * Completed items go first to the progress listener, which re-checks the buttons, then to the
     * service manager, which applies them to the tracks.
     */
    private void onHighQualityStatesChanged(CountInItem[] items) {
        HighQualityServiceManager.TrackProgressListener listener = this.trackProgressListener;
        if (listener != null) {
            listener.onItemsCompleted(items);
        }
        serviceManager.applyTrackUpdates(items);
    }

    private void onTracksUpdated(Void unused) {
        updateConfirmButton();
    }

    /**
     * Starts the recovery service with the session result, reconnects, and refreshes every row's
     * high-quality view; -1 addresses them all.
     */
    private void startHighQualityService (SessionViewModel.SessionResult sessionResult) {
        LogUtils.debug("startHighQualityService");
        HighQualityServiceManager.startRecoveryService(sessionResult, 0);
        serviceManager.reconnectService();
        trackAdapter.refreshHighQualityView (-1);
    }

    /**
     * Clamps the saved position into the range from 0 to the activity's maximum length. Example:
     * -5 becomes 0, and 90000 with a maximum of 60000 becomes 60000. The seekbar, the player and
     * the view model then all receive the same value.
     */
    private void restorePlaybackPosition () {
        int position = ProjectManager
                .getInstanceForContext (AppUtils.getAppContext())
                .getSavedPosition ();
        int seekbarPos = Math.max (position, 0);
        seekbarPos = Math.min (seekbarPos, activityRef.getMaxLength ());

        binding.waveformLayout.seekTo (seekbarPos, true);
        playerControls.seekTo(seekbarPos);
        mixerViewModel.setPosition(seekbarPos);
    }

    private void onMenuClick(View view) {
        try {
            AnalyticsEvents.logScreenChanged("audio_edit_page", "menu_main_page",
                     System.currentTimeMillis () - resumeTime);
            setupEditMenu (MenuViewController.createMenuView( binding.alignLayout,
                    AudioEditFragment.this));
        } catch (PackageManager.NameNotFoundException err) {
            LogUtils.error ("EditAudioFragment.MenuViewController.showView " + err);
        }
    }

    private void setupEditMenu(View menuView) {
        menuView.findViewById(R.id.menuAudioEditItem).setOnClickListener(this::onHideTracksClick);
        TextView exportText = menuView.findViewById(R.id.menuEditItem);
        // The export item is enabled and coloured only when tracks exist. Its listener is attached
        // either way, and onExportMenuClick re-checks the track count.
        if (trackList.size() != 0) {
            menuView.findViewById(R.id.menuEditItem).setEnabled(true);
            exportText.setTextColor(AppUtils.getColor(R.color.text_enabled));
        } else {
            menuView.findViewById(R.id.menuEditItem).setEnabled(false);
            exportText.setTextColor(AppUtils.getColor(R.color.text_disabled));
        }
        menuView.findViewById(R.id.menuEditItem).setOnClickListener(this::onExportMenuClick);
    }

    private void hideEditMenu() {
        MenuViewController.closeMenu(binding.alignLayout, null);
    }

    private void onHideTracksClick(View view) {
        // Hide mode starts only after the user confirms this dialog.
        new DialogNormal<>()
                .setTitle(R.string.hide_tracks_dialog_title)
                .setMessage(R.string.hide_tracks_dialog_message)
                .setOkButton((String) null, (dlg, v) -> onHideTracksConfirmed(dlg, v))
                .setCancelButton(null)
                .showWithFragment(this);
    }

    private boolean onHideTracksConfirmed(DialogNormal dialog, View view) {
        enterHideMode();
        return false;
    }

    private void onExportMenuClick(View view) {
        // The tutorial project cannot be exported from the menu; a message is shown instead.
        if (ProjectManager.getInstance().isTutorialProject(projectId)) {
            DialogNormal.showMessage(R.string.MSPR_GEN_02_077);
            return;
        }
        // Re-reads the project id and name before export mode uses them.
        loadProjectInfo();
        if (trackList.size() != 0) {
            enterExportMode();
        } else {
            ViewUtil.showShortToastRes(requireContext(), R.string.MSPR_MA_02_202);
        }
    }

    private void onBackToListClick(View view) {
        // Saves the tutorial step the user left at, and saves position 0 so the project reopens at
        // its start. Playback stops, the project is saved, and the project list opens.
        SettingsPreferences.getInstance(requireContext())
                .setTutorialCloseStep(TutorialHelper.getCurrentStep());
        ProjectManager.getInstanceForContext (AppUtils.getAppContext())
                .savePosition(0);
        activityRef.stop();
        activityRef.saveProject();
        activityRef.launchProjectManager();
        AnalyticsEvents.logScreenChanged("audio_edit_page", "audio_list_page",
                System.currentTimeMillis () - resumeTime);

        TutorialHelper.resetTutorialStep();
    }


    public boolean isQualityShowing() {
        return highQualityController.isQualityViewShowing();
    }
    public boolean dismissQualityView(){
        return highQualityController.dismissQualityView();
    }

    private void setupWaveformListeners(){
        trackAdapter.setScrollViewListener(trackListScrollListener);
        binding.waveformLayout.setScrollListener(waveformScrollListener);
        binding.waveformLayout.setSeekbarListener(new WaveformLayout.SeekbarListener() {
            @Override
            public void onProgressChanged(int max, int progress, boolean fromUser) {
            }

            @Override
            public void onTrackingTouch(WaveformLayout.TrackingState state, int position) {
                // When a drag starts during playback, the player pauses but the view model stays
                // in the playing state, so the UI keeps its playing layout. The player's reverb
                // buffer is cleared before the jump.
                if (state == WaveformLayout.TrackingState.START) {
                    if (mixerViewModel.isPlaying()) {
                        seeking = true;
                        playerControls.pause();
                        mixerViewModel.setPlaying(true);
                        ReverbManager.getInstance().clearBuffer(ReverbMode.PLAYER);
                    }
                } else {
                    long seekPosition = position;
                    // The player seeks only to positions before its duration. After a drag that
                    // began in playback, a drop before the end resumes play, and a drop at or past
                    // the end rewinds everything to 0 and leaves playback stopped.
                    if (seekPosition < playerControls.getDuration()) {
                        playerControls.seekTo(position);
                    }
                    if (seeking) {
                        if (seekPosition < playerControls.getDuration()) {
                            playerControls.play();
                        } else {
                            playerControls.seekTo(0);
                            binding.waveformLayout.setSeekbarPosition(0);
                            trackAdapter.scrollAllTo(0, 0);
                            playbackController.updateLayoutScroll(0, 0);
                            mixerViewModel.setPlaying(false);
                            mixerViewModel.setPosition(0L);
                        }
                        seeking = false;
                    }
                }
            }
        });
        binding.exportSettingView.setListener(new ExportSettingView.OnExportChangeListener() {
            @Override
            public void onExportParameterChanged(VocalParams parameter) {
                // Export parameter changes go straight to the player, so the mix heard matches the
                // export settings.
                playerControls.setVocalParams(parameter);
            }

            @Override
            public void onOutputTypeChanged(MixMode mode) {
                trackAdapter.refreshAllTracks();
            }
        });
    }

    private void setupTrackList(){
        RecyclerView recyclerView = binding.waveformLayout.getTrackList();
        // Drags use an ItemTouchHelper that starts on hold. The callback shares trackList, and
        // setTrackData re-points it whenever the list is replaced.
        trackDragCallback = new TrackDragCallback();
        trackDragCallback.setTracks(trackList);
        trackDragCallback.setRecyclerView(recyclerView);
        ItemTouchHelper dragHelper = new ItemTouchHelper(trackDragCallback);
        dragHelper.attachToRecyclerView(recyclerView);
        trackDragCallback.startDragsOnHold(dragHelper);
        binding.waveformLayout.refreshTracks(true);
        trackAdapter.setSelectionListener(this::onTrackSelected);
        trackAdapter.setItemClickListener(this::onAddTrackClick);
    }

    private void onTrackSelected(Project track) {
        updateConfirmButton();
    }

    private void onAddTrackClick(View view) {
        // The add-track tile does nothing during the tutorial before step 15.
        if (TutorialHelper.isCurrentTutorialAvailable() &&
                TutorialDialogFragment.currentStep < 15) {
            return;
        }
        activityRef.showTrackTypeDialog();
    }

    private void onServiceUpdated() {
        // On service cancellation the high-quality page leaves its busy state and the button is
        // re-checked.
        highQualityController.clearBusy();
        updateConfirmButton();
    }

    private void setupPlaybackAndTracks() {
        // The service manager drives the adapter and runs only while canRunService allows it.
        serviceManager = new HighQualityServiceManager(requireContext(),
                trackAdapter, this::canRunService);

        serviceManager.setProgressListener(trackProgressListener);

        // The session view model must be bound before observeViewModels reads it.
        binding.setClipViewModel(getActivityViewModelProvider().get(SessionViewModel.class));
        sessionViewModel = binding.getClipViewModel();
        observeViewModels();

        trackAdapter.setCallback(new BaseWaveformAdapter.WaveformCallback() {
            @Override
            public int getPosition() {
                // Both callbacks need a live service handle: without one, getPosition reports -1
                // and onSelect reports false.
                return (serviceManager.getServiceHandle() != null)
                        ? serviceManager.getServiceHandle().getErrorCode() : -1;
            }

            @Override
            public boolean onSelect(int frameType, int beats, int bars, String color) {
                return (serviceManager.getServiceHandle() != null) &&
                        serviceManager.getServiceHandle().submitControl(frameType, beats, bars, color);
            }

            @Override
            public void onReset() {
                serviceManager.cancelCurrentTask();
            }

            @Override
            public void onDismiss() {
                scheduleButtonUpdate ();
            }

            @Override
            public void onExpandedChanged(boolean showCountIn) {
                if(showCountIn){
                    highQualityController.clearBusy();
                }
                if(binding != null && binding.highQualityButton != null){
                    updateConfirmButton();
                }
            }
        });

        highQualityController = new HighQualityPageController(this,
                binding.alignLayout,
                sessionViewModel, 0);
        highQualityController.setCallback(highQualityCallback);

        serviceManager.setCancelListener(this::onServiceUpdated);
    }

    /**
     * Acts only in the tutorial project, while the tutorial dialog is added and the position
     * exists in trackList. Position 1 gets tutorial wave 1 with tune speed 0.25 and target 150;
     * position 2 gets wave 4 with speed 0.2 and target 99; any other position is only logged.
     */
    private void addTutorialTunedTake(int channelId){
        boolean isTutorialMode = ProjectManager.getInstance().isTutorialProject(projectId);
        if (trackList != null && isTutorialMode && tutorialDialog.isAdded() && trackList.size() > channelId) {
            if (channelId == 1){
                addTutorialTake(trackList.get(channelId), 1);
                trackList.get(channelId).setTuneMode(1);
                trackList.get(channelId).setTuneSpeed(0.25f);
                trackList.get(channelId).setTuneTarget(150);
            } else if (channelId == 2){
                addTutorialTake(trackList.get(channelId), 4);
                trackList.get(channelId).setTuneMode(1);
                trackList.get(channelId).setTuneSpeed(0.2f);
                trackList.get(channelId).setTuneTarget(99);
            } else {
                LogUtils.warn("addTutorialTunedTake unknown index ");
            }
        }
    }

    /**
     * The tuned take comes from the tutorial wave of the given type (1 tuned vocal, 4 tuned
     * guitar), which the recording screen copies and imports into the track.
     */
    private void addTutorialTake(Project track, int waveType) {
        // Only a RecordingFragment registered under its class name can import the wave; otherwise
        // nothing is added.
        Fragment fragment = activityRef.getSupportFragmentManager()
                .findFragmentByTag(RecordingFragment.class.getName());
        if (fragment instanceof RecordingFragment) {
            ((RecordingFragment) fragment).addTutorialWave(track, waveType, false);
        }
    }

    /** True when the files of every track's takes are in place. */
    private static boolean areTracksReady(List<Project> tracks) {
        for (Project track : tracks) {
            if (!LibraryUtils.allFilesExist(track, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The high-quality page works on one track: the first, whose eligibility
     * updateConfirmButton checks before enabling the button.
     */
    private void showHighQualityPage() {
        List<Project> tracks = trackAdapter.getTracks();
        if (tracks != null && !tracks.isEmpty()) {
            highQualityController.startQualityFlow(tracks.get(0), resumeTime);
        }
    }

    /** Menus and popups are closed before the tutorial dialog shows its step again. */
    private void prepareTutorial() {
        hideEditMenu();
        activityRef.dismissPopups();
    }


    private void onAudioListClick(View view) {
        dismissTutorial();
        // Looks itself up by tag, hides itself and shows the recording page, whose list is then
        // refreshed.
        AudioEditFragment oldFragment = (AudioEditFragment) activityRef.
                getSupportFragmentManager ()
                .findFragmentByTag (AudioEditFragment.class.getName ());
        activityRef.hideFragment(oldFragment);
        activityRef.showRecordPage ();
        activityRef.refreshList ();
    }

    private void dismissTutorial() {
        // Only the tutorial project has a dialog to clear; the name dialog reference is dropped
        // with it.
        if (ProjectManager.getInstance().isTutorialProject(projectId)) {
            TutorialManager.getInstance().clearDialog();
            trackNameDialog = null;
        }
    }

    /**
     * Enabling does not switch undo/redo or the high-quality button on blindly. Their states are
     * re-derived, and undo/redo stay untouched in export mode. Disabling forces all of them off.
     */
    private void setControlsEnabled(boolean enabled) {
        binding.applyButton.setEnabled(enabled);
        binding.leftImageButton.setEnabled(enabled);
        updateTransButton();
        binding.rightImageButton.setEnabled(enabled);
        if (enabled) {
            if (!isExportMode()) {
                scheduleButtonUpdate();
            }
            updateConfirmButton();
        } else {
            undoButton.setEnabled(false);
            redoButton.setEnabled(false);
            setConfirmEnabled(false);
        }
    }

    /**
     * Playing disables the page's controls and stopping re-enables them. On stop the service
     * settings are restored. Starting playback with wired or Bluetooth output records that
     * headphones were used.
     */
    private void onBusyChanged(Boolean playing) {
        binding.applyButton.setEnabled(!playing);
        updateConfirmButton();
        trackAdapter.refreshAllControls();
        setControlsEnabled(!playing);
        if (!playing) {
            serviceManager.restoreSettings();
        }
        if (playing && AppUtils.hasWiredOrBluetoothOutput()) {
            SettingsPreferences.getInstance(requireContext()).setPlayedWithHeadphones(true);
        }
    }

    private void onExportRunningChanged(Boolean running) {
        updateConfirmButton();
    }

    private void onExportCancelClick(View view) {
        // exporting is cleared before the exporter is cancelled, so runExport's failure path sees
        // false and shows no failure dialog.
        progressDialog.dismissAllowingStateLoss();
        exporting = false;
        viewModel.setExportRunning(false);
        AudioExporter exporter = audioExporter;
        if (exporter != null) {
            exporter.cancelExport();
        }
    }

    // Walks the tracks until the first one that is not ready
    private void checkTracksReady() {
        Iterator<Project> iterator = trackList.iterator();
        while (iterator.hasNext() && LibraryUtils.allFilesExist(iterator.next(), false)) {
        }
    }

    private void onHideDoneClick(View view) {
        // Hidden states are applied and sorted before leaving the mode. The daily counter grows at
        // most once per confirmation, and only if some track ends up hidden.
        applyHiddenTracks();
        exitHideMode();
        for (Project track : trackList) {
            if (track.isHidden()) {
                ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount("hide_tracks_update_count");
                break;
            }
        }
    }

    private void onHideCancelClick(View view) {
        exitHideMode();
    }

    private void updateHiddenCountText() {
        // Shows how many tracks are checked, which in hide mode are the ones that stay visible.
        int count = countSelectedTracks();
        String text = getResources().getQuantityString(R.plurals.selected_track_count, count, count);
        binding.hideCountText.setText(text);
    }

    private void onSelectAllClick(View view) {
        // Applies the select-all box's new state to every row.
        trackAdapter.setAllChecked(binding.checkBox.isChecked());
    }

    /**
     * Keeps tracks with tempo off for a mixed export; isMixTarget applies the same rule for the
     * reverb analytics.
     */
    private static boolean isExportableForMix(Project track) {
        return !track.isTempoOn();
    }

    private static boolean isMixTarget(Project track) {
        return !track.isTempoOn();
    }

    /**
     * Posted from the export thread, so it runs on the main thread.
     */
    private void showExportFailed() {
        progressDialog.dismissAllowingStateLoss();
        new DialogNormal<>().setMessage(R.string.export_failed).setOkButton(null).show();
    }

    private int countVisibleTracks() {
        int count = 0;
        for (Project track : trackList) {
            if (!track.isHidden()) {
                count++;
            }
        }
        return count;
    }

    private int countSelectedTracks() {
        int count = 0;
        for (Project track : trackList) {
            if (track.isLocked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks run in this order: at least one checked track; for mixed output a non-empty file name
     * without illegal characters; then the destination. An alternate destination with no removable
     * storage path falls back to standard, and the preference is rewritten. Example: alternate is
     * saved but no card is present, so the internal space check is used.
     */
    private void onExportStartClick(ExportSettingView settingView, View view) {
        if (getSelectedTracks().size() == 0) {
            ViewUtil.showShortToastRes(requireContext(), R.string.MSPR_MA_02_202);
            return;
        }
        if (settingView.isMixOutput()) {
            if (TextUtils.isEmpty(settingView.getFileName())) {
                ViewUtil.showShortToastRes(requireContext(), R.string.file_name_empty);
                return;
            }
            if (AudioExporter.containsIllegalChar(settingView.getFileName())) {
                ViewUtil.showShortToastRes(requireContext(), R.string.file_name_invalid);
                return;
            }
        }
        List<Project> tracks = getSelectedTracks();
        // Estimated output size in MB, checked against the chosen destination's free space; if the
        // check fails the export does not start.
        long size = AudioExporter.estimateSizeMb(tracks, settingView);
        PreferenceStore preferenceStore = new PreferenceStore(MusicProApp.getAppContext());
        int mode = preferenceStore.getExportSavePosition();
        if (mode == StreamingModeDialog.MODE_ALTERNATE && TextUtils.isEmpty(StorageUtil.getStoragePath(requireContext(), true))) {
            mode = StreamingModeDialog.MODE_STANDARD;
            preferenceStore.setExportSavePosition(StreamingModeDialog.MODE_STANDARD);
        }
        exportMode = mode;
        if (mode == StreamingModeDialog.MODE_ALTERNATE ? !MusicLibraryUtil.checkExternalStorage(size) : !MusicLibraryUtil.checkInternalStorage(size)) {
            return;
        }
        // For mixed output only tracks with tempo off are exported; if none remain, a long toast
        // explains it.
        if (settingView.getOutputType() == MixMode.MIX) {
            tracks = tracks.stream().filter(track -> isExportableForMix(track)).collect(Collectors.toList());
        }
        if (tracks.size() == 0) {
            ViewUtil.showLongToastRes(requireContext(), R.string.no_exportable_tracks);
            return;
        }
        // exitExportMode dismisses any existing progress dialog, so it must come before
        // showProgressDialog creates the new one.
        exitExportMode();
        // The running flag is set before the task is queued, so a cancel or eject arriving at once
        // finds the export running.
        exporting = true;
        viewModel.setExportRunning(true);
        showProgressDialog();
        final List<Project> exportTracks = tracks;
        TaskExecutor.getInstance().execute(() -> runExport(exportTracks, settingView));
    }

    private void onExportCancelButtonClick(View view) {
        exitExportMode();
    }

    /**
     * Visible tracks come before hidden ones. Hidden tracks sort by name and visible ones by
     * order. Example: visible orders 3 and 1 with hidden "b" and "a" sort to order 1, order 3,
     * "a", "b".
     */
    private static int compareTracks(Project first, Project second) {
        if (first.isHidden() && !second.isHidden()) {
            return 1;
        }
        if (second.isHidden() && !first.isHidden()) {
            return -1;
        }
        if (first.isHidden() && second.isHidden()) {
            return first.getName().compareTo(second.getName());
        }
        return Integer.compare(first.getOrder(), second.getOrder());
    }

    private void resetTutorialSettings() {
        // Needs at least three tracks: the first three ids are stored as the original, vocal and
        // guitar tutorial tracks, and every tutorial change flag is reset.
        SettingsPreferences.getInstance(requireContext()).setTutorialOriginalTrackId(trackList.get(0).getId());
        SettingsPreferences.getInstance(requireContext()).setTutorialVocalTrackId(trackList.get(1).getId());
        SettingsPreferences.getInstance(requireContext()).setTutorialGuitarTrackId(trackList.get(2).getId());
        SettingsPreferences.getInstance(requireContext()).setVocalTrackVolumeChanged(false);
        SettingsPreferences.getInstance(requireContext()).setGuitarTrackVolumeChanged(false);
        SettingsPreferences.getInstance(requireContext()).setOriginalTrackVolumeChanged(false);
        SettingsPreferences.getInstance(requireContext()).setVocalTrackMuteChanged(false);
        SettingsPreferences.getInstance(requireContext()).setGuitarTrackMuteChanged(false);
        SettingsPreferences.getInstance(requireContext()).setOriginalTrackMuteChanged(false);
        SettingsPreferences.getInstance(requireContext()).setPlayedWithHeadphones(false);
        SettingsPreferences.getInstance(requireContext()).setAudioVolumeTab(VolumePanel.PanelTab.VOLUME.toString());
    }

    /**
     * Stops playback, stops listening for device changes, saves the seekbar position while the
     * binding exists, and unbinds the high-quality service.
     */
    private void pauseAndSave() {
        mixerViewModel.setPlaying(false);
        playerControls.pause();
        unregisterAudioDeviceCallback(audioDeviceCallback);
        if (binding != null) {
            projectManager.savePosition(binding.waveformLayout.getSeekbarPosition());
        }
        playbackController.prepare();
        serviceManager.unbindHighQualityService();
    }

    private void setExportLock(boolean locked) {
        // Locking rewinds the stored position and disables undo/redo. Unlocking re-derives
        // undo/redo, but only while stopped.
        trackAdapter.setEditLocked(locked);
        if (locked) {
            mixerViewModel.setPosition(0L);
            undoButton.setEnabled(false);
            redoButton.setEnabled(false);
        } else if (!mixerViewModel.isPlaying()) {
            scheduleButtonUpdate();
        }
    }

    @SuppressLint("InflateParams")
    private void showProgressDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_export_progress, null);
        // Hosted in the activity's fragment manager, so the context must be an AppCompatActivity.
        // progressText and progressBar are taken from this view for ProgressCallback.
        progressDialog = new ViewDialog(view, R.dimen.progress_dialog_width, R.dimen.progress_dialog_height);
        progressDialog.show(((AppCompatActivity) requireContext()).getSupportFragmentManager(), ViewDialog.TAG);
        progressText = view.findViewById(R.id.progress_text);
        progressBar = view.findViewById(R.id.progress_bar);
        view.findViewById(R.id.cancel_button).setOnClickListener(this::onExportCancelClick);
    }

    @SuppressLint("InflateParams")
    private void showHidePopup() {
        View view = getLayoutInflater().inflate(R.layout.popup_hide_tracks, null);
        hidePopup = new PopupWindow();
        hidePopup.setOutsideTouchable(false);
        hidePopup.setContentView(view);
        hidePopup.setWidth(AppUtils.getWindowWidth());
        int height = getResources().getDimensionPixelSize(R.dimen.hide_popup_height);
        hidePopup.setHeight(height);
        hidePopup.setBackgroundDrawable(new ColorDrawable(ColorPalette.getColor(requireContext(), R.color.popup_background)));
        // Spans the window width and sits at the bottom: with no gravity the y offset is window
        // height minus popup height, so 2000 − 300 places it at 1700.
        hidePopup.showAtLocation(binding.bodyLayout, 0, 0, AppUtils.getWindowHeight() - height);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void enterHideMode() {
        hideEditMenu();
        ExportViewModel viewModel = binding.getTrackViewModel();
        if (viewModel != null) {
            viewModel.setHideTrackMode(true);
        }
        binding.modeTitleText.setText(getString(R.string.hide_tracks_mode_title));
        binding.confirmButton.setEnabled(true);
        binding.confirmButton.setOnClickListener(this::onHideDoneClick);
        trackAdapter.setMixEnabled(true);
        binding.hideCancelButton.setOnClickListener(this::onHideCancelClick);
        trackAdapter.setChangeListener(this::updateHiddenCountText);
        // Each track's check starts as visible; on confirmation applyHiddenTracks hides every
        // unchecked track.
        for (Project track : trackList) {
            track.setLocked(!track.isHidden());
        }
        trackAdapter.notifyDataSetChanged();
        showHidePopup();
    }

    private void onUndoClick(View view) {
        // A true result from canPerform ends the click without undoing. An undo of a high-quality
        // change is refused with a toast, and undo is disabled.
        if (CommandManager.canPerform(CommandManager.UndoRedoType.COMMAND_UNDO, trackList.size())) {
            return;
        }
        if (CommandManager.isHighQualityUndo()) {
            ViewUtil.showShortToastRes(MusicProApp.getAppContext(), R.string.undo_unavailable);
            undoButton.setEnabled(false);
            return;
        }
        // The undo runs asynchronously, and the button refresh is posted behind it.
        CommandManager.undoAsync();
        scheduleButtonUpdate();
        ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount("audio_undo_redo_click_count");
    }

    @SuppressLint("NotifyDataSetChanged")
    private void enterExportMode() {
        // Walks trackList through LibraryUtils.allFilesExist, stopping at the first track whose
        // files are not all present.
        checkTracksReady();
        hideEditMenu();
        ExportViewModel viewModel = binding.getTrackViewModel();
        if (viewModel != null) {
            viewModel.setExportMode(true);
        }
        playbackController.setHasOffset(true);
        binding.waveformLayout.setVolumeEnable(false);
        binding.modeTitleText.setText(getString(R.string.export_mode_title));
        ExportSettingView settingView = binding.exportSettingView;
        trackAdapter.setExportSettingView(settingView);
        playerControls.setVocalParams(settingView.getExportParameter());
        trackAdapter.setExportMode(true);
        setExportLock(true);
        int visibleCount = countVisibleTracks();
        // The visible count is captured once, on entry, and later selection changes compare
        // against it.
        trackAdapter.setChangeListener(() -> updateTakeCount(visibleCount));
        binding.checkBox.setOnClickListener(this::onSelectAllClick);
        binding.saveButton.setOnClickListener(v -> onExportStartClick(settingView, v));
        binding.cancelButton.setOnClickListener(this::onExportCancelButtonClick);
        if (!mixerViewModel.isPlaying()) {
            binding.waveformLayout.setSeekbarPosition(0);
            trackAdapter.scrollAllTo(0, 0);
        }
        // The waveform shrinks by the export settings' height; exitExportMode restores the full
        // height.
        ViewUtil.setViewHeight(binding.waveformLayout, playbackController.getWaveformHeight()
                - getResources().getDimensionPixelSize(R.dimen.export_setting_height));
        // Tracks with tempo off start checked for export; the others start unchecked.
        for (Project track : trackList) {
            track.setLocked(!track.isTempoOn());
        }
        WaveformTrackAdapter adapter = trackAdapter;
        // trackList is passed as the payload, so rows rebind with the new check state.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), trackList);
        exportStartTime = System.currentTimeMillis();
        AnalyticsEvents.logScreenChanged("audio_edit_page", "audio_edit_export",
                System.currentTimeMillis() - resumeTime);
    }

    private void onRedoClick(View view) {
        if (CommandManager.canPerform(CommandManager.UndoRedoType.COMMAND_REDO, trackList.size())) {
            return;
        }
        CommandManager.redoAsync();
        scheduleButtonUpdate();
        ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount("audio_undo_redo_click_count");
    }

    /**
     * Requires the activity to allow playing. When the seekbar sits at or past the end, the click
     * only rewinds: with a 60000 duration and the seekbar at 60000, the first click resets to 0
     * and the next one plays. The position > 0 test keeps a zero-length project from rewinding on
     * every click.
     */
    private void onPlayClick(View view) {
        if (activityRef.canPlay()) {
            int seekbarPosition = binding.waveformLayout.getSeekbarPosition();
            if (seekbarPosition >= activityRef.getDuration() && seekbarPosition > 0) {
                binding.waveformLayout.updatePlayPosition(0);
                trackAdapter.scrollAllTo(0, 0);
                mixerViewModel.setPosition(0L);
                return;
            }
            binding.waveformLayout.seekTo(seekbarPosition, false);
            playerControls.prepare();
            playerControls.seekTo(seekbarPosition);
            playerControls.play();
        }
    }

    // Hides the unchecked tracks, moves newly hidden ones to the end and re-sorts the list
    private void applyHiddenTracks() {
        List<Project> tracks = trackList;
        // Needs a non-empty list. New orders continue after the last track's order: with the last
        // order at 5 and two tracks changing, they get 6 and 7. Every changed track, hidden or
        // shown again, is muted, saved and synced to CommandManager.
        int order = tracks.get(tracks.size() - 1).getOrder();
        for (Project track : trackList) {
            track.setLoop(false);
            boolean hidden = !track.isLocked();
            if (hidden != track.isHidden()) {
                track.setHidden(hidden);
                track.setMuteState(OnOffFlag.ON.getValue());
                order++;
                track.setOrder(order);
                mixerViewModel.updateTrackAsync(track);
                CommandManager.syncTrackData(track);
            }
        }
        trackList.sort((first, second) -> compareTracks(first, second));
    }

    private void onPauseClick(View view) {
        playerControls.pause();
    }

    private void onStopClick(View view) {
        // Stopping rewinds the player, seekbar, track scroll, layout scroll and stored position to
        // 0.
        playerControls.stop();
        playerControls.seekTo(0);
        binding.waveformLayout.setSeekbarPosition(0);
        trackAdapter.scrollAllTo(0, 0);
        playbackController.updateLayoutScroll(0, 0);
        mixerViewModel.setPosition(0L);
    }

    private void showExportTutorial() {
        if (binding != null) {
            // Gives the tutorial manager the on-screen rectangle of the control that the current
            // tutorial step points at.
            TutorialManager.getInstance().updateViewRect(binding.transButton, "TUTORIAL_EXPORT_BUTTON", null);
        }
    }

    private void showHighQualityTutorial() {
        if (binding != null) {
            TutorialManager.getInstance().updateViewRect(binding.highQualityButton, "TUTORIAL_HIGHQUALITY_BUTTON", null);
        }
    }

    private void showVolumeTutorial() {
        if (binding != null) {
            TutorialManager.getInstance().updateViewRect(binding.waveformLayout.getVolumeButton(),
                    "TUTORIAL_VOLUME_BUTTON", null);
        }
    }

    private void onNotificationAllowed() {
        // Runs once notification permission is granted: channels are created before the
        // high-quality page starts.
        NotificationHelper.createAllChannels(getActivity());
        showHighQualityPage();
    }

    private void scheduleButtonUpdate() {
        // Posting lets the undo/redo state be read after the current main-thread work, such as a
        // command just queued, has been handled.
        MainHandler.getInstance().post(this::updateButtonStates);
    }

    private void onHighQualityClick(View view) {
        // Tutorial steps before 15 ignore the click, and step 15 shows a message.
        if (TutorialHelper.isCurrentTutorialAvailable()) {
            int currentStep = TutorialDialogFragment.currentStep;
            if (currentStep < 15) {
                return;
            }
            if (currentStep == 15) {
                DialogNormal.showMessage(R.string.MSPR_GEN_02_078);
                return;
            }
        }
        // Every track's files must exist, or the click does nothing.
        if (!areTracksReady(trackAdapter.getTracks())) {
            return;
        }
        // On API 33 and later, notifications need the runtime POST_NOTIFICATIONS permission.
        // Earlier versions only check whether the app's notifications are enabled and show a
        // dialog if not.
        if (Build.VERSION.SDK_INT > 32) {
            if (activityRef.isPermissionDenied("android.permission.POST_NOTIFICATIONS")) {
                activityRef.requestPermissionsOrCallback(new String[]{"android.permission.POST_NOTIFICATIONS"},
                        this::onNotificationAllowed);
            } else {
                NotificationHelper.createAllChannels(getActivity());
                showHighQualityPage();
            }
        } else if (!AppUtils.areNotificationsEnabled()) {
            new LacksPermissionDialog(false).show(getParentFragmentManager(), LacksPermissionDialog.TAG);
        } else {
            NotificationHelper.createAllChannels(getActivity());
            showHighQualityPage();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void exitHideMode() {
        ExportViewModel viewModel = binding.getTrackViewModel();
        if (viewModel != null) {
            viewModel.setHideTrackMode(false);
        }
        // Rows leave check mode and are re-enabled, and the high-quality button is re-checked,
        // since hiding may have changed the first track.
        trackAdapter.setMixEnabled(false);
        trackAdapter.notifyDataSetChanged();
        trackAdapter.onSetEnabled(true);
        updateConfirmButton();
        PopupWindow window = hidePopup;
        if (window != null) {
            window.dismiss();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void exitExportMode() {
        // Safe to call during teardown: the controls, adapter and progress dialog are
        // null-checked. Vocal parameters are cleared so playback no longer follows the export
        // settings.
        ExportViewModel viewModel = binding.getTrackViewModel();
        if (viewModel != null) {
            viewModel.setExportMode(false);
        }
        playbackController.setHasOffset(false);
        binding.waveformLayout.setVolumeEnable(true);
        DialogFragment dialog = progressDialog;
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        WaveformTrackAdapter adapter = trackAdapter;
        if (adapter != null) {
            adapter.setExportMode(false);
        }
        setExportLock(false);
        PlaybackControls.PlayerControls controls = playerControls;
        if (controls != null) {
            controls.setVocalParams(null);
        }
        ViewUtil.setViewHeight(binding.waveformLayout, playbackController.getWaveformHeight());
        WaveformTrackAdapter rangeAdapter = trackAdapter;
        if (rangeAdapter != null) {
            rangeAdapter.notifyItemRangeChanged(0, rangeAdapter.getItemCount(), trackList);
        }
        // While stopped, re-seeking to the current seekbar position refreshes the waveform at the
        // restored height.
        if (!mixerViewModel.isPlaying()) {
            binding.waveformLayout.seekTo(binding.waveformLayout.getSeekbarPosition(), true);
        }
        AnalyticsEvents.logScreenChanged("audio_edit_export", "audio_edit_page",
                System.currentTimeMillis() - exportStartTime);
        // Starts a new screen-time measurement for the edit page.
        resetResumeTime();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshTracks() {
        RecyclerView.Adapter adapter = trackAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateConfirmButton();
        PopupWindow window = hidePopup;
        if (window != null) {
            window.dismiss();
        }
    }

    public void setSnapEnabled(boolean enabled) {
        binding.waveformLayout.setCursorEnabled(enabled);
    }

    public boolean closeVolumePanel() {
        // Tests the adapter's expanded state, not the panel's visibility; returns true when the
        // panel was toggled.
        if (trackAdapter.isExpanded()) {
            volumePanel.togglePanel();
            return true;
        }
        return false;
    }

    public void dismissTrackNameDialog() {
        DialogFragment dialog = trackNameDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean handleTouchEvent(MotionEvent event) {
        // Returning true consumes the event. During a region or take drag every event is consumed.
        RegionTakeMenu menu = regionTakeMenu;
        if (menu != null && menu.isDragging()) {
            return true;
        }
        // On ACTION_DOWN the touch point is recorded. While the region/take menu is open, a press
        // inside its bounds (left, top, right, bottom) and right of the track headers passes
        // through; any other press dismisses the menu and is consumed.
        if (event.getAction() == 0) {
            float x = event.getX();
            float y = event.getY();
            ViewUtil.setLastTouchPoint(x, y);
            if (RegionTakeMenu.getInstance().getMenuState() != WaveformEditorBase.MenuState.NONE) {
                int[] bounds = RegionTakeMenu.getInstance().getMenuBounds();
                if (x > AppUtils.getDimensionSizeRes(R.dimen.track_header_width) && x >= bounds[0] && x <= bounds[2]
                        && y >= bounds[1] && y <= bounds[3]) {
                    return false;
                }
                RegionTakeMenu.getInstance().dismiss();
                return true;
            }
        }
        // With two or more pointers, the leftmost one decides: if it lies right of the headers and
        // the volume panel is closed, the gesture goes to the playback controller.
        // ACTION_POINTER_DOWN is consumed, ACTION_POINTER_UP passes through, and other multi-touch
        // events are consumed.
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0);
            for (int i = 1; i < event.getPointerCount(); i++) {
                if (event.getX(i) < x) {
                    x = event.getX(i);
                }
            }
            if (x >= AppUtils.getDimensionSizeRes(R.dimen.track_header_width) && !volumePanel.isVisible()) {
                playbackController.onTouchEvent(event);
            }
            if (event.getActionMasked() == 5) {
                return true;
            }
            return event.getActionMasked() != 6;
        }
        return false;
    }

    public void onTrackUpdated(Project track, Take take) {
        if (track != null) {
            List<Project> tracks = trackList;
            if (tracks != null && tracks.size() != 0) {
                Project target = LibraryUtils.findProjectById(trackList, track.getId());
                int index;
                // A track not found by id falls back to its order minus one, clamped to the list:
                // order 0 gives index 0, and order 9 with 4 tracks gives 3.
                if (target == null) {
                    index = track.getOrder() - 1;
                    if (index >= trackList.size()) {
                        index = trackList.size() - 1;
                    }
                    if (index < 0) {
                        index = 0;
                    }
                    target = trackList.get(index);
                } else {
                    index = trackList.indexOf(target);
                }
                binding.waveformLayout.scrollTrackToPosition(index);
                // For a looping track with takes, the list scrolls further by one row per take up
                // to this one: a take at index 2 scrolls 3 row heights.
                if (take != null && target.isLoop() && target.getTakes() != null && target.getTakes().size() > 0) {
                    int rowHeight = getResources().getDimensionPixelSize(R.dimen.take_row_height);
                    int offset = (LibraryUtils.indexOfTake(track, take.getId()) + 1) * rowHeight;
                    binding.waveformLayout.getTrackList().smoothScrollBy(0, offset);
                }
            }
        }
    }

    public int getProjectIdAsInt() {
        // The long id is truncated to int by the cast.
        return (int) projectId;
    }

    public void loadProjectInfo() {
        projectManager = ProjectManager.getInstance();
        projectId = projectManager.getProjectId();
        projectName = projectManager.getProjectName();
        binding.nameText.setText(projectName);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setupVolumePanel() {
        binding.waveformLayout.bindVolumeButton(this::isVolumeButtonEnabled);
        binding.waveformLayout.setVolumeClickListener(this::onVolumeClick);
        // The panel is built once; the volume button's test and click listener are reattached on
        // every call.
        if (volumePanel == null) {
            VolumePanel panel = volumePanel = new VolumePanel((ConstraintLayout) binding.getRoot(),
                    new VolumePanel.VolumePanelListener() {
                @Override
                public void onPanelHidden() {
                    // When the panel hides, the rows' volume display and enabled state follow its
                    // visibility, dependent buttons are re-checked, and service settings are
                    // restored.
                    trackAdapter.setAllVolumesVisible(volumePanel.isVisible());
                    trackAdapter.refreshAllVolumes();
                    trackAdapter.onSetEnabled(!volumePanel.isVisible());
                    refreshButtons();
                    binding.waveformLayout.setVolumeChecked(volumePanel.isVisible());
                    serviceManager.restoreSettings();
                }

                @Override
                public void onTabChanged(VolumePanel.PanelTab mode) {
                    trackAdapter.setVolumeType(mode);
                }

                @Override
                public void onOptionChanged(int id, boolean expanded) {
                    trackAdapter.setTakeSelected(id, expanded);
                }

                @Override
                public void onEnabledChanged(boolean enabled) {
                    trackAdapter.refreshAllVolumes();
                }

                public void refreshButtons() {
                    updateConfirmButton();
                    scheduleButtonUpdate();
                    updateTransButton();
                }
            }, binding.pitchLoadingView);
            trackAdapter.setVolumeViewMode(panel);
        }
    }

    /**
     * Called before another page starts its own purchase flow: the high-quality popup, which
     * holds this screen's payment state, is dismissed with the sub page.
     */
    public void releasePaymentUi() {
        if (highQualityController != null) {
            highQualityController.dismissQualityView();
        }
        releaseSubPage();
    }

    public void releaseSubPage() {
        DialogFragment controller = subPageController;
        // Dismisses the sub page if one is open and always clears the reference.
        if (controller != null) {
            controller.dismiss();
        }
        subPageController = null;
    }

    public void initData() {
        // Runs first in setupViews: later steps need projectManager and the activity's track list.
        projectManager = ProjectManager.getInstanceForContext(requireContext());
        projectId = projectManager.getProjectId();
        projectName = projectManager.getProjectName();
        trackList = activityRef.getTrackList();
    }

    public boolean areAllTracksVisible() {
        // Any exception, such as a null track list, is logged and reported as not all visible.
        try {
            List<Project> tracks = trackAdapter.getTracks();
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).isHidden()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LogUtils.error("Tutorial areAllTracksVisible " + e.toString());
            return false;
        }
    }

    public void setPlayerControls(PlaybackControls.PlayerControls controls) {
        playerControls = controls;
    }

    public boolean isTrackNameDialogShowing() {
        Fragment fragment = trackNameDialog;
        if (fragment != null) {
            return fragment.isAdded();
        }
        return false;
    }

    public void showTutorialTracks() {
        if (ProjectManager.getInstance().isTutorialProject(projectId)) {
            HeaderWaveformAdapter adapter = trackAdapter;
            // Needs more than two rows. The adapter's list is reversed in place and then its first
            // two entries are swapped: [A, B, C] becomes [C, B, A] and then [B, C, A]. The first
            // two are unhidden, the third is muted, and orders 1 to 3 are saved through the
            // activity.
            if (adapter != null && adapter.getItemCount() > 2) {
                List<Project> tracks = trackAdapter.getTracks();
                Collections.reverse(tracks);
                Collections.swap(tracks, 0, 1);
                trackAdapter.getTracks().get(0).setHidden(false);
                trackAdapter.getTracks().get(1).setHidden(false);
                trackAdapter.getTracks().get(2).setMuteState(OnOffFlag.ON.getValue());
                trackAdapter.getTracks().get(0).setOrder(1);
                trackAdapter.getTracks().get(1).setOrder(2);
                trackAdapter.getTracks().get(2).setOrder(3);
                activityRef.updateTrack(trackAdapter.getTracks().get(0));
                activityRef.updateTrack(trackAdapter.getTracks().get(1));
                activityRef.updateTrack(trackAdapter.getTracks().get(2));
                trackAdapter.notifyItemChanged(0);
                trackAdapter.notifyItemChanged(1);
                trackAdapter.notifyItemChanged(2);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppActivityManager.getInstance().removeActivity(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Teardown order matters: the export is cancelled and export mode left while the binding
        // still exists. Then the quality view, hide mode and popups are closed, and only then is
        // the binding cleared. Errors during export cleanup are logged so the rest still runs.
        super.onDestroyView();
        sessionViewModel.sessionResult.removeObservers(getViewLifecycleOwner());
        try {
            AudioExporter exporter = audioExporter;
            if (exporter != null) {
                exporter.cancelExport();
            }
            if (isExportMode()) {
                exitExportMode();
            }
            Fragment fragment = progressDialog;
            if (fragment != null && fragment.isAdded() && progressDialog.getParentFragmentManager() != null) {
                progressDialog.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
        dismissQualityView();
        exitHideMode();
        refreshTracks();
        // Clears the global StateTracker listener only while it still points at this fragment.
        if (StateTracker.getListener() == this) {
            StateTracker.clearListener();
        }
        ExportViewModel viewModel = binding.getTrackViewModel();
        if (viewModel != null && isExportMode()) {
            viewModel.setExportMode(false);
        }
        // The binding is cleared after its last use in this method. isExportMode and the update
        // methods return false or skip when binding is null.
        binding = null;
        // The command callback is cleared only if it is still this fragment's listener, not one
        // installed later.
        if (commandListener == CommandManager.getCallback()) {
            CommandManager.clearCallback();
        }
        regionTakeMenu.release();
        releaseSubPage();
        // Pairs with the registration in onCreateView.
        unregisterMediaEjectReceiver();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show transactions do not trigger onPause or onResume. Hiding saves and pauses
        // and clears every loop flag; showing runs onResume directly, then reloads the activity's
        // tracks and refreshes the controller.
        if (hidden) {
            pauseAndSave();
            for (Project track : trackList) {
                track.setLoop(false);
            }
        } else {
            onResume();
            setTrackData(activityRef.getTrackList());
            playbackController.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A hidden fragment already saved and paused in onHiddenChanged, so pausing here would
        // repeat that work.
        if (isHidden()) {
            return;
        }
        pauseAndSave();
        DialogFragment dialog = tutorialDialog;
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        DialogFragment nameDialog = trackNameDialog;
        if (nameDialog != null) {
            nameDialog.dismissAllowingStateLoss();
        }
        // Pairs with addListener in onResume.
        serviceManager.removeListener(serviceTaskListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeTime is reset even while hidden; the rest of resuming is skipped for a hidden
        // fragment.
        long now = resumeTime = System.currentTimeMillis();
        binding.pitchLoadingView.setStartTime(now);
        if (isHidden()) {
            return;
        }
        Scene scene = ProjectManager.getInstance().getCurrentProject();
        // Reverb player parameters are refreshed only when the scene has reverb enabled.
        if (scene != null && scene.getReverbEnabled() == 1) {
            ReverbManager.getInstance().updatePlayerParams(scene.getReverbType());
        }
        activityRef.setPositionListener(playbackController.getPositionListener());
        registerAudioDeviceCallback(audioDeviceCallback);
        restorePlaybackPosition();
        // Notification channels are created unless the account page is showing.
        if (!AccountInfoFragment.isAccountPageShown(((AppCompatActivity) requireContext()).getSupportFragmentManager())) {
            NotificationHelper.createAllChannels(requireContext());
        }
        serviceManager.reconnectService();
        PlaybackWaveformController controller = playbackController;
        if (controller != null) {
            controller.checkAvailableWidth();
        }
        serviceManager.addListener(serviceTaskListener);
        // Tutorial handling also requires that the project this fragment loaded is still
        // ProjectManager's current one.
        boolean isTutorial = ProjectManager.getInstance().isTutorialProject(projectId)
                && projectId == projectManager.getProjectId();
        TutorialDialogFragment.currentStep = TutorialHelper.getCurrentStep();
        if (isTutorial && !TutorialHelper.isTutorialComplete()) {
            int step = TutorialDialogFragment.currentStep;
            // Steps 6 to 14 are replayed on resume: accessibility is saved and hidden, menus
            // close, stale dialogs are dismissed and the step is shown again with fresh listeners.
            if (step >= 6 && step < 15) {
                TutorialHelper.saveAccessibility(binding.alignLayout);
                TutorialHelper.hideFromAccessibility(binding.alignLayout);
                prepareTutorial();
                ensureTutorialDialog();
                Fragment dialog = tutorialDialog;
                if (dialog != null && dialog.isAdded()) {
                    tutorialDialog.dismissAllowingStateLoss();
                }
                Fragment nameDialog = trackNameDialog;
                if (nameDialog != null && nameDialog.isAdded()) {
                    trackNameDialog.dismissAllowingStateLoss();
                }
                tutorialDialog.showStep(getParentFragmentManager(), TutorialDialogFragment.AUDIO_EDITOR_PAGE,
                        TutorialDialogFragment.currentStep);
                tutorialDialog.setArrowListener(new TutorialActionListener());
                tutorialDialog.setStepCompleteListener(new TutorialStepListener(this));
                TutorialManager.getInstance().setDialog(tutorialDialog);
                // Step-specific setup runs 500 ms later and mirrors TutorialStepListener. Undo and
                // redo are disabled for every step.
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        undoButton.setEnabled(false);
                        redoButton.setEnabled(false);
                        switch (TutorialDialogFragment.currentStep) {
                            case 7:
                                {
                                    if (trackList != null && trackList.size() < 2) {
                                        LogUtils.info("add TUNED_TRACK_1");
                                        activityRef.addTutorialTrack(2);
                                    }
                                    MainHandler.getInstance().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showHighQualityTutorial();
                                        }
                                    }, 50L);
                                    break;
                                }
                            case 8:
                                {
                                    dismissTrackNameDialog();
                                    trackNameDialog = new TrackNameDialog(trackList.get(0).getName());
                                    getParentFragmentManager().beginTransaction()
                                            .add(trackNameDialog, trackNameDialog.getClass().getSimpleName()).commit();
                                    tutorialDialog.show(getParentFragmentManager());
                                    if (trackList != null && trackList.size() < 3) {
                                        activityRef.addTutorialTrack(3);
                                        LogUtils.info("add TUNED_TRACK_2");
                                        return;
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    dismissTrackNameDialog();
                                    trackNameDialog = new TrackNameDialog(trackList.get(0).getName());
                                    getParentFragmentManager().beginTransaction()
                                            .add(trackNameDialog, trackNameDialog.getClass().getSimpleName()).commit();
                                    tutorialDialog.show(getParentFragmentManager());
                                    MainHandler.getInstance().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackNameDialog.runTutorial();
                                        }
                                    }, 50L);
                                    break;
                                }
                            case 10:
                                dismissTrackNameDialog();
                                trackAdapter.showTutorialHighQuality();
                                break;
                            case 11:
                                // showTutorialTracks reorders the list, so when all tracks are
                                // already visible the replay returns instead of reordering them
                                // again.
                                if (areAllTracksVisible()) {
                                    LogUtils.info("all tutorial tracks is visible, not need deal again");
                                    return;
                                }
                                trackAdapter.showTutorialStep();
                                showTutorialTracks();
                                break;
                            case 12:
                                dismissTrackNameDialog();
                                showVolumeTutorial();
                                break;
                            case 13:
                                {
                                    MainHandler.getInstance().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showExportTutorial();
                                        }
                                    }, 50L);
                                    break;
                                }
                            case 15:
                                CommandManager.resetForTutorial();
                                TutorialManager.getInstance().clearDialog();
                                TutorialHelper.restoreAccessibility(binding.alignLayout);
                                resetTutorialSettings();
                                break;
                            default:
                                break;
                        }
                    }
                }, 500L);
            }
        }
        if (isTutorial) {
            int step = TutorialDialogFragment.currentStep;
            // From step 11 on, the track list scrolls to its first row 500 ms after resuming; step
            // 15 also refreshes undo/redo.
            if (step >= 11) {
                if (step == 15) {
                    scheduleButtonUpdate();
                }
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (trackAdapter.getItemCount() > 0) {
                            binding.waveformLayout.scrollTrackToPosition(0);
                        }
                    }
                }, 500L);
            }
        }
        Bundle arguments = getArguments();
        // A one-shot request: the abort dialog is shown and the arguments are cleared so later
        // resumes do not show it again.
        if (arguments != null && arguments.getBoolean("has_show_abort_dialog")) {
            showAbortDialog();
            arguments.clear();
            setArguments(arguments);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putLong(KEY_PROJECT_ID, projectId);
        super.onSaveInstanceState(outState);
    }

    public void resetResumeTime() {
        long now = resumeTime = System.currentTimeMillis();
        binding.pitchLoadingView.setStartTime(now);
    }

    public void toggleTrack(Project track) {
        // The command's second argument is true for every track type except orchestra.
        boolean notOrchestra = track.getTrackType() != TrackType2.TRACK_TYPE_ORCHESTRA.getId();
        CommandManager.enqueue(new ToggleTrackCommand(track, notOrchestra));
    }

    /**
     * Only closing the tutorial arrow does anything. It records the close step, resets the
     * tutorial step to 0 in memory and in preferences, logs the exit, saves the project and
     * finishes the activity.
     */
    class TutorialActionListener implements TutorialListener.ArrowStepCallback {
        @Override
        public void onShown() {
        }

        @Override
        public void onBack() {
        }

        @Override
        public void onHidden() {
            SettingsPreferences.getInstance(requireContext()).setTutorialCloseStep(TutorialHelper.getCurrentStep());
            TutorialDialogFragment.currentStep = 0;
            PreferenceStore.putString("TutorialCurrentStep", String.valueOf(0));
            AnalyticsEvents.logScreenChanged("audio_edit_page", "audio_list_page",
                    System.currentTimeMillis() - resumeTime);
            activityRef.saveProject();
            activityRef.finish();
        }

        @Override
        public void onNext() {
        }
    }

    /**
     * Runs the work for each step as the tutorial advances. Only step 7's delayed action goes
     * through fragmentRef; as an inner class, the other cases reach the fragment's fields
     * directly.
     */
    class TutorialStepListener implements TutorialListener.ProgressListener {
        WeakReference<AudioEditFragment> fragmentRef;

        public TutorialStepListener(AudioEditFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onProgress(int step) {
            undoButton.setEnabled(false);
            redoButton.setEnabled(false);
            switch (step) {
                case 7:
                    {
                        LogUtils.info("prepare hidden tuned1 track and take, show it at step 11 ");
                        if (trackList != null && trackList.size() < 2) {
                            LogUtils.info("add TUNED_TRACK_1");
                            activityRef.addTutorialTrack(2);
                        }
                        MainHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragmentRef.get().showHighQualityTutorial();
                            }
                        }, 50L);
                        break;
                    }
                case 8:
                    {
                        // Step 8 opens the track name dialog, re-shows the tutorial over it, and
                        // adds the second tuned track when fewer than three tracks exist.
                        trackNameDialog = new TrackNameDialog(trackList.get(0).getName());
                        getParentFragmentManager().beginTransaction()
                                .add(trackNameDialog, trackNameDialog.getClass().getSimpleName()).commit();
                        tutorialDialog.show(getParentFragmentManager());
                        LogUtils.info("prepare hidden tuned2 track and take, show it at step 11 ");
                        if (trackList != null && trackList.size() < 3) {
                            activityRef.addTutorialTrack(3);
                            LogUtils.info("add TUNED_TRACK_2");
                            return;
                        }
                        break;
                    }
                case 9:
                    {
                        MainHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trackNameDialog.runTutorial();
                            }
                        }, 50L);
                        break;
                    }
                case 10:
                    dismissTrackNameDialog();
                    trackAdapter.showTutorialHighQuality();
                    break;
                case 11:
                    trackAdapter.showTutorialStep();
                    showTutorialTracks();
                    break;
                case 12:
                    dismissTrackNameDialog();
                    showVolumeTutorial();
                    break;
                case 13:
                    {
                        MainHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showExportTutorial();
                            }
                        }, 50L);
                        break;
                    }
                case 15:
                    // The final step resets command history for the tutorial, clears the dialog,
                    // restores accessibility and stores the tutorial track ids.
                    CommandManager.resetForTutorial();
                    TutorialManager.getInstance().clearDialog();
                    TutorialHelper.restoreAccessibility(binding.alignLayout);
                    resetTutorialSettings();
                    break;
                default:
                    break;
            }
        }
    }


    // Export progress, for ProgressCallback.
    static TextView getProgressText(AudioEditFragment fragment) {
        // The static accessors let ProgressCallback read and update this fragment's export state
        // without the fields being public.
        return fragment.progressText;
    }

    static ProgressBar getProgressBar(AudioEditFragment fragment) {
        return fragment.progressBar;
    }

    /**
     * Updates both the volatile flag and the view model, so the buttons observing export state
     * update too.
     */
    static void setExporting(AudioEditFragment fragment, boolean exporting) {
        fragment.exporting = exporting;
        fragment.viewModel.setExportRunning(exporting);
    }

    static ViewDialog getProgressDialog(AudioEditFragment fragment) {
        return fragment.progressDialog;
    }

    static AudioExporter getExporter(AudioEditFragment fragment) {
        return fragment.audioExporter;
    }

    /**
     * The export is done: the screen leaves export mode and offers to open the output's folder.
     */
    static void onExportFinished(AudioEditFragment fragment, File outputFile) {
        fragment.exitExportMode();
        // A null output file leaves export mode without offering the folder dialog.
        if (outputFile != null) {
            fragment.showOpenFolderDialog(outputFile.getParent());
        }
    }

    private void registerAudioDeviceCallback(AudioDeviceCallback callback) {
        // With a null handler, device callbacks run on the main looper.
        requireContext().getSystemService(AudioManager.class).registerAudioDeviceCallback(callback, null);
    }

    private void unregisterAudioDeviceCallback(AudioDeviceCallback callback) {
        requireContext().getSystemService(AudioManager.class).unregisterAudioDeviceCallback(callback);
    }

    // Back-key steps of AudioActivity.
    /** Back closes an open sub page first. */
    public boolean handleBackPressed() {
        if (subPageController == null) {
            return false;
        }
        releaseSubPage();
        return true;
    }

    /** Selecting the tracks to export. */
    public boolean isSelectionMode() {
        return isExportMode();
    }

    public void clearSelection() {
        // Unchecks every track; the export count then updates through the adapter's change
        // listener.
        trackAdapter.setAllChecked(false);
    }

    public void exitSelectionMode() {
        exitExportMode();
    }

    /** Choosing the tracks to hide. */
    public boolean isMoveMode() {
        // Null-safe, so the activity's back handling can call it after the view is gone.
        ExportViewModel viewModel = binding == null ? null : binding.getTrackViewModel();
        return viewModel != null && viewModel.isHideTrackMode();
    }

    public void exitMoveMode() {
        exitHideMode();
    }

    public boolean isDragging() {
        return regionTakeMenu != null && regionTakeMenu.isDragging();
    }

    public boolean isPanelOpen() {
        return volumePanel != null && volumePanel.isVisible();
    }

    public void closePanel() {
        // Toggles rather than closes, so callers should check isPanelOpen first.
        volumePanel.togglePanel();
    }

    public void onMenuClosed() {
        // Closing the menu starts a new screen-time measurement.
        resetResumeTime();
    }

    public void setAudioSwitchOn(boolean on) {
        setSnapEnabled(on);
    }
}
