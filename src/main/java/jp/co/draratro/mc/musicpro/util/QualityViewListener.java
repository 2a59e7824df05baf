/*
 * Listener for a popup rebuilt after the guide. It reaches the controller through the guide
 * listener chain and writes each reported state into the matching controller field, while a reset
 * clears busy.
 */
package jp.co.draratro.mc.musicpro.util;

class QualityViewListener implements HighQualityPageController.ViewListener {
    final ListDialogCallback listDialogCallback;

    QualityViewListener(ListDialogCallback listDialogCallback) {
        this.listDialogCallback = listDialogCallback;
    }

    @Override
    public void onReset() {
        this.listDialogCallback.guideListener.controller.clearBusy();
    }

    @Override
    public void onBusyChanged(boolean busy) {
        // Fields written here are the ones passed into the next rebuilt popup.
        this.listDialogCallback.guideListener.controller.dialogBusy = busy;
    }

    @Override
    public void onListDialogChanged(boolean show) {
        this.listDialogCallback.guideListener.controller.listDialogShown = show;
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        this.listDialogCallback.guideListener.controller.playing = playing;
    }

    @Override
    public void onPendingChanged(boolean pending) {
        this.listDialogCallback.guideListener.controller.hasPendingPurchase = pending;
    }
}
