/*
 * Commits a track for a subtitle interval and keeps a clone of it, with its border turned off, for
 * the history. execute commits the interval's track, clones the interval, and turns the border off
 * on the clone's render info. redo saves that clone and undo removes it.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleItem;

public class SubtitleToggleCommand extends VideoCommandBase {
    private SubtitleInterval video;

    public SubtitleToggleCommand(SubtitleTrackEditor model, SubtitleInterval video) {
        super(model);
        this.video = video;
    }

    @Override
    public void execute() {
        model.commitTrack(video.getIntervalId());
        video = video.clone();
        // The cast requires the render info to be a SubtitleItem; any other type throws
        // ClassCastException.
        SubtitleItem item = (SubtitleItem) video.getRenderInfo();
        item.setShowBorder(false);
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_toggle_subtitle;
    }

    @Override
    public void redo() {
        model.saveItem(video);
        notifyChanged();
    }

    @Override
    public void undo() {
        model.removeItem(video);
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onTimesChanged();
        }
    }
}
