/*
 * Places a copied playlist into a project and ties the files of the newly placed takes to undo and
 * redo. The constructor clones both the playlist and the project, so later edits to either do not
 * reach this command. execute runs placeClip with the mode and the command id, then snapshots the
 * result. After undo or redo, syncFiles compares the after and before snapshots by take id and
 * acts only on takes that exist after the placement but not before it.
 */
package jp.co.draratro.mc.musicpro.command;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;

public class SyncFilesCommand extends BaseCommand {
    private final TakeGroup source;
    private final int mode;

    public SyncFilesCommand(Project original, TakeGroup playlist, int mode) {
        super(original.getId());
        // Cloned so that execute places the playlist as it was when the command was built.
        this.source = playlist.clone();
        this.trackBefore = original.clone();
        this.mode = mode;
    }

    /**
     * Relies on trackAfter, which is set only after execute got a non-null project.
     */
    private void syncFiles(boolean doDelete) {
        List<Take> trackAfterSegments = trackAfter.getTakes();
        for (Take track : trackAfterSegments) {
            // A take found in trackBefore existed before this command, so its file is left alone.
            Take beforeSegment = LibraryUtils.findTakeById(trackBefore.getTakes(), track.getTakeId());
            if (beforeSegment == null) {
                if (doDelete) {
                    MusicLibraryUtil.deleteTrackFile(track.getFilePath(), track.getKind());
                } else {
                    removeCachedFile(track.getFilePath(), track.getKind());
                }
            }
        }
    }

    @Override
    public void execute() {
        if (model != null) {
            Project trim = model.placeClip(source, mode, id);
            if (trim != null) {
                trackAfter = trim.clone();
            }
            notifyChanged();
        }
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_place_clip;
    }

    /** The placed takes are back: their files are kept from the cleanup of the history. */
    @Override
    public void redo() {
        notifyCallback(trackBefore, null);
        super.redo();
        syncFiles(false);
    }

    /** The placed takes are gone: their files go with the history, as a deleted region's do. */
    @Override
    public void undo() {
        notifyCallback(trackBefore, null);
        super.undo();
        syncFiles(true);
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            // Completion is reported with onCommandCompleted and the command id, rather than with
            // onIndexChanged.
            callback.onCommandCompleted(id);
        }
    }
}
