/*
 * A video segment that also carries a frame width and height, fixed at construction, and a mutable
 * time-to-prepare value. That value stays 0 until it is set and is logged on each set.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoSource;

@SuppressWarnings("unused")
public class VideoSegment extends Segment<VideoSource> {

    private final int width;
    private final int height;
    private long timeToPrepareUs;

    public VideoSegment(VideoSource source, long startTimeUs, long endTimeUs, int width, int height) {
        super(source, startTimeUs, endTimeUs);
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public long getTimeToPrepareUs() {
        return timeToPrepareUs;
    }

    public void setTimeToPrepareUs(long timeToPrepareUs) {
        LogUtils.debugWithTag("VideoProjectPlayer", "timeToPrepareUs="+timeToPrepareUs);
        this.timeToPrepareUs = timeToPrepareUs;
    }
}
