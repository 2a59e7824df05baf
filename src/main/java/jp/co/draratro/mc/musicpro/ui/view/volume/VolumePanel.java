package jp.co.draratro.mc.musicpro.ui.view.volume;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchTarget;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.setting.PitchSettings;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.ReverbType;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.view.DispatchLinearLayout;
import jp.co.draratro.mc.musicpro.ui.view.PitchLoadingView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.BillingStatusManager;
import jp.co.draratro.mc.musicpro.util.DialogManager;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * Mixing settings panel with volume, reverb, compressor, equalizer and pitch tabs.
 */
public class VolumePanel {


    // ── Behavior constants ──────────────────────────────────────────────────

    /**
     * Delay (ms) before the visible loading view is refreshed.
     */
    private static final int AUTO_HIDE_DELAY_MS = 2000;

    /**
     * List position the frequency picker scrolls to when it opens.
     */
    private static final int ITEM_SCROLL_OFFSET = 30;

    // ── Listener ────────────────────────────────────────────────────────────

    protected VolumePanelListener listener;

    // ── Project reference ───────────────────────────────────────────────────

    protected final long projectId;

    // ── Panel state ─────────────────────────────────────────────────────────

    protected PanelTab currentTab;
    protected View panelView;
    private PitchLoadingView loadingView;

    // ── Tab selector views ──────────────────────────────────────────────────

    protected HorizontalScrollView tabScrollView;
    protected RadioGroup tabGroup;
    protected RadioButton volumeTab;
    protected RadioButton compressorTab;
    protected RadioButton equalizerTab;
    protected RadioButton reverbTab;
    protected RadioButton pitchTab;
    protected View panelContainer;

    // ── Reverb panel views ──────────────────────────────────────────────────

    protected View reverbPanel;
    protected SwitchCompat reverbModeSwitch;
    protected TextView reverbTypeText;

    // ── Pitch panel views ───────────────────────────────────────────────────

    protected View pitchPanel;
    protected View settingsButton;
    protected TextView frequencyText;
    protected TextView keyText;
    protected TextView scaleText;
    protected SwitchCompat pitchSwitch;

    // ── Pitch editor popup state ────────────────────────────────────────────

    private boolean outsideTouched;
    private float selectedFrequency;
    private int selectedKey;
    private int selectedScale;

    // Pitch switch listener, detached and reattached when the contract state changes
    private CompoundButton.OnCheckedChangeListener switchListener = (buttonView, isChecked) -> onPitchSwitchToggled(buttonView, isChecked);

    // ═══════════════════════════════════════════════════════════════════════
    // Construction
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * @param root    Layout the panel is added to
     * @param listener Listener for panel interactions (tab changes, enable/disable, show/hide)
     */
    public VolumePanel(ConstraintLayout root, VolumePanelListener listener, PitchLoadingView loadingView) {
        currentTab = PanelTab.VOLUME;
        this.listener = listener;
        this.loadingView = loadingView;
        // The panel view is found by tag on the root, so it is not inflated again when it already
        // exists. Views are bound here only after a fresh inflation; togglePanel rebinds them
        // before each show.
        panelView = root.findViewWithTag(getClass());
        // projectId is read once at construction. Reverb type and on/off and pitch key, scale and
        // frequency are stored under it, while the pitch on/off is stored under the scene id.
        projectId = ProjectManager.getInstanceForContext(null).getProjectId();
        if (panelView == null) {
            panelView = LayoutInflater.from(root.getContext())
                    .inflate(getLayoutId(), root, false);
            panelView.setTag(VolumePanel.class);
            panelView.setVisibility(View.GONE);
            // Setting a click listener, even null, makes the view clickable, so taps on empty
            // panel areas do not pass to the views below.
            panelView.setOnClickListener(null);
            root.addView(panelView);
            bindViews();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Tab definitions
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Tabs of the panel.
     */
    public enum PanelTab {
        VOLUME,
        REVERB,
        COMPRESSOR,
        EQUALIZER,
        PITCH
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Listener interface
    // ═══════════════════════════════════════════════════════════════════════

    public interface VolumePanelListener {
        /**
         * Called when the user switches tabs.
         *
         * @param newTab The newly activated tab
         */
        void onTabChanged(PanelTab newTab);

        void onOptionChanged(int id, boolean checked);

        /**
         * Called when the reverb or pitch switch toggles.
         *
         * @param enabled Whether the feature is now enabled
         */
        void onEnabledChanged(boolean enabled);

        /**
         * Called when the panel is shown or hidden.
         */
        void onPanelHidden();
    }

    // OptionSelectListener callback interface used by the pitch popup's dropdowns.
    public interface OptionSelectListener {
        void onIndexSelected(int index);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Public API — panel lifecycle
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Toggles panel visibility.
     */
    public void togglePanel() {
        // Rebinding on every show resyncs the switches and labels from the current scene.
        if (isVisible()) {
            hidePanel();
        } else {
            bindViews();
            showPanel();
        }
    }

    /**
     * Hides the panel, notifies the listener and clears the pending callbacks.
     */
    public void hidePanel() {
        // Hiding also clears the pending task, the billing refresh listener and the show-requested
        // flag set while the panel was shown.
        panelView.setVisibility(View.GONE);
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onPanelHidden();
        }
        MusicProApp.getHelper().setPendingTask(null);
        BillingStatusManager.setRefreshListener(null);
        DialogManager.getInstance().setShowRequested(false);
    }

    /**
     * Returns whether the panel is currently visible.
     */
    public boolean isVisible() {
        return panelView.getVisibility() == View.VISIBLE;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Panel show
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Makes the panel visible and selects the VOLUME tab.
     */
    public void showPanel() {
        updatePitchTabIcon();
        // Hide pitch tab when high quality is hidden
        if (MusicProApp.isHighQualityHidden()) {
            pitchTab.setVisibility(View.GONE);
        } else {
            pitchTab.setVisibility(View.VISIBLE);
        }
        panelView.setVisibility(View.VISIBLE);
        // Tabs react to click listeners only, and RadioGroup.check does not click, so the
        // selection handler is called directly.
        tabGroup.check(R.id.VOLUME_TAB_VOLUME_VIEW_ID);
        onTabSelected(R.id.VOLUME_TAB_VOLUME_VIEW_ID);

        // Start with the VOLUME tab visible
        // RTL: VOLUME is at right, scroll to show it
        // LTR: VOLUME is at left, scroll to show it
        if (AppUtils.getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // HorizontalScrollView clamps scrollTo to its range, so the full row width scrolls to
            // the far end where VOLUME sits in RTL.
            tabScrollView.scrollTo(tabGroup.getWidth(), 0);
        } else {
            tabScrollView.scrollTo(0, 0);
        }
        if (listener != null) {
            listener.onPanelHidden();
        }
        // Both hooks are cleared in hidePanel so they stop acting on a hidden panel.
        MusicProApp.getHelper().setPendingTask(() -> scheduleLoadingHide());
        BillingStatusManager.setRefreshListener(() -> refreshLayoutLater());
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Tab selection
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Handles tab selection. Except for the reverb and pitch tabs, the
     * container width is first collapsed to 1px. Then the tab's panel is
     * shown, its tip dialog is shown once, and the change is logged and
     * reported to the listener.
     *
     * <p>The reverb tab also scrolls the tab HorizontalScrollView.</p>
     *
     * @param id The tab button's ID that was clicked or selected
     */
    public void onTabSelected(int id) {
        // Reset container width before showing new tab content
        if (panelContainer != null && id != R.id.VOLUME_TAB_REVERB_VIEW_ID && id != R.id.VOLUME_TAB_PITCH_VIEW_ID) {
            ViewUtil.setViewWidthIfChanged(panelContainer, 1);
        }
        // Leaving the pitch tab hides its loading view, which belongs to the pitch panel only.
        if (currentTab == PanelTab.PITCH) {
            loadingView.setVisibility(View.GONE);
        }
        if (id == R.id.VOLUME_TAB_REVERB_VIEW_ID) {
            currentTab = PanelTab.REVERB;
            pitchPanel.setVisibility(View.GONE);
            reverbPanel.setVisibility(View.VISIBLE);
            if (panelContainer != null) {
                // Measure reverb panel to get its width
                reverbPanel.measure(0, 0);
                ViewUtil.setViewWidthIfChanged(panelContainer, reverbPanel.getMeasuredWidth());

                // Scroll the tab row once layout completes
                panelContainer.post(() -> scrollToActiveTab());
            }
            // Show reverb tips
            showReverbTip();
        }

        if (id == R.id.VOLUME_TAB_VOLUME_VIEW_ID) {
            currentTab = PanelTab.VOLUME;
            reverbPanel.setVisibility(View.GONE);
            pitchPanel.setVisibility(View.GONE);
        }

        // Each tip dialog checks its own preference, so it appears only the first time the tab
        // opens.
        if (id == R.id.VOLUME_TAB_COMPRESSOR_VIEW_ID) {
            showCompressorTip();
            currentTab = PanelTab.COMPRESSOR;
            reverbPanel.setVisibility(View.GONE);
            pitchPanel.setVisibility(View.GONE);
        }

        if (id == R.id.VOLUME_TAB_EQUALIZER_VIEW_ID) {
            showEqualizerTip();
            currentTab = PanelTab.EQUALIZER;
            reverbPanel.setVisibility(View.GONE);
            pitchPanel.setVisibility(View.GONE);
        }

        // An id that matches no branch leaves currentTab unchanged, and that tab is counted and
        // reported again.
        countTabOpened(currentTab);
        if (listener != null) {
            listener.onTabChanged(currentTab);
        }
    }

    /**
     * Scrolls the tab row to the end opposite the VOLUME tab.
     */
    private void scrollToActiveTab() {
        if (AppUtils.getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            tabScrollView.scrollTo(0, 0);
        } else {
            tabScrollView.scrollTo(tabGroup.getWidth(), 0);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Tab interaction helpers
    // ═══════════════════════════════════════════════════════════════════════
    /**
     * Counts the opening of the tab in the background.
     */
    protected void countTabOpened(PanelTab tab) {
        // The count is written off the calling thread. VOLUME maps to an empty id and is never
        // counted.
        TaskExecutor.getInstance().execute(() -> {
            String logId = "";
            switch (tab) {
                case VOLUME:
                    logId = "";
                    break;
                case REVERB:
                    logId = "mixing_reverb_tab_opened_audio_count";
                    break;
                case COMPRESSOR:
                    logId = "mixing_comp_tab_opened_audio_count";
                    break;
                case EQUALIZER:
                    logId = "mixing_eq_tab_opened_audio_count";
                    break;
                case PITCH:
                    logId = "mixing_pitch_tab_opened_audio_count";
                    break;
            }
            if (!TextUtils.isEmpty(logId)) {
                ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount(logId);
            }
        });
    }

    private void onPanelCloseClick(View view) {
        hidePanel();
    }

    private void onVolumeTabClick(View view) {
        onTabSelected(view.getId());
    }

    private void onCompressorTabClick(View view) {
        onTabSelected(view.getId());
    }

    private void onEqualizerTabClick(View view) {
        onTabSelected(view.getId());
    }

    private void onReverbTabClick(View view) {
        onTabSelected(view.getId());
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Layout & view binding
    // ═══════════════════════════════════════════════════════════════

    public int getLayoutId() {
        return R.layout.extension_panel;
    }

    /**
     * Looks up the panel's views, wires the listeners via
     * {@link #bindListeners()} and syncs the state from the current project.
     */
    public void bindViews() {
        reverbModeSwitch = panelView.findViewById(R.id.AUDIO_REVERB_BUTTON_ID);
        reverbTypeText = panelView.findViewById(R.id.AUDIO_REVERB_BUTTON_TEXT_VIEW_ID);
        tabGroup = panelView.findViewById(R.id.VOLUME_TAB_GROUP_VIEW_ID);
        reverbPanel = panelView.findViewById(R.id.REVERB_PANEL);
        volumeTab = panelView.findViewById(R.id.VOLUME_TAB_VOLUME_VIEW_ID);
        pitchTab = panelView.findViewById(R.id.VOLUME_TAB_PITCH_VIEW_ID);
        compressorTab = panelView.findViewById(R.id.VOLUME_TAB_COMPRESSOR_VIEW_ID);
        equalizerTab = panelView.findViewById(R.id.VOLUME_TAB_EQUALIZER_VIEW_ID);
        reverbTab = panelView.findViewById(R.id.VOLUME_TAB_REVERB_VIEW_ID);
        panelContainer = panelView.findViewById(R.id.PANEL_CONTAINER);
        // pitch panel tab
        pitchPanel = panelView.findViewById(R.id.PITCH_PANEL);
        settingsButton = panelView.findViewById(R.id.SETTINGS);
        keyText = panelView.findViewById(R.id.GAIN_LEVEL_TEXT);
        scaleText = panelView.findViewById(R.id.SHAPE_TEXT);
        frequencyText = panelView.findViewById(R.id.FREQUENCY_TEXT);
        pitchSwitch = panelView.findViewById(R.id.AUDIO_PITCH_BUTTON_ID);
        tabScrollView = panelView.findViewById(R.id.VOLUME_TAB_SCROLL_VIEW_ID);
        bindListeners();

        // Minimum width fits the longest reverb name plus padding
        int minWidth = (int) (reverbTypeText.getPaint().measureText(ReverbType.REVERB_DARK_MIDDLE.getDisplayText())
                + AppUtils.getDimensionSize(R.dimen.audio_reverb_text_padding_horizontal));
        reverbTypeText.setMinWidth(minWidth);

        HorizontalScrollView tabScrollView = panelView.findViewById(R.id.VOLUME_TAB_SCROLL_VIEW_ID);
        FrameLayout overlay = panelView.findViewById(R.id.FREQUENCY_SHAPE_BUTTON_SPACE);
        // Gradient background
        ViewUtil.setGradientBackgroundTopBottom(overlay, R.color.panel_gradient);

        // The gradient overlay is shown only while tabs remain past the visible end of the row.
        tabScrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) -> {
            updateScrollHint(tabScrollView, overlay, v, scrollX, scrollY, oldX, oldY);
        });


        // Sync initial switch states from current project
        Scene currentProject = ProjectManager.getInstance().getCurrentProject();
        if (currentProject == null) {
            return;
        }
        // Scene fields carry the panel state: fadeOut 1 means reverb on, fadeIn is the 1-based
        // reverb type, channel 1 means pitch on, outputBus is the key, inputBus is the scale and
        // ratio is the frequency.
        boolean reverbEnabled = currentProject.getFadeOut() == 1;
        // Apply the stored reverb type
        ReverbManager.getInstance().updatePlayerParams(currentProject.getFadeIn());
        String[] reverbDisplayOptions = ReverbType.getReverbDisplayOptions();
        // fadeIn is 1-based, so type 1 shows option 0. A value of 0 or above the option count
        // throws ArrayIndexOutOfBoundsException.
        reverbTypeText.setText(reverbDisplayOptions[currentProject.getFadeIn() - 1]);
        reverbModeSwitch.setChecked(reverbEnabled);
        boolean pitchEnabled = currentProject.getChannel() == 1;
        keyText.setText(PitchSettings.getKeyOfValue(currentProject.getOutputBus()).getText());
        scaleText.setText(PitchSettings.getScaleOfValue(currentProject.getInputBus()).name());
        // The frequency is truncated for display: 440.7 shows as "440Hz".
        frequencyText.setText((int) currentProject.getRatio() + "Hz");
        // Both switch listeners are already attached by bindListeners, so these setChecked calls
        // run onReverbToggled and onPitchSwitchToggled whenever the stored state differs from the
        // switch, which re-applies and re-persists that state.
        pitchSwitch.setChecked(pitchEnabled);
        setControlsEnabled(pitchEnabled);
    }


    /**
     * Wires the click and checked-change listeners of the panel.
     */
    public void bindListeners() {
        // Callback when loadingView detects content is ready
        loadingView.setCallBack(() -> onLoadingFinished());

        panelView.findViewById(R.id.PANEL_CLOSE_BUTTON_ID).setOnClickListener(view -> onPanelCloseClick(view));

        volumeTab.setOnClickListener(view -> onVolumeTabClick(view));
        compressorTab.setOnClickListener(view -> onCompressorTabClick(view));
        equalizerTab.setOnClickListener(view -> onEqualizerTabClick(view));
        reverbTab.setOnClickListener(view -> onReverbTabClick(view));
        pitchTab.setOnClickListener(view -> selectPitchTab(view));

        // Reverb On/Off toggle
        CompoundButton.OnCheckedChangeListener reverbSwitchListener = (buttonView, isChecked) -> onReverbToggled(buttonView, isChecked);
        reverbModeSwitch.setOnCheckedChangeListener(reverbSwitchListener);

        // This placeholder text is replaced by the scene's type in bindViews when a scene exists.
        String[] reverbDisplayOptions = ReverbType.getDisplayOptions();
        if (reverbDisplayOptions.length > 1) {
            reverbTypeText.setText(reverbDisplayOptions[1]);
        }
        reverbTypeText.setOnClickListener(view -> onReverbTypeClick(view));

        // Pitch On/Off toggle
        pitchSwitch.setOnCheckedChangeListener(switchListener);

        // Settings button click
        settingsButton.setOnClickListener(view -> onSettingsClick(view));

    }

    // ═══════════════════════════════════════════════════════════════════════
    // Reverb
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Shows the list of reverb types below the reverb type text.
     * Picking a row applies and persists the type
     * (see {@link #onReverbOptionSelected}).
     */
    @SuppressLint("InflateParams")
    public void showReverbOptions() {

        // Inflate popup layout containing a ListView
        View popupLayout = LayoutInflater.from(panelView.getContext())
                .inflate(R.layout.btn_reverb_type, null);
        PopupWindow popupWindow = new PopupWindow(panelView.getContext());

        // Build ArrayAdapter with the localized reverb option labels
        ListView listView = popupLayout.findViewById(R.id.OPTION_LIST);
        String[] items = ReverbType.getReverbDisplayOptions();
        listView.setAdapter(new ArrayAdapter(panelView.getContext(), R.layout.btn_reverb_type_item, items));
        // The item position is the 0-based row index; onReverbOptionSelected adds 1 to get the
        // type.
        listView.setOnItemClickListener((view, unused, itemId, unused2) -> onReverbOptionSelected(popupWindow, items, view, unused, itemId, unused2));

        // Outside touches dismiss the popup without it taking focus
        popupWindow.setOutsideTouchable(true);
        // The popup is not focusable but is outside-touchable, so a tap elsewhere dismisses it.
        popupWindow.setFocusable(false);

        // Row height plus margin for each item
        int dropdownItemHeight = panelView.getContext().getResources().getDimensionPixelSize(R.dimen.ui_menu_item_height)
                + panelView.getContext().getResources().getDimensionPixelSize(R.dimen.ui_item_margin_medium);
        popupWindow.setWidth(reverbTypeText.getWidth());
        // The height fits every row with no scrolling. For example, 4 types with 40px rows and an
        // 8px margin give 192px.
        popupWindow.setHeight(items.length * dropdownItemHeight);
        popupWindow.setContentView(popupLayout);
        popupWindow.showAsDropDown(reverbTypeText);

        // Flag touches outside the popup
        popupWindow.setTouchInterceptor((view, event) -> markGlobalTouch(view, event));
    }

    /**
     * Applies the reverb type picked in the popup list, updates the button text and persists the choice.
     */
    private void onReverbOptionSelected(PopupWindow popupWindow, String[] options, AdapterView unused, View view, int itemId, long unused2) {
        popupWindow.dismiss();
        // List rows are 0-based while reverb types are 1-based: row 0 is type 1. The same +1 is
        // used for the scene and for both stored modes.
        ReverbManager.getInstance().updatePlayerParams(itemId + 1);
        reverbTypeText.setText(options[itemId]);
        Scene currentProject = ProjectManager.getInstance().getCurrentProject();
        if (currentProject != null) {
            // fadeIn and reverb both hold the 1-based type.
            currentProject.setFadeIn(itemId + 1);
            currentProject.setReverb(itemId + 1);
        }
        TaskExecutor.getInstance().execute(() -> persistReverbType(itemId));
    }

    /**
     * Stores the chosen reverb type for both PLAYER and EXPORT.
     */
    private void persistReverbType(int itemId) {
        ProjectStore projectStore = ProjectStore.getInstance(MusicProApp.getAppContext());
        projectStore.setProjectReverbType(ReverbMode.PLAYER, projectId, itemId + 1);
        projectStore.setProjectReverbType(ReverbMode.EXPORT, projectId, itemId + 1);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Pitch
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Click handler of the pitch tab. Does nothing if the pitch tab is
     * already active, else shows the pitch panel and updates the pitch switch.
     */
    private void selectPitchTab(View view) {
        // A repeat click on the open pitch tab returns here, so the contract check in
        // updatePitchSwitch does not run again.
        if (currentTab == PanelTab.PITCH) {
            return;
        }
        // The pitch tab bypasses onTabSelected, so the container is not collapsed to 1px first.
        // Its width is set from the measured pitch panel instead, and the tip dialog is shown from
        // updatePitchSwitch.
        currentTab = PanelTab.PITCH;
        countTabOpened(currentTab);
        reverbPanel.setVisibility(View.GONE);
        pitchPanel.setVisibility(View.VISIBLE);
        if (panelContainer != null) {
            // Measure pitch panel to get its width
            pitchPanel.measure(0, 0);
            ViewUtil.setViewWidthIfChanged(panelContainer, pitchPanel.getMeasuredWidth());
        }
        if (listener != null) {
            listener.onTabChanged(currentTab);
        }
        updatePitchSwitch();
    }

    private void setControlsEnabled(boolean enabled) {
        settingsButton.setEnabled(enabled);
        frequencyText.setEnabled(enabled);
        keyText.setEnabled(enabled);
        scaleText.setEnabled(enabled);
        panelView.findViewById(R.id.FREQUENCY_LABEL).setEnabled(enabled);
        panelView.findViewById(R.id.GAIN_LEVEL_LABEL).setEnabled(enabled);
        panelView.findViewById(R.id.SHAPE_LABEL).setEnabled(enabled);
    }

    /**
     * Listener wired to {@code AUDIO_PITCH_BUTTON_ID}.onCheckedChange. Enables/disables
     * the pitch sub-controls, applies the pitch to the tracks, persists the toggle for the current scene and notifies listeners.
     */
    private void onPitchSwitchToggled(CompoundButton buttonView, boolean isChecked) {
        setControlsEnabled(isChecked);
        if (listener != null) {
            listener.onEnabledChanged(isChecked);
        }
        Scene currentProject = ProjectManager.getInstance().getCurrentProject();
        if (currentProject == null) {
            return;
        }
        currentProject.setChannel(isChecked ? 1 : 0);
        if (currentProject.getTracks() != null) {
            PitchManager pitchManager = PitchManager.getInstance();
            if (isChecked) {
                for (Project track : currentProject.getTracks()) {
                    // Every track is enabled for the player, with a flag marking vocal tracks.
                    // Only vocal tracks get the key, scale and frequency applied.
                    pitchManager.assignTrack(PitchTarget.PLAYER, track.getTrackId(), true, track.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId());
                    if (track.getTrackType()
                            == TrackType2.TRACK_TYPE_VOCAL.getId()) {
                        pitchManager.updatePitchParams(track.getTrackId(), currentProject.getOutputBus(), currentProject.getInputBus(), currentProject.getRatio(), track.getPan(), track.getGain(), PitchTarget.PLAYER);
                    }
                }
            } else {
                // Turning off resets the player target and then initializes it again.
                pitchManager.resetTrackIds(PitchTarget.PLAYER);
                PitchManager.getInstance().enableTarget(PitchTarget.PLAYER);
            }
        }
        // Persist to database
        TaskExecutor.getInstance().execute(() -> persistPitchEnabled(currentProject, isChecked));
    }

    /**
     * Stores the pitch switch state of the scene.
     */
    private static void persistPitchEnabled(Scene currentProject, boolean isChecked) {
        ProjectStore.getInstance(MusicProApp.getAppContext())
                .setProjectPitchOn(currentProject.getSceneId(), isChecked ? 1 : 0);
    }

    /**
     * Cancel button of the pitch editor: closes it without applying its values.
     */
    private static void dismissPopup(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
    }

    /**
     * OK button of the pitch editor: writes each changed value (frequency,
     * key, scale) into the scene, updates its label and persists it in the
     * background. If anything changed, the pitch is re-applied to every track
     * and the panel container is resized.
     */
    private void confirmPitchEdit(PopupWindow popupWindow, Scene currentProject, View v) {
        // currentProject is the scene captured when the editor opened, not looked up again. If the
        // current scene changed meanwhile, the edit goes to the old scene object.
        popupWindow.dismiss();
        if (currentProject == null) {
            return;
        }
        boolean anyChanged = false;
        // The selected values start as copies of the scene's values, so only fields picked in a
        // dropdown can differ here.
        if (selectedFrequency != currentProject.getRatio()) {
            anyChanged = true;
            currentProject.setRatio(selectedFrequency);
            frequencyText.setText((int) selectedFrequency + "Hz");
            TaskExecutor.getInstance()
                    .execute(() -> persistFrequency(currentProject));
        }

        if (selectedKey != currentProject.getOutputBus()) {
            anyChanged = true;
            currentProject.setOutputBus(selectedKey);
            keyText.setText(PitchSettings.getKeyOfValue(currentProject.getOutputBus()).getText());
            TaskExecutor.getInstance()
                    .execute(() -> persistKey(currentProject));
        }

        if (selectedScale != currentProject.getInputBus()) {
            anyChanged = true;
            currentProject.setInputBus(selectedScale);
            scaleText.setText(PitchSettings.getScaleOfValue(currentProject.getInputBus()).name());
            TaskExecutor.getInstance()
                    .execute(() -> persistScale(currentProject));
        }

        // This path applies the pitch to every track. The switch path applies it only to vocal
        // tracks.
        if (anyChanged) {
            applyPitchToTracks(currentProject.getOutputBus(), currentProject.getInputBus(), currentProject.getRatio());

            if (panelContainer != null) {
                // Posted so the new label texts are measured before the container width is matched
                // to the pitch panel.
                pitchPanel.post(() -> syncContainerWidth());
            }
        }
    }

    /**
     * Stores the committed key value.
     */
    private void persistKey(Scene currentProject) {
        ProjectStore.getInstance(null).setPitchKey(projectId, currentProject.getOutputBus());
    }

    /**
     * Stores the committed scale value.
     */
    private void persistScale(Scene currentProject) {
        ProjectStore.getInstance(null).setPitchScale(projectId, currentProject.getInputBus());
    }


    /**
     * Applies key, scale and frequency to every track of the current scene.
     */
    private void applyPitchToTracks(int key, int scale, float frequency) {
        Scene currentProject = ProjectManager.getInstance().getCurrentProject();
        if (currentProject == null || currentProject.getTracks() == null) {
            return;
        }
        for (Project track : currentProject.getTracks()) {
            PitchManager.getInstance()
                    .updatePitchParams(track.getTrackId(), key, scale, frequency, track.getPan(), track.getGain(), PitchTarget.PLAYER);
        }
    }

    /**
     * Stores the committed frequency (ratio) value.
     */
    private void persistFrequency(Scene currentProject) {
        ProjectStore.getInstance(null).setPitchFrequency(projectId, currentProject.getRatio());
    }

    /**
     * Resizes the panel container to the pitch panel's measured width.
     */
    private void syncContainerWidth() {
        pitchPanel.measure(0, 0);
        // Matches the container to the pitch panel's measured width after the labels changed.
        ViewUtil.setViewWidthIfChanged(panelContainer, pitchPanel.getMeasuredWidth());
    }

    /**
     * OnClickListener for settings button, opens the advanced pitch settings popup.
     */
    private void onSettingsClick(View v) {
        showPitchEditor();
    }

    /**
     * Returns and clears the flag set by a touch outside an option picker.
     */
    private boolean consumeOutsideTouch() {
        // The flag is reset on read, so each outside touch is reported once.
        if (outsideTouched) {
            outsideTouched = false;
            return true;
        }
        return false;
    }

    /**
     * ClickListener for reverb type button, opens the reverb preset popup.
     */
    private void onReverbTypeClick(View v) {
        showReverbOptions();
    }

    /**
     * Sets the global flag when a touch lands outside the reverb popup.
     */
    private static boolean markGlobalTouch(View v, MotionEvent event) {
        // ACTION_OUTSIDE reaches this interceptor because the popup is outside-touchable.
        // Returning false keeps the popup's own handling, including dismissal.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            AppUtils.setNextTouchBlocked(true);
        }
        return false;
    }

    /**
     * CheckedChangeListener for the reverb On/Off toggle: enables/disables the reverb for playback and persists the state to both
     * PLAYER and EXPORT.
     */
    private void onReverbToggled(CompoundButton buttonView, boolean isChecked) {
        // Only the player reverb changes live; the export state is only persisted.
        ReverbManager.getInstance().setEnabled(ReverbMode.PLAYER, isChecked);
        reverbTypeText.setEnabled(isChecked); // Enable/disable reverb type text
        if (listener != null) {
            listener.onEnabledChanged(isChecked);
        }
        Scene currentProject = ProjectManager.getInstance().getCurrentProject();
        if (currentProject != null) {
            // fadeOut and delay both mirror the switch as 1 or 0.
            currentProject.setFadeOut(isChecked ? 1 : 0);
            currentProject.setDelay(isChecked ? 1 : 0);
        }
        TaskExecutor.getInstance()
                .execute(() -> persistReverbEnabled(isChecked));
    }

    private void updatePitchSwitch() {
        // The contract is active only when the refreshed status equals the timestamped hash of
        // "in_contract"; anything else, including a stale status, counts as not in contract.
        boolean inContract = BillingStatusManager.getStatusRefreshed().equals(BillingStatusManager.hashWithTimestamp("in_contract"));
        if (inContract) {
            loadingView.setVisibility(View.GONE);
            Scene currentProject = ProjectManager.getInstance().getCurrentProject();
            if (currentProject != null && currentProject.getChannel() == 1) {
                pitchSwitch.setChecked(true);
                setControlsEnabled(true);
            }
            pitchSwitch.setEnabled(true);
            // Reattached here because the out-of-contract branch may have detached it. The switch
            // is set from the scene first, so this setChecked does not reach onPitchSwitchToggled
            // while the listener is detached.
            pitchSwitch.setOnCheckedChangeListener(switchListener);
            showGuideTip();
        } else {
            pitchSwitch.setEnabled(false);
            setControlsEnabled(false);
            // The listener is detached before unchecking so the forced uncheck does not run
            // onPitchSwitchToggled. The scene's channel and the stored pitch-on value keep their
            // enabled state. The listener stays detached until the in-contract branch or
            // onLoadingFinished reattaches it.
            if (pitchSwitch.isChecked()) {
                pitchSwitch.setOnCheckedChangeListener(null);
                pitchSwitch.setChecked(false);
            }
            // The show-requested flag raised here is cleared again in hidePanel.
            DialogManager.getInstance().setShowRequested(true);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.refresh();
        }
    }

    /**
     * Updates the pitch tab's compound drawable to reflect contract status.
     * In contract: no padlock icon. Not in contract: padlock icon shown.
     */
    private void updatePitchTabIcon() {
        Drawable drawable_icon = null;
        boolean inContract = BillingStatusManager.getStatusRefreshed().equals(BillingStatusManager.hashWithTimestamp("in_contract"));
        if (!inContract) {
            drawable_icon = AppUtils.getDrawableWithBounds(R.drawable.ic_pitch_lock);
        }
        // The lock icon goes on the end side of the tab: left in RTL, right in LTR. A null
        // drawable removes it.
        if (AppUtils.getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            pitchTab.setCompoundDrawables(drawable_icon, null, null, null);
        } else {
            pitchTab.setCompoundDrawables(null, null, drawable_icon, null);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Internal — loading and contract state
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Refreshes the loading view once the delay has passed.
     */
    private void hideLoading() {
        loadingView.refresh();
    }

    /**
     * If the loading view shows its message, schedules its refresh after
     * {@link #AUTO_HIDE_DELAY_MS} and returns true.
     */
    private boolean scheduleLoadingHide() {
        // This returns false, leaving nothing scheduled, unless the loading view is visible and
        // showing its message.
        if (loadingView.getVisibility() != View.VISIBLE ||
                !loadingView.isMessageShown()) {
            return false;
        }
        // The refresh runs 2000 ms later even if the panel has been hidden meanwhile.
        MainHandler.getInstance().postDelayed(() -> hideLoading(), AUTO_HIDE_DELAY_MS);
        return true;
    }

    /**
     * Posts {@link #refreshOnLayout()} to the main thread.
     */
    private void refreshLayoutLater() {
        // Posted to the main handler so the view updates run on the main thread.
        MainHandler.getInstance().post(() -> refreshOnLayout());
    }

    /**
     * Updates the pitch tab icon and, while the pitch tab is open, the pitch switch.
     */
    private void refreshOnLayout() {
        updatePitchTabIcon();
        // The pitch switch is rechecked only while the panel is visible with the pitch tab
        // selected. The tab icon is updated in every case.
        if (isVisible() && pitchTab.isChecked()) {
            updatePitchSwitch();
        }
    }

    /**
     * Stores the reverb ON/OFF state for both PLAYER and EXPORT.
     */
    private void persistReverbEnabled(boolean isChecked) {
        ProjectStore projectStore = ProjectStore.getInstance(MusicProApp.getAppContext());
        projectStore.setProjectReverbOn(ReverbMode.PLAYER, projectId, isChecked ? 1 : 0);
        projectStore.setProjectReverbOn(ReverbMode.EXPORT, projectId, isChecked ? 1 : 0);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Internal — pitch switch and editor
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Called when the loading view finishes: enables the pitch switch and hides the loading view.
     */
    private void onLoadingFinished() {
        Scene currentProject = ProjectManager.getInstance().getCurrentProject();
        if (currentProject != null && currentProject.getChannel() == 1) {
            pitchSwitch.setChecked(true);
            setControlsEnabled(true);
        }
        pitchSwitch.setOnCheckedChangeListener(switchListener);
        // Enabled only after the listener is reattached, so a user toggle is handled from the
        // first tap.
        pitchSwitch.setEnabled(true);
        updatePitchTabIcon();
        showGuideTip();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Shows a dropdown list of options below {@code tv}; picking a row
     * writes it into the TextView and reports the chosen index.
     * @param tv TextView to update with the selected option
     * @param optionSelectListener callback to receive the selected index
     * @param optionsList Array of option strings to display in the popup
     * @param scrollOffset List position to scroll to when above zero
     */
    @SuppressLint("InflateParams")
    private void showOptionPicker(TextView tv, String[] optionsList, OptionSelectListener optionSelectListener, int scrollOffset) {

        // List of the supplied options
        final View view = LayoutInflater.from(AppUtils.getActivity()).inflate(R.layout.dialog_pitch_spinner, null);
        final PopupWindow popupWindow = new PopupWindow(AppUtils.getActivity());
        ListView listView = view.findViewById(R.id.OPTION_LIST);
        listView.setAdapter(new ArrayAdapter<String>(
                AppUtils.getActivity(),
                R.layout.spinner_item,
                optionsList
        ));

        // Scroll to the given position
        if (scrollOffset > 0) {
            listView.post(() -> scrollListToPosition(listView, scrollOffset));
        }
        listView.setOnItemClickListener((parent, itemView, index, id) -> onOptionPicked(popupWindow, tv, optionsList, optionSelectListener, parent, itemView, index, id));
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);

        final int[] coords = new int[2];
        tv.getLocationOnScreen(coords);
        final int itemHeight = AppUtils.getDimensionSizeRes(R.dimen.spinner_item_height);
        int heightPx;
        final int popupHeight = AppUtils.getWindowHeight();
        final int spinnerY = coords[1];
        final int extraSpace = AppUtils.getDimensionSizeRes(R.dimen.pitch_editor_height);
        // The height is the smaller of the room below the text and all rows. For example, a 2000px
        // window, the text at y=800 and a 600px editor allowance give 600px; 12 rows of 60px would
        // need 720px, so the list scrolls.
        heightPx = Math.min(popupHeight - spinnerY - extraSpace, itemHeight * optionsList.length);
        popupWindow.setWidth(AppUtils.getDimensionSizeRes(R.dimen.pitch_spinner_item_padding_left));
        popupWindow.setHeight(heightPx);
        popupWindow.setContentView(view);
        popupWindow.showAsDropDown(tv, 0, 0);

        // Remember touches outside the popup
        popupWindow.setTouchInterceptor((tap, event) -> markOutsideTouch(tap, event));
    }

    /**
     * Returns false so the popup still handles the touch; the flag is read by consumeOutsideTouch.
     */
    private boolean markOutsideTouch(View tap, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            outsideTouched = true;
        }
        return false;
    }

    private static void scrollListToPosition(ListView listView, int pos) {
        listView.smoothScrollToPositionFromTop(pos, 0, 0);
    }

    private static void onOptionPicked(PopupWindow popupWindow, TextView tv, String[] optionsList, OptionSelectListener optionSelectListener, AdapterView parent, View view, int index, long id) {
        popupWindow.dismiss();
        // Closes the picker and writes the label before reporting the index. A null listener only
        // updates the label.
        tv.setText(optionsList[index]);
        if (optionSelectListener != null) {
            optionSelectListener.onIndexSelected(index);
        }
    }

    /**
     * The index must follow PitchSettings.Key.values() order, which is the order the key options
     * are listed in.
     */
    private void applyKeyIndex(int index) {
        selectedKey = PitchSettings.Key.values()[index].getValue();
    }

    /**
     * The index must match the order of getFrequencyOptions, since the value comes from
     * getFrequencies at the same position.
     */
    private void applyFrequencyIndex(int index) {
        selectedFrequency = PitchSettings.getFrequencies()[index];
    }

    /**
     * The index must follow PitchSettings.Scale.values() order, which is the order the scale
     * options are listed in.
     */
    private void applyScaleIndex(int index) {
        selectedScale = PitchSettings.Scale.values()[index].getValue();
    }

    private void showFrequencyDropdown(TextView v, OptionSelectListener optionSelectListener, View view) {
        showOptionPicker(v, PitchSettings.getFrequencyOptions(), optionSelectListener, ITEM_SCROLL_OFFSET);
    }

    private void showKeyDropdown(TextView v, OptionSelectListener optionSelectListener, View view) {
        showOptionPicker(v, PitchSettings.getKeyOptions(), optionSelectListener, 0);
    }

    private void showScaleDropdown(TextView v, OptionSelectListener optionSelectListener, View view) {
        showOptionPicker(v, PitchSettings.getScaleOptions(), optionSelectListener, 0);
    }

    /**
     * Opens the full-window pitch editor, pre-filled with the scene's
     * frequency, key and scale.
     * <ul>
     *   <li>Cancel → {@link #dismissPopup}</li>
     *   <li>OK → {@link #confirmPitchEdit}</li>
     * </ul>
     */
    @SuppressLint("InflateParams")
    public void showPitchEditor() {
        final PopupWindow popupWindow = new PopupWindow(AppUtils.getActivity());
        final View pitchEditorView = LayoutInflater.from(AppUtils.getActivity()).inflate(R.layout.dialog_pitch_editor, null);
        final DispatchLinearLayout dispatchTouchLayout = pitchEditorView.findViewById(R.id.PITCH_EDITOR_ROOT);
        final TextView spinnerFrequency = pitchEditorView.findViewById(R.id.PITCH_FREQUENCY_SPINNER);
        final TextView spinnerKey = pitchEditorView.findViewById(R.id.PITCH_GAIN_LEVEL_SPINNER);
        final TextView spinnerScale = pitchEditorView.findViewById(R.id.PITCH_SHAPE_SPINNER);
        // With no current scene, the selected values keep whatever the last editor left, and OK
        // returns without applying.
        Scene currentProject = ProjectManager.getInstance().getCurrentProject();
        if (currentProject != null) {
            selectedFrequency = currentProject.getRatio();
            selectedKey = currentProject.getOutputBus();
            selectedScale = currentProject.getInputBus();
            spinnerFrequency.setText((int) currentProject.getRatio() + "Hz");
            spinnerKey.setText(PitchSettings.getKeyOfValue(currentProject.getOutputBus()).getText());
            spinnerScale.setText(PitchSettings.getScaleOfValue(currentProject.getInputBus()).name());
        }

        OptionSelectListener optionSelectListenerFrequency = index -> applyFrequencyIndex(index);
        OptionSelectListener optionSelectListenerKey = index -> applyKeyIndex(index);
        OptionSelectListener optionSelectListenerScale = index -> applyScaleIndex(index);
        spinnerFrequency.setOnClickListener(v -> showFrequencyDropdown(spinnerFrequency, optionSelectListenerFrequency, v));
        spinnerKey.setOnClickListener(v -> showKeyDropdown(spinnerKey, optionSelectListenerKey, v));
        spinnerScale.setOnClickListener(v -> showScaleDropdown(spinnerScale, optionSelectListenerScale, v));

        pitchEditorView.findViewById(R.id.PITCH_EDITOR_CANCEL).setOnClickListener(v -> dismissPopup(popupWindow, v));
        pitchEditorView.findViewById(R.id.PITCH_EDITOR_OK).setOnClickListener(v -> confirmPitchEdit(popupWindow, currentProject, v));
        popupWindow.setBackgroundDrawable(null);
        // Outside taps do not close the editor; only Cancel and OK dismiss it.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);

        pitchEditorView.measure(0, 0);
        int maxWidth = AppUtils.getWindowWidth();
        popupWindow.setWidth(maxWidth);
        popupWindow.setHeight(AppUtils.getWindowHeight());
        popupWindow.setContentView(pitchEditorView);
        int pitchEditorHeight = pitchEditorView.getMeasuredHeight();
        // The popup width equals the window width, so xOff is always 0. For height, a 2000px
        // window and a 900px editor give yOff 550.
        int xOff = (AppUtils.getWindowWidth() - maxWidth) / 2;
        int yOff = (AppUtils.getWindowHeight() - pitchEditorHeight) / 2;
        popupWindow.showAtLocation(pitchPanel, Gravity.NO_GRAVITY, xOff, yOff);
        // The root layout asks consumeOutsideTouch on dispatch; it reports true once after a touch
        // outside an option picker.
        dispatchTouchLayout.setDispatchTouchLister(() -> consumeOutsideTouch());
    }

    private static void updateScrollHint(HorizontalScrollView tabScrollView, FrameLayout overlay, View scrolledView, int scrollX, int scrollY, int oldX, int oldY) {
        // Uses the scroll view's last child, which holds the tab row.
        View child = tabScrollView.getChildAt(tabScrollView.getChildCount() - 1);
        int distanceToEnd;
        if (AppUtils.getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // RTL: the remaining distance is the scroll position itself
            distanceToEnd = tabScrollView.getScrollX();
        } else {
            // LTR: distance from the current scroll position to the right edge
            distanceToEnd = child.getWidth() - (tabScrollView.getWidth() + tabScrollView.getScrollX());
        }
        // For LTR, a 1200px row in an 800px view scrolled to 300 leaves 100px, so the overlay
        // stays. At 0 or below, the end is reached and the overlay is hidden.
        if (distanceToEnd <= 0) {
            overlay.setVisibility(View.GONE);
        } else {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void showReverbTip() {
        // Only once
        if (new PreferenceStore(AppUtils.getAppContext()).isReverbTipsShown()) {
            return;
        }

        String title = AppUtils.getFormattedString(R.string.reverb_tip_title);
        String titleDetail = AppUtils.getFormattedString(R.string.reverb_tip_title_detail);
        String reverbContent = AppUtils.getFormattedString(R.string.dialog_tips_reverb_content);
        new DialogNormal<>()
                .setTitle(R.string.reverb_tip)
                .setMessage(title + "\n" +
                        titleDetail + "\n" +
                        reverbContent)
                .setOkButton(null)
                .setOnShowListener((dlg, dialogInterface) -> lockReverbTipDialog(dlg, dialogInterface))
                .show();
        // The preference is set right after show, so the tip is not shown again even if the dialog
        // closes at once.
        new PreferenceStore(AppUtils.getAppContext()).setReverbTipsShown();
    }

    private static void lockReverbTipDialog(DialogNormal dlg, Dialog dialogInterface) {
        // Taps outside do not close the tip; the OK button does.
        dialogInterface.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the pitch tips dialog once.
     */
    public void showGuideTip() {
        // Only once
        PreferenceStore preferenceStore = new PreferenceStore(AppUtils.getAppContext());
        if (preferenceStore.isPitchTipsShown()) {
            return;
        }

        String title = AppUtils.getFormattedString(R.string.guide_tip_pitch_title);
        String commonContent = AppUtils.getFormattedString(R.string.dialog_tips_common_content);
        String pitchContent = AppUtils.getFormattedString(R.string.dialog_tips_pitch_content);
        new DialogNormal<>()
                .setTitle(R.string.guide_tip_pitch)
                .setMessage(title + "\n" +
                        commonContent + "\n\n" +
                        pitchContent)
                .setOkButton(null)
                .setOnShowListener((dlg, dialogInterface) -> lockGuideTipDialog(dlg, dialogInterface))
                .show();
        preferenceStore.setPitchTipsShown();
    }

    private static void lockGuideTipDialog(DialogNormal dlg, Dialog dialogInterface) {
        dialogInterface.setCanceledOnTouchOutside(false);
    }

    public void showEqualizerTip() {
        // Only once
        PreferenceStore preferenceStore = new PreferenceStore(AppUtils.getAppContext());
        if (preferenceStore.isEqualizerTipsShown()) {
            return;
        }

        String title = AppUtils.getFormattedString(R.string.equalizer_tip_title);
        String commonContent = AppUtils.getFormattedString(R.string.dialog_tips_common_content);
        String eqContent = AppUtils.getFormattedString(R.string.dialog_tips_eq_content);
        new DialogNormal<>()
                .setTitle(R.string.equalizer_tip)
                .setMessage(title + "\n" +
                        commonContent + "\n" +
                        eqContent)
                .setOkButton(null)
                .setOnShowListener((dlg, dialogInterface) -> lockEqualizerTipDialog(dlg, dialogInterface))
                .show();
        preferenceStore.setEqualizerTipsShown();
    }

    private static void lockEqualizerTipDialog(DialogNormal dlg, Dialog dialogInterface) {
        dialogInterface.setCanceledOnTouchOutside(false);
    }

    public void showCompressorTip() {
        // Only once
        PreferenceStore preferenceStore = new PreferenceStore(AppUtils.getAppContext());
        if (preferenceStore.isCompTipsShown()) {
            return;
        }

        String title = AppUtils.getFormattedString(R.string.compressor_tip_title);
        String commonContent = AppUtils.getFormattedString(R.string.dialog_tips_common_content);
        new DialogNormal<>()
                .setTitle(R.string.compressor_tip)
                .setMessage(title + "\n" +
                        commonContent)
                .setOkButton(null)
                .setOnShowListener((dlg, dialogInterface) -> lockCompressorTipDialog(dlg, dialogInterface))
                .show();
        preferenceStore.setCompTipsShown();
    }

    private static void lockCompressorTipDialog(DialogNormal dlg, Dialog dialogInterface) {
        dialogInterface.setCanceledOnTouchOutside(false);
    }

}
