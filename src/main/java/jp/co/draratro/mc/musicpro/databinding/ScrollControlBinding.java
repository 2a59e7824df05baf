/*
 * Declares the four views of the a1 layout (divider, image button, horizontal scroll view, spacer)
 * as final fields that are set once in the constructor. Every static inflate and bind overload
 * ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind with layout a1, and the result
 * is cast to this abstract type. The overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent().
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.view.TransImageButton;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;

public abstract class ScrollControlBinding extends ViewDataBinding {

    @NonNull
    public final View divider;

    @NonNull
    public final TransImageButton imageButton;

    @NonNull
    public final ObservableHorizontalScrollView scrollView;

    @NonNull
    public final Space spacer;

    /**
     * Subclasses pass the views already looked up from the inflated layout; _localFieldCount is
     * handed to ViewDataBinding unchanged.
     */
    protected ScrollControlBinding(Object _bindingComponent, View _root, int _localFieldCount
            , View divider
            , TransImageButton imageButton
            , ObservableHorizontalScrollView scrollView
            , Space spacer
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.divider = divider;
        this.imageButton = imageButton;
        this.scrollView = scrollView;
        this.spacer = spacer;
    }

    @NonNull
    public static ScrollControlBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, so the caller must add the returned root view
        // to a hierarchy.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ScrollControlBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ScrollControlBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast only succeeds if layout a1 is registered to a subclass of this type; otherwise
        // it throws ClassCastException.
        return (ScrollControlBinding) ViewDataBinding.inflateInternal(inflater, R.layout.a1, root, attachToRoot, bindingComponent);
    }

    @NonNull
    @Deprecated
    public static ScrollControlBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // A null root with attachToRoot false means layout params from a parent are not applied.
        return (ScrollControlBinding) ViewDataBinding.inflateInternal(inflater, R.layout.a1, null, false, bindingComponent);
    }

    public static ScrollControlBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ScrollControlBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of an already inflated a1 layout; this binds to it instead of
        // inflating a new one.
        return (ScrollControlBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.a1);
    }

}
