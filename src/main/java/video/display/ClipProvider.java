package video.display;

import java.util.List;

import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSegment;

/**
 * Contract for supplying two lists of video segments, primary and secondary.
 */
public interface ClipProvider {
    List<VideoSegment> getPrimaryClips();
    List<VideoSegment> getSecondaryClips();
}
