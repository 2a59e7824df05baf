/*
 * Assembles a VideoProject either from fresh input clips or from data stored for a scene. create
 * takes the aspect ratio from the first input clip, while load reads the stored ratio. Both then
 * go through initProject, which adds the first video clip, a background-music track, and overlays
 * with their subtitles, all read from the IntervalEditor by scene id. With new contents, the first
 * clip's frame replaces the stored clip but keeps its id, and the music track is rebuilt to span
 * that clip.
 */
package jp.co.draratro.mc.musicpro.video.input;

import java.util.List;

import video.display.AspectRatio;

import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.model.BgmInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.model.VideoProject;
import jp.co.draratro.mc.musicpro.video.utils.AspectRatioUtils;

public class VideoProjectCreator {

    public interface ProjectCallback {
        void onProjectReady(VideoProject project);
    }

    // init with new content
    private final List<InputContent<?>> contents;

    public VideoProjectCreator(List<InputContent<?>> contents) {
        this.contents = contents;
    }

    /**
     * If no stored first clip exists, the project is returned with no video, music or overlays
     * added at all.
     */
    private VideoProject initProject(VideoProject project, IntervalEditor configManager) {
        long projectId = project.getSceneId();

        TimelineItem timeInterval = configManager.getFirstVideoClip(projectId);
        if (timeInterval == null) {
            LogUtils.errorWithTag("VideoProject", "Not get the video interval.");
            return project;
        }

        if ((contents != null) && (!contents.isEmpty())) {
            LogUtils.debugWithTag("VideoProject", "Reinitialized project.");
            // The stored clip's id is captured before it is replaced, so the new clip takes over
            // the persisted identity. The stored clip speed is applied as fps, but only when the
            // new item is a VideoInterval.
            long id = timeInterval.getId();
            timeInterval = contents.get(0).getFrame(0);
            if (timeInterval instanceof VideoInterval) {
                timeInterval.setId(id);
                ((VideoInterval) timeInterval).setFps(configManager.getClipSpeed(projectId));
            }
        } else {
            LogUtils.debugWithTag("VideoProject", "load exist project.");
        }
        project.addVideo(timeInterval);
        // With contents, the music track is a new interval with no source running from 0 to the
        // clip's duration. Without contents, the stored track is reused. An empty but non-null
        // list still builds a new track around the stored clip.
        project.addBgm(
                (contents != null) ? new BgmInterval(
                        null,
                        0,
                        timeInterval.getDurationMs(),
                        0,
                        timeInterval.getDurationMs()
                ) : configManager.getFirstVideoTrack(projectId)
        );

        // Overlays are restored in both modes, so new contents never discard stored overlays.
        List<TimelineItem> videoClips = configManager.getSubtitleIntervals(projectId);
        // Each overlay is added as is. Subtitle tracks also receive their stored subtitles,
        // looked up by track id.
        for (TimelineItem item : videoClips) {
            project.addOverlay(item);
            if (item instanceof SubtitleTrack) {
                SubtitleTrack s = (SubtitleTrack) item;
                s.addSubtitles(configManager.getSubtitles(projectId, s.getId()));
            }
        }

        return project;
    }

    /**
     * Reads element 0, so create needs a non-empty contents list.
     */
    private AspectRatio resolveSourceType() {
        return AspectRatioUtils.getAspectRatio(contents.get(0));
    }

    /**
     * The aspect ratio is derived from the aspect_ratio value stored for the project.
     */
    private AspectRatio loadSourceType(IntervalEditor sceneEdit, long projectId) {
        // Converts the ratio value stored under the project id into an AspectRatio.
        return AspectRatio.getType(sceneEdit.getAspectRatio(projectId));
    }

    public VideoProject create(Scene scene, IntervalEditor configManager) {
        LogUtils.debugWithTag("VideoProject", "Start VideoProjectContentsCreator creation.");
        return initProject(new VideoProject(scene, resolveSourceType()), configManager);
    }

    public VideoProject load(Scene scene, IntervalEditor configManager) {
        LogUtils.debugWithTag("VideoProject", "Start load VideoProjectContentsCreator.");
        // The scene's own id is the key used to look up the stored aspect ratio.
        return initProject(new VideoProject(scene, loadSourceType(configManager, scene.getSceneId())), configManager);
    }
}
