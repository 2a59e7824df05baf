/*
 * Records a toggle of a project, passing notifyFlag to onCommandChanged, and keeps a clone of the
 * project. Redo merges the clone back into the model, and undo removes it from the model and
 * deletes its files.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ResourceIds;

public class ToggleTrackCommand extends BaseCommand {
    private final boolean notifyFlag;

    public ToggleTrackCommand(final Project track, boolean flag) {
        super(track.getId());
        notifyFlag = flag;
        trackOriginal = track.clone();
    }

    /**
     * Returns the clone's kind, or -1 when there is no clone.
     */
    public long getTrackIndex() {
        return trackOriginal != null ? trackOriginal.getKind() : -1;
    }

    @Override
    public void execute() {
        // Only reports the change; execute never touches the model.
        if (callback != null) callback.onCommandChanged(id, notifyFlag);
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_toggle_track;
    }

    @Override
    public void redo() {
        if (model == null) return;

        notifyCallback(trackOriginal, null);
        model.mergeTrack(trackOriginal);

        if (callback != null) callback.onCommandChanged(id, notifyFlag);
        // When the flag is false, the take files are untracked so that clearing history does not
        // delete them.
        if (!notifyFlag) removeCachedFilesForTrack(trackOriginal);
    }

    @Override
    public void undo() {
        updateLibraryForTrack(trackOriginal);
        if (callback != null) callback.onCommandRemoved(id);
        notifyCallback(trackOriginal, null);
    }
}
