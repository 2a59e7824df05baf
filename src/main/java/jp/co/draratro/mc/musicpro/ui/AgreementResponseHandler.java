/*
 * Turns the agreement endpoint's JSON reply into an outcome for the ResultCallback held by the
 * SendAgreementRunnable that sent the request. Both outcomes are delivered through
 * MailDeliveryController's notify methods.
 */
package jp.co.draratro.mc.musicpro.ui;

import jp.co.draratro.mc.musicpro.util.AwsApiClient;

import org.json.JSONObject;

class AgreementResponseHandler implements AwsApiClient.ApiCallback {
    final SendAgreementRunnable runnable;

    AgreementResponseHandler(SendAgreementRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResponse(JSONObject response) {
        SendAgreementRunnable request = this.runnable;
        boolean agreed = request.agreed;
        try {
            // When a change was sent, a "msg" of "success" confirms it, and the locally requested
            // value is reported rather than one read from the reply.
            if (request.includeAgreementMail) {
                String message = response.getString("msg");
                if (!message.equals("success")) {
                    MailDeliveryController.notifyFailure(this.runnable.callback);
                    return;
                } else {
                    MailDeliveryController.notifySuccess(this.runnable.callback, agreed);
                    return;
                }
            }
            // A read-only request takes the stored answer from the reply; a missing or non-boolean
            // key throws and is reported as failure by the catch.
            boolean serverAgreed = response.getBoolean(MailDeliveryController.JSON_KEY_AGREEMENT_MAIL);
            MailDeliveryController.notifySuccess(this.runnable.callback, serverAgreed);
        } catch (Exception e) {
            MailDeliveryController.notifyFailure(this.runnable.callback);
        }
    }
}
