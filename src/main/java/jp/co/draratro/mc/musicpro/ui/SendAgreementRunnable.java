/*
 * Sends one prepared agreement request to the mail-agreement endpoint and hands the reply to
 * AgreementResponseHandler. It is run by the TaskExecutor that sendAgreementRequest submits it to.
 */
package jp.co.draratro.mc.musicpro.ui;

import jp.co.draratro.mc.musicpro.util.AwsApiClient;

import org.json.JSONObject;

class SendAgreementRunnable implements Runnable {
    final JSONObject payload;
    final boolean agreed;
    final boolean includeAgreementMail;
    final MailDeliveryController.ResultCallback callback;

    SendAgreementRunnable(JSONObject payload, boolean agreed, boolean includeAgreementMail, MailDeliveryController.ResultCallback callback) {
        this.payload = payload;
        this.agreed = agreed;
        this.includeAgreementMail = includeAgreementMail;
        this.callback = callback;
    }

    public void run() {
        // Holding the class lock means requests issued from these objects run one at a time, in
        // lock order.
        synchronized (MailDeliveryController.class) {
            AwsApiClient.requestApiSync("api/v1/account/agreement/mail", this.payload, new AgreementResponseHandler(this));
        }
    }
}
