/*
 * Video mixer version of VolumePanel. It pins its panel view across the full width of the given
 * ConstraintLayout, just above an anchor view. It shows one-time tip dialogs for the guide,
 * equalizer, compressor and reverb tabs, and counts tab opens on a background executor. Each tip
 * reads a PreferenceStore flag, shows a dialog that an outside touch cannot close, and sets the
 * flag right after show, not when the dialog is dismissed.
 */
package jp.co.draratro.mc.musicpro.ui.view.volume;

import android.app.Dialog;
import android.text.TextUtils;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.view.PitchLoadingView;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class MixingTabWarnings extends VolumePanel {
    public MixingTabWarnings(ConstraintLayout mixerLayout, int anchorViewId, VolumePanelListener listener, PitchLoadingView pitchLoadingView) {
        super(mixerLayout, listener, pitchLoadingView);
        // Cloning copies the layout's current constraints, so applyTo changes only what is set for
        // panelView. The other children keep their constraints. super must already have created
        // panelView.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mixerLayout);
        // MATCH_CONSTRAINT lets the start and end links to the parent set the width.
        constraintSet.constrainWidth(panelView.getId(), ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(panelView.getId(), ConstraintSet.WRAP_CONTENT);
        // The panel's bottom attaches to the top of the view with id anchorViewId.
        constraintSet.connect(panelView.getId(), ConstraintSet.BOTTOM, anchorViewId, ConstraintSet.TOP, AppUtils.getDimensionSizeRes(
                R.dimen.volume_panel_margin_bottom));
        constraintSet.connect(panelView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        constraintSet.connect(panelView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        constraintSet.applyTo(mixerLayout);
    }

    @Override
    public void showGuideTip() {
        PreferenceStore preferenceStore = new PreferenceStore(AppUtils.getAppContext());
        // The guide tip is gated by the PitchTips flag pair.
        if (!preferenceStore.isPitchTipsShown()) {
            String tipMessage = AppUtils.getFormattedString(R.string.guide_tip_message);
            String tipNote = AppUtils.getFormattedString(R.string.guide_tip_note);
            // Puts a blank line between the message and the note. The equalizer tip uses a single
            // newline.
            String mainText = tipMessage + "\n\n" + tipNote;

            new DialogNormal<>()
                    .setTitle(R.string.guide_tip_title)
                    .setMessage(mainText)
                    .setOkButton(null)
                    .setOnShowListener((dialog, alertDialog) ->
                            lockGuideTipDialog(dialog, alertDialog))
                    .show();

            // Runs as soon as show returns, so the next call skips the tip even if the user never
            // pressed OK.
            preferenceStore.setPitchTipsShown();
        }
    }

    @Override
    public void showEqualizerTip() {
        PreferenceStore preferenceStore = new PreferenceStore(AppUtils.getAppContext());
        if (!preferenceStore.isEqualizerTipsShown()) {
            String tipMessage = AppUtils.getFormattedString(R.string.equalizer_tip_message);
            String tipNote = AppUtils.getFormattedString(R.string.equalizer_tip_note);

            new DialogNormal<>()
                    .setTitle(R.string.equalizer_tip_title)
                    .setMessage(tipMessage + "\n" + tipNote)
                    .setOkButton(null)
                    .setOnShowListener((dialog, alertDialog) ->
                            lockEqualizerTipDialog(dialog, alertDialog))
                    .show();

            preferenceStore.setEqualizerTipsShown();
        }
    }

    @Override
    public void showCompressorTip() {
        PreferenceStore preferenceStore = new PreferenceStore(AppUtils.getAppContext());
        if (!preferenceStore.isCompTipsShown()) {
            String message = "" + AppUtils.getFormattedString(R.string.compressor_tip_message);

            new DialogNormal<>()
                    .setTitle(R.string.compressor_tip_title)
                    .setMessage(message)
                    .setOkButton(null)
                    .setOnShowListener((dialog, alertDialog) ->
                            lockCompressorTipDialog(dialog, alertDialog))
                    .show();

            preferenceStore.setCompTipsShown();
        }
    }

    @Override
    public void showReverbTip() {
        // This tip has no title. One PreferenceStore instance reads the flag and a second one
        // writes it.
        if (!new PreferenceStore(AppUtils.getAppContext()).isReverbTipsShown()) {
            String message = AppUtils.getFormattedString(R.string.reverb_tip_message);

            new DialogNormal<>()
                    .setMessage(message)
                    .setOkButton(null)
                    .setOnShowListener((dialog, alertDialog) -> lockReverbTipDialog(dialog, alertDialog))
                    .show();

            new PreferenceStore(AppUtils.getAppContext()).setReverbTipsShown();
        }
    }

    /**
     * The four lock helpers do the same thing: an outside touch no longer closes the dialog.
     * Back-key cancel is left to the dialog's own cancelable setting, which is not changed here.
     */
    private static void lockGuideTipDialog(final DialogNormal dialog, Dialog alertDialog) {
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private static void lockEqualizerTipDialog(final DialogNormal dialog, Dialog alertDialog) {
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private static void lockCompressorTipDialog(final DialogNormal dialog, Dialog alertDialog) {
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private static void lockReverbTipDialog(final DialogNormal dialog, Dialog alertDialog) {
        alertDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.mixing_panel_video;
    }

    @Override
    protected void countTabOpened(PanelTab tab) {
        // The count is written on the TaskExecutor thread, not on the caller's thread.
        TaskExecutor.getInstance().execute(() -> logTabOpened(tab));
    }

    private static void logTabOpened(PanelTab tab) {
        String key = "";
        // Each counted tab has its own daily-count key. VOLUME and any other tab leave the key
        // empty, so nothing is counted for them.
        switch (tab) {
            case REVERB:
                key = "mixing_reverb_tab_opened_video_count";
                break;
            case EQUALIZER:
                key = "mixing_eq_tab_opened_video_count";
                break;
            case COMPRESSOR:
                key = "mixing_comp_tab_opened_video_count";
                break;
            case PITCH:
                key = "mixing_pitch_tab_opened_video_count";
        }

        if (!TextUtils.isEmpty(key)) {
            ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(key);
        }
    }
}
