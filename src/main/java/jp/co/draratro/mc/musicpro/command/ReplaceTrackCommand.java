package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;

public class ReplaceTrackCommand extends BaseCommand {
    private final Take track;
    private boolean sameSize;
    private final TakeGroup partialData;

    public ReplaceTrackCommand(final Project track, final Take editArea) {
        super(track.getId());
        this.track = editArea;
        trackBefore = track.clone();
        // Group found by the edit's bar in the before snapshot. It is used when the group count
        // stays the same.
        partialData = LibraryUtils.findDiscById(trackBefore.getGroups(), editArea.getBar());
    }

    @Override
    public void execute() {
        super.execute();

        if (model != null) {
            Project updated = model.updateRegion(track);
            if (updated != null) {
                trackAfter = updated.clone();
                // sameSize stays false when the model returns null, which sends both execute and
                // undo down the single-file branch.
                sameSize = trackBefore.getGroups().size() == trackAfter.getGroups().size();
            }

            // With the same group count, the matched group's take files are deleted. Otherwise
            // only the edit's own file is deleted.
            if (sameSize) {
                updateLibraryTracks(partialData);
            } else {
                MusicLibraryUtil.deleteTrackFile(track.getPath(), track.getKind());
            }

            notifyChanged();
        }
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_edit;
    }

    @Override
    public void redo() {
        // redo informs the callback before the merge, while undo informs it after.
        notifyCallback(trackBefore, track);
        super.redo();
    }

    @Override
    public void undo() {
        super.undo();
        notifyCallback(trackBefore, track);

        // Follows the same branch that execute took.
        if (sameSize) {
            removeCachedFilesForPlaylist(partialData);
        } else {
            removeCachedFile(track.getPath(), track.getKind());
        }
    }

    @Override
    public void notifyChanged() {
        if (callback != null) callback.onCommandCompleted(id);
    }
}
