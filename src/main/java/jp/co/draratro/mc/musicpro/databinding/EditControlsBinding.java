/*
 * Declares the typed view holder for the edit controls layout: one final field per view, plus
 * three bindable view-model slots that a subclass fills through the abstract setters. Every static
 * inflate and bind method ends in ViewDataBinding with the same layout id,
 * ResourceIds.Mipmap.edit_controls, and casts the result back to this type, so the concrete class
 * (EditControlsBindingImpl in this document) is what the library builds. A caller inflates a new
 * tree or binds an existing one, keeps the returned object for view access, then sets view models.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityButton;
import jp.co.draratro.mc.musicpro.ui.view.PitchLoadingView;
import jp.co.draratro.mc.musicpro.ui.view.TransButton;
import jp.co.draratro.mc.musicpro.ui.view.TransImageButton;
import jp.co.draratro.mc.musicpro.ui.view.VideoExportSettingView;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;

public abstract class EditControlsBinding extends ViewDataBinding {
    /**
     * Bindable slots hold whatever the last setter call stored and may be null; the getters below
     * return them unchanged.
     */
    @Bindable
    protected VideoEditorViewModel waveformViewModel;

    /**
     * In EditControlsBindingImpl this is the only view model whose data reaches a view: its
     * timeText LiveData feeds titleText.
     */
    @Bindable
    protected MixerViewModel titleViewModel;

    /**
     * Stored by the setter but read by no binding expression in EditControlsBindingImpl.
     */
    @Bindable
    protected SessionViewModel exportViewModel;

    /**
     * Each view field is final and assigned once in the constructor; in EditControlsBindingImpl it
     * comes from the slot array built by mapBindings, holding the view that carries the matching
     * id or tag.
     */
    @NonNull
    public final TransImageButton closeButton;

    @NonNull
    public final ImageButton menuButton;

    @NonNull
    public final ImageButton rewindButton;

    @NonNull
    public final LinearLayout toolbarLayout;

    @NonNull
    public final FrameLayout progressContainer;

    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final TransImageButton shareButton;

    @NonNull
    public final TransButton cancelButton;

    @NonNull
    public final TransButton confirmButton;

    @NonNull
    public final TransButton exportButton;

    @NonNull
    public final TransButton previewButton;

    @NonNull
    public final HighQualityButton highQualityButton;

    @NonNull
    public final PitchLoadingView pitchLoadingView;

    @NonNull
    public final TransImageButton undoButton;

    /**
     * The one view EditControlsBindingImpl writes to: executeBindings sets its text from
     * titleViewModel.getTimeText(). It occupies slot 1, which is found by binding tag rather than
     * by id.
     */
    @NonNull
    public final TextView titleText;

    @NonNull
    public final TransImageButton playButton;

    @NonNull
    public final LinearLayout controlsLayout;

    @NonNull
    public final VideoExportSettingView videoExportSettingView;

    @NonNull
    public final WaveHandleView waveHandleView;

    @NonNull
    public final ObservableHorizontalScrollView waveformScrollView;

    @NonNull
    public final ConstraintLayout overlayLayout;

    @NonNull
    public final ImageButton zoomOutButton;

    @NonNull
    public final ImageButton zoomInButton;

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FrameLayout waveformContainer;

    @NonNull
    public final TextView timeText;

    @NonNull
    public final AppCompatSeekBar seekBar;

    @NonNull
    public final View divider;

    @NonNull
    public final TextView durationText;

    @NonNull
    public final TextView positionText;

    @NonNull
    public final ImageButton forwardButton;

    /**
     * Slot 0 in the Impl's array, also located by binding tag; the Impl clears its tag after
     * mapping.
     */
    @NonNull
    public final BaseAlignConstraintLayout alignLayout;

    @NonNull
    public final TextView labelText;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final WaveformLayout waveformLayout;

    /**
     * _localFieldCount is the number of observables the subclass tracks (EditControlsBindingImpl
     * passes 1, for the timeText LiveData). The Impl passes views positionally, so reordering
     * parameters that share a type would compile yet put a view in the wrong field.
     */
    protected EditControlsBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TransImageButton closeButton, ImageButton menuButton, ImageButton rewindButton,
        LinearLayout toolbarLayout, FrameLayout progressContainer, LinearLayout bottomBar,
        TransImageButton shareButton, TransButton cancelButton, TransButton confirmButton,
        TransButton exportButton, TransButton previewButton, HighQualityButton highQualityButton,
        PitchLoadingView pitchLoadingView, TransImageButton undoButton, TextView titleText,
        TransImageButton playButton, LinearLayout controlsLayout, VideoExportSettingView videoExportSettingView,
        WaveHandleView waveHandleView, ObservableHorizontalScrollView waveformScrollView,
        ConstraintLayout overlayLayout, ImageButton zoomOutButton, ImageButton zoomInButton,
        ConstraintLayout rootLayout, FrameLayout waveformContainer, TextView timeText, AppCompatSeekBar seekBar,
        View divider, TextView durationText, TextView positionText, ImageButton forwardButton,
        BaseAlignConstraintLayout alignLayout, TextView labelText, ConstraintLayout contentLayout,
        WaveformLayout waveformLayout) {
        // Java requires the base constructor first; ViewDataBinding uses _localFieldCount to size
        // its table of observed fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.closeButton = closeButton;
        this.menuButton = menuButton;
        this.rewindButton = rewindButton;
        this.toolbarLayout = toolbarLayout;
        this.progressContainer = progressContainer;
        this.bottomBar = bottomBar;
        this.shareButton = shareButton;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.exportButton = exportButton;
        this.previewButton = previewButton;
        this.highQualityButton = highQualityButton;
        this.pitchLoadingView = pitchLoadingView;
        this.undoButton = undoButton;
        this.titleText = titleText;
        this.playButton = playButton;
        this.controlsLayout = controlsLayout;
        this.videoExportSettingView = videoExportSettingView;
        this.waveHandleView = waveHandleView;
        this.waveformScrollView = waveformScrollView;
        this.overlayLayout = overlayLayout;
        this.zoomOutButton = zoomOutButton;
        this.zoomInButton = zoomInButton;
        this.rootLayout = rootLayout;
        this.waveformContainer = waveformContainer;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.divider = divider;
        this.durationText = durationText;
        this.positionText = positionText;
        this.forwardButton = forwardButton;
        this.alignLayout = alignLayout;
        this.labelText = labelText;
        this.contentLayout = contentLayout;
        this.waveformLayout = waveformLayout;
    }

    /**
     * What a set triggers is up to the subclass: in EditControlsBindingImpl only setTitleViewModel
     * marks dirty bits and requests a rebind, while the other two just store the value.
     */
    public abstract void setExportViewModel(@Nullable SessionViewModel exportViewModel);

    public abstract void setTitleViewModel(@Nullable MixerViewModel titleViewModel);

    public abstract void setWaveformViewModel(@Nullable VideoEditorViewModel waveformViewModel);

    /**
     * Returns the stored slot without any rebind; null until a setter has run, or after null was
     * set.
     */
    @Nullable
    public SessionViewModel getExportViewModel() {
        return exportViewModel;
    }

    @Nullable
    public MixerViewModel getTitleViewModel() {
        return titleViewModel;
    }

    @Nullable
    public VideoEditorViewModel getWaveformViewModel() {
        return waveformViewModel;
    }

    /**
     * Uses the library's default DataBindingComponent and no parent, by delegating to the
     * two-argument overload below.
     */
    @NonNull
    public static EditControlsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * With attachToParent true the new root is added to parent; with false, parent only supplies
     * layout params, as with LayoutInflater.inflate.
     */
    @NonNull
    public static EditControlsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
        boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static EditControlsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
        boolean attachToParent, @Nullable Object bindingComponent) {
        // All inflation ends here: the library inflates ResourceIds.Mipmap.edit_controls and
        // returns the binding it creates for that layout, which the cast narrows to this type.
        return (EditControlsBinding)ViewDataBinding.inflateInternal(inflater, ResourceIds.Mipmap.edit_controls, parent, attachToParent, bindingComponent);
    }

    @Deprecated
    @NonNull
    public static EditControlsBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object bindingComponent) {
        // Same path with parent null and attachToParent false, so the root is left detached and
        // gets no parent layout params.
        return (EditControlsBinding)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, ResourceIds.Mipmap.edit_controls, null, false, bindingComponent);
    }

    public static EditControlsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static EditControlsBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // Hands the existing view and the same layout id to ViewDataBinding's static bind, then
        // narrows the result; the cast relies on the view coming from edit_controls.
        return (EditControlsBinding)bind(bindingComponent, view, ResourceIds.Mipmap.edit_controls);
    }
}
