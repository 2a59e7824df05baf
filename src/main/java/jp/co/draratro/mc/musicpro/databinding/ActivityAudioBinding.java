/*
 * Hand-written data binding for the activity layout. It looks up the fragment container once in
 * the constructor and stores the view model it is given. Every binding hook is a no-op, so changes
 * to the model never reach the views.
 */
package jp.co.draratro.mc.musicpro.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel2;

/**
 * Binding of AudioActivity's activity_audio layout: the container the record and edit screens
 * are shown in, and the activity's view model (variable 1), which no view expression reads.
 */
public class ActivityAudioBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout fragmentContainer;
    @Nullable
    protected TrackListViewModel2 viewModel;

    public ActivityAudioBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // A local field count of 0 means no observable fields are watched, which is why
        // onFieldChange can always answer false.
        super(bindingComponent, root, 0);
        this.fragmentContainer = root.findViewById(R.id.layout_lv4);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Other ids answer false so the caller knows the variable is unknown here; a
        // non-TrackListViewModel2 value for id 1 throws ClassCastException.
        if (variableId != 1) {
            return false;
        }
        viewModel = (TrackListViewModel2) variable;
        return true;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
