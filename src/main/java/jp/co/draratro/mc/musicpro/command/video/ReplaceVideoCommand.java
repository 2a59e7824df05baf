/*
 * Replaces a subtitle interval with an edited version while adding a copy, and undoes both
 * together. The constructor clones the edited interval. execute commits the edited interval's
 * track, writes its values and clones the copy. redo moves the edited interval to its track and
 * saves the copy; undo moves the original back to its own track and removes the copy.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;

public class ReplaceVideoCommand extends VideoCommandBase {
    private SubtitleInterval original;
    private SubtitleInterval modified;
    private SubtitleInterval copy;

    public ReplaceVideoCommand(SubtitleTrackEditor model, SubtitleInterval original,
                               SubtitleInterval modified,
                               SubtitleInterval copy) {
        super(model);
        this.original = original;
        this.modified = modified.clone();
        this.copy = copy;
    }

    @Override
    public void execute() {
        model.commitTrack(modified.getIntervalId());
        model.updateValues(modified.getId(), modified.toContentValues());
        // Cloned only after the commit and update, so redo and undo use the copy as it stood at
        // execute, and the caller's object is no longer held.
        copy = copy.clone();
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_replace_video;
    }

    @Override
    public void redo() {
        model.moveItemToTrackId(modified, modified.getIntervalId());
        model.saveItem(copy);
        notifyChanged();
    }

    @Override
    public void undo() {
        model.moveItemToTrackId(original, original.getIntervalId());
        model.removeItem(copy);
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            // Listeners get the original's interval id on every path, redo included.
            callback.onTimesChanged(original.getIntervalId());
        }
    }
}
