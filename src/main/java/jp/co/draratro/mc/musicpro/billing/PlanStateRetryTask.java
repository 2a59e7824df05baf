/*
 * Holds one pending purchase request (plan type, size, force flag) and replays it through
 * applyPurchaseState once billing setup succeeds. If setup fails, it reports ERROR_CLIENT_NULL,
 * deletes the plan files and starts an account add through GoogleAuthManager.
 */
package jp.co.draratro.mc.musicpro.billing;

import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.util.LogUtils;

class PlanStateRetryTask implements PurchaseManager.ReconnectCallback {

    final PurchaseManager manager;

    final long size;

    final int type;

    final boolean purchaseFlag;

    public PlanStateRetryTask(PurchaseManager manager, final int type, final long size, final boolean force) {
        this.manager = manager;
        this.type = type;
        this.size = size;
        this.purchaseFlag = force;
    }

    @Override
    public void onConnected() {
        manager.applyPurchaseState(type, size, purchaseFlag);
    }

    @Override
    public void onConnectFailed() {
        LogUtils.error("Purchase error: client = " + manager.mClient);

        if (manager.mPurchaseCallback != null) {
            manager.mPurchaseCallback.onError(PurchaseManager.ERROR_CLIENT_NULL);
        }
        manager.clearPlanFiles();
        // The ReloginListener keeps this task, so its cancel path can replay the same request
        // after reconnecting.
        GoogleAuthManager.getInstance(manager.mActivity).addAccountWithCallback(new ReloginListener(this));
    }
}
