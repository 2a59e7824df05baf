/*
 * Concrete binding for the waveform editor layout. The static block maps 25 view ids to slots 1–25
 * of a 26-slot array, and slot 0 holds the root. The private constructor hands each slot to
 * WaveformBinding in that class's parameter order and wraps slot 25, a ViewStub, in a
 * ViewStubProxy. There are no variables, so executeBindings only clears the dirty flag and then
 * runs the pending bindings of the stub's own binding, if the stub has been inflated with one.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityProgressBar;
import jp.co.draratro.mc.musicpro.ui.view.StrokeTextView;
import jp.co.draratro.mc.musicpro.ui.view.TransCheckBox;
import jp.co.draratro.mc.musicpro.ui.view.TransImageButton;
import jp.co.draratro.mc.musicpro.ui.view.UnblockRecyclerView;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView;

public class WaveformEditorBinding extends WaveformBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with all bits set, so the binding reports pending work until its first
     * executeBindings.
     */
    private long mDirtyFlags = -1L;

    // Maps each view id to its slot in the bindings array
    static {
        sIncludes = null;

        // Each value is an index into the bindings array; the casts in the private constructor
        // depend on these exact numbers, e.g. slot 25 must be a ViewStub.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.s1, 1);
        sViewsWithIds.put(R.id.s4, 2);
        sViewsWithIds.put(R.id.j4, 3);
        sViewsWithIds.put(R.id.x4, 4);
        sViewsWithIds.put(R.id.F4, 5);
        sViewsWithIds.put(R.id.E4, 6);
        sViewsWithIds.put(R.id.l4, 7);
        sViewsWithIds.put(R.id.t4, 8);
        sViewsWithIds.put(R.id.H4, 9);
        sViewsWithIds.put(R.id.q4, 10);
        sViewsWithIds.put(R.id.p4, 11);
        sViewsWithIds.put(R.id.z4, 12);
        sViewsWithIds.put(R.id.o4, 13);
        sViewsWithIds.put(R.id.G0, 14);
        sViewsWithIds.put(R.id.B4, 15);
        sViewsWithIds.put(R.id.w4, 16);
        sViewsWithIds.put(R.id.u4, 17);
        sViewsWithIds.put(R.id.G4, 18);
        sViewsWithIds.put(R.id.M4, 19);
        sViewsWithIds.put(R.id.C4, 20);
        sViewsWithIds.put(R.id.Ca, 21);
        sViewsWithIds.put(R.id.M3, 22);
        sViewsWithIds.put(R.id.H0, 23);
        sViewsWithIds.put(R.id.K4, 24);
        sViewsWithIds.put(R.id.J4, 25);
    }

    public WaveformEditorBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 26 slots hold the root plus the 25 id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 26, sIncludes, sViewsWithIds));
    }

    private WaveformEditorBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order follows WaveformBinding's constructor, not slot order; for example,
        // the root in slot 0 is the seventh argument. Each cast must match the view type declared
        // in the layout, or construction throws ClassCastException.
        super(bindingComponent, root, 0
                , (View) bindings[14]
                , (View) bindings[23]
                , (View) bindings[1]
                , (HighQualityProgressBar) bindings[22]
                , (LinearLayout) bindings[3]
                , (ImageView) bindings[7]
                , (ConstraintLayout) bindings[0]
                , (View) bindings[13]
                , (TransImageButton) bindings[11]
                , (ToggleButton) bindings[10]
                , (ConstraintLayout) bindings[2]
                , (LinearLayout) bindings[8]
                , (RegionManagerView) bindings[17]
                , (ObservableHorizontalScrollView) bindings[16]
                , (FrameLayout) bindings[4]
                , (ToggleButton) bindings[12]
                , (RecyclerView) bindings[15]
                , (UnblockRecyclerView) bindings[20]
                , (TransCheckBox) bindings[6]
                , (CheckBox) bindings[5]
                , (StrokeTextView) bindings[18]
                , (ImageButton) bindings[9]
                , new ViewStubProxy((ViewStub) bindings[25])
                , (ImageView) bindings[24]
                , (TextView) bindings[19]
                , (View) bindings[21]
        );
        // Clears the tag on the superclass's contentLayout view.
        this.contentLayout.setTag(null);
        // Gives the stub proxy this binding as its container, which the proxy uses once the stub
        // inflates.
        this.viewStub.setContainingBinding(this);
        setRootTag(root);
        // Marks everything dirty and requests a rebind, so executeBindings runs at least once.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Accepts every variable id without storing anything, since the layout declares no
        // variables.
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings, which both clears the flag and forwards to the stub's
        // binding.
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        // getBinding stays null until the stub is inflated, so nothing is forwarded before then.
        if (this.viewStub.getBinding() != null) {
            // Runs the child binding's pending bindings as part of this binding's pass.
            executeBindingsOn(this.viewStub.getBinding());
        }
    }
}
