/*
 * Abstract data-binding class for the playback_frame layout: it holds a TrackListViewModel
 * reference and the FrameLayout taken from that layout, and offers static factories that inflate
 * the layout or bind a view already built from it. Overloads without a component fill in
 * DataBindingUtil's default component and finish in ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind. Storing the model is up to the subclass's abstract setViewModel, while
 * getViewModel returns the shared protected field.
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
import jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel;

public abstract class PlaybackFrameBinding extends ViewDataBinding {
  /**
   * Set only through the subclass's setViewModel and null before that; getViewModel returns it
   * unchanged.
   */
  @Bindable
  protected TrackListViewModel mViewModel;

  @NonNull
  public final FrameLayout rootFrame;

  /**
   * rootFrame is the view the subclass pulled out while mapping playback_frame, held final for the
   * life of the binding.
   */
  protected PlaybackFrameBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout rootFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootFrame = rootFrame;
  }

  public abstract void setViewModel(@Nullable TrackListViewModel viewModel);

  @Nullable
  public TrackListViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static PlaybackFrameBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes through the (inflater, component) overload, which inflates with a null parent and
    // attachToRoot false, so the returned root still needs a parent from the caller.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PlaybackFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PlaybackFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The component-taking overloads end here or in the next one, with R.layout.playback_frame
    // selecting this binding type in inflateInternal.
    return ViewDataBinding.<PlaybackFrameBinding>inflateInternal(inflater, R.layout.playback_frame, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static PlaybackFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<PlaybackFrameBinding>inflateInternal(inflater, R.layout.playback_frame, null, false, component);
  }

  public static PlaybackFrameBinding bind(@NonNull View view) {
    // The cast in the next overload relies on the view coming from playback_frame, so
    // ViewDataBinding.bind returns a PlaybackFrameBinding.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PlaybackFrameBinding bind(@NonNull View view, @Nullable Object component) {
    return (PlaybackFrameBinding)ViewDataBinding.bind(component, view, R.layout.playback_frame);
  }
}
