/*
 * Handles clicks from the high-quality popup for a HighQualityPageController. A click on the
 * quality select button only reports loading to the controller's callback. Any other click clears
 * the controller's busy flag and posts the guide to run on a later pass. The guide dismisses the
 * current popup, and its callbacks either re-enter the cloud login check or rebuild the popup from
 * the controller's stored state.
 */
package jp.co.draratro.mc.musicpro.util;

import android.view.View;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.ui.GuideFragment;

class GuideClickListener implements View.OnClickListener {
    final HighQualityPageController controller;

    GuideClickListener(HighQualityPageController controller) {
        this.controller = controller;
    }

    private void showGuideStep4() {
        this.controller.checkCloudLogin("high_quality_guide_page_4");
    }

    private void showGuideStep1() {
        // If the fragment is detached there is no activity to host the guide, so nothing is logged
        // or shown.
        if (this.controller.fragment.getActivity() == null) {
            return;
        }
        AnalyticsEvents.logScreenChanged("high_quality_select_page", "high_quality_guide_page_1", System.currentTimeMillis() - this.controller.editOpenTime);
        GuideFragment.showGuideWithCompletion(this.controller.fragment.getActivity(), this.controller.fragment.getParentFragmentManager(), this.controller.rootView, () -> {
            this.showGuideStep4();
        }, "high_quality_select_page", new ListDialogCallback(this));
        this.controller.qualityView.dismissAndCancel(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.Layout2.quality_select_button) {
            if (this.controller.callback != null) {
                this.controller.callback.onLoadingChanged(true);
            }
        } else {
            // Guide step 1
            this.controller.clearBusy();
            AppUtils.post(() -> {
                this.showGuideStep1();
            });
        }
    }
}
