/*
 * Declares the typed view holder for the recording controls layout: one final field per view, four
 * bindable view-model slots, and static inflate and bind entry points. Each entry point passes
 * ResourceIds.Mipmap.recording_controls to ViewDataBinding and casts the result to this type, so a
 * concrete subclass created by the library supplies the abstract setters and any rebind logic. A
 * caller inflates or binds once, keeps the returned object for view access, then sets view models
 * through the setters; the getters only return what was last stored.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.shoots.GestureTextureView;
import jp.co.draratro.mc.musicpro.ui.monitor.MonitorViewModel;
import jp.co.draratro.mc.musicpro.ui.view.MarkView;
import jp.co.draratro.mc.musicpro.ui.view.PeakBarView;
import jp.co.draratro.mc.musicpro.ui.view.RecordingTimeLineSurfaceView;
import jp.co.draratro.mc.musicpro.ui.view.RecordingWaveSurfaceView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.PreferenceViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.RecordingViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;

/**
 * Abstract: the four setters below have no body here, so what setting a view model does to the
 * views depends entirely on the subclass the library creates.
 */
public abstract class RecordingControlsBinding2 extends ViewDataBinding {
    /**
     * Bindable slots are nullable and stay null until the matching setter stores a value.
     */
    @Bindable
    protected RecordingViewModel recordingStateViewModel;

    @Bindable
    protected MonitorViewModel monitorViewModel;

    @Bindable
    protected PreferenceViewModel settingsViewModel;

    /**
     * Same name and type as EditControlsBinding's title slot, so one MixerViewModel instance can
     * be passed to both bindings through their setTitleViewModel methods.
     */
    @Bindable
    protected MixerViewModel titleViewModel;

    /**
     * View fields are final and assigned once in the constructor; each holds whatever view the
     * subclass passes at that parameter position, and none changes for the binding's lifetime.
     */
    @NonNull
    public final ImageButton inputButton;

    @NonNull
    public final View leftDivider;

    @NonNull
    public final View rightDivider;

    @NonNull
    public final ConstraintLayout meterPanel;

    @NonNull
    public final ConstraintLayout markPanel;

    @NonNull
    public final ConstraintLayout bottomPanel;

    @NonNull
    public final FrameLayout overlayContainer;

    @NonNull
    public final FrameLayout timelineContainer;

    @NonNull
    public final ConstraintLayout topPanel;

    @NonNull
    public final MarkView markView;

    @NonNull
    public final TextView remainingTimeText;

    @NonNull
    public final ImageButton settingsButton;

    @NonNull
    public final ImageButton monitorButton;

    @NonNull
    public final SeekBar progressSeekBar;

    @NonNull
    public final TextView elapsedTimeText;

    @NonNull
    public final RecordingTimeLineSurfaceView timelineSurfaceView;

    @NonNull
    public final RecordingWaveSurfaceView waveSurfaceView;

    @NonNull
    public final GestureTextureView gestureTextureView;

    @NonNull
    public final TextView levelText;

    @NonNull
    public final TextView peakText;

    @NonNull
    public final ImageButton playPauseButton;

    @NonNull
    public final ImageButton stopButton;

    @NonNull
    public final ImageButton undoRecordButton;

    @NonNull
    public final ImageButton redoButton;

    @NonNull
    public final Button saveButton;

    @NonNull
    public final CheckBox autoSaveCheckBox;

    @NonNull
    public final ImageButton recordButton;

    @NonNull
    public final ImageButton rewindRecordButton;

    @NonNull
    public final PeakBarView peakBarView;

    @NonNull
    public final ImageButton forwardRecordButton;

    @NonNull
    public final BaseAlignConstraintLayout alignLayout;

    @NonNull
    public final View bottomDivider;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final WaveformLayout recordWaveformLayout;

    @NonNull
    public final FrameLayout waveContainer;

    /**
     * Arguments are positional and many share a type (ImageButtons, TextViews, ConstraintLayouts,
     * FrameLayouts, plain Views), so reordering them would compile yet put views in the wrong
     * fields; this list and the subclass's call must stay in step. _localFieldCount sizes the base
     * class's table of observed fields.
     */
    protected RecordingControlsBinding2(Object _bindingComponent, View _root, int _localFieldCount,
        ImageButton inputButton, View leftDivider, View rightDivider, ConstraintLayout meterPanel,
        ConstraintLayout markPanel, ConstraintLayout bottomPanel, FrameLayout overlayContainer,
        FrameLayout timelineContainer, ConstraintLayout topPanel, MarkView markView,
        TextView remainingTimeText, ImageButton settingsButton, ImageButton monitorButton,
        SeekBar progressSeekBar, TextView elapsedTimeText, RecordingTimeLineSurfaceView timelineSurfaceView,
        RecordingWaveSurfaceView waveSurfaceView, GestureTextureView gestureTextureView, TextView levelText,
        TextView peakText, ImageButton playPauseButton, ImageButton stopButton, ImageButton undoRecordButton,
        ImageButton redoButton, Button saveButton, CheckBox autoSaveCheckBox, ImageButton recordButton,
        ImageButton rewindRecordButton, PeakBarView peakBarView, ImageButton forwardRecordButton,
        BaseAlignConstraintLayout alignLayout, View bottomDivider, TextView statusText,
        WaveformLayout recordWaveformLayout, FrameLayout waveContainer) {
        // Java requires the base constructor first; the assignments that follow only copy
        // references into the final fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.inputButton = inputButton;
        this.leftDivider = leftDivider;
        this.rightDivider = rightDivider;
        this.meterPanel = meterPanel;
        this.markPanel = markPanel;
        this.bottomPanel = bottomPanel;
        this.overlayContainer = overlayContainer;
        this.timelineContainer = timelineContainer;
        this.topPanel = topPanel;
        this.markView = markView;
        this.remainingTimeText = remainingTimeText;
        this.settingsButton = settingsButton;
        this.monitorButton = monitorButton;
        this.progressSeekBar = progressSeekBar;
        this.elapsedTimeText = elapsedTimeText;
        this.timelineSurfaceView = timelineSurfaceView;
        this.waveSurfaceView = waveSurfaceView;
        this.gestureTextureView = gestureTextureView;
        this.levelText = levelText;
        this.peakText = peakText;
        this.playPauseButton = playPauseButton;
        this.stopButton = stopButton;
        this.undoRecordButton = undoRecordButton;
        this.redoButton = redoButton;
        this.saveButton = saveButton;
        this.autoSaveCheckBox = autoSaveCheckBox;
        this.recordButton = recordButton;
        this.rewindRecordButton = rewindRecordButton;
        this.peakBarView = peakBarView;
        this.forwardRecordButton = forwardRecordButton;
        this.alignLayout = alignLayout;
        this.bottomDivider = bottomDivider;
        this.statusText = statusText;
        this.recordWaveformLayout = recordWaveformLayout;
        this.waveContainer = waveContainer;
    }

    /**
     * Abstract setters accept null to clear a slot; whether storing also marks the binding dirty
     * and requests a rebind is decided by the subclass.
     */
    public abstract void setMonitorViewModel(@Nullable MonitorViewModel monitorViewModel);

    public abstract void setSettingsViewModel(@Nullable PreferenceViewModel settingsViewModel);

    public abstract void setTitleViewModel(@Nullable MixerViewModel titleViewModel);

    public abstract void setRecordingStateViewModel(@Nullable RecordingViewModel recordingStateViewModel);

    /**
     * Getters return the protected slots directly, so they are non-null only after a subclass
     * setter has stored a value there.
     */
    @Nullable
    public MonitorViewModel getMonitorViewModel() {
        return monitorViewModel;
    }

    @Nullable
    public PreferenceViewModel getSettingsViewModel() {
        return settingsViewModel;
    }

    @Nullable
    public MixerViewModel getTitleViewModel() {
        return titleViewModel;
    }

    @Nullable
    public RecordingViewModel getRecordingStateViewModel() {
        return recordingStateViewModel;
    }

    /**
     * Default component, no parent, root left detached.
     */
    @NonNull
    public static RecordingControlsBinding2 inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * attachToParent true adds the new root to parent; false uses parent only for layout params.
     */
    @NonNull
    public static RecordingControlsBinding2 inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static RecordingControlsBinding2 inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object bindingComponent) {
        // The single inflation path: the library inflates recording_controls and returns its
        // binding, narrowed by the cast, which holds only while that layout id belongs to this
        // binding type.
        return (RecordingControlsBinding2)ViewDataBinding.inflateInternal(inflater, ResourceIds.Mipmap.recording_controls, parent, attachToParent, bindingComponent);
    }

    @Deprecated
    @NonNull
    public static RecordingControlsBinding2 inflate(@NonNull LayoutInflater inflater,
        @Nullable Object bindingComponent) {
        // Same path with parent null and attachToParent false.
        return (RecordingControlsBinding2)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, ResourceIds.Mipmap.recording_controls, null, false, bindingComponent);
    }

    /**
     * For a tree already inflated from recording_controls, using the default component.
     */
    public static RecordingControlsBinding2 bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static RecordingControlsBinding2 bind(@NonNull View view,
        @Nullable Object bindingComponent) {
        // Delegates to ViewDataBinding's static bind with the layout id, then narrows the returned
        // binding to this type.
        return (RecordingControlsBinding2)bind(bindingComponent, view, ResourceIds.Mipmap.recording_controls);
    }
}
