/*
 * Duplicates a project through the model and records the copy as trackAfter. Undo removes the copy
 * again, and redo merges it back in.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ResourceIds;

public class ExtendCommand extends BaseCommand {
    public ExtendCommand(final Project track) {
        super(track.getId());
        trackOriginal = track.clone();
    }

    @Override
    public void execute() {
        if (model != null) {
            // The model chooses the duplicate, so callbacks use duplicated.getId() rather than
            // this command's id.
            Project duplicated = model.duplicateTrack(trackOriginal, trackOriginal.getKind());
            trackAfter = duplicated.clone();
            if (callback != null) callback.onCommandChanged(duplicated.getId(), true);
        }
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_extend_track;
    }

    @Override
    public void redo() {
        if (model == null) return;
        model.mergeTrack(trackAfter);
        // After the copy is merged back, its take files are untracked so that clearing history
        // does not delete them.
        removeCachedFilesForTrack(trackAfter);

        if (callback != null) callback.onCommandChanged(trackAfter.getId(), true);
        notifyCallback(trackOriginal, null);
    }

    @Override
    public void undo() {
        // Removes the copy from the model and deletes its files. The original is only reported
        // through the callback.
        updateLibraryForTrack(trackAfter);
        if (callback != null) callback.onCommandRemoved(trackAfter.getId());
        notifyCallback(trackOriginal, null);
    }
}
