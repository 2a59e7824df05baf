/*
 * Applies an edited version of a subtitle interval and can switch between it and the original. The
 * edited interval is cloned at construction. execute writes the clone's values under its id; redo
 * saves the clone and undo saves the original, which is held by reference.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;

public class SwapVideoCommand extends VideoCommandBase {
    private final SubtitleInterval original;
    private final SubtitleInterval modified;

    public SwapVideoCommand(SubtitleTrackEditor model, SubtitleInterval original, SubtitleInterval video) {
        super(model);
        this.original = original;
        this.modified = video.clone();
    }

    @Override
    public void execute() {
        model.updateValues(modified.getId(), modified.toContentValues());
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_swap_video;
    }

    @Override
    public void redo() {
        model.saveItem(modified);
        notifyChanged();
    }

    @Override
    public void undo() {
        model.saveItem(original);
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            // Listeners get the original's interval id whichever state is restored.
            callback.onTimesChanged(original.getIntervalId());
        }
    }
}
