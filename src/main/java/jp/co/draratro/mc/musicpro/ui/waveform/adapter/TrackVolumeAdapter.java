/*
 * Specialises the header waveform adapter for the track rows of the recording screen.
 * getItemViewType returns 6 for the selected track, 5 for other tracks and 4 for positions past
 * the last track, and onCreateViewHolder turns these into a taller selected row, a normal row or a
 * header holder. bindTrack layers screen-specific setup over the base binding: it records the
 * selected row's holder and region view, sizes and aligns the controls, wires the volume view and
 * settings button, and hides unused controls. The expanded flag is shared with the base class and
 * updated by each row's show-change listener, so later binds reuse it.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.tutorial.TutorialManager;
import jp.co.draratro.mc.musicpro.ui.view.volume.ItemViewVolumeRecording;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.talkback.AccessibilityHelper;

public class TrackVolumeAdapter extends HeaderWaveformAdapter {
    /**
     * Set only when the selected track's row is bound. getSelectedRowHeight and
     * getSelectedLocation read it without a null check, so they rely on that bind having happened.
     */
    private BaseWaveformAdapter.WaveformViewHolder selectedHolder;
    private RegionManagerView regionView;

    public TrackVolumeAdapter(MixerViewModel viewModel, List<Project> tracks) {
        super(viewModel, tracks);
    }

    /**
     * Hides the progress bar while the volume view is showing and stores the state in expanded,
     * which later bindItem calls receive.
     */
    private void onShowChange(BaseWaveformAdapter.WaveformViewHolder holder, boolean show) {
        holder.binding.progressBar.setAlpha(show ? 0 : 1);
        expanded = show;
    }

    private void onSettingClick(Project project, View view) {
        // Selection is ignored while mute, armed or loop mode is on. Otherwise the track id is
        // passed to the selection controller with true.
        if (!viewModel.isMute() && !viewModel.isArmed() && !viewModel.isLoop()) {
            selectionController.select(project.getTrackId(), true);
        }
    }

    public void updateDeleteEnabled(boolean enabled) {
        // Only holders present in the holders map are updated. Each one's volume view must be an
        // ItemViewVolumeRecording.
        for (BaseWaveformAdapter.WaveformViewHolder holder : holders.values()) {
            ItemViewVolumeRecording volumeView = (ItemViewVolumeRecording) holder.volumeView;
            volumeView.setEnabledDeleteTrack(enabled);
        }
    }

    @Override
    protected void bindTrack(BaseWaveformAdapter.WaveformViewHolder holder, int position) {
        // The base binding runs first, so the gravity, padding, sizes and visibilities set below
        // are what these views end up with.
        super.bindTrack(holder, position);
        Project project = tracks.get(position);

        // The selected row's holder and region view are kept for getSelectedRowHeight,
        // getSelectedLocation and getRegionView. The row's text view also asks for accessibility
        // focus after a delay.
        if (selectionController.resolveSelectedId() == project.getTrackId()) {
            selectedHolder = holder;
            regionView = holder.binding.regionManagerView;
            
            AccessibilityHelper.requestFocusDelayed(holder.binding.strokeTextView);
        }
        ViewUtil.setViewHeight(holder.binding.controlsLayout, holder.rowHeight);
        setImageLayout(holder.binding.transImageButton, getDimen(R.dimen.close_button_width), getDimen(R.dimen.close_button_height));
        applyConstraints(holder);

        holder.binding.strokeTextView.setGravity(Gravity.LEFT);
        holder.binding.strokeTextView.setPadding(getDimen(R.dimen.stroke_padding_start), getDimen(R.dimen.stroke_padding_top), 0, 0);

        // The listener is replaced on each bind so that it refers to the holder currently showing
        // this row.
        holder.volumeView.setOnShowChangeListener(showing -> onShowChange(holder, showing));
        ((ItemViewVolumeRecording) holder.volumeView).bindItem(viewModel, project, expanded, project.getTrackId() == selectionController.resolveSelectedId());
        ((ItemViewVolumeRecording) holder.volumeView).setEnabledDeleteTrack(!viewModel.isSolo());
        holder.binding.transImageButton.setOnClickListener(view -> onSettingClick(project, view));
        // Nothing on the recording screen handles these; they stay in the layout for the binding.
        for (View control : new View[]{holder.binding.checkBox, holder.binding.primaryImageView, holder.binding.secondaryToggleButton,
                holder.binding.presetButton, holder.binding.openButton, holder.binding.menuButton}) {
            control.setVisibility(View.GONE);
        }

        setItemHidden(holder, project.isHidden());

        // Bound last, with the activity's support fragment manager, so AppUtils.getActivity must
        // return an AppCompatActivity here.
        holder.binding.progressBar.bind(this, ((AppCompatActivity) AppUtils.getActivity()).getSupportFragmentManager(), project, position, callback);
    }

    public int getSelectedRowHeight() {
        return selectedHolder.rowHeight;
    }

    /**
     * Returns the selected row's top-left corner in window coordinates as {x, y}.
     */
    public int[] getSelectedLocation() {
        int[] location = new int[2];
        selectedHolder.itemView.getLocationInWindow(location);
        return location;
    }

    /** The first track row's track, or null with no tracks. */
    public Project getFirstTrack() {
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    public RegionManagerView getRegionView() {
        return regionView;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with three tracks and the second one selected, positions 0, 1 and 2 give 5,
        // 6 and 5, and position 3 gives 4.
        if (position < tracks.size()) {
            if (tracks.get(position).getTrackId() == selectionController.resolveSelectedId()) {
                return 6;
            }
            return 5;
        }
        return 4;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 6:
                holder = createViewHolder(parent, 1, getDimen(R.dimen.track_height_selected));
                break;
            case 5:
            // Unknown view types fall through to the normal track height, the same as type 5.
            default:
                holder = createViewHolder(parent, 1, getDimen(R.dimen.track_height));
                break;
            case 4:
                holder = createHeaderHolder(parent, getDimen(R.dimen.header_width), getDimen(R.dimen.header_height));

                // The header's layout is watched for the add-track tutorial step only when the
                // current project is the tutorial project.
                if (ProjectManager.getInstance().isTutorialProject(ProjectManager.getInstance().getCurrentProject().getId())) {
                    TutorialManager.getInstance().observeTrackLayout(holder.itemView, null, false, "TUTORIAL_ADD_TRACK_BUTTON");
                }
                break;
        }
        return holder;
    }
}
