/*
 * Supplies a timeline item that starts at the given time in milliseconds.
 */
package jp.co.draratro.mc.musicpro.video.input;

import jp.co.draratro.mc.musicpro.video.model.TimelineItem;

public interface FrameProvider {
    TimelineItem getFrame(int timeMS);
}
