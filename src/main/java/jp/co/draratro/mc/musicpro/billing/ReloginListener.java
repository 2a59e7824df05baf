/*
 * Receives the outcome of the account add started by PlanStateRetryTask. Only cancellation acts:
 * it registers a ReconnectListener and reconnects if no client exists; finishing only logs, and
 * progress text is logged as an error.
 */
package jp.co.draratro.mc.musicpro.billing;

import java.util.List;

import jp.co.draratro.mc.musicpro.audio.cloud.CloudTaskListener;
import jp.co.draratro.mc.musicpro.util.LogUtils;

class ReloginListener implements CloudTaskListener {

    final PlanStateRetryTask retryTask;

    public ReloginListener(PlanStateRetryTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void onFinished() {
        LogUtils.debug("Google login again");
    }

    @Override
    public void onCancelled() {
        retryTask.manager.setReconnectCallback(new ReconnectListener(this));
    }

    @Override
    public void onProgressUpdate(final String value, final List<Integer> totalSize) {
        LogUtils.error(value);
    }
}
