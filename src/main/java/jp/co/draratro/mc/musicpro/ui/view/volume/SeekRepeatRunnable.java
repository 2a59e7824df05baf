/*
 * Repeats a long-pressed step button about every 16 ms. Each run sets progress from the time
 * elapsed since the press, not by adding to the last value. For example, start 100, 0.085 per ms,
 * step +1 and 1000 ms give 185. It sends a non-user notify on each tick, and one user notify when
 * tracking ends or the button turns disabled.
 */
package jp.co.draratro.mc.musicpro.ui.view.volume;

import android.view.View;

class SeekRepeatRunnable implements Runnable {
    final VolumeSeekController owner;
    final View view;
    final long startTime;
    final float stepPerMs;
    final int step;
    final float startProgress;

    SeekRepeatRunnable(VolumeSeekController owner, View view, long startTime, float stepPerMs, int step) {
        this.owner = owner;
        this.view = view;
        this.startTime = startTime;
        this.stepPerMs = stepPerMs;
        this.step = step;
        // Taken once at construction, so every tick counts from the same base.
        this.startProgress = owner.seekBar.getProgress();
    }

    @Override
    public final void run() {
        if (VolumeSeekController.isTracking(this.owner) && this.view.isEnabled()) {
            long elapsed = System.currentTimeMillis() - startTime;
            owner.seekBar.setProgress((int) (startProgress + stepPerMs * step * elapsed));
            owner.notifyChanged(false);
            this.view.postDelayed(this, 16);
            return;
        }
        owner.notifyChanged(true);
    }
}
