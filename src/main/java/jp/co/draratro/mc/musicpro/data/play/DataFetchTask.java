/*
 * Reusable runnable that renders one playable against a read request on a pool thread and hands
 * the samples, tagged with a mix index, to a callback. PlayExecutor sets busy before execution and
 * run clears it on every exit, which marks the task free for reuse.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class DataFetchTask implements Runnable {

    private PlayExecutor.DataCallback callback;
    private Playable item;
    private List<Playable> items;
    private ReadRequest context;
    public volatile boolean busy;
    private int index;

    public void prepareList(List<Playable> items, PlayExecutor.DataCallback callback, ReadRequest context) {
        this.items = items;
        this.callback = callback;
        this.context = context;
    }

    public void prepare(Playable item, PlayExecutor.DataCallback callback, ReadRequest context, int index) {
        this.item = item;
        this.callback = callback;
        this.context = context;
        // The mix index is written into the request as well as kept on the task, before render
        // sees the request.
        this.context.setMixIndex(index);
        this.index = index;
    }

    @Override
    public void run() {
        try {
            float[] samples = item.render(context);
            if (samples == null || samples.length == 0) {
                LogUtils.debug("ProjectPlayItem data is null");
                callback.onData(new float[]{}, index);
                busy = false;
                return;
            }
            callback.onData(samples, index);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
            callback.onData(new float[]{}, index);
        }
        busy = false;
    }
}
