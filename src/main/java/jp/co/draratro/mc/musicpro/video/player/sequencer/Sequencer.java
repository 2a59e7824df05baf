/*
 * Base for sequencers that cover a time range and can be seeked and stopped. Each has one optional
 * listener for progress codes and readiness, and both notify methods do nothing while no listener
 * is set.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

public abstract class Sequencer {

    private Listener listener;

    public abstract long getEndTimeUs();

    public abstract long getStartTimeUs();

    public abstract boolean isActive();

    protected void notifyProgress(int error) {
        if (listener != null) {
            listener.onProgress(this, error);
        }
    }

    protected void notifyReady() {
        if (listener != null) {
            listener.onReady(this);
        }
    }

    public abstract void seek(long timeUs);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract void stop();

    public interface Listener {
        void onProgress(Sequencer sequencer, int error);

        void onReady(Sequencer sequencer);
    }
}
