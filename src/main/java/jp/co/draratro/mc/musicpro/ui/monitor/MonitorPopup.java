/*
 * Builds the monitoring popup and keeps its controls in step with the presenter. createPopup
 * inflates the layout and keeps its views in fields. It restores the switch, spinners and seek
 * bars from the given settings, attaches listeners that forward each change to the MonitorControl
 * presenter, and sizes a new PopupWindow. updateReverbLevel and updateMonitorState later act on
 * those same fields, so createPopup must run first; updateMonitorState uses them without null
 * checks. Dismissing the window, by the close button or otherwise, hands sendMonitorSettings to
 * the TaskExecutor, which reports the final settings through AnalyticsEvents.
 */
package jp.co.draratro.mc.musicpro.ui.monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;
import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.Equalizer;
import jp.co.draratro.mc.musicpro.setting.ReverbType;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.view.CanDismissSpinner;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class MonitorPopup {
    /**
     * Fallback index for a stored setting string that is not among the options: indexOf gives -1
     * there, and anything below this is raised to it, selecting the first option.
     */
    private static final int DEFAULT_SELECTION = 0;
    /**
     * Alpha of the reverb level seek bar while a reverb type is on; DISABLED_ALPHA dims it for
     * REVERB_OFF.
     */
    private static final float ENABLED_ALPHA = 1.0f;
    private static final float DISABLED_ALPHA = 0.4f;

    /**
     * Receives every change made in the popup, both from the listeners set in createPopup and from
     * updateMonitorState.
     */
    private MonitorControl presenter;
    /**
     * The application context backs the spinner adapters, the popup window and the Oboe defaults;
     * createPopup's own context parameter is used only for the support check and the layout
     * inflation.
     */
    private Context context = AppUtils.getAppContext();
    /**
     * Replaced by a new window on each createPopup call, so onDismissClicked dismisses the most
     * recently created one.
     */
    private PopupWindow popupWindow = new PopupWindow(context);
    private SwitchCompat enableSwitch;
    private CanDismissSpinner equalizerSpinner;
    private CanDismissSpinner reverbSpinner;
    private SeekBar gainSeekBar;
    private SeekBar reverbLevelSeekBar;
    private LinearLayout controlsLayout;
    private TextView messageView;

    public MonitorPopup(MonitorControl presenter) {
        this.presenter = presenter;
    }

    private int getPixelSize(int id) {
        return AppUtils.getResources().getDimensionPixelSize(id);
    }

    /**
     * Converts each stored string to an index by its position in the stored-value list, then
     * selects that same index in the display list, so both lists must share order and length. For
     * example, a reverb string missing from ReverbType.getDbOptions() gives -1, which falls back
     * to 0. Selection is set without animation, and the listeners are not attached yet, so the
     * presenter learns both indices only through the call at the end.
     */
    private void setupSpinners(
            Spinner equalizerSpinner,
            Spinner reverbSpinner,
            String equalizerValueString,
            String reverbValueString
    ) {
        List<String> equalizerDbOptions =
                Arrays.asList(Equalizer.getDbOptions());
        int equalizerValue =
                equalizerDbOptions.indexOf(equalizerValueString);
        if (equalizerValue < DEFAULT_SELECTION) {
            equalizerValue = DEFAULT_SELECTION;
        }
        String[] equalizerOptions =
                Equalizer.getDisplayOptions();
        ArrayAdapter<String> equalizerSpinnerArrayAdapter =
                new ArrayAdapter<>(context, ResourceIds.Mipmap.monitor_spinner_item, equalizerOptions);
        equalizerSpinnerArrayAdapter.setDropDownViewResource(ResourceIds.Mipmap.monitor_spinner_dropdown_item);
        equalizerSpinner.setAdapter(equalizerSpinnerArrayAdapter);
        equalizerSpinner.setSelection(equalizerValue, false);

        List<String> reverbDbOptions =
                Arrays.asList(ReverbType.getDbOptions());
        int reverbValue =
                reverbDbOptions.indexOf(reverbValueString);
        if (reverbValue < DEFAULT_SELECTION) {
            reverbValue = DEFAULT_SELECTION;
        }
        String[] reverbOptions =
                ReverbType.getDisplayOptions();
        ArrayAdapter<String> reverbSpinnerArrayAdapter =
                new ArrayAdapter<>(context, ResourceIds.Mipmap.monitor_spinner_item, reverbOptions);
        reverbSpinnerArrayAdapter.setDropDownViewResource(ResourceIds.Mipmap.monitor_spinner_dropdown_item);
        reverbSpinner.setAdapter(reverbSpinnerArrayAdapter);
        reverbSpinner.setSelection(reverbValue, false);
        presenter.setEqAndReverbTypes(equalizerValue, reverbValue);
    }

    /**
     * Runs sendMonitorSettings through the TaskExecutor rather than inside the dismiss callback
     * itself.
     */
    private void onPopupDismissed() {
        TaskExecutor.getInstance().execute(() -> sendMonitorSettings());
    }

    private void onDismissClicked(View v){
        popupWindow.dismiss();
    }

    /**
     * Collects what the dialog ends with. Project id and type, switch state, exclusive mode and
     * the raw reverb level come from the views and app state. The reverb and equalizer names are
     * the ones stored for the project, not the spinner positions.
     */
    private void sendMonitorSettings() {
        int projectId = ProjectManager.getInstance().getCurrentProject().getId();
        int monitorMode = ProjectManager.getInstance().getCurrentProject().getType();
        int monitorOnOff = enableSwitch.isChecked() ? 1 : 0;

        int exclusivity = AppUtils.isMusicProExclusive() ? 1 : 0;
        // Raw progress, so the logged level lies in 0..31 normally and in -9000..0 in the
        // exclusive mode.
        int reverbLevel = reverbLevelSeekBar.getProgress();
        // reverb and equalizer settings are mapped to their logging values
        int reverbLogValue;
        String reverbType = ProjectManager.getInstance().getReverbSetting(projectId);
        // Any name not listed, such as REVERB_OFF, logs as 0.
        switch (reverbType) {
            case "REVERB_SHORT":
                reverbLogValue = 1;
                break;
            case "REVERB_MIDDLE":
                reverbLogValue = 2;
                break;
            case "REVERB_LONG":
                reverbLogValue = 3;
                break;
            case "REVERB_DARK_SHORT":
                reverbLogValue = 4;
                break;
            case "REVERB_DARK_MIDDLE":
                reverbLogValue = 5;
                break;
            case "REVERB_DARK_LONG":
                reverbLogValue = 6;
                break;
            default:
                reverbLogValue = 0;
                break;
        }


        int eqLogValue;
        String eqType = ProjectManager.getInstance().getEqualizerSetting(projectId);
        // The logged numbers do not follow case order: the bright variants log as 3 and 4 and the
        // smooth variants as 5 and 6, while unlisted names log as 0.
        switch (eqType) {
            case "EQUALIZER_HIGHPASS_1":
                eqLogValue = 1;
                break;
            case "EQUALIZER_HIGHPASS_2":
                eqLogValue = 2;
                break;
            case "EQUALIZER_VOCAL_SMOOTH_1":
                eqLogValue = 5;
                break;
            case "EQUALIZER_VOCAL_BRIGHT_1":
                eqLogValue = 3;
                break;
            case "EQUALIZER_VOCAL_BRIGHT_2":
                eqLogValue = 4;
                break;
            case "EQUALIZER_VOCAL_SMOOTH_2":
                eqLogValue = 6;
                break;
            default:
                eqLogValue = 0;
                break;
        }
        // Project type 0 is reported as mode 1, and any other type as mode 2.
        AnalyticsEvents.logMonitoringDialogClosed(context, monitorMode == 0 ? 1 : 2,monitorOnOff,
                exclusivity, reverbLogValue, reverbLevel, eqLogValue);
    }

    /**
     * Touches only the switch, and does nothing before createPopup has assigned it.
     */
    public void setControlsEnabled(boolean enabled) {
        if (enableSwitch != null) {
            enableSwitch.setEnabled(enabled);
        }
    }

    /**
     * The switch, spinners and gain bar start enabled or disabled by the HAL parameter check;
     * updateMonitorState later decides this again from the connected outputs.
     */
    public PopupWindow createPopup(boolean monitorState,
                                   int monitorVolume,
                                   int reverbLevel,
                                   String eqSetting,
                                   String reverbSetting,
                                   Context context) {
        boolean isWindowContentVisible = MonitorHelper.isMonitoringSupported(context);
        boolean isMusicProExclusive = AppUtils.isMusicProExclusive();

        View popupContentView = LayoutInflater.from(context).inflate(ResourceIds.Mipmap.monitor_popup, null);
        controlsLayout =
                popupContentView.findViewById(ResourceIds.Layout2.monitor_controls);
        messageView = popupContentView.findViewById(ResourceIds.Layout2.monitor_message);
        enableSwitch =
                popupContentView.findViewById(ResourceIds.Layout2.monitor_switch);
        equalizerSpinner =
                popupContentView.findViewById(ResourceIds.Layout2.monitor_equalizer_spinner);
        reverbSpinner =
                popupContentView.findViewById(ResourceIds.Layout2.monitor_reverb_spinner);
        reverbLevelSeekBar =
                popupContentView.findViewById(ResourceIds.Layout2.monitor_reverb_seek_bar);
        gainSeekBar =
                popupContentView.findViewById(ResourceIds.Layout2.monitor_gain_seek_bar);
        // The reverb level seek bar is left out here. Its enabled state and alpha are set by
        // updateReverbLevel.
        enableSwitch.setEnabled(isWindowContentVisible);
        equalizerSpinner.setEnabled(isWindowContentVisible);
        reverbSpinner.setEnabled(isWindowContentVisible);
        gainSeekBar.setEnabled(isWindowContentVisible);

        setupSpinners(equalizerSpinner,
                reverbSpinner,
                eqSetting,
                reverbSetting);
        // Restored before the switch listener is attached below, so this does not call
        // presenter.setMonitoringEnabled.
        enableSwitch.setChecked(monitorState);
        // The reverb range depends on the mode: 0..31 normally, -9000..0 in the exclusive mode.
        if (!isMusicProExclusive) {
            // The Oboe stream defaults are applied, with the application context, only outside the
            // exclusive mode.
            OboeManager.getInstance().applyDefaultStreamValues(this.context);
            reverbLevelSeekBar.setMin(0);
            reverbLevelSeekBar.setMax(31);
        } else {
            reverbLevelSeekBar.setMin(-9000);
            reverbLevelSeekBar.setMax(0);
        }
        // The gain range is 0..31 in both modes.
        gainSeekBar.setMin(0);
        gainSeekBar.setMax(31);
        // Progress is set after min/max. Setting it before would clamp to the default 0..100
        // range, e.g. a reverb level of -4500 would become 0.
        gainSeekBar.setProgress(monitorVolume);
        reverbLevelSeekBar.setProgress(reverbLevel);

        // Closing dismisses the window, which also fires the dismiss listener set at the end and
        // with it the analytics report.
        popupContentView.findViewById(ResourceIds.Layout2.monitor_close).setOnClickListener(v -> onDismissClicked(v));
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.setMonitoringEnabled(isChecked);
            }
        });
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic changes too, since fromUser is not checked.
                presenter.setMonitorLevel(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Shows the warning at the start of every drag while outside the exclusive mode
                // and the project lacks the monitor volume flag; in the exclusive mode it never
                // shows.
                if(!AppUtils.isMusicProExclusive()) {
                    if(!ProjectManager.getInstance().hasMonitorVolumeFlag()){
                        CommonDialogs.showMonitorWarning();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        reverbLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also reached when updateReverbLevel moves the bar, because setProgress with a
                // changed value calls this listener and fromUser is ignored.
                presenter.onReverbSeekChanged(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        equalizerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into the equalizer display options, in the same order
                // setupSpinners relies on.
                presenter.setEqType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        reverbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                presenter.setReverbType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A fresh window on every call; an earlier window keeps its own dismiss listener.
        popupWindow = new PopupWindow(this.context);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(popupContentView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // Measured with no constraints to get the content's natural height; the width comes from
        // resources below, not from this measurement.
        popupContentView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        // The width is the resource width capped at the screen's shorter side minus a margin. For
        // example, 360 px on a 320 px side with a 32 px margin gives min(360, 288) = 288.
        int defaultWidth = getPixelSize(ResourceIds.Drawable2.monitor_popup_width);
        int maxWidth = AppUtils.getScreenMinDimension() - getPixelSize(ResourceIds.Drawable2.monitor_popup_margin);
        defaultWidth = Math.min(defaultWidth, maxWidth);

        int height = popupContentView.getMeasuredHeight();

        popupWindow.setWidth(defaultWidth);
        popupWindow.setHeight(height);
        popupWindow.setOnDismissListener(() -> this.onPopupDismissed());
        return popupWindow;
    }

    /**
     * For REVERB_OFF the given value is ignored: the bar is disabled, dimmed and moved to 0, or to
     * -9000, the bottom of the exclusive-mode range. Any other type moves the bar to value at full
     * alpha and enables it. Before createPopup has run, the views are left alone.
     */
    public void updateReverbLevel(ReverbType reverbType, int value) {
        int volume;
        boolean enabled;
        float alpha;

        if (reverbType == ReverbType.REVERB_OFF) {
            value = 0;
            enabled = false;
            alpha = DISABLED_ALPHA;
            if (AppUtils.isMusicProExclusive()) {
                volume = -9000;
            } else {
                volume = value;
            }
        } else {
            volume = value;
            enabled = true;
            alpha = ENABLED_ALPHA;
        }

        if (reverbLevelSeekBar != null) {
            reverbLevelSeekBar.setProgress(volume);
            reverbLevelSeekBar.setEnabled(enabled);
            reverbLevelSeekBar.setAlpha(alpha);
        }
    }

    /**
     * Decides from the connected outputs rather than the HAL parameter, reports the result to the
     * presenter and enables or disables the controls to match. Needs createPopup first, since the
     * view fields are used without null checks.
     */
    public void updateMonitorState(boolean monitoring, Context context) {
        boolean monitoringSupported = MonitorHelper.hasExternalOutput(context);
        presenter.setOutputAvailable(monitoringSupported);

        enableSwitch.setEnabled(monitoringSupported);
        equalizerSpinner.setEnabled(monitoringSupported);
        reverbSpinner.setEnabled(monitoringSupported);
        gainSeekBar.setEnabled(monitoringSupported);

        if (monitoringSupported) {
            /* only show the controls if monitoring is supported */
            controlsLayout.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            if (monitoring) {
                // If the switch was off, checking it fires its listener, so
                // presenter.setMonitoringEnabled(true) runs before startMonitoring. When
                // monitoring is false the switch is left as it is.
                enableSwitch.setChecked(true);
                presenter.startMonitoring();
            }
        } else {
            equalizerSpinner.onDetachedFromWindow();
            reverbSpinner.onDetachedFromWindow();
            /* show a message instead of the controls if no sufficient monitoring output is connected */
            StringBuilder message = new StringBuilder();
            if (AppUtils.isMusicProExclusive()) {
                /* Scenario 1: Music Pro exclusive */
                int usbConnectionString = ResourceIds.String.monitor_usb_connection;
                message.append(AppUtils.getFormattedString(usbConnectionString));
                message.append("\n\n");

                int headphoneString = ResourceIds.String.monitor_headphone;
                message.append(AppUtils.getFormattedString(headphoneString));
            } else {
                /* Scenario 2: everything else */
                int insertHeadphoneString = ResourceIds.String.monitor_insert_headphone;
                message.append(AppUtils.getFormattedString(ResourceIds.String.monitor_unavailable));
                message.append("\n\n");

                message.append(AppUtils.getFormattedString(ResourceIds.String.monitor_unavailable_hint));
                message.append("\n\n");

                message.append(AppUtils.getFormattedString(insertHeadphoneString));
            }

            controlsLayout.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);

            //Cable can be connected but wired mic enabled
            String msg = null;
            // hasExternalOutput returns false whenever the wired mic is enabled, so that case gets
            // its own message in place of the built text.
            if(MonitorHelper.isWiredMicEnabled(this.context)){
                msg = AppUtils.getFormattedString(ResourceIds.String.monitor_wired_mic_enabled);
            } else {
                msg = message.toString();
            }
            messageView.setText(msg);
            // Monitoring is stopped whenever no output qualifies, whatever the monitoring
            // argument.
            presenter.stopMonitoring();
        }
    }
}
