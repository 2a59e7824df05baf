/*
 * When the privacy policy is accepted, the controller resumes at checkCloudLogin with its page
 * name as the analytics source.
 */
package jp.co.draratro.mc.musicpro.util;

import jp.co.draratro.mc.musicpro.ui.PrivacyPolicyHelper;

class PolicyCallback implements PrivacyPolicyHelper.Callback {
    final HighQualityPageController controller;

    PolicyCallback(HighQualityPageController controller) {
        this.controller = controller;
    }

    @Override
    public void onAccepted() {
        this.controller.checkCloudLogin(this.controller.pageName);
    }
}
