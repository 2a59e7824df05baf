/*
 * When the reshoot dialog is dismissed, logs the time since the setup's startTime as a move back
 * to the video edit page. It then restarts the fragment's start time, passes it to the pitch
 * loading view and dismisses the dialog fragment, allowing state loss.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.DialogInterface;

import jp.co.draratro.mc.musicpro.databinding.EditControlsBinding;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;

class ReshootDismissListener implements DialogInterface.OnDismissListener {
    final ReshootDialogSetup setup;

    ReshootDismissListener(ReshootDialogSetup aSetup) {
        setup = aSetup;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AnalyticsEvents.logScreenChanged("video_edit_reshoot_dialog", "video_edit_page", System.currentTimeMillis() - setup.startTime);
        VideoEditFragment.setStartTime(setup.fragment, System.currentTimeMillis());
        ((EditControlsBinding)setup.fragment.binding).pitchLoadingView.setStartTime(VideoEditFragment.getStartTime(setup.fragment));
        VideoEditFragment.getReshootDialog(setup.fragment).dismissAllowingStateLoss();
    }
}
