/*
 * A VideoSequencer in which every operation does nothing: its range is 0 to 0 and it is always
 * active. Its initialize override is empty, so when the superclass constructor calls initialize,
 * no renderer or composer is created.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

import android.view.Surface;

import java.util.List;

public final class NullVideoSequencer extends VideoSequencer {

    public NullVideoSequencer() {
        super(null, -1, -1, 0);
    }

    @Override
    public long getEndTimeUs() {
        return 0;
    }

    @Override
    public long getStartTimeUs() {
        return 0;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void seek(long timeUs) {

    }

    @Override
    public void stop() {

    }

    @Override
    protected void initialize(Surface surface, int width, int height, int rotation) {

    }

    @Override
    public void prepareSegments(List<VideoSegment> segments) {

    }

    @Override
    public void addSegments(List<VideoSegment> segments) {

    }

    @Override
    public void setSize(int width, int height) {

    }

    @Override
    public void renderAt(long timeUs) {

    }
}
