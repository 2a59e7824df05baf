/*
 * A mixer row view that edits one track's effects and shows a volume, reverb, compressor,
 * equalizer or pitch panel according to the tab held in a shared VolumePanel state. bind runs the
 * parent bind and then one tab-specific binder, which wires switches, seek controllers and preset
 * popups to the track item; refreshState then enables or disables controls using
 * VolumeButtonStates. A user change updates the item in memory, pushes it with
 * CommandManager.syncTrackData, updates the audio managers directly and saves to ProjectStore on
 * TaskExecutor. A floating value label supplied from outside follows the seek bar while it is
 * dragged and is hidden after a delay.
 */
package jp.co.draratro.mc.musicpro.ui.view.volume;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.audio.local.comp.CompUsage;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerManager;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerUsage;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchTarget;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.EqualizerPresets;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.StudioPresets;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class ItemViewVolumeEdit extends VolumeItemView {
    /**
     * Static, so every row shares it: the time in milliseconds when any instance last showed the
     * floating label. updateFloatingLabel compares against it to choose between hiding at once and
     * hiding later.
     */
    private static long lastLabelShownTime;
    /**
     * Set once in the constructor, before setup() runs, and read later by getLayout, inflateLayout
     * and the analytics helpers, which report 2 for compact and 1 for full.
     */
    private final boolean compactMode;
    private ViewGroup secondaryGroup;
    private ViewGroup reverbControls;
    private ViewGroup compressorControls;
    private TextView modeLabel;
    private View collapsedView;
    private ConstraintLayout expandedPanel;
    private TextView firstValueText;
    private TextView secondValueText;
    private TextView firstValueTextMirror;
    private TextView secondValueTextMirror;
    private ImageButton firstDecreaseButton;
    private ImageButton firstIncreaseButton;
    private SeekBar firstSeekBar;
    private ImageButton secondDecreaseButton;
    private ImageButton secondIncreaseButton;
    private SeekBar secondSeekBar;
    private SwitchCompat effectSwitch;
    private TextView floatingLabel;
    private SwitchCompat reverbSwitch;
    private SwitchCompat pitchSwitch;
    /**
     * Drives the second pitch slider, while the inherited controller drives the first one. bind
     * creates a new one each time the pitch tab is bound, so it is null until then.
     */
    private VolumeSeekController pitchSlider;
    /**
     * The panel state last passed to bind, holding the current tab, the panel-level switches that
     * refreshState reads, the panel view used to place the label, and the option listener. Methods
     * that read it assume bind has already run with a non-null state.
     */
    private VolumePanel effectState;
    private Runnable hideLabelRunnable;
    /**
     * Stays 1 until bindCompressor loads the track's saved preset, and is then passed to
     * CompManager, analytics and ProjectStore.
     */
    private int compressorPreset = 1;
    private int equalizerPreset = 1;
    private View vocalPanel;
    /**
     * Filled by bindCompressor and bindEqualizer; onModeSelected looks these up by list position,
     * so the popup's name order must match the values() order.
     */
    private StudioPresets.StudioPreset[] compressorModes;
    private EqualizerPresets.EqualizerPreset[] equalizerModes;
    /**
     * Used both as the delay before a posted hide and as the minimum time the label must have been
     * visible before an immediate hide.
     */
    private static final int MAX_DELAY_MS = 1000;
    /**
     * Scale between the item's 0 to 1 volume and the 0 to 100 seek progress.
     */
    private static final int SEEK_MAX_VALUE = 100;
    private static final int SEEK_MAX_PERCENT = 100;
    private static final int SEEK_MAX_PITCH = 100;

    public ItemViewVolumeEdit(Context context) {
        this(context, null);
    }

    public ItemViewVolumeEdit(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemViewVolumeEdit(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.VolumeControl); //get styleable value
        this.compactMode = a.getInt(ResourceIds.Styleable.VolumeControl_ViewType, 0) == 1;  // 0: full, 1: compact
        // Recycling hands the TypedArray back to the framework, so it must not be read after this
        // line.
        a.recycle();
        setup();
    }

    @Override
    protected void inflateLayout() {
        super.inflateLayout();
        reverbSwitch = findViewById(ResourceIds.Layout2.btn_start_stop2);
        reverbControls = findViewById(ResourceIds.Layout2.layoutPlay);
        compressorControls = findViewById(ResourceIds.Layout2.layout_compressor);
        modeLabel = findViewById(ResourceIds.Layout2.tv_compressor);
        secondaryGroup = findViewById(ResourceIds.Layout2.layout_compressor_ICPresets);
        effectSwitch = findViewById(ResourceIds.Layout2.btn_switch);
        vocalPanel = findViewById(ResourceIds.Layout2.layout_track_vocal);
        expandedPanel = findViewById(ResourceIds.Layout2.layout_vocal_alert);
        collapsedView = findViewById(ResourceIds.Layout2.layout_vocal_tips);
        pitchSwitch = findViewById(ResourceIds.Layout2.vocal_switch);
        firstValueText = findViewById(ResourceIds.Layout2.vocal_tv_value1);
        secondValueText = findViewById(ResourceIds.Layout2.vocal_tv_value2);
        firstValueTextMirror = findViewById(ResourceIds.Layout2.vocal_tv_value1_mirror);
        secondValueTextMirror = findViewById(ResourceIds.Layout2.vocal_tv_value2_mirror);
        firstDecreaseButton = findViewById(ResourceIds.Layout2.vocal_btn_add1);
        firstIncreaseButton = findViewById(ResourceIds.Layout2.vocal_btn_sub1);
        firstSeekBar = findViewById(ResourceIds.Layout2.vocal_seek_bar1);
        secondDecreaseButton = findViewById(ResourceIds.Layout2.vocal_btn_add2);
        secondIncreaseButton = findViewById(ResourceIds.Layout2.vocal_btn_sub2);
        secondSeekBar = findViewById(ResourceIds.Layout2.vocal_seek_bar2);
        if (compactMode) {
            // When the compressor layout is wider than the window minus the track-name width, the
            // preset group is shrunk to fit. For example, a window of 1000, a margin of 200 and a
            // layout of 900 give a width of 800.
            int compressorLayoutWidth = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.kontroll_width);
            int marginSize = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.trackname_width);
            if (compressorLayoutWidth > (AppUtils.getWindowWidth() - marginSize)) {
                ViewUtil.setViewWidthIfChanged(secondaryGroup, AppUtils.getWindowWidth() - marginSize);
            }
            // On narrow windows hide the seek bars and attach the decrease button to the increase one
            if (AppUtils.getWindowWidth() - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.mixerMainItemWidthL) < AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.master_out_width)) {
                firstSeekBar.setVisibility(GONE);
                secondSeekBar.setVisibility(GONE);
                // Cloning keeps every other constraint of the expanded panel. START is cleared
                // before END is connected so the decrease button is not pulled in two directions,
                // and it ends up placed just before the increase button.
                ConstraintSet set = new ConstraintSet();
                set.clone(expandedPanel);
                set.clear(firstDecreaseButton.getId(), ConstraintSet.START);
                set.connect(firstDecreaseButton.getId(), ConstraintSet.END, firstIncreaseButton.getId(), ConstraintSet.START, AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.common_margin_small));
                set.applyTo(expandedPanel);
            }
        }
    }

    /**
     * Shows only the compressor controls. The effect switch, mode label and preset group are
     * shared with the equalizer tab, so whichever binder ran last owns their listeners.
     */
    public void bindCompressor() {
        compressorModes = StudioPresets.StudioPreset.values();
        reverbControls.setVisibility(View.GONE);
        vocalPanel.setVisibility(View.GONE);
        compressorControls.setVisibility(View.VISIBLE);
        // The listener is removed before the saved state is applied, so restoring the switch does
        // not run onCompressorSwitched and sync or save again. It is attached again at the end.
        effectSwitch.setOnCheckedChangeListener(null);
        effectSwitch.setChecked(item.getCompOn() == 1);
        compressorPreset = item.getCompPreset();
        // The label shows the enum constant's name for the saved preset value.
        StudioPresets.StudioPreset mode = StudioPresets.fromValue(compressorPreset);
        modeLabel.setText(mode.name());
        String[] values = StudioPresets.getPresetNames();
        modeLabel.setOnClickListener(v -> showCompressorModes(values, v));
        effectSwitch.setOnCheckedChangeListener((b, c) -> onCompressorSwitched(b, c));
    }

    /**
     * The equalizer counterpart of bindCompressor. The switch state comes from chordCount == 1 and
     * the preset from noteCount, the same fields that onEqualizerSwitched and onModeSelected
     * write.
     */
    public void bindEqualizer() {
        equalizerModes = EqualizerPresets.EqualizerPreset.values();
        reverbControls.setVisibility(View.GONE);
        vocalPanel.setVisibility(View.GONE);
        compressorControls.setVisibility(View.VISIBLE);
        effectSwitch.setOnCheckedChangeListener(null);
        effectSwitch.setChecked(item.getChordCount() == 1);
        equalizerPreset = item.getNoteCount();
        EqualizerPresets.EqualizerPreset mode = EqualizerPresets.fromValue(equalizerPreset);
        modeLabel.setText(mode.name());
        String[] values = EqualizerPresets.getPresetNames();
        modeLabel.setOnClickListener(v -> showEqualizerModes(values, v));
        effectSwitch.setOnCheckedChangeListener((b, c) -> onEqualizerSwitched(b, c));
    }

    /**
     * Only vocal tracks get pitch controls, and other tracks return before any controller is
     * bound. The first slider edits the item's pan, saved as pitch speed, and the second edits its
     * gain, saved as pitch depth. pitchSlider must already exist, which bind ensures.
     */
    public void bindPitch() {
        compressorControls.setVisibility(View.GONE);
        reverbControls.setVisibility(View.GONE);
        vocalPanel.setVisibility(View.VISIBLE);
        if (item.getTrackType() != TrackType2.TRACK_TYPE_VOCAL.getId()) {
            vocalPanel.setVisibility(View.GONE);
            return;
        }
        // The controllers write to the mirror text views, and the callbacks below also update the
        // main value texts so both show the same number.
        controller.bindViews(firstSeekBar, firstDecreaseButton, firstIncreaseButton, firstValueTextMirror);
        controller.decreaseButton.setContentDescription(item.getDescriptionPrefix() + AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Volume_Decrease_ContentDescription));
        controller.increaseButton.setContentDescription(item.getDescriptionPrefix() + AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Volume_Increase_ContentDescription));
        pitchSlider.bindViews(secondSeekBar, secondDecreaseButton, secondIncreaseButton, secondValueTextMirror);
        pitchSlider.decreaseButton.setContentDescription(item.getDescriptionPrefix() + AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Volume_Decrease_ContentDescription));
        pitchSlider.increaseButton.setContentDescription(item.getDescriptionPrefix() + AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Volume_Increase_ContentDescription));
        // The int cast drops any fractional part, so a pan of 42.7 shows as 42.
        String firstValue = AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Voice_Control_Labels_seekBar1_Value, (int) item.getPan());
        String secondValue = AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Voice_Control_Labels_seekBar2_Value, (int) item.getGain());
        firstValueText.setText(firstValue);
        firstValueTextMirror.setText(firstValue);
        secondValueText.setText(secondValue);
        secondValueTextMirror.setText(secondValue);
        // Each progress change shows the value, writes pan, pushes pitch parameters, syncs again
        // only for user-driven changes and saves pitch speed in the background.
        controller.setCallback(new VolumeSeekController.SeekCallback() {
            @Override
            protected void onProgressUpdated(VolumeSeekController controller, int progress, boolean fromUser) {
                String str = AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Voice_Control_Labels_seekBar1_Value, progress);
                controller.valueText.setText(str);
                firstValueText.setText(str);
                item.setPan(progress);
                // applyPitchParams sends the current pan and gain to PitchManager together with
                // the scene's key, scale and tempo.
                applyPitchParams();
                if (fromUser) {
                    CommandManager.syncTrackData(item);
                }
                // The task reads item.getPan() when it runs, so it saves whatever pan value is
                // current at that moment.
                TaskExecutor.getInstance().execute(() -> {
                    ProjectStore.getInstance(AppUtils.getAppContext()).setPitchSpeed(item.getId(), item.getPan());
                });
            }

            @Override
            public int getMax() {
                return SEEK_MAX_PITCH;
            }

            @Override
            public int getInitialProgress(VolumeSeekController controller) {
                return (int) item.getPan();
            }
        });
        // Same flow as the first slider, but it writes gain and saves it as pitch depth.
        pitchSlider.setCallback(new VolumeSeekController.SeekCallback() {
            @Override
            protected void onProgressUpdated(VolumeSeekController controller, int progress, boolean fromUser) {
                String str = AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Voice_Control_Labels_seekBar2_Value, progress);
                controller.valueText.setText(str);
                secondValueText.setText(str);
                item.setGain(progress);
                applyPitchParams();
                if (fromUser) {
                    CommandManager.syncTrackData(item);
                }
                TaskExecutor.getInstance().execute(() -> {
                    ProjectStore.getInstance(AppUtils.getAppContext()).setPitchDepth(item.getId(), item.getGain());
                });
            }

            @Override
            public int getMax() {
                return SEEK_MAX_PITCH;
            }

            @Override
            public int getInitialProgress(VolumeSeekController controller) {
                return (int) item.getGain();
            }
        });
        // The listener is attached before setChecked, so if the saved state differs from the
        // switch's current state, onPitchSwitched runs and syncs and saves it.
        pitchSwitch.setOnCheckedChangeListener((b, c) -> onPitchSwitched(b, c));
        pitchSwitch.setChecked(item.getLyricCount() == 1);
        // Tapping the collapsed view opens the expanded slider panel, and the close button
        // collapses it again; both notify the panel listener.
        collapsedView.setOnClickListener(this::onExpandClicked);
        findViewById(ResourceIds.Layout2.vocal_btn_close).setOnClickListener(this::onCollapseClicked);
    }

    /**
     * Reuses the same seek-bar views as bindVolume, with reverb icons and a callback that maps
     * progress to a reverb mix ratio instead of the default volume handling.
     */
    public void bindReverb() {
        controller.bindViews(findViewById(ResourceIds.Layout2.boomKontrollSeekBar),
                findViewById(ResourceIds.Layout2.boomKontrollIncreaseButton),
                findViewById(ResourceIds.Layout2.boomKontrollDecreaseButton),
                findViewById(ResourceIds.Layout2.tv_boom_value));
        controller.decreaseButton.setImageResource(ResourceIds.Fraction.mini_volume_reverb_decrease);
        controller.increaseButton.setImageResource(ResourceIds.Fraction.mini_volume_reverb_increase);
        controller.decreaseButton.setContentDescription(item.getDescriptionPrefix() + AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Volume_Decrease_ContentDescription));
        controller.increaseButton.setContentDescription(item.getDescriptionPrefix() + AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Volume_Increase_ContentDescription));
        compressorControls.setVisibility(View.GONE);
        vocalPanel.setVisibility(View.GONE);
        reverbControls.setVisibility(View.VISIBLE);
        reverbSwitch.setVisibility(View.VISIBLE);
        // This listener is attached before the setChecked at the end, so restoring a differing
        // saved state runs onReverbSwitched.
        reverbSwitch.setOnCheckedChangeListener((b, c) -> onReverbSwitched(b, c));
        controller.setCallback(new VolumeSeekController.SeekCallback() {
            @Override
            public int getMax() {
                return SEEK_MAX_PERCENT;
            }

            @Override
            public int getInitialProgress(VolumeSeekController controller) {
                // Converts the stored 0 to 1 value to progress, and the cast truncates: 0.355
                // becomes 35.5 and then 35.
                return (int) (item.getVolume() * SEEK_MAX_VALUE);
            }

            @Override
            protected void onProgressUpdated(VolumeSeekController controller, int progress, boolean fromUser) {
                controller.valueText.setText(AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Voice_Control_Labels_seekBar2_Value, progress));
                if (floatingLabel != null) {
                    floatingLabel.setText(controller.valueText.getText());
                }
                float mixRatio = progress * 1.0f / SEEK_MAX_VALUE; // value range from 0 to 1.0
                // The same ratio goes into both volume and balance, so progress 40 stores 0.4 in
                // each.
                item.setVolume(mixRatio);
                item.setBalance(mixRatio);
                if (fromUser) {
                    CommandManager.syncTrackData(item);
                }
                // The ratio is saved for both the player and export reverb modes, so playback and
                // export stay matched.
                TaskExecutor.getInstance().execute(() -> {
                    ProjectStore projStore = ProjectStore.getInstance(AppUtils.getAppContext());
                    projStore.setTrackReverbVolume(ReverbMode.PLAYER, item.getId(), mixRatio);
                    projStore.setTrackReverbVolume(ReverbMode.EXPORT, item.getId(), mixRatio);
                });
            }

            @Override
            public void onTrackingChanged(boolean tracking) {
                // Starting a drag shows the floating label, and ending it hides the label now or
                // after a delay.
                updateFloatingLabel(tracking);
            }
        });
        // This runs after the callback is installed, so any onReverbSwitched it triggers sees the
        // controller already bound.
        reverbSwitch.setChecked(item.getAccentLevel() == 1);
    }

    /**
     * Binds the shared seek bar with volume icons and keeps the parent callback's handling, only
     * copying the value text to the floating label.
     */
    public void bindVolume() {
        controller.bindViews(findViewById(ResourceIds.Layout2.boomKontrollSeekBar),
                findViewById(ResourceIds.Layout2.boomKontrollIncreaseButton),
                findViewById(ResourceIds.Layout2.boomKontrollDecreaseButton),
                findViewById(ResourceIds.Layout2.tv_boom_value));
        controller.decreaseButton.setImageResource(ResourceIds.Fraction.mini_volume_decrease);
        controller.increaseButton.setImageResource(ResourceIds.Fraction.mini_volume_increase);
        controller.decreaseButton.setContentDescription(item.getDescriptionPrefix() + AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Volume_Decrease_ContentDescription));
        controller.increaseButton.setContentDescription(item.getDescriptionPrefix() + AppUtils.getFormattedString(ResourceIds.String.Pioneer_Mixer_Volume_Increase_ContentDescription));
        compressorControls.setVisibility(View.GONE);
        vocalPanel.setVisibility(View.GONE);
        reverbControls.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the switch's space in the full layout, while GONE frees it in the
        // compact layout.
        if (!compactMode) {
            reverbSwitch.setVisibility(View.INVISIBLE);
        } else {
            reverbSwitch.setVisibility(View.GONE);
        }
        controller.setCallback(new VolumeSeekController.SeekCallback() {
            @Override
            protected void onProgressUpdated(VolumeSeekController controller, int progress, boolean fromUser) {
                // The label copies valueText after the parent handler has run for this progress.
                super.onProgressUpdated(controller, progress, fromUser);
                if (floatingLabel != null) {
                    floatingLabel.setText(controller.valueText.getText());
                }
            }

            @Override
            public void onTrackingChanged(boolean tracking) {
                updateFloatingLabel(tracking);
            }
        });
    }

    /**
     * A null state is ignored completely. Each tab runs the parent bind with the panel's
     * visibility and then its own binder. Only the volume and reverb tabs record the tab in
     * SettingsPreferences. refreshState runs for every non-null state.
     */
    public void bind(MixerViewModel viewModel, Project proj, VolumePanel state) {
        if (state != null) {
            this.effectState = state;

            if (this.effectState.currentTab == VolumePanel.PanelTab.VOLUME) {
                super.bind(viewModel, proj, this.effectState.isVisible());
                bindVolume();
                SettingsPreferences.getInstance(AppUtils.getAppContext()).setAudioVolumeTab(VolumePanel.PanelTab.VOLUME.toString());
            }

            if (this.effectState.currentTab == VolumePanel.PanelTab.REVERB) {
                super.bind(viewModel, proj, this.effectState.isVisible());
                bindReverb();
                SettingsPreferences.getInstance(AppUtils.getAppContext()).setAudioVolumeTab(VolumePanel.PanelTab.REVERB.toString());
            }

            if (this.effectState.currentTab == VolumePanel.PanelTab.COMPRESSOR) {
                super.bind(viewModel, proj, this.effectState.isVisible());
                bindCompressor();
            }

            if (this.effectState.currentTab == VolumePanel.PanelTab.EQUALIZER) {
                super.bind(viewModel, proj, this.effectState.isVisible());
                bindEqualizer();
            }

            if (this.effectState.currentTab == VolumePanel.PanelTab.PITCH) {
                super.bind(viewModel, proj, this.effectState.isVisible());
                // Created before bindPitch, which binds views to it, from the same project and
                // view model plus the 5000 returned by getStartToEndMaxTime.
                pitchSlider = new VolumeSeekController(proj, viewModel, getStartToEndMaxTime());
                bindPitch();
            }
            refreshState();
        }
    }

    /**
     * Enables or disables every widget in the vocal panel together; refreshState calls it with
     * labelEnabled combined with the pitch switch state.
     */
    private void setVocalControlsEnabled(boolean enabled) {
        collapsedView.setEnabled(enabled);
        firstValueText.setEnabled(enabled);
        secondValueText.setEnabled(enabled);
        firstDecreaseButton.setEnabled(enabled);
        firstIncreaseButton.setEnabled(enabled);
        firstSeekBar.setEnabled(enabled);
        firstValueTextMirror.setEnabled(enabled);
        secondDecreaseButton.setEnabled(enabled);
        secondIncreaseButton.setEnabled(enabled);
        secondSeekBar.setEnabled(enabled);
        secondValueTextMirror.setEnabled(enabled);
        findViewById(ResourceIds.Layout2.vocal_tv_value).setEnabled(enabled);
        findViewById(ResourceIds.Layout2.vocal_tv_value_2).setEnabled(enabled);
        findViewById(ResourceIds.Layout2.vocal_tv_value1_bypass).setEnabled(enabled);
        findViewById(ResourceIds.Layout2.vocal_tv_value1_bypass).setEnabled(enabled);
    }

    @Override
    public void refreshState() {

        boolean trackMuted = item.isTempoOn();
        boolean isReverbMode = effectState.reverbModeSwitch.isChecked();
        boolean isPitchOn = effectState.pitchSwitch.isChecked();
        VolumeButtonStates.ButtonStates state = VolumeButtonStates.computeStates(trackMuted, isReverbMode, reverbSwitch.isChecked(), isPitchOn);
        reverbSwitch.setEnabled(state.mainEnabled);
        effectSwitch.setEnabled(state.buttonEnabled);
        // The preset label and group stay disabled while the effect switch is off, even when the
        // buttons themselves are enabled.
        modeLabel.setEnabled(state.buttonEnabled && effectSwitch.isChecked());
        secondaryGroup.setEnabled(state.buttonEnabled && effectSwitch.isChecked());
        pitchSwitch.setEnabled(state.labelEnabled);
        setVocalControlsEnabled(state.labelEnabled && pitchSwitch.isChecked());

        // The seek controller follows rewindEnabled on the volume tab and buttonEnabled on the
        // reverb tab; other tabs leave it unchanged.
        if (effectState.currentTab == VolumePanel.PanelTab.VOLUME) {
            controller.setControlsEnabled(state.rewindEnabled);
        }

        if (effectState.currentTab == VolumePanel.PanelTab.REVERB) {
            controller.setControlsEnabled(state.buttonEnabled);
        }

    }

    /**
     * The caller owns the label and the hide runnable. Until this is called the label is null, and
     * every label update is skipped.
     */
    public void setFloatingLabel(TextView label, Runnable hideRunnable) {
        floatingLabel = label;
        hideLabelRunnable = hideRunnable;
    }

    /**
     * Showing cancels any pending hide, moves the label over the seek bar, records the time,
     * copies the text and makes it visible. Hiding happens at once only when both buttons are
     * enabled and more than 1000 ms have passed since it was shown; otherwise the hide runnable is
     * posted for 1000 ms. A drag that ends 300 ms after it starts therefore posts a delayed hide.
     */
    private void updateFloatingLabel(boolean show) {
        if (floatingLabel != null) {
            if (show) {
                MainHandler.getInstance().removeCallbacks(hideLabelRunnable);
                positionFloatingLabel();
                lastLabelShownTime = System.currentTimeMillis();
                // This compares object references, not string contents, so setText runs whenever
                // the two CharSequence instances differ.
                if (floatingLabel.getText() != controller.valueText.getText()) {
                    floatingLabel.setText(controller.valueText.getText());
                }
                floatingLabel.setVisibility(View.VISIBLE);
            } else {
                if (controller.increaseButton.isEnabled() && controller.decreaseButton.isEnabled()
                        && (System.currentTimeMillis() - lastLabelShownTime > MAX_DELAY_MS)) {
                    floatingLabel.setVisibility(View.INVISIBLE);
                } else {
                    MainHandler.getInstance().postDelayed(hideLabelRunnable, MAX_DELAY_MS);
                }
            }
        }
    }

    /**
     * Syncs the item, then reads the current scene and targets only the player pitch processor,
     * passing pan and gain as the two pitch parameters.
     */
    private void applyPitchParams() {
        CommandManager.syncTrackData(item);
        Scene scene = ProjectManager.getInstance().getCurrentProject();
        PitchManager.getInstance().updatePitchParams(item.getId(), scene.getKey(), scene.getScale(), scene.getTempo(),
                item.getPan(), item.getGain(), PitchTarget.PLAYER);
    }

    /**
     * Centres the label horizontally over the seek bar: a bar at x 100 with width 300 and a label
     * 60 wide gives an offset of 120 and a start margin of 220. With the bar at y 500, the panel
     * at y 100, a panel height of 300 and a label height of 40, the top margin is 60. The cast
     * requires the label's parent to be a ConstraintLayout.
     */
    public void positionFloatingLabel() {
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) floatingLabel.getLayoutParams();
        int[] pos = new int[2];
        int[] mainPanelPosition = new int[2];
        effectState.panelView.getLocationInWindow(mainPanelPosition);
        controller.seekBar.getLocationInWindow(pos);
        int leftOffset = (controller.seekBar.getWidth() - floatingLabel.getWidth()) / 2;
        int x = pos[0] + leftOffset;
        // ConstraintLayout position by margin to move up
        params.topMargin = pos[1] - mainPanelPosition[1] - effectState.panelView.getHeight() - floatingLabel.getHeight();
        params.setMarginStart(x);
        floatingLabel.setLayoutParams(params);
    }

    @Override
    public int getLayout() {
        // Chooses the compact or full row layout from the attribute read in the constructor.
        if (compactMode) {
            return ResourceIds.Mipmap.mixer_item_volume_compact_fella;
        } else {
            return ResourceIds.Mipmap.mixer_item_volume_fella;
        }
    }

    @Override
    public int getStartToEndMaxTime() {
        return 5000;
    }

    /**
     * Runs bind again with the controller's view model, the current item and the stored panel
     * state; it does nothing before a controller exists.
     */
    public void rebindCurrentEffect() {
        if (controller == null) return;
        bind(controller.viewModel, item, effectState);
    }

    private void setupButtons(ImageButton dec, ImageButton inc) {
    }

    private void showCompressorModes(String[] items, View anchor) {
        showModePopup(modeLabel, items);
    }

    /**
     * Runs on TaskExecutor. Turning the compressor off logs state 0 to analytics, and in both
     * cases the item's compOn value is then saved.
     */
    private void applyCompressorEnabled(boolean isChecked) {
        if (!isChecked) {
            sendCompressorState(0);
        }
        ProjectStore.getInstance(AppUtils.getAppContext()).setTrackCompOn(item.getId(), item.getCompOn());
    }

    /**
     * refreshState runs first so the preset label follows the new switch state. The item's
     * startPosition records on or off, and the player compressor channel is toggled with the
     * current preset before saving in the background.
     */
    private void onCompressorSwitched(CompoundButton b, boolean isChecked) {
        refreshState();
        item.setStartPosition(isChecked ? 1 : 0);
        CommandManager.syncTrackData(item);
        CompManager.getInstance().toggleChannel(CompUsage.PLAYER, item.getId(), true);
        CompManager.getInstance().updateParams(item.getId(), compressorPreset, 0f, 0f);
        TaskExecutor.getInstance().execute(() -> {
            applyCompressorEnabled(isChecked);
        });
    }

    private void showEqualizerModes(String[] items, View anchor) {
        showModePopup(modeLabel, items);
    }

    /**
     * Runs on TaskExecutor. Turning the equalizer off logs state 0, then the item's chordCount is
     * saved as the equalizer flag.
     */
    private void applyEqualizerEnabled(boolean isChecked) {
        if (!isChecked) {
            sendEqualizerState(0);
        }
        ProjectStore.getInstance(AppUtils.getAppContext()).setEqualizerOn(item.getId(), item.getChordCount());
    }

    /**
     * Sends the chosen preset to the player equalizer when switched on and preset 0 when switched
     * off, then saves in the background.
     */
    private void onEqualizerSwitched(CompoundButton b, boolean isChecked) {
        refreshState();
        item.setChordCount(isChecked ? 1 : 0);
        CommandManager.syncTrackData(item);
        EqualizerManager.getInstance().toggleChannel(EqualizerUsage.PLAYER, item.getId(), true);
        EqualizerManager.getInstance().updateParams(item.getId(), isChecked ? equalizerPreset : 0);
        TaskExecutor.getInstance().execute(() -> {
            applyEqualizerEnabled(isChecked);
        });
    }

    /**
     * Swaps the collapsed tip for the slider panel and tells the panel listener that this track's
     * option is now open.
     */
    private void onExpandClicked(View v) {
        collapsedView.setVisibility(View.GONE);
        expandedPanel.setVisibility(View.VISIBLE);
        effectState.listener.onOptionChanged(item.getId(), true);
    }

    private void onCollapseClicked(View v) {
        hideExpandedPanel();
        effectState.listener.onOptionChanged(item.getId(), false);
    }

    /**
     * Public so outside code can collapse the panel without notifying the listener, unlike
     * onCollapseClicked.
     */
    public void hideExpandedPanel() {
        expandedPanel.setVisibility(View.GONE);
        collapsedView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on TaskExecutor and saves lyricCount as the track's pitch-on flag.
     */
    private void applyTrackPitchOn() {
        ProjectStore.getInstance(AppUtils.getAppContext()).setTrackPitchOn(item.getId(), item.getLyricCount());
    }

    private void onPitchSwitched(CompoundButton b, boolean isChecked) {
        if (!isChecked && (expandedPanel.getVisibility() == View.VISIBLE)) {
            hideExpandedPanel();//hide expanded layout when the switch is turned off
            effectState.listener.onOptionChanged(item.getId(), false);
        }
        refreshState();
        // lyricCount holds the pitch switch state that bindPitch reads back. assignTrack is told
        // whether the track is a vocal track.
        item.setLyricCount(isChecked ? 1 : 0);
        CommandManager.syncTrackData(item);
        PitchManager.getInstance().assignTrack(PitchTarget.PLAYER, item.getId(), true, item.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId());
        TaskExecutor.getInstance().execute(() -> {
            applyTrackPitchOn();
        });
    }

    /**
     * Saves the same on or off flag for both the player and export reverb modes.
     */
    private void applyReverbEnabled(boolean isChecked) {
        ProjectStore projStore = ProjectStore.getInstance(AppUtils.getAppContext());
        projStore.setTrackReverbOn(ReverbMode.PLAYER, item.getId(), isChecked ? 1 : 0);
        projStore.setTrackReverbOn(ReverbMode.EXPORT, item.getId(), isChecked ? 1 : 0);
    }

    /**
     * Writes both accentLevel and rhythm; accentLevel is the field bindReverb reads to restore the
     * switch.
     */
    private void onReverbSwitched(CompoundButton b, boolean isChecked) {
        refreshState();
        item.setAccentLevel(isChecked ? 1 : 0);
        item.setRhythm(isChecked ? 1 : 0);
        CommandManager.syncTrackData(item);
        TaskExecutor.getInstance().execute(() -> {
            applyReverbEnabled(isChecked);
        });
    }

    /**
     * Runs on TaskExecutor: logs the chosen preset to analytics, then saves it.
     */
    private void applyCompressorPreset() {
        sendCompressorState(compressorPreset);
        ProjectStore.getInstance(AppUtils.getAppContext()).setTrackCompPreset(item.getId(), compressorPreset);
    }

    private void applyEqualizerPreset() {
        sendEqualizerState(equalizerPreset);
        ProjectStore.getInstance(AppUtils.getAppContext()).setEqualizerPreset(item.getId(), equalizerPreset);
    }

    /**
     * Dismisses the popup, shows the chosen name and maps the list position to a preset, so
     * position 2 picks the third enum constant's value. Only the current tab's effect is changed,
     * but the item is synced on every selection.
     */
    private void onModeSelected(PopupWindow popup, TextView anchor, String[] items,
                                AdapterView<?> parent, View v, int pos, long id) {
        popup.dismiss();
        anchor.setText(items[pos]);
        if (effectState.currentTab == VolumePanel.PanelTab.COMPRESSOR) {
            compressorPreset = compressorModes[pos].getValue(); //update preset from selected number
            item.setCompPreset(compressorPreset);
            CompManager.getInstance().toggleChannel(CompUsage.PLAYER, item.getId(), true);
            CompManager.getInstance().updateParams(item.getId(), compressorPreset, 0f, 0f);
            TaskExecutor.getInstance().execute(() -> {
                applyCompressorPreset();
            });
        }

        if (effectState.currentTab == VolumePanel.PanelTab.EQUALIZER) {
            equalizerPreset = equalizerModes[pos].getValue(); //update preset from selected number
            item.setNoteCount(equalizerPreset);
            EqualizerManager.getInstance().toggleChannel(EqualizerUsage.PLAYER, item.getId(), true);
            EqualizerManager.getInstance().updateParams(item.getId(), equalizerPreset);
            TaskExecutor.getInstance().execute(() -> {
                applyEqualizerPreset();
            });
        }

        CommandManager.syncTrackData(item);
    }

    /**
     * An outside touch sets AppUtils' next-touch block. Returning false leaves the event to the
     * popup's own handling.
     */
    private static boolean onPopupTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            AppUtils.setNextTouchBlocked(true);
        }
        return false;
    }

    /**
     * Analytics reports 2 for compact and 1 for full. A vocal-piano track is sent as type 5, and
     * any other track is sent as its own id.
     */
    private void sendCompressorState(int state) {
        int viewType = compactMode ? 2 : 1;
        int trackType = item.getTrackType() == TrackType2.TRACK_TYPE_VOCAL_PIANO.getId() ? 5 : item.getTrackType();
        AnalyticsEvents.logCompressorTypeUpdated(viewType, trackType, state);
    }

    private void sendEqualizerState(int state) {
        int viewType = compactMode ? 2 : 1;
        int trackType = item.getTrackType() == TrackType2.TRACK_TYPE_VOCAL_PIANO.getId() ? 5 : item.getTrackType();
        AnalyticsEvents.logEqualizerTypeUpdated(viewType, trackType, state);
    }

    /**
     * Inflating with a null parent is allowed here because the popup supplies the window, and the
     * lint warning is suppressed. The width matches the anchor, and the height is the smaller of
     * the rows' total height and the space below: a window of 2000, an anchor at 1500 and a margin
     * of 100 leave 400, so six rows of 80 (480) are cut to 400 and the list scrolls.
     */
    @SuppressLint("InflateParams")
    private void showModePopup(TextView anchor, String[] items) {
        View contentView = LayoutInflater.from(getContext()).inflate(ResourceIds.Mipmap.mixer_compressor_studio_presets, null);
        PopupWindow popup = new PopupWindow(getContext());
        ListView list = contentView.findViewById(ResourceIds.Layout2.studio_preset_listview);
        list.setAdapter(new ArrayAdapter<>(getContext(), ResourceIds.Mipmap.mixer_compressor_studio_presets_item, items));
        list.setOnItemClickListener((parent, v, pos, id) ->
                onModeSelected(popup, anchor, items, parent, v, pos, id));
        // The popup is outside-touchable but not focusable, so outside touches reach the
        // interceptor set after it is shown.
        popup.setBackgroundDrawable(null);
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);
        // Limit the popup height to the space left below the anchor
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int itemHeight = getResources().getDimensionPixelSize(ResourceIds.Drawable2.mixerCompressorStudioPresetsItemHeigth);
        int marginHeight = getResources().getDimensionPixelSize(ResourceIds.Drawable2.common_margin_large);
        int spaceAvailable = AppUtils.getWindowHeight() - location[1] - marginHeight;
        popup.setWidth(anchor.getMeasuredWidth());
        popup.setHeight(Math.min(spaceAvailable, itemHeight * items.length));
        popup.setContentView(contentView);
        popup.showAsDropDown(anchor, 0, 0);
        popup.setTouchInterceptor((v, event) -> onPopupTouch(v, event));
    }
}
