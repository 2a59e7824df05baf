/*
 * Shows a square count-in popup and advances its text on a timer that fires once per metronome
 * beat. The first tick comes after the metronome's current position in milliseconds. show() builds
 * a new popup and timer, replacing any earlier ones. Each tick moves to the main thread, shows the
 * popup if it is hidden, and then either counts measures down or numbers the beats. dismiss()
 * cancels the timer, removes the popup and reports to the callback. tickCount and mode are shared
 * between show() and the tick body and change on every tick.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import callbacks.ControlCallback;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.controller.play.Metronome;
import jp.co.draratro.mc.musicpro.setting.CountInMeasure;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;

public class CountdownPopup {

    private PopupWindow popupWindow;
    private ControlCallback callback;

    /**
     * Beats counted within the current measure; it returns to 0 once it reaches the metronome
     * numerator.
     */
    private int tickCount;
    private Timer timer;
    /**
     * Measures left in the count-in: it starts as countdownMode and drops by one per completed
     * measure, and the last measure (value 1) shows plain beat numbers.
     */
    private int mode;

    public CountdownPopup(ControlCallback callback) {
        this.callback = callback;
    }

    private int resDimension(int dimenId) {
        return AppUtils.getResources().getDimensionPixelSize(dimenId);
    }

    private int screenWidth() {
        return AppUtils.getWindowWidth();
    }
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void show(Metronome metronomeManager, View anchor, View parent, Context countDownCtx, Lifecycle lifecycle, int countdownMode) {
        // The metronome position becomes the timer's initial delay, so the first tick waits for
        // it.
        int delayMs = (int) metronomeManager.getPositionMillis();
        tickCount = 0;
        mode = countdownMode;
        View view = LayoutInflater.from(countDownCtx).inflate(R.layout.item_dialog_countdown, null);
        TextView countDownContent = view.findViewById(R.id.countdown_content);
        TextView unitTextView = view.findViewById(R.id.textview_unit);
        // A one-measure count-in only ever shows beat numbers, so the unit label is hidden from
        // the start.
        if (mode == CountInMeasure.MEASURE1.getValue()) {
            unitTextView.setVisibility(View.GONE);
        } else {
            unitTextView.setVisibility(View.VISIBLE);
        }
        // A popup left by an earlier show() is closed first so that only one count-in is on
        // screen.
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(countDownCtx);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(view);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        int size = resDimension(R.dimen.im_countdown);
        popupWindow.setWidth(size);
        popupWindow.setHeight(size);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // x centres the popup horizontally. y centres it in the space above the anchor: anchor top
        // 500 and size 100 give y 200, so the popup spans 200 to 300 around 250.
        int x = (screenWidth() - size) / 2;
        int y = (location[1] - size) / 2;
        long periodMillis = metronomeManager.getBeatLengthMillis();
        long delayMillis = delayMs;
        // A previous timer is cancelled so two timers cannot drive the same tickCount and mode.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped once the lifecycle falls below CREATED; the check repeats on
                // the main thread because the state can change before the posted block runs.
                if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                MainHandler.getInstance().post(() -> {
                    if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                        return;
                    }
                    if (metronomeManager == null) {
                        return;
                    }

                    if(popupWindow != null && !popupWindow.isShowing()) {
                        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
                    }

                    // Trace with numerator 4 and mode 2: ticks 1 to 4 show the measure text for 2.
                    // Tick 5 finds tickCount 4, so it resets to 0 and mode becomes 1, then hides
                    // the unit and shows "1". Ticks 6 to 8 show "2" to "4", and tick 9 dismisses.
                    if (tickCount == metronomeManager.getNumerator() && mode == 1) {
                        dismiss();
                    } else {
                        if (tickCount == metronomeManager.getNumerator()) {
                            tickCount = 0;
                            mode -= 1;
                        }
                        if (mode > 1) {
                            tickCount++;
                            countDownContent.setText(AppUtils.getFormattedString(R.string.setting_bpm_countdown_count, mode));
                        } else {
                            unitTextView.setVisibility(View.GONE);
                            tickCount++;
                            countDownContent.setText(String.valueOf(tickCount));
                        }
                    }
                });
            }
        }, delayMillis, periodMillis);
    }

    /**
     * Calls onLoadingEnded on every call, even when no timer or popup is active.
     */
    public void dismiss() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        callback.onLoadingEnded();
    }
}
