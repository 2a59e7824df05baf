/*
 * Abstract data-binding class for the main_screen layout that exposes its buttons, texts, layouts
 * and custom views as final public fields and holds three view-model references. The concrete
 * subclass supplies most view references through the constructor, and a further group is found
 * with findViewById on the root during construction, so every field is fixed once the constructor
 * returns. Static inflate and bind overloads name the layout resource and a binding component,
 * defaulting to DataBindingUtil's, and delegate to ViewDataBinding. Setters for the three models
 * are abstract, while the getters read the protected fields directly.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.R;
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

public abstract class MainScreenBinding extends ViewDataBinding {
  /**
   * This field and the two model fields below start null and change only through the matching
   * abstract setter; each getter returns its field unchanged.
   */
  @Bindable
  protected ExportViewModel mTrackViewModel;

  @Bindable
  protected SessionViewModel mClipViewModel;

  @Bindable
  protected MixerViewModel mMainViewModel;

  /**
   * The views from backButton through waveformLayout come from constructor arguments, so their
   * runtime types must match what the subclass's view mapping produced.
   */
  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TransButton transButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final ConstraintLayout bodyLayout;

  @NonNull
  public final ConstraintLayout footerLayout;

  @NonNull
  public final ImageButton leftImageButton;

  @NonNull
  public final ImageButton rightImageButton;

  @NonNull
  public final TextView leftText;

  @NonNull
  public final HighQualityButton highQualityButton;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView rightText;

  @NonNull
  public final ConstraintLayout toolbarLayout;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final PitchLoadingView pitchLoadingView;

  @NonNull
  public final EditPlayButton editPlayButton;

  @NonNull
  public final Button applyButton;

  @NonNull
  public final TransImageButton transImageButton;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final TransImageButton secondTransImageButton;

  @NonNull
  public final BaseAlignConstraintLayout alignLayout;

  @NonNull
  public final ExportSettingView exportSettingView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final WaveformLayout waveformLayout;

  // Views the edit screen looks up by id besides the ones passed in.
  @NonNull
  public final Button stopButton;
  @NonNull
  public final TextView nameText;
  @NonNull
  public final TextView modeTitleText;
  @NonNull
  public final TextView selectedCountText;
  @NonNull
  public final TextView hideCountText;
  @NonNull
  public final Button hideCancelButton;


  /**
   * Arguments are positional and each one is stored in the field of the same name, so passing
   * views in another order binds them to the wrong fields with no compile error wherever types
   * coincide, as with the several ImageButton, TextView or ConstraintLayout parameters.
   */
  protected MainScreenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton backButton, TransButton transButton, Button confirmButton, TextView titleText,
      ConstraintLayout headerLayout, ConstraintLayout bodyLayout, ConstraintLayout footerLayout,
      ImageButton leftImageButton, ImageButton rightImageButton, TextView leftText,
      HighQualityButton highQualityButton, Button saveButton, Button cancelButton,
      TextView rightText, ConstraintLayout toolbarLayout, TextView statusText,
      ImageButton closeButton, PitchLoadingView pitchLoadingView, EditPlayButton editPlayButton,
      Button applyButton, TransImageButton transImageButton, ImageButton menuButton,
      TextView labelText, TransImageButton secondTransImageButton, BaseAlignConstraintLayout alignLayout,
      ExportSettingView exportSettingView, CheckBox checkBox, TextView hintText,
      WaveformLayout waveformLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.transButton = transButton;
    this.confirmButton = confirmButton;
    this.titleText = titleText;
    this.headerLayout = headerLayout;
    this.bodyLayout = bodyLayout;
    this.footerLayout = footerLayout;
    this.leftImageButton = leftImageButton;
    this.rightImageButton = rightImageButton;
    this.leftText = leftText;
    this.highQualityButton = highQualityButton;
    this.saveButton = saveButton;
    this.cancelButton = cancelButton;
    this.rightText = rightText;
    this.toolbarLayout = toolbarLayout;
    this.statusText = statusText;
    this.closeButton = closeButton;
    this.pitchLoadingView = pitchLoadingView;
    this.editPlayButton = editPlayButton;
    this.applyButton = applyButton;
    this.transImageButton = transImageButton;
    this.menuButton = menuButton;
    this.labelText = labelText;
    this.secondTransImageButton = secondTransImageButton;
    this.alignLayout = alignLayout;
    this.exportSettingView = exportSettingView;
    this.checkBox = checkBox;
    this.hintText = hintText;
    this.waveformLayout = waveformLayout;
    // These lookups search _root and its descendants once, here; findViewById returns null when no
    // view carries the id, so any such field is null for a root lacking it, a view added later is
    // not picked up, and a view of another type throws ClassCastException on assignment.
    this.stopButton = _root.findViewById(R.id.stop_button);
    this.nameText = _root.findViewById(R.id.name_text);
    this.modeTitleText = _root.findViewById(R.id.mode_title_text);
    this.selectedCountText = _root.findViewById(R.id.selected_count_text);
    this.hideCountText = _root.findViewById(R.id.hide_count_text);
    this.hideCancelButton = _root.findViewById(R.id.hide_cancel_button);
  }

  /**
   * Abstract, so the concrete binding decides how the value is stored and whether a rebind
   * follows; getTrackViewModel reads only mTrackViewModel.
   */
  public abstract void setTrackViewModel(@Nullable ExportViewModel trackViewModel);

  @Nullable
  public ExportViewModel getTrackViewModel() {
    return mTrackViewModel;
  }

  public abstract void setClipViewModel(@Nullable SessionViewModel clipViewModel);

  @Nullable
  public SessionViewModel getClipViewModel() {
    return mClipViewModel;
  }

  /**
   * Like the other two model setters, the contract is only that the getter below sees whatever the
   * implementation stored.
   */
  public abstract void setMainViewModel(@Nullable MixerViewModel mainViewModel);

  @Nullable
  public MixerViewModel getMainViewModel() {
    return mMainViewModel;
  }

  /**
   * Goes through the (inflater, component) overload, which inflates with a null parent and
   * attachToRoot false, so no parent layout params are applied and the caller attaches the root
   * view itself.
   */
  @NonNull
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Forwards root and attachToRoot unchanged to the four-argument form with the default component;
   * the binding is returned whether or not the view was attached.
   */
  @NonNull
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id fixed here is what makes inflateInternal create a binding of this type; a
    // component passed explicitly replaces the default used by the shorter overloads.
    return ViewDataBinding.<MainScreenBinding>inflateInternal(inflater, R.layout.main_screen, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Reached from the one-argument inflate; the null parent and false attach are fixed here
    // rather than taken from the caller.
    return ViewDataBinding.<MainScreenBinding>inflateInternal(inflater, R.layout.main_screen, null, false, component);
  }

  public static MainScreenBinding bind(@NonNull View view) {
    // Intended for a view already inflated from main_screen; the default component is filled in
    // before delegating.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static MainScreenBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes ViewDataBinding.bind produced a MainScreenBinding for R.layout.main_screen.
    return (MainScreenBinding)ViewDataBinding.bind(component, view, R.layout.main_screen);
  }
}
