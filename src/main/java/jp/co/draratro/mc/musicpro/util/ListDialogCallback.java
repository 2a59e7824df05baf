/*
 * Guide completion listener that rebuilds the controller's HighQualityPopup from the stored
 * purchase info, mode, page type and the four mirrored flags. The popup reopens with the state it
 * had before the guide dismissed it, and QualityViewListener keeps those flags in sync.
 */
package jp.co.draratro.mc.musicpro.util;

import jp.co.draratro.mc.musicpro.ui.GuideFragment;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityPopup;

class ListDialogCallback implements GuideFragment.CompletionListener {
    final GuideClickListener guideListener;

    ListDialogCallback(GuideClickListener guideListener) {
        this.guideListener = guideListener;
    }

    @Override
    public void onComplete() {
        HighQualityPageController controller = this.guideListener.controller;
        int mode = controller.callback != null ? controller.callback.getMode() : 1;
        controller.qualityView = new HighQualityPopup(controller.fragment.requireActivity(), controller.viewModel, controller.fragment.getLayoutInflater(), controller.purchaseInfo, controller.fragment.getParentFragmentManager(), mode, controller.pageType, new QualityViewListener(this), controller.guideListener, controller.hasPendingPurchase, controller.listDialogShown, controller.playing, controller.dialogBusy);
        controller.qualityView.show(controller.rootView);
    }
}
