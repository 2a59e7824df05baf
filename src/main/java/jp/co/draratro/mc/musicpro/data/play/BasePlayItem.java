/*
 * Base for play items that mix sample chunks and apply gain through a native utility singleton,
 * and that pass effect preparation and processing to the EffectChain singleton. Child playables
 * live in a copy-on-write list, so clear and end-time scans can run while other threads change the
 * children. Direct little-endian float buffers and the mix array are cached per instance and
 * reused whenever the needed sizes match, so overlapping calls on one instance share them.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioChunkCache;
import jp.co.draratro.mc.musicpro.data.play.effect.EffectProcessor;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public abstract class BasePlayItem implements Playable, EffectProcessor {

    /**
     * Read by PlayItemPool.obtain, which hands out only items with this flag set; markReady sets
     * it for a whole pool.
     */
    public boolean ready;
    public ItemType type;
    protected AudioChunkCache audioTrack;
    /**
     * Result of mixData, reused across calls while the longest chunk length stays the same; the
     * array a caller gets back is overwritten by the next mix.
     */
    protected float[] mixBuffer;
    /**
     * Native-side buffers: one per mix input, plus output and gain buffers, each reallocated only
     * when its float capacity differs from the size needed.
     */
    private FloatBuffer[] mixInputs;
    private FloatBuffer mixOutput;
    private FloatBuffer gainInput;
    private FloatBuffer gainOutput;
    protected jp.co.draratro.mc.musicpro.data.VocalParams listener;
    protected TimeCallback positionCallback;
    protected final float defaultGain = 1.0f;
    /**
     * Copy-on-write, so iteration in maxEndTime reads a snapshot and is not disturbed by
     * concurrent adds or removes.
     */
    public List<Playable> children = new CopyOnWriteArrayList<>();
    public float volume = 1.0f;

    enum ItemType{
        TRACK,
        TAKE
    }

    /**
     * Marks chunks whose samples are null or empty; mixData drops these before measuring lengths.
     */
    private static boolean hasNoData(AudioChunk data) {
        return data.getSamples() == null || data.getSamples().length == 0;
    }

    @Override
    public float[] render(ReadRequest request) {
        return null;
    }

    @Override
    public synchronized long getStartTime() {
        return 0;
    }

    @Override
    public void prepare(BasePlayItem playable, ReadRequest context) {
        jp.co.draratro.mc.musicpro.controller.play.EffectChain.getInstance().prepare(playable, context);
    }

    @Override
    public synchronized void clear() {
        children.clear();
    }

    @Override
    public synchronized long getEndTime() {
        return maxEndTime();
    }

    @Override
    public void process(Playable playable, float[] data, float gain) {
        jp.co.draratro.mc.musicpro.controller.play.EffectChain.getInstance().process(playable, data, gain);
    }

    /**
     * Scales data in place: the samples are copied into a direct buffer of data.length * 4 bytes,
     * the native gain call fills the output buffer, and the result is read back over data.
     */
    public void applyGain(float[] data, float gain) {
        int c = data.length * 4;
        if (gainInput == null || data.length != gainInput.capacity()) {
            gainInput = ByteBuffer.allocateDirect(c).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        }
        if (gainOutput == null || data.length != gainOutput.capacity()) {
            gainOutput = ByteBuffer.allocateDirect(c).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        }
        gainInput.position(0);
        gainInput.put(data);
        gainOutput.position(0);
        jp.co.draratro.mc.musicpro.audio.local.utility.Utility.getInstance().playDataGain(gainInput, gainOutput, 2, gain);
        gainOutput.get(data);
    }

    /**
     * Returns Long.MIN_VALUE when there are no children; otherwise the largest child end time, so
     * children ending at 3000 and 5000 give 5000.
     */
    public long maxEndTime() {
        long t = Long.MIN_VALUE;
        for (Playable child : this.children) {
            if (child.getEndTime() > t) {
                t = child.getEndTime();
            }
        }

        return t;
    }

    public jp.co.draratro.mc.musicpro.data.VocalParams getListener() {
        return listener;
    }

    /**
     * Removes empty chunks from the caller's list as a side effect, then mixes the rest into
     * mixBuffer, whose length is that of the longest chunk. With no usable chunks it returns a new
     * empty array instead of mixBuffer.
     */
    protected float[] mixData(List<AudioChunk> dataList, float conv2NativeCoem) {
        long startTime = System.currentTimeMillis();
        dataList.removeIf(BasePlayItem::hasNoData);
        int length = 0;
        for (AudioChunk data : dataList) {
            length = Math.max(length, data.getSamples().length);
        }

        if (length == 0) {
            return new float[]{};
        }

        LogUtils.debugWithTag("ProjectPlayItem", " ProjectPlayItem dataList size:" + dataList.size() + " length " + length);

        if (mixBuffer == null || mixBuffer.length != length) {
            LogUtils.debugWithTag("ProjectPlayItem", " mMixData new length:" + length);
            mixBuffer = new float[length];
        }

        // A single chunk is copied directly, and the native gain call runs only when the
        // coefficient is not 1.
        if (dataList.size() == 1) {
            LogUtils.errorWithTag("ProjectPlayItem", " mixData " + mixBuffer.length + " data " + dataList.get(0).getSamples().length);

            System.arraycopy(dataList.get(0).getSamples(), 0, mixBuffer, 0, dataList.get(0).getSamples().length);
            if (conv2NativeCoem != 1.0f) {
                applyGain(mixBuffer, conv2NativeCoem);
            }
        } else if (dataList.size() > 1) {
            // The input array and each input buffer follow the current chunk count and chunk
            // lengths; each position is reset to 0 before put so the whole chunk is written from
            // the start.
            if (mixInputs == null || mixInputs.length != dataList.size()) {
                mixInputs = new FloatBuffer[dataList.size()];
            }
            for (int i = 0; i < dataList.size(); i++) {
                if (mixInputs[i] == null || dataList.get(i).getSamples().length != mixInputs[i].capacity()) {
                    mixInputs[i] = ByteBuffer.allocateDirect(dataList.get(i).getSamples().length * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                }
                mixInputs[i].position(0);
                mixInputs[i].put(dataList.get(i).getSamples());
            }
            if (mixOutput == null || mixBuffer.length != mixOutput.capacity()) {
                mixOutput = ByteBuffer.allocateDirect(mixBuffer.length * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            }else{
                mixOutput.position(0);
            }
            jp.co.draratro.mc.musicpro.audio.local.utility.Utility.getInstance().playDataMix(mixInputs, mixOutput, conv2NativeCoem);
            mixOutput.get(mixBuffer);
        }
        LogUtils.debugWithTag("ProjectPlayItem", " ProjectPlayItem mix data:" + (System.currentTimeMillis() - startTime));

        return mixBuffer;
    }

    public void setPositionCallback(TimeCallback callback) {
        positionCallback = callback;
    }

    public void setListener(jp.co.draratro.mc.musicpro.data.VocalParams listener) {
        this.listener = listener;
    }

    public void setAudioTrack(AudioChunkCache audioTrack) {
        this.audioTrack = audioTrack;
    }

    public interface TimeCallback{
        void onPosition(long time);
    }

}
