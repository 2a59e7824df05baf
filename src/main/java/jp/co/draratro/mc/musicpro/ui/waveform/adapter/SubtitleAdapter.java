/*
 * Shows subtitle tracks from a timeline list in a RecyclerView, skipping the leading tracks that
 * have no subtitles. getItemCount sets startIndex as a side effect, and onBindViewHolder offsets
 * each position by it, so binding depends on the count having been taken first. Bound holders are
 * kept by track id so that setTimeWidth can push a new time scale to every live row.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.ui.subtitles.view.SubtitleManagerLayout;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;

public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.SubtitleViewHolder> {
    private final List<TimelineItem> items;

    private Double timeWidth;
    private final VideoEditorViewModel viewModel;
    private final SubtitleTrackEditor trackEditor;
    private int startIndex;
    /**
     * Maps each bound holder by its track id cast to int. A holder sits under at most one key
     * because onBindViewHolder drops its old entry first.
     */
    private SparseArray<SubtitleViewHolder> holders;

    public SubtitleAdapter(VideoEditorViewModel viewModel, SubtitleTrackEditor trackEditor, List<TimelineItem> items) {
        this.items = items;
        this.viewModel = viewModel;
        this.trackEditor = trackEditor;
        holders = new SparseArray<>();
    }

    public SparseArray<SubtitleViewHolder> getHolders() {
        return holders;
    }

    @Override
    public void onBindViewHolder(@NonNull SubtitleViewHolder holder, int position) {
        // Every item must be a SubtitleTrack. The position is shifted by startIndex from the
        // latest getItemCount call, so with startIndex 2, position 0 binds items[2].
        SubtitleTrack track = (SubtitleTrack) items.get(startIndex + position);
        // A recycled holder is removed from its old key so that setTimeWidth does not reach it
        // under a stale id as well as the new one.
        int oldIndex = holders.indexOfValue(holder);
        if (oldIndex >= 0) {
            holders.removeAt(oldIndex);
        }
        holders.put((int) track.getId(), holder);
        holder.subtitleLayout.bind(viewModel, trackEditor, track, timeWidth);
    }

    @NonNull
    @Override
    public SubtitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SubtitleViewHolder(LayoutInflater.from(AppUtils.getActivity()).inflate(R.layout.subtitle_item, parent, false));

    }

    /**
     * Stores the width for later binds and applies it at once to each holder currently in the map.
     */
    public void setTimeWidth(Double millisWidth) {
        timeWidth = millisWidth;
        for (int i = 0; i < holders.size(); i++) {
            holders.valueAt(i).subtitleLayout.setTimeWidth(timeWidth);
        }
    }

    @Override
    public int getItemCount() {
        // Scans for the first track with subtitles. For example, with five tracks and the first
        // non-empty one at index 3, two rows remain; that is fewer than 4, so startIndex backs up
        // to 2 and the count is 3.
        startIndex = 0;
        int i = 0;
        for (; i < items.size(); i++) {
            if (((SubtitleTrack) items.get(i)).getSubtitles().size() > 0) {
                startIndex = i;
                break;
            }
        }
        // The loop ended without a match, so every track is empty. startIndex becomes the size and
        // the count below is 0. An empty list skips this branch and also returns 0.
        if (i >= items.size() && items.size() > 0) {
            // all are empty
            startIndex = items.size();
        }

        if (items.size() - startIndex == 0) {
            return 0;
        }
        // when fewer than 4 items remain, also show the preceding one
        if (items.size() - startIndex < 4 && startIndex > 0) {
            startIndex -= 1;
        }

        return items.size() - startIndex;
    }

    public static class SubtitleViewHolder extends RecyclerView.ViewHolder {
        protected final SubtitleManagerLayout subtitleLayout;

        @SuppressLint("ClickableViewAccessibility")
        public SubtitleViewHolder(@NonNull View itemView) {
            super(itemView);
            subtitleLayout = itemView.findViewById(R.id.subtitle_manager);
        }

    }
}
