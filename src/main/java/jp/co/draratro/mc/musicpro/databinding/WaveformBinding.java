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

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityProgressBar;
import jp.co.draratro.mc.musicpro.ui.view.StrokeTextView;
import jp.co.draratro.mc.musicpro.ui.view.TransCheckBox;
import jp.co.draratro.mc.musicpro.ui.view.TransImageButton;
import jp.co.draratro.mc.musicpro.ui.view.UnblockRecyclerView;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView;

/**
 * Base binding for the waveform layout. It exposes each view as a final field, set once in the
 * constructor and never reassigned.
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
     * Held through a proxy because a ViewStub is replaced by its inflated view. The proxy gives
     * access to whichever one currently exists.
     */
    @NonNull
    public final ViewStubProxy viewStub;
    @NonNull
    public final ImageView secondaryImageView;
    @NonNull
    public final TextView textView;
    @NonNull
    public final View bottomView;
    
    /**
     * n is the LiveData observer slot count for ViewDataBinding. Subclasses must pass the views in
     * exactly this parameter order, because they are positional.
     */
    protected WaveformBinding(final Object o, final View view, final int n, final View topView, final View startView, final View endView, final HighQualityProgressBar progressBar, final LinearLayout controlsLayout, final ImageView primaryImageView, final ConstraintLayout contentLayout, final View centerView, final TransImageButton transImageButton, final ToggleButton primaryToggleButton, final ConstraintLayout containerLayout, final LinearLayout buttonsLayout, final RegionManagerView regionManagerView, final ObservableHorizontalScrollView horizontalScrollView, final FrameLayout frameLayout, final ToggleButton secondaryToggleButton, final RecyclerView recyclerView, final UnblockRecyclerView unblockRecyclerView, final TransCheckBox transCheckBox, final CheckBox checkBox, final StrokeTextView strokeTextView, final ImageButton imageButton, final ViewStubProxy viewStub, final ImageView secondaryImageView, final TextView textView, final View bottomView) {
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
    }
    
    /**
     * Uses the application-wide default DataBindingComponent.
     */
    public static WaveformBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static WaveformBinding bind(@NonNull final View view, @Nullable final Object o) {
        // Binds an already inflated view against the layout id ResourceIds.Mipmap.Z0, and casts
        // the result to this type.
        return (WaveformBinding)ViewDataBinding.bind(o, view, ResourceIds.Mipmap.Z0);
    }
    
    @NonNull
    public static WaveformBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }
    
    /**
     * When b is true, the inflated root is added to viewGroup.
     */
    @NonNull
    public static WaveformBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean b) {
        return inflate(layoutInflater, viewGroup, b, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    @NonNull
    public static WaveformBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean b, @Nullable final Object o) {
        return (WaveformBinding)ViewDataBinding.inflateInternal(layoutInflater, ResourceIds.Mipmap.Z0, viewGroup, b, o);
    }
    
    @Deprecated
    @NonNull
    public static WaveformBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final Object o) {
        // With no parent, the root is not attached, and LayoutInflater ignores its layout params.
        return (WaveformBinding)ViewDataBinding.inflateInternal(layoutInflater, ResourceIds.Mipmap.Z0, null, false, o);
    }
}
