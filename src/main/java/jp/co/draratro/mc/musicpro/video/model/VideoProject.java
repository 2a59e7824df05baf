/*
 * Video project holding video, overlay and BGM tracks. insert stores a row holding only the aspect
 * ratio, then saves every item under the new id; fps and path come from the first VIDEO-typed
 * VideoInterval in the video track, else a default.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.content.ContentValues;
import android.content.Context;

import app.video.constants.VideoConstants;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import video.display.AspectRatio;

/**
 * This class represents video project that holding multiple intervals contained.
 */
public class VideoProject extends TrackHolder<TimelineItem, TimelineItem, BgmInterval> {

    public VideoProject(Scene project, AspectRatio mode) {
        super(project, mode);
    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("aspect_ratio", this.mode.value());
        return values;
    }

    /**
     * Saves video, then overlay, then BGM; only video items pass true as the last flag.
     */
    private void saveItems(long projectId, IntervalEditor ed) {
        for (TimelineItem item : videoItems) {
            item.save(projectId, ed, true);
        }
        for (TimelineItem item : overlayItems) {
            item.save(projectId, ed, false);
        }
        for (BgmInterval item : bgmItems) {
            item.save(projectId, ed, false);
        }
    }

    /**
     * A scene id of zero or more counts as stored; a negative id does not.
     */
    public boolean isInserted(Context context) {
        return getSceneId() >= 0L;
    }

    public float getVideoFps() {
        for (TimelineItem item : videoItems) {
            // An item must pass both the type tag and the class check before the cast.
            if (item.getType() == IntervalType.VIDEO && item instanceof VideoInterval) {
                return ((VideoInterval) item).getFps();
            }
        }
        return VideoConstants.EXPORT_FPS;
    }

    public String getVideoPath() {
        for (TimelineItem item : videoItems) {
            if (item.getType() == IntervalType.VIDEO && item instanceof VideoInterval) {
                return ((VideoInterval) item).path;
            }
        }
        return "";
    }

    public long insert(IntervalEditor ed) {
        // The row id returned here is the project id each item is saved under.
        long projectId = ed.insertInterval(toContentValues());
        LogUtils.debugWithTag("VideoProject","inserted project id="+projectId);

        saveItems(projectId, ed);

        return projectId;
    }
}
