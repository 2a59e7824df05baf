/*
 * Mixer row for a recording track: a volume seek bar with step buttons, plus a delete button. The
 * constructor runs setup, which inflates the layout and wires the delete button. bindItem then
 * creates a new controller through super.bind, gives it this row's views, sets spoken
 * descriptions, installs the default callback and finally applies the enabled state from tempo.
 * Delete asks for confirmation first, then queues a RemoveTrackCommand.
 */
package jp.co.draratro.mc.musicpro.ui.view.volume;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.RemoveTrackCommand;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class ItemViewVolumeRecording extends VolumeItemView {

    private ImageButton deleteButton;

    public ItemViewVolumeRecording(Context context) {
        this(context, null);
    }

    public ItemViewVolumeRecording(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain here, so setup runs once for each instance, after the
     * FrameLayout exists.
     */
    public ItemViewVolumeRecording(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @Override
    public int getLayout() {
        return R.layout.item_view_volume_recording;
    }

    /**
     * The third argument goes to bind as recIdle, which shows or hides the whole row. idle
     * controls only the center spacer.
     */
    public void bindItem(MixerViewModel viewModel, Project item, boolean layoutTopInProjectNoAudio, boolean idle) {
        super.bind(viewModel, item, layoutTopInProjectNoAudio);
        setCenterVerticalInRecording(idle);

        // Must come before setCallback: setCallback runs setupSeekBar, which uses the seek bar and
        // label bound here.
        controller.bindViews(
                findViewById(R.id.volume_seek_bar),
                findViewById(R.id.volume_decrease_button),
                findViewById(R.id.volume_increase_button),
                findViewById(R.id.volume_value_text)
        );

        controller.decreaseButton.setContentDescription(this.item.getDescriptionPrefix() + AppUtils.getFormattedString(R.string.volume_decrease_description));
        controller.increaseButton.setContentDescription(this.item.getDescriptionPrefix() + AppUtils.getFormattedString(R.string.volume_increase_description));
        // Besides setting the handler, this loads max 255 and the track's volume into the bar,
        // then refreshes the label and the button states.
        controller.setCallback(new VolumeSeekController.SeekCallback());

        // No null check here, unlike the other delete-button methods, so the inflated layout must
        // contain delete_track_button.
        deleteButton.setContentDescription(this.item.getDescriptionPrefix() + AppUtils.getFormattedString(R.string.delete_track_description));

        // Must run after setCallback. The notify that setCallback triggers enables the step
        // buttons, and this call turns the controls off again when tempo is on.
        refreshState();
    }

    /**
     * super.setup inflates the layout first, so the findViewById in bindDeleteButton can find the
     * button.
     */
    @Override
    protected void setup() {
        super.setup();
        bindDeleteButton();
    }

    @Override
    public int getStartToEndMaxTime() {
        // Passed to the controller as sweepTimeMs. With a max of 255, a long press moves 255 /
        // 3000 = 0.085 steps per ms, covering the full range in about 3 seconds.
        return 3000;
    }

    @Override
    public void refreshState() {
        // Tempo-on is passed as muted and the other flags as false, so the controls are enabled
        // exactly when tempo is off.
        VolumeButtonStates.ButtonStates state = VolumeButtonStates.computeStates(item.isTempoOn(), false, false, false);
        controller.setControlsEnabled(state.mainEnabled);
    }

    public void bindDeleteButton() {
        deleteButton = findViewById(R.id.delete_track_button);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this::onDeleteClicked);
        }
    }

    private void onDeleteClicked(View view) {
        showDeleteConfirm(item);
    }

    public static void showDeleteConfirm(Project item) {
        new DialogNormal<>()
                .setTitle(R.string.delete_track_title)
                .setMessage(R.string.delete_track_message)
                .setCancelButton(null)
                .setOkButton(R.string.delete_track_confirm, (dialog, button) -> deleteTrack(item, dialog, button))
                .show();
    }

    /**
     * Only queues the removal through CommandManager. The boolean goes back to DialogNormal's OK
     * handler.
     */
    private static boolean deleteTrack(Project item, DialogNormal normal, View view) {
        CommandManager.enqueue(new RemoveTrackCommand(item, 1));
        return false;
    }

    public void hideDeleteButton() {
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the spacer's room in the layout and GONE removes it. A layout without the
     * spacer makes this a no-op.
     */
    public void setCenterVerticalInRecording(boolean layoutTopInProjectNoAudio) {
        View centerGuideline = findViewById(R.id.center_vertical_space);
        if (centerGuideline == null) return;

        if (layoutTopInProjectNoAudio) {
            centerGuideline.setVisibility(View.INVISIBLE);
        } else {
            centerGuideline.setVisibility(View.GONE);
        }
    }

    /**
     * The button is enabled only when the flag is true and the item has no start bar set.
     */
    public void setEnabledDeleteTrack(boolean isLayoutTopInProjectActivity) {
        if (deleteButton != null) {
            deleteButton.setEnabled(isLayoutTopInProjectActivity && !item.isStartBarSet());
        }
    }
}
