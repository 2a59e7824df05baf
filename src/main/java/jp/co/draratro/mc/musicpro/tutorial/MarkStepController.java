/*
 * Turns the user events of a mark-type tutorial step into callback calls and pushes the step's
 * tips, arrow, mark and cancel parts to the tutorial view. setListener and setStepData from
 * TutorialStepBase must run before attachToView, onTap or onDismiss, because those read listener
 * and stepData without null checks. Which callback fires depends on the step id. The step host is
 * refreshed after taps and tip clicks.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import jp.co.draratro.mc.musicpro.util.MainHandler;

public class MarkStepController extends TutorialStepBase implements TutorialListener.TutorialEventListener {


    private TutorialListener.MarkStepCallback markCallback;

    public MarkStepController(TutorialListener.StepHost stepHost) {
        this.stepHost = stepHost;
    }

    @Override
    public void onTap() {// onClick
        // Step 1 asks for highlighting. Step 2 removes the highlight and then restarts, in that
        // order. Any other id only refreshes the host.
        if (stepData.getId() == 1) {
            if (markCallback != null) {
                markCallback.onHighlight();
            }

        } else if (stepData.getId() == 2) {
            if (markCallback != null) {
                markCallback.onUnhighlight();
                markCallback.onRestart();
            }
        }

        if (stepHost != null) {
            stepHost.refresh();
        }


    }

    @Override
    public void onCancel() {// close
        if (markCallback != null) {
            markCallback.onHidden();
        }
    }

    @Override
    public void onDismiss() {//click tips
        // Step 3 advances at once. Step 4 advances through onDelayedAdvance 500 ms later on the
        // main handler.
        if (markCallback != null && stepData.getId() == 3) {
            markCallback.onAdvance();
        }
        if (markCallback != null && stepData.getId() == 4) {
            // The runnable reads markCallback when it fires, not now, so whatever callback is set
            // at that moment gets the call; the host refresh below runs before it.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    markCallback.onDelayedAdvance();
                }
            }, 500);
        }


        if (stepHost != null) {
            stepHost.refresh();
        }
    }

    public void attachToView() {
        listener.setEventListener(this);
    }

    public void setMarkCallback(TutorialListener.MarkStepCallback callback) {
        markCallback = callback;
    }

    /**
     * Each part gets a show action with its data or a hide action, so the view drops what the last
     * step showed; nothing is sent without step data.
     */
    public void dispatchActions() {
        if (stepData != null) {
            if (stepData.getTips() != null) {
                listener.dispatchAction(TutorialListener.ACTION_SHOW_TUTORIAL_TIPS, this.stepData.getTips());
            } else {
                listener.dispatchAction(TutorialListener.ACTION_HIDE_TUTORIAL_TIPS, null);
            }

            if (stepData.getArrowData() != null) {
                listener.dispatchAction(TutorialListener.ACTION_SHOW_ARROW, this.stepData.getArrowData());
            } else {
                listener.dispatchAction(TutorialListener.ACTION_HIDE_ARROW, null);
            }
            if (this.stepData.getMarkData() != null) {
                listener.dispatchAction(TutorialListener.ACTION_SHOW_MARK, this.stepData.getMarkData());
            } else {
                listener.dispatchAction(TutorialListener.ACTION_HIDE_MARK, null);
            }

            if (this.stepData.getCancel() != null) {
                listener.dispatchAction(TutorialListener.ACTION_SHOW_CANCEL, this.stepData.getCancel());
            } else {
                listener.dispatchAction(TutorialListener.ACTION_HIDE_CANCEL, null);
            }

        }
    }
}
