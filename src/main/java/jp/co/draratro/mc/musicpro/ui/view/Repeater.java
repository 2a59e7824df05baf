/*
 * Runnable behind a long press on a release step button. It recomputes the release time from
 * elapsed time every 50 ms, reposts itself on the button, and ends with one persisting update.
 */
package jp.co.draratro.mc.musicpro.ui.view;

class Repeater implements Runnable {
    final long startTime;
    final float rate;
    final int direction;
    final VideoExportSettingView view;
    final TransImageButton button;
    final float startReleaseMs;

    Repeater ( VideoExportSettingView view , TransImageButton button , long startTime , float rate , int direction ) {
        this.view = view;
        this.button = button;
        this.startTime = startTime;
        this.rate = rate;
        this.direction = direction;
        this.startReleaseMs = VideoExportSettingView.getCompressorReleaseMs(view);
    }

    @Override
    public void run () {
        // Ends when the finger lifts or the button is disabled, which the clamp does at either
        // bound.
        if ( VideoExportSettingView.isRepeating(view) && button.isEnabled() ) {
            long now = System.currentTimeMillis();
            long delta = now - startTime;
            // Linear ramp from the start value at 0.2 per ms: after 1000 ms an increase adds 200.
            int newTime = (int) (startReleaseMs + (rate * direction * delta));
            VideoExportSettingView.setReleaseMsAndApply(view, newTime, false);
            button.postDelayed(this, 50);
        }
        else {
            // Re-applies the current value with notify true so it is persisted.
            VideoExportSettingView.setReleaseMsAndApply(view, VideoExportSettingView.getCompressorReleaseMs(view), true);
        }
    }
}
