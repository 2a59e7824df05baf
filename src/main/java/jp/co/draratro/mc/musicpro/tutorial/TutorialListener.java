/*
 * Contract between the step controllers and the tutorial view. Controllers send string actions
 * with typed data through dispatchAction. They receive taps, closes and tip clicks back through
 * TutorialEventListener. The nested callback interfaces carry step-specific events to the screen
 * running the tutorial, alongside smaller click and progress hooks.
 */
package jp.co.draratro.mc.musicpro.tutorial;

public interface TutorialListener {

    String ACTION_SHOW_ARROW = "ACTION_SHOW_ARROW";
    String ACTION_HIDE_ARROW = "ACTION_HIDE_ARROW";
    String ACTION_SHOW_TUTORIAL_TIPS = "ACTION_SHOW_TUTORIAL_TIPS";
    String ACTION_HIDE_TUTORIAL_TIPS = "ACTION_HIDE_TUTORIAL_TIPS";
    String ACTION_SHOW_MARK = "ACTION_SHOW_MARK";
    String ACTION_HIDE_MARK = "ACTION_HIDE_MARK";
    String ACTION_SHOW_CANCEL = "ACTION_SHOW_CANCEL";
    String ACTION_HIDE_CANCEL = "ACTION_HIDE_CANCEL";
    String ACTION_UPDATE_MARK_POSITION = "ACTION_UPDATE_MARK_POSITION";
    String ACTION_UPDATE_ARROW_POSITION = "ACTION_UPDATE_ARROW_POSITION";


    /**
     * Alignment values compared against step data; TutorialSence's showCancel acts on left, right
     * and center.
     */
    String ALIGN_LEFT = "left";
    String ALIGN_RIGHT = "right";
    String ALIGN_TOP = "top";
    String ALIGN_BOTTOM = "bottom";
    String ALIGN_CENTER = "center";

    void setStepIndex(int index);

    <T> void dispatchAction(String action, T data);

    void setEventListener(TutorialEventListener listener);

    interface TutorialEventListener {
        void onTap();

        void onCancel();

        void onDismiss();
    }

    interface MarkStepCallback extends StepCallback {
        void onRestart();

        void onAdvance();

        void onDelayedAdvance();

        void onHighlight();

        void onUnhighlight();

        void onMoveToAudioEditor();
    }

    interface ArrowStepCallback extends StepCallback {
        void onNext();

        void onBack();
    }

    public interface StepCallback {

        void onShown();

        void onHidden();
    }

    interface StepHost {
        void onStepClick();

        void refresh();
    }

    interface TipsListener {
        void onTipsClick();
    }

    interface CloseListener {
        void close();
    }

    interface ProgressListener {
        void onProgress(int progress);
    }
}
