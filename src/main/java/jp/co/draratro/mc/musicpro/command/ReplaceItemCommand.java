/*
 * Moves a playlist item to a new position through the model, and keeps project snapshots for the
 * history. The constructor clones the project before the move. execute calls setClipPosition,
 * keeps a clone of any non-null result in trackAfter, and reports the command id with
 * onIndexChanged.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.TakeGroup;

public class ReplaceItemCommand extends BaseCommand {
    private final int position;
    private final TakeGroup item;

    public ReplaceItemCommand(Project original, TakeGroup item, int position) {
        super(original.getId());

        this.trackBefore = original.clone();
        this.item = item;
        this.position = position;
    }

    @Override
    public void execute() {
        if (model != null) {
            // The model performs the move itself; this command only keeps its copies for undo and
            // redo.
            Project trim = model.setClipPosition(item, position);
            if (trim != null) {
                trackAfter = trim.clone();
            }
            notifyChanged();
        }
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_move;
    }
    @Override
    public void redo() {
        notifyCallback(trackBefore, null);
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
