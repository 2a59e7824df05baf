/*
 * Second-stage reconnect callback used after the account prompt is cancelled: on connect it
 * replays the stored request through reconnectAndNotify, which sets yet another callback; on
 * failure it drops the manager's purchase callback.
 */
package jp.co.draratro.mc.musicpro.billing;

import jp.co.draratro.mc.musicpro.util.LogUtils;

class ReconnectListener implements PurchaseManager.ReconnectCallback {

    private final ReloginListener reloginListener;

    public ReconnectListener(ReloginListener reloginListener) {
        this.reloginListener = reloginListener;
    }

    @Override
    public void onConnected() {
        PlanStateRetryTask retryTask = reloginListener.retryTask;
        retryTask.manager.reconnectAndNotify(retryTask.type, retryTask.size, retryTask.purchaseFlag);
    }

    @Override
    public void onConnectFailed() {
        LogUtils.error("connection failed...");
        reloginListener.retryTask.manager.mPurchaseCallback = null;
    }
}
