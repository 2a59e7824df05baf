package jp.co.draratro.mc.musicpro.ui;

import jp.co.draratro.mc.musicpro.idd.AgreementLogSender;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Results are only written to the debug log; nothing is retried or shown to the user.
 * Result of sending the agreement log. Both outcomes are only logged and do not change the welcome
 * flow.
 */
class AgreementLogCallback implements AgreementLogSender.AgreementCallback {

	final PrivacyPolicyFragment fragment;

    final WelcomeActivity owner;

	AgreementLogCallback(PrivacyPolicyFragment fragment) {
		this.fragment = fragment;
		this.owner = null;
	}

    AgreementLogCallback(WelcomeActivity owner) {
        this.fragment = null;
        this.owner = owner;
    }

	@Override
	public void onSuccess() {
		LogUtils.debug("AgreementLogCallback onSucceeded");
	}

	@Override
	public void onError(String message) {
		LogUtils.debug("AgreementLogCallback onFailed: " + message);
	}
}
