package jp.co.draratro.mc.musicpro.ui;

import jp.co.draratro.mc.musicpro.idd.AgreementLogSender;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Results are only written to the debug log; nothing is retried or shown to the user.
 */
class AgreementLogCallback implements AgreementLogSender.AgreementCallback {

	final PrivacyPolicyFragment fragment;

	AgreementLogCallback(PrivacyPolicyFragment fragment) {
		this.fragment = fragment;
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
