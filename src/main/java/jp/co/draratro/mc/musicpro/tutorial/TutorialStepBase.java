/*
 * Holds the listener, step host and step data that the step controllers share; setListener and
 * setStepData must be called before a controller attaches or dispatches.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import jp.co.draratro.mc.musicpro.data.tutorial.Tutorial;

public class TutorialStepBase {

    protected TutorialListener listener;
    protected TutorialListener.StepHost stepHost;
    protected Tutorial.StepData stepData;


    public void setStepData(Tutorial.StepData stepData) {
        this.stepData = stepData;
    }

    public void setListener(TutorialListener listener) {
        this.listener = listener;
    }

}
