/*
 * Feeds a RecyclerView of waveform track rows followed by a footer that holds a load-track button,
 * on top of HeaderWaveformAdapter, with scrolling turned off from construction. getItemViewType
 * picks a type per position, and onCreateViewHolder builds either a track holder or the footer
 * from that type. bindTrack styles each row, hides controls that are not used here, and wires the
 * recording volume view to the shared hint TextView. bindTrack also records the selected row's
 * item view and RegionManagerView, which scrollAllTo, getRecordingItemView,
 * getRecordingItemLocation and getRegionManager then read, so those see null until a selected row
 * has been bound.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.databinding.WaveformBinding;
import jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeRecording;
import jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeRecordingVideo;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.talkback.AccessibilityHelper;

public class TrackListAdapter extends HeaderWaveformAdapter {
    /**
     * Built once, so setTimeViews receives the same Runnable on every bind; running it makes the
     * hint view invisible.
     */
    private final Runnable hideHintRunnable = () -> hideHint();
    /**
     * Set by FooterViewHolder's constructor and null until the footer holder exists;
     * setLoadTrackEnabled does nothing before then.
     */
    private View loadTrackView;
    private TextView hintView;
    /**
     * Captured when the footer holder is created; setFooterVisible does nothing before that.
     */
    private View footerView;
    private View recordingItemView;
    private RegionManagerView regionManager;

    public TrackListAdapter(MixerViewModel mixerViewModel, List<Project> projects) {
        super(mixerViewModel, projects);
        setScrollEnabled(false);
    }

    @Override
    public int getItemCount() {
        // The count is fixed at two rows whatever the track list size, so getItemViewType only
        // sees positions 0 and 1; with a single track, position 1 becomes the footer.
        return 2;
    }

    /**
     * Inner rather than static so it can write the adapter's loadTrackView and reach its
     * itemClickListener.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        private View loadTrackButton;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            loadTrackButton = itemView.findViewById(ResourceIds.Layout2.load_track_button);
            loadTrackView = loadTrackButton;
            // Clicks are passed to the adapter's itemClickListener with the button as the view;
            // nothing happens if no listener is set.
            loadTrackButton.setOnClickListener(l -> onFooterClick(l));
        }

        private void onFooterClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onClick(view);
            }
        }
    }

    public void setHintView(TextView hintView) {
        this.hintView = hintView;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 6 is the track whose index equals the resolved selected id, 5 is any other track,
        // and 4 is past the end of the list; with two tracks and the second selected, positions 0
        // and 1 give 5 and 6.
        if (position < tracks.size()) {
            if (tracks.get(position).getIndex() == selectionController.resolveSelectedId()) {
                return 6;
            }
            return 5;
        }
        // Rows after the tracks are the footer
        return 4;
    }

    /**
     * Shows or hides the footer.
     * @param visible true if the footer should be visible
     */
    public void setFooterVisible(boolean visible) {
        if (footerView != null) {
            footerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types 5 and 6 both get the same track holder, built with the track icon size.
        if (viewType != 4) {
            holder = createViewHolder(parent, 3, getDimen(ResourceIds.Drawable2.track_icon_size));
        } else {
            // Type 4 with an empty track list falls back to a track holder instead of the footer,
            // and footerView is left as it was.
            if (getTracks().size() > 0) {
                holder = new FooterViewHolder(inflater.inflate(ResourceIds.Mipmap.item_load_track_footer, parent, false));
                footerView = holder.itemView;
            } else {
                holder = createViewHolder(parent, 3, getDimen(ResourceIds.Drawable2.track_icon_size));
            }
        }
        return holder;
    }

    /**
     * Called from the volume view's show-change listener: while the volume view is shown, the
     * progress bar is fully transparent, and the inherited expanded flag keeps that state for the
     * next bindItem call.
     */
    private void updateFadeState(WaveformViewHolder holder, boolean visible) {
        holder.binding.progressBar.setAlpha(visible ? 0.0f : 1.0f);
        expanded = visible;
    }

    private void hideHint() {
        if (hintView != null) {
            hintView.setVisibility(View.INVISIBLE);
        }
    }

    private void applyItemColors(WaveformViewHolder waveformViewHolder) {
        WaveformBinding binding = waveformViewHolder.binding;
        binding.topControls.setBackgroundColor(AppUtils.getColor(ResourceIds.Dimen.track_controls_background));
        binding.leftControls.setBackgroundColor(AppUtils.getColor(ResourceIds.Dimen.track_controls_background));
        binding.rightControls.setBackgroundColor(AppUtils.getColor(ResourceIds.Dimen.track_controls_background));
        binding.waveformOverlay.setBackgroundColor(AppUtils.getColor(ResourceIds.Dimen.waveform_overlay_background));
    }

    @Override
    public void scrollAllTo(int x, int y) {
        super.scrollAllTo(x, y);
        // Keeps the selected row's region manager in step with the horizontal scroll after the
        // base class has moved the rows.
        if (regionManager != null) {
            regionManager.updateScrollX(x);
        }
    }

    @Override
    protected void bindTrack(WaveformViewHolder holder, int position) {
        super.bindTrack(holder, position);
        // Constraints and colors are reapplied on every bind because holders are recycled between
        // rows.
        applyConstraints(holder);
        Project project = tracks.get(position);
        applyItemColors(holder);
        holder.binding.strokeTextView.setVisibility(project.isOffsetActive() ? View.VISIBLE : View.INVISIBLE);

        boolean selected = selectionController.getSelectedPosition() == position;
        WaveformBinding binding = holder.binding;
        // regionManager and recordingItemView are set only for the selected row.
        RegionManagerView newTrackRegionManager = binding.regionManagerView;
        // Unselected rows leave both fields untouched, so they keep pointing at the most recently
        // bound selected row.
        if (selected) {
            recordingItemView = holder.itemView;
            regionManager = newTrackRegionManager;
            AccessibilityHelper.requestFocusDelayed(binding.strokeTextView);
        }

        ViewUtil.setViewHeight(binding.controlsLayout, holder.rowHeight);
        setImageLayout(binding.transImageButton, getDimen(ResourceIds.Drawable2.track_icon_size), getDimen(ResourceIds.Drawable2.track_icon_image_size));
        // The first row's track on/off toggle is dimmed and made unclickable.
        if (position == 0) {
            binding.primaryToggleButton.setAlpha(0.5f);
            binding.transImageButton.setContentDescription(AppUtils.getFormattedString(ResourceIds.String.track_close_description));
            binding.primaryToggleButton.setClickable(false);
        } else {
            // Restoring alpha and clickability here keeps a recycled first-row holder from staying
            // dimmed and unclickable in another row.
            binding.primaryToggleButton.setAlpha(1.0f);
            binding.primaryToggleButton.setClickable(true);
        }
        // Nothing on the video record screen handles these; they stay in the layout for the binding.
        // The track button (transImageButton) stays: it shows the track's type icon.
        for (View control : new View[]{binding.checkBox, binding.primaryImageView, binding.secondaryToggleButton, binding.presetButton,
                binding.openButton, binding.menuButton}) {
            control.setVisibility(View.GONE);
        }

        binding.strokeTextView.setGravity(Gravity.LEFT);
        binding.strokeTextView.setPadding(getDimen(ResourceIds.Drawable2.track_label_padding_start), getDimen(ResourceIds.Drawable2.track_label_padding_top), 0, 0);

        // Only the second row with an active offset gets this wiring, and its volume view is used
        // both as ItemViewVolumeRecording and as ItemViewVolumeRecordingVideo, so that row must
        // carry the video type. bindItem gets the selected flag from the same index test that
        // getItemViewType uses.
        if (position == 1 && project.isOffsetActive()) {
            ((ItemViewVolumeRecording) holder.volumeView).hideDeleteButton();
            holder.volumeView.setOnShowChangeListener(visible -> updateFadeState(holder, visible));
            ((ItemViewVolumeRecording) holder.volumeView).bindItem(viewModel, project, expanded, project.getIndex() == selectionController.resolveSelectedId());
            ItemViewVolumeRecordingVideo videoVolumeView = (ItemViewVolumeRecordingVideo) holder.volumeView;
            videoVolumeView.bindTimeListeners();
            // Handing the hint view and hideHintRunnable to the video volume view is the only path
            // in this adapter by which hideHint runs.
            videoVolumeView.setTimeViews(hintView, hideHintRunnable);
        }
        // The row is hidden while the track's hidden flag (isEnabled) is set.
        setItemHidden(holder, project.isHidden());
    }

    public View getRecordingItemView() {
        return recordingItemView;
    }

    /**
     * Needs a selected row to have been bound first, because recordingItemView is set only in
     * bindTrack; the array holds the window x at index 0 and y at index 1.
     */
    public int[] getRecordingItemLocation() {
        int[] location = new int[2];
        recordingItemView.getLocationInWindow(location);
        return location;
    }

    public RegionManagerView getRegionManager() {
        return regionManager;
    }

    public void setLoadTrackEnabled(boolean isEnable) {
        // The button's state and the debug log both apply only once the footer holder exists.
        if (loadTrackView != null) {
            loadTrackView.setEnabled(isEnable);
            LogUtils.debug("setLoadTrackEnable: " + isEnable);
        }
    }
}
