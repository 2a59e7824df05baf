/*
 * Runnable behind long-press stepping of the export release time. Each run, while the repeat flag
 * is set and the button is enabled, it recomputes the time from the start value and elapsed time,
 * applies it unsaved and reposts itself every 50 ms; otherwise it applies the current time once
 * more with saving.
 */
package jp.co.draratro.mc.musicpro.ui.view;

class ReleaseRepeater implements Runnable {
    final ExportSettingView view;
    final TransImageButton button;
    final long startTime;
    final float rate;
    final int direction;
    final float initialReleaseTime;

    ReleaseRepeater(ExportSettingView exportSettingView, TransImageButton transImageButton, long startMillis, float ratePerMs, int stepDirection) {
        view = exportSettingView;
        button = transImageButton;
        startTime = startMillis;
        rate = ratePerMs;
        direction = stepDirection;
        initialReleaseTime = ExportSettingView.getReleaseTimeOf(view);
    }

    @Override
    public void run() {
        if (ExportSettingView.isRepeatingOf(view) && button.isEnabled()) {
            long curTime = System.currentTimeMillis();
            // From 200 ms at rate 0.2 with direction -1, 500 ms later gives 100; setReleaseTime
            // clamps the result.
            int value = (int) (initialReleaseTime + rate * direction * (curTime - startTime));
            ExportSettingView.applyReleaseTimeOf(view, value, false);
            button.postDelayed(this, 50L);
        } else {
            ExportSettingView.applyReleaseTimeOf(view, ExportSettingView.getReleaseTimeOf(view), true);
        }
    }
}
