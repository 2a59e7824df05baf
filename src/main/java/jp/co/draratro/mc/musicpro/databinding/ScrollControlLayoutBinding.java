/*
 * Concrete binding for the scroll control layout. The static block maps four view ids to slots 1–4
 * of a five-slot array, and slot 0 holds the root ConstraintLayout. The public constructor fills
 * that array through mapBindings, and the private one passes each slot to the superclass. There
 * are no variables or observed fields, so the dirty flag only records whether executeBindings has
 * run since the last invalidateAll.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.view.TransImageButton;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;

public class ScrollControlLayoutBinding extends ScrollControlBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final ConstraintLayout mboundView0;
    /**
     * Starting at -1 sets all bits, so hasPendingBindings reports true from construction until
     * executeBindings first clears the flag.
     */
    private long mDirtyFlags = -1L;

    // Maps each view id to its slot in the bindings array
    static {
        sIncludes = null;

        // Each slot number here must match the index cast in the private constructor; for example,
        // slot 1 must be the TransImageButton.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.i4, 1);
        sViewsWithIds.put(R.id.F0, 2);
        sViewsWithIds.put(R.id.w4, 3);
        sViewsWithIds.put(R.id.ua, 4);
    }

    public ScrollControlLayoutBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots hold the root plus the four id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ScrollControlLayoutBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields are observed, which is why onFieldChange always returns false. The
        // slots are not passed in order: slot 2 becomes divider and slot 1 becomes imageButton.
        super(bindingComponent, root, 0
                , (View) bindings[2]
                , (TransImageButton) bindings[1]
                , (ObservableHorizontalScrollView) bindings[3]
                , (Space) bindings[4]
        );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // Clears any tag on the root before setRootTag attaches this binding to the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock that invalidateAll and executeBindings use to write the flag.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Accepts any variable id and stores nothing, since the layout declares no variables.
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings, which clears the flag set just above.
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing is bound, so clearing the flag is the whole execution.
            mDirtyFlags = 0;
        }
    }
}
