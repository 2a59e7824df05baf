package jp.co.draratro.mc.musicpro.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseDataBindingFragment;
import jp.co.draratro.mc.musicpro.command.CommandCallback;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.databinding.EditControlsBinding;
import jp.co.draratro.mc.musicpro.ui.dialog.ExportOptionsDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.video.export.ExportCallback;
import jp.co.draratro.mc.musicpro.video.export.ExportSize;
import jp.co.draratro.mc.musicpro.video.player.PlaybackController;
import jp.co.draratro.mc.musicpro.video.player.PlaybackListener;

/**
 * The video edit screen hosted by VideoEditActivity: the preview of the project's video with its
 * subtitles, the timeline whose edits go through CommandManager, and the export to a file.
 */
public class VideoEditFragment extends BaseDataBindingFragment<EditControlsBinding, VideoEditorViewModel, VideoEditActivity> {

    /** Set while an export runs; read by the video decoders. */
    public static volatile boolean isExporting;
    /** Percent of the running export. */
    public static volatile int exportProgress;

    private long startTime = System.currentTimeMillis();
    private long recordStartMs;
    private long recordEndMs;
    private boolean recording;
    private boolean takeSaving;
    private boolean editorMenuShown;
    private DialogFragment reshootDialog;
    private ExportCallback exportCallback;

    public static void setStartTime(VideoEditFragment fragment, long time) {
        fragment.startTime = time;
    }

    public static long getStartTime(VideoEditFragment fragment) {
        return fragment.startTime;
    }

    public static DialogFragment getReshootDialog(VideoEditFragment fragment) {
        return fragment.reshootDialog;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.Mipmap.edit_controls;
    }

    /**
     * The layout's waveformViewModel variable.
     */
    @Override
    public int getVariableId() {
        return 9;
    }

    @Override
    public VideoEditorViewModel getViewModelClass() {
        return null;
    }

    @Override
    public void setupViews() {
        if (viewModel.playback == null) {
            viewModel.playback = new PlaybackController();
        }
        viewModel.playback.prepare(0);
        viewModel.playback.setListener(new PreviewListener());
        viewModel.bindPreview(binding);
        CommandManager.setCallback(new EditCommandCallback());
        binding.undoButton.setOnClickListener(v -> CommandManager.undoAsync());
        binding.playButton.setOnClickListener(v -> togglePlay());
        binding.exportButton.setOnClickListener(v -> showExportOptions());
        binding.closeButton.setOnClickListener(v -> requireActivity().onBackPressed());
    }

    @Override
    public void onPostBind(Bundle savedInstanceState) {
        long projectId = ProjectManager.getInstance().getProjectId();
        viewModel.setSeekPosition(projectId);
        viewModel.loadProjectAsync();
        viewModel.loadHasAudioAsync();
    }

    @Override
    public void setupObservers() {
        viewModel.currentProject.observe(getViewLifecycleOwner(), this::onSceneLoaded);
        // the play button shows whether the preview plays
        viewModel.isPlaying.observe(getViewLifecycleOwner(), binding.playButton::setSelected);
    }

    private void onSceneLoaded(Scene scene) {
        if (scene != null) {
            viewModel.prepareExportInput(scene, viewModel.getProjectName());
        }
    }

    private void togglePlay() {
        if (viewModel.isPlayerPlaying()) {
            viewModel.pauseEditor();
        } else {
            viewModel.playFromStart();
        }
    }

    /**
     * Asks for a file name and size, then exports the edited video with its audio.
     */
    private void showExportOptions() {
        ExportOptionsDialog dialog = new ExportOptionsDialog();
        dialog.setFileName(viewModel.getProjectName() == null ? ""
                : new File(viewModel.getProjectName()).getName().replaceFirst("\\.[^.]*$", ""));
        dialog.setVideoSize(ExportSize.EXPORT_SIZE_FULL_HD);
        dialog.setConfirmListener(v -> startExport(dialog.getFileName(), dialog.getSelectedSize()));
        dialog.showFromFragment(this);
    }

    /**
     * The export is a new entry of the device's movies, named fileName.mp4.
     */
    void startExport(String fileName, ExportSize size) {
        isExporting = true;
        exportProgress = 0;
        viewModel.exportWith(fileName + ".mp4", 1.0f, size, getExportCallback());
    }

    /**
     * Tracks the export's progress in isExporting and exportProgress.
     */
    ExportCallback getExportCallback() {
        if (exportCallback == null) {
            exportCallback = new ExportCallback() {
                @Override
                public void onPrepared() {
                    exportProgress = 0;
                }

                @Override
                public void onUnavailable() {
                    isExporting = false;
                }

                @Override
                public void onProgress(int currentPercent) {
                    exportProgress = currentPercent;
                }

                @Override
                public void onComplete(int returnCode, Uri currentUri, String videoName) {
                    isExporting = false;
                    viewModel.clearExporter();
                }
            };
        }
        return exportCallback;
    }

    public void onRecordingTake(@Nullable Project project) {
        recording = project != null;
        if (recording) {
            recordStartMs = System.currentTimeMillis();
        } else {
            recordEndMs = System.currentTimeMillis();
        }
    }

    /**
     * A touch on the preview selects the subtitle under it.
     */
    public boolean onEditorTouch(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN || binding == null
                || !isInside(binding.overlayLayout, event)) {
            return false;
        }
        int[] origin = new int[2];
        binding.overlayLayout.getLocationOnScreen(origin);
        return viewModel.selectSubtitleAt(event.getRawX() - origin[0], event.getRawY() - origin[1]);
    }

    private static boolean isInside(View view, MotionEvent event) {
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        float x = event.getRawX() - origin[0];
        float y = event.getRawY() - origin[1];
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }

    public boolean isCaptionBarVisible() {
        return CaptionEditor.getInstance().isEditing();
    }

    /**
     * Leaving edit mode applies the subtitle's edit as one undoable command.
     */
    public void setEditMode(boolean editing) {
        viewModel.setSubtitleEditing(editing);
        if (!editing) {
            viewModel.applySubtitleEdit();
            CaptionEditor.getInstance().resetState();
            CaptionEditor.getInstance().refreshView();
        }
    }

    public boolean isReshootActive() {
        return reshootDialog != null && reshootDialog.isAdded();
    }

    /**
     * Back during recording asks whether to record the video again.
     */
    public boolean handleTakeBack() {
        if (!recording) {
            return false;
        }
        reshootDialog = new SimpleDialog(true, new SimpleDialog.SimpleDialogListener() {
            @Override
            public void onPositive() {
                viewModel.reshoot(requireActivity());
            }

            @Override
            public void onNegative() {
            }
        }, null, getString(R.string.video_edit_reshoot_message),
                getString(android.R.string.ok), getString(android.R.string.cancel));
        ((SimpleDialog) reshootDialog).showInManager(getChildFragmentManager());
        AppUtils.post(new ReshootDialogSetup(this, System.currentTimeMillis()));
        return true;
    }

    public boolean isTakeSaving() {
        return takeSaving;
    }

    public boolean hideEditorMenu() {
        if (editorMenuShown) {
            editorMenuShown = false;
            return true;
        }
        return false;
    }

    /**
     * Back while an export runs cancels it.
     */
    public boolean consumeBack() {
        if (isExporting) {
            viewModel.releaseExporter();
            return true;
        }
        return false;
    }

    public boolean isRecording() {
        return recording;
    }

    public long getRecordStartMs() {
        return recordStartMs;
    }

    public long getRecordEndMs() {
        return recordEndMs;
    }

    public void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    public void setWaveformEnabled(boolean enabled) {
        if (binding != null) {
            binding.waveformLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewModel != null && viewModel.playback != null) {
            viewModel.pauseEditor();
        }
    }

    /**
     * Keeps the view model's playing state and position in step with the preview.
     */
    private final class PreviewListener implements PlaybackListener {
        @Override
        public void onTrackChanged(int track) {
        }

        @Override
        public void onReset() {
            viewModel.playerState.postValue(VideoEditorViewModel.PlayerState.IDLE);
        }

        @Override
        public void onStart() {
            viewModel.playerState.postValue(VideoEditorViewModel.PlayerState.PLAYING);
        }

        @Override
        public void onPause() {
            viewModel.playerState.postValue(VideoEditorViewModel.PlayerState.PAUSED);
        }

        @Override
        public void onResume() {
            viewModel.playerState.postValue(VideoEditorViewModel.PlayerState.PLAYING);
        }

        @Override
        public void onProgress(long position, boolean saveAudio) {
            viewModel.setProgressUs(position);
        }

        @Override
        public void onPrepared() {
            viewModel.playerState.postValue(VideoEditorViewModel.PlayerState.PREPARED);
        }
    }

    /**
     * Re-reads the project after an edit, an undo or a redo of the timeline.
     */
    private final class EditCommandCallback extends CommandCallback {
        @Override
        public void onTimesChanged(long... times) {
            viewModel.resumeAtProgress();
        }

        @Override
        public void onVolumeChanged(float volume) {
            viewModel.exposure.postValue(volume);
        }

        @Override
        public void onReset() {
            viewModel.setSeekPosition(ProjectManager.getInstance().getProjectId());
        }
    }
}
