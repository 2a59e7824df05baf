/*
 * View holder for the video record fragment's layout, built by hand on ViewDataBinding. The
 * constructor does all the work: it casts the root and finds each child view by its id once, so
 * the fragment reads widgets from these final fields instead of searching the tree. Two view
 * models can be attached, one through setVariable and one through a plain setter, but the binding
 * only stores them. Every binding hook is empty and no field is observed, so updating a model
 * changes nothing on screen and the fragment must write to the views itself.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.shoots.GestureTextureView;
import jp.co.draratro.mc.musicpro.ui.view.MarkView;
import jp.co.draratro.mc.musicpro.ui.view.PeakBarView;
import jp.co.draratro.mc.musicpro.ui.view.RecordingTimeLineSurfaceView;
import jp.co.draratro.mc.musicpro.ui.view.RecordingWaveSurfaceView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoRecordViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;

/**
 * Binding of the video record screen (fragment_video_record): its views, the screen's view model
 * (variable 10) and the record view model (the mixer's playing and recording state). The layout has no binding expressions, so nothing is
 * written into the views.
 */
public class FragmentVideoRecordBinding extends ViewDataBinding {
    /**
     * The root view itself; the constructor's cast throws ClassCastException if the layout's root
     * is of another type.
     */
    @NonNull
    public final BaseAlignConstraintLayout rootLayout;

    @NonNull
    public final View topBar;

    @NonNull
    public final ImageButton backButton;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView projectNameText;

    @NonNull
    public final ImageButton menuButton;

    @NonNull
    public final View previewContainer;

    @NonNull
    public final View previewBackground;

    @NonNull
    public final GestureTextureView previewView;

    @NonNull
    public final ImageButton switchCameraButton;

    @NonNull
    public final View frameRateButton;

    @NonNull
    public final TextView frameRateText;

    @NonNull
    public final PeakBarView levelMeter;

    @NonNull
    public final ImageButton monitorOnButton;

    @NonNull
    public final ImageButton monitorOffButton;

    @NonNull
    public final MarkView markView;

    @NonNull
    public final RecordingTimeLineSurfaceView recordingTimeline;

    @NonNull
    public final RecordingWaveSurfaceView recordingWaveView;

    @NonNull
    public final View trackArea;

    @NonNull
    public final RecyclerView trackList;

    @NonNull
    public final WaveformLayout waveformLayout;

    @NonNull
    public final ProgressBar recordProgressBar;

    /**
     * Found under R.id.metronome_bpm_button, not a video_record id, so renaming that metronome id
     * in the layout changes which view this field gets.
     */
    @NonNull
    public final CheckBox playModeButton;

    /**
     * Likewise found under R.id.metronome_setting_button.
     */
    @NonNull
    public final Button playModeButtonCollapsed;

    @NonNull
    public final ImageButton rewindButton;

    @NonNull
    public final ImageButton playButton;

    @NonNull
    public final ImageButton pauseButton;

    @NonNull
    public final ImageButton recordButton;

    @NonNull
    public final ImageButton stopButton;

    /**
     * Stored by setVariable; no view expression reads it.
     */
    @Nullable
    private VideoRecordViewModel viewModel;
    /**
     * Holds the mixer model; it is read back through getRecordViewModel.
     */
    @Nullable
    private MixerViewModel recordViewModel;

    public FragmentVideoRecordBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 0 observed fields: nothing in the layout is tracked for changes.
        super(bindingComponent, root, 0);
        rootLayout = (BaseAlignConstraintLayout) root;
        // Each lookup runs once here, and findViewById searches the whole root, so the ids must be
        // unique in the layout for each field to get its intended view.
        topBar = root.findViewById(R.id.video_record_top_bar);
        backButton = root.findViewById(R.id.video_record_back_button);
        titleText = root.findViewById(R.id.video_record_title_text);
        projectNameText = root.findViewById(R.id.video_record_project_name_text);
        menuButton = root.findViewById(R.id.video_record_menu_button);
        previewContainer = root.findViewById(R.id.video_record_preview_container);
        previewBackground = root.findViewById(R.id.video_record_preview_background);
        previewView = root.findViewById(R.id.video_record_preview_view);
        switchCameraButton = root.findViewById(R.id.video_record_switch_camera_button);
        frameRateButton = root.findViewById(R.id.video_record_frame_rate_button);
        frameRateText = root.findViewById(R.id.video_record_frame_rate_text);
        levelMeter = root.findViewById(R.id.video_record_level_meter);
        monitorOnButton = root.findViewById(R.id.video_record_monitor_on_button);
        monitorOffButton = root.findViewById(R.id.video_record_monitor_off_button);
        markView = root.findViewById(R.id.video_record_mark_view);
        recordingTimeline = root.findViewById(R.id.video_record_recording_timeline);
        recordingWaveView = root.findViewById(R.id.video_record_recording_wave_view);
        trackArea = root.findViewById(R.id.video_record_track_area);
        trackList = root.findViewById(R.id.video_record_track_list);
        waveformLayout = root.findViewById(R.id.video_record_waveform_layout);
        recordProgressBar = root.findViewById(R.id.video_record_record_progress_bar);
        playModeButton = root.findViewById(R.id.metronome_bpm_button);
        playModeButtonCollapsed = root.findViewById(R.id.metronome_setting_button);
        rewindButton = root.findViewById(R.id.video_record_rewind_button);
        playButton = root.findViewById(R.id.video_record_play_button);
        pauseButton = root.findViewById(R.id.video_record_pause_button);
        recordButton = root.findViewById(R.id.video_record_record_button);
        stopButton = root.findViewById(R.id.video_record_stop_button);
        setRootTag(root);
    }

    /**
     * Not a binding variable: setVariable never accepts it, so this method is the only way to set
     * it.
     */
    public void setRecordViewModel(@Nullable MixerViewModel recordViewModel) {
        this.recordViewModel = recordViewModel;
    }

    @Nullable
    public MixerViewModel getRecordViewModel() {
        return recordViewModel;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only id 10 is taken, as a VideoRecordViewModel; a value of another type throws
        // ClassCastException. Any other id answers false.
        if (variableId == 10) {
            viewModel = (VideoRecordViewModel) variable;
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, since executeBindings is empty and no update can be pending.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Empty because the layout has no expressions, so executePendingBindings does nothing here.
     */
    @Override
    protected void executeBindings() {
    }
}
