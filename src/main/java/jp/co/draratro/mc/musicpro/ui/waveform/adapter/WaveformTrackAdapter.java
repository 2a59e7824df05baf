/*
 * Binds the edit screen's track rows: waveform width, mute and loop toggles, take and setting
 * lists, the volume editor and the progress bar, plus a popup menu with type change, rename,
 * duplicate and delete. Mix and export modes replace the toggles with a checkbox that writes each
 * track's locked (and, in export, muted) flags and shows markers for unselected tracks.
 * mixEnabled, exportEnabled and the inherited expanded flag together decide whether menus and
 * toggles are enabled and whether take lists may open. Mode setters only change flags, so rows
 * follow after a rebind or a refreshAll call. selectedIds holds tracks whose volume panels are
 * enlarged until flushPendingVolumeUpdates shrinks them.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.ExtendCommand;
import jp.co.draratro.mc.musicpro.command.RemoveTrackCommand;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.setting.MixMode;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.TrackTypeDialog;
import jp.co.draratro.mc.musicpro.ui.view.ExportSettingView;
import jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeEdit;
import jp.co.draratro.mc.musicpro.ui.view.volume.VolumePanel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioExporter;
import jp.co.draratro.mc.musicpro.util.ColorPalette;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class WaveformTrackAdapter extends HeaderWaveformAdapter {
    /**
     * The most recent track menu; each showTrackMenu replaces it, and the item handlers dismiss
     * it.
     */
    private PopupWindow actionPopup;
    /**
     * Told after a mix or export checkbox changes a track's flags; when unset, the change stays
     * local.
     */
    private VolumeChangeListener changeListener;
    /**
     * Passed to each row's volume editor at bind, so rows bound before setVolumeViewMode receive
     * null.
     */
    private VolumePanel volumeViewMode;
    /**
     * Setting adapter per track id, replaced on each rebind; refreshTakesState reaches the rows'
     * setting lists through it, and entries are never removed.
     */
    private final Map<Integer, TrackSettingAdapter> trackSettingAdapters = new HashMap<>();
    /**
     * Together with the inherited expanded flag, this and mixEnabled drive updateEnabled,
     * setTakesExpanded and updateMarkerVisibility.
     */
    private boolean exportEnabled;
    private boolean mixEnabled;
    private ExportSettingView exportSettingView;
    /**
     * Last tab given to setVolumeType; it is only compared with PITCH there.
     */
    private VolumePanel.PanelTab volumeType;
    /**
     * Number of track duplications enqueued and not yet executed.
     */
    private int duplicateCount = 0;

    public WaveformTrackAdapter(@NonNull MixerViewModel viewModel, @NonNull List<Project> tracks) {
        super(viewModel, tracks);
    }

    /**
     * Set mix mode
     */
    public void setMixEnabled(boolean isMixEnabled) {
        // Only the flag changes; rows follow when rebound or refreshed through refreshAllTracks
        // and refreshAllControls.
        mixEnabled = isMixEnabled;
    }

    public void setExportSettingView(ExportSettingView exportSettingView) {
        this.exportSettingView = exportSettingView;
    }

    @Override
    protected void bindHeader(final HeaderViewHolder header) {
        super.bindHeader(header);
        // The header's image button follows the same enabled rule as each row's menu button.
        updateEnabled(header.binding.imageButton);
    }

    @Override
    protected void bindTrack(final WaveformViewHolder holder, final int position) {
        super.bindTrack(holder, position);
        final Project track = tracks.get(position);
        // With the export settings view shown, drawable_y7 is subtracted instead of drawable_Z1;
        // both give half the remaining screen length plus two drawable_C1, e.g. screen 2000 px,
        // subtracted 400, C1 10 gives (2000-400)/2+20 = 820 px.
        if (exportSettingView != null && exportSettingView.getVisibility() == View.VISIBLE) {
            final int waveformWidth = (AppUtils.getScreenMaxDimension() - getDimen(ResourceIds.Drawable2.drawable_y7)) / 2 + getDimen(ResourceIds.Drawable2.drawable_C1) * 2;
            ViewUtil.setViewWidthIfChanged(holder.binding.progressBar, waveformWidth);
        } else {
            final int waveformWidth = (AppUtils.getScreenMaxDimension() - getDimen(ResourceIds.Drawable2.drawable_Z1)) / 2 + getDimen(ResourceIds.Drawable2.drawable_C1) * 2;
            ViewUtil.setViewWidthIfChanged(holder.binding.progressBar, waveformWidth);
        }
        bindTrackControls(holder, track);
        // Nothing on the edit screen handles the type image; it stays in the layout for the binding.
        holder.binding.primaryImageView.setVisibility(View.GONE);
        // The listener is cleared before unchecking, so a recycled holder's old listener does not
        // fire for this track.
        holder.binding.checkBox.setOnCheckedChangeListener(null);
        holder.binding.checkBox.setChecked(false);
        // In mix mode this attaches the high-quality listener. In export mode, bindExportCheckbox
        // then attaches the export listener over it.
        bindMixCheckbox(holder, track);
        bindExportCheckbox(holder, track, position);

        // bind settings to text recycler
        holder.binding.recyclerView.setLayoutManager(new LinearLayoutManager(AppUtils.getActivity()));
        // A new setting adapter on every bind, registered under the track id so refreshTakesState
        // can reach it later.
        TrackSettingAdapter settingAdapter = new TrackSettingAdapter(track, viewModel, holder.binding.regionManagerView);
        holder.binding.recyclerView.setAdapter(settingAdapter);
        trackSettingAdapters.put(track.getId(), settingAdapter);

        // bind take selection to check box recycler
        holder.binding.unblockRecyclerView.setLayoutManager(new LinearLayoutManager(AppUtils.getActivity()));
        holder.binding.unblockRecyclerView.setAdapter(new TakeNameAdapter(track.getTakes()));

        ((ItemViewVolumeEdit) holder.volumeView).bind(viewModel, track, volumeViewMode);
        // Opening or closing this editor sets the shared expanded flag, which blocks menus,
        // toggles and take lists.
        holder.volumeView.setOnShowChangeListener(isShow ->
                onVolumeEditVisibilityChanged(holder, track, isShow)
        );
        holder.binding.progressBar.bind(this, ((AppCompatActivity) AppUtils.getActivity()).getSupportFragmentManager(), track, position, callback);
    }

    /**
     * Resets the row's controls to the normal edit state; bindMixCheckbox and bindExportCheckbox
     * run after it in bindTrack and override visibilities for their modes.
     */
    private void bindTrackControls(@NonNull WaveformViewHolder holder, @NonNull Project track) {
        holder.binding.presetButton.setVisibility(View.GONE);
        holder.binding.checkBox.setVisibility(View.GONE);
        holder.binding.markerView.setVisibility(View.GONE);
        holder.binding.secondaryToggleButton.setVisibility(View.VISIBLE);
        updateToggleButton(holder.binding.secondaryToggleButton, track);
        updateEnabled(holder.binding.menuButton);

        // Orchestra and preset tracks hide the toggle but keep its layout space; preset tracks
        // show the preset button in its place.
        if (track.isOrchestra()) {
            holder.binding.secondaryToggleButton.setVisibility(View.INVISIBLE);

        }
        if (track.isOnPreset()) {
            holder.binding.secondaryToggleButton.setVisibility(View.INVISIBLE);
            holder.binding.presetButton.setVisibility(View.VISIBLE);
            holder.binding.presetButton.setOnClickListener(v -> onTrackViewClicked(track, v));
        }
        // The listener is removed before setChecked, so binding the loop state does not run
        // onTakeCheckChanged.
        holder.binding.secondaryToggleButton.setOnCheckedChangeListener(null);
        holder.binding.secondaryToggleButton.setChecked(track.isLoop());
        holder.binding.secondaryToggleButton.setOnCheckedChangeListener((button, isChecked) ->
                onTakeCheckChanged(track, holder, button, isChecked));

        // Take lists open for looping tracks, subject to the mode checks in setTakesExpanded.
        setTakesExpanded(holder, track.isLoop());
        // bind on track open clicked
        holder.binding.openButton.setOnClickListener(v -> onTrackOpenClicked(track, v));
        // bind on track menu clicked
        holder.binding.menuButton.setOnClickListener(v -> onTrackMenuClicked(track, v));
    }

    private void onTrackViewClicked(Project track, View v) {
        showPopup(v, track);
    }

    private void onTrackMenuClicked(Project track, View v) {
        showTrackMenu(v, track);
        setSelectedTrack(track.getId());
    }

    /**
     * The toggle writes the loop flag straight to the track, then shows or hides its take lists
     * and reapplies the solo rule to its settings.
     */
    private void onTakeCheckChanged(@NonNull Project track, @NonNull WaveformViewHolder holder,
                                    @NonNull CompoundButton b, boolean isChecked) {
        track.setLoop(isChecked);
        setTakesExpanded(holder, isChecked);
        refreshTakesState(track);
    }

    private void setTakesExpanded(WaveformViewHolder holder, boolean expand) {
        // Collapsing always applies; only expanding is checked against the blocking modes.
        if (expand) {
            // takes stay collapsed while mix, export or volume edit is active
            expand = !mixEnabled && !exportEnabled && !expanded;
        }
        holder.binding.recyclerView.setVisibility(expand ? View.VISIBLE : View.GONE);
        holder.binding.unblockRecyclerView.setVisibility(expand ? View.VISIBLE : View.GONE);
        if (holder.binding.regionManagerView.getChildCount() > 0) {
            holder.binding.regionManagerView.setIsOpenTakes(expand);
        }
    }

    /**
     * Refreshes region views for the holder stored under the given key; nothing happens if that
     * key has no holder.
     */
    public void resetTakesScroll(int position) {
        WaveformViewHolder holder = holders.get(position);
        if (holder != null) {
            holder.binding.regionManagerView.refreshRegionViews();
        }
    }

    public void setTakeSelected(int trackId, boolean selected) {
        // Selected tracks animate to the Q height and deselected ones to b1. b1 is also the height
        // flushPendingVolumeUpdates restores.
        final int heightResId = selected ? ResourceIds.Drawable2.drawable_Q : ResourceIds.Drawable2.drawable_b1;
        final int height = AppUtils.getDimensionSizeRes(heightResId);
        // The height animates first and selectedIds is updated after; boxing the id makes remove
        // match by value, since a List would treat a plain int as an index.
        animateHeight(trackId, height, true);
        if (selected) {
            selectedIds.add(trackId);
        } else {
            selectedIds.remove(Integer.valueOf(trackId));
        }
    }

    /**
     * Hiding first collapses and shrinks every selected panel with animation and empties
     * selectedIds; either way each row's editor then rebinds its current effect without touching
     * take visibility.
     */
    public void setAllVolumesVisible(boolean visible) {
        if (!visible) {
            flushPendingVolumeUpdates(true);
        }

        for (int i = 0; i < tracks.size(); i++) {
            refreshVolumeAt(i, false);
        }
    }

    /**
     * Refresh all volume views.
     */
    public void refreshAllVolumes() {
        // Unlike setAllVolumesVisible, this also reapplies each row's take visibility.
        for (int i = 0; i < tracks.size(); i++) {
            refreshVolumeAt(i, true);
        }
    }

    /**
     * index is a position in tracks, while the holder is looked up by that track's id; rows
     * without a bound holder are skipped. With the flag set, take visibility is reapplied from the
     * loop flag before the editor rebinds.
     */
    public void refreshVolumeAt(int index, boolean forceNotifyTakeDataSetChanged) {
        final Project track = tracks.get(index);
        final WaveformViewHolder holder = holders.get(track.getId());
        if (holder != null) {
            if (forceNotifyTakeDataSetChanged) {
                setTakesExpanded(holder, track.isLoop());
            }
            ((ItemViewVolumeEdit) holder.volumeView).rebindCurrentEffect();
        }
    }

    public void setVolumeType(@NonNull VolumePanel.PanelTab volumeType) {
        // The old tab is tested before it is replaced, so leaving PITCH with selected panels
        // collapses them with animation; e.g. PITCH to PITCH also flushes when any are selected.
        if (this.volumeType == VolumePanel.PanelTab.PITCH && selectedIds.size() != 0) {
            flushPendingVolumeUpdates(true);
        }
        this.volumeType = volumeType;
        for (int i = 0; i < tracks.size(); i++) {
            refreshVolumeAt(i, false);
        }
    }

    @SuppressLint("InflateParams")
    private void showTrackMenu(@NonNull View v, @NonNull Project track) {
        // Inflated with a null parent, hence the lint suppression; the popup takes its size from
        // the measure pass below.
        View popupView = LayoutInflater.from(AppUtils.getActivity())
                .inflate(ResourceIds.Mipmap.mipmap_U1, null);

        TextView tTrackType = popupView.findViewById(ResourceIds.Layout2.layout_w5);
        TextView tRenameTrack = popupView.findViewById(ResourceIds.Layout2.layout_v5);
        TextView tDuplicateTrack = popupView.findViewById(ResourceIds.Layout2.layout_B5);
        TextView tDeleteTrack = popupView.findViewById(ResourceIds.Layout2.layout_D5);

        // When "solo" is on, disable "delete track" menu.
        tDeleteTrack.setEnabled(!viewModel.isSolo());

        // hide change track type and duplicate track for orchestra tracks
        if (track.isOrchestra()) {
            tTrackType.setVisibility(View.GONE);
            tDuplicateTrack.setVisibility(View.GONE);
        }

        // hide change track type for preset tracks
        if (track.isOnPreset()) {
            tTrackType.setVisibility(View.GONE);
        }

        // If the track is running, recolor each track menu item
        boolean isTrackRunning = HighQualityService.isTrackRunning(track);
        if (isTrackRunning) {
            setTextColorRes(tTrackType, ResourceIds.Dimen.dimen_k);
            setTextColorRes(tRenameTrack, ResourceIds.Dimen.dimen_k);
            setTextColorRes(tDuplicateTrack, ResourceIds.Dimen.dimen_k);
            setTextColorRes(tDeleteTrack, ResourceIds.Dimen.dimen_k);
        }

        // In solo mode, recolor delete track
        if (viewModel.isSolo()) {
            setTextColorRes(tDeleteTrack, ResourceIds.Dimen.dimen_k);
        }


        // Each handler shows a hint toast and leaves the popup open when the track is running.
        tTrackType.setOnClickListener(vD -> onChangeTypeClicked(isTrackRunning, track, vD));
        tRenameTrack.setOnClickListener(vD -> onRenameClicked(isTrackRunning, track, vD));

        tDuplicateTrack.setOnClickListener(vD -> onDuplicateClicked(isTrackRunning, track, vD));

        tDeleteTrack.setOnClickListener(vD -> onDeleteClicked(isTrackRunning, track, vD));

        actionPopup = new PopupWindow(AppUtils.getActivity());

        // dismiss popup window to outside touch
        actionPopup.setBackgroundDrawable(null);
        actionPopup.setContentView(popupView);
        actionPopup.setOutsideTouchable(true);
        actionPopup.setFocusable(true);

        // MeasureSpec.UNSPECIFIED is 0, the same as a size-0 spec in UNSPECIFIED mode, so the
        // content reports its natural size, which becomes the popup's width and height.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = popupView.getMeasuredWidth();
        int popupHeight = popupView.getMeasuredHeight();

        actionPopup.setWidth(popupWidth);
        actionPopup.setHeight(popupHeight);

        int[] locationWindow = new int[2];
        // get the window coordinates of the anchor view
        v.getLocationInWindow(locationWindow);

        // The popup's top-left goes at the anchor's right edge, level with its top, in window
        // coordinates with gravity 0; e.g. an anchor at (100, 300) with width 48 puts it at (148,
        // 300).
        int xOffset = locationWindow[0] + v.getWidth();
        int yOffset = locationWindow[1];
        actionPopup.showAtLocation(v, 0, xOffset, yOffset);
    }

    private void setTextColorRes(TextView textView, int color) {
        // color is a color resource id; -1 leaves the text color unchanged, and null views are
        // ignored.
        if (textView != null && color != -1) {
            int realColor = ContextCompat.getColor(AppUtils.getActivity(), color);
            textView.setTextColor(realColor);
        }
    }

    @SuppressLint("InflateParams")
    private void showRenameDialog(@NonNull Project track) {
        // Fetched once when the dialog opens; the duplicate check compares against this list of
        // tracks for the same kind.
        List<Project> listTrack = ProjectStore.getInstance(MusicProApp.getAppContext())
                .getTracksByProject(track.getKind());
        DialogNormal dialog = new DialogNormal();
        dialog.setTitle(ResourceIds.String.string_p5)
                .setMessage(ResourceIds.String.string_i0)
                .setInputText(track.getSongTitle(), new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (listTrack != null) {
                            boolean isExistName = false;
                            // Compares the trimmed input with each title, e.g. " Bass " matches an
                            // existing "Bass"; the track's own current name is allowed back.
                            for (Project trackCheck : listTrack) {
                                if (trackCheck.getSongTitle().equals(s.toString().trim())) {
                                    isExistName = true;
                                }
                            }
                            if (isExistName && !track.getSongTitle().equals(s.toString().trim())) {
                                dialog.okButton.setEnabled(false);
                                dialog.showInputError(ResourceIds.String.string_Ua);
                                return;
                            }
                        }
                        // Checks the untrimmed text, and is reached only when no duplicate was
                        // found, so a duplicate name shows only the duplicate error.
                        boolean hasIllegalChar = AudioExporter.containsIllegalChar(s.toString());
                        if (hasIllegalChar) {
                            dialog.okButton.setEnabled(false);
                            dialog.showInputError(ResourceIds.String.string_d5);
                        } else {
                            dialog.messageView.setText(ResourceIds.String.string_i0);
                        }

                    }
                })
                .setMaxInputLength(AppUtils.getResources().getInteger(ResourceIds.Menu.menu_a))
                .setCancelButton(null)
                .setOkButton(null, (d, which) -> onRenameConfirmed(track, d, which))
                .show();
    }

    private boolean onRenameConfirmed(Project track, @NonNull DialogNormal d, View which) {
        // An unchanged trimmed name does nothing; otherwise the name is stored through the view
        // model, set on the in-memory track, redrawn and synced with CommandManager.
        String newName = d.getInputText().trim();
        if (track.getSongTitle().equals(newName)) {
            // name unchanged
            return false;
        }

        viewModel.setTrackNameAsync(newName, track.getId());

        track.setSongTitle(newName);
        notifyItemChanged(tracks.indexOf(track));

        CommandManager.syncTrackData(track);
        viewModel.logEvent("track_name_change_count");
        return false;
    }

    private void showTrackTypeDialog(Project track) {
        TrackType2 trackType = TrackType2.getTrackType(track.getTrackTypeId());
        // The old type is captured before the dialog opens, so the listener can skip a pick that
        // changes nothing.
        new TrackTypeDialog(1, newType -> onTrackTypeSelected(trackType, track, newType))
                .show(((AppCompatActivity) AppUtils.getActivity()).getSupportFragmentManager(),
                        TrackTypeDialog.TAG);
    }

    private void onTrackTypeSelected(TrackType2 oldType, Project track, TrackType2 newType) {
        // Same write path as rename: in-memory track, async store update, row redraw, command
        // sync.
        if (oldType != newType) {
            track.setTrackTypeId(newType.getId());
            viewModel.setTrackTypeAsync(track.getId(), newType.getId());
            notifyItemChanged(tracks.indexOf(track));
            CommandManager.syncTrackData(track);
        }
    }

    private void onDeleteClicked(boolean isTrackRunning, Project track, View vD) {
        if (isTrackRunning) {
            ErrorDialogHelper.showHintToast(AppUtils.getActivity());
            return;
        }
        // Removal is queued through CommandManager instead of changing tracks here.
        CommandManager.enqueue(new RemoveTrackCommand(track, 2));
        actionPopup.dismiss();
    }

    private void onDuplicateClicked(boolean isTrackRunning, @NonNull Project track, View vD) {
        if (isTrackRunning) {
            ErrorDialogHelper.showHintToast(AppUtils.getActivity());
            return;
        }
        // The low-storage check returns without dismissing the popup.
        if (!MusicLibraryUtil.checkInternalStorageThreshold()) {
            return;
        }
        // Queued duplicates count as tracks, so several taps before the commands run are all
        // checked against the limit; e.g. 9 tracks with 1 duplicate pending is checked as 10.
        if (CommonDialogs.maybeShowLimitDialog(tracks.size() + duplicateCount)) {
            actionPopup.dismiss();
            return;
        }
        ExtendCommand duplicateCommand = new DuplicateTrackCommand(this, track);
        // Raised before enqueueing; DuplicateTrackCommand.execute lowers it once the command runs.
        duplicateCount++;
        CommandManager.enqueue(duplicateCommand);
        actionPopup.dismiss();
        viewModel.logEvent("track_duplicate_click_count");
    }

    private void onChangeTypeClicked(boolean isTrackRunning, Project track, View vD) {
        if (isTrackRunning) {
            ErrorDialogHelper.showHintToast(AppUtils.getActivity());
            return;
        }
        showTrackTypeDialog(track);
        actionPopup.dismiss();
    }

    private void onRenameClicked(boolean isTrackRunning, Project track, View vD) {
        if (isTrackRunning) {
            ErrorDialogHelper.showHintToast(AppUtils.getActivity());
            return;
        }
        showRenameDialog(track);
        actionPopup.dismiss();
    }

    /**
     * An ExtendCommand on the track that also releases one pending duplicate from the adapter's
     * count.
     */
    static class DuplicateTrackCommand extends ExtendCommand {
        final WaveformTrackAdapter adapter;

        DuplicateTrackCommand(WaveformTrackAdapter adapter, Project track) {
            super(track);
            this.adapter = adapter;
        }

        @Override
        public void execute() {
            super.execute();
            // Lowered only after super.execute returns, so the pending count covers the work until
            // it finishes.
            adapter.duplicateCount--;
        }

    }

    private void onTrackOpenClicked(Project track, View v) {
        setSelectedTrack(track.getId());
    }

    @Override
    public int getItemViewType(int position) {
        // Positions inside tracks are track rows (type 5) and the one after them is the trailing
        // row (type 4), which TrackDragCallback refuses as a drop target and onCreateViewHolder
        // builds as a header holder.
        if (position < tracks.size()) {
            return 5;
        } else {
            return 4;
        }
    }

    @Override
    protected void onToggleTrack(@NonNull WaveformViewHolder holder, @NonNull Project track, boolean muted) {
        super.onToggleTrack(holder, track, muted);
        // Unmuting a track selects it, unless it is a preset track.
        if (!muted && !track.isOnPreset()) {
            setSelectedTrack(track.getId());
        }
        // In export mode the row's markers are checked again after the toggle.
        if (exportEnabled) {
            refreshTrackState(track);
        }
    }

    public void updateEnabled(View view) {
        if (view == null) {
            return;
        }
        // Enabled only when none of solo, mix, export or an open volume editor is active; e.g.
        // solo alone disables every menu button and the header button.
        view.setEnabled(!viewModel.isSolo() && !mixEnabled && !exportEnabled && !expanded);
    }

    public void setChangeListener(@NonNull VolumeChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setVolumeViewMode(@NonNull VolumePanel volumeViewMode) {
        this.volumeViewMode = volumeViewMode;
    }

    /**
     * Set export mode
     *
     * @param isExportMode isExportMode
     */
    public void setExportMode(boolean isExportMode) {
        // The assignment sits inside the condition: leaving export mode clears the muted flag of
        // every track, including mutes set by unchecking export boxes, while entering changes only
        // the flag.
        if (!(exportEnabled = isExportMode)) {
            for (Project track : tracks) {
                track.setMuted(false);
            }
        }
    }


    public void setEditLocked(boolean locked) {
        // Locking sets expanded, which disables controls and blocks take lists.
        expanded = locked;
        if (!locked) {
            // Unlocking collapses selected panels with animate false and restores the
            // selected row's color.
            flushPendingVolumeUpdates(false);
            refreshTrackColor(selectionController.getSelectedPosition());
        } else {
            int currentSel = selectionController.getSelectedPosition();
            WaveformViewHolder holder = holders.get(currentSel);
            // The tag check confirms the holder found still shows the selected position before its
            // color strip is widened to drawable_H0 and recolored with the alternate palette
            // color.
            if (holder != null && (int) holder.itemView.getTag() == currentSel) {
                int w = getDimen(ResourceIds.Drawable2.drawable_H0);
                ViewUtil.setViewWidthIfChanged(holder.binding.colorStrip, w);
                holder.binding.trackBackground.setBackgroundColor(ColorPalette.getPaletteColorAlt(currentSel, false));
            }
        }
    }

    private void bindMixCheckbox(@NonNull WaveformViewHolder holder, @NonNull Project track) {
        // In mix mode the checkbox replaces the preset and toggle buttons and shows the track's
        // locked flag.
        if (mixEnabled) {
            holder.binding.presetButton.setVisibility(View.INVISIBLE);
            holder.binding.secondaryToggleButton.setVisibility(View.INVISIBLE);
            holder.binding.checkBox.setVisibility(View.VISIBLE);
            holder.binding.checkBox.setOnCheckedChangeListener((b, isChecked) -> onHighQualityCheckChanged(track, holder, b, isChecked));
            // bindTrack left the box unchecked, so checking a locked track here runs
            // onHighQualityCheckChanged, which reapplies the lock and notifies changeListener.
            holder.binding.checkBox.setChecked(track.isLocked());
            // Mix mode always shows the row, whatever its hidden flag.
            setItemHidden(holder, false);
            refreshTrackState(track);
        } else {
            setItemHidden(holder, track.isHidden());
        }
    }

    private void bindExportCheckbox(@NonNull WaveformViewHolder holder, @NonNull Project track, int position) {
        if (exportEnabled) {
            // change visibility for showing check box
            holder.binding.presetButton.setVisibility(View.INVISIBLE);
            holder.binding.secondaryToggleButton.setVisibility(View.INVISIBLE);
            holder.binding.checkBox.setVisibility(View.VISIBLE);
            // When mix mode is also on, this listener replaces the mix one that bindMixCheckbox
            // attached.
            holder.binding.checkBox.setOnCheckedChangeListener((b, isChecked) -> onExportCheckChanged(track, b, isChecked));
            // The click listener only logs; state changes come from the checked-change listener.
            holder.binding.checkBox.setOnClickListener(this::onExportSelectionClicked);
            // Checking a locked track here runs onExportCheckChanged, which also clears its muted
            // flag unless the track is hidden.
            holder.binding.checkBox.setChecked(track.isLocked());
            refreshTrackState(track);
        }
    }

    private void onHighQualityCheckChanged(@NonNull Project track, @NonNull WaveformViewHolder holder, @NonNull CompoundButton b, boolean isChecked) {
        // A track still running in HighQualityService cannot be unchecked: the box is forced back
        // on, which runs this method again with true and keeps it locked, and a toast is shown.
        if ((HighQualityService.isTrackRunning(track) && !isChecked)) {
            holder.binding.checkBox.setChecked(true);
            ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.string_La);
        } else {
            track.setLocked(isChecked);
            if (changeListener != null) {
                changeListener.onChanged();
            }
            refreshTrackState(track);
        }
    }

    private void onExportCheckChanged(final Project track, CompoundButton b, boolean isChecked) {
        // Hidden tracks ignore the checkbox. The box still toggles, but no state changes.
        if (track.isHidden()) {
            return;
        }
        // Export selection is stored in two flags: checked means locked and unmuted, unchecked
        // means muted and unlocked.
        track.setMuted(!isChecked);
        track.setLocked(isChecked);

        if (changeListener != null) {
            changeListener.onChanged();
        }
        refreshTrackState(track);
    }

    private void onExportSelectionClicked(View v) {
        if (exportEnabled) {
            viewModel.logEvent("export_track_selection_update_count");
        }
    }

    private void onVolumeEditVisibilityChanged(@NonNull WaveformViewHolder holder, @NonNull Project track, boolean isShow) {
        // expanded is shared by the whole adapter, but only this row's toggle and menu update
        // here; other rows' menu buttons follow on refreshAllControls or a rebind.
        expanded = isShow;
        // Alpha hides the conversion bar and keeps its layout space.
        holder.binding.progressBar.setAlpha(isShow ? 0.0f : 1.0f);
        updateToggleButton(holder.binding.secondaryToggleButton, track);
        updateEnabled(holder.binding.menuButton);
    }

    public boolean isMixEnabled() {
        return mixEnabled;
    }

    public boolean isExportMode() {
        return exportEnabled;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 4 builds the trailing header holder with the drawable_Z1 and drawable_U3 sizes;
        // every other type builds a track holder.
        if (viewType == 4) {
            return createHeaderHolder(parent, getDimen(ResourceIds.Drawable2.drawable_Z1), getDimen(ResourceIds.Drawable2.drawable_U3));
        } else {
            return createViewHolder(parent, 2, getDimen(ResourceIds.Drawable2.drawable_m2));
        }
    }

    /**
     * Collapses each selected row's expanded volume panel, animates every selected id back to the
     * b1 height even when its holder is gone, then empties selectedIds.
     */
    private void flushPendingVolumeUpdates(boolean animate) {
        int defaultHeight = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_b1);
        for (int trackId : selectedIds) {
            WaveformViewHolder holder = holders.get(trackId);
            if (holder != null) {
                ((ItemViewVolumeEdit) holder.volumeView).hideExpandedPanel();
            }
            animateHeight(trackId, defaultHeight, animate);
        }
        selectedIds.clear();
    }


    public interface VolumeChangeListener {
        void onChanged();
    }

    public void updateToggleButton(CompoundButton naviBtn, Project track) {
        if (naviBtn == null || track == null) {
            return;
        }
        // A start bar on the track or an open volume editor disables the button and switches it to
        // the fraction_g0 icon; otherwise it is enabled with fraction_L.
        boolean state = track.isStartBarSet() || expanded;
        naviBtn.setEnabled(!state);
        Drawable res = AppUtils.getDrawableWithBounds(
                state ? ResourceIds.Fraction.fraction_g0 : ResourceIds.Fraction.fraction_L);
        naviBtn.setCompoundDrawables(res, null, null, null);
    }

    /**
     * Notify track UI changing
     */
    public void refreshTrackState(@NonNull Project track) {
        // Only tracks with a bound holder are refreshed; outside mix and export mode,
        // updateMarkerVisibility leaves both views as they are.
        WaveformViewHolder holder = holders.get(track.getId());
        if (holder == null) {
            return;
        }

        updateMarkerVisibility(holder.binding.markerView, track);
        holder.binding.markerOverlay.setBackgroundResource(ResourceIds.Dimen.dimen_D);
        updateMarkerVisibility(holder.binding.markerOverlay, track);
    }

    public void refreshToggleButton(@NonNull Project track) {
        WaveformViewHolder holder = holders.get(track.getId());
        if (holder != null) {
            updateToggleButton(holder.binding.secondaryToggleButton, track);
        }
    }

    private void updateMarkerVisibility(View view, Project track) {
        // Shown when mix mode is on and the track is unlocked, or when export mode is on and the
        // track is unlocked or, on the MIX output page, has tempo on; e.g. export on, locked, MIX
        // page, tempo on shows the marker, and tempo off hides it.
        if (exportEnabled || mixEnabled) {
            boolean isOnMixPage = exportSettingView != null && exportSettingView.getOutputType() == MixMode.MIX;
            boolean showMarker = mixEnabled && !track.isLocked();
            showMarker = showMarker || (exportEnabled &&
                    (!track.isLocked() || (isOnMixPage && track.isTempoOn())
                    )
            );
            if (showMarker) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refresh the state of every track
     */
    public void refreshAllTracks() {
        for (Project t : tracks) {
            refreshTrackState(t);
        }
    }

    /**
     * Reapplies the enabled rule to every bound menu button and the header button, then the solo
     * rule to settings of looping tracks; toggles and take visibility are not touched.
     */
    public void refreshAllControls() {
        // update menu buttons
        for (WaveformViewHolder holder : holders.values()) {
            updateEnabled(holder.binding.menuButton);
        }
        if (header != null) {
            updateEnabled(header.binding.imageButton);
        }

        for (Project track : tracks) {
            refreshTakesState(track);
        }
    }

    public void refreshTakesState(Project track) {
        // Non-looping tracks are skipped; their setting lists are already hidden by
        // setTakesExpanded.
        if (track.isLoop()) {
            // update to enable settings
            TrackSettingAdapter settingAdapter = trackSettingAdapters.get(track.getId());
            if (settingAdapter != null) {
                settingAdapter.setAllEnabled(!viewModel.isSolo());
            }
        }
    }

    public void setAllChecked(boolean isChecked) {
        // Each setChecked runs the checkbox listener the row has, so in mix or export mode this
        // writes every bound track's flags and notifies once per row.
        for (WaveformViewHolder holder : holders.values()) {
            holder.binding.checkBox.setChecked(isChecked);
        }
    }

    public void clearCheck(final Project track) {
        if (track == null) {
            return;
        }
        WaveformViewHolder holder = holders.get(track.getId());
        // Unchecking runs onTakeCheckChanged, which clears the loop flag and collapses the takes.
        holder.binding.secondaryToggleButton.setChecked(false);
    }

    public void onDragReleased(RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof WaveformViewHolder)) {
            return;
        }
        // The layout position is the row's final place after the onMove swaps, so it finds the
        // track that now occupies it.
        Project track = tracks.get(viewHolder.getLayoutPosition());
        if (track.isLoop()) {
            setTakesExpanded((WaveformViewHolder) viewHolder, true);
        }
    }

    /**
     * Collapses the take lists while the row is dragged; onDragReleased reopens them for looping
     * tracks.
     */
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof WaveformViewHolder) {
            setTakesExpanded((WaveformViewHolder) viewHolder, false);
        }
    }

    @NonNull
    public List<Project> getSelectedTracks() {
        // A new list holding at most one entry, the selection controller's selected take, or empty
        // when there is none.
        List<Project> edits = new ArrayList<>();
        Project edit = selectionController.getSelectedTake();
        if (edit != null) {
            edits.add(edit);
        }
        return edits;
    }
}
