/*
 * Holds one block of rendered float samples together with the ReadRequest and Playable that
 * produce it. load asks the reader to render the request only while the request's position is
 * still before endTime, and returns null once it is not. The inUse flag lets TrackManager hand out
 * and reuse instances from its pool. BufferSlot is a second pooled holder with start and end
 * bounds over a sample array.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class TrackBuffer {
    public interface TrackListener{
        void onTrackReady(TrackBuffer buffer);
    }

    private float[] samples;
    /**
     * Exclusive bound: load renders only when the source position is below it, so an equal or
     * later position yields null.
     */
    private long endTime;
    private int index;
    private Playable reader;
    private ReadRequest source;
    private TrackListener listener;

    /**
     * Set by TrackManager.acquireTrack when it hands this buffer out; clearing it lets a later
     * acquireTrack return the same instance.
     */
    private boolean inUse;

    public TrackBuffer(){
        super();
    }

    public boolean isInUse() {
        return inUse;
    }

    public float[] getSamples() {
        return samples;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getIndex() {
        return index;
    }

    public ReadRequest getSource() {
        return source;
    }

    public TrackBuffer load() {

        if(getSource().getPosition() < getEndTime()) {
            long startReadTime = System.currentTimeMillis();
            // The rendered array replaces the held one rather than being copied into it, and the
            // time taken is logged with the index.
            samples = reader.render(source);
            long endReadTime =  System.currentTimeMillis();
            LogUtils.debugWithTag("playerData", "read run file time:" + (endReadTime - startReadTime) + " index:"+index);

            return this;
        }else{
            LogUtils.debugWithTag("playerData", " position > endTime");
            return null;
        }

    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public void setSamples(float[] samples) {
        this.samples = samples;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setReader(Playable reader) {
        this.reader = reader;
    }

    public void setSource(ReadRequest source) {
        this.source = source;
    }

    public static class BufferSlot {
        private boolean inUse;
        private int start;
        private int end;
        private float[] samples;

        public float[] getSamples() {
            return samples;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public boolean isInUse() {
            return inUse;
        }

        public void setSamples(float[] samples) {
            this.samples = samples;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public void setInUse(boolean inUse) {
            this.inUse = inUse;
        }

    }
}
