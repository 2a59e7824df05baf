/*
 * Abstract data-binding class for the frame_layout layout: it holds a TrackListViewModel2
 * reference and the FrameLayout taken from that layout, and gives static factories that either
 * inflate the layout or bind a view already inflated from it. Each overload without a component
 * argument fills in DataBindingUtil's default component and passes through to
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind. Storing the model is left to the
 * subclass's abstract setViewModel, while getViewModel reads the shared protected field.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel2;

public abstract class FrameLayoutBinding extends ViewDataBinding {
  /**
   * Written only through the subclass's setViewModel; it is null until that runs, and getViewModel
   * hands it back unchanged.
   */
  @Bindable
  protected TrackListViewModel2 mViewModel;

  @NonNull
  public final FrameLayout rootFrame;

  /**
   * rootFrame is whatever view the subclass found when mapping the layout, and it stays fixed for
   * the life of the binding.
   */
  protected FrameLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout rootFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootFrame = rootFrame;
  }

  public abstract void setViewModel(@Nullable TrackListViewModel2 viewModel);

  @Nullable
  public TrackListViewModel2 getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FrameLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the (inflater, component) overload, which inflates with no parent and
    // attachToRoot false, so the caller must add the returned root view to a hierarchy.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FrameLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FrameLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Both component-taking overloads meet here or in the next one, naming R.layout.frame_layout
    // so inflateInternal builds this binding type.
    return ViewDataBinding.<FrameLayoutBinding>inflateInternal(inflater, R.layout.frame_layout, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static FrameLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FrameLayoutBinding>inflateInternal(inflater, R.layout.frame_layout, null, false, component);
  }

  public static FrameLayoutBinding bind(@NonNull View view) {
    // The cast in the next overload assumes ViewDataBinding.bind produced a FrameLayoutBinding for
    // a view inflated from frame_layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FrameLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    return (FrameLayoutBinding)ViewDataBinding.bind(component, view, R.layout.frame_layout);
  }
}
