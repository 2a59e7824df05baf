/*
 * Wraps a model call that places a take at a position in a project, and keeps project snapshots
 * for undo and redo. The project is cloned at construction. execute runs setRegionLevel, clones
 * any non-null result into trackAfter, and reports the command id through onIndexChanged.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;

public class InsertTrackCommand extends BaseCommand {
    private final int index;
    private final Take track;

    public InsertTrackCommand(Project original, Take track, int position) {
        super(original.getId());
        // The position is stored as given and is not range-checked here, so any bound it needs is
        // left to setRegionLevel.
        this.index = position;
        this.trackBefore = original.clone();
        this.track = track;
    }

    @Override
    public void execute() {
        if (model != null) {
            Project trim = model.setRegionLevel(track, index);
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
        notifyCallback(trackBefore, track);
        super.redo();
    }

    @Override
    public void undo() {
        notifyCallback(trackBefore, track);
        super.undo();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onIndexChanged(id);
        }
    }
}
