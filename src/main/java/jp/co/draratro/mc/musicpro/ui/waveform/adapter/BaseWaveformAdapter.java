/*
 * Base RecyclerView adapter that binds each Project to a WaveformViewHolder and keeps the bound
 * rows in step with each other. fillWaveformItem is the central bind step. It registers each
 * holder in holders under its track index, tags the row with that index, and wires the toggle,
 * scroll and cancel listeners. It also restores saved high-quality progress and applies the shared
 * scale, zoom, renderer, wave width and scroll position. Later calls such as setScale,
 * setWaveWidth and scrollAllTo walk holders to update every row already bound. Selection is
 * delegated to a TakeSelector, and mute changes go through setTrackMuted to the view model.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.databinding.WaveformBinding;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.view.volume.VolumeItemView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.ui.waveform.util.TakeSelector;
import jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ColorPalette;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.WaveformLoader;
import jp.co.draratro.mc.musicpro.util.talkback.AccessibilityHelper;

public abstract class BaseWaveformAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A row that reports a scroll more than 100 px away from scrollPosition while its scroll view
     * is idle is pulled back instead of moving the other rows (see onScrollChanged).
     */
    private static final int SCROLL_LIMIT = 100;
    /**
     * Length of the row height animation started in animateHeight.
     */
    private static final int ANIMATION_DURATION_MS = 300;

    protected WaveformCallback callback;
    /**
     * Track indexes whose region selection handle is re-synced after a mute toggle; for any other
     * track the selection is reset instead.
     */
    protected List<Integer> selectedIds = new ArrayList<>();
    protected List<Project> tracks;
    protected final LayoutInflater inflater = LayoutInflater
        .from(AppUtils.getActivity());
    private View.OnClickListener cancelClickListener;
    protected View.OnClickListener itemClickListener;
    protected ObservableHorizontalScrollView.ScrollEndListener scrollEndListener;
    protected ObservableHorizontalScrollView.ScrollViewListener scrollViewListener;
    /**
     * Keyed by track index (Project.getIndex), not adapter position. A holder rebound to another
     * track is added under the new key while the old key still points to it, so lookups that must
     * match compare the itemView tag.
     */
    protected Map<Integer, WaveformViewHolder> holders = new HashMap<>();
    protected MixerViewModel viewModel;
    protected WaveformEditorBase renderer;
    protected TakeSelector selectionController = new TakeSelector(this);
    /**
     * Scale and zoomLevel are stored for later binds and also pushed to rows already bound by
     * setScale.
     */
    protected double scale;
    protected int zoomLevel;
    /**
     * Shared horizontal offset of all rows; every row is scrolled to it and snapped back toward
     * it.
     */
    protected float scrollPosition;
    protected int waveWidth;
    /**
     * Flipped by toggleExpanded; while true, setSelectedTrack does nothing and onToggleTrack
     * refreshes the volume view.
     */
    protected boolean expanded;

    public static class WaveformViewHolder extends RecyclerView.ViewHolder {
        protected WaveformBinding binding;
        protected VolumeItemView volumeView;
        protected int rowHeight;

        /**
         * imageSize is kept as rowHeight. It fixes the row height for every view type except 2, which
         * keeps its layout height and shows the waveform and play button.
         */
        public WaveformViewHolder(@NonNull View view, int viewType, int imageSize) {
            super(view);
            // rowHeight keeps imageSize even for view type 2, where the views are not resized to
            // it.
            rowHeight = imageSize;

            binding = WaveformBinding.bind(view);
            // The stub's layout resource must be chosen before the inflate call below, which
            // replaces the stub.
            ViewStub bottom = binding.viewStub.getViewStub();

            // The bottom area layout depends on the view type
            if (viewType == 2) {
                binding.frameLayout.setVisibility(View.VISIBLE);
                binding.playButton.setVisibility(View.VISIBLE);
                bottom.setLayoutResource(ResourceIds.Layout.waveform_bottom_recorded);
            } else if (viewType == 4) {
                bottom.setLayoutResource(ResourceIds.Layout.waveform_bottom_mix);
            }else if (viewType == 3) {
                bottom.setLayoutResource(ResourceIds.Layout.waveform_bottom_video_edit);
            } else {
                bottom.setLayoutResource(ResourceIds.Layout.waveform_bottom_default);
            }
            if (viewType != 2) {
                ViewUtil.setViewHeight(view, imageSize);
                ViewUtil.setViewHeight(binding.textView, imageSize);
                ViewUtil.setViewHeight(binding.controlsLayout, imageSize);
                ViewUtil.setViewHeight(binding.strokeTextView, imageSize);
            }

            // The volume view is taken from whichever bottom layout was inflated for this view
            // type.
            volumeView = bottom.inflate().findViewById(ResourceIds.IdRes.volume_view);
        }
    }

    /**
     * Of these methods, the adapter code here only calls onExpandedChanged.
     */
    public interface WaveformCallback {
        boolean onSelect(int startTime, int endTime, int project, String name);

        void onReset();

        void onExpandedChanged(boolean expand);
        int getPosition();
        void onDismiss();
    }

    public BaseWaveformAdapter(MixerViewModel viewModel, List<Project> tracks) {
        this.viewModel = viewModel;
        this.tracks = tracks;
    }

    /**
     * position indexes tracks directly.
     */
    protected void bindTrack(WaveformViewHolder holder, int position) {
        fillWaveformItem(holder, tracks.get(position));
    }


    /**
     * Uses getStartBar as a status code and getBarCount as progress, and applies both to the
     * progress bar, its cancel button and the title divider. The cancel button is first shown for
     * pinned tracks and hidden for others; statuses -1, 5, 6, 7, 0 and 4 then hide it again. For
     * example, a pinned track with status 2 keeps its cancel button and shows the divider with
     * tuning_background, while status 0 hides the divider and reports onExpandedChanged(true).
     */
    private void updateHighQualityView(WaveformViewHolder holder, Project track) {
        int status = track.getStartBar();
        LogUtils.debugWithTag("HighQuality", " updateHighQualityView progress " + track.getBarCount());
        holder.binding.progressBar.setState(status, track.getBarCount());

        if (track.isPinned()) {
            LogUtils.debugWithTag("HighQuality", " updateHighQualityView isShowCancel true");
            if (status == 8) {
                // Reads the cancel visibility left by the previous binding of this holder, before
                // it is set below; only then is the saved remark put back on the bar.
                if (View.GONE == holder.binding.progressBar.getCancelVisible()) {
                    String remark = track.getRemark();
                    if (remark != null) {
                        holder.binding.progressBar.setStudioTunningStateText(remark);
                    }
                }
            }
            holder.binding.progressBar.setCancelVisible(View.VISIBLE);
        } else {
            holder.binding.progressBar.setCancelVisible(View.GONE);
        }

        // Copies the bar's text back into the track's remark so a later rebind can restore it.
        track.setRemark(holder.binding.progressBar.getStudioTunningStateText());
        LogUtils.debugWithTag("HighQuality", " updateHighQualityView " + status + " progress " + track.getBarCount());
        switch (status) {
            case -1:
            case 5:
            case 6:
            case 7: {
                holder.binding.titleDivider.setBackgroundResource(ResourceIds.Drawable.error_background);
                holder.binding.titleDivider.setVisibility(View.VISIBLE);
                holder.binding.progressBar.setCancelVisible(View.GONE);
                break;
            }
            case 0:
            case 4: {
                holder.binding.titleDivider.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onExpandedChanged(true);
                }
                holder.binding.progressBar.setCancelVisible(View.GONE);
                break;
            }
            case 1:
            case 2:
            case 3: {
                holder.binding.titleDivider.setBackgroundResource(ResourceIds.Drawable.tuning_background);
                holder.binding.titleDivider.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Only VideoEditWaveformAdapter resizes the whole row; the other adapters resize only the
     * inner views and the region heights.
     */
    private void applyHeight(WaveformViewHolder item, int height) {
        if (this instanceof VideoEditWaveformAdapter) {
            ViewUtil.setViewHeight(item.itemView, height);
        }
        ViewUtil.setViewHeight(item.binding.textView, height);
        ViewUtil.setViewHeight(item.binding.controlsLayout, height);
        ViewUtil.setViewHeight(item.binding.strokeTextView, height);
        item.binding.regionManagerView.updateRegionHeights(height);
    }
    /**
     * Every description is prefixed with the track's getDescriptionPrefix() text. Buttons absent from the
     * inflated bottom layout are skipped.
     */
    private void updateTalkback(Project track, View itemView) {
        if (track == null) {
            return;
        }

        String setting = track.getDescriptionPrefix();

        CompoundButton muteBtn = itemView.findViewById(ResourceIds.IdRes.mute_button);
        if (muteBtn != null) {
            AccessibilityHelper.bindToggleDescription(
                    muteBtn,
                    setting + AppUtils.getFormattedString(ResourceIds.String.mute_checked_description),
                    setting + AppUtils.getFormattedString(ResourceIds.String.mute_unchecked_description)
            );
        }

        ImageButton colorBtn = itemView.findViewById(ResourceIds.IdRes.track_type_button);
        if (colorBtn != null) {
            String typeText = TrackType2.getTrackType(track.getTrackType()).getTypeText();
            colorBtn.setContentDescription(setting + typeText);
        }

        CompoundButton highQualityBtn = itemView.findViewById(ResourceIds.IdRes.high_quality_button);
        if (highQualityBtn != null) {
            AccessibilityHelper.bindToggleDescription(
                    highQualityBtn,
                    setting + AppUtils.getFormattedString(ResourceIds.String.high_quality_checked_description),
                    setting + AppUtils.getFormattedString(ResourceIds.String.high_quality_unchecked_description)
            );
        }

        View infoBtn = itemView.findViewById(ResourceIds.IdRes.info_button);
        if (infoBtn != null) {
            infoBtn.setContentDescription(setting + AppUtils.getFormattedString(ResourceIds.String.info_description));
        }
    }

    /**
     * The cast relies on the animator being built with ValueAnimator.ofInt in animateHeight.
     */
    private void onAnimationUpdate(WaveformViewHolder params, ValueAnimator animation) {
        applyHeight(params, (int) animation.getAnimatedValue());
    }

    /**
     * Forwards a user toggle of the primary button to onToggleTrack.
     */
    private void onCheckedChanged(WaveformViewHolder params, Project track, CompoundButton buttonView, boolean isChecked) {
        onToggleTrack(params, track, isChecked);
    }


    /**
     * On a click while solo is on, sets the mute-changed tutorial flag for the first tutorial
     * track whose stored id, track kind and step availability all match; a click that matches none
     * changes nothing.
     */
    private void onSettingClick(Project track, View v) {
        if (viewModel.isSolo() && track.getIndex() == SettingsPreferences.getInstance(AppUtils.getAppContext()).getTutorialVocalTrackId() && track.isVocalTrack() && TutorialHelper.isStepAvailable(track.getKind())) {
            SettingsPreferences.getInstance(AppUtils.getAppContext()).setVocalTrackMuteChanged(true);
        } else if (viewModel.isSolo() && track.getIndex() == SettingsPreferences.getInstance(AppUtils.getAppContext()).getTutorialGuitarTrackId()
                && track.isGuitarTrack() && TutorialHelper.isStepAvailable(track.getKind())) {
            SettingsPreferences.getInstance(AppUtils.getAppContext()).setGuitarTrackMuteChanged(true);
        } else if (viewModel.isSolo() && track.getIndex() == SettingsPreferences.getInstance(AppUtils.getAppContext()).getTutorialOriginalTrackId()
                && track.isVocalGuitarTrack() && TutorialHelper.isStepAvailable(track.getKind()) ) {

            SettingsPreferences.getInstance(AppUtils.getAppContext()).setOriginalTrackMuteChanged(true);
        }
    }

    /**
     * Example: with scrollPosition 500, an idle row reporting x=650 differs by 150, more than 100,
     * so that row is smoothly scrolled back to 500. A report of 560 differs by 60, so all rows
     * move to 560. While the row is not idle, any distance is passed on.
     */
    private void onScrollChanged(WaveformViewHolder params, int currentX, int currentY) {
        if (Math.abs(scrollPosition - currentX) > SCROLL_LIMIT &&
                params.binding.horizontalScrollView.getScrollState() == ObservableHorizontalScrollView.ScrollState.IDLE) {
            params.binding.horizontalScrollView.smoothScrollTo((int) scrollPosition, 0);
        } else {
            scrollAllTo(currentX, currentY);
        }
    }

    /**
     * Run through post from fillWaveformItem so the scroll happens after the row has been laid
     * out.
     */
    private void restoreScrollPosition(WaveformViewHolder param) {
        param.binding.horizontalScrollView.smoothScrollTo((int) scrollPosition, 0);
    }

    private void onCancelClick(View v) {
        if (cancelClickListener != null) {
            cancelClickListener.onClick(v);
        }
    }

    private static void onHelpClick(boolean isSel_Video_Edit, View v) {
        CommonDialogs.showDataBrokenDialog(isSel_Video_Edit);
    }

    /**
     * A timeout shows the preview label and a complete state hides both indicators. Any other
     * state shows the secondary image, which opens the data-broken dialog.
     */
    private  void bindPreviewState(WaveformViewHolder item, int status) {
        if (status == WaveformLoader.STATUS_TIMEOUT) {
            item.binding.textView.setVisibility(View.VISIBLE);
            item.binding.textView.setText(ResourceIds.String.preview_label);
        } else if (status == WaveformLoader.STATUS_COMPLETE) {
            item.binding.textView.setVisibility(View.GONE);
            item.binding.secondaryImageView.setVisibility(View.GONE);
        } else {
            // The video-edit and track-list adapters also show the error divider, and the same
            // flag is passed to the dialog.
            boolean isSel_Video_Edit = ((this instanceof VideoEditWaveformAdapter) || this instanceof TrackListAdapter );
            if (isSel_Video_Edit) {
                item.binding.waveformDivider.setBackgroundResource(ResourceIds.Drawable.error_background);
                item.binding.waveformDivider.setVisibility(View.VISIBLE);
            }
            item.binding.textView.setVisibility(View.GONE);
            item.binding.secondaryImageView.setVisibility(View.VISIBLE);
            item.binding.secondaryImageView.setOnClickListener(v -> onHelpClick(isSel_Video_Edit, v));
        }

    }

    public int getScrollPosition() {
        // The fractional part of the stored float is dropped.
        return (int) scrollPosition;
    }

    protected int getDimen(int val) {
        return AppUtils.getDimensionSizeRes(val);
    }

    public int getSelectedPosition() {
        return selectionController.getSelectedPosition();
    }

    public Project getSelectedTrack() {
        return selectionController.getSelectedTake();
    }

    /**
     * The first track's holder stands for every row; if that row is not bound, the default item
     * height dimension is returned.
     */
    public int getRowHeight() {
        if (holders != null && holders.size() > 0 && tracks.size() > 0 &&
                holders.get(tracks.get(0).getIndex()) != null) {
            return holders.get(tracks.get(0).getIndex()).rowHeight;
        }
        return getDimen(ResourceIds.Dimen.default_item_height);
    }

    /**
     * The item is inflated without attaching to parent, as RecyclerView requires.
     */
    protected WaveformViewHolder createViewHolder(ViewGroup parent, int viewType, int imageSize) {
        return new WaveformViewHolder(inflater.inflate(ResourceIds.Layout.waveform_item, parent, false), viewType, imageSize);
    }

    /**
     * The mute state is set and synced first. Then the region selection follows selectedIds, and the
     * volume view is refreshed only while expanded.
     */
    protected void onToggleTrack(WaveformViewHolder holder, Project track, boolean isChecked) {

        setTrackMuted(isChecked, track.getIndex());
        CommandManager.syncTrackData(track);
        if (selectedIds.contains(track.getIndex())) {
            holder.binding.regionManagerView.syncSelectionHandle();
        } else {
            holder.binding.regionManagerView.resetSelection();
        }
        if (expanded) {
            holder.volumeView.refreshState();
        }
        // The view model is reset after every toggle, whatever the selection state.
        viewModel.reset();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void toggleExpanded() {
        expanded = !expanded;
        notifyDataSetChanged();
    }

    public void collapseIfExpanded() {
        if (expanded) {
            toggleExpanded();
        }
    }

    public void setCallback(WaveformCallback callback) {
        this.callback = callback;
    }

    /**
     * rowHeight is set to the target at once, so readers such as getRowHeight see the final size
     * while the 300 ms animation is still running. An index with no bound holder is ignored.
     */
    protected void animateHeight(int track, int height, boolean animate) {
        // track is a track index, the key used in holders, not an adapter position.
        WaveformViewHolder holder = holders.get(track);
        if (holder != null) {
            int oldHeight = holder.rowHeight;
            holder.rowHeight = height;
            if (animate) {
                ValueAnimator va =
                        ValueAnimator.ofInt(oldHeight, height);
                va.addUpdateListener(
                        animation -> onAnimationUpdate(holder, animation));
                va.setDuration(ANIMATION_DURATION_MS);
                va.start();
            } else {
                applyHeight(holder, height);
            }
        }
    }

    /**
     * hidden=true collapses the whole row to height 0 and GONE. hidden=false restores wrap-content
     * height and visibility.
     */
    protected void setItemHidden(WaveformViewHolder holder, boolean hidden) {
        // WRAP_CONTENT lets a shown row size itself again after being collapsed to 0.
        int viewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        int visibility = View.VISIBLE;
        if (hidden) {
            viewHeight = 0;
            visibility = View.GONE;
        }
        ViewUtil.setViewHeight(holder.itemView, viewHeight);
        holder.itemView.setVisibility(visibility);
    }

    public void setScrollPosition(float p) {
        this.scrollPosition = p;
    }

    /**
     * The values are stored for rows bound later and applied to every region view bound now.
     */
    public void setScale(double scale, int zoomLevel) {
        this.scale = scale;
         this.zoomLevel = zoomLevel;
        for (WaveformViewHolder holder : holders.values()) {
            holder.binding.regionManagerView.updateTimeScale(scale, zoomLevel);
        }
    }

    public void setScrollViewListener(ObservableHorizontalScrollView.ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void setScrollEndListener(ObservableHorizontalScrollView.ScrollEndListener scrollEndListener) {
        this.scrollEndListener = scrollEndListener;
    }

    public void selectTrack(int selectedTrackId) {
        selectionController.select(selectedTrackId, true);
    }

    public void setSelectionListener(TakeSelector.OnTakeSelectedListener listener) {
        this.selectionController.setListener(listener);
    }

    public void setRenderer(WaveformEditorBase renderer) {
        this.renderer = renderer;
    }

    /**
     * Sets the width of the waveform view.
     */
    public void setWaveWidth(int width) {
        // The width is stored for later binds, applied to bound region views, and then all rows
        // are re-synced to the shared scroll position.
        waveWidth = width;
        for (WaveformViewHolder holder : holders.values()) {
            ViewUtil.setViewWidthIfChanged(holder.binding.regionManagerView, width);
        }
        scrollAllTo((int) scrollPosition, 0);
    }

    /**
     * Links strokeLabel's top to waveformOverlay's top, its start to bottomControls' end, and its
     * end to the parent's end.
     */
    protected void applyConstraints(WaveformViewHolder holder) {

        int barId = holder.binding.strokeTextView.getId();
        ConstraintSet set =
                new ConstraintSet();
        set.clone(holder.binding.topControls);
        // A width of 0 with both start and end connected makes the label fill the space between
        // controlsLayout and the parent's end.
        set.constrainWidth(barId, 0);
        // The height follows the holder's current rowHeight, so call this again after the height
        // changes.
        set.constrainHeight(barId, holder.rowHeight);
        set.connect(barId, ConstraintSet.TOP, holder.binding.waveformOverlay.getId(), ConstraintSet.TOP);
        set.connect(barId, ConstraintSet.START, holder.binding.controlsLayout.getId(), ConstraintSet.END);
        set.connect(barId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        set.applyTo(holder.binding.topControls);
    }

    /**
     * Updates the shared offset, notifies the outside listener, then moves every bound row; rows
     * already at x are skipped so no redundant scrollTo is issued.
     */
    public void scrollAllTo(int x, int y) {
        scrollPosition = x;
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(x, y);
        }
        for (WaveformViewHolder holder : holders.values()) {
            if (holder.binding.horizontalScrollView.getScrollX() != x) {
                holder.binding.horizontalScrollView.scrollTo(x, y);
            }
        }
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCancelClickListener(View.OnClickListener cancelClickListener) {
        this.cancelClickListener = cancelClickListener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<Project> data) {
        LogUtils.debugWithTag("BaseAdapter", " setData");
        tracks = data;
        for (Project track : data) {
            boolean needTunning = HighQualityService.isTrackRunning(track);
            if (needTunning) {
                int cancelTunningTrackId = SettingsPreferences.getInstance(MusicProApp.getAppContext()).getStudioTuningCancelTrackId();
                if (track.getIndex() == cancelTunningTrackId) {
                    track.setPinned(true);
                    break;
                }
            }
        }

       notifyDataSetChanged();
    }

    /**
     * Expects the first track's row to be bound already, because the holder is taken from holders.
     */
    public void showTutorialStep() {
        if (tracks != null && tracks.size() != 0) {
            Project track = tracks.get(0);
            WaveformViewHolder holder = holders.get(track.getIndex());
            fillWaveformItem(holder, track);
            // Set after fillWaveformItem, which may restore a saved status, so the forced status 4
            // wins; the view is then redrawn with it.
            track.setStartBar(4);
            updateHighQualityView(holder, track);

        } else {
            LogUtils.error("Tutorial track mData null or size = 0");
        }
    }

    public void showTutorialHighQuality() {
        if (tracks != null && tracks.size() != 0) {
            Project track = tracks.get(0);
            WaveformViewHolder holder = holders.get(track.getIndex());
            fillWaveformItem(holder, track);
            // Progress 0 and status 2 are forced after the bind for the same reason, then redrawn.
            track.setBarCount(0);
            track.setStartBar(2);
            updateHighQualityView(holder, track);
        } else {
            LogUtils.error("Tutorial track mData null or size = 0");
        }

    }

    /**
     * Does nothing while expanded, and a negative id clears the selection. The previous id is read
     * before selecting so both rows repaint. For example, with 3 selected, a call with 5 selects
     * 5, then 3 gets the plain divider width and 5 the selected one.
     */
    public void setSelectedTrack(int selectedTrackId) {
        if (expanded) {
            return;
        }
        if (selectedTrackId < 0) {
            selectionController.resetSelection();
            return;
        }
        int trackId = selectionController.resolveSelectedId();
        selectionController.select(selectedTrackId, false);
        refreshTrackColor(trackId);
        refreshTrackColor(selectedTrackId);
    }

    /**
     * The tag check skips a holder that is now bound to a different track.
     */
    protected void refreshTrackColor(int trackId) {
        boolean isItemSelected = trackId == selectionController.resolveSelectedId();
        WaveformViewHolder holder = holders.get(trackId);
        if (holder != null) {
            // The tag is an Integer set in fillWaveformItem.
            int id = (Integer) holder.itemView.getTag();
            if (id == trackId) {
                int dimenId = ResourceIds.Dimen.divider_width;
                if (isItemSelected) {
                    dimenId = ResourceIds.Dimen.selected_divider_width;
                }
                int width = getDimen(dimenId);
                ViewUtil.setViewWidthIfChanged(holder.binding.timelineDivider, width);
                holder.binding.leftControls.setBackgroundColor(
                        ColorPalette.getPaletteColorAlt(trackId, isItemSelected));
            }
        }
    }

    protected void fillWaveformItem(WaveformViewHolder params, Project track) {
        LogUtils.debugWithTag("HighQuality", " fillWaveformItem ");
        int index = track.getIndex();
        params.binding.waveformDivider.setVisibility(View.GONE);
        params.itemView.setTag(index);
        // Registers the holder under the track index; every later lookup through holders depends
        // on this.
        holders.put(index, params);
        params.binding.timelineDivider.setBackgroundColor(
                ColorPalette.getPaletteVariant(index, false));
        params.binding.strokeTextView.setText(track.getSongTitle());

        TrackType2 trackType = TrackType2.getTrackType(track.getTrackType());
        int imgID = TrackType2.getTrackTypeResource(track, trackType);
        params.binding.transImageButton.setImageResource(imgID);


        params.binding.regionManagerView
                .bind(track, scale, renderer, viewModel,
                        this, (this instanceof TrackVolumeAdapter
                        || this instanceof VideoEditWaveformAdapter), zoomLevel);
        // The listener is cleared first so that setChecked does not fire onToggleTrack and write
        // the mute state back.
        params.binding.primaryToggleButton.setOnCheckedChangeListener(null);
        // The button is checked only when the track's tempo mode equals ON.
        boolean isChecked = true;
        if (track.getTempoMode() != (OnOffFlag.ON.getValue())) {
            isChecked = false;
        }
        params.binding.primaryToggleButton.setChecked(isChecked);

        params.binding.primaryToggleButton.setOnCheckedChangeListener(
                (buttonView, isChecked1) -> onCheckedChanged(
                        params, track, buttonView, isChecked1));

        params.binding.primaryToggleButton
                .setOnClickListener(v -> onSettingClick(track, v));

        params.binding.horizontalScrollView
                .setScrollViewListener((x, y) -> onScrollChanged(params, x, y));
        params.binding.horizontalScrollView
                .setScrollEndListener(scrollEndListener);

        ViewUtil.setViewWidthIfChanged(params.binding.regionManagerView, waveWidth);

        // Posted so the shared scroll position is applied after layout, once the new width is in
        // effect.
        params.binding.regionManagerView
                .post(() -> restoreScrollPosition(params));

        params.binding.progressBar
                .setCancelOnClickListener(this::onCancelClick);


        // Saved entry format: projectId:trackIndex:status:progress
        String savedEntry = PreferenceStore.
                getString(
                        "HighQualityTrack", "");
        // An empty string means no entry has been saved.
        if (!savedEntry.equals("")) {
            String entryKey = ProjectManager.getInstanceForContext(AppUtils.getActivity()).
                    getProjectId() + ":" + track.getIndex();
            // Compares the first two fields with the current project id and this track's index.
            // For example, with P the current project id, "P:3:2:40" gives track 3 status 2 and
            // progress 40, and other tracks are left as they are.
            boolean isUpdate = (savedEntry.split(":")[0] + ":" + savedEntry.split(":")[1]).equals(entryKey);
            if (isUpdate) {
                int status = Integer.parseInt(savedEntry.split(":")[2]);
                int progress = Integer.parseInt(savedEntry.split(":")[3]);
                track.setStartBar(status);
                track.setBarCount(progress);
            }


        }

        // Runs after the saved status is restored, so the bar shows it.
        updateHighQualityView(params, track);
        updateTalkback(track, params.itemView);

        // Looks the holder up again by index, which was registered above.
        loadTrackState(track.getIndex());
    }


    public synchronized List<Project> getTracks() {
        return tracks;
    }

    /**
     * Reports false for an empty list even while the flag is set.
     */
    public boolean isExpanded() {
        return expanded && tracks.size() > 0;
    }

    public void notifyTracksChanged() {
        viewModel.renumberTracksAsync(tracks);
    }

    /**
     * Only tracks with a positive offset are scanned, and the result is shown on this holder
     * through bindPreviewState; any other track has both indicators hidden.
     */
    public void loadTrackState(int index) {
        WaveformViewHolder holder = holders.get(index);
        if (holder == null) {
            return;
        }
        Project track = LibraryUtils.findProjectById(tracks, index);
        if(track!=null && track.getOffset() > 0) {
            WaveformLoader
                    .scanWaveformWithTimeout(track.getIndex(), state -> bindPreviewState(holder, state));
        }
        else {
            holder.binding.secondaryImageView.setVisibility(View.GONE);
            holder.binding.textView.setVisibility(View.GONE);
        }
    }

    public void refreshHighQualityView(int trackIndex) {
        WaveformViewHolder holder = holders.get(trackIndex);
        Project track = LibraryUtils.findProjectById(tracks, trackIndex);
        // The tag check makes sure the holder still shows this track before it is updated.
        if (holder != null && track != null
                && Integer.valueOf(trackIndex).equals(holder.itemView.getTag())) {
            updateHighQualityView(holder, track);
        }
    }

    protected void setImageLayout(ImageView image, int width, int margin) {
        // The cast needs the image to sit inside a LinearLayout.
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) image.getLayoutParams();
        params.width = width;
        params.leftMargin = margin;
        image.setLayoutParams(params);
    }

    /**
     * A track missing from the list is ignored. Otherwise the mute state is stored on the track
     * (its tempo mode) before it is written to the store.
     */
    public void setTrackMuted(boolean muted,
                                         int index) {
        Project track = LibraryUtils.findProjectById(tracks, index);

        if(track==null)
            return;

        // muted=true is stored as ON and false as OFF, both on the track and through the view
        // model.
        int tempoMode = ((muted) ? OnOffFlag.ON : OnOffFlag.OFF).getValue();
        track.setTempoMode(tempoMode);
        viewModel.setMuteStateAsync(tempoMode, track.getIndex());


    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void onSetEnabled(boolean enabled) {

    }

    @SuppressLint("InflateParams")
    protected void showPopup(View anchorView, Project track) {
        LayoutInflater inflater = LayoutInflater.from(AppUtils.getActivity());

        View popupView = inflater.inflate(ResourceIds.Layout.track_info_popup, null);
        TextView artistText = popupView.findViewById(ResourceIds.IdRes.artist_label);
        if (track.getAlbum().equals(OnOffOption.ON.getText())) {
            View album = popupView.findViewById(ResourceIds.IdRes.album_label);
            album.setVisibility(View.VISIBLE);
        }
        if (track.getArtist().equals(OnOffOption.ON.getText())) {
            artistText.setVisibility(View.VISIBLE);
        }

        if ((track.isVocalAccompanimentTrack()) || track.getGenre().equals(OnOffOption.ON.getText())) {
            artistText.setText(ResourceIds.String.vocal_accompaniment_label);
        }

        //lyricists
        if (track.getLyricist().equals(OnOffOption.ON.getText())) {
            View lyricists = popupView.findViewById(ResourceIds.IdRes.lyricist_label);
            lyricists.setVisibility(View.VISIBLE);
        }

        //arrangers
        if (track.getArranger().equals(OnOffOption.ON.getText())) {
            View arrangers = popupView.findViewById(ResourceIds.IdRes.arranger_label);
            arrangers.setVisibility(View.VISIBLE);
        }

        final PopupWindow popupWindow = new PopupWindow(AppUtils.getActivity());
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(popupView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredWidth = popupView.getMeasuredWidth();
        int measuredHeight = popupView.getMeasuredHeight();
        popupWindow.setWidth(measuredWidth);
        popupWindow.setHeight(measuredHeight);
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);

        // Using location, the PopupWindow will be displayed to the right of anchorView
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY,
                location[0] + anchorView.getMeasuredWidth(), location[1]);
    }

    public void selectCurrentTrack() {
        MediaItem mediaItem = selectionController.getSelectedTake();
        // -1 is passed when nothing is selected.
        int index = mediaItem != null ? mediaItem.getIndex() : -1;
        // Re-selects the current track with the notify flag set.
        selectionController.select(index, true);
    }

    public void insertTrack(int toIndex, int fromIndex) {
        // The reorder is done by the view model on the current list.
        viewModel.insertTrack(toIndex,tracks,fromIndex);

    }
}
