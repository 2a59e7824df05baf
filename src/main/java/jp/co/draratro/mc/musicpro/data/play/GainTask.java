/*
 * Adds each source buffer, scaled by one gain, into a target over the range [start, end), then
 * signals the callback.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.util.List;

public class GainTask implements Runnable {
    private List<float[]> buffers;
    private float[] target;
    private int start;
    private int end;
    private float gain;
    private Callback callback;

    public GainTask(List<float[]> buffers, float[] target, int start, int end, float gain, Callback callback) {
        this.buffers = buffers;
        this.target = target;
        this.start = start;
        this.end = end;
        this.gain = gain;
        this.callback = callback;
    }

    @Override
    public void run() {
        for (float[] buffer : buffers) {
            // Every buffer needs at least end elements. With gain 2 and two buffers holding 0.5
            // and 0.25 at i, a target value of 0 becomes 1.5.
            for (int i = start; i < end; i++) {
                target[i] = target[i] + buffer[i] * gain;
            }
        }

        if (callback != null) {
            callback.onFinished();
        }
    }

    interface Callback{
        void onFinished();
    }
}
