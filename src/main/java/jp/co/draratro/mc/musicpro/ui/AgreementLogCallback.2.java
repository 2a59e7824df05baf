package jp.co.draratro.mc.musicpro.ui;

import jp.co.draratro.mc.musicpro.idd.AgreementLogSender;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Result of sending the agreement log. Both outcomes are only logged and do not change the welcome
 * flow.
 */
class AgreementLogCallback implements AgreementLogSender.AgreementCallback {

    final WelcomeActivity owner;

    AgreementLogCallback(WelcomeActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String message) {
        LogUtils.debug("AgreementLogCallback onFailed: " + message);
    }

    @Override
    public void onSuccess() {
        LogUtils.debug("AgreementLogCallback onSucceeded");
    }
}
