/*
 * Shows one settings row per take of a project, each with an on/off toggle and a button that
 * pastes into that take. Toggling writes the new state to the Take, asks MixerViewModel to save
 * it, passes it to CommandManager, then refreshes the RegionManagerView and resets the view model.
 * Bound holders are kept by take id so that setAllEnabled can enable or disable every settings
 * button at once. Each bind also disables the button while the mixer is in solo mode.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView;
import jp.co.draratro.mc.musicpro.ui.waveform.util.PasteHelper;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ColorPalette;

public class TrackSettingAdapter extends RecyclerView.Adapter<TrackSettingAdapter.TrackSettingViewHolder> {
    private final Project project;
    private final List<Take> takes;
    private RegionManagerView regionView;
    private MixerViewModel viewModel;
    /**
     * Keyed by take id and filled on bind. Entries are not removed here, so a recycled holder can
     * stay under its earlier id as well, and setAllEnabled then simply sets it again.
     */
    private Map<Integer, TrackSettingViewHolder> holders = new HashMap<>();

    public TrackSettingAdapter(Project project, MixerViewModel viewModel, RegionManagerView regionView) {
        this.project = project;
        this.takes = project.getTakes();
        this.viewModel = viewModel;
        this.regionView = regionView;
    }

    private void onToggleChanged(Take take, CompoundButton buttonView, boolean isChecked) {
        // Checked maps to OnOffFlag.ON's value and unchecked to OFF's. This is the same encoding
        // onBindViewHolder reads back to set the toggle.
        int state = isChecked ? OnOffFlag.ON.getValue() : OnOffFlag.OFF.getValue();
        take.setState(state);
        viewModel.setTakeMuteStateAsync(state, take.getTakeId());
        CommandManager.replaceTrackIndex(take.getTakeId(), state);


        // The refresh and reset come last, after the take, the view model call and CommandManager
        // have all been given the new state.
        regionView.refreshRegionViews();
        viewModel.reset();
    }

    /**
     * The settings button pastes into this take through PasteHelper, which receives the whole
     * project and this take and asks for confirmation.
     */
    private void onPasteClick(Take take, View v) {
        PasteHelper.pasteWithConfirm(project, take);
    }

    /**
     * Reaches only holders bound so far. Rows bound later take their enabled state from isSolo in
     * onBindViewHolder instead.
     */
    public void setAllEnabled(boolean enabled) {
        for (TrackSettingViewHolder holder : holders.values()) {
            TrackSettingViewHolder.getSettingsButton(holder).setEnabled(enabled);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TrackSettingViewHolder holder, int position) {
        Take take = takes.get(position);
        holders.put(take.getTakeId(), holder);

        TrackSettingViewHolder.getRow(holder).setBackgroundColor(ColorPalette.getPaletteVariant(take.getTakeId(), false));
        // The listener is cleared before setChecked. This keeps a recycled toggle from firing
        // onToggleChanged for the take it showed before, and from writing back a state that was
        // just restored from the model.
        TrackSettingViewHolder.getToggle(holder).setOnCheckedChangeListener(null);
        boolean checked = take.getState() == OnOffFlag.ON.getValue();
        TrackSettingViewHolder.getToggle(holder).setChecked(checked);
        TrackSettingViewHolder.getToggle(holder).setOnCheckedChangeListener((buttonView, isChecked) -> onToggleChanged(take, buttonView, isChecked));
        TrackSettingViewHolder.getSettingsButton(holder).setOnClickListener(v -> onPasteClick(take, v));
        // Disabled while solo is active. setAllEnabled changes the rows that are already bound.
        TrackSettingViewHolder.getSettingsButton(holder).setEnabled(!viewModel.isSolo());
    }

    @NonNull
    @Override
    public TrackSettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrackSettingViewHolder(LayoutInflater
                .from(AppUtils.getActivity())
                .inflate(R.layout.track_setting_item, parent, false));

    }

    @Override
    public int getItemCount() {
        return takes.size();
    }

    public static class TrackSettingViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private ToggleButton toggle;
        private ImageButton settingsButton;

        @SuppressLint("ClickableViewAccessibility")
        public TrackSettingViewHolder(@NonNull View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.track_row);
            toggle = itemView.findViewById(R.id.track_toggle);
            settingsButton = itemView.findViewById(R.id.track_settings_button);
        }

        static ImageButton getSettingsButton(TrackSettingViewHolder holder) {
            return holder.settingsButton;
        }

        static View getRow(TrackSettingViewHolder holder) {
            return holder.row;
        }

        static ToggleButton getToggle(TrackSettingViewHolder holder) {
            return holder.toggle;
        }
    }
}
