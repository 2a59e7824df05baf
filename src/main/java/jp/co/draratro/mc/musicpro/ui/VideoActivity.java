/*
 * Runs the video record screen around one VideoRecordFragment, which is reused by its class-name
 * tag after recreation. The view model's hasVideo flag drives navigation: each change finishes
 * this activity and starts either the edit screen or a fresh record screen. Touches go first to
 * the fragment's overlay, then are swallowed while the menu is shown. Back closes overlays, the
 * menu and record states in a fixed order before returning to the video project list.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.databinding.PlaybackFrameBinding;
import jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * Hosts VideoRecordFragment in fragmentContainer and leaves for VideoEditActivity once hasVideo
 * turns true.
 */
public class VideoActivity extends BaseViewModelActivity<PlaybackFrameBinding, TrackListViewModel> {
    private boolean stateSaved = false;

    /**
     * The record fragment placed by onCreate; project updates, touch handling and getMaxPosition
     * all go through it.
     */
    private VideoRecordFragment videoFragment;

    public static final String FLAG_RESHOOT = "flag_reshoot";

    /**
     * Finishes after starting the project list, so this activity is not left on the back stack.
     */
    private void openProjectManager() {
        Intent intent = new Intent(this, ProjectManagerActivity.class);
        startActivity(intent);
        finish();
    }

    private static void onListChanged(List<?> tracks) {
    }

    /**
     * A new selected project is passed on as a take only while the record fragment is visible;
     * otherwise the update is dropped.
     */
    private void onProjectChanged(@Nullable Project project) {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.addTake(project);
        }
    }

    @Override
    public int getVariableId() {
        return 11;
    }

    @Override
    public TrackListViewModel createViewModel() {

        return ViewModelFactory.getInstance(getApplication()).create(TrackListViewModel.class);
    }

    /**
     * A resulting hasVideo change triggers the navigation set up in onCreate.
     */
    public void refreshVideo() {
        viewModel.refreshVideoState();
    }

    /**
     * After a take is saved: the project is read again, and once it has its video the edit screen
     * opens (the hasVideo observer in onCreate).
     */
    public void closeRecordPage() {
        refreshVideo();
    }

    /**
     * Picks an audio file to import into the project.
     */
    public void openImport() {
        openAudioPicker();
    }

    /**
     * End of the record screen's timeline in milliseconds.
     */
    public int getMaxPosition() {
        // Reads through the fragment's binding, so it needs onCreate to have run and the
        // fragment's view to exist.
        return videoFragment.binding.waveformLayout.getMaxPosition();
    }

    @Override
    public void setupObservers() {
        // Base setup runs first, then the tracks are requested from the view model.
        super.setupObservers();
        viewModel.refreshTracks();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // let the visible fragment consume the touch first
        if (videoFragment != null && !videoFragment.isHidden()) {
            if (videoFragment.handleOverlayTouch(ev)) {
                return true;
            }
        }

        // While the menu is shown, consume the touch
        if (MenuViewController.isMenuVisible()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setupViews() {
        // tracks is observed with an empty handler; only selectedTrack changes reach the fragment.
        viewModel.tracks.observe(this, VideoActivity::onListChanged);
        viewModel.selectedTrack.observe(this, this::onProjectChanged);
    }

    public long getProjectId() {
        // Reads the id from the shared ProjectManager, not from this activity's intent.
        return ProjectManager.getInstance().getCurrentProject().getId();
    }

    @Override
    public void onBackPressed() {
        // The first matching step consumes the press, in order: questionnaire, usage tips, second
        // tips page, menu, then record fragment; only if none does does the app switch to the
        // video project list.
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
        // A true result from closeMenu consumes this back press.
        if (MenuViewController.closeMenu(findViewById(ResourceIds.Layout2.videoMenu), getSupportFragmentManager())) {
            return;
        }

        if (top instanceof VideoRecordFragment) {
            VideoRecordFragment videoRecordFragment = (VideoRecordFragment) top;
            if (videoRecordFragment.handleBackPress()) {
                return;
            }

            // Back is ignored while playback or recording runs, so leaving requires stopping
            // first.
            if (videoRecordFragment.isPlaying() || videoRecordFragment.isRecording()) {
                return;
            }
        }

        // Stores TYPE_VIDEO as the current list type before the project manager opens.
        ContentPreferences.getInstance(AppUtils.getAppContext()).setCurrentProjectListType(ProjectManagerFragment.TYPE_VIDEO);
        openProjectManager();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager already holds the fragment under its class-name
        // tag, so it is reused instead of adding a second copy.
        videoFragment = (VideoRecordFragment) getSupportFragmentManager().findFragmentByTag(VideoRecordFragment.class.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (videoFragment == null) {
            videoFragment = new VideoRecordFragment();
            transaction.add(ResourceIds.Layout2.fragmentContainer, videoFragment, VideoRecordFragment.class.getName());
        }

        //open VideoRecordFragment
        transaction.show(videoFragment);
        // replace removes any other fragment in the container and leaves videoFragment as its only
        // child.
        transaction.replace(ResourceIds.Layout2.fragmentContainer, videoFragment, VideoRecordFragment.class.getName());
        transaction.commit();
        // LiveData also delivers the current value once the observer is active. On false the
        // activity starts a new instance of itself and finishes this one.
        viewModel.hasVideo.observe(VideoActivity.this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean hasVideo) {
                if (hasVideo) {
                    //open VideoEditActivity
                    Intent intent = new Intent(VideoActivity.this, VideoEditActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    //open VideoActivity
                    Intent intent = new Intent(VideoActivity.this, VideoActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public int getLayoutResId() {
        return ResourceIds.Mipmap.activityVideo;
    }

    @Override
    public void initContent(@Nullable Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
    }
}
