/*
 * Keeps an edit screen's views in step with three view models through Android data binding.
 * Setters and LiveData callbacks OR bits into one dirty mask, and executeBindings later takes and
 * clears that mask and updates only the views whose bits are set. Bits 0–3 stand for the four
 * observed LiveData values (export mode, time text, hide-track mode, playing), bit 4 for the
 * export view model, bit 6 for the mixer view model and bit 7 for a full invalidation. Higher bits
 * are set only inside executeBindings, to record which way a Boolean went. Header, export
 * settings, footer and toolbar follow the export view model; the close and play buttons and the
 * label follow the mixer view model.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LiveData;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.ui.view.EditPlayButton;
import jp.co.draratro.mc.musicpro.ui.view.ExportSettingView;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityButton;
import jp.co.draratro.mc.musicpro.ui.view.PitchLoadingView;
import jp.co.draratro.mc.musicpro.ui.view.TransButton;
import jp.co.draratro.mc.musicpro.ui.view.TransImageButton;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ExportViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;

/**
 * Concrete binding for the edit layout; the view and view-model fields it writes are declared in
 * MainScreenBinding, whose constructor receives the 29 mapped views.
 */
public class EditScreenBinding extends MainScreenBinding
{
    /**
     * No included layouts, so mapBindings resolves plain views only.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Maps view resource ids to slots 8–28 of the bindings array; slots 0–7 are not listed here
     * and are located by mapBindings through the layout's binding tags.
     */
    @Nullable
    private static final SparseIntArray viewIds = new SparseIntArray();

    /**
     * Guarded by this; -1 keeps the mask non-zero until the constructor's invalidateAll narrows it
     * to bit 7.
     */
    private long _mDirtyFlags = -1L;

    static
    {
        // Slot numbers must agree with the casts in the private constructor; for example the view
        // with id layout_C1 lands in slot 16, which is passed as the first ImageButton argument.
        viewIds.put(ResourceIds.Layout2.layout_L1, 8);
        viewIds.put(ResourceIds.Layout2.layout_N1, 9);
        viewIds.put(ResourceIds.Layout2.layout_M1, 10);
        viewIds.put(ResourceIds.Layout2.layout_Y1, 11);
        viewIds.put(ResourceIds.Layout2.layout_T1, 12);
        viewIds.put(ResourceIds.Layout2.layout_Q1, 13);
        viewIds.put(ResourceIds.Layout2.layout_P1, 14);
        viewIds.put(ResourceIds.Layout2.layout_R1, 15);
        viewIds.put(ResourceIds.Layout2.layout_C1, 16);
        viewIds.put(ResourceIds.Layout2.layout_H1, 17);
        viewIds.put(ResourceIds.Layout2.layout_ia, 18);
        viewIds.put(ResourceIds.Layout2.layout_ja, 19);
        viewIds.put(ResourceIds.Layout2.layout_F1, 20);
        viewIds.put(ResourceIds.Layout2.layout_Ed, 21);
        viewIds.put(ResourceIds.Layout2.layout_J1, 22);
        viewIds.put(ResourceIds.Layout2.layout_b2, 23);
        viewIds.put(ResourceIds.Layout2.layout_Z1, 24);
        viewIds.put(ResourceIds.Layout2.layout_h2, 25);
        viewIds.put(ResourceIds.Layout2.layout_O1, 26);
        viewIds.put(ResourceIds.Layout2.layout_D1, 27);
        viewIds.put(ResourceIds.Layout2.layout_V1, 28);
    }

    /**
     * Scans root once for 29 views, placing each at its slot, then hands the array to the private
     * constructor.
     */
    public EditScreenBinding(@Nullable final DataBindingComponent bindingComponent,
            @NonNull final View root)
    {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 29,
                includes, viewIds));
    }

    private EditScreenBinding(final DataBindingComponent bindingComponent, final View root,
            final Object[] bindings)
    {
        // 4 is the number of LiveData slots this binding observes, matching the four cases in
        // onFieldChange; a layout that puts another view class at a slot fails here with
        // ClassCastException.
        super(bindingComponent, root, 4, (ImageButton) bindings[16], (TransButton) bindings[27],
                (Button) bindings[20], (TextView) bindings[17], (ConstraintLayout) bindings[3],
                (ConstraintLayout) bindings[22], (ConstraintLayout) bindings[1],
                (ImageButton) bindings[8], (ImageButton) bindings[10], (TextView) bindings[9],
                (HighQualityButton) bindings[26], (Button) bindings[14], (Button) bindings[13],
                (TextView) bindings[15], (ConstraintLayout) bindings[2], (TextView) bindings[12],
                (ImageButton) bindings[5], (PitchLoadingView) bindings[28],
                (EditPlayButton) bindings[4], (Button) bindings[11],
                (TransImageButton) bindings[24], (ImageButton) bindings[23],
                (TextView) bindings[6], (TransImageButton) bindings[25],
                (BaseAlignConstraintLayout) bindings[0], (ExportSettingView) bindings[7],
                (CheckBox) bindings[18], (TextView) bindings[19], (WaveformLayout) bindings[21]);
        // Resets the tags of the views the layout tagged for binding, then setRootTag stores this
        // binding on root so it can be looked up again from the view.
        this.headerLayout.setTag(null);
        this.footerLayout.setTag(null);
        this.toolbarLayout.setTag(null);
        this.closeButton.setTag(null);
        this.editPlayButton.setTag(null);
        this.labelText.setTag(null);
        this.alignLayout.setTag(null);
        this.exportSettingView.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings fills every bound view.
        invalidateAll();
    }

    @Override
    public void invalidateAll()
    {
        synchronized (this)
        {
            _mDirtyFlags = 128;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings()
    {
        synchronized (this)
        {
            if (_mDirtyFlags != 0)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable)
    {
        boolean variableSet = true;
        if (2 == variableId)
        {
            setTrackViewModel((ExportViewModel) variable);
        }
        else if (3 == variableId)
        {
            setClipViewModel((SessionViewModel) variable);
        }
        else if (8 == variableId)
        {
            setMainViewModel((MixerViewModel) variable);
        }
        else
        {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTrackViewModel(@Nullable final ExportViewModel trackViewModel)
    {
        this.mTrackViewModel = trackViewModel;
        synchronized (this)
        {
            _mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setClipViewModel(@Nullable final SessionViewModel clipViewModel)
    {
        this.mClipViewModel = clipViewModel;
    }

    @Override
    public void setMainViewModel(@Nullable final MixerViewModel mainViewModel)
    {
        this.mMainViewModel = mainViewModel;
        synchronized (this)
        {
            _mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId)
    {
        switch (localFieldId)
        {
            case 0:
                return onChangeExportModeState((MutableLiveData<Boolean>) object, fieldId);
            case 1:
                return onChangeTimeText((LiveData<String>) object, fieldId);
            case 2:
                return onChangeHideTrackModeState((MutableLiveData<Boolean>) object, fieldId);
            case 3:
                return onChangePlayingData((LiveData<Boolean>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeExportModeState(final MutableLiveData<Boolean> liveData, final int fieldId)
    {
        if (fieldId == 0)
        {
            synchronized (this)
            {
                _mDirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTimeText(final LiveData<String> liveData, final int fieldId)
    {
        if (fieldId == 0)
        {
            synchronized (this)
            {
                _mDirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeHideTrackModeState(final MutableLiveData<Boolean> liveData, final int fieldId)
    {
        if (fieldId == 0)
        {
            synchronized (this)
            {
                _mDirtyFlags |= 4;
            }
            return true;
        }
        return false;
    }

    private boolean onChangePlayingData(final LiveData<Boolean> liveData, final int fieldId)
    {
        if (fieldId == 0)
        {
            synchronized (this)
            {
                _mDirtyFlags |= 8;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings()
    {
        long dirtyFlags;
        synchronized (this)
        {
            dirtyFlags = _mDirtyFlags;
            _mDirtyFlags = 0;
        }
        final ExportViewModel trackViewModel = this.mTrackViewModel;
        final MixerViewModel mainViewModel = this.mMainViewModel;
        boolean trackViewModelIsRunningValue = false;
        LiveData<Boolean> trackViewModelIsExporting = null;
        boolean trackViewModelIsExportingValue = false;
        int trackViewModelIsExportingBooleanViewVISIBLEViewGONE = 0;
        Boolean trackViewModelIsExportingGetValue = null;
        Boolean mainViewModelVisibleGetValue = null;
        int mainViewModelVisibleBooleanViewVISIBLEViewINVISIBLE = 0;
        int mainViewModelVisibleBooleanViewINVISIBLEViewVISIBLE = 0;
        String mainViewModelTitle = null;
        boolean mainViewModelVisibleValue = false;
        LiveData<String> mainViewModelTitle0 = null;
        LiveData<Boolean> mainViewModelVisible = null;
        int trackViewModelIsRunningBooleanViewVISIBLEViewGONE2 = 0;
        // 0x95 covers invalidation, a new export view model, and changes to hide-track or export
        // state; any of these can move the footer, so both states are resolved in this block.
        if ((dirtyFlags & 0x95L) != 0)
        {
            // 0x91 leaves out bit 2: header and export settings depend on export state only, so a
            // hide-track change by itself skips this block.
            if ((dirtyFlags & 0x91L) != 0)
            {
                if (trackViewModel != null)
                {
                    trackViewModelIsExporting = trackViewModel.getExportModeState();
                }
                // Re-points slot 0 at the current LiveData, null included, so later changes to it
                // reach onChangeExportModeState.
                updateLiveDataRegistration(0, trackViewModelIsExporting);
                if (trackViewModelIsExporting != null)
                {
                    trackViewModelIsExportingGetValue = trackViewModelIsExporting.getValue();
                }
                // safeUnbox turns a null Boolean, from a missing view model or an unset LiveData,
                // into false.
                trackViewModelIsExportingValue = ViewDataBinding.safeUnbox(trackViewModelIsExportingGetValue);
                if ((dirtyFlags & 0x91L) != 0)
                {
                    if (trackViewModelIsExportingValue)
                    {
                        dirtyFlags |= 512;
                    }
                    else
                    {
                        dirtyFlags |= 256;
                    }
                }
                // Header and export settings are VISIBLE while exporting and GONE otherwise.
                trackViewModelIsExportingBooleanViewVISIBLEViewGONE = trackViewModelIsExportingValue ? 0 : 8;
            }
            LiveData<Boolean> trackViewModelIsRunning = null;
            Boolean trackViewModelIsRunningGetValue = null;
            if (trackViewModel != null)
            {
                trackViewModelIsRunning = trackViewModel.getHideTrackModeState();
            }
            // Hide-track state is read whenever 0x95 matched, because the footer needs it even
            // when only the export state changed.
            updateLiveDataRegistration(2, trackViewModelIsRunning);
            if (trackViewModelIsRunning != null)
            {
                trackViewModelIsRunningGetValue = trackViewModelIsRunning.getValue();
            }
            trackViewModelIsRunningValue = ViewDataBinding.safeUnbox(trackViewModelIsRunningGetValue);
            // Records the branch taken: 0x2000 when hide-track mode is on, 0x1000 when off; 0x1000
            // is tested below to fetch the export state the footer then needs.
            if ((dirtyFlags & 0x95L) != 0)
            {
                if (trackViewModelIsRunningValue)
                {
                    dirtyFlags |= 0x2000;
                }
                else
                {
                    dirtyFlags |= 0x1000;
                }
            }
            // 0x80000 and 0x40000 likewise record the branch for the toolbar mask 0x94.
            if ((dirtyFlags & 0x94L) != 0)
            {
                if (trackViewModelIsRunningValue)
                {
                    dirtyFlags |= 0x80000;
                }
                else
                {
                    dirtyFlags |= 0x40000;
                }
            }
            // The hide-mode bar is VISIBLE only in hide-tracks mode, otherwise GONE.
            trackViewModelIsRunningBooleanViewVISIBLEViewGONE2 = (dirtyFlags & 0x94L) != 0
                    ? (trackViewModelIsRunningValue ? 0 : 8) : 0;
        }
        // 0xca groups the mixer inputs: invalidation, a new mixer view model, time text and
        // playing state.
        if ((dirtyFlags & 0xcaL) != 0)
        {
            if ((dirtyFlags & 0xc2L) != 0)
            {
                if (mainViewModel != null)
                {
                    mainViewModelTitle0 = mainViewModel.getTimeText();
                }
                // Slot 1 is re-pointed only when 0xc2 matched, so a playing-state change alone
                // leaves the time-text observer as it is.
                updateLiveDataRegistration(1, mainViewModelTitle0);
                if (mainViewModelTitle0 != null)
                {
                    mainViewModelTitle = mainViewModelTitle0.getValue();
                }
            }
            if ((dirtyFlags & 0xc8L) != 0)
            {
                if (mainViewModel != null)
                {
                    mainViewModelVisible = mainViewModel.getPlayingData();
                }
                updateLiveDataRegistration(3, mainViewModelVisible);
                if (mainViewModelVisible != null)
                {
                    mainViewModelVisibleGetValue = mainViewModelVisible.getValue();
                }
                mainViewModelVisibleValue = ViewDataBinding.safeUnbox(mainViewModelVisibleGetValue);
                if ((dirtyFlags & 0xc8L) != 0)
                {
                    // Bits 0x20800 and 0x10400 record playing on and off; the close button is
                    // VISIBLE while playing and INVISIBLE otherwise, keeping its space, and the
                    // play button does the reverse.
                    if (mainViewModelVisibleValue)
                    {
                        dirtyFlags |= 0x20800;
                    }
                    else
                    {
                        dirtyFlags |= 0x10400;
                    }
                }
                mainViewModelVisibleBooleanViewVISIBLEViewINVISIBLE = mainViewModelVisibleValue ? 0 : 4;
                mainViewModelVisibleBooleanViewINVISIBLEViewVISIBLE = mainViewModelVisibleValue ? 4 : 0;
            }
        }

        // the exporting state is only needed for the footer while not running
        if ((dirtyFlags & 0x1000L) != 0)
        {
            // Example: only bit 2 changed and hide-track mode is off, so the block guarded by 0x91
            // was skipped and the export flag still holds its default false; this block loads its
            // real value before the footer is computed.
            if (trackViewModel != null)
            {
                trackViewModelIsExporting = trackViewModel.getExportModeState();
            }
            updateLiveDataRegistration(0, trackViewModelIsExporting);

            if (trackViewModelIsExporting != null)
            {
                trackViewModelIsExportingGetValue = trackViewModelIsExporting.getValue();
            }
            trackViewModelIsExportingValue = ViewDataBinding.safeUnbox(trackViewModelIsExportingGetValue);
            if ((dirtyFlags & 0x91L) != 0)
            {
                if (trackViewModelIsExportingValue)
                {
                    dirtyFlags |= 512;
                }
                else
                {
                    dirtyFlags |= 256;
                }
            }
        }

        int trackViewModelIsRunningBooleanViewINVISIBLEViewVISIBLE5 = 0;
        if ((dirtyFlags & 0x95L) != 0)
        {
            // Footer rule: INVISIBLE when hide-track mode is on or exporting, VISIBLE only when
            // both are off; for example hide off with exporting on gives 4, both off give 0.
            // Forcing the exporting flag true folds both conditions into one value.
            if (trackViewModelIsRunningValue)
            {
                trackViewModelIsExportingValue = true;
            }
            if ((dirtyFlags & 0x95L) != 0)
            {
                if (trackViewModelIsExportingValue)
                {
                    dirtyFlags |= 0x8000;
                }
                else
                {
                    dirtyFlags |= 0x4000;
                }
            }
            trackViewModelIsRunningBooleanViewINVISIBLEViewVISIBLE5 = ((trackViewModelIsExportingValue) ? (4) : (0));
        }
        // Each view is written only when its own mask matched, so an unrelated change never
        // rewrites it.
        if ((dirtyFlags & 0x91L) != 0)
        {
            this.headerLayout.setVisibility(trackViewModelIsExportingBooleanViewVISIBLEViewGONE);
            this.exportSettingView.setVisibility(trackViewModelIsExportingBooleanViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x95L) != 0)
        {
            this.footerLayout.setVisibility(trackViewModelIsRunningBooleanViewINVISIBLEViewVISIBLE5);
        }
        if ((dirtyFlags & 0x94L) != 0)
        {
            this.toolbarLayout.setVisibility(trackViewModelIsRunningBooleanViewVISIBLEViewGONE2);
        }
        if ((dirtyFlags & 0xc8L) != 0)
        {
            this.closeButton.setVisibility(mainViewModelVisibleBooleanViewVISIBLEViewINVISIBLE);
            this.editPlayButton.setVisibility(mainViewModelVisibleBooleanViewINVISIBLEViewVISIBLE);
        }
        if ((dirtyFlags & 0xc2L) != 0)
        {
            // The label gets the current time text, or null when the mixer view model or its
            // LiveData is null.
            TextViewBindingAdapter.setText(this.labelText, mainViewModelTitle);
        }
    }
}
