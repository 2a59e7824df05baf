package jp.co.draratro.mc.musicpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.ui.view.EllipsizeTextView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ProjectFilesViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * RecyclerView Adapter for showing tracks in TrackList
 */
public class SelectableTrackAdapter extends RecyclerView.Adapter<SelectableTrackAdapter.SelectableViewHolder> {
    public List<Scene> tracks;
    /**
     * Filled on every bind of a non-tutorial row; recycled holders are added again, so the same
     * CheckBox can appear more than once.
     */
    public List<CheckBox> checkBoxes = new ArrayList<>();
    private final LayoutInflater inflater;

    private CheckedSizeListener listener;
    private Context context;
    /**
     * Running totals driven only by check events, reported through listener.
     */
    private int checkedCount = 0;
    private long checkedSize = 0L;
    private boolean footerEnabled;
    private final static int footerViewType = 1;
    private ProjectFilesViewModel sizeProvider;

    /**
     * Listener for changes of the checked count and total size
     */
    public interface CheckedSizeListener {
        void onCheckedTotalChanged(int numberSelected, long totalSize);
    }


    /**
     * ViewHolder that corresponds to each row in the <code>RecyclerView</code>
     */
    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout rowLayout;
        private EllipsizeTextView titleView;
        private ImageView flagIcon;
        private CheckBox checkBox;

        public SelectableViewHolder(@NonNull View view) {
            super(view);
            rowLayout = view.findViewById(ResourceIds.Layout2.layout_n4);
            titleView = view.findViewById(ResourceIds.Layout2.layout_s8);
            flagIcon = view.findViewById(ResourceIds.Layout2.layout_A8);
            checkBox = view.findViewById(ResourceIds.Layout2.layout_y8);
        }
    }

    /**
     * TrackList constructor
     *
     * @param tracks List of tracks to show
     */
    public SelectableTrackAdapter(List<Scene> tracks, Context context, CheckedSizeListener listener,
                                  ProjectFilesViewModel fileViewModel) {
        this.context = context;
        this.sizeProvider = fileViewModel;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.tracks = tracks;
    }

    @Override
    public int getItemCount() {
        // Without the footer, positions map one-to-one to tracks.
        return footerEnabled ? tracks.size() + 1 : tracks.size();
    }

    @Override
    public int getItemViewType(int position) {
        return footerEnabled && position + 1 == getItemCount() ? footerViewType : super.getItemViewType(position);
    }

    @Override
    @NonNull
    public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == footerViewType) {
            View view = inflater.inflate(ResourceIds.Mipmap.mipmap_a2, parent, false);
            return new SelectableViewHolder(view);
        }
        View view = inflater.inflate(ResourceIds.Mipmap.mipmap_f2, parent, false);
        return new SelectableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull /* ViewHolder recycled from the pool */SelectableViewHolder holder, /* row index */int position) {

        if (getItemViewType(position) == footerViewType) {
            return;
        }

        // Track row
        Scene track = tracks.get(position);

        // Tutorial rows hide their box and are not added to checkBoxes; setAllChecked skips
        // their tracks by the same rule.
        if (TutorialHelper.isStepAvailable(track.getSceneId())) {
            holder.checkBox.setVisibility(View.GONE);
            holder.titleView.setTextColor(AppUtils.getColor(ResourceIds.Dimen.dimen_j));
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setEnabled(true);
            holder.titleView.setTextColor(AppUtils.getColor(ResourceIds.Dimen.dimen_A));
            checkBoxes.add(holder.checkBox);
        }

        holder.titleView.setText(track.getTitle());

        // Show indicator icon if project is starred
        if (track.isEnabled()) {
            holder.flagIcon.setVisibility(View.VISIBLE);
            if(ViewUtil.isRtl()) holder.flagIcon.getDrawable().setAutoMirrored(true);
        } else {
            holder.flagIcon.setVisibility(View.GONE);
        }

        // A recycled box shows this track's mark; the previous row's listener is dropped first so
        // the totals stay unchanged.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(track.isLocked());
        // Captures the bind position, which onCheckChanged uses to index tracks.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(position, buttonView, isChecked));
    }

    /**
     * Handle the change check box checked from row
     *
     * @param position Row position of the track that is checked
     * @param buttons Variable for check box
     * @param checked Variable for check box status - True: Checked, False: Unchecked
     */
    private void onCheckChanged(int position, CompoundButton buttons, boolean checked) {
        // The locked flag is the selection mark that getCheckedIds reads.
        tracks.get(position).setLocked(checked);  // Add/Remove track to checked set
        // Totals change only while a listener is set. For example, checking projects of size 10
        // and 5 reports (2, 15), and unchecking the first then reports (1, 5).
        if (checked && listener != null) {
            checkedCount++;
            checkedSize += sizeProvider.collectValidTakeFiles(tracks.get(position).getSceneId(), context);
            listener.onCheckedTotalChanged(checkedCount, checkedSize);
        } else if (listener != null) {
            checkedCount--;
            checkedSize -=sizeProvider.collectValidTakeFiles(tracks.get(position).getSceneId(), context);
            // The size is clamped at 0, while the count is not clamped.
            if (checkedSize < 0) checkedSize = 0;
            listener.onCheckedTotalChanged(checkedCount, checkedSize);
        }
    }

    /**
     * Select/ deselect all checkboxes
     *
     * @param check If true, all check box will be checked, otherwise all unchecked.
     */

    public void setAllChecked(boolean check) {
        for (int i = 0; i < tracks.size(); i++) {
            // Marks every track a row shows a box for, bound or not; tracks already in the target
            // state leave the totals unchanged.
            if (!TutorialHelper.isStepAvailable(tracks.get(i).getSceneId()) && tracks.get(i).isLocked() != check) {
                onCheckChanged(i, null, check);
            }
        }
        // Bound boxes are set again from the marks.
        notifyDataSetChanged();
    }

    /**
     * Get IDs of selected tracks
     *
     * @return A list of selected tracks
     */

    public List<Integer> getCheckedIds() {
        List<Integer> selectedScenes = new ArrayList<>();
        // Selection is read from the Scene locked flags, not from the checkboxes.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isLocked()) {
                selectedScenes.add(tracks.get(i).getSceneId());
            }
        }
        return selectedScenes;
    }

    public void setFooterEnabled(boolean enabled) {
        // Does not notify the adapter; the caller must refresh the list for the footer to appear
        // or disappear.
        this.footerEnabled = enabled;
    }

    public void setTracks(List<Scene> tracks) {
        this.tracks = tracks;
    }

}
