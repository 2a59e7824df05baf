/*
 * Abstract data-binding class for the score_frame layout: it holds a MainViewModel reference and a
 * ConstraintLayout taken from that layout, with static factories to inflate the layout or bind a
 * view inflated from it. Overloads lacking a component substitute DataBindingUtil's default
 * component and finish in ViewDataBinding.inflateInternal or ViewDataBinding.bind. The subclass's
 * abstract setViewModel controls how the model is stored; getViewModel reads the protected field.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MainViewModel;

public abstract class ScoreFrameBinding extends ViewDataBinding {
  /**
   * Starts null and changes only when the subclass's setViewModel stores a value; getViewModel
   * returns it unchanged.
   */
  @Bindable
  protected MainViewModel mViewModel;

  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * rootLayout is the ConstraintLayout the subclass found while mapping score_frame; it stays
   * final.
   */
  protected ScoreFrameBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
  }

  public abstract void setViewModel(@Nullable MainViewModel viewModel);

  @Nullable
  public MainViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ScoreFrameBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes via the (inflater, component) overload, which inflates with no parent and attachToRoot
    // false, so attaching the root is the caller's job.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ScoreFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScoreFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Both component-taking overloads end here or in the next one, naming R.layout.score_frame so
    // inflateInternal builds this binding type.
    return ViewDataBinding.<ScoreFrameBinding>inflateInternal(inflater, R.layout.score_frame, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ScoreFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ScoreFrameBinding>inflateInternal(inflater, R.layout.score_frame, null, false, component);
  }

  public static ScoreFrameBinding bind(@NonNull View view) {
    // The next overload's cast expects a view from score_frame, for which ViewDataBinding.bind
    // returns a ScoreFrameBinding.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScoreFrameBinding bind(@NonNull View view, @Nullable Object component) {
    return (ScoreFrameBinding)ViewDataBinding.bind(component, view, R.layout.score_frame);
  }
}
