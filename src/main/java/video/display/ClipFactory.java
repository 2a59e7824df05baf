/*
 * Turns timeline models into sequencer segments, with times converted from milliseconds to
 * microseconds. Background intervals become AudioSegments whose sources are created with
 * TRACK_FIRST, and timeline items become VideoSegments created with TRACK_SECOND. Each subtitle
 * becomes its own VideoSegment, with source number MAX_TRACKS plus its interval id. Every method
 * is static and returns a new list in input order, and each video or subtitle segment has its
 * prepare time set before it is returned.
 */
package video.display;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.video.model.BgmInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.player.sequencer.AudioSegment;
import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSegment;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleBounds;

public class ClipFactory {
    /**
     * Source numbers passed to createInputSource; subtitle sources start from MAX_TRACKS plus the
     * interval id, so id 3 gives 13.
     */
    public static final int TRACK_FIRST = 1;
    public static final int TRACK_SECOND = 2;
    public static final int MAX_TRACKS = 10;

    /**
     * Lower bound for prepare times, so an early prepare is never set below zero.
     */
    private static final int NO_OFFSET = 0;
    private static final long ONE_SECOND_MICROS = SECONDS.toMicros(1);

    private ClipFactory() {
    }

    /**
     * One segment per interval, in input order: a start of 2000 ms with a duration of 1500 ms
     * gives 2,000,000 to 3,500,000 us; an empty list yields an empty list.
     */
    public static List<AudioSegment> audioSegments(final List<BgmInterval> bgmTracks) {
        final var bgmSegments = new ArrayList<AudioSegment>();

        for (final var track : bgmTracks) {
            final var startTime = MILLISECONDS.toMicros(track.getStartTimeMs());
            final var endTime = startTime + MILLISECONDS.toMicros(track.getDurationMs());
            final var bgmSource = track.createInputSource(TRACK_FIRST);

            final var bgmSegment = new AudioSegment(bgmSource, startTime, endTime);
            bgmSegments.add(bgmSegment);
        }

        return bgmSegments;
    }

    /**
     * Hands each item to addVideoSegment, which appends to the shared list, so the output order
     * matches the input order.
     */
    public static List<VideoSegment> videoSegments(final List<TimelineItem> timelineItems,
                                                   final int width,
                                                   final int height,
                                                   final boolean isSilent) {
        final var segments = new ArrayList<VideoSegment>();

        for (final var timelineItem : timelineItems) {
            addVideoSegment(segments, timelineItem, width, height, isSilent);
        }

        return segments;
    }

    /**
     * Casts every item to SubtitleTrack, so any other TimelineItem throws ClassCastException;
     * subtitles from all tracks are flattened into one list, track by track.
     */
    public static List<VideoSegment> subtitleSegments(final List<TimelineItem> timelineItems,
                                                      final int width, final int height,
                                                      final AspectRatio aspect) {
        final List<VideoSegment> subtitleTracks = new ArrayList<>();

        for (final TimelineItem timelineItem : timelineItems) {
            final var subtitleTrack = (SubtitleTrack) timelineItem;
            for (final var subtitle : subtitleTrack.getSubtitles()) {
                final var segment = subtitleSegment(subtitle, width, height, aspect);
                subtitleTracks.add(segment);
            }
        }

        return subtitleTracks;
    }

    public static VideoSegment subtitleSegment(final SubtitleInterval subtitle, final int width,
                                               final int height, final AspectRatio aspect) {
        // Runs before createInputSource, so any change this call makes to the subtitle is
        // reflected in the source built from it.
        SubtitleBounds.applySubtitleBounds(subtitle, aspect);
        final var source = subtitle.createInputSource(MAX_TRACKS + (int) subtitle.getIntervalId());
        final var startUs = MILLISECONDS.toMicros(subtitle.getStartTimeMs());
        final var durationUs = MILLISECONDS.toMicros(subtitle.getDurationMs());
        // The end is one microsecond short: a start of 1000 ms with a duration of 500 ms gives
        // 1,000,000 to 1,499,999 us, ending just before a subtitle that starts at 1500 ms.
        final var endUs = startUs + durationUs - 1;
        final var seg = new VideoSegment(source, startUs, endUs, width, height);

        // Subtitles prepare at their own start, with no lead time.
        seg.setTimeToPrepareUs(startUs);

        return seg;
    }

    private static void addVideoSegment(final List<VideoSegment> videoSegments,
                                        final TimelineItem videoTrack,
                                        final int width,
                                        final int height,
                                        final boolean isSilent) {
        final var source = videoTrack.createInputSource(TRACK_SECOND);
        source.setSilent(isSilent);

        // Same conversion as TimeUnit would give; the end comes from the source's own duration,
        // not from the item's.
        final var startUs = videoTrack.getStartTimeMs() * 1000L;
        final var endUs = startUs + source.getDurationUs();
        final var segment = new VideoSegment(source, startUs, endUs, width, height);

        // Silent segments prepare at their start. Others prepare one second early when the source
        // uses a decoder.
        if (isSilent) {
            segment.setTimeToPrepareUs(startUs);
        } else {
            // Uses the start as the segment reports it, rather than the local startUs.
            final long iframeStartUs = segment.getStartTimeUs();
            // With a decoder, a start of 3,000,000 us prepares at 2,000,000; a start of 400,000
            // gives -600,000, which the max below raises to 0.
            final long prepareToUs = source.usesDecoder()
                    ? (iframeStartUs - ONE_SECOND_MICROS)
                    : iframeStartUs;
            segment.setTimeToPrepareUs(Math.max(prepareToUs, NO_OFFSET));
        }

        videoSegments.add(segment);
    }
}
