/*
 * Runs the video editing screen around one VideoEditFragment in fragmentContainer. onCreate reuses
 * a fragment found by its class-name tag or creates one and copies the intent extras into it.
 * setupFromIntent, also run for each new intent, switches ProjectManager to the intent's
 * project_id and commits the fragment with an abort-dialog flag. The selected track is forwarded
 * to the fragment, touches go first to its editor, and back walks overlays, the menu and the
 * fragment's own states before returning to the video project list.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.databinding.MixerFrameBinding;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SelectedTrackViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class VideoEditActivity extends BaseViewModelActivity<MixerFrameBinding, SelectedTrackViewModel> {

    private VideoEditFragment editFragment;

    /**
     * Forwards each selectedTrack change to the edit fragment as a recording take; nothing happens
     * while no fragment exists.
     */
    private void applyDataChange(@Nullable Project project) {
        if (editFragment != null) {
            editFragment.onRecordingTake(project);
        }
    }


    private void setupFromIntent(Intent intent) {
        if (null != intent) {
            // A missing project_id reads as -1 and keeps the current fragment and project. Any
            // other id creates a fresh fragment and, if it differs from the current id, makes it
            // ProjectManager's project.
            int id = intent.getIntExtra("project_id", -1);
            if (id != -1) {
                editFragment = new VideoEditFragment();
                // The extra is an int, widened to long to compare with ProjectManager's id.
                long projectId = id;
                if (projectId != ProjectManager.getInstance().getProjectId()) {
                    ProjectManager.getInstanceForContext(MusicProApp.getAppContext()).setProjectId(projectId);
                }
            }
        }

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // add is skipped when the fragment is already attached; the replace below then leaves it
        // as the container's only fragment.
        if (editFragment != null && !editFragment.isAdded())
            t.add(ResourceIds.Layout2.fragmentContainer, editFragment, VideoEditFragment.class.getName());
        t.show(editFragment);
        // This Bundle replaces the arguments set in onCreate, so only has_show_abort_dialog
        // reaches the fragment this way, defaulting to false.
        Bundle bundle = new Bundle();
        boolean has_show_abort_dialog = intent.getBooleanExtra("has_show_abort_dialog", false);
        bundle.putBoolean("has_show_abort_dialog", has_show_abort_dialog);
        editFragment.setArguments(bundle);
        t.replace(ResourceIds.Layout2.fragmentContainer, editFragment, VideoEditFragment.class.getName());
        t.commit();
    }

    @Override
    public int getVariableId() {
        return 9;
    }

    @Override
    public SelectedTrackViewModel createViewModel() {
        return ViewModelFactory.getInstance(getApplication()).create(SelectedTrackViewModel.class);
    }

    /**
     * Starts VideoActivity and finishes this one, so the two screens do not stack.
     */
    public void openVideoList() {
        Intent intent = new Intent(this, VideoActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A pending block swallows one event and clears the flag, so the next event is dispatched
        // normally.
        if (AppUtils.isNextTouchBlocked()) {
            AppUtils.setNextTouchBlocked(false);
            return true;
        }
        // let the visible fragment consume the touch first
        if (editFragment != null && !editFragment.isHidden()) {
            if (editFragment.onEditorTouch(event)) {
                return true;
            }
        }

        // While the menu is shown, consume the touch
        if (MenuViewController.isMenuVisible()) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setupViews() {
        viewModel.selectedTrack.observe(this, this::applyDataChange);
    }

    @Override
    public void onBackPressed() {
        // Same order as the record screen: overlays first, then the menu, then the edit fragment's
        // states.
        Fragment top = getSupportFragmentManager().findFragmentById(ResourceIds.Layout2.fragmentContainer);
        if (top instanceof QuestionnaireFragment) {
            // If the top fragment is the questionnaire, skip the rest and dismiss it.
            ((QuestionnaireFragment) top).closeFragment();
            return;
        }
        if (top instanceof UsageTipsFragment) {
            ((UsageTipsFragment) top).dismiss();
            return;
        }
        if (top instanceof UsageTipsFragment2) {
            ((UsageTipsFragment2) top).closePage();
            return;
        }
        if (MenuViewController.closeMenu(findViewById(ResourceIds.Layout2.videoEditMenu), getSupportFragmentManager())) {
            return;
        }
        if (top instanceof VideoEditFragment) {
            VideoEditFragment videoeditFragment = (VideoEditFragment) top;
            // Elapsed time is logged for an open guide page and for a running recording; this
            // logging does not consume the back press.
            Fragment guideFragment = getSupportFragmentManager().findFragmentById(ResourceIds.Layout2.guideContainer);
            if (guideFragment instanceof GuideFragment) {
                // Guide pages are logged 1-based: currentGuidePage 0 gives
                // high_quality_guide_page_1.
                AnalyticsEvents.logScreenChanged("high_quality_guide_page_" + (GuideFragment.currentGuidePage + 1), "video_list_page",
                        (System.currentTimeMillis() - ((GuideFragment) guideFragment).pageStartTime));
            }
            if (videoeditFragment.isRecording()) {
                AnalyticsEvents.logScreenChanged("high_quality_select_page", "video_list_page",
                        (System.currentTimeMillis() - videoeditFragment.getRecordEndMs()));
            }
            // Each check from here consumes the press when it applies, in order: caption bar
            // (leaves edit mode), reshoot, take back, saving, editor menu, then the fragment's
            // consumeBack.
            if (videoeditFragment.isCaptionBarVisible()) {
                videoeditFragment.setEditMode(false);
                return;
            }
            if (videoeditFragment.isReshootActive()) {
                return;
            }
            if (videoeditFragment.handleTakeBack()) {
                // A take-back is logged as leaving the type-choose page, timed from the record
                // start.
                AnalyticsEvents.logScreenChanged("high_quality_list_type_choose_page", "video_edit_page", (System.currentTimeMillis() - videoeditFragment.getRecordStartMs()));
                return;
            }
            if (videoeditFragment.isTakeSaving()) {
                return;
            }
            if (videoeditFragment.hideEditorMenu()) {
                return;
            }
            if (videoeditFragment.consumeBack()) {
                return;
            }
        }

        // Reached only when no step consumed the press; TYPE_VIDEO is stored before the project
        // manager opens and this activity finishes.
        ContentPreferences.getInstance(AppUtils.getAppContext()).setCurrentProjectListType(ProjectManagerFragment.TYPE_VIDEO);
        startActivity(new Intent(this, ProjectManagerActivity.class));
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment is recovered by tag, so a second instance is not added.
        editFragment = (VideoEditFragment) getSupportFragmentManager().findFragmentByTag(VideoEditFragment.class.getName());
        if (null == editFragment) {
            editFragment = new VideoEditFragment();
        }
        if (getIntent().getExtras() != null) {
            // All intent extras become the fragment's arguments, though setupFromIntent then
            // replaces them with a Bundle holding only the abort-dialog flag.
            editFragment.setArguments(getIntent().getExtras());
        }

        setupFromIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent runs the same setup, which may switch project and create a new fragment
        // when the intent carries a project_id.
        LogUtils.debugWithTag("VideoEditFragment", " onNewIntent");
        setupFromIntent(intent);
    }

    @Override
    public int getLayoutResId() {
        return ResourceIds.Mipmap.activityVideoEdit;
    }

    @Override
    public void initContent(@Nullable Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
    }
}
