/*
 * Listens to the account-adding flow started from the plan dialog. On cancel, while the fragment
 * is still attached, it restarts the billing client and checks the account. A not-logged-in result
 * posts a fresh plan-details load onto the dialog's main handler. A logged-in result and any
 * progress message are only logged.
 */
package jp.co.draratro.mc.musicpro.ui;

import java.util.List;

import jp.co.draratro.mc.musicpro.audio.cloud.CloudTaskListener;
import jp.co.draratro.mc.musicpro.util.LogUtils;

class LoginCallback implements CloudTaskListener {
    final PlanDialogFragment fragment;

    LoginCallback(PlanDialogFragment aFragment) {
        fragment = aFragment;
    }

    private void reloadAfterLogin() {
        PlanDialogFragment.requestPlanDetails(fragment);
    }

    private void onLoginResult(boolean aLoggedIn) {
        if (aLoggedIn) {
            LogUtils.error("login completed, but requiredGoogleAccount is true.");
        } else {
            fragment.mainHandler.post(() -> reloadAfterLogin());
        }
    }

    @Override
    public void onFinished() {
        LogUtils.debug("this function should not be called.");
    }

    @Override
    public void onCancelled() {
        if (fragment.getActivity() != null) {
            // Restart billing client and connect again.
            fragment.billingManager.restartBillingClient();
            fragment.billingManager.checkGoogleAccount((loggedIn) -> onLoginResult(loggedIn));
        }
    }

    @Override
    public void onProgressUpdate(String progressMsg, List<Integer> params) {
        LogUtils.error(progressMsg);
    }
}
