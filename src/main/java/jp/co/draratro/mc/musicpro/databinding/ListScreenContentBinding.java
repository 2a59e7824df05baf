/*
 * Concrete list-screen binding that drives three views from one Boolean LiveData of the list view
 * model. Setting the model or a change in that LiveData ORs a bit into dirtyFlags, and
 * executeBindings takes the mask, re-reads the flag and sets visibility. When the flag is true
 * firstButton is GONE, topLayout INVISIBLE and middleLayout VISIBLE; when false the first two are
 * VISIBLE and middleLayout GONE. Bit 0 is the LiveData, bit 1 the view model and bit 2 a full
 * invalidation.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ListViewModel;

public class ListScreenContentBinding extends ListScreenBinding
{
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewIds = new SparseIntArray();

    static
    {
        // Slots 4–18 come from resource ids; slots 0–3 are bottomLayout (the root), firstButton,
        // topLayout and middleLayout, which mapBindings finds by tag and whose tags the
        // constructor resets.
        viewIds.put(ResourceIds.Layout2.layout_I6, 4);
        viewIds.put(ResourceIds.Layout2.layout_A5, 5);
        viewIds.put(ResourceIds.Layout2.layout_ka, 6);
        viewIds.put(ResourceIds.Layout2.layout_ta, 7);
        viewIds.put(ResourceIds.Layout2.layout_y6, 8);
        viewIds.put(ResourceIds.Layout2.layout_C6, 9);
        viewIds.put(ResourceIds.Layout2.layout_z6, 10);
        viewIds.put(ResourceIds.Layout2.layout_x6, 11);
        viewIds.put(ResourceIds.Layout2.layout_A6, 12);
        viewIds.put(ResourceIds.Layout2.layout_x8, 13);
        viewIds.put(ResourceIds.Layout2.layout_q, 14);
        viewIds.put(ResourceIds.Layout2.layout_t, 15);
        viewIds.put(ResourceIds.Layout2.layout_jd, 16);
        viewIds.put(ResourceIds.Layout2.layout_xd, 17);
        viewIds.put(ResourceIds.Layout2.layout_q8, 18);
    }

    /**
     * Starts with all bits set; the constructor's invalidateAll narrows it to bit 2.
     */
    private long dirtyFlags = -1L;

    public ListScreenContentBinding(@Nullable final DataBindingComponent bindingComponent,
            @NonNull final View root)
    {
        // 19 is the highest slot, 18, plus one.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 19,
                includes, viewIds));
    }

    private ListScreenContentBinding(final DataBindingComponent bindingComponent,
            final View root, final Object[] bindings)
    {
        // One LiveData slot, matching the single case in onFieldChange; for example bindings[18]
        // is the RecyclerView passed to the parent as itemList.
        super(bindingComponent, root, 1, (Button) bindings[1], (Button) bindings[14],
                (View) bindings[15], (ConstraintLayout) bindings[2],
                (ImageButton) bindings[5], (ImageView) bindings[11],
                (ImageButton) bindings[8], (ImageView) bindings[10], (ImageView) bindings[12],
                (ConstraintLayout) bindings[3], (TextView) bindings[9], (View) bindings[4],
                (RecyclerView) bindings[18], (ConstraintLayout) bindings[0],
                (ConstraintLayout) bindings[13], (TextView) bindings[6],
                (ImageButton) bindings[7], (Button) bindings[16], (View) bindings[17]);
        this.firstButton.setTag(null);
        this.topLayout.setTag(null);
        this.middleLayout.setTag(null);
        this.bottomLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll()
    {
        synchronized (this)
        {
            // Bit 2 is inside mask 0x7, so the next pass re-reads the flag and sets all three
            // views.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings()
    {
        synchronized (this)
        {
            if (dirtyFlags != 0)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable)
    {
        // Only variable id 6 is handled and others return false; a value that is not a
        // ListViewModel throws ClassCastException.
        boolean variableSet = true;
        if (6 == variableId)
        {
            setViewModel((ListViewModel) variable);
        }
        else
        {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable final ListViewModel viewModel)
    {
        // Bit 1 makes the next pass fetch the flag LiveData from the new model and re-point slot 0
        // at it; with null the slot points at nothing and the flag reads as false.
        this.viewModel = viewModel;
        synchronized (this)
        {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId)
    {
        switch (localFieldId)
        {
            case 0:
                return onChangeVisibilityFlag((MutableLiveData<Boolean>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeVisibilityFlag(final MutableLiveData<Boolean> liveData, final int fieldId)
    {
        // fieldId 0 is the whole-value change LiveData reports; returning true makes the runtime
        // schedule executeBindings.
        if (fieldId == 0)
        {
            synchronized (this)
            {
                dirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings()
    {
        long dirtyFlags;
        // Copying and clearing the mask under the lock keeps a change made during the pass for the
        // next pass.
        synchronized (this)
        {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final ListViewModel viewModel = this.viewModel;
        boolean viewModelIsLoadingValue = false;
        Boolean viewModelIsLoadingGetValue = null;
        LiveData<Boolean> viewModelIsLoading = null;
        int viewModelIsLoadingBooleanViewGONEViewVISIBLE = 0;
        int viewModelIsLoadingBooleanViewINVISIBLEViewVISIBLE = 0;
        int viewModelIsLoadingBooleanViewVISIBLEViewGONE = 0;
        // Every dirty bit lies in 0x7, so any pending change runs the full read and sets all three
        // views.
        if ((dirtyFlags & 0x7L) != 0)
        {
            if (viewModel != null)
            {
                viewModelIsLoading = viewModel.getVisibilityFlag();
            }
            updateLiveDataRegistration(0, viewModelIsLoading);
            if (viewModelIsLoading != null)
            {
                viewModelIsLoadingGetValue = viewModelIsLoading.getValue();
            }
            // A null model, LiveData or value becomes false, so a missing model gives the
            // false-case visibility.
            viewModelIsLoadingValue = ViewDataBinding.safeUnbox(viewModelIsLoadingGetValue);
            if ((dirtyFlags & 0x7L) != 0)
            {
                if (viewModelIsLoadingValue)
                {
                    dirtyFlags |= 0x150L;
                }
                else
                {
                    dirtyFlags |= 0xa8L;
                }
            }
            // topLayout becomes INVISIBLE and keeps its space, while firstButton becomes GONE and
            // gives its space up.
            viewModelIsLoadingBooleanViewINVISIBLEViewVISIBLE = viewModelIsLoadingValue ? 4 : 0;
            viewModelIsLoadingBooleanViewGONEViewVISIBLE = viewModelIsLoadingValue ? 8 : 0;
            viewModelIsLoadingBooleanViewVISIBLEViewGONE = viewModelIsLoadingValue ? 0 : 8;
        }
        if ((dirtyFlags & 0x7L) != 0)
        {
            this.firstButton.setVisibility(viewModelIsLoadingBooleanViewGONEViewVISIBLE);
            this.topLayout.setVisibility(viewModelIsLoadingBooleanViewINVISIBLEViewVISIBLE);
            this.middleLayout.setVisibility(viewModelIsLoadingBooleanViewVISIBLEViewGONE);
        }
    }
}
