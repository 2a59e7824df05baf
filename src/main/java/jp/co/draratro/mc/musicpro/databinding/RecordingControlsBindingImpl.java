/*
 * Keeps the recording controls' visibility, text and colour in step with three view models.
 * Setters and LiveData change callbacks record what changed as bits in one dirtyFlags mask and
 * request a rebind. executeBindings later takes and clears that mask, reads the current LiveData
 * values, re-registers observers, derives view state and writes only the views whose bits were
 * set. dirtyFlags is the state those paths share, and each access to it is synchronized on the
 * binding. The constructor ends with invalidateAll so that the first pass writes every view.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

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

public class RecordingControlsBindingImpl extends RecordingControlsBinding {
  /**
   * No included layouts are mapped, so mapBindings handles only views found directly in this tree.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Each entry gives a view id its slot in the bindings array; these views carry ids but no
    // binding tags and take slots 14 through 25, after the fourteen tagged views in slots 0
    // through 13.
    sViewsWithIds.put(R.id.leftLayout, 14);
    sViewsWithIds.put(R.id.closeButton, 15);
    sViewsWithIds.put(R.id.meterLayout, 16);
    sViewsWithIds.put(R.id.meter_l_channel_view, 17);
    sViewsWithIds.put(R.id.track_name_btn, 18);
    sViewsWithIds.put(R.id.arm_checkbox, 19);
    sViewsWithIds.put(R.id.mute_btn, 20);
    sViewsWithIds.put(R.id.recording_separator_bar, 21);
    sViewsWithIds.put(R.id.time_text, 22);
    sViewsWithIds.put(R.id.footerLayout, 23);
    sViewsWithIds.put(R.id.volumeSeekBar, 24);
    sViewsWithIds.put(R.id.side_btn, 25);
  }

  /**
   * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x800 before
   * any pass runs.
   */
  private long dirtyFlags = -1L;

  public RecordingControlsBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // mapBindings walks the tree and fills an array of 26 views: tagged views by their tag index,
    // the others by the id table above.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 26, sIncludes, sViewsWithIds));
  }

  private RecordingControlsBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // 7 is the number of observer slots, 0 through 6, used by updateLiveDataRegistration and
    // onFieldChange; the array casts must match the layout, e.g. slot 0 is the root
    // BaseAlignConstraintLayout.
    super(bindingComponent, root, 7
        , (ImageButton) bindings[15]
        , (ConstraintLayout) bindings[20]
        , (TransButton) bindings[19]
        , (Button) bindings[17]
        , (ConstraintLayout) bindings[14]
        , (PeakBarView) bindings[22]
        , (MarkView) bindings[11]
        , (ImageButton) bindings[16]
        , (Button) bindings[8]
        , (CheckBox) bindings[7]
        , (ImageButton) bindings[10]
        , (ImageButton) bindings[9]
        , (ImageButton) bindings[5]
        , (ImageButton) bindings[4]
        , (TextView) bindings[18]
        , (SeekBar) bindings[25]
        , (ConstraintLayout) bindings[23]
        , (ImageButton) bindings[1]
        , (ImageButton) bindings[2]
        , (TextView) bindings[6]
        , (BaseAlignConstraintLayout) bindings[0]
        , (RecordingTimeLineSurfaceView) bindings[13]
        , (RecordingWaveSurfaceView) bindings[12]
        , (ImageButton) bindings[21]
        , (ImageButton) bindings[3]
        , (WaveformLayout) bindings[24]
        );
    // Clears the tags that mapBindings read to place these fourteen views, once their slots have
    // been filled.
    this.markView.setTag(null);
    this.markerButton.setTag(null);
    this.monitorButton.setTag(null);
    this.pauseButton.setTag(null);
    this.recordButton.setTag(null);
    this.stopButton.setTag(null);
    this.trackNameButton.setTag(null);
    this.alignLayout.setTag(null);
    this.rewindButton.setTag(null);
    this.sideButton.setTag(null);
    this.statusText.setTag(null);
    this.timeLineView.setTag(null);
    this.waveSurfaceView.setTag(null);
    this.armCheckBox.setTag(null);
    // Marks the root with this binding so that later lookups of the binding from the root view
    // find this instance.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigns rather than ORs: 0x800 is part of every mask that guards a view write in
        // executeBindings, so the next pass recomputes and writes all views.
        dirtyFlags = 0x800L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // Reads the mask under the same lock the setters use, so a bit set on another thread just
        // before is seen; any set bit means a pass is due.
        if (dirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    if (5 == variableId) {
      setMonitorViewModel((MonitorViewModel) variable);
    }
    else if (7 == variableId) {
      setMainViewModel((RecordViewModel) variable);
    }
    else if (4 == variableId) {
      setMeterViewModel((PreferenceViewModel) variable);
    }
    else if (8 == variableId) {
      setRecordingViewModel((MixerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Bit 0x200 lies in masks 0xa11, 0xa01 and 0xa10, so a new meter model makes the next pass
   * re-read its busy and message LiveData and rewrite the track-name text and visibility.
   */
  @Override
  public void setMeterViewModel(@Nullable PreferenceViewModel MeterViewModel) {
    this.meterViewModel = MeterViewModel;
    synchronized(this) {
        dirtyFlags |= 0x200L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  /**
   * Bit 0x400 lies in 0xc6a and every recording sub-mask, so a new recording model re-reads time
   * text, mute, playing and armed state and rewrites each view they drive.
   */
  @Override
  public void setRecordingViewModel(@Nullable MixerViewModel RecordingViewModel) {
    this.recordingViewModel = RecordingViewModel;
    synchronized(this) {
        dirtyFlags |= 0x400L;
    }
    notifyPropertyChanged(8);
    super.requestRebind();
  }

  /**
   * Bit 0x80 appears only in mask 0x884, so a new monitor model recomputes just the record and
   * pause button visibility.
   */
  @Override
  public void setMonitorViewModel(@Nullable MonitorViewModel MonitorViewModel) {
    this.monitorViewModel = MonitorViewModel;
    synchronized(this) {
        dirtyFlags |= 0x80L;
    }
    notifyPropertyChanged(5);
    super.requestRebind();
  }

  /**
   * Only stores the reference: no dirty bit, property notification or rebind follows, and
   * executeBindings does not read mainViewModel.
   */
  @Override
  public void setMainViewModel(@Nullable RecordViewModel MainViewModel) {
    this.mainViewModel = MainViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeRecordingViewModelIsRecording((LiveData<Boolean>) object, fieldId);
      case 1 :
        return onChangeRecordingViewModelStatusText((LiveData<String>) object, fieldId);
      case 2 :
        return onChangeRecordingViewModelIsArmed((LiveData<Boolean>) object, fieldId);
      case 3 :
        return onChangeRecordingViewModelIsMuted((LiveData<Boolean>) object, fieldId);
      case 4 :
        return onChangeMeterViewModelTrackName((LiveData<String>) object, fieldId);
      case 5 :
        return onChangeRecordingViewModelIsPlaying((LiveData<Boolean>) object, fieldId);
      case 6 :
        return onChangeMonitorViewModelIsMonitoring((LiveData<Boolean>) object, fieldId);
    }
    return false;
  }
  /**
   * Only fieldId 0 marks the binding dirty; any other field id returns false and leaves the mask
   * alone.
   */
  private boolean onChangeRecordingViewModelIsRecording(LiveData<Boolean> RecordingViewModelIsRecording, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeRecordingViewModelStatusText(LiveData<String> RecordingViewModelStatusText, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeRecordingViewModelIsArmed(LiveData<Boolean> RecordingViewModelIsArmed, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeRecordingViewModelIsMuted(LiveData<Boolean> RecordingViewModelIsMuted, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeMeterViewModelTrackName(LiveData<String> MeterViewModelTrackName, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 0x10L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeRecordingViewModelIsPlaying(LiveData<Boolean> RecordingViewModelIsPlaying, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 0x20L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeMonitorViewModelIsMonitoring(LiveData<Boolean> MonitorViewModelIsMonitoring, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 0x40L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // Taking and zeroing the mask under the lock means a change arriving mid-pass sets fresh bits
    // and triggers another pass, instead of being wiped when this one ends.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    // Locals fix which view models this pass uses, even if a setter replaces a field meanwhile.
    MonitorViewModel monitorViewModel = this.monitorViewModel;
    PreferenceViewModel meterViewModel = this.meterViewModel;
    MixerViewModel recordingViewModel = this.recordingViewModel;
    // These defaults (0 is View.VISIBLE) reach a view only through the guarded writes at the end,
    // each made under the same mask that computed its value.
    int recordButtonVisibility = 0;
    int pauseButtonVisibility = 0;
    int armCheckBoxVisibility = 0;
    int trackNameButtonVisibility = 0;
    boolean trackNameIsNull = false;
    String trackName = null;
    String armCheckBoxText = null;
    String statusTextValue = null;
    LiveData<Boolean> isMutedData = null;
    Boolean isMutedValue = null;
    boolean isMuted = false;
    int markViewVisibility = 0;
    int statusTextColor = 0;
    int timeLineViewVisibility = 0;
    int waveSurfaceViewVisibility = 0;
    boolean isPlaying = false;
    LiveData<Boolean> isArmedData = null;
    Boolean isArmedValue = null;
    boolean isArmed = false;
    int sideButtonVisibility = 0;
    int stopButtonVisibility = 0;
    int rewindButtonVisibility = 0;
    int monitorButtonVisibility = 0;

    // Mask 0x884 covers a new monitor model, a slot 2 change and invalidateAll. With no model the
    // LiveData is null and safeUnbox yields false, so recordButton is shown and pauseButton
    // hidden; monitoring true swaps them.
    if ((dirtyFlags & 0x884L) != 0) {
      LiveData<Boolean> isMonitoringData = null;
      if (monitorViewModel != null) {
        isMonitoringData = monitorViewModel.getMonitorActive();
      }
      // Registering at slot 2 makes a later change of this LiveData call onFieldChange(2); passing
      // null drops any earlier observer in that slot.
      updateLiveDataRegistration(2, isMonitoringData);
      boolean isMonitoring = ViewDataBinding.safeUnbox(isMonitoringData != null ? isMonitoringData.getValue() : null);
      dirtyFlags |= isMonitoring ? 0x8000800000L : 0x4000400000L;
      pauseButtonVisibility = isMonitoring ? View.VISIBLE : View.GONE;
      recordButtonVisibility = isMonitoring ? View.GONE : View.VISIBLE;
    }

    // The meter group splits in two: 0xa01 reads the busy flag and 0xa10 the message text, so a
    // slot 0 change skips the text and a slot 4 change skips the visibility.
    if ((dirtyFlags & 0xa11L) != 0) {
      if ((dirtyFlags & 0xa01L) != 0) {
        LiveData<Boolean> isRecordingData = null;
        if (meterViewModel != null) {
          isRecordingData = meterViewModel.getBusyLiveData();
        }
        updateLiveDataRegistration(0, isRecordingData);
        // Busy true shows armCheckBox and hides trackNameButton; false, including a missing model,
        // does the reverse, so exactly one of the two is visible.
        boolean isRecording = ViewDataBinding.safeUnbox(isRecordingData != null ? isRecordingData.getValue() : null);
        dirtyFlags |= isRecording ? 0x800200000L : 0x400100000L;
        armCheckBoxVisibility = isRecording ? View.VISIBLE : View.GONE;
        trackNameButtonVisibility = isRecording ? View.GONE : View.VISIBLE;
      }
      if ((dirtyFlags & 0xa10L) != 0) {
        LiveData<String> trackNameData = null;
        if (meterViewModel != null) {
          trackNameData = meterViewModel.getMessageLiveData();
        }
        updateLiveDataRegistration(4, trackNameData);
        if (trackNameData != null) {
          trackName = trackNameData.getValue();
        }
        // A null message, or no meter model at all, sets trackNameIsNull so that the fallback
        // string is used further down.
        trackNameIsNull = trackName == null;
        dirtyFlags |= trackNameIsNull ? 0x80200000000L : 0x40100000000L;
      }
    }

    // In the recording group, mask 0xc6a, each sub-block reads only the LiveData its own bits
    // cover, e.g. a lone slot 1 change (0x2) re-reads just the time text.
    if ((dirtyFlags & 0xc6aL) != 0) {
      if ((dirtyFlags & 0xc02L) != 0) {
        LiveData<String> statusTextData = null;
        if (recordingViewModel != null) {
          statusTextData = recordingViewModel.getTimeText();
        }
        updateLiveDataRegistration(1, statusTextData);
        if (statusTextData != null) {
          statusTextValue = statusTextData.getValue();
        }
      }
      // Mute drives the markers and the timeline. Muted shows markView, markerButton and
      // timeLineView with the muted status colour. Unmuted hides the markers with GONE but keeps
      // the timeline's space with INVISIBLE. waveSurfaceView is INVISIBLE in both cases.
      if ((dirtyFlags & 0xc48L) != 0) {
        if (recordingViewModel != null) {
          isMutedData = recordingViewModel.getMute();
        }
        updateLiveDataRegistration(3, isMutedData);
        if (isMutedData != null) {
          isMutedValue = isMutedData.getValue();
        }
        isMuted = ViewDataBinding.safeUnbox(isMutedValue);
        if ((dirtyFlags & 0xc08L) != 0) {
          dirtyFlags |= isMuted ? 0x20a0002000L : 0x1050001000L;
        }
        // Bit 0x10000, set when not muted, is tested further down to decide whether armed state
        // must be fetched for the monitor button.
        dirtyFlags |= isMuted ? 0x20000L : 0x10000L;
        if ((dirtyFlags & 0xc08L) != 0) {
          markViewVisibility = isMuted ? View.VISIBLE : View.GONE;
          statusTextColor = isMuted
              ? ViewDataBinding.getColorFromResource(statusText, R.color.status_text_muted)
              : ViewDataBinding.getColorFromResource(statusText, R.color.status_text_default);
          timeLineViewVisibility = isMuted ? View.VISIBLE : View.INVISIBLE;
          waveSurfaceViewVisibility = View.INVISIBLE;
        }
      }
      if ((dirtyFlags & 0xc28L) != 0) {
        LiveData<Boolean> isPlayingData = null;
        if (recordingViewModel != null) {
          isPlayingData = recordingViewModel.getPlayingData();
        }
        updateLiveDataRegistration(5, isPlayingData);
        isPlaying = ViewDataBinding.safeUnbox(isPlayingData != null ? isPlayingData.getValue() : null);
        // Bit 0x1000000 marks not playing; the block further down then fetches mute, which the
        // stop and rewind choice needs when playback is false.
        dirtyFlags |= isPlaying ? 0x2000000L : 0x1000000L;
      }
      if ((dirtyFlags & 0xc40L) != 0) {
        if (recordingViewModel != null) {
          isArmedData = recordingViewModel.getArmed();
        }
        updateLiveDataRegistration(6, isArmedData);
        if (isArmedData != null) {
          isArmedValue = isArmedData.getValue();
        }
        isArmed = ViewDataBinding.safeUnbox(isArmedValue);
        dirtyFlags |= isArmed ? 0x8000L : 0x4000L;
        // Armed shows sideButton; unarmed, or no model, hides it with GONE.
        sideButtonVisibility = isArmed ? View.VISIBLE : View.GONE;
      }
    }

    if ((dirtyFlags & 0xa10L) != 0) {
      // Both texts share one source: a name such as "Vocal" goes to both views, while a null name
      // puts the empty_track_name string in both.
      armCheckBoxText = trackNameIsNull ? armCheckBox.getResources().getString(R.string.empty_track_name) : trackName;
      if (trackNameIsNull) {
        trackName = trackNameButton.getResources().getString(R.string.empty_track_name);
      }
    }

    // isMuted is only read here when not playing
    if ((dirtyFlags & 0x1000000L) != 0) {
      // Example: only playing changed, to false (0x20), so the mute block above was skipped;
      // fetching mute here lets the stop and rewind choice use the current mute value rather than
      // false.
      if (recordingViewModel != null) {
        isMutedData = recordingViewModel.getMute();
      }
      updateLiveDataRegistration(3, isMutedData);
      isMuted = ViewDataBinding.safeUnbox(isMutedData != null ? isMutedData.getValue() : isMutedValue);
      if ((dirtyFlags & 0xc08L) != 0) {
        dirtyFlags |= isMuted ? 0x20a0002000L : 0x1050001000L;
      }
      if ((dirtyFlags & 0xc48L) != 0) {
        dirtyFlags |= isMuted ? 0x20000L : 0x10000L;
      }
    }

    if ((dirtyFlags & 0xc28L) != 0) {
      // Playing or muted makes stop VISIBLE and rewind INVISIBLE; e.g. playing false with muted
      // false gives stop GONE and rewind VISIBLE.
      boolean isPlayingOrMuted = isPlaying ? true : isMuted;
      dirtyFlags |= isPlayingOrMuted ? 0x8080000L : 0x4040000L;
      rewindButtonVisibility = isPlayingOrMuted ? View.INVISIBLE : View.VISIBLE;
      stopButtonVisibility = isPlayingOrMuted ? View.VISIBLE : View.GONE;
    }

    // isArmed is only read here when not muted
    if ((dirtyFlags & 0x10000L) != 0) {
      if (recordingViewModel != null) {
        // Example: only mute changed, to false (0x8), so the armed block above was skipped;
        // fetching armed here keeps the monitor button decision current.
        isArmedData = recordingViewModel.getArmed();
      }
      updateLiveDataRegistration(6, isArmedData);
      isArmed = ViewDataBinding.safeUnbox(isArmedData != null ? isArmedData.getValue() : isArmedValue);
      if ((dirtyFlags & 0xc40L) != 0) {
        dirtyFlags |= isArmed ? 0x8000L : 0x4000L;
      }
    }

    if ((dirtyFlags & 0xc48L) != 0) {
      // Muted or armed hides monitorButton with INVISIBLE, keeping its space; e.g. muted false
      // with armed true still hides it, and both false shows it.
      boolean isMutedOrArmed = isMuted ? true : isArmed;
      dirtyFlags |= isMutedOrArmed ? 0x20000000000L : 0x10000000000L;
      monitorButtonVisibility = isMutedOrArmed ? View.INVISIBLE : View.VISIBLE;
    }

    if ((dirtyFlags & 0xc08L) != 0) {
      // Each view is written under the same mask that computed its value, so a change that does
      // not touch a view leaves it as it is.
      this.markView.setVisibility(markViewVisibility);
      this.markerButton.setVisibility(markViewVisibility);
      // statusTextColor is already a resolved colour int, not a resource id.
      this.statusText.setTextColor(statusTextColor);
      this.timeLineView.setVisibility(timeLineViewVisibility);
      this.waveSurfaceView.setVisibility(waveSurfaceViewVisibility);
    }
    if ((dirtyFlags & 0xa10L) != 0) {
      // trackName already holds the fallback string here when the message was null.
      TextViewBindingAdapter.setText(this.trackNameButton, trackName);
      TextViewBindingAdapter.setText(this.armCheckBox, armCheckBoxText);
    }
    if ((dirtyFlags & 0xa01L) != 0) {
      this.trackNameButton.setVisibility(trackNameButtonVisibility);
      this.armCheckBox.setVisibility(armCheckBoxVisibility);
    }
    if ((dirtyFlags & 0x884L) != 0) {
      this.recordButton.setVisibility(recordButtonVisibility);
      this.pauseButton.setVisibility(pauseButtonVisibility);
    }
    if ((dirtyFlags & 0xc28L) != 0) {
      this.stopButton.setVisibility(stopButtonVisibility);
      this.rewindButton.setVisibility(rewindButtonVisibility);
    }
    if ((dirtyFlags & 0xc48L) != 0) {
      this.monitorButton.setVisibility(monitorButtonVisibility);
    }
    if ((dirtyFlags & 0xc02L) != 0) {
      // A null time text, e.g. with no recording model, leaves statusText empty.
      TextViewBindingAdapter.setText(this.statusText, statusTextValue);
    }
    if ((dirtyFlags & 0xc40L) != 0) {
      this.sideButton.setVisibility(sideButtonVisibility);
    }
  }
}
