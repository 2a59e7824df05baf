/*
 * Drives the video editor's timeline list: a subtitle row, a video frame row, and then track rows.
 * The track rows are either one combined row holding the first two tracks, when both are on a
 * preset, or one row per track. Setters such as setItems, setWaveformInfo and setScale store data
 * and rebind the affected row, and the subtitle and video bind methods return early until their
 * data exists. Each row's horizontal scroll view has a listener that calls scrollAllTo, which
 * moves the other rows and asks the frame adapter for pages at the new offset. Bound holders are
 * kept in fields, so later width, scale and scroll changes reach them without a rebind.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import app.views.SubtitleTimelineView;

import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.subtitles.view.SubtitleShadowView;
import jp.co.draratro.mc.musicpro.ui.view.RvLinearLayoutManager;
import jp.co.draratro.mc.musicpro.ui.view.VideoFrameLayoutManager;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeEdit;
import jp.co.draratro.mc.musicpro.ui.view.volume.VolumePanel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.TrimWaveformController;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ColorPalette;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;

/**
 * Timeline adapter for the video editor. Row 0 is subtitles, row 1 is video frames, then either a
 * combined row for two preset tracks or one row per track. Every row's horizontal scroll is kept
 * in step through scrollAllTo.
 */
public class VideoEditWaveformAdapter extends BaseWaveformAdapter {

    /**
     * Rows ahead of the first track in the regular layout (subtitle and video), so adapter
     * position minus FRAME_SPAN gives the track index; it is also added to a track's list index
     * when that index is passed to the track's control view.
     */
    private static final int FRAME_SPAN = 2;

    /**
     * Created once, so every volume view is handed the same Runnable object for hiding the
     * floating time label.
     */
    private final Runnable hideLabelTask = this::hideTimeLabel;

    /**
     * Subtitle timeline entries; while null, the subtitle row binds nothing.
     */
    private List<TimelineItem> items;

    /**
     * Source of the video row's length (getSelectedIndex), the marker widths and the page bitmaps;
     * the video bind and marker updates do nothing while it is null.
     */
    private ImageGrid waveformInfo;

    /**
     * Created on the first video bind and reused on later binds, so the pages it already holds
     * survive a rebind.
     */
    private WaveformBitmapAdapter waveAdapter;

    /**
     * Replaced by a new adapter on every subtitle row bind.
     */
    private SubtitleAdapter subtitleAdapter;

    /**
     * Number of frame items requested per scroll position: the whole items that fit in the
     * viewport, plus one for a partly visible item.
     */
    private final int visibleCount;

    private final int itemWidth;

    /**
     * Width left for the timeline on the screen's shorter side after the N7 and H0 dimensions; it
     * caps the video frame list's visible width.
     */
    private final int viewportWidth;

    private int colorIndex;

    /**
     * Last mode given to setEditMode; leaving PITCH collapses any selected tracks.
     */
    private VolumePanel.PanelTab editMode;

    private VolumePanel volumeEditor;

    private TextView timeLabel;

    /**
     * Created anew on each video bind, and given the shared scroll offset from scrollAllTo.
     */
    private VideoFrameLayoutManager frameLayoutManager;

    /**
     * The bound holders of the single video, combined and subtitle rows, kept so that scroll and
     * width changes reach them directly; each stays null until its row binds.
     */
    private VideoViewHolder videoHolder;

    private TrackViewHolder trackHolder;

    private SubtitleViewHolder subtitleHolder;

    private HeaderAdapter headerAdapter;

    /**
     * Passed unchanged to each new SubtitleAdapter.
     */
    private SubtitleTrackEditor trackInfo;

    private VideoEditorViewModel editorViewModel;

    /**
     * Receives requests from loadMissingPages for missing page bitmaps; it may stay null, in which
     * case nothing is requested.
     */
    private OnPageLoadListener pageLoadListener;

    /**
     * Resolves the sizes once, so a later change to the dimensions or the screen does not reach an
     * existing adapter. For example, a 1000-pixel viewport with 120-pixel items gives 1000 / 120 +
     * 1 = 9 visible items.
     */
    public VideoEditWaveformAdapter(MixerViewModel mixer, VideoEditorViewModel viewModel, SubtitleTrackEditor trackInfo, List<Project> projects) {
        super(mixer, projects);
        this.editorViewModel = viewModel;
        this.trackInfo = trackInfo;
        itemWidth = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_O7);
        viewportWidth = AppUtils.getScreenMinDimension()
                - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_N7)
                - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_H0);
        visibleCount = viewportWidth / itemWidth + 1;
    }

    /**
     * Asks the frame adapter for the sample at the start of each visible item slot, stepping one
     * item width from scrollX. With scrollX 300 and items 120 wide, the offsets are 300, 420, 540
     * and so on.
     */
    private void requestPagesAt(int scrollX) {
        if (waveAdapter == null) {
            return;
        }
        for (int i = 0; i < visibleCount; i++) {
            waveAdapter.showSample(itemWidth * i + scrollX);
        }
    }

    /**
     * Sizes the two marker views over the video row from scale: the left one from getColumns, the
     * right one from getSelectedIndex minus getRows. With 2 columns at scale 40 the left marker is
     * 80 px. A zero width makes a marker INVISIBLE, which keeps its place in the layout but draws
     * nothing.
     */
    private void updateMarkers() {
        if (waveformInfo == null) {
            return;
        }
        int leftWidth = (int) (waveformInfo.getColumns() * scale);
        int rightWidth = (int) ((waveformInfo.getSelectedIndex() - waveformInfo.getRows()) * scale);
        ViewUtil.setViewWidthIfChanged(videoHolder.leftMarker, leftWidth);
        ViewUtil.setViewWidthIfChanged(videoHolder.rightMarker, rightWidth);
        videoHolder.leftMarker.setVisibility(leftWidth == 0 ? View.INVISIBLE : View.VISIBLE);
        videoHolder.rightMarker.setVisibility(rightWidth == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * animate chooses between an animated and an immediate height change: setEditMode uses the
     * animated form and setVolumeEditing the immediate one.
     */
    private void applyPendingVolumes(boolean animate) {
        int targetHeight = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_S0);
        // Shrinks every selected track back to the S0 height and closes its expanded panel, then
        // empties the selection.
        for (int selected : selectedIds) {
            WaveformViewHolder holder = holders.get(selected);
            if (holder != null) {
                ((ItemViewVolumeEdit) holder.volumeView).hideExpandedPanel();
            }
            animateHeight(selected, targetHeight, animate);
        }
        // Cleared after the loop, so setEditMode's size check finds no pending selection on its
        // next call.
        selectedIds.clear();
    }

    /**
     * Rebuilds the subtitle row. It sizes the list to the full wave width, hands the handle and
     * shadow views to the CaptionEditor singleton, and installs a new SubtitleAdapter. It returns
     * before storing subtitleHolder while items are missing or scale is 0, which is why setScale
     * rebinds row 0 only while no holder is stored.
     */
    private void bindSubtitleHolder(SubtitleViewHolder holder) {
        if (items == null || scale == 0) {
            return;
        }
        ViewUtil.setViewWidthIfChanged(holder.frameList, waveWidth);
        holder.handleView.setCanDrag(true);
        // The handle's limits come from the video length and the current zoom level.
        holder.handleView.setMaxMoveTime(waveformInfo.getSelectedIndex());
        holder.handleView.setMaxDuration(zoomLevel);
        holder.handleView.setOnTouchListener(holder.handleView.getHandleViewTouchListener());
        CaptionEditor.getInstance().setHandleView(holder.handleView);
        CaptionEditor.getInstance().setShadowView(holder.shadowView);
        // Outside caption editing the handle stays hidden.
        if (!CaptionEditor.getInstance().isEditing()) {
            holder.handleView.setVisibility(View.GONE);
        }
        // Scrolling this row scrolls every other row through scrollAllTo.
        holder.scrollView.setScrollViewListener(this::scrollAllTo);
        subtitleHolder = holder;
        subtitleAdapter = new SubtitleAdapter(editorViewModel, trackInfo, items);
        subtitleAdapter.setTimeWidth(scale);
        RvLinearLayoutManager manager = new RvLinearLayoutManager(AppUtils.getActivity());
        manager.setVerticalScrollEnabled(false);
        holder.frameList.setLayoutManager(manager);
        holder.frameList.setItemAnimator(null);
        holder.frameList.setAdapter(subtitleAdapter);
        // An empty subtitle list collapses the row: there is no minimum height, and the icon and
        // shadow are GONE. With entries, the row keeps the Q0 minimum height, shows the icon and
        // leaves the shadow INVISIBLE.
        if (subtitleAdapter.getItemCount() != 0) {
            holder.itemView.setMinimumHeight(AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_Q0));
            holder.iconView.setVisibility(View.VISIBLE);
            holder.shadowView.setVisibility(View.INVISIBLE);
        } else {
            holder.itemView.setMinimumHeight(0);
            holder.iconView.setVisibility(View.GONE);
            holder.shadowView.setVisibility(View.GONE);
        }
        if (CaptionEditor.getInstance().isEditing()) {
            // The restore runs after a delay rather than at once, which gives the freshly set
            // adapter time to create the holders that findSubtitleView searches.
            MainHandler.getInstance().postDelayed(() -> restoreSubtitleScroll(holder), 100);
        }
    }

    /**
     * Colors the spacer from the palette entry at colorIndex and forwards its clicks to
     * itemClickListener.
     */
    private void bindSpacerHolder(SpacerViewHolder holder) {
        holder.spacerView.setBackgroundColor(ColorPalette.getPaletteVariant(colorIndex, false));
        holder.clickView.setOnClickListener(this::dispatchClick);
    }

    /**
     * Binds the video frame row once waveformInfo is set. The frame list is as wide as the video
     * (getSelectedIndex times scale), while the background spans the full wave width.
     */
    private void bindVideoHolder(VideoViewHolder holder) {
        if (waveformInfo == null) {
            return;
        }
        videoHolder = holder;
        ViewUtil.setViewWidthIfChanged(holder.backgroundView, waveWidth);
        holder.scrollView.setScrollViewListener(this::scrollAllTo);
        ViewGroup.LayoutParams layoutParams = holder.frameList.getLayoutParams();
        layoutParams.width = (int) (waveformInfo.getSelectedIndex() * scale);
        holder.frameList.setLayoutParams(layoutParams);
        // When expanded, the left marker covers the whole frame list in place of the computed
        // marker widths.
        if (isExpanded()) {
            ViewUtil.setViewWidthIfChanged(videoHolder.leftMarker, layoutParams.width);
            videoHolder.leftMarker.setVisibility(View.VISIBLE);
        } else {
            updateMarkers();
        }
        frameLayoutManager = new VideoFrameLayoutManager(AppUtils.getActivity(), RecyclerView.HORIZONTAL, false);
        frameLayoutManager.setItemWidth(itemWidth);
        // The visible width is the video width capped at the viewport, so a video shorter than the
        // viewport reports its own width.
        frameLayoutManager.setWidths(Math.min(viewportWidth, layoutParams.width), layoutParams.width);
        frameLayoutManager.setPredictiveAnimations(false);
        holder.frameList.setLayoutManager(frameLayoutManager);
        // Kept across binds; later scale changes reach it through setWaveWidth.
        if (waveAdapter == null) {
            waveAdapter = new WaveformBitmapAdapter(waveformInfo.getBitmaps(), layoutParams.width, scale);
            waveAdapter.setReadyChecker(this::isScrollSettled);
        }
        holder.frameList.setItemAnimator(null);
        holder.frameList.setAdapter(waveAdapter);
        // Starts the new layout manager at the shared scroll position, so a rebound row lines up
        // with the others.
        frameLayoutManager.setScrollOffset((int) scrollPosition);
    }

    /**
     * position is the track's index in tracks, not its adapter position.
     */
    private void bindVolumeEdit(WaveformViewHolder holder, int position) {
        ItemViewVolumeEdit edit = (ItemViewVolumeEdit) holder.volumeView;
        edit.setFloatingLabel(timeLabel, hideLabelTask);
        edit.bind(viewModel, tracks.get(position), volumeEditor);
        edit.setOnShowChangeListener(shown -> applyFadeState(holder, shown));
        // As on the audio edit screen, only the list may take a finger drawn on a slider: the
        // timeline's scroll view around it is kept from intercepting (as MediaSeekBar keeps its own).
        for (int slider : new int[]{ResourceIds.Layout2.boomKontrollSeekBar,
                ResourceIds.Layout2.vocal_seek_bar1, ResourceIds.Layout2.vocal_seek_bar2}) {
            // Returning false leaves the event to the slider itself. The call only asks the view
            // two levels above the row, the parent of the list that holds it, not to intercept the
            // rest of this gesture.
            edit.findViewById(slider).setOnTouchListener((v, e) -> {
                ((View) holder.itemView.getParent()).getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            });
        }
    }

    /**
     * Fills one track row, for both the regular track rows and the two rows inside the combined
     * header. The track's index is looked up by id rather than taken from the adapter position, so
     * the same call works in both places.
     */
    private void fillTrackItem(WaveformViewHolder holder, Project track) {
        applyConstraints(holder);
        holder.binding.headerBackground.setBackgroundColor(AppUtils.getColor(ResourceIds.Dimen.dimen_k2));
        holder.binding.bodyBackground.setBackgroundColor(AppUtils.getColor(ResourceIds.Dimen.dimen_l2));
        setImageLayout(holder.binding.primaryImageView,
                getDimen(ResourceIds.Drawable2.drawable_Q0), getDimen(ResourceIds.Drawable2.drawable_H0));
        fillWaveformItem(holder, track);
        // Nothing on the video edit screen handles these; they stay in the layout for the binding.
        for (View control : new View[]{holder.binding.checkBox, holder.binding.secondaryToggleButton, holder.binding.presetButton,
                holder.binding.openButton, holder.binding.menuButton}) {
            control.setVisibility(View.GONE);
        }
        // Tracks on a preset or orchestra keep the image they already have.
        if (!track.isOnPreset() && !track.isOrchestra()) {
            holder.binding.primaryImageView.setImageResource(
                    TrackType2.getTrackTypeResource(track, TrackType2.TRACK_TYPE_VOCAL));
        }
        int albumIndex = LibraryUtils.indexOfProject(tracks, track.getTrackId());
        bindVolumeEdit(holder, albumIndex);
        // albumIndex plus FRAME_SPAN is passed as the row position; in the per-track layout this
        // equals the adapter position.
        holder.binding.trackControlView.bind(this, ((AppCompatActivity) AppUtils.getActivity()).getSupportFragmentManager(), track, albumIndex + FRAME_SPAN, callback);
        // Cleared first, so a recycled holder does not keep a previous preset track's listener;
        // only preset tracks get a click that opens the popup.
        holder.binding.primaryImageView.setOnClickListener(null);
        if (track.isOnPreset()) {
            holder.binding.primaryImageView.setOnClickListener(view -> onTrackClick(track, view));
        }
    }

    /**
     * Brings the combined row to the shared scroll position; bindTrackHolder posts it with a
     * delay.
     */
    private void syncTrackScroll() {
        if (trackHolder.scrollView.getScrollX() != scrollPosition) {
            trackHolder.scrollView.scrollTo((int) scrollPosition, 0);
        }
    }

    /**
     * Forwards the combined row's scroll changes to scrollAllTo.
     */
    private void onScrollChanged(int x, int y) {
        scrollAllTo(x, y);
    }

    /**
     * Runs after a delay following a subtitle bind during caption editing. It moves the row to the
     * shared position and points CaptionEditor at the view now showing the edited subtitle, if
     * such a view exists.
     */
    private void restoreSubtitleScroll(SubtitleViewHolder holder) {
        holder.scrollView.scrollTo((int) scrollPosition, 0);
        // Editing may have ended since the bind (a timeline scroll ending within the delay).
        if (!CaptionEditor.getInstance().isEditing()) {
            return;
        }
        SubtitleTimelineView timelineView = findSubtitleView(CaptionEditor.getInstance().getEditingSubtitle());
        if (timelineView != null) {
            CaptionEditor.getInstance().setEditingView(timelineView);
        }
    }

    /**
     * Does nothing while no click listener is set.
     */
    private void dispatchClick(View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(view);
        }
    }

    /**
     * Ready check given to the frame adapter: it is false while the video row is unbound or its
     * frame list is computing a layout.
     */
    private boolean isScrollSettled() {
        return isVideoInteractive();
    }

    private void applyFadeState(WaveformViewHolder holder, boolean expanded) {
        // Hides the track controls while the volume panel is expanded and shows them again when it
        // closes. Expanded, the row (else as high as its header) shows its volume view below the
        // header, in place of the body that the header's height hides.
        this.expanded = expanded;
        holder.binding.trackControlView.setAlpha(expanded ? 0 : 1);
        holder.binding.containerLayout.setVisibility(expanded ? View.GONE : View.VISIBLE);
        ViewUtil.setViewHeight(holder.itemView, expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : holder.rowHeight);
    }

    private void onTrackClick(Project track, View view) {
        showPopup(view, track);
    }

    /**
     * Run through hideLabelTask; does nothing if no label was set.
     */
    private void hideTimeLabel() {
        if (timeLabel != null) {
            timeLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When the current mode is PITCH and tracks are selected, the selection is collapsed with
     * animation, whatever mode follows (even PITCH again). Every track's volume view then rebinds
     * its current effect.
     */
    public void setEditMode(VolumePanel.PanelTab mode) {
        if (editMode == VolumePanel.PanelTab.PITCH && selectedIds.size() != 0) {
            applyPendingVolumes(true);
        }
        editMode = mode;
        for (int i = 0; i < tracks.size(); i++) {
            refreshVolumeAt(i);
        }
    }

    /**
     * Requests the page for each visible item that the bitmap set lacks. An item's start is the
     * scroll position rounded down to a whole item, divided by scale to give a sample index, then
     * rounded down to a multiple of TICK_INTERVAL. With scrollPosition 250, itemWidth 100 and
     * scale 2, item 0 starts at 200 and index 100; if the interval were 30, start would be 90,
     * requested with length 1.
     */
    public void loadMissingPages() {
        if (waveformInfo == null) {
            return;
        }
        for (int i = 0; i < visibleCount; i++) {
            int position = (int) ((int) (scrollPosition / itemWidth) + i) * itemWidth;
            int index = (int) (position / scale);
            int start = index / TrimWaveformController.TICK_INTERVAL * TrimWaveformController.TICK_INTERVAL;
            if (!waveformInfo.getBitmaps().contains(start) && pageLoadListener != null) {
                pageLoadListener.onPageLoadRequested(start, 1);
            }
        }
    }

    /**
     * Entering volume editing only sets expanded; leaving it also collapses every selected track
     * at once, without animation.
     */
    public void setVolumeEditing(boolean editing) {
        expanded = editing;
        if (!editing) {
            applyPendingVolumes(false);
        }
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    /**
     * Rebinds only the subtitle row.
     */
    public void setItems(List<TimelineItem> items) {
        this.items = items;
        notifyItemChanged(0);
    }

    public void setPageLoadListener(OnPageLoadListener listener) {
        this.pageLoadListener = listener;
    }

    @Override
    public void setScale(double scale, int zoomLevel) {
        super.setScale(scale, zoomLevel);
        if (subtitleHolder == null) {
            notifyItemChanged(0);
        }
    }

    /**
     * Rebinds only the video row.
     */
    public void setWaveformInfo(ImageGrid info) {
        this.waveformInfo = info;
        notifyItemChanged(1);
    }

    public void setVolumeEditor(VolumePanel editor) {
        this.volumeEditor = editor;
    }

    public void setTimeLabel(TextView label) {
        this.timeLabel = label;
    }

    /**
     * INVISIBLE rather than GONE keeps the combined row's space when its tracks are hidden.
     */
    public void setTrackVisible(boolean visible) {
        if (trackHolder != null) {
            trackHolder.scrollView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Redraws everything that depends on scale without rebinding: the markers, each track
     * waveform, each bound subtitle layout and the combined row's footer.
     */
    public void refreshAll() {
        updateMarkers();
        for (WaveformViewHolder holder : holders.values()) {
            holder.binding.waveformView.invalidate();
        }
        SparseArray<SubtitleAdapter.SubtitleViewHolder> array;
        if (subtitleAdapter != null) {
            array = subtitleAdapter.getHolders();
        } else {
            array = null;
        }
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                array.valueAt(i).subtitleLayout.refreshViews();
            }
        }
        updateTrackLayout(false);
    }

    /**
     * Positions the combined row's footer from track 0: its left margin is scale times the start
     * position and its width is scale times the offset. With scale 0.5, a start of 400 and an
     * offset of 1000, it sits at 200 px and is 500 px wide. When animated is true, both header
     * rows are also rebound.
     */
    public void updateTrackLayout(boolean animated) {
        if (trackHolder != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) trackHolder.footerView.getLayoutParams();
            layoutParams.leftMargin = (int) (scale * tracks.get(0).getStartPosition());
            layoutParams.width = (int) (scale * tracks.get(0).getOffset());
            trackHolder.footerView.setLayoutParams(layoutParams);
        }
        if (headerAdapter != null && animated) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves every bound row to x, and the video row also requests the pages visible at x. Each
     * row's scroll view reports back here, so the getScrollX checks leave rows already at x alone
     * and end the round trip.
     */
    @Override
    public void scrollAllTo(int x, int y) {
        super.scrollAllTo(x, y);
        if (frameLayoutManager != null) {
            frameLayoutManager.setScrollOffset(x);
        }
        if (videoHolder != null) {
            if (videoHolder.scrollView.getScrollX() != x) {
                videoHolder.scrollView.scrollTo(x, y);
            }
            requestPagesAt(x);
        }
        if (subtitleHolder != null && subtitleHolder.scrollView.getScrollX() != x) {
            subtitleHolder.scrollView.scrollTo(x, y);
        }
        if (trackHolder != null && trackHolder.scrollView.getScrollX() != x) {
            trackHolder.scrollView.scrollTo(x, y);
        }
    }

    /**
     * Applies a new total width. The background, subtitle list and combined header take the full
     * width, while the video frame list takes only the video's scaled length. The base class is
     * updated last.
     */
    @Override
    public void setWaveWidth(int width) {
        if (videoHolder != null && waveAdapter != null) {
            waveAdapter.setZoom(scale);
            waveAdapter.setTotalSamples((int) (waveformInfo.getSelectedIndex() * scale));
        }
        if (videoHolder != null) {
            ViewUtil.setViewWidthIfChanged(videoHolder.backgroundView, width);
            int videoWidth = (int) (waveformInfo.getSelectedIndex() * scale);
            ViewUtil.setViewWidthIfChanged(videoHolder.frameList, videoWidth);
            frameLayoutManager.setWidths(Math.min(viewportWidth, videoWidth), videoWidth);
            updateMarkers();
        }
        if (subtitleHolder != null) {
            ViewUtil.setViewWidthIfChanged(subtitleHolder.frameList, width);
            subtitleAdapter.setTimeWidth(scale);
        }
        if (trackHolder != null) {
            ViewUtil.setViewWidthIfChanged(trackHolder.headerView, width);
            updateTrackLayout(false);
        }
        super.setWaveWidth(width);
    }

    /**
     * Maps adapter positions to tracks. When the combined row at position 2 holds tracks 0 and 1,
     * position 3 shows track 2 (position minus 1); otherwise position 2 shows track 0 (position
     * minus FRAME_SPAN). Positions below 2 fill nothing here.
     */
    @Override
    protected void bindTrack(WaveformViewHolder holder, int position) {
        if (hasTwoVideoTracks() && position > FRAME_SPAN) {
            fillTrackItem(holder, tracks.get(position - 1));
        } else if (position >= 2) {
            fillTrackItem(holder, tracks.get(position - FRAME_SPAN));
        }
    }

    public boolean isVideoInteractive() {
        return videoHolder != null && !videoHolder.frameList.isComputingLayout();
    }

    /**
     * Binds the combined row. A two-item HeaderAdapter lists tracks 0 and 1, the scroll view is
     * shifted by the N7 dimension, and the footer outline takes track 0's palette color. Scroll
     * changes go to scrollAllTo at once, and a sync to the shared position is posted for later.
     */
    public void bindTrackHolder(TrackViewHolder holder) {
        trackHolder = holder;
        headerAdapter = new HeaderAdapter();
        holder.frameList.setLayoutManager(new RvLinearLayoutManager(AppUtils.getActivity()));
        holder.frameList.setAdapter(headerAdapter);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) trackHolder.scrollView.getLayoutParams();
        layoutParams.leftMargin = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_N7);
        trackHolder.scrollView.setLayoutParams(layoutParams);
        ((GradientDrawable) holder.footerView.getBackground()).setStroke(
                AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_h0),
                ColorPalette.getPaletteVariant(tracks.get(0).getTrackId(), false));
        updateTrackLayout(false);
        ViewUtil.setViewWidthIfChanged(trackHolder.headerView, waveWidth);
        MainHandler.getInstance().postDelayed(this::syncTrackScroll, 200);
        holder.scrollView.setScrollViewListener((x, y) -> onScrollChanged(x, y));
    }

    /**
     * With no tracks there are no rows at all, the subtitle and video rows included. Otherwise the
     * two lead rows are added, less one when tracks 0 and 1 share the combined row: 4 tracks give
     * 6 rows, or 5 when both lead tracks are on a preset.
     */
    @Override
    public int getItemCount() {
        if (tracks.size() == 0) {
            return 0;
        }
        boolean twoVideo = hasTwoVideoTracks();
        int size = tracks.size();
        if (twoVideo) {
            size++;
        } else {
            size += FRAME_SPAN;
        }
        return size;
    }

    // 9: subtitle row, 8: video row, 7: combined track row, 5: regular track row
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 9;
        }
        if (position == 1) {
            return 8;
        }
        if (hasTwoVideoTracks() && position == 2) {
            return 7;
        }
        return 5;
    }

    /**
     * Finds the on-screen view for an edited subtitle. It takes the SubtitleAdapter holder keyed
     * by the interval id, then the view in it with the same subtitle id. It returns null when that
     * holder is not bound or no view matches.
     */
    public SubtitleTimelineView findSubtitleView(SubtitleInterval captionEdit) {
        SparseArray<SubtitleAdapter.SubtitleViewHolder> array = subtitleAdapter.getHolders();
        if (array == null) {
            return null;
        }
        SubtitleAdapter.SubtitleViewHolder holder = array.get((int) captionEdit.getIntervalId());
        if (holder != null) {
            for (SubtitleTimelineView subtitleTimelineView : holder.subtitleLayout.getViewList()) {
                if (subtitleTimelineView.getSubtitleId() == captionEdit.getId()) {
                    return subtitleTimelineView;
                }
            }
        }
        return null;
    }

    public View getSubtitleItemView() {
        return subtitleHolder != null ? subtitleHolder.itemView : null;
    }

    public View getVideoItemView() {
        return videoHolder != null ? videoHolder.itemView : null;
    }

    /**
     * True only when the first two tracks are both on a preset; this decides the combined row, the
     * row count and the mapping from position to track.
     */
    public boolean hasTwoVideoTracks() {
        return tracks.size() >= 2
                && tracks.get(0).isOnPreset()
                && tracks.get(1).isOnPreset();
    }

    /**
     * With exactly one page loaded, requests pages across the current view; otherwise it passes
     * totalSamples to showPixel.
     */
    public void refreshPages(int totalSamples) {
        if (waveAdapter == null) {
            return;
        }
        if (waveformInfo.getBitmaps().size() == 1) {
            requestPagesAt((int) scrollPosition);
            return;
        }
        waveAdapter.showPixel(totalSamples);
    }

    /**
     * Refreshes only the listed intervals whose holders are bound and skips the rest. With no ids,
     * or no subtitle adapter, it rebinds the whole subtitle row. Ids are narrowed to int because
     * the holder array is keyed by int.
     */
    public void invalidateSubtitles(long... ids) {
        SparseArray<SubtitleAdapter.SubtitleViewHolder> array;
        if (subtitleAdapter != null) {
            array = subtitleAdapter.getHolders();
        } else {
            array = null;
        }
        if (ids.length > 0 && array != null) {
            for (long id : ids) {
                int key = (int) id;
                if (array.contains(key)) {
                    array.get(key).subtitleLayout.refreshViews();
                }
            }
        } else {
            notifyItemChanged(0);
        }
    }

    /**
     * Animates the row to the V height when selected, or back to S0 when not, and records the
     * position so it can be collapsed later. The position is boxed for removal, so it is matched
     * by value and not taken as an index.
     */
    public void setTrackSelected(int position, boolean selected) {
        animateHeight(position,
                AppUtils.getDimensionSizeRes(selected ? ResourceIds.Drawable2.drawable_V : ResourceIds.Drawable2.drawable_S0),
                true);
        if (selected) {
            selectedIds.add(position);
        } else {
            selectedIds.remove(Integer.valueOf(position));
        }
    }

    public void refreshAllVolumes() {
        for (int i = 0; i < tracks.size(); i++) {
            refreshVolumeAt(i);
        }
    }

    /**
     * Ignores positions past the last track. Holders are looked up by the track's id, and unbound
     * tracks are skipped.
     */
    public void refreshVolumeAt(int position) {
        if (position >= tracks.size()) {
            return;
        }
        WaveformViewHolder holder = holders.get(tracks.get(position).getTrackId());
        if (holder != null) {
            ((ItemViewVolumeEdit) holder.volumeView).rebindCurrentEffect();
        }
    }

    /**
     * Dispatches on the holder's class rather than on the view type; a holder that matches no case
     * is left unbound.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        LogUtils.debugWithTag("HighQuality", " VideoEditWaveformAdapter onBindViewHolder position " + position + " mData.size " + tracks.size());
        if (holder instanceof WaveformViewHolder) {
            bindTrack((WaveformViewHolder) holder, position);
        } else if (holder instanceof VideoViewHolder) {
            bindVideoHolder((VideoViewHolder) holder);
        } else if (holder instanceof SpacerViewHolder) {
            bindSpacerHolder((SpacerViewHolder) holder);
        } else if (holder instanceof SubtitleViewHolder) {
            bindSubtitleHolder((SubtitleViewHolder) holder);
        } else if (holder instanceof TrackViewHolder) {
            bindTrackHolder((TrackViewHolder) holder);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types come from getItemViewType; type 5 and any other unlisted type fall through to
        // the default track holder.
        switch (viewType) {
            case 9:
                return new VideoEditWaveformAdapter.SubtitleViewHolder(inflater.inflate(ResourceIds.Mipmap.mipmap_g1, parent, false));
            case 8:
                return new VideoEditWaveformAdapter.VideoViewHolder(inflater.inflate(ResourceIds.Mipmap.mipmap_b1, parent, false));
            case 7:
                return new VideoEditWaveformAdapter.TrackViewHolder(inflater.inflate(ResourceIds.Mipmap.mipmap_f1, parent, false));
            case 4:
                return new VideoEditWaveformAdapter.SpacerViewHolder(inflater.inflate(ResourceIds.Mipmap.mipmap_c1, parent, false));
            default:
                return createViewHolder(parent, 4, getDimen(ResourceIds.Drawable2.drawable_L7));
        }
    }

    /**
     * Video frame row: the frame list in a horizontal scroll view over a full-width background,
     * with left and right marker views.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        private final ObservableHorizontalScrollView scrollView;

        private final View backgroundView;

        private final RecyclerView frameList;

        private final View leftMarker;

        private final View rightMarker;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            scrollView = itemView.findViewById(ResourceIds.Layout2.layout_w4);
            backgroundView = itemView.findViewById(ResourceIds.Layout2.layout_ua);
            frameList = itemView.findViewById(ResourceIds.Layout2.layout_I4);
            leftMarker = itemView.findViewById(ResourceIds.Layout2.layout_G0);
            rightMarker = itemView.findViewById(ResourceIds.Layout2.layout_H0);
        }
    }

    /**
     * Combined row for two preset tracks: a list of the two headers plus a footer sized by
     * updateTrackLayout.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {

        private final RecyclerView frameList;

        private final ObservableHorizontalScrollView scrollView;

        private final View headerView;

        private final View footerView;

        public TrackViewHolder(@NonNull View itemView) {
            super(itemView);
            frameList = itemView.findViewById(ResourceIds.Layout2.layout_Ta);
            scrollView = itemView.findViewById(ResourceIds.Layout2.layout_sb);
            headerView = itemView.findViewById(ResourceIds.Layout2.layout_tb);
            footerView = itemView.findViewById(ResourceIds.Layout2.layout_rb);
        }
    }

    public static class SpacerViewHolder extends RecyclerView.ViewHolder {

        private final View spacerView;

        private final View clickView;

        public SpacerViewHolder(@NonNull View itemView) {
            super(itemView);
            spacerView = itemView.findViewById(ResourceIds.Layout2.layout_o4);
            clickView = itemView.findViewById(ResourceIds.Layout2.layout_f);
        }
    }

    /**
     * Subtitle row: a list of SubtitleAdapter items in a horizontal scroll view, plus the handle
     * and shadow views given to CaptionEditor.
     */
    public static class SubtitleViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;

        private final ObservableHorizontalScrollView scrollView;

        private final RecyclerView frameList;

        private final WaveHandleView handleView;

        private final SubtitleShadowView shadowView;

        public SubtitleViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ResourceIds.Layout2.layout_Oa);
            scrollView = itemView.findViewById(ResourceIds.Layout2.layout_w4);
            frameList = itemView.findViewById(ResourceIds.Layout2.layout_Ta);
            handleView = itemView.findViewById(ResourceIds.Layout2.layout_t3);
            shadowView = itemView.findViewById(ResourceIds.Layout2.layout_oa);
        }
    }

    /**
     * loadMissingPages calls this with a page start and a length of 1.
     */
    public interface OnPageLoadListener {

        void onPageLoadRequested(int offset, int length);
    }

    /**
     * An inner, non-static class, so it can use fillTrackItem and tracks. It always lists exactly
     * two entries, tracks 0 and 1, which exist whenever the combined row is shown.
     */
    public class HeaderAdapter extends RecyclerView.Adapter<BaseWaveformAdapter.WaveformViewHolder> {

        @Override
        @NonNull
        public WaveformViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(AppUtils.getActivity());
            return new WaveformViewHolder(inflater.inflate(ResourceIds.Mipmap.mipmap_Z0, parent, false), 4, AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_L7));
        }

        @Override
        public void onBindViewHolder(@NonNull BaseWaveformAdapter.WaveformViewHolder holder, int position) {
            fillTrackItem(holder, tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
