/*
 * Builds a VideoExporter2 from ExportParams and connects it to a VideoProject through callbacks.
 * Video size, bitrate and frame rate are applied only when all four values are nonzero. The audio
 * format is applied only when the format string is non-empty. The video callbacks turn the
 * project's video items into video segments and its overlay items into subtitle segments. The
 * audio callback turns each video item into a BgmInterval. Each callback reads the project when it
 * is invoked, so it sees the items present at that moment, not those present when the exporter was
 * created.
 */
package jp.co.draratro.mc.musicpro.video.export;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import video.display.ClipFactory;
import jp.co.draratro.mc.musicpro.video.model.BgmInterval;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoProject;
import jp.co.draratro.mc.musicpro.video.player.sequencer.AudioSegment;
import jp.co.draratro.mc.musicpro.video.player.sequencer.VideoSegment;
import jp.co.draratro.mc.musicpro.video.utils.AudioFormatReader;

class VideoExportFactory {

    public static VideoExporter2 createExporter(ExportParams params) {
        VideoExporter2 exporter = new VideoExporter2(params.fileName, params.projectName);
        // If any of the four values is zero, none are applied and the exporter keeps its
        // initializer defaults, for example a 2160 by 1920 size.
        if (params.width != 0 && params.height != 0 && params.frameRate != 0.0F && params.bitrate != 0) {
            exporter.setVideoParams(params.width, params.height, params.bitrate);
            exporter.setFrameRate(params.frameRate);
        }

        final VideoProject project = params.project;
        // When no format string is given, audioFormat stays null and runExport builds no AAC
        // encoder, so the export has no audio track.
        if (!TextUtils.isEmpty(params.formatString)) {
            exporter.setAudioFormat(AudioFormatReader.readAudioFormat(params.formatString));
        }
        exporter.setVideoInputCreator(new VideoSequencerClient.SequencerInputCreator() {
            @Override
            public List<VideoSegment> createFrameInputs() {
                List<TimelineItem> videoItems = project.getVideoItems();
                int width = -1;
                int height = -1;
                return ClipFactory.videoSegments(videoItems, width, height, true);
            }

            @Override
            public List<VideoSegment> createClipInputs() {
                return ClipFactory.subtitleSegments(project.getOverlayItems(), -1, -1, project.getMode());
            }
        });
        exporter.setAudioInputCreator(new SequencerSyncClient.TrackSupplier() {
            // Builds one interval per video item, in list order, from the item's start and
            // duration in milliseconds. An empty item list gives an empty track list.
            private List<BgmInterval> toBgmIntervals() {
                List<BgmInterval> intervals = new ArrayList<>();
                Iterator iterator = project.getVideoItems().iterator();

                while (iterator.hasNext()) {
                    TimelineItem videoItem = (TimelineItem) iterator.next();
                    int startMs = videoItem.getStartTimeMs();
                    int durationMs = videoItem.getDurationMs();
                    intervals.add(new BgmInterval(params.formatString, startMs, durationMs, startMs, durationMs));
                }

                return intervals;
            }

            @Override
            public List<AudioSegment> getTracks() {
                return ClipFactory.audioSegments(toBgmIntervals());
            }
        });
        return exporter;
    }

    /**
     * Holds the values createExporter needs. The project must be non-null because the constructor
     * reads its title into projectName.
     */
    static class ExportParams {
        public final VideoProject project;
        final String fileName;
        final int width;
        final int height;
        final float frameRate;
        final int bitrate;
        final String projectName;
        final String formatString;

        ExportParams(VideoProject project, String fileName, int width, int height, float frameRate, int bitrate, String audioFormatString) {
            this.project = project;
            this.fileName = fileName;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.bitrate = bitrate;
            this.projectName = project.getTitle();
            this.formatString = audioFormatString;
        }
    }
}
