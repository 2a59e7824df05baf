/*
 * Reacts to the account request that the payment dialog's confirm button starts, and turns that
 * request's cancel callback into a plan action. onCancelled reads the dialog's step: steps 2, 3
 * and 5 lead to the basic-plan request, step 4 to the data charge, and any other mode to the
 * free-trial check. For steps 2 to 5, an empty "StudioTuningNoteTips" preference puts a
 * NoteTipsDialog first, and its positive button then starts the request; otherwise the request
 * starts at once. Every action goes back through PaymentDialog's package-private getters and
 * request methods.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.text.TextUtils;
import android.view.View;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudTaskListener;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.NoteTipsDialog;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

/**
 * Listener for the account request started from the payment dialog's confirm button.
 */
class PaymentCallback implements CloudTaskListener {
    /**
     * Source of the mode, host fragment manager, openTime and plan manager, and target of the
     * request calls.
     */
    final PaymentDialog dialog;
    final ProjectStore project;

    PaymentCallback(PaymentDialog paymentDialog, ProjectStore project) {
        this.dialog = paymentDialog;
        this.project = project;
    }

    /**
     * Only the positive button acts. Resetting openTime first makes the screen-change event that
     * requestDataCharge logs measure time from this click, not from when the payment dialog was
     * shown.
     */
    private void handleDataChargeClick(ProjectStore project, View v) {
        if (v.getId() == ResourceIds.Layout2.positive_button) {
            dialog.setOpenTime(System.currentTimeMillis());
            dialog.requestDataCharge(project);
        }
    }

    private void handleBasicPlanClick(ProjectStore project, View v) {
        if (v.getId() == ResourceIds.Layout2.positive_button) {
            dialog.setOpenTime(System.currentTimeMillis());
            dialog.requestBasicPlan(project);
        }
    }

    /**
     * Runs on a TaskExecutor worker: logs the free-trial click as (1, 1) and bumps that day's
     * free-trial counter in the store.
     */
    private static void logFreeTrial(ProjectStore store) {
        AnalyticsEvents.logFreeTrialClicked(1, 1);
        store.incrementDailyCount("count_free_trial");
    }

    private void handleFreeTrialClick(ProjectStore project, View v) {
        // The free-trial path starts the basic plan check without resetting openTime or sending a
        // screen-change event.
        if (v.getId() == ResourceIds.Layout2.positive_button) {
            dialog.getPlanManager().purchaseSizeRestorable(dialog.getFileSize());
            TaskExecutor.getInstance().execute(()->logFreeTrial(project));
        }
    }

    /**
     * Only logs, so a finished account request starts no purchase.
     */
    @Override
    public void onFinished() {
        LogUtils.debug("This function should not be called.");
    }

    @Override
    public void onCancelled() {
        int mode = dialog.getMode();
        if (mode == PaymentDialog.STEP_TWO || mode == PaymentDialog.STEP_THREE) {
            // An empty preference means the tips dialog comes first. Its tag carries the step;
            // mode 3 gives "high_quality_payment_page_3".
            if (TextUtils.isEmpty(PreferenceStore.getString("StudioTuningNoteTips", ""))) {
                NoteTipsDialog.show(
                    dialog.getHostFragmentManager(),
                        "high_quality_payment_page_" + dialog.getMode(),
                        dialog.getOpenTime(),
                    v -> handleBasicPlanClick(project, v)
                );
            } else {
                dialog.requestBasicPlan(project);
            }
        } else if (mode == PaymentDialog.STEP_FOUR) {
            if (TextUtils.isEmpty(PreferenceStore.getString("StudioTuningNoteTips", ""))) {
                NoteTipsDialog.show(
                    dialog.getHostFragmentManager(),
                        "high_quality_payment_page_" + dialog.getMode(),
                        dialog.getOpenTime(),
                    v -> handleDataChargeClick(project, v)
                );
            } else {
                dialog.requestDataCharge(project);
            }
        } else if (mode == PaymentDialog.STEP_FIVE) {
            if (TextUtils.isEmpty(PreferenceStore.getString("StudioTuningNoteTips", ""))) {
                NoteTipsDialog.show(
                    dialog.getHostFragmentManager(),
                        "high_quality_payment_page_" + dialog.getMode(),
                        dialog.getOpenTime(),
                    v -> handleBasicPlanClick(project, v)
                );
            } else {
                dialog.requestBasicPlan(project);
            }
        } else {
            // Step one and any unrecognised mode always show the tips dialog, whatever the
            // preference holds. The tag uses STEP_ONE, so every such mode is labelled page 1.
            NoteTipsDialog.show(
                dialog.getHostFragmentManager(),
                "high_quality_payment_page_" + PaymentDialog.STEP_ONE,
                dialog.getOpenTime(),
                v -> handleFreeTrialClick(project, v)
            );
        }
    }

    @Override
    public void onProgressUpdate(String results, List<Integer> progress) {
       // The results string is logged as an error, and the progress list is ignored.
       LogUtils.error(results);
    }
}
