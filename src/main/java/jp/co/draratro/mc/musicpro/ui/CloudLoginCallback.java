/*
 * Handles the result of the account-adding flow started by the guide page's purchase button. When
 * that flow is cancelled while the fragment still has an activity, it restarts the billing client
 * and checks the Google account again. If the check says no account is needed, it posts a
 * plan-price reload to the fragment.
 */
package jp.co.draratro.mc.musicpro.ui;

import java.util.List;

import jp.co.draratro.mc.musicpro.audio.cloud.CloudTaskListener;
import jp.co.draratro.mc.musicpro.util.LogUtils;

class CloudLoginCallback implements CloudTaskListener {
    final HighQualityGuideFragment owner;

    CloudLoginCallback(HighQualityGuideFragment owner) {
        this.owner = owner;
    }

    private void reloadPlanAfterLogin() {
        HighQualityGuideFragment.reloadPlan(owner);
    }

    /**
     * The reload changes view visibility, so it is posted through the fragment's main-looper
     * handler instead of running in this callback.
     */
    private void onLoginChecked(boolean requiredGoogleAccount) {
        if (requiredGoogleAccount) {
            LogUtils.error("login completed, but requiredGoogleAccount is true.");
            return;
        }
        owner.handler.post(this::reloadPlanAfterLogin);
    }

    @Override
    public void onFinished() {
        LogUtils.debug("this function should not be called.");
    }

    @Override
    public void onCancelled() {
        if (owner.getActivity() != null) {
            owner.billingManager.restartBillingClient();
            owner.billingManager.checkGoogleAccount(this::onLoginChecked);
        }
    }

    @Override
    public void onProgressUpdate(String message, List<Integer> params) {
        LogUtils.error(message);
    }
}
