/*
 * Holds one block of rendered float samples together with an integer sort key, which
 * ProjectPlayItem and TrackPlayItem use to order chunks before mixing, and an ended flag.
 */
package jp.co.draratro.mc.musicpro.data.play;

public class AudioChunk {
    private float[] samples;
    private boolean ended;
    private int sortKey;

    public float[] getSamples() {
        return samples;
    }

    public int getSortKey() {
        return sortKey;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setSamples(float[] samples) {
        this.samples = samples;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }
}
