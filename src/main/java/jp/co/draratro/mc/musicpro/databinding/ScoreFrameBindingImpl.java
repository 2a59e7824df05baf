/*
 * Concrete binding for score_frame that maps the inflated views into a two-slot array, keeps the
 * root ConstraintLayout, and passes the root_container view up as rootLayout. A single dirty-flag
 * word records pending work: the constructor and invalidateAll set it, hasPendingBindings reads
 * it, and executeBindings clears it without changing any view. setVariable accepts one variable id
 * and forwards it to setViewModel, which only holds the reference.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MainViewModel;

public class ScoreFrameBindingImpl extends ScoreFrameBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Slot 1 of the bindings array gets the root_container view, and slot 0 gets the layout root.
    sViewsWithIds = new SparseIntArray();
    // view id -> index in the mapped bindings array
    sViewsWithIds.put(R.id.root_container, 1);
  }
  // views
  @NonNull
  private final ConstraintLayout mboundView0;

  public ScoreFrameBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings walks the root view and fills a 2-entry array using sViewsWithIds; the private
    // constructor reads the entries by position.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private ScoreFrameBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // No local observable fields, so onFieldChange has nothing to handle; both slots are cast to
    // ConstraintLayout and a view of another type throws ClassCastException.
    super(bindingComponent, root, 0
        , (ConstraintLayout) bindings[1]
        );
    this.mboundView0 = (ConstraintLayout) bindings[0];
    // Clears the tag the mapping step read from the root, then setRootTag records this binding on
    // the root view; invalidateAll follows so the first rebind is scheduled after the views are
    // assigned.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    // Reads the flags under the lock that invalidateAll and executeBindings hold while writing
    // them.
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
    // Any id except 12 returns false and leaves mViewModel untouched; a non-null value of another
    // type throws ClassCastException.
    if (12 == variableId) {
      setViewModel((MainViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable MainViewModel ViewModel) {
    // Only stores the reference and neither sets a flag nor calls requestRebind, so a new model
    // triggers no rebind.
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // The flags are replaced with 0x2 rather than OR-ed, so the constructor's call overrides
        // the initial -1.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
        // Zeroing the flags is its only effect, so hasPendingBindings returns false until
        // invalidateAll sets them again.
        mDirtyFlags = 0L;
    }
  }
  // --- fields ---
  private long mDirtyFlags = -1;
}
