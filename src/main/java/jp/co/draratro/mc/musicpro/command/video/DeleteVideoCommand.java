/*
 * Deletes one subtitle interval and can put it back. A clone taken at construction is what gets
 * removed and what undo saves again, so later changes to the caller's object do not affect the
 * history.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;

public class DeleteVideoCommand extends VideoCommandBase {
    private SubtitleInterval video;

    public DeleteVideoCommand(SubtitleTrackEditor model, SubtitleInterval video) {
        super(model);
        this.video = video.clone();
    }

    @Override
    public void execute() {
        model.removeItem(video);
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_delete_video;
    }

    @Override
    public void redo() {
        // redo repeats execute: it removes the same clone and notifies.
        execute();
    }

    @Override
    public void undo() {
        model.saveItem(video);
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onTimesChanged();
        }
    }
}
