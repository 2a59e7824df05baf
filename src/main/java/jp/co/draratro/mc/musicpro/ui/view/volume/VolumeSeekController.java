/*
 * Ties one track's seek bar, value label and step buttons to that track's volume. bindViews must
 * come before setCallback, because setCallback runs setupSeekBar. Every change passes through
 * notifyChanged: the callback updates the label and the track, and for user changes also the gain,
 * the track data and the tutorial flags. Button enablement is then worked out again. A tap moves
 * one step. A long press sets tracking and starts a SeekRepeatRunnable, which sweeps at
 * max/sweepTimeMs per ms until touch up or cancel clears tracking. onTrackingChanged tells the
 * callback when to show or hide its value display.
 */
package jp.co.draratro.mc.musicpro.ui.view.volume;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Objects;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.ValueRecord;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.talkback.AccessibilityHelper;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;

public class VolumeSeekController {
    public static final int MAX_LEVEL = 255;
    public static final int DEFAULT_LEVEL = 100;

    protected SeekBar seekBar;
    protected TextView valueText;
    protected ImageButton increaseButton;
    protected ImageButton decreaseButton;
    private SeekCallback callback;

    private int sweepTimeMs;
    /**
     * Only a step-button long press sets this. A seek-bar drag does not. Touch up or cancel clears
     * it, and SeekRepeatRunnable reads it through isTracking to decide whether to keep going.
     */
    private boolean tracking = false;
    private final Project item;

    protected MixerViewModel viewModel;

    public static class SeekCallback {
        public int getMax() {
            return MAX_LEVEL;
        }

        public int getInitialProgress(VolumeSeekController controller) {
            return controller.item.getTrackVolume();
        }

        /**
         * Every update shows the converted value and sets the item's track volume. Only user updates push
         * gain to the view model, sync track data and set tutorial flags. Flags are set only in
         * solo mode, for the matching tutorial track. The vocal flag also needs the VOLUME tab
         * selected.
         */
        protected void onProgressUpdated(VolumeSeekController controller, int progress, boolean fromUser) {
            ValueRecord valueRecord = DecibelConverter.toVolumeLevel(progress);
            controller.valueText.setText(valueRecord.getLabel());
            controller.item.setVelocity(valueRecord.getIndex());

            if (fromUser) {
                // Because this runs only for user changes, repeat ticks and setupSeekBar update
                // just the label and the track. A long press pushes gain once, through the final
                // notify, while each tap pushes it at once.
                controller.viewModel.setGainAsync(valueRecord.getIndex(), controller.item.getTrackId());
                CommandManager.syncTrackData(controller.item);

                // The branches exclude each other, so one user change sets at most one tutorial
                // flag.
                if (controller.viewModel.isSolo() && controller.item.getTrackId() == SettingsPreferences.getInstance(AppUtils.getAppContext()).getTutorialVocalTrackId() && controller.item.isVocalTrack() && TutorialHelper.isStepAvailable(controller.item.getKind())
                        && Objects.equals(SettingsPreferences.getInstance(AppUtils.getAppContext()).getAudioVolumeTab(), VolumePanel.PanelTab.VOLUME.toString())) {
                    SettingsPreferences.getInstance(AppUtils.getAppContext()).setVocalTrackVolumeChanged(true);
                } else if (controller.viewModel.isSolo() && controller.item.getTrackId() == SettingsPreferences.getInstance(AppUtils.getAppContext()).getTutorialGuitarTrackId() && controller.item.isGuitarTrack() && TutorialHelper.isStepAvailable(controller.item.getKind())) {
                    SettingsPreferences.getInstance(AppUtils.getAppContext()).setGuitarTrackVolumeChanged(true);
                } else if (controller.viewModel.isSolo() && controller.item.getTrackId() == SettingsPreferences.getInstance(AppUtils.getAppContext()).getTutorialOriginalTrackId() && controller.item.isVocalGuitarTrack() && TutorialHelper.isStepAvailable(controller.item.getKind())) {
                    SettingsPreferences.getInstance(AppUtils.getAppContext()).setOriginalTrackVolumeChanged(true);
                }
            }
        }

        public void onTrackingChanged(boolean tracking) {}
    }

    public VolumeSeekController(Project item, MixerViewModel viewModel, int sweepTimeMs) {
        this.item = item;
        this.viewModel = viewModel;
        this.sweepTimeMs = sweepTimeMs;
    }

    static boolean isTracking(VolumeSeekController controller) {
        return controller.tracking;
    }

    /**
     * null falls back to the default callback. Each call also reruns setupSeekBar, which resets
     * progress from the track volume, so the views must already be bound.
     */
    public void setCallback(SeekCallback callback) {
        if (callback == null) {
            this.callback = new SeekCallback();
        } else {
            this.callback = callback;
        }
        setupSeekBar();
    }

    public void bindViews(SeekBar seekBar, ImageButton decreaseButton, ImageButton increaseButton, TextView valueText) {
        this.seekBar = seekBar;
        this.valueText = valueText;
        this.decreaseButton = decreaseButton;
        this.increaseButton = increaseButton;

        AccessibilityHelper.bindSeekBarAccessibility(seekBar, valueText);

        bindStepButton(increaseButton, true);
        bindStepButton(decreaseButton, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void bindStepButton(View btn, boolean up) {
        int delta = up ? 1 : -1;

        btn.setOnClickListener(v -> stepProgress(delta, v));
        btn.setOnLongClickListener(v -> startRepeat(btn, delta, v));
        btn.setOnTouchListener((v, ev) -> onTouchHold(v, ev));

        ViewGroup container = (ViewGroup) btn.getParent();
        // With splitting off, a second finger on the other step button does not start a press of
        // its own on that button.
        if (container != null) container.setMotionEventSplittingEnabled(false);
    }

    protected void setupSeekBar() {
        // Max is set before progress because SeekBar clamps progress to its current max. With the
        // default max of 100, a volume of 200 set first would drop to 100.
        seekBar.setMax(callback.getMax());
        seekBar.setProgress(callback.getInitialProgress(this));
        notifyChanged(false);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes are skipped here because stepProgress and
                // SeekRepeatRunnable send their own notify. Handling them here too would send it
                // twice.
                if (!fromUser) return;
                notifyChanged(false);
                if (valueText.getVisibility() != View.VISIBLE) {
                    callback.onTrackingChanged(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                callback.onTrackingChanged(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The change is sent once on release with fromUser true, so gain is pushed and
                // data synced after the drag.
                notifyChanged(true);
                callback.onTrackingChanged(false);
            }
        });
    }

    /**
     * SeekBar clamps the new value, so 255 + 1 stays 255. The user notify still runs and sends the
     * same gain again.
     */
    private void stepProgress(int delta, View v) {
        seekBar.setProgress(seekBar.getProgress() + delta);
        notifyChanged(true);
    }

    /**
     * Returning true consumes the long click, so releasing the button does not also fire the
     * single-step click.
     */
    private boolean startRepeat(View v, int delta, View longClickedView) {
        tracking = true;

        final long startTime = System.currentTimeMillis();
        // Example: max 255 and 3000 ms give 0.085 per ms.
        float stepPerMs = seekBar.getMax() * 1.0f / sweepTimeMs;
        v.post(new SeekRepeatRunnable(this, v, startTime, stepPerMs, delta));
        return true;
    }

    private boolean onTouchHold(View v, MotionEvent event) {
        // Clearing tracking stops the runnable at its next tick, which then sends the final user
        // notify. Returning false lets the button still see the click and long click.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            tracking = false;
            AppUtils.setDimmed(v, false);
            callback.onTrackingChanged(false);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AppUtils.setDimmed(v, true);
            callback.onTrackingChanged(true);
        }
        return false;
    }

    public void setControlsEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
        updateButtonsEnabled(enabled);
        AppUtils.setDimmed(valueText, !enabled);
    }

    private void updateButtonsEnabled(boolean enabled) {
        boolean prevDecreaseEnabled = decreaseButton.isEnabled();
        boolean prevIncreaseEnabled = increaseButton.isEnabled();

        // A button is enabled only when the bar can still move that way. At progress 255 with max
        // 255, increase turns off, and the running SeekRepeatRunnable sees a disabled view and
        // stops.
        decreaseButton.setEnabled(enabled && seekBar.getProgress() > seekBar.getMin());
        increaseButton.setEnabled(enabled && seekBar.getProgress() < seekBar.getMax());

        // && binds tighter than ||. Tracking is reported as stopped when a button that was enabled
        // now sits at its bound, for example a hold that has just reached max.
        if (prevDecreaseEnabled && seekBar.getProgress() == seekBar.getMin() || prevIncreaseEnabled && seekBar.getProgress() == seekBar.getMax()) {
            callback.onTrackingChanged(false);
        }
    }

    protected void notifyChanged(boolean fromUser) {
        callback.onProgressUpdated(this, seekBar.getProgress(), fromUser);
        // This always passes true. Code that disables the controls has to call setControlsEnabled
        // after the last notify, as refreshState does in bindItem.
        updateButtonsEnabled(true);
    }
}
