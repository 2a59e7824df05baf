/*
 * Replaces a region of a project with an edited take through the model. Clones of the project
 * before and after are kept so that undo and redo can merge either one back.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;

public class ReplaceTrackCommand extends BaseCommand {
    /**
     * Holds the edited take; its path and kind name the file that is deleted on execute and
     * untracked on undo.
     */
    private final Take track;

    public ReplaceTrackCommand(final Project track, final Take editArea) {
        super(track.getId());
        this.track = editArea;
        trackBefore = track.clone();
    }

    @Override
    public void execute() {
        super.execute();

        if (model != null) {
            Project updated = model.updateRegion(track);
            // A null result leaves trackAfter unset, and BaseCommand.redo then returns without
            // changing the model.
            if (updated != null) {
                trackAfter = updated.clone();
            }

            // Only the edit's own file is deleted: the region's other takes stay in the project.
            MusicLibraryUtil.deleteTrackFile(track.getPath(), track.getKind());

            notifyChanged();
        }
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_edit;
    }

    @Override
    public void redo() {
        // The callback receives the before snapshot and the take before the after snapshot is
        // merged.
        notifyCallback(trackBefore, track);
        super.redo();
    }

    @Override
    public void undo() {
        super.undo();
        notifyCallback(trackBefore, track);
        // The take's file is untracked after undo so that clearing history does not delete it.
        removeCachedFile(track.getPath(), track.getKind());
    }

    @Override
    public void notifyChanged() {
        if (callback != null) callback.onCommandCompleted(id);
    }
}
