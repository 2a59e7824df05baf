/*
 * Listener for the network error dialog raised during the privacy policy step. The positive button
 * removes the policy view from the controller's root view, and the negative button does nothing.
 */
package jp.co.draratro.mc.musicpro.util;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.draratro.mc.musicpro.ui.PrivacyPolicyHelper;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;

class NetworkErrorCallback implements SimpleDialog.SimpleDialogListener {
    final HighQualityPageController controller;

    NetworkErrorCallback(HighQualityPageController controller) {
        this.controller = controller;
    }

    @Override
    public void onPositive() {
        PrivacyPolicyHelper.removePolicyView((AppCompatActivity) this.controller.fragment.requireActivity(), this.controller.rootView);
    }

    @Override
    public void onNegative() {
    }
}
