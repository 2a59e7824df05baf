/*
 * Records a trim of a playlist between two integer bounds as an undoable step. The pre-edit
 * project is cloned at construction, and the model's trimmed result is cloned at execute. undo and
 * redo pass the before or after snapshot to notifyCallback with no take.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.TakeGroup;

public class RemoveRangeCommand extends BaseCommand {
    private final TakeGroup playlist;
    private final int from;
    private final int to;

    public RemoveRangeCommand(Project original, TakeGroup playlist, int from, int to) {
        super(original.getId());
        this.trackBefore = original.clone();
        this.playlist = playlist;
        this.from = from;
        this.to = to;
    }

    @Override
    public void execute() {
        if (model != null) {
            // from and to are passed through unchanged, so trimClip decides what they mean and how
            // they are ordered.
            Project trim = model.trimClip(playlist, from, to);
            if (trim != null) {
                trackAfter = trim.clone();
            }
            notifyChanged();
        }
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_trim;
    }
    @Override
    public void redo() {
        // trackAfter is set only when execute got a non-null result from the model.
        notifyCallback(trackAfter, null);
        super.redo();
    }

    @Override
    public void undo() {
        notifyCallback(trackBefore, null);
        super.undo();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onIndexChanged(id);
        }
    }
}
