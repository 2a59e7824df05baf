/*
 * Generic data-binding fragment. onCreateView inflates the layout into binding, stores the host
 * activity and binds a ViewModel to the layout variable. It then calls setupViews, onPostBind,
 * setupObservers and setupListeners in that order. The ViewModel comes from getViewModelClass or,
 * when that returns null, from the VM type argument through ViewModelFactory, scoped to this
 * fragment.
 */
package jp.co.draratro.mc.musicpro.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BaseDataBindingFragment<V extends ViewDataBinding, VM extends BaseViewModel, A extends Activity> extends CoreFragment
        implements FragmentInitializer{
    public V binding;
    private int variableId;
    protected VM viewModel;
    protected A activityRef;

    protected jp.co.draratro.mc.musicpro.tutorial.TutorialDialogFragment tutorialDialog;

    /**
     * Ensures the tutorial dialog instance exists.
     */
    protected void ensureTutorialDialog() {
        // Creates the tutorial dialog lazily on the first call; later calls reuse the same
        // instance.
        if (tutorialDialog == null) {
            tutorialDialog = new jp.co.draratro.mc.musicpro.tutorial.TutorialDialogFragment();
        }
    }


    public abstract int getLayoutId();
    public abstract int getVariableId();

    /**
     * Override this if use custom ViewModel.
     */
    public abstract VM getViewModelClass();
    public void onPostBind(Bundle savedInstanceState){

    }

    /**
     * Create view model of each fragment.
     * If custom view model is set, get the custom view model.
     */
    private void initBinding() {
        variableId = getVariableId();
        // A non-null return is used as is and skips the reflection below.
        viewModel = getViewModelClass();
        if (viewModel == null) {
            Type type = getClass().getGenericSuperclass();
            Class<VM> modelClass;
            if (type instanceof ParameterizedType) {
                // Index 1 is VM in <V, VM, A>; this lookup reads the type arguments of the runtime
                // class's direct superclass.
                modelClass = (Class<VM>) ((ParameterizedType) type).getActualTypeArguments()[1];
            } else {
                //If no generic superclass then we can't use generics
                modelClass = (Class<VM>) BaseViewModel.class;
            }
            viewModel = createViewModel(modelClass);
        }
        // setVariable returns false and binds nothing when the layout does not declare this
        // variable id.
        binding.setVariable(variableId, viewModel);
        // Lets LiveData expressions in the layout update according to this fragment's lifecycle.
        binding.setLifecycleOwner(this);
        binding.getRoot().requestApplyInsets();
    }


    public <T extends ViewModel> T createViewModel(Class<T> viewModelClass) {
        ViewModelProvider.Factory factory = ViewModelFactory.getInstance(activityRef.getApplication());
        // ViewModelProvider(this, factory) keeps one instance per class for this fragment.
        return new ViewModelProvider(this, factory).get(viewModelClass);
    }

    @Override
    public void setupObservers() {
    }

    @Override
    public abstract void setupViews();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false);
        // Must be set before initBinding, because createViewModel reads the Application from
        // activityRef.
        activityRef = (A) getActivity();
        initBinding();
        setupViews();
        onPostBind(savedInstanceState);
        setupObservers();
        setupListeners();
        return binding.getRoot();
    }

    @Override
    public void setupListeners() {
    }
}
