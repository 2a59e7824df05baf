/*
 * Hosts a single fragment chosen by class at launch. launchFragmentWithIntent packs the fragment's
 * class and arguments into an intent for this activity. onCreate rebuilds the fragment by
 * reflection, marks it as restored when the activity is being recreated, clears the fragment
 * manager and shows the fragment in its container. Back presses go first to the fragments in the
 * manager's order, then to an optional BackHandler, and finally to the default behaviour.
 */
package jp.co.draratro.mc.musicpro.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.SinglePagePrivacyPolicyFragment;
import jp.co.draratro.mc.musicpro.ui.account.FreeTrialGuideFragment;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class BaseFragmentActivity extends AppCompatActivity {

  /**
   * Consulted by onBackPressed only after no fragment has taken the back press; null means there
   * is none.
   */
  private BackHandler backHandler;

  public static final String EXTRA_FRAGMENT = "fragment";
  public static final String EXTRA_ARGUMENTS = "arguments";
  public static final String EXTRA_IS_RESTORE = "isRestore";

  public interface BackHandler {

    /**
     * Handle back button
     *
     * @return if backPressed handled, then return true, else return false
     */
    boolean handleBack();
  }

  /**
   * launch fragment by dedicated container.
   */
  public static void launchFragment(Fragment fragment) {
    launchFragmentWithIntent(fragment, null);
  }

  public static void launchFragmentWithIntent(Fragment fragment, Intent intent) {
    if (intent == null) {
      intent = new Intent();
    }
    // Only the fragment's class and arguments travel, not the instance, so onCreate builds a new
    // one, and any state held outside getArguments does not reach it.
    intent.setClass(AppUtils.getActivity(), BaseFragmentActivity.class);
    intent.putExtra(EXTRA_FRAGMENT, fragment.getClass());
    intent.putExtra(EXTRA_ARGUMENTS, fragment.getArguments());
    // Started from the activity that AppUtils.getActivity returns, with request code 1, so that
    // activity receives the result.
    AppUtils.getActivity().startActivityForResult(intent, 1);
  }

  public BackHandler getBackHandler() {
    return backHandler;
  }

  /**
   * This and showFragment each commit asynchronously; the transactions run in commit order, so the
   * removal takes effect before the new fragment is added.
   */
  public void removeAllFragments() {
    List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    for (Fragment fragment : fragmentList) {
      ft.remove(fragment);
    }
    ft.commit();
  }

  /**
   * Show an fragment to a dedicated container.
   *
   * @param fragment Fragment to be showed
   * @param resId Dedicated container resource id
   */
  public synchronized void showFragment(Fragment fragment, int resId) {
    // Hides every other fragment the manager knows about and then adds or shows the target, all in
    // one transaction; resId matters only on the first add.
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    List<Fragment> fragments = getSupportFragmentManager().getFragments();

    for (Fragment f : fragments) {
      if (fragment != f) {
        ft.hide(f);
      }
    }

    // if fragment is not been added, then add it.
    if (!fragment.isAdded()) {
      // A fragment already added is not added again; one that is added but not visible goes
      // through ft.show instead.
      ft.add(resId, fragment);
    } else {
      if (!fragment.isVisible()) {
        ft.show(fragment);
      }
    }
    ft.commit();
  }

  @Override
  public void onBackPressed() {
    List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
    // handover back event to fragments sequentially.
    for (Fragment fragment : fragmentList) {
      // The first BaseDataBindingFragment whose shouldHandleBack returns true consumes the press;
      // one that returns false lets the loop move on to later fragments.
      if (fragment instanceof BaseDataBindingFragment
          && ((BaseDataBindingFragment) fragment).shouldHandleBack()) {
        return;
      }
      // For these two fragment types shouldHandleBack is called but its result does not matter:
      // the default back handling always follows and the BackHandler is skipped.
      if (fragment instanceof SinglePagePrivacyPolicyFragment) {
        ((SinglePagePrivacyPolicyFragment) fragment).shouldHandleBack();
        super.onBackPressed();
        return;
      }
      if (fragment instanceof FreeTrialGuideFragment) {
        ((FreeTrialGuideFragment) fragment).shouldHandleBack();
        super.onBackPressed();
        return;
      }
    }

    // If still not handled back event, then allow activity to handle it.
    if (getBackHandler() != null && getBackHandler().handleBack()) {
      return;
    }

    super.onBackPressed();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.Mipmap.activity_base_fragment);
    // Absent when the activity was started without launchFragmentWithIntent; the activity then
    // keeps its empty layout.
    Class fragmentClass = (Class) getIntent().getSerializableExtra(EXTRA_FRAGMENT);
    if (fragmentClass == null) {
      return;
    }
    Bundle bundle = getIntent().getBundleExtra(EXTRA_ARGUMENTS);
    Fragment fragment = null;
    try {
      // Class.newInstance needs an accessible no-argument constructor; if it fails, the error is
      // only printed and the activity shows nothing.
      fragment = (Fragment) fragmentClass.newInstance();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    }
    if (fragment == null) {
      return;
    }
    // A non-null savedInstanceState means the activity is being recreated, so the fragment gets
    // isRestore set to true, in a fresh bundle when no arguments were passed.
    if (savedInstanceState != null) {
      if (bundle == null) {
        bundle = new Bundle();
      }
      bundle.putBoolean(EXTRA_IS_RESTORE, true);
    }
    fragment.setArguments(bundle);
    // On recreation the fragment manager brings back the earlier fragments; removing them first
    // leaves only the new instance in the container.
    removeAllFragments();
    showFragment(fragment, ResourceIds.Layout2.fragment_container);
  }

  public void setBackHandler(BackHandler backHandler) {
    this.backHandler = backHandler;
  }
}
