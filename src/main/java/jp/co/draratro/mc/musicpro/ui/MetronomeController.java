/*
 * Runs a metronome alongside playback. It loads tempo settings into a shared view model, observes
 * that model's LiveData, and forwards changes to the Metronome engine, the project settings store
 * and a MetronomeCallback host. BPM changes come from typed text or from plus/minus touches queued
 * to a background polling thread; every change goes through postBpm, so it is clamped, stored and
 * re-synced with the running engine on the main thread. While running, one Timer toggles the
 * supplied CheckBox as a visual flash, and another counts bars and beats down in a popup for shift
 * play, keeping project settings locked until the count ends. setupMetronome must run before
 * methods that dereference the engine (onEnd, setBpmValue, onVolumeChanged,
 * onTimeSignatureChanged, adjustPosition), and startTouchThread must run before plus/minus
 * touches; release tears down the timers, the thread and the popups.
 */
package jp.co.draratro.mc.musicpro.ui;

import callbacks.ControlCallback;
import settings.callbacks.ControlListener;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.controller.play.Metronome;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.AlertMode;
import jp.co.draratro.mc.musicpro.setting.CountInMeasure;
import jp.co.draratro.mc.musicpro.setting.OnOffOption2;
import jp.co.draratro.mc.musicpro.setting.OnOffSetting;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.view.CountdownPopup;
import jp.co.draratro.mc.musicpro.ui.view.MetronomePopup;
import jp.co.draratro.mc.musicpro.ui.viewmodel.PreferenceViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TimingState;

public class MetronomeController implements ControlListener, ControlCallback {
    private final ProjectManager dataManager;
    /**
     * Set only by setPaused. While true, onPause leaves metronomeRunning and the flash timer
     * alone, and onEnd only re-arms the flash instead of restarting the engine.
     */
    boolean suspended; // 暂停

    /**
     * Gates onClear and onPause, which act only while it is true, and the flash toggle, which only
     * unchecks the box while it is true.
     */
    private boolean metronomeRunning; // 节拍器运行中

    /**
     * Built lazily by createBpmPopup; once non-null it is reused, so the popup view is created
     * only once per controller.
     */
    public PopupWindow bpmPopup; // bpm弹窗
    private MetronomePopup bpmPopupView;
    /**
     * beatType and lastBpm are the snapshot taken by snapshotBeat; onPopupDismissed compares them
     * with the stored settings to decide whether to call onMetronomeStop.
     */
    public TimeSignature beatType; // 当前节拍类型

    public double lastBpm; // 上一个节拍

    /**
     * Null until setupMetronome and again after release, which is why timer callbacks and several
     * public methods test it first.
     */
    private Metronome metronome; // 节拍器

    /**
     * Doubles as the flash indicator: the flash timer toggles it, and cancelFlashTimer leaves it
     * checked as the resting state.
     */
    private CheckBox checkBox;

    private MetronomeCallback callback;

    private CountdownPopup countdownPopup;

    /**
     * Compared with ZERO and ONE. ONE adds the popup hint, the shift-play guide dialog and a seek
     * after the BPM popup closes; logMetronomeSettings compares the project type, not this field,
     * with ZERO.
     */
    private int mode; // 模式

    // 模式
    private static final int ZERO = 0;
    private static final int ONE = 1;

    /**
     * Despite the name, this is the flash timer started by startFlashTimer. onEnd uses its being
     * null to decide whether flashing needs re-arming.
     */
    private Timer countInTimer = null; // 闪光定时器
    private PositionListener listener; // 节拍器监听

    Context context;

    private FragmentActivity activity;
    private Lifecycle lifecycle;
    private LifecycleOwner owner;
    /**
     * shiftTimer, shiftPopup, beatCount and shiftBar hold the state of one shift-play countdown;
     * showShiftPlayView resets them and stopShiftPlay clears the timer and popup.
     */
    private Timer shiftTimer; // 位移定时器
    private PopupWindow shiftPopup; // 位移弹窗
    private int beatCount; // 拍数计数
    private int shiftBar = 0; // 位移小节
    /**
     * Kept within 30–250 and rounded to one decimal by setBpmValue; also read and written by the
     * touch thread through the static accessors.
     */
    private double bpm; // bpm值

    private PreferenceViewModel viewModel; // 配置
    /**
     * Whether the BPM shows one decimal place. It is mirrored in the settings "position", where 1
     * means decimal and 0 means integer.
     */
    private boolean hasDecimal = false; // 小数点
    private boolean isCounting; // 跳过闪光定时器的第一次切换

    /**
     * Host hooks: onMetronomeStart follows a show-dialog change or a new time signature,
     * onMetronomeStop follows a popup dismissal that changed tempo or beat, onMetronomeRefresh
     * follows every message change, onFlashChanged follows the busy flag, onSoundChanged follows
     * the enabled flag, and onLoadingChanged brackets the countdown guide.
     */
    public interface MetronomeCallback {
        void onMetronomeStart();

        void onMetronomeStop();


        void onMetronomeRefresh();

        void onFlashChanged(boolean isChanged);

        void onLoadingChanged(boolean isVisible);

        void onSoundChanged(boolean isChanged);
    }


    /**
     * Receives the beat index that seekToPosition computes from the engine.
     */
    public interface PositionListener {
        void onPositionChanged(int position);
    }

    /**
     * The engine is not created here; callers follow up with setupMetronome. loadSettings has to
     * run before bindLiveData because it creates the view model that bindLiveData observes.
     */
    public MetronomeController(LifecycleOwner owner, MetronomeCallback callback, int mode,
                               Lifecycle lifecycle,
                               Context context,
                               FragmentActivity activity,
                               CheckBox box) {

        this.checkBox = box;
        this.context = context;
        this.activity = activity;
        this.mode = mode;
        this.lifecycle = lifecycle;
        this.owner = owner;
        this.callback = callback;
        dataManager = ProjectManager.getInstanceForContext(context);
        countdownPopup = new CountdownPopup(this);
        loadSettings();
        bindLiveData();
    }


    /**
     * Shows the three-part guide unless the stored flag reads "checked". The flag is written only
     * when the user ticks the dialog's checkbox before pressing OK, so an unticked OK shows the
     * guide again next time.
     */
    private void showGuideDialog() {
        String hasShowGuide = PreferenceStore.getString("HasShowShiftPlayGuide", "notChecked");
        if (hasShowGuide.equals("checked")) {
            return;
        }

        new DialogNormal<>().setMessage(
                AppUtils.getFormattedString(R.string.shift_play_guide_1) + '\n' + '\n' +
                        AppUtils.getFormattedString(R.string.shift_play_guide_2) + '\n' + '\n' +
                        AppUtils.getFormattedString(R.string.shift_play_guide_3) + '\n')
                .setDefaultCheckText()
                .setOkButton((dialog, btnType) -> {
                    if (dialog.isChecked()) {
                        PreferenceStore.putString("HasShowShiftPlayGuide", "checked");
                    }
                    return false;
                })
                .show();
    }

    /**
     * Counts down in a popup, ticking once per beat after delay ms. With needShowBeat of 0 it
     * counts bars from currentBar down to bar 1 and then shows the beats of bar 1. With
     * needShowBeat above 0 it shows beats from startShowBeat up to the numerator. Project settings
     * stay locked from scheduling until the last beat is displayed or stopShiftPlay runs.
     */
    private void showShiftPlayView(View view, int currentBar, int delay, int needShowBeat, int startShowBeat) {
        this.beatCount = 0;

        if (needShowBeat > 0) {
            this.beatCount = startShowBeat;
        }

        this.shiftBar = currentBar;

        // Without an engine there is no beat length, so nothing is shown; beatCount and shiftBar
        // are still overwritten.
        if (metronome == null) {
            return;
        }

        long timePerBeat = metronome.getBeatLengthMillis();

        LogUtils.debug("showShiftPlayView currentBar: " + shiftBar + " firstShowDelay: " + delay + " showBeatCount:" + needShowBeat + " startBeatIndex:" + startShowBeat + " timePerBeat:" + timePerBeat);

        // 弹窗view
        View layout = LayoutInflater.from(context).inflate(R.layout.shift_play_count_popup, null);
        TextView barText = layout.findViewById(R.id.shift_play_bar_text);
        TextView numText = layout.findViewById(R.id.shift_play_count_text);

        // For a count-in of a single measure only the number is shown, so the bar label is hidden.
        if (this.shiftBar == CountInMeasure.MEASURE1.getValue()) {
            barText.setVisibility(View.GONE);
        } else {
            barText.setVisibility(View.VISIBLE);
        }

        // Drops any popup left from an earlier call so that two countdown windows are never on
        // screen at once.
        if (shiftPopup != null) {
            shiftPopup.dismiss();
            shiftPopup = null;
        }

        shiftPopup = new PopupWindow(this.context);
        shiftPopup.setBackgroundDrawable(null);
        shiftPopup.setContentView(layout);
        shiftPopup.setOutsideTouchable(false);
        shiftPopup.setFocusable(false);

        // 弹窗size
        int popupSize = getDimenPixel(R.dimen.shift_play_popup_size);

        shiftPopup.setWidth(popupSize);
        shiftPopup.setHeight(popupSize);

        // 弹窗位置
        int x = (getScreenWidth() - popupSize) / 2;
        int y = getScreenHeight() / 2 - popupSize;

        // In bar mode with a partial first bar, the current bar is shown at once and shiftBar is
        // decremented, so the first timer tick, after delay, already shows the next bar. Example:
        // shiftBar 3 shows "3" now and "2" after delay.
        if (needShowBeat == 0) {
            if (delay > 0 && shiftPopup != null && !shiftPopup.isShowing()) {
                numText.setText(AppUtils.getFormattedString(R.string.shift_play_bar_format, shiftBar));
                shiftPopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
                LogUtils.debug("showShiftPlayView show the first bar time need showed " + delay + " mCurrentCountInNum: " + shiftBar);

                shiftBar = shiftBar - 1;
            }
        }

        if (shiftTimer != null) {
            shiftTimer.cancel();
        }
        shiftTimer = new Timer();
        // Locked before the timer starts; the tick that displays the final beat unlocks it, and so
        // does stopShiftPlay.
        dataManager.getProjectSettings().setLocked(true);
        // 数拍
        shiftTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked on the timer thread and again inside the posted runnable, because the
                // lifecycle can change between posting and running.
                if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }

                MainHandler.getInstance().post(() -> {
                    if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                        return;
                    }

                    // 防止位移播放过程中,提前结束了metronome
                    if (metronome == null) {
                        return;
                    }

                    // When nothing was shown up front (zero delay or beat mode), the popup appears
                    // on the first tick.
                    if (shiftPopup != null && !shiftPopup.isShowing()) {
                        shiftPopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
                    }

                    // 展示beat, needShowBeat <=0 说明不用展示beat
                    if (needShowBeat > 0) {

                        // Beat mode example with numerator 4 and startShowBeat 3: the first tick
                        // shows 3, the second shows 4 and unlocks, and the third stops the
                        // countdown.
                        if (beatCount > metronome.getNumerator()) {
                            stopShiftPlay();
                            return;
                        }

                        // 隐藏小节
                        barText.setVisibility(View.GONE);
                        numText.setText(String.valueOf(beatCount));
                        LogUtils.debug("showShiftPlayView beat has showed: " + beatCount);

                        beatCount++;

                        if (beatCount > metronome.getNumerator()) {
                            // 解锁位移播放
                            dataManager.getProjectSettings().setLocked(false);
                        }
                    } else {
                        // Bar mode example with numerator 4, shiftBar 2 and no delay: ticks 1–4
                        // show bar 2, tick 5 moves to bar 1 and shows beat 1, tick 8 shows 4 and
                        // unlocks, and tick 9 stops.
                        if (beatCount == metronome.getNumerator() && shiftBar == 1) {
                            stopShiftPlay();
                            return;
                        }

                        if (beatCount == metronome.getNumerator()) {
                            beatCount = 0;
                            shiftBar = shiftBar - 1;
                        }

                        if (shiftBar > 1) {
                            beatCount++;
                            LogUtils.info("showShiftPlayView start show bar ");
                            numText.setText(AppUtils.getFormattedString(R.string.shift_play_bar_format, shiftBar));
                        } else {
                            LogUtils.info("showShiftPlayView show beat ");
                            barText.setVisibility(View.GONE);
                            beatCount++;
                            numText.setText(String.valueOf(beatCount));

                            if (beatCount == metronome.getNumerator() && shiftBar == 1) {
                                // 解锁位移播放
                                dataManager.getProjectSettings().setLocked(false);
                            }
                        }
                    }
                });
            }
        }, delay, timePerBeat);
    }

    /**
     * Runs on TaskExecutor after the BPM popup closes. The decimal event is sent only when
     * hasDecimal is set. The beat key maps "3/4" to 2 and "6/8" to 3, and any other key, including
     * "4/4", to 1.
     */
    private void logMetronomeSettings(TempoSettings setting) {
        if (hasDecimal) {
            AnalyticsEvents.logMetronomeConfigured(context);
            viewModel.logEvent("metronome_point");
        }
        int currentMode = dataManager.getCurrentProject().getType();

        int sliderNum = setting.getBeatsPerMeasure();
        int sliderType;

        String type = setting.getBeatTypeKey();

        switch (type) {
            case "3/4":
                sliderType = 2;
                break;
            case "6/8":
                sliderType = 3;
                break;
            default:
                sliderType = 1;
                break;
        }

        // On/off flags come from comparing stored labels with the enum display texts; any other
        // text counts as off.
        int tempoIsOn = setting.getTitle().equals(OnOffOption2.ON.getDisplayText()) ? 1 : 0;
        int metronomeIsOn = setting.getLabel().equals(OnOffSetting.ON.getDisplayText()) ? 1 : 0;

        // The project type, not the controller's mode, decides the loop/metronome value: 1 for
        // ZERO and 2 otherwise.
        int loopMetronomeMode = currentMode == ZERO ? 1 : 2;

        AnalyticsEvents.logTempoDialogClosed(context, loopMetronomeMode, tempoIsOn, metronomeIsOn, sliderNum, sliderType);
    }

    private int getDimenPixel(int res) {
        return AppUtils.getResources().getDimensionPixelSize(res);
    }

    /**
     * Returns the shorter screen side, so horizontal centering uses the same width in either
     * orientation.
     */
    private int getScreenWidth() {
        return AppUtils.getScreenMinDimension();
    }

    /**
     * Linear search that falls back to index 0 when text is absent, so unknown stored labels
     * resolve to the first option. A null text throws on equals.
     */
    private int indexOfOption(String text, String[] options) {
        for (int i = 0; i < options.length; i++) {
            if (text.equals(options[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * With null settings, bpm stays 0 and no message or busy flag is set. Otherwise the message is
     * formatted by hasDecimal: 120.5 gives "120.5" when decimal, and the int cast truncates 120.9
     * to "120" otherwise.
     */
    private void loadSettings() {
        initViewModel();
        TempoSettings setting = dataManager.getProjectSettings();

        if (setting != null) {
            bpm = setting.getBpm();

            hasDecimal = setting.getPosition() == 1;

            if (hasDecimal) {
                viewModel.setMessage(String.valueOf(bpm));
            } else {
                viewModel.setMessage(String.valueOf((int) bpm));
            }

            // 音频off/on
            viewModel.setBusy(setting.getTitle().equals(OnOffOption2.ON.getDisplayText()));

            // shiftMode is taken from the stored beats-per-measure value, the same field
            // onCountInChanged writes the count-in value to.
            shiftMode = setting.getBeatsPerMeasure();
        }
    }


    // 计算metronome的限制
    private int calcShiftFlags(long bgmCurrentRecordPosition, boolean isNoShiftPlay) {
        int measureType = ProjectManager.getInstance().getProjectSettings().alignToBar(bgmCurrentRecordPosition);

        if (isNoShiftPlay || viewModel.isEnabled()) {

            if (viewModel.isEnabled()) {

                if (viewModel.isBusy()) {
                    return Integer.MAX_VALUE;
                } else {
                    return measureType;
                }

            } else {

                if (viewModel.isBusy()) {
                    return Integer.MAX_VALUE;
                } else {
                    return Integer.MAX_VALUE - 2;
                }
            }

        } else {
            if (viewModel.isBusy()) {
                return Integer.MAX_VALUE - 1;
            } else {
                return Integer.MAX_VALUE - 2;
            }
        }
    }

    // 观察单独数据流
    private void bindLiveData() {
        viewModel.getBusyLiveData().observe(owner, this::onPlayChanged);

        viewModel.getEnabledLiveData().observe(owner, this::onVisibilityChanged);

        viewModel.getShowDialogLiveData().observe(owner, this::onSwitchChanged);

        viewModel.getMessageLiveData().observe(owner, this::onStringChanged);
    }

    public PreferenceViewModel getViewModel() {
        return viewModel;
    }

    private void initViewModel() {
        // Built from the current activity's Application rather than the context passed to the
        // constructor.
        viewModel = ViewModelFactory.getInstance(AppUtils.getActivity().getApplication()).create(PreferenceViewModel.class);
    }

    private void onVisibilityChanged(Boolean visible) {
        callback.onSoundChanged(visible);
    }

    /**
     * Persists the switch as an OnOffSetting before telling the host, so the host sees the stored
     * value.
     */
    private void onSwitchChanged(Boolean enable) {
        OnOffSetting setting = enable ? OnOffSetting.ON : OnOffSetting.OFF;
        dataManager.setOnOffSetting(setting);
        callback.onMetronomeStart();
    }

    private void onStringChanged(String s) {
        callback.onMetronomeRefresh();
    }

    private boolean onCountInDismiss(DialogNormal dialog, View view) {
        if (dialog.isChecked()) {
            viewModel.setMetronomeDialogDoNotShow(MusicProApp.getAppContext());
        }
        return false;
    }

    /**
     * The busy flag is what isSoundOn reports. It is persisted as an OnOffOption2 and forwarded to
     * the host as a flash change.
     */
    private void onPlayChanged(boolean on) {
        saveMetronomeOn(on);
        callback.onFlashChanged(on);
    }

    /**
     * Sets bpm to value (absolute) or adds value as a step. The result is clamped to 30–250 and
     * rounded to one decimal. This touches views and the metronome, so it has to run on the main
     * thread; postBpm ensures that.
     */
    private void setBpmValue(double value, boolean absolute) {
        // absolute replaces bpm; otherwise value is a signed step, such as ±1, ±0.1 or ±10 from
        // the touch thread.
        if (absolute) {
            bpm = value;
        } else {
            bpm += value;
        }

        // 重新给bpm赋值
        if (this.bpm <= MIN_BPM) {
            this.bpm = MIN_BPM;
        }

        if (this.bpm >= MAX_BPM) {
            this.bpm = MAX_BPM;
        }

        // Rounds through text with Locale.US so the decimal separator is always '.', which
        // parseDouble requires. Example: 100.07 becomes "100.1" and 100.1.
        bpm = Double.parseDouble(String.format(Locale.US, "%.1f", bpm));
        // bpmPopupView must already exist, so createBpmPopup or showPopup has to run before any
        // BPM change.
        bpmPopupView.setValue(hasDecimal, bpm);
        dataManager.setTempo(bpm, hasDecimal);
        metronome.setBpm(bpm);

        if (hasDecimal) {
            viewModel.setMessage(String.valueOf(bpm));
        } else {
            viewModel.setMessage(String.valueOf((int) bpm));
        }

        // With sound on, the engine is halted, by onClear when suspended and by onPause otherwise,
        // and then onEnd restarts it with the new tempo. When suspended, onEnd only re-arms
        // flashing, and the flag and timer are set again so the indicator keeps blinking during
        // the pause.
        if (viewModel.isBusy()) {

            if (suspended) {
                onClear();
            } else {
                onPause();
            }

            onEnd();

            if (suspended) {
                metronomeRunning = true;
                startFlashTimer();
            }
        }
    }

    // 开启闪光定时器
    private void startFlashTimer() {

        if (metronome == null) {
            return;
        }

        // The first tick fires at the engine's current position and is swallowed, so toggling
        // starts in phase with the beat.
        isCounting = true;

        TempoSettings setting = ProjectManager.getInstanceForContext(context).getProjectSettings();
        // Reads the alert mode from the stored description; unknown text resolves to the first
        // option.
        AlertMode mode = AlertMode.getModeOptions()[indexOfOption(setting.getDescription(), AlertMode.getOptions())];

        long startDelay = (long) metronome.getPositionMillis();

        // 获取每拍时间
        long timePerBeat = metronome.getBeatLengthMillis();

        // Toggling every half beat gives one on/off cycle per beat: a 500 ms beat toggles every
        // 250 ms.
        long delay = timePerBeat / 2;

        // In sound-only mode, or when not running, no new flash timer is scheduled.
        if (metronomeRunning && mode != AlertMode.ONLY_SOUND) {
            cancelFlashTimer();

            countInTimer = new Timer();

            // 闪烁闪光
            countInTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainHandler.getInstance().post(() -> {
                        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                            return;
                        }
                        if (!isCounting) {
                            // Unchecks only while checked and running; every other case checks the
                            // box, so stopping makes it end up checked.
                            if (checkBox != null && checkBox.isChecked() && metronomeRunning) {
                                checkBox.setChecked(false);
                            } else {
                                checkBox.setChecked(true);
                            }

                        } else {
                            isCounting = false;
                        }
                    });
                }
            }, startDelay, delay);

        }
    }

    /**
     * Every BPM change funnels through here. On the main thread it applies at once; from other
     * threads, including the touch thread, it posts to MainHandler.
     */
    private void postBpm(double value, boolean absolute) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            setBpmValue(value, absolute);
        } else {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    setBpmValue(value, absolute);
                }
            });
        }
    }

    /**
     * Returns "startIndex:delayMs", or "" when no beat interval matches. With remaining = bar
     * minus position, a position on a beat gives remaining/beat + 1 and delay 0. Otherwise the
     * interval holding remaining gives i + 2 and the time to its end. Example: bar 2000, beat 500,
     * position 1200: remaining 800 lies between 500 and 1000, so the result is "3:200".
     */
    private String calcBeatDelay(int bgmPosition, int timePerBar, int timePerBeat) {
        String indexAndDelay = "";

        if (bgmPosition % timePerBeat == 0) {
            indexAndDelay = (timePerBar - bgmPosition) / timePerBeat + 1 + ":" + 0;
        } else {
            // 循环拍数，找出等待时间 和 拍数下标
            for (int i = 0; i < metronome.getNumerator(); i++) {
                if (timePerBeat * (i) < (timePerBar - bgmPosition)
                        && (timePerBar - bgmPosition) < timePerBeat * (i + 1)) {
                    indexAndDelay = i + 2 + ":" + (timePerBeat * (i + 1) - (timePerBar - bgmPosition));
                }
            }
        }

        LogUtils.debug("showShiftPlayView beat indexAndDelay " + indexAndDelay);
        return indexAndDelay;
    }


    @Override
    public void onMinusTouch(MotionEvent event) {
        // Timestamps each touch with wall-clock time; the touch thread compares these stamps to
        // tell taps from holds. touchThread must have been started.
        TouchEvent touchEvent = new TouchEvent(DIRECTION_MINUS, event.getAction(), new Date().getTime());
        touchThread.addTouchEvent(touchEvent);
    }

    @Override
    public void onVolumeChanged(int progress) {
        // Maps slider progress to a 0–1 volume for both the engine and the stored settings: 75
        // becomes 0.75.
        metronome.setVolume((float) (progress / 100.0f));
        dataManager.setVolume(progress / 100.0f);
    }

    /**
     * Does nothing once the popup exists, so settings and decimal state are applied only on first
     * creation.
     */
    public void createBpmPopup() {
        if (bpmPopup == null) {
            TempoSettings settings = dataManager.getProjectSettings();
            bpmPopupView = new MetronomePopup(context, this);
            bpmPopup = bpmPopupView.createPopup(settings, activity, hasDecimal, bpm);
            if (mode == ONE) {
                bpmPopupView.updateHint();
            }
        }
    }

    @Override
    public void onEnd() {

        // 节拍器无需启动时,只补开闪光定时器
        if (!viewModel.isEnabled() && (!viewModel.isBusy() || metronomeRunning) || suspended) {
            if (countInTimer == null && viewModel.isBusy()) {
                metronomeRunning = true;
                startFlashTimer();
            }
            return;
        }

        TempoSettings settings = dataManager.getProjectSettings();
        // Unknown stored keys resolve to the first signature and alert mode through indexOfOption.
        TimeSignature signature = TimeSignature.getBeatOptions()[indexOfOption(settings.getBeatTypeKey(), TimeSignature.getOptions())];
        AlertMode amode = AlertMode.getModeOptions()[indexOfOption(settings.getDescription(), AlertMode.getOptions())];

        metronome.setVolume(settings.getVolume());
        metronome.setBpm(settings.getBpm());
        metronome.setNumerator(signature.getNumerator());
        metronome.setDenominator(signature.getDenominator());
        // offset comes from setOffset and stays 0 until a caller sets it.
        metronome.setStartPosition(offset);
        metronome.start();
        metronomeRunning = true;
        // Enabled without sound is forced to sound-only, so no flash timer starts in that state.
        if (viewModel.isEnabled() && !viewModel.isBusy()) {
            amode = AlertMode.ONLY_SOUND;
        }
        if (amode == AlertMode.ONLY_FLASH) {
            // setVolume takes the 0–1 volume here. A value of 0 silences the clicks so only the
            // flash shows.
            metronome.setVolume(0.0f);
            startFlashTimer();
        } else if (amode == AlertMode.SOUND_AND_FLASH) {
            metronome.setVolume(settings.getVolume());
            startFlashTimer();
        } else {
            metronome.setVolume(settings.getVolume());
        }
    }

    @Override
    public void onLoadingEnded() {
        callback.onLoadingChanged(false);
        // Once loading ends, the engine is left running only if sound is on.
        if (!viewModel.isBusy()) {
            onPause();
        }
    }

    public boolean isFlashOn() {
        return viewModel.isEnabled();
    }

    @Override
    public void onReset() {
        // Pauses only when flash is off and playback isn't suspended.
        if (!viewModel.isEnabled() && !suspended) {
            onPause();
        }

    }

    public boolean isSoundOn() {
        return viewModel.isBusy();
    }

    @Override
    public void onCountInChanged(int position) {
        // position is mapped to the stored count-in value. The guide only appears in
        // mode ONE for a non-zero position.
        int value = CountInMeasure.getValueOfPosition(position);
        // The same value drives seekToPosition, adjustPosition, isShiftEnabled and the countdown
        // guide.
        shiftMode = value;
        dataManager.setBeatsPerMeasure(value);

        if (mode == ONE && position > 0) {
            showGuideDialog();
        }
    }

    @Override
    public void onPlusTouch(MotionEvent event) {
        TouchEvent touchEvent = new TouchEvent(DIRECTION_PLUS, event.getAction(), new Date().getTime());
        touchThread.addTouchEvent(touchEvent);
    }

    @Override
    public void onMuteChanged(boolean muted) {
        // 音频behaviour未开启,弹弹窗
        viewModel.setBusy(muted);
        // setBusy reaches onPlayChanged through the observer. The notice appears only when turning
        // on, and ticking its checkbox suppresses it for good.
        if (muted && !viewModel.isMetronomeDialogDoNotShow(MusicProApp.getAppContext())) {
            new DialogNormal<>().setMessage(R.string.count_in_sound_message)
                    .setDefaultCheckText()
                    .setOkButton((dialog, btnType) -> onCountInDismiss(dialog, btnType))
                    .show();
        }
    }

    @Override
    public void onClear() {
        // Pauses rather than stops the engine and ignores suspended, so it always clears the
        // running state and flash when running.
        if (metronomeRunning) {
            if (metronome != null) {
                metronome.pause();
            }
            metronomeRunning = false;
            cancelFlashTimer();
        }
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // Writes the same position flag that loadSettings reads as hasDecimal; the field itself is
        // left unchanged here.
        if (enabled) {
            dataManager.getProjectSettings().setPosition(1);
        } else {
            dataManager.getProjectSettings().setPosition(0);
        }
    }

    /**
     * Applies typed bpm text. length is the number of characters to scan and must not exceed the
     * length of bpmText. Empty input or a lone '.' re-applies the current bpm.
     */
    @Override
    public void onBpmEntered(String bpmText, int length) {
        if (length == 0 || bpmText.equals(".")) {
            postBpm(this.bpm, true);
            return;
        }

        // 含有小数点
        boolean dotFound = false;
        // Scans only the first length characters for a dot.
        for (int i = 0; i < length; i++) {
            if (bpmText.charAt(i) == '.') {
                dotFound = true;
                break;
            }
        }

        if (dotFound) {
            hasDecimal = true;
        } else if (hasDecimal) {
            hasDecimal = false;
            onEnabledChanged(false);
        }

        // 末尾是小数点,关闭开关
        if (bpmText.endsWith(".")) {
            hasDecimal = false;
            onEnabledChanged(false);
        }

        postBpm(Double.parseDouble(bpmText), true);
    }

    @Override
    public void onPause() {

        // The engine is always stopped, but while suspended the running state and flash are kept,
        // so the paused view keeps blinking.
        if (metronome != null) {
            metronome.stop();
        }

        if (metronomeRunning && !suspended) {
            metronomeRunning = false;
            cancelFlashTimer();
        }
    }

    @Override
    public void onTimeSignatureChanged(TimeSignature signature) {

        // 1，记录节拍，
        dataManager.setTimeSignature(signature);

        // 2，更新节拍信息
        metronome.setNumerator(signature.getNumerator());
        metronome.setDenominator(signature.getDenominator());
        metronome.prepare();

        callback.onMetronomeStart();

        // 3，更新metronome
        onPause();
        // onEnd reloads the signature stored in step 1, so the order store → pause → restart
        // matters.
        onEnd();
    }

    ////////////////////////////////////////////////////////////////////////
    /// =============== BPM 展示、监听 ================ ///
    ///////////////////////////////////////////////////////////////////////

    private static final double MIN_BPM = 30.0d;
    private static final double MAX_BPM = 250.0d;

    private static final String DIRECTION_MINUS = "minus";
    private static final String DIRECTION_PLUS = "plus";

    /**
     * TEN is the long-press step. UNIT_STEP resets the hold multiplier on each new press.
     * SMALL_STEP is the tap step in decimal mode. POLL_INTERVAL_MS is how often the touch thread
     * wakes.
     */
    private static final int TEN = 10;

    private static final int UNIT_STEP = 1;
    private static final double SMALL_STEP = 0.1d;

    private static final long POLL_INTERVAL_MS = 100L;

    /**
     * Count-in measure value, passed as the measure argument to getBeatIndexAt and compared with
     * CountInMeasure.OFF.
     */
    private int shiftMode;
    /**
     * Start position handed to the engine on the next onEnd.
     */
    private int offset;


    /**
     * Polls queued plus/minus touches every POLL_INTERVAL_MS. A down followed by an up within
     * SECOND_MS is a tap that steps by 1, or 0.1 in decimal mode. A lone held down steps by TEN
     * each time the hold passes SECOND_MS times speedFactor. The controller is held weakly, so the
     * thread ends once the controller is collected.
     */
    private static class BpmOperateThread extends Thread {

        private final WeakReference<MetronomeController> ownerRef;
        /**
         * Guarded by this thread object's monitor, which the UI thread's addTouchEvent and the
         * polling loop share.
         */
        private List<TouchEvent> touchEvents = new ArrayList<>();
        private int speedFactor = 1;
        /**
         * Set true in start before the thread begins, so the loop condition holds on its first
         * check.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);

        public BpmOperateThread(MetronomeController owner) {
            ownerRef = new WeakReference<>(owner);
        }

        public synchronized void addTouchEvent(TouchEvent event) {
            // A new press restarts hold timing from one SECOND_MS.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                speedFactor = UNIT_STEP;
            }
            touchEvents.add(event);
        }

        /**
         * Interrupting wakes the thread from sleep, so it exits through the InterruptedException
         * path instead of waiting out the poll.
         */
        public void stopThread() {
            running.set(false);
            if (!isInterrupted()) {
                interrupt();
            }
        }

        @Override
        public void run() {
            try {
                while (running.get()) {
                    MetronomeController owner = ownerRef.get();
                    if (owner == null) {
                        return;
                    }

                    synchronized (this) {
                    if (touchEvents != null && touchEvents.size() > 0) {
                        // 丢弃开头的非 down 事件
                        if (touchEvents.get(0).getAction() != MotionEvent.ACTION_DOWN) {
                            touchEvents.remove(0);
                        }

                        if (touchEvents.size() == 1 && touchEvents.get(0).getAction() == MotionEvent.ACTION_DOWN) {
                            long timeout = new Date().getTime();
                            TouchEvent event = touchEvents.get(0);
                            // 长按，步长 10
                            if (timeout - event.getTimestamp() >= TimingState.SECOND_MS * speedFactor) {

                                double currentBpm = getBpm(owner);
                                // A fractional BPM first snaps to a whole number: 120.5 held on
                                // plus becomes 130, and held on minus becomes 120. Decimal display
                                // is then switched off and stored as position 0.
                                if (currentBpm % 1.0d != 0d) {
                                    if (event.getType().equals(DIRECTION_PLUS)) {
                                        changeBpm(owner, Math.floor(currentBpm) + TEN, true);
                                    } else {
                                        changeBpm(owner, Math.floor(currentBpm), true);
                                    }
                                } else {
                                    if (event.getType().equals(DIRECTION_PLUS)) {
                                        changeBpm(owner, TEN, false);
                                    } else {
                                        changeBpm(owner, -TEN, false);
                                    }
                                }

                                if (isHasDecimal(owner)) {
                                    setHasDecimal(owner, false);
                                    owner.dataManager.getProjectSettings().setPosition(0);
                                }
                                speedFactor++;
                            }
                        } else if (touchEvents.size() > 1) {
                            // 短时间内的一次点击
                            TouchEvent eventEnd = touchEvents.get(1);
                            TouchEvent eventBegin = touchEvents.get(0);
                            if (eventBegin.getAction() == MotionEvent.ACTION_DOWN &&
                                    eventEnd.getAction() == MotionEvent.ACTION_UP &&
                                    eventEnd.getTimestamp() - eventBegin.getTimestamp() < TimingState.SECOND_MS) {
                                if (eventBegin.getType().equals(DIRECTION_PLUS)) {
                                    if (isHasDecimal(owner)) {
                                        changeBpm(owner, SMALL_STEP, false);
                                    } else {
                                        changeBpm(owner, 1.0, false);
                                    }
                                } else {
                                    if (isHasDecimal(owner)) {
                                        changeBpm(owner, -SMALL_STEP, false);
                                    } else {
                                        changeBpm(owner, -1.0, false);
                                    }
                                }
                            }
                            touchEvents.clear();
                        }
                    }
                    }

                    sleep(POLL_INTERVAL_MS);
                }

            } catch (InterruptedException e) {
                // Interruption from stopThread lands here and ends the loop.
                LogUtils.error("Stop the BpmOperateThread immediately");
            } finally {
                // Empties and detaches the queue and drops the controller reference on every exit
                // path.
                synchronized (this) {
                    if (touchEvents != null) {
                        touchEvents.clear();
                        touchEvents = null;
                    }
                }

                ownerRef.clear();
            }
        }

        /**
         * Sets the flag before super.start so run never sees it false at launch.
         */
        @Override
        public synchronized void start() {
            running.set(true);
            super.start();
        }
    }

    /**
     * One queued touch: direction string, MotionEvent action and wall-clock time in ms.
     */
    private static class TouchEvent {

        private String type;
        private int action;
        private long timestamp;

        public TouchEvent(String type, int action, long timestamp) {
            this.type = type;
            this.action = action;
            this.timestamp = timestamp;
        }

        public int getAction() {
            return action;
        }

        public String getType() {
            return type;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Static accessors let the nested static thread reach the controller's private state through
     * its weak reference; changeBpm goes through postBpm so the update lands on the main thread.
     */
    private static boolean isHasDecimal(MetronomeController owner) {
        return owner.hasDecimal;
    }

    private static void changeBpm(MetronomeController owner, double d, boolean isAbsolute) {
        owner.postBpm(d, isAbsolute);
    }

    private static void setHasDecimal(MetronomeController owner, boolean b) {
        owner.hasDecimal = b;
    }

    private static double getBpm(MetronomeController owner) {
        return owner.bpm;
    }

    private static void setBpm(MetronomeController owner, double d) {
        owner.bpm = d;
    }

    /**
     * bpm 的监听线程
     */
    private BpmOperateThread touchThread;

    /**
     * Creates the popup on first use. By precedence, the BPM button always starts the metronome,
     * while the settings button does so only when the busy value is true. Example placement:
     * anchor top 1500, popup height 400, margin 20 gives y = 1080.
     */
    public void showPopup(View view) {
        if (bpmPopup == null) {
            createBpmPopup();
        }

        if (view.getId() == R.id.metronome_bpm_button
                || view.getId() == R.id.metronome_setting_button && (Boolean) viewModel.getBusyLiveData().getValue()) {
            checkBox.setChecked(true);
            onEnd();
        }

        if (!bpmPopup.isShowing()) {
            int[] location = new int[2];
            view.getLocationInWindow(location);

            int width = (getScreenWidth() - bpmPopup.getWidth()) / 2;
            int height = location[1] - bpmPopup.getHeight() - getDimenPixel(R.dimen.bpm_popup_margin_bottom);

            bpmPopup.showAtLocation(view, Gravity.NO_GRAVITY, width, height);
            bpmPopupView.setValue(hasDecimal, bpm);
        }
    }

    public void startTouchThread() {
        // Each call creates and starts a new thread and replaces the reference.
        touchThread = new BpmOperateThread(this);
        touchThread.start();
    }

    public void dismissCountdownPopup() {
        countdownPopup.dismiss();
    }

    public void resetPopup() {
        onPause();
        countdownPopup.dismiss();
    }

    public void setMetronomeEnabled(boolean enabled) {
        // The count limit is reset to unlimited whether enabling or disabling.
        ProjectManager.getInstance().getProjectSettings().setMaxCount(Integer.MAX_VALUE);

        if (!enabled) {
            // Accent and the enabled flag are cleared only when an engine exists.
            if (metronome != null) {
                metronome.setAccent(false);
                viewModel.setEnabled(false);
            }
        }
    }

    public void cancelFlashTimer() {

        if (countInTimer != null) {

            countInTimer.cancel();
            countInTimer = null;
        }

        checkBox.setChecked(true);
    }

    public void stopShiftPlay() {
        // The lock is released only when a countdown timer existed; a second call finds both
        // fields null and does nothing.
        if (shiftTimer != null) {
            shiftTimer.cancel();
            shiftTimer = null;
            dataManager.getProjectSettings().setLocked(false);
            LogUtils.debug("showShiftPlayView  stop mCountInTimer");
        }

        if (shiftPopup != null) {
            shiftPopup.dismiss();
            shiftPopup = null;
            LogUtils.debug("showShiftPlayView  dismiss mShiftCountPopupView");
        }
    }

    public void release() {
        // onClear runs before the engine reference is nulled, so the engine is paused first.
        onClear();
        stopTouchThread();
        stopShiftPlay();
        metronome = null;
        countdownPopup.dismiss();
    }

    /**
     * Pausing with sound on keeps the flash running; any other call stops it. Returns true only
     * when resuming with flash enabled.
     */
    public boolean setPaused(boolean paused) {
        suspended = paused;

        if (metronome != null) {
            metronome.setPaused(paused);
        }

        if (paused && viewModel.isBusy()) {
            metronomeRunning = true;
            startFlashTimer();
        } else {
            metronomeRunning = false;
            cancelFlashTimer();
        }
        return !paused && viewModel.isEnabled();
    }

    // 主动seekTo
    public void seekToPosition() {
        // Reports the engine's beat index at position 0 for the current count-in value.
        if (listener != null && shiftMode >= 0 && metronome != null) {
            int position = metronome.getBeatIndexAt(0, shiftMode);
            listener.onPositionChanged(position);
        }
    }

    public boolean isShiftEnabled() {
        return shiftMode != CountInMeasure.OFF.getValue();
    }

    public boolean isRunning() {
        return metronomeRunning;
    }

    public void showShiftPlay(int totalRecordPosition, int bgmPosition, View rootView) {

        if (metronome == null) {
            return;
        }

        int timePerBar = metronome.getBarLengthMillis();
        // Position relative to the recording start; the bar or beat countdown is derived from it.
        int bgmCurentPositon = bgmPosition - totalRecordPosition;

        LogUtils.info("showShiftPlayView bgmPosition:" + bgmPosition + " timePerBar: " + timePerBar + " duration: " + bgmCurentPositon);

        // bgmPosition 不小于 timePerBar,按小节显示
        if (bgmCurentPositon >= timePerBar) {
            // 1)刚好位于小节时间上; 2)不位于小节时间上,说明位于特定小节和下一个小节之间
            if (bgmCurentPositon % timePerBar == 0) {
                // Example with a 2000 ms bar: 4000 ms gives bar 2 with no delay, and 4500 ms gives
                // bar 3 with a 500 ms delay.
                showShiftPlayView(rootView, bgmCurentPositon / timePerBar, 0, 0, 0);
            } else {
                showShiftPlayView(rootView, 1 + bgmCurentPositon / timePerBar, bgmCurentPositon - bgmCurentPositon / timePerBar * timePerBar, 0, 0);
            }
            // bgmPosition 比 timePerBar 小,显示小于小节时间的单拍
        } else {
            // 每拍的时间
            int beatLength = (int) metronome.getBeatLengthMillis();
            // 计算时间内可以有几拍
            int canShowBeat = bgmCurentPositon / beatLength;
            // 等待时间
            String indexAndDelay = calcBeatDelay(bgmCurentPositon, timePerBar, beatLength);

            if (indexAndDelay.equals("")) {
                LogUtils.info("showShiftPlayView beatIndexAndDelay get failed");
                return;
            }

            int startShowBeat = Integer.parseInt(indexAndDelay.split(":")[0]);
            int firstShowDelay = Integer.parseInt(indexAndDelay.split(":")[1]);

            // Example with a 2000 ms bar, a 500 ms beat, numerator 4 and position 1200: two beats
            // fit, calcBeatDelay gives "3:200", so beats 3 and 4 show after 200 ms. At 700 it
            // gives index 4, which is not below the numerator, so nothing shows.
            if (canShowBeat > 0 && startShowBeat < metronome.getNumerator()) {
                showShiftPlayView(rootView, 1, firstShowDelay, canShowBeat, startShowBeat);
            }
        }
    }

    public String getDisplayText() {
        String displayText;
        // Falls back to the default text only when the LiveData object itself is null, not when it
        // holds no value yet.
        if (viewModel.getMessageLiveData() == null) {
            displayText = AppUtils.getResources().getString(R.string.bpm_default_text);
        } else {
            displayText = (String) viewModel.getMessageLiveData().getValue();
        }
        return displayText;
    }

    public LiveData<Boolean> getCountInLive() {
        return viewModel.getEnabledLiveData();
    }

    public int getScreenHeight() {
        return AppUtils.getWindowHeight();
    }

    public int adjustPosition(int pos) {
        // Returns pos minus the engine's beat index for it under the count-in value, and turns the
        // accent on as a side effect.
        int delta = pos - metronome.getBeatIndexAt(pos, shiftMode);
        metronome.setAccent(true);
        return delta;
    }

    @Override
    public void onDecimalPointPresent(boolean allowFraction) {
        // Only a false argument changes state: it turns decimal on and stores position 1.
        if (!allowFraction) {
            hasDecimal = true;
            dataManager.getProjectSettings().setPosition(1);
        }
    }

    @Override
    public void onPopupDismissed(String bpmText, int length, TempoSettings setting) {
        // Applies the typed text first, then compares the snapshot from snapshotBeat with the
        // settings passed in to decide whether the host must stop.
        onBpmEntered(bpmText, length);
        onPause();

        TimeSignature beat = TimeSignature.getBeatType(setting.getBeatTypeKey());

        switch (mode) {
            case ZERO:
                if (lastBpm != setting.getBpm() ||
                        beat != beatType) {
                    callback.onMetronomeStop();
                }
                break;
            case ONE:
                if (lastBpm != setting.getBpm() ||
                        beat != beatType) {
                    callback.onMetronomeStop();
                }
                seekToPosition();
                break;
        }

        TaskExecutor.getInstance().execute(() -> logMetronomeSettings(setting));
    }

    @Override
    public void onRepeatChanged(boolean isBusy) {
        // Goes through the show-dialog LiveData, so onSwitchChanged persists the setting and
        // notifies the host.
        viewModel.setShowDialog(isBusy);
    }

    public void setupMetronome(boolean alwaysCreate) {
        // true always builds a new engine from the current settings; false builds one only when
        // none exists.
        if (alwaysCreate) {
            metronome = new Metronome(dataManager.getProjectSettings());
            metronome.initThread();
        } else {
            if (metronome == null) {
                LogUtils.infoWithTag("AndroidRuntime","mMetronome == null");
                metronome = new Metronome(dataManager.getProjectSettings());
                metronome.initThread();
            }
        }
    }


    public void stopTouchThread() {
        if (touchThread != null) {
            touchThread.stopThread();
        }
        touchThread = null;
    }

    public void saveMetronomeOn(boolean isMetronomeOn) {
        OnOffOption2 onOff = isMetronomeOn ? OnOffOption2.ON : OnOffOption2.OFF;
        dataManager.setOnOffOption(onOff);
    }

    public void setSoundEnabled(boolean isEnabled) {
        dataManager.getProjectSettings().setEnabled(isEnabled);
        // Updating the view model reaches the host through onVisibilityChanged as onSoundChanged.
        viewModel.setEnabled(isEnabled);
    }


    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void updateCountLimit(boolean noShiftPlay, long bgmCurrentRecordPosition, boolean timeSignatureDecimal) {
        if (noShiftPlay) {
            ProjectManager.getInstance().getProjectSettings().setMaxCount(Integer.MAX_VALUE);
        } else {
            // The third argument is passed as calcShiftFlags' second parameter.
            ProjectManager.getInstance().getProjectSettings().setMaxCount(calcShiftFlags(bgmCurrentRecordPosition, timeSignatureDecimal));
        }
    }

    public void setMetronomeRunning(boolean metronomeRunning) {
        this.metronomeRunning = metronomeRunning;
    }

    public void snapshotBeat() {
        // Call before opening the BPM popup so onPopupDismissed can detect tempo or beat changes.
        TempoSettings setting = dataManager.getProjectSettings();
        lastBpm = setting.getBpm();
        beatType = TimeSignature.getBeatType(setting.getBeatTypeKey());
    }

    public void setPositionListener(PositionListener listener) {
        this.listener = listener;
    }

    public void showFlashGuide(View metronomeView, View barView) {
        // Shown only when flash is enabled and no countdown popup is already showing; the loading
        // state set here is cleared by onLoadingEnded.
        if (viewModel.isEnabled() && (countdownPopup.getPopupWindow() == null || !countdownPopup.getPopupWindow().isShowing())) { // 引导页
            callback.onLoadingChanged(true);
            countdownPopup.show(metronome, metronomeView, barView, context, lifecycle, shiftMode);
        }
    }
}
