/*
 * Holds typed references to the views of one inflated layout, so callers reach them as fields
 * instead of searching the tree each time. The twenty-six views declared first are handed in by a
 * subclass constructor. The nineteen declared after them are found by id under the root view while
 * the binding is built. Every static bind and inflate entry point ends in a ViewDataBinding helper
 * with the same layout id, ResourceIds.Mipmap.mipmap_Z0, and casts the result to this type. When
 * no component is given, they use DataBindingUtil's default component.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityProgressBar;
import jp.co.draratro.mc.musicpro.ui.view.StrokeTextView;
import jp.co.draratro.mc.musicpro.ui.view.TransCheckBox;
import jp.co.draratro.mc.musicpro.ui.view.TransImageButton;
import jp.co.draratro.mc.musicpro.ui.view.UnblockRecyclerView;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView;

/**
 * Abstract, so every instance is a concrete subclass that ViewDataBinding.bind or inflateInternal
 * creates for the layout id; the static methods cast that object back to this type.
 */
public abstract class WaveformBinding extends ViewDataBinding
{
    @NonNull
    public final View topView;
    @NonNull
    public final View startView;
    @NonNull
    public final View endView;
    @NonNull
    public final HighQualityProgressBar progressBar;
    @NonNull
    public final LinearLayout controlsLayout;
    @NonNull
    public final ImageView primaryImageView;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final View centerView;
    @NonNull
    public final TransImageButton transImageButton;
    @NonNull
    public final ToggleButton primaryToggleButton;
    @NonNull
    public final ConstraintLayout containerLayout;
    @NonNull
    public final LinearLayout buttonsLayout;
    @NonNull
    public final RegionManagerView regionManagerView;
    @NonNull
    public final ObservableHorizontalScrollView horizontalScrollView;
    @NonNull
    public final FrameLayout frameLayout;
    @NonNull
    public final ToggleButton secondaryToggleButton;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final UnblockRecyclerView unblockRecyclerView;
    @NonNull
    public final TransCheckBox transCheckBox;
    @NonNull
    public final CheckBox checkBox;
    @NonNull
    public final StrokeTextView strokeTextView;
    @NonNull
    public final ImageButton imageButton;
    /**
     * ViewStubProxy wraps a ViewStub, so the stub's own layout can be inflated later through the
     * proxy instead of when this binding is built.
     */
    @NonNull
    public final ViewStubProxy viewStub;
    @NonNull
    public final ImageView secondaryImageView;
    @NonNull
    public final TextView textView;
    @NonNull
    public final View bottomView;
    
    // Views the waveform adapters look up by id besides the ones passed in.
    @NonNull
    public final View bodyBackground;
    @NonNull
    public final View headerBackground;
    @NonNull
    public final View leftControls;
    @NonNull
    public final View rightControls;
    /**
     * Typed as ConstraintLayout, so the view carrying top_controls must be one; the lookups below
     * cast to each field's declared type.
     */
    @NonNull
    public final ConstraintLayout topControls;
    @NonNull
    public final View trackBackground;
    @NonNull
    public final View timelineDivider;
    @NonNull
    public final View waveformOverlay;
    @NonNull
    public final View titleDivider;
    @NonNull
    public final View waveformDivider;
    @NonNull
    public final View markerOverlay;
    @NonNull
    public final View markerView;
    @NonNull
    public final ImageButton playButton;
    @NonNull
    public final ImageButton menuButton;
    @NonNull
    public final ImageButton openButton;
    @NonNull
    public final ImageButton presetButton;
    /**
     * Declared as HighQualityProgressBar, so the view found under waveform_view must be of that
     * class, as with trackControlView below.
     */
    @NonNull
    public final HighQualityProgressBar waveformView;
    @NonNull
    public final HighQualityProgressBar trackControlView;
    @NonNull
    public final View colorStrip;
    
    /**
     * Stores the views the subclass passes in and then searches under the root for the rest. o and
     * n go straight to ViewDataBinding, where n is the number of observed local fields the base
     * class keeps listeners for.
     */
    protected WaveformBinding(final Object o, final View view, final int n, final View topView, final View startView, final View endView, final HighQualityProgressBar progressBar, final LinearLayout controlsLayout, final ImageView primaryImageView, final ConstraintLayout contentLayout, final View centerView, final TransImageButton transImageButton, final ToggleButton primaryToggleButton, final ConstraintLayout containerLayout, final LinearLayout buttonsLayout, final RegionManagerView regionManagerView, final ObservableHorizontalScrollView horizontalScrollView, final FrameLayout frameLayout, final ToggleButton secondaryToggleButton, final RecyclerView recyclerView, final UnblockRecyclerView unblockRecyclerView, final TransCheckBox transCheckBox, final CheckBox checkBox, final StrokeTextView strokeTextView, final ImageButton imageButton, final ViewStubProxy viewStub, final ImageView secondaryImageView, final TextView textView, final View bottomView) {
        // The base constructor must run first; it records the root view and sets up the listener
        // slots before any field here is set.
        super(o, view, n);
        this.topView = topView;
        this.startView = startView;
        this.endView = endView;
        this.progressBar = progressBar;
        this.controlsLayout = controlsLayout;
        this.primaryImageView = primaryImageView;
        this.contentLayout = contentLayout;
        this.centerView = centerView;
        this.transImageButton = transImageButton;
        this.primaryToggleButton = primaryToggleButton;
        this.containerLayout = containerLayout;
        this.buttonsLayout = buttonsLayout;
        this.regionManagerView = regionManagerView;
        this.horizontalScrollView = horizontalScrollView;
        this.frameLayout = frameLayout;
        this.secondaryToggleButton = secondaryToggleButton;
        this.recyclerView = recyclerView;
        this.unblockRecyclerView = unblockRecyclerView;
        this.transCheckBox = transCheckBox;
        this.checkBox = checkBox;
        this.strokeTextView = strokeTextView;
        this.imageButton = imageButton;
        this.viewStub = viewStub;
        this.secondaryImageView = secondaryImageView;
        this.textView = textView;
        this.bottomView = bottomView;
        // findViewById searches the whole subtree under the root and returns the first match, or
        // null when the id is absent. Its generic result is cast to the field's type here, so a
        // view of another class throws ClassCastException while the binding is being built.
        this.bodyBackground = view.findViewById(R.id.body_background);
        this.headerBackground = view.findViewById(R.id.header_background);
        this.leftControls = view.findViewById(R.id.left_controls);
        this.rightControls = view.findViewById(R.id.right_controls);
        this.topControls = view.findViewById(R.id.top_controls);
        this.trackBackground = view.findViewById(R.id.track_background);
        this.timelineDivider = view.findViewById(R.id.timeline_divider);
        this.waveformOverlay = view.findViewById(R.id.waveform_overlay);
        this.titleDivider = view.findViewById(R.id.title_divider);
        this.waveformDivider = view.findViewById(R.id.waveform_divider);
        this.markerOverlay = view.findViewById(R.id.marker_overlay);
        this.markerView = view.findViewById(R.id.marker_view);
        this.playButton = view.findViewById(R.id.play_button);
        this.menuButton = view.findViewById(R.id.menu_button);
        this.openButton = view.findViewById(R.id.open_button);
        this.presetButton = view.findViewById(R.id.preset_button);
        this.waveformView = view.findViewById(R.id.waveform_view);
        this.trackControlView = view.findViewById(R.id.track_control_view);
        this.colorStrip = view.findViewById(R.id.color_strip);
    }
    
    /**
     * Uses DataBindingUtil's process-wide default component, which stays null unless the app set
     * one, and hands off to the two-argument overload.
     */
    public static WaveformBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    /**
     * The cast assumes the data binding mapper returns a subclass of this type for that layout id;
     * any other binding class would throw ClassCastException here.
     */
    @Deprecated
    public static WaveformBinding bind(@NonNull final View view, @Nullable final Object o) {
        // Binds an already inflated view against the layout id ResourceIds.Mipmap.mipmap_Z0, and casts
        // the result to this type.
        return (WaveformBinding)ViewDataBinding.bind(o, view, ResourceIds.Mipmap.mipmap_Z0);
    }
    
    /**
     * Delegates to the two-argument overload below, which inflates with no parent and without
     * attaching, so the caller must add binding.getRoot() to a hierarchy itself.
     */
    @NonNull
    public static WaveformBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }
    
    /**
     * viewGroup supplies layout parameters for the new root, and b decides whether the root is
     * added to it at once, as with LayoutInflater.inflate.
     */
    @NonNull
    public static WaveformBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean b) {
        return inflate(layoutInflater, viewGroup, b, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    @NonNull
    public static WaveformBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean b, @Nullable final Object o) {
        // Inflates the layout and maps its views into a new binding in one step; all inflate
        // overloads end here or in the one below, both with the same layout id.
        return (WaveformBinding)ViewDataBinding.inflateInternal(layoutInflater, ResourceIds.Mipmap.mipmap_Z0, viewGroup, b, o);
    }
    
    @Deprecated
    @NonNull
    public static WaveformBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final Object o) {
        // A null parent with false for attaching means the new root gets no layout parameters from
        // a parent until the caller adds it somewhere.
        return (WaveformBinding)ViewDataBinding.inflateInternal(layoutInflater, ResourceIds.Mipmap.mipmap_Z0, null, false, o);
    }
}
