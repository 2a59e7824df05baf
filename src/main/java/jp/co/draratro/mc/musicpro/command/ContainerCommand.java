/*
 * Edit command over a cloned edit area and a cloned project. execute applies the area to the model
 * through applyToPlaylist and reports completion, while undo merges the before snapshot back.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ResourceIds;

public class ContainerCommand extends BaseCommand {
    protected TakeGroup playlist;

    public ContainerCommand(final TakeGroup editArea, final Project track) {
        super(track.getId());
        // Both objects are cloned here, so later changes to the caller's objects do not alter what
        // gets applied or restored.
        playlist = editArea.clone();
        trackBefore = track.clone();
    }

    @Override
    public void execute() {
        if (playlist != null) {
            applyToPlaylist(playlist);
            notifyChanged();
        }
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_edit;
    }

    @Override
    public void redo() {
        // Reports the before snapshot, then reapplies the area exactly as the first execution did.
        notifyCallback(trackBefore, null);
        execute();
    }

    @Override
    public void undo() {
        notifyCallback(trackBefore, null);
        super.undo();
        // Once the model is restored, the area's take files are untracked so that clearing history
        // does not delete them.
        removeCachedFilesForPlaylist(playlist);
    }

    @Override
    public void notifyChanged() {
        if (callback != null) callback.onCommandCompleted(id);
    }
}
