/*
 * Sets up data-binding activities in a fixed order. onCreate inflates the layout through
 * DataBindingUtil and gets the view model from the subclass or from the shared ViewModelFactory.
 * It binds the view model to the layout variable, then calls setupViews, setupObservers and
 * setupListeners. An audio picker launcher is registered at construction, and the picked
 * document's intent goes to the view model's onIntentReceived.
 */
package jp.co.draratro.mc.musicpro.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import jp.co.draratro.mc.musicpro.ui.WelcomeActivity;

abstract public class BaseViewModelActivity<V extends ViewDataBinding, VM extends BaseViewModel> extends
    BaseActivity implements FragmentInitializer {

  public interface ResultCallback {

    void onSelected(WelcomeActivity.Step step, String outputUri, long timestamp);
  }

  protected V binding;
  protected VM viewModel;
  private int variableId;
  protected ActivityResultLauncher<Intent> resultLauncher;

  /**
   * registerForActivityResult must be called before the activity is started; registering in the
   * constructor meets that for every instance, including recreated ones.
   */
  public BaseViewModelActivity() {
    resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAudioPickerResult);
  }

  private void initBinding() {
    binding = DataBindingUtil.setContentView(this, getLayoutResId());
    variableId = getVariableId();
    viewModel = createViewModel();
    if (viewModel == null) {
      // When createViewModel returns null, the class comes from the second type argument of the
      // direct superclass. For example, a subclass declared as extending
      // BaseViewModelActivity<FooBinding, FooViewModel> yields FooViewModel; when the direct
      // superclass is not parameterized, BaseViewModel is used.
      Type t = getClass().getGenericSuperclass();
      // fall back to the base type when the ViewModel type argument is not available
      viewModel = (VM) obtainViewModel(this,
          t instanceof ParameterizedType
              ? (Class) ((ParameterizedType) t).getActualTypeArguments()[1]
              : BaseViewModel.class);
    }
    // The id from getVariableId must match a variable declared in the layout, or the view model is
    // not bound to it.
    binding.setVariable(variableId, viewModel);
    // allow the data binding to observe LiveData with the lifecycle of this Activity
    binding.setLifecycleOwner(this);
    // Asks for a fresh insets pass so views in the newly set content, such as inset-padding
    // layouts, receive window insets.
    binding.getRoot().requestApplyInsets();
  }

  /**
   * Obtains the ViewModel created by the shared ViewModelFactory.
   */
  public <T extends ViewModel> T obtainViewModel(FragmentActivity owner,
      Class<T> clazz) {
    // ViewModelProvider keeps one instance per owner and class, so repeated calls and recreated
    // activities get the same view model; the factory is used only to create it the first time.
    return new ViewModelProvider(owner, ViewModelFactory.getInstance(getApplication())).get(clazz);
  }

  /**
   * Uses the default factory rather than ViewModelFactory, so view models made through this
   * provider do not get the shared repository.
   */
  public static ViewModelProvider createViewModelProvider(FragmentActivity activity) {
    ViewModelProvider viewModelProvider = new ViewModelProvider(activity);
    return viewModelProvider;
  }

  public abstract int getVariableId();

  public abstract VM createViewModel();

  @Override
  public void setupObservers() {
  }

  @Override
  public void setupListeners() {
  }

  @Override
  public void initContent(Bundle savedInstanceState) {
  }

  @Override
  public abstract void setupViews();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The binding and view model must exist before setupViews and the observers run, which is why
    // initBinding comes first.
    initBinding();

    //assigns Views/UI Components to data member/properties
    setupViews();
    setupObservers();
    setupListeners();
  }

  private void onAudioPickerResult(ActivityResult result) {
    Intent data = result.getData();
    // When result.getData() is null nothing is forwarded; a result without a data URI is dropped too.
    if (data == null) {
      return;
    }
    if (viewModel != null && data.getData() != null) {
      viewModel.onIntentReceived(data);
    }
  }


  public void openAudioPicker() {
    // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE lists only documents that can be opened as a
    // stream; the initial URI is just a starting-location hint for the system picker.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setType("audio/*"); // Set the MIME type to filter audio files
    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
        Uri.parse("content://com.android.externalstorage.documents/document/primary:%2fMusic"));

    // The result comes back through onAudioPickerResult.
    resultLauncher.launch(intent);
  }
}
