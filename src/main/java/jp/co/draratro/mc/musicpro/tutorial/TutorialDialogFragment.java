/*
 * Shows the tutorial as a full-screen, non-focusable overlay dialog and moves it through steps on
 * the recording and audio editor pages. showStep records the page and step, starts wave-copy tasks
 * and adds the fragment. onCreateView inflates the layout, finds the overlay and wires the
 * controller for that page. onResume and refresh hand the current StepData to that controller to
 * dispatch its actions. TutorialManager pushes target rectangles in through updateMarkPosition and
 * updateArrowPosition. The static currentStep is shared with TutorialHelper, which uses it to pick
 * delays.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.tutorial.Tutorial;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;

/**
 * Overlay dialog that shows the tutorial steps of the recording page
 * and the audio editor page.
 */

public class TutorialDialogFragment extends DialogFragment implements TutorialListener.StepHost {

    /**
     * Filled in onCreate with the real display size, which includes the system bar areas.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    /**
     * Static, so every instance and TutorialHelper read the same value; refresh increments it and
     * persists it under "TutorialCurrentStep".
     */
    public static int currentStep;
    /**
     * Page names are compared with pageName and with StepData.getNextpage() to decide where the
     * tutorial goes next.
     */
    public static String RECORDING_PAGE = "PAGE_RECORDING";
    public static String AUDIO_EDITOR_PAGE = "PAGE_AUDIOEDITOR";

    public static String NONE_PAGE = "none";
    private MarkStepController recordingPresenter;
    private ArrowStepController audioEditorPresenter;
    private String pageName;
    private TutorialListener overlay;

    private View rootView;
    private TutorialListener.ArrowStepCallback arrowCallback;
    private TutorialListener.MarkStepCallback markCallback;
    private TutorialListener.ProgressListener stepCompleteListener;
    private Tutorial.StepData stepData;

    /**
     * Must run after overlay is found, since the listener it passes is that view. Both controllers
     * are always created, but only the one matching pageName gets the listener, is attached and
     * gets its callback.
     */
    private void setupPresenter() {
        recordingPresenter = new MarkStepController(this);
        audioEditorPresenter = new ArrowStepController(this);

        if (RECORDING_PAGE.equals(pageName)) {
            recordingPresenter.setListener(overlay);
            recordingPresenter.attachToView();
            recordingPresenter.setMarkCallback(markCallback);
        } else if (AUDIO_EDITOR_PAGE.equals(pageName)) {
            audioEditorPresenter.setListener(overlay);
            audioEditorPresenter.attachToView();
            audioEditorPresenter.setArrowCallback(arrowCallback);
        }
    }


    /**
     * Stored in arrowCallback, which only the audio editor controller receives.
     */
    public void setArrowListener(TutorialListener.ArrowStepCallback arrowStepCallback) {
        this.arrowCallback = arrowStepCallback;
    }
    /**
     * Stored in markCallback, which only the recording controller receives and refresh calls on
     * moving to the audio editor.
     */
    public void setMarkListener(TutorialListener.MarkStepCallback markStepListener) {
        this.markCallback = markStepListener;
    }
    /**
     * refresh calls this listener with the new step number after the step's actions are
     * dispatched.
     */
    public void setStepCompleteListener(TutorialListener.ProgressListener onProgressChanged) {
        this.stepCompleteListener = onProgressChanged;
    }
    /**
     * getInsetsController is an API 30 method; when it returns null the bars stay visible.
     */
    private static void hideSystemBars(Window window, DialogInterface dialogInterface) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars());
            controller.hide(WindowInsets.Type.navigationBars());
        }
    }

    private void startLoadTask(int fileType){
        // Copies a tutorial wave file into the current project, chosen by fileType.
        new TutorialWaveCopyTask(ProjectManager.getInstance().getProjectId(), fileType, new TutorialWaveCopyTask.WaveCopyListener() {
            @Override
            public void onWaveCopied(boolean success, File targetFile) {

            }
        }).execute(AppUtils.getAppContext());
    }


    /**
     * If the fragment is already added, it is dismissed first and then added again under its
     * class-name tag.
     */
    public void show(@NonNull FragmentManager manager) {
        if (isAdded()) {
            dismissSafely();
        }
        androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(this, getClass().toString()).commit();
    }
    /**
     * page must be non-null. stepData is looked up before the fragment is added so onResume has
     * data to dispatch. The recording page copies file type 2, and any other page copies types 3
     * and 5.
     */
    public void showStep(@NonNull FragmentManager manager, String page, int step) {
        this.pageName = page; currentStep = step;
        this.stepData  = TutorialHelper.getStepData(step);
        if(page.equals(RECORDING_PAGE)){
            startLoadTask(2);
        } else {
            startLoadTask(3); startLoadTask(5);
        }

        if (isAdded()) {
            dismissSafely();
        }
        androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(this, getClass().toString()).commit();

    }
    public void clearStepCompleteListener() {
        this.stepCompleteListener = null;
    }
    /**
     * Does nothing until onCreateView has found the overlay.
     */
    public void updateArrowPosition(Rect rect){
        if(overlay!=null) {
            overlay.dispatchAction("ACTION_UPDATE_ARROW_POSITION", rect);
        }
    }

    /**
     * On steps 3 and 4 (STEP_KIND_RECORD and STEP_KIND_MIX) the rectangle is dropped and the mark
     * stays where it is.
     */
    public void updateMarkPosition(Rect rect){
        if(overlay!=null) {
            if (currentStep == TutorialConstants.STEP_KIND_RECORD
            || currentStep == TutorialConstants.STEP_KIND_MIX) {
            } else {
                overlay.dispatchAction("ACTION_UPDATE_MARK_POSITION", rect);
            }
        }
    }
    @Override
    public void onStepClick() {
        dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.TutorialDialogTheme;
    }
    @Override
    public void refresh() {
        // Pre-increment: the new step is stored and used by every line below, including the delay
        // flashBackground picks for step 5.
        PreferenceStore.putString("TutorialCurrentStep", String.valueOf(++currentStep));

        TutorialHelper.flashBackground(rootView);

        // When the next page differs, no actions are dispatched here; moving to the audio editor
        // needs markCallback set, and any other page value returns without dismissing. pageName
        // must be non-null.
        if(stepData!=null && !pageName.equals(stepData.getNextpage())){
            // stepData still holds the previous step here, so its next page decides the move.
            // Leaving for the audio editor needs markCallback set, or this throws.
            if(AUDIO_EDITOR_PAGE.equals(stepData.getNextpage())) {
                markCallback.onMoveToAudioEditor();
                dismissSafely();
            } else if (NONE_PAGE.equals(stepData.getNextpage())){
                //step complete
                dismissSafely();
            }
            return;
        }

        // Step ids come from the JSON data, so a step with no entry gives null data to the
        // controller.
        stepData = TutorialHelper.getStepData(currentStep);

        if (RECORDING_PAGE.equals(pageName)) {
            recordingPresenter.setStepData(stepData);
            recordingPresenter.dispatchActions();
        } else if (AUDIO_EDITOR_PAGE.equals(pageName)) {
            audioEditorPresenter.setStepData(stepData);
            audioEditorPresenter.dispatchActions();
        }

        if(stepCompleteListener!=null){
            this.stepCompleteListener.onProgress(currentStep);
        }

        // Completion fires once currentStep passes the number of steps; with 8 steps, reaching 9
        // marks the tutorial complete and dismisses it. setStepIndex below still runs afterwards.
        int size = TutorialHelper.getSteps().size();
        if(currentStep > size){
            LogUtils.info("Tutorial set all steps complete ");
            PreferenceStore.putString("IsTutorialComplete", "complete");
            onStepClick();
        }
        overlay.setStepIndex(currentStep);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Point point = new Point();
        DisplayManager displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        // Display id 0 is Display.DEFAULT_DISPLAY.
        Display display = displayManager.getDisplay(0);
        display.getRealSize(point);
        SCREEN_WIDTH = point.x;
        SCREEN_HEIGHT = point.y;


    }

    @Override
    public @NonNull
    Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();

            // Anchors the window to the top-left corner of the screen.
            attributes.gravity = Gravity.TOP | Gravity.START;

            // Removes the system dim; the darkening comes from the overlay's own mask.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(attributes);

            //set not focusable
            window.addFlags(TutorialConstants.WINDOW_FLAG_NOT_FOCUSABLE);


        }
        dialog.setOnShowListener(dialogInterface -> hideSystemBars(window, dialogInterface));
        // A touch outside does not close the overlay.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //load root layout first
        rootView = inflater.inflate(R.layout.tutorial_dialog, container);
        //flash background when loaded
        TutorialHelper.flashBackground(rootView);
        // The view with this id must implement TutorialListener, since it is assigned to that
        // type.
        overlay = rootView.findViewById(R.id.tutorial_overlay);
        setupPresenter();
        return rootView;
    }

    @Override
    public @NonNull
    LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        return super.onGetLayoutInflater(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a step's actions are dispatched again after the app returns. A
        // fragment added through show() alone has null stepData here.
        if (RECORDING_PAGE.equals(pageName)) {
            recordingPresenter.setStepData(stepData);
            recordingPresenter.dispatchActions();
        } else if (AUDIO_EDITOR_PAGE.equals(pageName)) {
            audioEditorPresenter.setStepData(stepData);
            audioEditorPresenter.dispatchActions();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Focus is requested 2000 ms after creation, once the layout and flash have settled.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }
        }, TutorialConstants.MEDIUM_DELAY_MS);

    }


    public void dismissSafely() {
        if (isAdded()) {
            // Allowing state loss keeps this from throwing when called after the host has saved
            // its state.
            this.dismissAllowingStateLoss();
        }
    }
    /**
     * Step 0 never has tips. A step with no data throws on getTips; the catch turns that into
     * false.
     */
    public boolean hasTips(){
        if(currentStep==0) return false;
        Tutorial.StepData stepData = TutorialHelper.getStepData(currentStep);
        boolean r = false;
        try{
            if(stepData.getTips()!=null) r = true;
        } catch (Exception e){
        }
        return r;
    }
    /**
     * True only for steps 7 and 8, and only on the audio editor page.
     */
    public boolean isAudioEditorFinalStep() {
        return (
                 (currentStep == TutorialConstants.STEP_ARROW_TARGET || currentStep == 8)
                 && AUDIO_EDITOR_PAGE.equals(pageName));
    }
}
