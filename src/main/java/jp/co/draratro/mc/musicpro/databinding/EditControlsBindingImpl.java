/*
 * Implements the edit controls binding: it maps the inflated tree into a 35-slot array, passes the
 * slots to the parent constructor, and keeps the title text in step with a LiveData. State moves
 * through mDirtyFlags, a bit set guarded by synchronized(this): setters and LiveData callbacks set
 * bits and request a rebind, and executeBindings takes and clears the bits, then re-reads the
 * title view model's timeText and writes it into titleText. The waveform and export setters only
 * store their values.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;

public class EditControlsBindingImpl extends EditControlsBinding {

    /**
     * No included layouts, so mapBindings has none to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array; slots 0 and 1 are absent because
        // those views are found by binding tag, so ids and tags together fill slots 0 through 34.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ResourceIds.Layout2.overlay_layout, 2);
        sViewsWithIds.put(ResourceIds.Layout2.menu_button, 3);
        sViewsWithIds.put(ResourceIds.Layout2.forward_button, 4);
        sViewsWithIds.put(ResourceIds.Layout2.duration_text, 5);
        sViewsWithIds.put(ResourceIds.Layout2.time_text, 6);
        sViewsWithIds.put(ResourceIds.Layout2.bottom_bar, 7);
        sViewsWithIds.put(ResourceIds.Layout2.cancel_button, 8);
        sViewsWithIds.put(ResourceIds.Layout2.high_quality_button, 9);
        sViewsWithIds.put(ResourceIds.Layout2.confirm_button, 10);
        sViewsWithIds.put(ResourceIds.Layout2.waveform_container, 11);
        sViewsWithIds.put(ResourceIds.Layout2.content_layout, 12);
        sViewsWithIds.put(ResourceIds.Layout2.waveform_scroll_view, 13);
        sViewsWithIds.put(ResourceIds.Layout2.divider, 14);
        sViewsWithIds.put(ResourceIds.Layout2.wave_handle_view, 15);
        sViewsWithIds.put(ResourceIds.Layout2.waveform_layout, 16);
        sViewsWithIds.put(ResourceIds.Layout2.label_text, 17);
        sViewsWithIds.put(ResourceIds.Layout2.pitch_loading_view, 18);
        sViewsWithIds.put(ResourceIds.Layout2.root_layout, 19);
        sViewsWithIds.put(ResourceIds.Layout2.rewind_button, 20);
        sViewsWithIds.put(ResourceIds.Layout2.zoom_in_button, 21);
        sViewsWithIds.put(ResourceIds.Layout2.zoom_out_button, 22);
        sViewsWithIds.put(ResourceIds.Layout2.controls_layout, 23);
        sViewsWithIds.put(ResourceIds.Layout2.play_button, 24);
        sViewsWithIds.put(ResourceIds.Layout2.undo_button, 25);
        sViewsWithIds.put(ResourceIds.Layout2.export_button, 26);
        sViewsWithIds.put(ResourceIds.Layout2.preview_button, 27);
        sViewsWithIds.put(ResourceIds.Layout2.close_button, 28);
        sViewsWithIds.put(ResourceIds.Layout2.toolbar_layout, 29);
        sViewsWithIds.put(ResourceIds.Layout2.progress_container, 30);
        sViewsWithIds.put(ResourceIds.Layout2.seek_bar, 31);
        sViewsWithIds.put(ResourceIds.Layout2.share_button, 32);
        sViewsWithIds.put(ResourceIds.Layout2.position_text, 33);
        sViewsWithIds.put(ResourceIds.Layout2.video_export_setting_view, 34);
    }

    public EditControlsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the tree under root and fills 35 slots; the count must equal the
        // highest slot index plus one (34 + 1), or the last views have no slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 35, sIncludes, sViewsWithIds));
    }
    private EditControlsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 is the local field count: one observed LiveData, registered as local field 0 in
        // executeBindings. Each cast takes the slot whose id or tag belongs to the field at that
        // position in the parent constructor.
        super(bindingComponent, root, 1
            , (jp.co.draratro.mc.musicpro.ui.view.TransImageButton) bindings[28]
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.ImageButton) bindings[20]
            , (android.widget.LinearLayout) bindings[29]
            , (android.widget.FrameLayout) bindings[30]
            , (android.widget.LinearLayout) bindings[7]
            , (jp.co.draratro.mc.musicpro.ui.view.TransImageButton) bindings[32]
            , (jp.co.draratro.mc.musicpro.ui.view.TransButton) bindings[8]
            , (jp.co.draratro.mc.musicpro.ui.view.TransButton) bindings[10]
            , (jp.co.draratro.mc.musicpro.ui.view.TransButton) bindings[26]
            , (jp.co.draratro.mc.musicpro.ui.view.TransButton) bindings[27]
            , (jp.co.draratro.mc.musicpro.ui.view.HighQualityButton) bindings[9]
            , (jp.co.draratro.mc.musicpro.ui.view.PitchLoadingView) bindings[18]
            , (jp.co.draratro.mc.musicpro.ui.view.TransImageButton) bindings[25]
            , (android.widget.TextView) bindings[1]
            , (jp.co.draratro.mc.musicpro.ui.view.TransImageButton) bindings[24]
            , (android.widget.LinearLayout) bindings[23]
            , (jp.co.draratro.mc.musicpro.ui.view.VideoExportSettingView) bindings[34]
            , (jp.co.draratro.mc.musicpro.ui.view.WaveHandleView) bindings[15]
            , (jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView) bindings[13]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.ImageButton) bindings[22]
            , (android.widget.ImageButton) bindings[21]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[19]
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.TextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[31]
            , (android.view.View) bindings[14]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[33]
            , (android.widget.ImageButton) bindings[4]
            , (jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[17]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[12]
            , (jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout) bindings[16]
            );
        // Clears the binding tags on the two tag-mapped views now that they sit in fields;
        // setRootTag links the root back to this binding so the library can find it from that
        // view.
        this.titleText.setTag(null);
        this.alignLayout.setTag(null);
        setRootTag(root);
        // Makes the first pass bind everything: flags become 0x10 and a rebind is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is the full-invalidate bit and lies inside executeBindings' mask 0x13, so
                // the title is recomputed even with no other bit set. Assigning rather than OR-ing
                // replaces the all-ones starting value.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (8 == variableId) {
            setTitleViewModel((MixerViewModel) variable);
        }
        else if (9 == variableId) {
            setWaveformViewModel((VideoEditorViewModel) variable);
        }
        else if (3 == variableId) {
            setExportViewModel((jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setWaveformViewModel(@Nullable VideoEditorViewModel WaveformViewModel) {
        this.waveformViewModel = WaveformViewModel;
    }
    @Override
    public void setExportViewModel(@Nullable SessionViewModel ExportViewModel) {
        this.exportViewModel = ExportViewModel;
    }
    @Override
    public void setTitleViewModel(@Nullable MixerViewModel TitleViewModel) {
        this.titleViewModel = TitleViewModel;
        // Bit 0x2 marks the view model itself as replaced, which makes executeBindings fetch
        // timeText again and move the LiveData registration to the new object.
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies property 8, the same id setVariable uses for the title, then schedules the pass
        // that consumes bit 0x2.
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onTitleDataChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onTitleDataChanged(androidx.lifecycle.LiveData<java.lang.String> TitleData, int fieldId) {
        // Only fieldId 0 counts as a value change; any other id is ignored and reports no change.
        // Returning true reports that the binding is now dirty.
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        // Swapping the flags out under the lock means a change that arrives mid-pass sets fresh
        // bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String titleDataTimeText = null;
        // Read once into a local so the whole pass works on one view model even if a setter runs
        // concurrently.
        jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel titleViewModel = this.titleViewModel;
        androidx.lifecycle.LiveData<java.lang.String> titleDataTimeTextLiveData = null;
        java.lang.String titleDataTimeTextJavaLangStringNull = null;

        // Mask 0x13 = 0x1 (timeText value) | 0x2 (view model) | 0x10 (invalidate all). Example:
        // after setTitleViewModel the flags are 0x2, and 0x2 & 0x13 = 0x2, so timeText is read and
        // registered again.
        if ((dirtyFlags & 0x13L) != 0) {



                if (titleViewModel != null) {
                    // read titleViewModel.timeText
                    titleDataTimeTextLiveData = titleViewModel.getTimeText();
                }
                // Points local field 0 at the current LiveData; passing null when there is no view
                // model drops the earlier registration, so an old LiveData stops marking this
                // binding dirty.
                updateLiveDataRegistration(0, titleDataTimeTextLiveData);


                // A null view model and a LiveData holding no value both leave the text null.
                if (titleDataTimeTextLiveData != null) {
                    // read titleViewModel.timeText.getValue()
                    titleDataTimeTextJavaLangStringNull = titleDataTimeTextLiveData.getValue();
                }
                titleDataTimeText = titleDataTimeTextJavaLangStringNull;
        }
        if ((dirtyFlags & 0x13L) != 0) {

            // Writes the text through the standard TextView adapter; when the flags are 0, no text
            // is written.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, titleDataTimeText);
        }
    }
    // dirty flag bits: 0x1 titleViewModel.timeText, 0x2 titleViewModel
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
