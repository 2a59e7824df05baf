/*
 * Commits a track for a subtitle interval and lets that be reverted by removing or re-saving the
 * interval. execute commits the track for the interval's id, then clones the interval. redo saves
 * that clone and undo removes it.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;

public class LockVideoCommand extends VideoCommandBase {
    private SubtitleInterval video;

    public LockVideoCommand(SubtitleTrackEditor model, SubtitleInterval video) {
        super(model);
        this.video = video;
    }

    @Override
    public void execute() {
        model.commitTrack(video.getIntervalId());
        // The clone is taken after the commit, so redo and undo work on the state as of execute.
        video = video.clone();
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_lock_video;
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
