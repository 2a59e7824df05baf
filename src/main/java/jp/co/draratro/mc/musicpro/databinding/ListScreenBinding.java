/*
 * Declares the views and the list view-model property of a list screen's binding, along with
 * static ways to create one. Each factory ends in inflateInternal or ViewDataBinding.bind, and the
 * overloads that take no component pass DataBindingUtil's default component. Subclasses receive
 * the views already located, store them through the protected constructor, and implement
 * setViewModel to store the model and schedule a rebind; getViewModel returns whatever was last
 * stored.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ListViewModel;

/**
 * Abstract: a subclass supplies setViewModel and the dirty-flag handling, while callers can hold
 * this type.
 */
public abstract class ListScreenBinding extends ViewDataBinding
{

    @NonNull
    public final Button firstButton;
    @NonNull
    public final Button secondButton;
    @NonNull
    public final View divider;
    @NonNull
    public final ConstraintLayout topLayout;
    @NonNull
    public final ImageButton firstImageButton;
    @NonNull
    public final ImageView firstImage;
    @NonNull
    public final ImageButton secondImageButton;
    @NonNull
    public final ImageView secondImage;
    @NonNull
    public final ImageView thirdImage;
    @NonNull
    public final ConstraintLayout middleLayout;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final View separator;
    @NonNull
    public final RecyclerView itemList;
    @NonNull
    public final ConstraintLayout bottomLayout;
    @NonNull
    public final ConstraintLayout controlLayout;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final ImageButton thirdImageButton;
    @NonNull
    public final Button thirdButton;
    @NonNull
    public final View footerView;
    @Bindable
    protected ListViewModel viewModel;

    /**
     * localFieldCount tells the parent how many observable slots the subclass will use; the views
     * arrive already found and are kept as final references for callers.
     */
    protected ListScreenBinding(final Object bindingComponent, final View root,
            final int localFieldCount, final Button firstButton, final Button secondButton,
            final View divider, final ConstraintLayout topLayout,
            final ImageButton firstImageButton, final ImageView firstImage,
            final ImageButton secondImageButton, final ImageView secondImage,
            final ImageView thirdImage, final ConstraintLayout middleLayout,
            final TextView titleText, final View separator, final RecyclerView itemList,
            final ConstraintLayout bottomLayout, final ConstraintLayout controlLayout,
            final TextView statusText, final ImageButton thirdImageButton,
            final Button thirdButton, final View footerView)
    {
        super(bindingComponent, root, localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.divider = divider;
        this.topLayout = topLayout;
        this.firstImageButton = firstImageButton;
        this.firstImage = firstImage;
        this.secondImageButton = secondImageButton;
        this.secondImage = secondImage;
        this.thirdImage = thirdImage;
        this.middleLayout = middleLayout;
        this.titleText = titleText;
        this.separator = separator;
        this.itemList = itemList;
        this.bottomLayout = bottomLayout;
        this.controlLayout = controlLayout;
        this.statusText = statusText;
        this.thirdImageButton = thirdImageButton;
        this.thirdButton = thirdButton;
        this.footerView = footerView;
    }

    @NonNull
    public static ListScreenBinding inflate(@NonNull final LayoutInflater inflater)
    {
        // Inflates with no parent and the default component, so the returned root is attached to
        // no ViewGroup.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ListScreenBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup root, final boolean attachToRoot)
    {
        // When root is non-null it supplies layout params, and attachToRoot decides whether the
        // inflated view is added to it.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ListScreenBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup root, final boolean attachToRoot,
            @Nullable final Object component)
    {
        // Every inflate and bind path uses the same layout resource, ResourceIds.Mipmap.mipmap_Z.
        return (ListScreenBinding) inflateInternal(inflater, ResourceIds.Mipmap.mipmap_Z, root, attachToRoot,
                component);
    }

    @Deprecated
    @NonNull
    public static ListScreenBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final Object component)
    {
        return (ListScreenBinding) inflateInternal(inflater, ResourceIds.Mipmap.mipmap_Z, null, false,
                component);
    }

    public static ListScreenBinding bind(@NonNull final View view)
    {
        // Binds an already inflated view of this layout using the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListScreenBinding bind(@NonNull final View view, @Nullable final Object component)
    {
        return (ListScreenBinding) ViewDataBinding.bind(component, view,
                ResourceIds.Mipmap.mipmap_Z);
    }

    @Nullable
    public ListViewModel getViewModel()
    {
        // Returns the last model passed to setViewModel, or null before any.
        return this.viewModel;
    }

    public abstract void setViewModel(@Nullable ListViewModel viewModel);
}
