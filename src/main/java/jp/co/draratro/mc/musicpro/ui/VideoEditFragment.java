/*
 * Wires the edit screen's views to VideoEditorViewModel and the shared CommandManager. setupViews
 * builds the playback controller, the timeline adapter, the trim controller and the volume panel;
 * onPostBind starts the project, clip and audio loads; setupObservers routes their LiveData
 * results into the timeline and the controls. Each edit clones the subtitle first and enqueues a
 * command holding the before and after state. EditCommandCallback then refreshes the rows and
 * finds the edited subtitle again after any edit, undo or redo. The host drives touch and Back
 * through the public query methods, and the export flags are static so they can be read without an
 * instance.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseDataBindingFragment;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.command.CommandCallback;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.video.ChangeVideoCommand;
import jp.co.draratro.mc.musicpro.command.video.DeleteVideoCommand;
import jp.co.draratro.mc.musicpro.command.video.LockVideoCommand;
import jp.co.draratro.mc.musicpro.command.video.ReplaceVideoCommand;
import jp.co.draratro.mc.musicpro.command.video.SubtitleToggleCommand;
import jp.co.draratro.mc.musicpro.command.video.UpdateTimeCommand;
import jp.co.draratro.mc.musicpro.command.video.VolumeFadeCommand;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.databinding.EditControlsBinding;
import jp.co.draratro.mc.musicpro.ui.dialog.ExportOptionsDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.subtitles.SubtitleFontPickerDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.SubtitleNameDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.SubtitleStyleDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.ui.view.volume.VolumePanel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.VideoEditWaveformAdapter;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.TrimWaveformController;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.video.export.ExportCallback;
import jp.co.draratro.mc.musicpro.video.export.ExportSize;
import jp.co.draratro.mc.musicpro.video.player.PlaybackController;
import jp.co.draratro.mc.musicpro.video.player.PlaybackListener;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.model.VideoProject;

/**
 * The video edit screen hosted by VideoEditActivity: the preview of the project's video with its
 * subtitles, the timeline whose edits go through CommandManager, and the export to a file.
 * The clip is trimmed with the timeline's handles, a subtitle is timed with its row's handles and
 * moved on the preview (ProjectPreviewBinder's gestures); the editor menu (the toolbar's menu
 * button) adds, names, styles, splits, duplicates and deletes subtitles, redoes and reshoots;
 * the seek bar sets the picture's fade level.
 */
public class VideoEditFragment extends BaseDataBindingFragment<EditControlsBinding, VideoEditorViewModel, VideoEditActivity> {

    /** Set while an export runs; read by the video decoders. */
    public static volatile boolean isExporting;
    /** Percent of the running export. */
    public static volatile int exportProgress;

    /**
     * Set when the fragment is constructed; it changes only through setStartTime and
     * resetStartTime and is read through getStartTime.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Wall-clock times written by onRecordingTake: the start when a take begins and the end when
     * it stops; each call writes only one of them.
     */
    private long recordStartMs;
    private long recordEndMs;
    private boolean recording;
    private boolean takeSaving;
    /**
     * True from showEditorMenu until the popup's dismiss listener or hideEditorMenu clears it.
     */
    private boolean editorMenuShown;
    /**
     * The most recently built reshoot dialog, null until the first one is shown; each new dialog
     * replaces the reference.
     */
    private DialogFragment reshootDialog;
    /**
     * Created on first use by getExportCallback and reused for every later export.
     */
    private ExportCallback exportCallback;
    private VideoEditWaveformAdapter waveformAdapter;
    private TrimWaveformController trimController;
    private PopupMenu editorMenu;
    private VolumePanel volumePanel;
    /**
     * The fade level when a drag begins; it becomes the undo value of the VolumeFadeCommand
     * enqueued when the drag ends.
     */
    private float fadeStart = VideoEditorViewModel.DEFAULT_EXPOSURE;
    /** The edited subtitle whose add was undone: edited again once a redo stores it. */
    private long undoneSubtitleId = -1;

    /**
     * These accessors take the fragment explicitly instead of acting on this.
     */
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
        // A controller already held by the view model is reused; a new one is created only when
        // none exists, but prepare and the listener are applied on every setupViews.
        if (viewModel.playback == null) {
            viewModel.playback = new PlaybackController();
        }
        viewModel.playback.prepare(0);
        viewModel.playback.setListener(new PreviewListener());
        viewModel.bindPreview(binding);
        // Edits, undos and redos report back through this callback, which refreshes the rows and
        // re-reads the project.
        CommandManager.setCallback(new EditCommandCallback());
        binding.undoButton.setOnClickListener(v -> CommandManager.undoAsync());
        // the timeline: subtitle rows, the clip's frames and the trim handles over them
        MixerViewModel mixer = ViewModelFactory.getInstance(requireActivity().getApplication()).create(MixerViewModel.class);
        // The adapter starts with an empty list; onSceneLoaded and onProjectLoaded fill it once
        // the async loads finish.
        waveformAdapter = new VideoEditWaveformAdapter(mixer, viewModel, viewModel.getEffectRepository(), new ArrayList<>());
        binding.waveformLayout.bindViewModel(getViewLifecycleOwner(), mixer);
        binding.setTitleViewModel(mixer);
        binding.waveformLayout.setTrackAdapter(waveformAdapter);
        trimController = new TrimWaveformController(waveformAdapter, binding.waveformScrollView, binding.waveHandleView,
                binding.durationText, viewModel.getTrackRepository(), mixer, getViewLifecycleOwner());
        // The trim controller draws its handles and duration over this layout, so it must be bound
        // after the adapter is set on the layout.
        trimController.bindLayout(binding.waveformLayout);
        // the Volume button opens the volume panel; while it shows, the track's row shows its tab
        volumePanel = new VolumePanel((ConstraintLayout) binding.getRoot(), new VolumePanel.VolumePanelListener() {
            @Override
            public void onTabChanged(VolumePanel.PanelTab tab) {
                // The adapter's rows follow the panel's current tab.
                waveformAdapter.setEditMode(tab);
            }

            @Override
            public void onOptionChanged(int id, boolean checked) {
                // id is a track's, not a row's position; the (one take row's) opened pitch
                // controls are drawn up into the list once laid out
                waveformAdapter.refreshAllVolumes();
                View controls = binding.waveformLayout.getTrackList().findViewById(ResourceIds.Layout2.layout_vocal_alert);
                if (checked) {
                    // Scrolling is posted so it runs after layout, when the controls' width and
                    // height are known; unchecking scrolls nothing.
                    controls.post(() -> controls.requestRectangleOnScreen(new Rect(0, 0, controls.getWidth(), controls.getHeight()), true));
                }
            }

            @Override
            public void onEnabledChanged(boolean enabled) {
                waveformAdapter.refreshAllVolumes();
            }

            @Override
            public void onPanelHidden() {
                // Both the adapter and the layout's Volume toggle take the panel's own visibility
                // rather than a fixed false.
                waveformAdapter.setVolumeEditing(volumePanel.isVisible());
                waveformAdapter.refreshAllVolumes();
                binding.waveformLayout.setVolumeChecked(volumePanel.isVisible());
            }
        }, binding.pitchLoadingView);
        waveformAdapter.setVolumeEditor(volumePanel);
        binding.waveformLayout.setVolumeClickListener(v -> volumePanel.togglePanel());
        binding.waveformLayout.setSeekbarListener(new WaveformLayout.SeekbarListener() {
            @Override
            public void onProgressChanged(int max, int progress, boolean fromUser) {
                // the picture and the sound go to the dragged time (the preview's listener keeps
                // it); the bar moved by playback (updatePlayPosition) seeks nothing
                if (fromUser) {
                    // Progress is in milliseconds and the player takes microseconds: a drag to
                    // 1500 ms seeks to 1,500,000 µs.
                    viewModel.seekPlayer(TimeUnit.MILLISECONDS.toMicros(progress));
                }
            }

            @Override
            public void onTrackingTouch(WaveformLayout.TrackingState state, int progress) {
            }
        });
        // The handle listener gets every event mode; onSubtitleHandle decides which ones retime.
        CaptionEditor.getInstance().setHandleListener(this::onSubtitleHandle);
        binding.menuButton.setOnClickListener(v -> showEditorMenu());
        // The bar runs from 0 to 100 and maps to a fade level of progress / 100, so 35 means 0.35.
        binding.seekBar.setMax(100);
        binding.seekBar.setOnSeekBarChangeListener(new FadeListener());
        binding.playButton.setOnClickListener(v -> togglePlay());
        binding.exportButton.setOnClickListener(v -> showExportOptions());
        // Close goes through the activity's Back handling instead of finishing directly.
        binding.closeButton.setOnClickListener(v -> requireActivity().onBackPressed());
    }

    @Override
    public void onPostBind(Bundle savedInstanceState) {
        // These three loads start together, and their results arrive through the LiveData observed
        // in setupObservers, not as return values.
        long projectId = ProjectManager.getInstance().getProjectId();
        viewModel.openProjectAsync(projectId);
        viewModel.loadClipInfoAsync();
        viewModel.loadHasAudioAsync();
    }

    @Override
    public void setupObservers() {
        viewModel.currentProject.observe(getViewLifecycleOwner(), this::onSceneLoaded);
        // the play button shows whether the preview plays
        viewModel.isPlaying.observe(getViewLifecycleOwner(), binding.playButton::setSelected);
        viewModel.projectData.observe(getViewLifecycleOwner(), this::onProjectLoaded);
        viewModel.getSelectedSubtitle().observe(getViewLifecycleOwner(), this::onSubtitleSelected);
        // The level is scaled back to the bar and truncated, so 0.355 shows as 35. Setting
        // progress from code does not start or stop tracking, so no fade command is enqueued.
        viewModel.exposure.observe(getViewLifecycleOwner(), level -> binding.seekBar.setProgress((int) (level * 100)));
    }

    private void onSceneLoaded(Scene scene) {
        // A null scene leaves the timeline as it was.
        if (scene != null) {
            waveformAdapter.setData(scene.getTracks());
            viewModel.prepareExportInput(scene, viewModel.getVideoPath());
        }
    }

    /**
     * The loaded project's subtitle tracks become the editor's, its clip is the one the trim
     * handles bound, over the clip's whole length.
     */
    private void onProjectLoaded(VideoProject project) {
        // Only the project's first video item is used as the trimmed clip.
        VideoInterval video = (VideoInterval) project.getVideoItems().get(0);
        viewModel.getTrackRepository().setVideoClip(video);
        SubtitleTrackEditor subtitles = viewModel.getEffectRepository();
        subtitles.setDefaultTrackId(project.getSceneId());
        subtitles.setTracks(project.getOverlayItems());
        trimController.initThumbnailLoader(project.getVideoPath());
        // Handles can move across the clip's original length, not just its trimmed part.
        trimController.setMaxMoveTime(video.getOriginalDurationMs());
        trimController.bindTrimInfo(video);
        waveformAdapter.setItems(project.getOverlayItems());
    }

    /**
     * A subtitle touched on the preview is the one edited; leaving edit mode applies its move.
     */
    private void onSubtitleSelected(SubtitleInterval subtitle) {
        // The test is by identity: the subtitle already being edited is skipped, but a stored copy
        // with the same id is a different object and is selected again.
        if (subtitle != null && CaptionEditor.getInstance().getSelectedItem() != subtitle) {
            subtitle.renderInfo.setShowBorder(true);
            CaptionEditor.getInstance().selectSubtitle(waveformAdapter.findSubtitleView(subtitle), subtitle);
            setEditMode(true);
        }
    }

    /**
     * An undo detaches the subtitle it removes and a redo stores a copy of it: the one stored with
     * the edited subtitle's id is then edited, so the screen's edits reach its row. One no longer
     * stored (its add undone) is no longer edited, as after Delete, until a redo stores it again.
     */
    private void followStoredSubtitle() {
        // With a subtitle selected, its id is looked up; with none, the id remembered from an
        // undone add is tried instead.
        SubtitleInterval selected = CaptionEditor.getInstance().getSelectedItem();
        VideoProject project = viewModel.projectData.getValue();
        long id = selected != null ? selected.getId() : undoneSubtitleId;
        // Neither a selection nor a remembered id, or no project yet, means there is nothing to
        // follow.
        if (id == -1 || project == null) {
            return;
        }
        // Each overlay item is treated as a SubtitleTrack and searched for the id, e.g. id 7 after
        // a redo re-stores it.
        for (TimelineItem track : project.getOverlayItems()) {
            SubtitleInterval stored = viewModel.getEffectRepository().findItemById((SubtitleTrack) track, id);
            if (stored != null) {
                // Found: the remembered id is cleared and the stored copy becomes the edited
                // subtitle, so later edits reach its row.
                undoneSubtitleId = -1;
                onSubtitleSelected(stored);
                return;
            }
        }
        // Not found while one was selected, e.g. id 7 after its add is undone: the id is kept and
        // editing ends without applying any edit.
        if (selected != null) {
            undoneSubtitleId = id;
            viewModel.setSubtitleEditing(false);
            CaptionEditor.getInstance().resetState();
        }
    }

    /**
     * The edited subtitle's row handles: a finished drag retimes it.
     */
    private void onSubtitleHandle(int eventMode, boolean isStartHandle) {
        SubtitleInterval subtitle = CaptionEditor.getInstance().getSelectedItem();
        WaveHandleView handle = CaptionEditor.getInstance().getHandleView();
        // Only event mode 1 acts; any other mode, or a missing subtitle or handle, returns without
        // change.
        if (eventMode != 1 || subtitle == null || handle == null) {
            return;
        }
        // The clone is taken before moveItem changes the subtitle, so the command can undo back to
        // the old times.
        SubtitleInterval before = subtitle.clone();
        // Handle times are cast to int milliseconds, and a command is enqueued only when moveItem
        // reports that it moved the subtitle.
        if (viewModel.getEffectRepository().moveItem((int) handle.getStartTimeMs(), (int) handle.getEndTimeMs(), subtitle)) {
            CommandManager.enqueue(new UpdateTimeCommand(viewModel.getEffectRepository(), before, subtitle));
        }
    }

    private void showEditorMenu() {
        // The popup is rebuilt on every open, and each item's id is its own string resource id,
        // which onEditorMenuItem compares against.
        editorMenu = new PopupMenu(requireContext(), binding.menuButton);
        Menu menu = editorMenu.getMenu();
        menu.add(Menu.NONE, R.string.video_edit_subtitle_add, Menu.NONE, R.string.video_edit_subtitle_add);
        // Name, Style, Split, Duplicate and Delete appear only while CaptionEditor is editing;
        // their handlers use the selected subtitle directly.
        if (CaptionEditor.getInstance().isEditing()) {
            for (int item : new int[]{R.string.video_edit_subtitle_name, R.string.video_edit_subtitle_style,
                    R.string.video_edit_subtitle_split, R.string.video_edit_subtitle_duplicate,
                    R.string.video_edit_subtitle_delete}) {
                menu.add(Menu.NONE, item, Menu.NONE, item);
            }
        }
        menu.add(Menu.NONE, R.string.video_edit_redo, Menu.NONE, R.string.video_edit_redo);
        menu.add(Menu.NONE, R.string.video_edit_reshoot, Menu.NONE, R.string.video_edit_reshoot);
        editorMenu.setOnMenuItemClickListener(this::onEditorMenuItem);
        editorMenu.setOnDismissListener(menuView -> editorMenuShown = false);
        editorMenu.show();
        // The flag is set after show; the dismiss listener above clears it again.
        editorMenuShown = true;
    }

    private boolean onEditorMenuItem(MenuItem item) {
        SubtitleTrackEditor subtitles = viewModel.getEffectRepository();
        SubtitleInterval selected = CaptionEditor.getInstance().getSelectedItem();
        // The cursor is converted from microseconds to milliseconds: 2,500,000 µs becomes 2500 ms.
        int cursorMs = (int) TimeUnit.MICROSECONDS.toMillis(viewModel.getProgressUs());
        int id = item.getItemId();
        if (id == R.string.video_edit_subtitle_add) {
            SubtitleInterval added = subtitles.addItem(cursorMs, trimController.getScale(), viewModel.createSubtitle());
            // A null result means nothing was added, so no command is enqueued and nothing is
            // selected.
            if (added != null) {
                CommandManager.enqueue(new SubtitleToggleCommand(subtitles, added));
                // edited once stored, so that the copy its edits are undone to has its id
                CommandManager.submit(() -> AppUtils.post(() -> onSubtitleSelected(added)));
            }
        } else if (id == R.string.video_edit_subtitle_name) {
            showNameDialog(selected);
        } else if (id == R.string.video_edit_subtitle_style) {
            showStyleDialog(selected);
        } else if (id == R.string.video_edit_subtitle_split) {
            // The pre-split clone, the shortened original and the new piece all go into one
            // command, so a single undo reverts the split.
            SubtitleInterval before = selected.clone();
            SubtitleInterval piece = subtitles.splitItem(selected, cursorMs);
            if (piece != null) {
                CommandManager.enqueue(new ReplaceVideoCommand(subtitles, before, selected, piece));
            }
        } else if (id == R.string.video_edit_subtitle_duplicate) {
            SubtitleInterval copy = subtitles.duplicateItem(selected);
            // When duplicateItem returns null, no command is enqueued.
            if (copy != null) {
                CommandManager.enqueue(new LockVideoCommand(subtitles, copy));
            }
        } else if (id == R.string.video_edit_subtitle_delete) {
            // Editing ends through resetState directly rather than setEditMode(false), so
            // applySubtitleEdit is not run for the deleted subtitle.
            CommandManager.enqueue(new DeleteVideoCommand(subtitles, selected));
            viewModel.setSubtitleEditing(false);
            CaptionEditor.getInstance().resetState();
        } else if (id == R.string.video_edit_redo) {
            CommandManager.redoAsync();
        } else if (id == R.string.video_edit_reshoot) {
            showReshootDialog();
        }
        // Every item, including one with an unmatched id, is reported as handled.
        return true;
    }

    /**
     * The name typed for the subtitle replaces its text, as one command.
     */
    private void showNameDialog(SubtitleInterval subtitle) {
        SubtitleNameDialog dialog = new SubtitleNameDialog();
        dialog.setName(subtitle.getText());
        dialog.setListener(new SubtitleNameDialog.SubtitleNameListener() {
            @Override
            public void onDialogTopChanged(int yPos) {
            }

            @Override
            public void onNameCommitted(String name) {
                // An unchanged name enqueues nothing; otherwise the clone is taken before setText,
                // so undo restores the old text.
                if (!name.equals(subtitle.getText())) {
                    SubtitleInterval before = subtitle.clone();
                    subtitle.setText(name);
                    CommandManager.enqueue(new ChangeVideoCommand(viewModel.getEffectRepository(), before, subtitle));
                }
            }

            @Override
            public void onNameEdited(String text) {
            }
        });
        dialog.showFromFragment(this);
    }

    /**
     * The style dialog's edit opens the name dialog, its font and colour open the picker, whose
     * finished pick restyles the subtitle as one command.
     */
    private void showStyleDialog(SubtitleInterval subtitle) {
        SubtitleStyleDialog dialog = new SubtitleStyleDialog();
        dialog.setListener(new SubtitleStyleDialog.SubtitleStyleListener() {
            @Override
            public void dismiss() {
            }

            @Override
            public void onPreviousRequested() {
            }

            @Override
            public void onResetRequested() {
            }

            @Override
            public void onEditRequested() {
                showNameDialog(subtitle);
            }

            @Override
            public void onCategoryRequested(CaptionModel.CaptionModelType type) {
                showFontPicker(subtitle, type);
            }

            @Override
            public void onNextRequested() {
            }
        });
        dialog.showFromFragment(this);
    }

    private void showFontPicker(SubtitleInterval subtitle, CaptionModel.CaptionModelType type) {
        SubtitleFontPickerDialog picker = new SubtitleFontPickerDialog(null);
        // The subtitle's font name must match a CaptionImage constant name exactly, because
        // Enum.valueOf throws otherwise.
        picker.setSelection(type, CaptionModel.CaptionImage.valueOf(subtitle.renderInfo.getFontName()), null);
        picker.setCallback(new SubtitleFontPickerDialog.SubtitleSelectionCallback() {
            @Override
            public void onPanelTopChanged(int y) {
            }

            @Override
            public void onFontChanged(String fontName, boolean changeDone) {
                // Only a finished pick (changeDone) becomes a command; intermediate font changes
                // are ignored here.
                if (changeDone) {
                    SubtitleInterval before = subtitle.clone();
                    subtitle.renderInfo.setFontName(fontName);
                    CommandManager.enqueue(new ChangeVideoCommand(viewModel.getEffectRepository(), before, subtitle));
                }
            }

            @Override
            public void onColorChanged(int colorId, boolean changeDone) {
                if (changeDone) {
                    SubtitleInterval before = subtitle.clone();
                    // The colour id is resolved to a colour value before being stored; unfinished
                    // picks are ignored, as with fonts.
                    subtitle.renderInfo.setColor(AppUtils.getColor(colorId));
                    CommandManager.enqueue(new ChangeVideoCommand(viewModel.getEffectRepository(), before, subtitle));
                }
            }
        });
        picker.showFromFragment(this);
    }

    /**
     * The seek bar fades the picture: a finished drag sets its level as one command.
     */
    private final class FadeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            fadeStart = seekBar.getProgress() / 100f;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The released position becomes the level, e.g. progress 40 gives 0.4, and the command
            // carries both the start and end levels.
            float level = seekBar.getProgress() / 100f;
            viewModel.setExposure(level);
            CommandManager.enqueue(new VolumeFadeCommand(viewModel, fadeStart, level));
        }
    }

    private void togglePlay() {
        // Play calls playFromStart rather than resuming from the paused position.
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
        // The last extension is stripped with a regex: "clip.take.mp4" gives "clip.take", and a
        // null video path gives an empty name.
        dialog.setFileName(viewModel.getVideoPath() == null ? ""
                : new File(viewModel.getVideoPath()).getName().replaceFirst("\\.[^.]*$", ""));
        dialog.setVideoSize(ExportSize.EXPORT_SIZE_FULL_HD);
        dialog.setConfirmListener(v -> startExport(dialog.getFileName(), dialog.getSelectedSize()));
        dialog.showFromFragment(this);
    }

    /**
     * The export is a new entry of the device's movies, named fileName.mp4.
     */
    void startExport(String fileName, ExportSize size) {
        // The flags are set before exportWith is called, so a callback that arrives at once sees
        // the export as running.
        isExporting = true;
        exportProgress = 0;
        viewModel.exportWith(fileName + ".mp4", 1.0f, size, getExportCallback());
    }

    /**
     * Tracks the export's progress in isExporting and exportProgress.
     */
    ExportCallback getExportCallback() {
        // A single callback instance serves every export this fragment starts.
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
                    // The flag is cleared and the exporter dropped for any return code, not only
                    // on success.
                    isExporting = false;
                    viewModel.clearExporter();
                }
            };
        }
        return exportCallback;
    }

    public void onRecordingTake(@Nullable Project project) {
        // A non-null project marks a take as started and a null one as ended; only the matching
        // timestamp is written.
        recording = project != null;
        if (recording) {
            recordStartMs = System.currentTimeMillis();
        } else {
            recordEndMs = System.currentTimeMillis();
        }
    }

    /**
     * A touch on the preview selects the subtitle under it; while one is edited, the preview's
     * gestures move it.
     */
    public boolean onEditorTouch(MotionEvent event) {
        // Only the primary finger's ACTION_DOWN counts, and only inside the progress container
        // while no subtitle is being edited and the binding exists.
        if (event.getAction() != MotionEvent.ACTION_DOWN || binding == null
                || CaptionEditor.getInstance().isEditing() || !isInside(binding.progressContainer, event)) {
            return false;
        }
        int[] origin = new int[2];
        binding.progressContainer.getLocationOnScreen(origin);
        // Raw screen coordinates become container-local: a touch at (500, 800) on a container at
        // (100, 200) is passed as (400, 600).
        return viewModel.selectSubtitleOnPreview(event.getRawX() - origin[0], event.getRawY() - origin[1]);
    }

    private static boolean isInside(View view, MotionEvent event) {
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        float x = event.getRawX() - origin[0];
        float y = event.getRawY() - origin[1];
        // Bounds are half-open, so a touch exactly at x equal to the width is outside.
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }

    public boolean isCaptionBarVisible() {
        return CaptionEditor.getInstance().isEditing();
    }

    /**
     * Leaving edit mode applies the subtitle's edit as one undoable command.
     */
    public void setEditMode(boolean editing) {
        // The editing flag is set first; on leaving, the edit is applied before the editor state
        // is reset and its view refreshed.
        viewModel.setSubtitleEditing(editing);
        if (!editing) {
            viewModel.applySubtitleEdit();
            CaptionEditor.getInstance().resetState();
            CaptionEditor.getInstance().refreshView();
        }
    }

    public boolean isReshootActive() {
        // A dialog that was shown and then dismissed is no longer added, so it counts as inactive.
        return reshootDialog != null && reshootDialog.isAdded();
    }

    /**
     * Back during recording asks whether to record the video again.
     */
    public boolean handleTakeBack() {
        // Returning false outside recording leaves Back to the caller.
        if (!recording) {
            return false;
        }
        showReshootDialog();
        return true;
    }

    /**
     * Confirmed, the project's take, clip and subtitles are dropped and the record screen opens.
     */
    private void showReshootDialog() {
        // Each call builds a new dialog in the child fragment manager; only a confirm reshoots,
        // and cancel does nothing.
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
    }

    public boolean isTakeSaving() {
        return takeSaving;
    }

    public boolean hideEditorMenu() {
        // The flag is cleared here as well as in the dismiss listener, so a second call returns
        // false.
        if (editorMenuShown) {
            editorMenu.dismiss();
            editorMenuShown = false;
            return true;
        }
        return false;
    }

    /**
     * Back while an export runs cancels it.
     */
    public boolean consumeBack() {
        // While an export runs, Back is consumed and the exporter released.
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

    public void setWaveformVisible(boolean visible) {
        // A null binding, which happens when no view exists, makes this a no-op.
        if (binding != null) {
            binding.waveformLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guards against a view model or controller that is not set up yet.
        if (viewModel != null && viewModel.playback != null) {
            viewModel.pauseEditor();
        }
    }

    /**
     * Keeps the view model's playing state and position, and the project's sound
     * (AudioTrackPlayer2: setPlayWhenReady(true) starts it, pause() pauses it), in step with the preview.
     */
    private final class PreviewListener implements PlaybackListener {
        @Override
        public void onTrackChanged(int track) {
        }

        @Override
        public void onReset() {
            // State goes through postValue, which may be called from any thread and delivers on
            // the main thread.
            viewModel.playerState.postValue(VideoEditorViewModel.PlayerState.IDLE);
        }

        @Override
        public void onStart() {
            viewModel.playerState.postValue(VideoEditorViewModel.PlayerState.PLAYING);
            AudioTrackPlayer2.getInstance().setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            viewModel.playerState.postValue(VideoEditorViewModel.PlayerState.PAUSED);
            AudioTrackPlayer2.getInstance().pause();
        }

        @Override
        public void onResume() {
            // Resuming is handled like starting, so the sound is set to play again as well.
            onStart();
        }

        @Override
        public void onProgress(long position, boolean saveAudio) {
            // The position stays in microseconds in the view model but is converted to
            // milliseconds for the timeline and the title, e.g. 3,200,000 µs shows as 3200 ms.
            viewModel.setProgressUs(position);
            // the timeline's seek bar and the time text show the played position
            binding.waveformLayout.updatePlayPosition((int) TimeUnit.MICROSECONDS.toMillis(position));
            binding.getTitleViewModel().setPosition(TimeUnit.MICROSECONDS.toMillis(position));
            // a seek moves the sound with the picture (the player takes milliseconds)
            if (saveAudio) {
                AudioTrackPlayer2.getInstance().seekTo(TimeUnit.MICROSECONDS.toMillis(position));
            }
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
            // the changed subtitle tracks' rows show their subtitles again
            AppUtils.post(() -> {
                // Posted so the row refresh and the subtitle lookup run on the main thread, in
                // that order.
                waveformAdapter.invalidateSubtitles(times);
                followStoredSubtitle();
            });
            // The resume runs right away and is not posted, so it may happen before the rows are
            // refreshed.
            viewModel.resumeAtProgress();
        }

        @Override
        public void onVolumeChanged(float volume) {
            // The fade level travels as the command's volume value and reaches the seek bar
            // through the exposure observer.
            viewModel.exposure.postValue(volume);
        }

        @Override
        public void onReset() {
            // A reset reloads the whole project by id; onProjectLoaded then refills the editor and
            // timeline.
            viewModel.openProjectAsync(ProjectManager.getInstance().getProjectId());
        }
    }
}
