/*
 * Adds a single header row to the base adapter, holding its own horizontal scroll view and an
 * image button, so getItemCount is the track count plus one. onBindViewHolder sends each holder by
 * its class to bindTrack or bindHeader. Once bound, the header joins the shared scrolling: its
 * scroll view drives scrollAllTo, and the scrollAllTo and setWaveWidth overrides keep its offset
 * and spacer width in step with the rows. The header button forwards clicks to itemClickListener,
 * and onSetEnabled controls whether it is enabled.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.databinding.ScrollControlBinding;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public abstract class HeaderWaveformAdapter extends BaseWaveformAdapter {

    /**
     * When false, bindTrack skips recoloring the track row.
     */
    private boolean scrollEnabled = true;
    /**
     * Null until bindHeader runs; later scroll, width and enable updates reach the header only
     * after that.
     */
    protected HeaderViewHolder header;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected ScrollControlBinding binding;

        public HeaderViewHolder(@NonNull View view, int width, int height) {
            super(view);

            this.binding = ScrollControlBinding.bind(view);
            ViewUtil.setViewHeight(view, height);
            ViewUtil.setViewWidthIfChanged(binding.imageButton, width);
        }
    }

    public HeaderWaveformAdapter(MixerViewModel viewModel, List<Project> tracks) {
        super(viewModel, tracks);
    }

    private void onHeaderClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(v);
        }
    }

    /**
     * The spacer takes waveWidth so the header's scroll range matches the rows, and its scroll
     * events go to scrollAllTo like a row's.
     */
    protected void bindHeader(HeaderViewHolder header) {
        this.header = header;
        ViewUtil.setViewWidthIfChanged(header.binding.spacer, waveWidth);
        this.header.binding.scrollView.setScrollViewListener(this::scrollAllTo);
        this.header.binding.scrollView.setScrollEndListener(scrollEndListener);

        this.header.binding.imageButton
                .setOnClickListener(this::onHeaderClick);
    }

    protected HeaderViewHolder createHeaderHolder(ViewGroup parent,
                                                  int width,
                                                  int height) {
        return new HeaderViewHolder(
                inflater.inflate(ResourceIds.Layout.waveform_header, parent,
                        false), width, height);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position) {
        // Holders are told apart by class, not view type; position is passed to bindTrack
        // unchanged.
        if (holder instanceof BaseWaveformAdapter.WaveformViewHolder) {
            bindTrack((WaveformViewHolder) holder, position);
        } else if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header row.
        return tracks.size() + 1;
    }

    @Override
    public void onSetEnabled(boolean enabled) {
        // The button is enabled only when enabled is true, the adapter is not expanded, and the
        // view model is in neither mute nor solo.
        boolean buttonEnabled = enabled && !isExpanded() && !viewModel.isMute() && !viewModel.isSolo();

        if (header != null) {
            header.binding.imageButton.setEnabled(buttonEnabled);
        }
    }

    protected void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public void scrollAllTo(int currentX, int currentY) {
        super.scrollAllTo(currentX, currentY);
        if (header != null) {
            if (header.binding.scrollView.getScrollX() != currentX) {
                header.binding.scrollView.scrollTo(currentX, currentY);
            }
        }
    }

    @Override
    public void setWaveWidth(int width) {
        super.setWaveWidth(width);
        if (header != null) {
            ViewUtil.setViewWidthIfChanged(header.binding.spacer, width);
        }
    }

    @Override
    protected void bindTrack(WaveformViewHolder item, int index) {
        super.bindTrack(item, index);

        // The same position is used again to find the track to recolor.
        Project track = tracks.get(index);
        if (scrollEnabled) {
            refreshTrackColor(track.getIndex());
        }
    }

    @Override
    protected int getDimen(int dpIds) {
        return AppUtils.getDimensionSizeRes(dpIds);
    }
}
