/*
 * Holds typed references to the views of the recording_controls layout, plus four bindable
 * view-model slots that drive them. A subclass passes most views into the constructor. The
 * constructor also resolves further views by id from the root and points two fields at views that
 * were already passed in. The static inflate and bind methods hand the layout id to
 * ViewDataBinding, which builds the concrete subclass, so callers never construct this type
 * directly. Setters are abstract, leaving to the subclass how a new view model schedules a rebind,
 * while the getters only return the protected fields.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.ui.monitor.MonitorViewModel;
import jp.co.draratro.mc.musicpro.ui.view.MarkView;
import jp.co.draratro.mc.musicpro.ui.view.PeakBarView;
import jp.co.draratro.mc.musicpro.ui.view.RecordingTimeLineSurfaceView;
import jp.co.draratro.mc.musicpro.ui.view.RecordingWaveSurfaceView;
import jp.co.draratro.mc.musicpro.ui.view.TransButton;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.PreferenceViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.RecordViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;

/**
 * Every view field is final and assigned once in the constructor, so a binding instance stays tied
 * to one inflated view tree for its whole life.
 */
public abstract class RecordingControlsBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final TransButton transportButton;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final ConstraintLayout meterLayout;

  @NonNull
  public final PeakBarView peakBar;

  @NonNull
  public final MarkView markView;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final Button trackNameButton;

  @NonNull
  public final CheckBox armCheckBox;

  @NonNull
  public final ImageButton recordButton;

  @NonNull
  public final ImageButton pauseButton;

  @NonNull
  public final ImageButton stopButton;

  @NonNull
  public final ImageButton rewindButton;

  @NonNull
  public final TextView elapsedTimeText;

  @NonNull
  public final SeekBar volumeSeekBar;

  @NonNull
  public final ConstraintLayout footerLayout;

  @NonNull
  public final ImageButton monitorButton;

  @NonNull
  public final ImageButton markerButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final BaseAlignConstraintLayout alignLayout;

  @NonNull
  public final RecordingTimeLineSurfaceView timeLineView;

  @NonNull
  public final RecordingWaveSurfaceView waveSurfaceView;

  @NonNull
  public final ImageButton leftButton;

  @NonNull
  public final ImageButton sideButton;

  @NonNull
  public final WaveformLayout waveformLayout;

  /**
   * The four view-model slots start null and change only through the subclass setters; each getter
   * below returns null until the matching setter has run.
   */
  @Bindable
  protected PreferenceViewModel meterViewModel;

  @Bindable
  protected MixerViewModel recordingViewModel;

  @Bindable
  protected MonitorViewModel monitorViewModel;

  @Bindable
  protected RecordViewModel mainViewModel;

  // Views the recording screen looks up by id besides the ones passed in; the metronome's
  // tempo checkbox (on) and button (off) are the bound armCheckBox and trackNameButton.
  @NonNull
  public final CheckBox recordModeButton;
  @NonNull
  public final Button recordModeButtonAlt;
  @NonNull
  public final ImageButton deleteTakeButton;
  @NonNull
  public final SeekBar recordingProgress;
  @NonNull
  public final ImageButton punchOutButton;
  @NonNull
  public final ImageButton menuButton;
  @NonNull
  public final ImageButton audioEditorButton;
  @NonNull
  public final ImageButton recordStopButton;
  @NonNull
  public final ImageButton backButton;
  @NonNull
  public final TextView projectNameText;
  @NonNull
  public final ImageButton monitorButtonActive;

  /**
   * The view arguments are positional: a subclass must pass them in exactly this order, and
   * _localFieldCount tells the base class how many observable slots to track for this binding.
   */
  protected RecordingControlsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton closeButton, ConstraintLayout headerLayout, TransButton transportButton,
      Button saveButton, ConstraintLayout meterLayout, PeakBarView peakBar, MarkView markView,
      ImageButton playButton, Button trackNameButton, CheckBox armCheckBox, ImageButton recordButton,
      ImageButton pauseButton, ImageButton stopButton, ImageButton rewindButton,
      TextView elapsedTimeText, SeekBar volumeSeekBar, ConstraintLayout footerLayout,
      ImageButton monitorButton, ImageButton markerButton, TextView statusText,
      BaseAlignConstraintLayout alignLayout, RecordingTimeLineSurfaceView timeLineView,
      RecordingWaveSurfaceView waveSurfaceView, ImageButton leftButton, ImageButton sideButton,
      WaveformLayout waveformLayout) {
    // The base constructor must run first; the lookups further down search _root, so it must
    // already hold the fully inflated tree when this is called.
    super(_bindingComponent, _root, _localFieldCount);
    this.closeButton = closeButton;
    this.headerLayout = headerLayout;
    this.transportButton = transportButton;
    this.saveButton = saveButton;
    this.meterLayout = meterLayout;
    this.peakBar = peakBar;
    this.markView = markView;
    this.playButton = playButton;
    this.trackNameButton = trackNameButton;
    this.armCheckBox = armCheckBox;
    this.recordButton = recordButton;
    this.pauseButton = pauseButton;
    this.stopButton = stopButton;
    this.rewindButton = rewindButton;
    this.elapsedTimeText = elapsedTimeText;
    this.volumeSeekBar = volumeSeekBar;
    this.footerLayout = footerLayout;
    this.monitorButton = monitorButton;
    this.markerButton = markerButton;
    this.statusText = statusText;
    this.alignLayout = alignLayout;
    this.timeLineView = timeLineView;
    this.waveSurfaceView = waveSurfaceView;
    this.leftButton = leftButton;
    this.sideButton = sideButton;
    this.waveformLayout = waveformLayout;
    // These two assignments reuse objects already passed in, so recordModeButton and armCheckBox
    // are one CheckBox, and recordModeButtonAlt and trackNameButton one Button; a change made
    // through either name affects the same view.
    this.recordModeButton = armCheckBox;
    this.recordModeButtonAlt = trackNameButton;
    // findViewById searches _root and its descendants only once, here; a view added later with one
    // of these ids is not picked up, and an id absent from the tree leaves the field null.
    this.deleteTakeButton = _root.findViewById(R.id.delete_take_button);
    this.recordingProgress = _root.findViewById(R.id.recording_progress);
    this.punchOutButton = _root.findViewById(R.id.punch_out_button);
    this.menuButton = _root.findViewById(R.id.menu_button);
    this.audioEditorButton = _root.findViewById(R.id.audio_editor_button);
    this.recordStopButton = _root.findViewById(R.id.record_stop_button);
    this.backButton = _root.findViewById(R.id.back_button);
    this.projectNameText = _root.findViewById(R.id.project_name_text);
    this.monitorButtonActive = _root.findViewById(R.id.monitor_button_active);
  }

  /**
   * Each setter accepts null, which detaches that view model; how the binding then reacts is up to
   * the subclass.
   */
  public abstract void setMeterViewModel(@Nullable PreferenceViewModel meterViewModel);

  public abstract void setMonitorViewModel(@Nullable MonitorViewModel monitorViewModel);

  public abstract void setMainViewModel(@Nullable RecordViewModel mainViewModel);

  @Nullable
  public PreferenceViewModel getMeterViewModel() {
    return meterViewModel;
  }

  public abstract void setRecordingViewModel(@Nullable MixerViewModel recordingViewModel);

  @Nullable
  public MonitorViewModel getMonitorViewModel() {
    return monitorViewModel;
  }

  @Nullable
  public RecordViewModel getMainViewModel() {
    return mainViewModel;
  }

  @Nullable
  public MixerViewModel getRecordingViewModel() {
    return recordingViewModel;
  }

  /**
   * Inflates with no parent and without attaching, using the default binding component; the caller
   * adds binding.getRoot() to a container itself.
   */
  @NonNull
  public static RecordingControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * When attachToRoot is true the inflated tree is added to root; when false, root only supplies
   * layout parameters, and a null root supplies none.
   */
  @NonNull
  public static RecordingControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordingControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.recording_controls and returns the binding registered for
    // that layout; the cast holds only because that layout maps to a subclass of this type.
    return (RecordingControlsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.recording_controls, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static RecordingControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (RecordingControlsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.recording_controls, null, false, component);
  }

  /**
   * Binds a view that is already inflated instead of inflating a new one; the view must be the
   * root of a recording_controls layout.
   */
  public static RecordingControlsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecordingControlsBinding bind(@NonNull View view, @Nullable Object component) {
    return (RecordingControlsBinding) ViewDataBinding.bind(component, view, R.layout.recording_controls);
  }
}
