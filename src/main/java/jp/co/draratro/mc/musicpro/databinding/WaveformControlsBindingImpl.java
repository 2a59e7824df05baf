/*
 * Keeps the views of a recording control panel in step with LiveData from the monitor, settings
 * and title view models. The long dirtyFlags mask records what changed. Each view-model setter and
 * each LiveData change handler ORs in its own bit and asks for a rebind. Later, executeBindings
 * takes the mask and clears it under the lock, then reads only the LiveData whose bits are set and
 * re-registers observers for them. Only after all values are computed does it apply visibility,
 * text and color to the views. onFieldChange routes a change in local slot 0 to 5 to its handler,
 * and setVariable routes a variable id to its setter.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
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
 * The view fields and view-model fields this class reads and writes, such as markView, saveButton
 * and settingsViewModel, are inherited from RecordingControlsBinding2.
 */
public class WaveformControlsBindingImpl extends RecordingControlsBinding2
{
    /**
     * Null, so mapBindings resolves no included layouts for this view tree.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its slot in the array mapBindings returns. Slots 0 to 13 hold views the
     * layout tags for binding, whose tags the constructor clears; slots 14 to 34 are filled by id
     * through this table.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    private long dirtyFlags;
    
    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(ResourceIds.Layout2.layout_v3, 14);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_fd, 15);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_ud, 16);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_mb, 17);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_s8, 18);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_l0, 19);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_Z4, 20);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_hb, 21);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_yd, 22);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_b5, 23);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_W4, 24);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_xc, 25);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_Fd, 26);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_Ed, 27);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_q9, 28);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_s1, 29);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_U4, 30);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_td, 31);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_V, 32);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_X4, 33);
        WaveformControlsBindingImpl.sViewsWithIds.put(ResourceIds.Layout2.layout_Dd, 34);
    }
    
    public WaveformControlsBindingImpl(@Nullable final DataBindingComponent dataBindingComponent, @NonNull final View view) {
        // mapBindings walks the inflated tree once and returns an array of 35 views, each placed
        // by its binding tag or by its id through sViewsWithIds.
        this(dataBindingComponent, view, ViewDataBinding.mapBindings(dataBindingComponent, view, 35, WaveformControlsBindingImpl.sIncludes, WaveformControlsBindingImpl.sViewsWithIds));
    }
    
    private WaveformControlsBindingImpl(final DataBindingComponent dataBindingComponent, final View view, final Object[] array) {
        // The 6 passed up is the number of local LiveData slots, 0 to 5, that
        // updateLiveDataRegistration and onFieldChange use. Each cast must match the view actually
        // found at that slot, or construction fails with ClassCastException.
        super(dataBindingComponent, view, 6, (ImageButton)array[32], (View)array[19], (View)array[29], (ConstraintLayout)array[14], (ConstraintLayout)array[30], (ConstraintLayout)array[24], (FrameLayout)array[33], (FrameLayout)array[20], (ConstraintLayout)array[23], (MarkView)array[5], (TextView)array[18], (ImageButton)array[9], (ImageButton)array[12], (SeekBar)array[28], (TextView)array[13], (RecordingTimeLineSurfaceView)array[7], (RecordingWaveSurfaceView)array[6], (GestureTextureView)array[21], (TextView)array[17], (TextView)array[25], (ImageButton)array[15], (ImageButton)array[11], (ImageButton)array[10], (ImageButton)array[8], (Button)array[4], (CheckBox)array[3], (ImageButton)array[2], (ImageButton)array[1], (PeakBarView)array[31], (ImageButton)array[16], (BaseAlignConstraintLayout)array[0], (View)array[22], (TextView)array[34], (WaveformLayout)array[27], (FrameLayout)array[26]);
        // Marks every bit until invalidateAll, at the end of this constructor, sets the mask to
        // 1024, the bit that every view group in executeBindings responds to.
        this.dirtyFlags = -1L;
        // Clears the tags mapBindings used to place these views in the array, leaving each view's
        // tag free once the binding holds direct references.
        this.markView.setTag(null);
        this.rewindRecordButton.setTag(null);
        this.recordButton.setTag(null);
        this.elapsedTimeText.setTag(null);
        this.timelineSurfaceView.setTag(null);
        this.waveSurfaceView.setTag(null);
        this.redoButton.setTag(null);
        this.undoRecordButton.setTag(null);
        this.settingsButton.setTag(null);
        this.saveButton.setTag(null);
        this.autoSaveCheckBox.setTag(null);
        this.stopButton.setTag(null);
        this.monitorButton.setTag(null);
        this.alignLayout.setTag(null);
        // Stores this binding on the root view, so data binding can later find the existing
        // binding from that view.
        this.setRootTag(view);
        // Marks everything dirty and schedules the first executeBindings, so the views get their
        // initial values.
        this.invalidateAll();
    }
    
    /**
     * Slot 4, the message LiveData. Field id 0 means the LiveData value changed: the handler sets
     * 0x10 and returns true, which makes the base class schedule a rebind. Any other field id
     * returns false and leaves the mask alone.
     */
    private boolean onChangeSettingsMessage(final LiveData<String> liveData, final int fieldId) {
        boolean b = true;
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 0x10L;
            }
            return b;
        }
        b = false;
        return b;
    }
    
    /**
     * Slot 0, the busy LiveData; sets 0x1, which executeBindings tests under mask 0x501 to switch
     * saveButton and autoSaveCheckBox.
     */
    private boolean onChangeSettingsBusy(final LiveData<Boolean> liveData, final int fieldId) {
        boolean b = true;
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 0x1L;
            }
            return b;
        }
        b = false;
        return b;
    }
    
    /**
     * Slot 2, monitorActive; sets 0x4, which sits in mask 0x484 along with the monitor view model
     * bit 0x80 and the full-rebind bit 0x400.
     */
    private boolean onChangeMonitorActive(final LiveData<Boolean> liveData, final int fieldId) {
        boolean b = true;
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 0x4L;
            }
            return b;
        }
        b = false;
        return b;
    }
    
    /**
     * Slot 1, the time text; sets 0x2, which executeBindings tests under mask 0x602 to reset
     * elapsedTimeText.
     */
    private boolean onChangeTitleTimeText(final LiveData<String> liveData, final int fieldId) {
        boolean b = true;
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 0x2L;
            }
            return b;
        }
        b = false;
        return b;
    }
    
    /**
     * Slot 5, solo; sets 0x20. That bit reaches the solo block only through the mute branch.
     * Because 0x20 lies in mask 0x628, mute is re-read, and when mute is false bits 0x820000 are
     * added, which make the solo LiveData be read.
     */
    private boolean onChangeTitleSolo(final LiveData<Boolean> liveData, final int fieldId) {
        boolean b = true;
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 0x20L;
            }
            return b;
        }
        b = false;
        return b;
    }
    
    /**
     * Slot 3, mute; sets 0x8, which lies in both 0x608 and 0x628. A mute change therefore
     * refreshes the mute-driven views and also the solo buttons.
     */
    private boolean onChangeTitleMute(final LiveData<Boolean> liveData, final int fieldId) {
        boolean b = true;
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 0x8L;
            }
            return b;
        }
        b = false;
        return b;
    }
    
    /**
     * True from any setter or change handler until executeBindings takes and clears the mask.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Routes variable ids 10, 5, 4 and 8 to their setters. Any other id returns false, telling the
     * caller this layout has no such variable. A value of the wrong type throws ClassCastException
     * at its cast.
     */
    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        if (10 == variableId) {
            this.setRecordingStateViewModel((RecordingViewModel)variable);
        }
        else if (5 == variableId) {
            this.setMonitorViewModel((MonitorViewModel)variable);
        }
        else if (4 == variableId) {
            this.setSettingsViewModel((PreferenceViewModel)variable);
        }
        else {
            if (8 != variableId) {
                return false;
            }
            this.setTitleViewModel((MixerViewModel)variable);
        }
        return true;
    }
    
    /**
     * Replaces the mask with 1024 (0x400) instead of ORing it in. Every mask test in
     * executeBindings includes that bit except the solo test, which is reached through the mute
     * branch, so the next pass refreshes every view.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1024L;
        }
        this.requestRebind();
    }
    
    /**
     * Called by the base class when the LiveData registered in slot localFieldId changes; these
     * slot numbers match the first argument given to updateLiveDataRegistration in
     * executeBindings.
     */
    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        switch (localFieldId) {
            default: {
                return false;
            }
            case 5: {
                return this.onChangeTitleSolo((LiveData<Boolean>)object, fieldId);
            }
            case 4: {
                return this.onChangeSettingsMessage((LiveData<String>)object, fieldId);
            }
            case 3: {
                return this.onChangeTitleMute((LiveData<Boolean>)object, fieldId);
            }
            case 2: {
                return this.onChangeMonitorActive((LiveData<Boolean>)object, fieldId);
            }
            case 1: {
                return this.onChangeTitleTimeText((LiveData<String>)object, fieldId);
            }
            case 0: {
                return this.onChangeSettingsBusy((LiveData<Boolean>)object, fieldId);
            }
        }
    }
    
    /**
     * Stores the model and marks 0x100, which lies in masks 0x501, 0x510 and 0x511, so busy and
     * message are re-read from it. The LiveData of the previous model stays observed until
     * executeBindings registers the new one in the same slot. notifyPropertyChanged(4) uses the
     * same id that setVariable routes here.
     */
    @Override
    public void setSettingsViewModel(@Nullable final PreferenceViewModel settingsViewModel) {
        this.settingsViewModel = settingsViewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x100L;
        }
        this.notifyPropertyChanged(4);
        super.requestRebind();
    }
    
    /**
     * Runs when a scheduled rebind fires. It first computes every value, then writes each view
     * group only under the same mask that produced that group's values.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking and clearing the mask under the lock means a change that arrives while views are
        // being written sets a fresh bit and schedules another pass, rather than being wiped out.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // View models are read once into locals; a setter called during this pass affects only the
        // next one.
        final MonitorViewModel monitorViewModel = this.monitorViewModel;
        final PreferenceViewModel settingsViewModel = this.settingsViewModel;
        final MixerViewModel titleViewModel = this.titleViewModel;
        // 0x484 joins monitorActive (0x4), a new monitor view model (0x80) and a full rebind
        // (0x400).
        final long monitorDirtyFlags = dirtyFlags & 0x484L;
        int monitorOnVisibility;
        int monitorOffVisibility;
        if (monitorDirtyFlags != 0L) {
            LiveData<Boolean> monitorActive;
            if (monitorViewModel != null) {
                monitorActive = monitorViewModel.getMonitorActive();
            }
            else {
                monitorActive = null;
            }
            // Observes the current LiveData in slot 2 and drops any earlier one in that slot, so
            // later changes call onChangeMonitorActive; a null LiveData leaves the slot empty.
            this.updateLiveDataRegistration(2, monitorActive);
            // safeUnbox turns a null Boolean, from a missing view model or an unset LiveData, into
            // false, so the monitor counts as inactive by default.
            final boolean isMonitorActive = ViewDataBinding.safeUnbox((monitorActive != null) ? monitorActive.getValue() : null);
            if (monitorDirtyFlags != 0L) {
                dirtyFlags |= (isMonitorActive ? 1073807360L : 536903680L);
            }
            // 0 is View.VISIBLE and 8 is View.GONE. When the monitor is active, monitorButton
            // shows and stopButton is gone; when inactive, the reverse.
            if (isMonitorActive) {
                monitorOnVisibility = 0;
            }
            else {
                monitorOnVisibility = 8;
            }
            if (isMonitorActive) {
                monitorOffVisibility = 8;
            }
            else {
                monitorOffVisibility = 0;
            }
        }
        else {
            // These defaults never reach a view, because the matching writes at the end use the
            // same mask.
            monitorOffVisibility = 0;
            monitorOnVisibility = 0;
        }
        int busyVisibility;
        int idleVisibility;
        boolean messageMissing;
        String message;
        // 0x511 joins busy (0x1) and message (0x10) with a new settings view model (0x100) and a
        // full rebind (0x400).
        if ((dirtyFlags & 0x511L) != 0L) {
            final long busyDirtyFlags = dirtyFlags & 0x501L;
            if (busyDirtyFlags != 0L) {
                LiveData<Boolean> busy;
                if (settingsViewModel != null) {
                    busy = settingsViewModel.getBusyLiveData();
                }
                else {
                    busy = null;
                }
                this.updateLiveDataRegistration(0, busy);
                // A null busy value counts as not busy.
                final boolean isBusy = ViewDataBinding.safeUnbox((busy != null) ? busy.getValue() : null);
                if (busyDirtyFlags != 0L) {
                    dirtyFlags |= (isBusy ? 67125248L : 33562624L);
                }
                // Busy shows autoSaveCheckBox and hides saveButton (gone); idle does the reverse.
                busyVisibility = (isBusy ? 0 : 8);
                idleVisibility = (isBusy ? 8 : 0);
            }
            else {
                idleVisibility = 0;
                busyVisibility = 0;
            }
            final long messageDirtyFlags = dirtyFlags & 0x510L;
            if (messageDirtyFlags != 0L) {
                LiveData<String> messageData;
                if (settingsViewModel != null) {
                    messageData = settingsViewModel.getMessageLiveData();
                }
                else {
                    messageData = null;
                }
                // Slot 4 routes later message changes to onChangeSettingsMessage.
                this.updateLiveDataRegistration(4, messageData);
                if (messageData != null) {
                    message = messageData.getValue();
                }
                else {
                    message = null;
                }
                // A null message, including one from a missing view model or LiveData, selects the
                // fallback string further down.
                messageMissing = (message == null);
                if (messageDirtyFlags != 0L) {
                    dirtyFlags |= (messageMissing ? 274882101248L : 137441050624L);
                }
            }
            else {
                messageMissing = false;
                message = null;
            }
        }
        else {
            idleVisibility = 0;
            busyVisibility = 0;
            messageMissing = false;
            message = null;
        }
        String timeText;
        boolean isMuted;
        int markVisibility;
        int timeTextColor;
        int surfaceVisibility;
        int mutedHiddenVisibility;
        // 0x62a covers time text (0x2), mute (0x8), solo (0x20), a new title view model (0x200)
        // and a full rebind.
        if ((dirtyFlags & 0x62aL) != 0L) {
            if ((dirtyFlags & 0x602L) != 0L) {
                LiveData<String> timeTextData;
                if (titleViewModel != null) {
                    timeTextData = titleViewModel.getTimeText();
                }
                else {
                    timeTextData = null;
                }
                this.updateLiveDataRegistration(1, timeTextData);
                if (timeTextData != null) {
                    timeText = timeTextData.getValue();
                }
                else {
                    timeText = null;
                }
            }
            else {
                timeText = null;
            }
            // Mute is re-read for solo changes too, since 0x20 is in 0x628, because the solo
            // buttons depend on both values.
            if ((dirtyFlags & 0x628L) != 0L) {
                LiveData<Boolean> mute;
                if (titleViewModel != null) {
                    mute = titleViewModel.getMute();
                }
                else {
                    mute = null;
                }
                this.updateLiveDataRegistration(3, mute);
                isMuted = ViewDataBinding.safeUnbox((mute != null) ? mute.getValue() : null);
                if ((dirtyFlags & 0x608L) != 0L) {
                    dirtyFlags |= (isMuted ? 4564455424L : 2282227712L);
                }
                // When not muted, this adds 0x20000 and 0x800000, the two bits the solo block
                // tests. When muted, it adds other bits instead, so solo is not read in this pass.
                if ((dirtyFlags & 0x628L) != 0L) {
                    if (isMuted) {
                        dirtyFlags |= 0x1040000L;
                    }
                    else {
                        dirtyFlags |= 0x820000L;
                    }
                }
                // Worked case, muted: markView, recordButton and both surface views get 0
                // (visible), while rewindRecordButton and settingsButton get 8 (gone). Not muted:
                // markView and recordButton get 8, the surfaces get 4 (View.INVISIBLE, which keeps
                // their layout space), and the other two get 0.
                if ((dirtyFlags & 0x608L) != 0L) {
                    if (isMuted) {
                        markVisibility = 0;
                    }
                    else {
                        markVisibility = 8;
                    }
                    surfaceVisibility = (isMuted ? 0 : 4);
                    mutedHiddenVisibility = (isMuted ? 8 : 0);
                    // getColorFromResource resolves the color through elapsedTimeText's resources,
                    // using one resource id when muted and the other when not.
                    timeTextColor = ViewDataBinding.getColorFromResource(this.elapsedTimeText, isMuted ? ResourceIds.Dimen.dimen_b0 : ResourceIds.Dimen.dimen_B);
                }
                else {
                    mutedHiddenVisibility = 0;
                    timeTextColor = 0;
                    surfaceVisibility = 0;
                    markVisibility = 0;
                }
            }
            else {
                mutedHiddenVisibility = 0;
                timeTextColor = 0;
                surfaceVisibility = 0;
                isMuted = false;
                markVisibility = 0;
            }
        }
        else {
            mutedHiddenVisibility = 0;
            timeTextColor = 0;
            surfaceVisibility = 0;
            timeText = null;
            isMuted = false;
            markVisibility = 0;
        }
        String messageButtonText;
        // Tested under the message mask, so both texts change only on a message change, a new
        // settings view model or a full rebind.
        if ((dirtyFlags & 0x510L) != 0L) {
            // without a message both views fall back to the default string
            if (messageMissing) {
                messageButtonText = this.saveButton.getResources().getString(ResourceIds.Strings.e2);
            }
            else {
                // With a message, saveButton shows it, and message keeps the same value for
                // autoSaveCheckBox.
                messageButtonText = message;
            }
            if (messageMissing) {
                message = this.autoSaveCheckBox.getResources().getString(ResourceIds.Strings.e2);
            }
        }
        else {
            messageButtonText = null;
            message = null;
        }
        int soloOffVisibility;
        int soloOnVisibility;
        // Runs only after the mute branch added its not-muted bits. When muted, both solo values
        // stay 0 here and are replaced by 8 below.
        if ((dirtyFlags & 0x820000L) != 0L) {
            LiveData<Boolean> solo;
            if (titleViewModel != null) {
                solo = titleViewModel.getSolo();
            }
            else {
                solo = null;
            }
            // Slot 5 routes later solo changes to onChangeTitleSolo.
            this.updateLiveDataRegistration(5, solo);
            final boolean isSolo = ViewDataBinding.safeUnbox((solo != null) ? solo.getValue() : null);
            if ((dirtyFlags & 0x20000L) != 0L) {
                dirtyFlags |= (isSolo ? 17179869184L : 8589934592L);
            }
            if ((dirtyFlags & 0x800000L) != 0L) {
                dirtyFlags |= (isSolo ? 68719476736L : 34359738368L);
            }
            // Worked case, not muted: solo true gives soloOff 4 (invisible) and soloOn 0; solo
            // false gives soloOff 0 and soloOn 8 (gone).
            soloOffVisibility = (((dirtyFlags & 0x20000L) != 0L && isSolo) ? 4 : 0);
            soloOnVisibility = (((dirtyFlags & 0x800000L) != 0L && !isSolo) ? 8 : 0);
        }
        else {
            soloOnVisibility = 0;
            soloOffVisibility = 0;
        }
        final long muteDirtyFlags = dirtyFlags & 0x628L;
        int soloOnButtonVisibility;
        int soloOffButtonVisibility;
        if (muteDirtyFlags != 0L) {
            // Muted forces both solo buttons to 8 (gone) whatever solo holds. Otherwise redoButton
            // takes the solo-on value and undoRecordButton the solo-off value.
            soloOnButtonVisibility = (isMuted ? 8 : soloOnVisibility);
            soloOffButtonVisibility = (isMuted ? 8 : soloOffVisibility);
        }
        else {
            soloOffButtonVisibility = 0;
            soloOnButtonVisibility = 0;
        }
        // A view group whose mask bits are clear is not written at all, so it keeps whatever an
        // earlier pass set.
        if ((dirtyFlags & 0x608L) != 0L) {
            this.markView.setVisibility(markVisibility);
            this.rewindRecordButton.setVisibility(mutedHiddenVisibility);
            this.recordButton.setVisibility(markVisibility);
            this.elapsedTimeText.setTextColor(timeTextColor);
            this.timelineSurfaceView.setVisibility(surfaceVisibility);
            this.waveSurfaceView.setVisibility(surfaceVisibility);
            this.settingsButton.setVisibility(mutedHiddenVisibility);
        }
        if ((dirtyFlags & 0x602L) != 0L) {
            // TextViewBindingAdapter.setText returns early when the new text equals the current
            // one, avoiding a needless text update.
            TextViewBindingAdapter.setText(this.elapsedTimeText, timeText);
        }
        if (muteDirtyFlags != 0L) {
            this.redoButton.setVisibility(soloOnButtonVisibility);
            this.undoRecordButton.setVisibility(soloOffButtonVisibility);
        }
        if ((dirtyFlags & 0x510L) != 0L) {
            TextViewBindingAdapter.setText(this.saveButton, messageButtonText);
            TextViewBindingAdapter.setText(this.autoSaveCheckBox, message);
        }
        // The busy mask 0x501 leaves out the message bit 0x10, so a message change alone updates
        // the texts but not these visibilities.
        if ((dirtyFlags & 0x501L) != 0L) {
            this.saveButton.setVisibility(idleVisibility);
            this.autoSaveCheckBox.setVisibility(busyVisibility);
        }
        // Same mask as the monitor block above, so stopButton and monitorButton change only when
        // monitorActive, the monitor view model or a full rebind triggers them.
        if ((dirtyFlags & 0x484L) != 0L) {
            this.stopButton.setVisibility(monitorOffVisibility);
            this.monitorButton.setVisibility(monitorOnVisibility);
        }
    }
    
    /**
     * Marks 0x80, which lies only in mask 0x484, so only stopButton and monitorButton are
     * refreshed; notifyPropertyChanged(5) uses the same id that setVariable routes here.
     */
    @Override
    public void setMonitorViewModel(@Nullable final MonitorViewModel monitorViewModel) {
        this.monitorViewModel = monitorViewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x80L;
        }
        this.notifyPropertyChanged(5);
        super.requestRebind();
    }
    
    /**
     * Marks 0x200, which lies in 0x62a, 0x602, 0x608 and 0x628. Time text and mute are therefore
     * re-read, and solo follows through the mute branch. notifyPropertyChanged(8) uses the id
     * setVariable routes here.
     */
    @Override
    public void setTitleViewModel(@Nullable final MixerViewModel titleViewModel) {
        this.titleViewModel = titleViewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x200L;
        }
        this.notifyPropertyChanged(8);
        super.requestRebind();
    }
    
    @Override
    public void setRecordingStateViewModel(@Nullable final RecordingViewModel recordingStateViewModel) {
        this.recordingStateViewModel = recordingStateViewModel;
    }
}
