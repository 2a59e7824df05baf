/*
 * Turns the user events of an arrow-type tutorial step into callback calls and pushes the step's
 * display parts to the tutorial view. After setListener and setStepData, attachToView registers
 * this controller as the view's event listener. dispatchActions then sends one show or hide action
 * for each of the tips, arrow, mark and cancel parts. Taps and tip clicks afterwards ask the step
 * host to refresh.
 */
package jp.co.draratro.mc.musicpro.tutorial;

public class ArrowStepController extends TutorialStepBase implements TutorialListener.TutorialEventListener{



    private TutorialListener.ArrowStepCallback arrowCallback;

    public ArrowStepController(TutorialListener.StepHost stepHost) {
        this.stepHost = stepHost;
    }

    @Override
    public void onTap() {// onClick
        // arrowCallback is tested first, so stepData is not read when no callback is set. Step 7
        // never forwards, step 10 maps to onNext, step 11 maps to onBack, and any other id only
        // refreshes.
        if(arrowCallback != null && stepData.getId() != 7) {
            if(stepData.getId() == 10) {
                arrowCallback.onNext();
            } else if(stepData.getId() == 11) {
                arrowCallback.onBack();
            }
        }

        // The refresh runs after any callback and on every tap, step 7 included.
        if(stepHost != null) {
            stepHost.refresh();
        }
    }

    @Override
    public void onCancel() {// close
        if(arrowCallback != null) {
            arrowCallback.onHidden();
        }
    }

    @Override
    public void onDismiss() {//click tips
        if(stepHost != null) {
            stepHost.refresh();
        }
    }






    /**
     * The listener must already be set through setListener; otherwise this call fails on a null
     * listener.
     */
    public void attachToView() {
        listener.setEventListener(this);
    }

    public void setArrowCallback(TutorialListener.ArrowStepCallback callback) {
        arrowCallback = callback;
    }

    public void dispatchActions() {
        // Each part gets either a show action with its data or a hide action, so nothing from the
        // previous step stays on screen; without step data nothing is sent.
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
