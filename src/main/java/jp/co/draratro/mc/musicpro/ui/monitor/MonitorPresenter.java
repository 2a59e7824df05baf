/*
 * Drives live input monitoring by linking four things: a popup of monitor controls, a view model
 * holding the chosen equalizer, reverb and active state, the per-project settings in
 * ProjectManager, and the audio back ends. Calls come in through the MonitorControl methods and
 * change either the view model or the stored settings. The view model's LiveData observers then
 * write the selections to storage and report the active state to the MonitorListener. Starting and
 * stopping follow one of two paths chosen through AppUtils: the MonitoringController and
 * ReverbController singletons, or OboeManager with an explicitly chosen output device.
 */
package jp.co.draratro.mc.musicpro.ui.monitor;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.local.oboe.OboeManager;
import jp.co.draratro.mc.musicpro.controller.monitor.MonitoringController;
import jp.co.draratro.mc.musicpro.controller.monitor.ReverbController;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.setting.Equalizer;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.ReverbType;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioDeviceUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class MonitorPresenter implements MonitorControl {

    private static final String TAG = "d";

    private Context context;
    private MonitoringController loopbackController;
    private ReverbController reverbController;

    private MonitorViewModel monitorViewModel;
    private final ProjectManager settingsRepository;

    public LifecycleOwner lifecycleOwner;

    private PopupWindow popupWindow;
    private MonitorPopup popupHelper;
    private int monitorMode;
    private  MonitorListener listener;

    /**
     * Read once at construction; every id-based lookup of the enabled flag, equalizer and reverb
     * settings uses this value.
     */
    private final long projectId;

    public MonitorPresenter(LifecycleOwner lifecycleOwner, Context context, int monitorMode, MonitorListener listener) {

        this.monitorMode = monitorMode;
        this.context = context;
        this.listener = listener;

        // The order below matters: lifecycleOwner must be set before observeLiveData() registers
        // observers with it, and popupHelper and settingsRepository must exist before
        // createPopup() reads the settings and builds the window.
        initAudioControllers();
        this.lifecycleOwner = lifecycleOwner;
        this.popupHelper = new MonitorPopup(this);

        settingsRepository = ProjectManager.getInstanceForContext(context);
        projectId = settingsRepository.getProjectId();

        monitorViewModel = new MonitorViewModel(AppUtils.getActivity().getApplication());
        observeLiveData();
        createPopup();
    }

    /**
     * Host callbacks: onMonitorStart comes before a start requested through setMonitoringEnabled,
     * and onMonitorChanged passes on every change of the view model's active flag.
     */
    public interface MonitorListener {
        void onMonitorStart();

        void onMonitorStop();

        void onMonitorChanged(boolean isMonitor);
    }

    public void setControlsEnabled(boolean enabled) {
        if (popupHelper != null) {
            this.popupHelper.setControlsEnabled(enabled);
        }
    }

    /**
     * Only an enabled reverb controller is flagged for reset; a disabled one is left untouched.
     */
    public void restoreLoopback() {
        if (reverbController.isEnabled()) {
            reverbController.setReset(true);
        }
    }

    /**
     * Pushes the stored per-project enabled flag into the view model.
     */
    public void syncEnabledState() {
        monitorViewModel.setMonitorEnabled(settingsRepository.isEffectEnabled(projectId));
    }

    /**
     * Centres the popup horizontally and puts its bottom a margin above the anchor. Example:
     * window width 1080 and popup width 800 give x = 140; an anchor at y = 1500 with popup height
     * 400 and margin 24 gives y = 1076. Calling again while the popup is showing does nothing.
     */
    public void showPopup(View anchor) {
        if (popupWindow.isShowing()) return;

        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);

        int marginTop = AppUtils.getResources().getDimensionPixelSize(
                R.dimen.monitor_popup_margin);

        int x = (AppUtils.getWindowWidth() - popupWindow.getWidth()) / 2;
        int y = loc[1] - popupWindow.getHeight() - marginTop;

        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        // Opening the popup while monitoring is active and Bluetooth output is connected shows a
        // warning, unless the override is enabled.
        if (monitorViewModel != null && monitorViewModel.getMonitorActive() != null) {
            if (!MonitorHelper.isOverrideEnabled() &&
                    Boolean.TRUE.equals(monitorViewModel.getMonitorActive().getValue()) &&
                    MonitorHelper.isBluetoothOutputConnected()) {
                CommonDialogs.showMonitorWarning();
            }
        }
    }

    public void updatePopup() {
        if (popupHelper != null) {
            boolean isEnabled = settingsRepository.isEffectEnabled(projectId);
            this.popupHelper.updateMonitorState(isEnabled, context);
        }
    }

    /**
     * Persists the view model's equalizer and reverb choices, skipping any that are unset, then
     * passes the stored monitor volume and reverb level back through their setters unchanged.
     */
    private void syncSettings() {

        if (monitorViewModel.getEqualizerOption() != null && monitorViewModel.getEqualizerOption().getValue() != null) {
            settingsRepository.setEqualizerSetting(monitorViewModel.getEqualizerOption().getValue());
        }
        if (monitorViewModel.getReverbOption() != null &&  monitorViewModel.getReverbOption().getValue() != null) {
            settingsRepository.setReverbType(monitorViewModel.getReverbOption().getValue());
        }

        settingsRepository.setMonitorVolume(settingsRepository.getMonitorVolume());
        settingsRepository.setReverbLevel(settingsRepository.getReverbLevel());
    }

    private void disableControllers() {
        loopbackController.setEnabled(false);
        reverbController.setEnabled(false);
    }

    private void createPopup() {
        boolean isEnabled = settingsRepository.isEffectEnabled(projectId);
        String eqSetting = settingsRepository.getEqualizerSetting(projectId);
        String reverbSetting = settingsRepository.getReverbSetting(projectId);
        int reverbLevel = settingsRepository.getReverbLevel();
        int monitorVolume = settingsRepository.getMonitorVolume();

        // Built from persisted values; the volume and reverb level getters take no project id,
        // unlike the other three.
        popupWindow = popupHelper.createPopup(isEnabled, monitorVolume, reverbLevel, eqSetting, reverbSetting,  context);
    }

    /**
     * Observers are bound to lifecycleOwner, so LiveData removes them when it is destroyed; the
     * active-state observer forwards each value unchanged to the listener.
     */
    private void observeLiveData() {
        monitorViewModel.getEqualizerOption().observe(lifecycleOwner, this::onEffectSettingChanged);
        monitorViewModel.getReverbOption().observe(lifecycleOwner, this::onReverbChanged);
        monitorViewModel.getMonitorActive().observe(lifecycleOwner, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isMonitor) {
                listener.onMonitorChanged(isMonitor);
            }
        });
    }

    /**
     * Both controllers are obtained through getInstance with the system AudioManager.
     */
    private void initAudioControllers() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        loopbackController = MonitoringController.getInstance(am);
        reverbController = ReverbController.getInstance(am);
    }

    private void onEffectSettingChanged(Equalizer setting) {
        settingsRepository.setEqualizerSetting(monitorViewModel.getEqualizerOption().getValue());

    }

    /**
     * Besides persisting the reverb type, refreshes the popup's reverb level control for the new
     * type using the stored level.
     */
    private void onReverbChanged(ReverbType type) {
        settingsRepository.setReverbType(monitorViewModel.getReverbOption().getValue());

        popupHelper.updateReverbLevel(type, settingsRepository.getReverbLevel());
    }

    @Override
    public void stopMonitoring() {

        // The exclusive path disables both controllers; the other path only switches the Oboe
        // effect off.
        if (AppUtils.isMusicProExclusive()) {
            disableControllers();
        } else {
            LogUtils.debugWithTag(TAG, " close loopback");
            OboeManager.getInstance().setEffectOn(false);
        }
    }

    @Override
    public void startMonitoring() {

        // The first branch only persists settings through syncSettings(); the second branch sets
        // up monitoring through Oboe.
        if (!AppUtils.isNotMusicProExclusive()) {
            syncSettings();
        } else {
            PreferenceStore prefs = new PreferenceStore(context);
            // no monitoring when the mic setting is 1
            if (prefs.getMicSettings() == 1) {
                return;
            }
            AudioManager am = (AudioManager)   context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] outputDevices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            int out_deviceId = 0;
            boolean isExistDevice = false;

            // The first output device that matches any of the four types wins, because the type
            // checks run for each device in array order. Example: if A2DP is listed before wired
            // headphones, the A2DP device is chosen. With no match, or a null array, the effect is
            // not switched on and the listener is not called.
            if(outputDevices != null) {
                for (int deviceIter = 0; deviceIter < outputDevices.length; deviceIter++) {
                    if (AudioDeviceUtils.isWiredHeadphones(outputDevices[deviceIter].getType())) {
                        out_deviceId = outputDevices[deviceIter].getId();
                        isExistDevice = true;
                        LogUtils.debugWithTag(TAG, "outdevice is DeviceTypeWiredHeadphones");
                        break;
                    } else if (AudioDeviceUtils.isWiredHeadset(outputDevices[deviceIter].getType())) {
                        out_deviceId = outputDevices[deviceIter].getId();
                        isExistDevice = true;
                        LogUtils.debugWithTag(TAG, "outdevice is DeviceTypeWiredHeadset");
                        break;
                    } else if (AudioDeviceUtils.isUsbHeadset(outputDevices[deviceIter].getType())) {
                        out_deviceId = outputDevices[deviceIter].getId();
                        isExistDevice = true;
                        LogUtils.debugWithTag(TAG, "outdevice is use headset");
                        break;
                    } else if (AudioDeviceUtils.isBluetoothA2dp(outputDevices[deviceIter].getType())) {
                        out_deviceId = outputDevices[deviceIter].getId();
                        isExistDevice = true;
                        LogUtils.debugWithTag(TAG, "outdevice is DeviceTypeWireBluetooth");
                        break;
                    }
                }

                if(isExistDevice) {
                    LogUtils.debugWithTag("OBOE", "outdevice isExistDevice deviceId" + out_deviceId);
                    // The playback device is set before the effect is switched on.
                    OboeManager.getInstance().setPlaybackDevice(out_deviceId);
                    OboeManager.getInstance().setEffectOn(true);

                    // Persists the view model's choices and re-applies the stored volume and
                    // reverb level, as syncSettings() does on the other path.
                    if (monitorViewModel != null && monitorViewModel.getEqualizerOption() != null && monitorViewModel.getEqualizerOption().getValue() != null) {
                        settingsRepository.setEqualizerSetting(monitorViewModel.getEqualizerOption().getValue());
                    }
                    if (monitorViewModel != null && monitorViewModel.getReverbOption() != null && monitorViewModel.getReverbOption().getValue() != null) {
                        settingsRepository.setReverbType(monitorViewModel.getReverbOption().getValue());
                    }

                    settingsRepository.setMonitorVolume(settingsRepository.getMonitorVolume());
                    settingsRepository.setReverbLevel(settingsRepository.getReverbLevel());

                    listener.onMonitorStop();
                }
            }
        }
    }

    @Override
    public void onReverbSeekChanged(SeekBar seek) {
        // The level is stored only while the reverb is not REVERB_OFF; a null reverb value also
        // counts as not off, so the level is stored in that case too.
        if(monitorViewModel.getReverbOption() != null) {
            if (monitorViewModel.getReverbOption().getValue() != ReverbType.REVERB_OFF) {
                settingsRepository.setReverbLevel(seek.getProgress());
            }
        }
    }

    @Override
    public void setEqAndReverbTypes(int eqType, int reverbType) {
        monitorViewModel.selectOptions(eqType, reverbType);
    }

    @Override
    public void setEqType(int type) {
        monitorViewModel.selectEqualizer(type);
    }

    @Override
    public void setMonitorLevel(int level) {
        // Written straight to settings without going through the view model.
        settingsRepository.setMonitorVolume(level);
    }

    @Override
    public void setMonitoringEnabled(boolean enabled) {
        // Without an external output the call does nothing: the flag is not stored, monitoring is
        // neither started nor stopped, and the view model is unchanged.
        if(MonitorHelper.hasExternalOutput(context)) {

            settingsRepository.setEffectEnabled(enabled);

            // onMonitorStart is sent before startMonitoring(), so the host is notified even when
            // startMonitoring() returns early because of the mic setting or because no device was
            // found.
            if (enabled) {
                listener.onMonitorStart();
                startMonitoring();
            } else {
                stopMonitoring();
            }
            if (monitorViewModel != null) {
                monitorViewModel.setMonitorEnabled(enabled);
            }
            // Enabling while Bluetooth output is connected shows a warning, unless the override is
            // enabled.
            if (enabled && !MonitorHelper.isOverrideEnabled() && MonitorHelper.isBluetoothOutputConnected()) {
                CommonDialogs.showMonitorWarning();
            }
        }
    }

    @Override
    public void setOutputAvailable(boolean available) {
        monitorViewModel.setOutputAvailable(available);
    }

    @Override
    public void setReverbType(int type) {
        monitorViewModel.selectReverb(type);
    }
}
