/*
 * Records a project swap that execute does not perform, so enqueuing the command only adds it to
 * history. Undo and redo merge the before or after project and handle the swapped take's file.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;

public class SwapTrackCommand extends BaseCommand {
    private final Take trackIndexData;

    public SwapTrackCommand(final Project before, final Project after, final Take indexData) {
        super(before.getId());
        // Kept as passed in, while the after project goes through clone().
        trackBefore = before;
        trackAfter = after.clone();
        trackIndexData = indexData;
    }

    @Override
    public void execute() {
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_swap_track;
    }

    @Override
    public void redo() {
        super.redo();
        // On redo, the take's file is untracked so it survives a history clear. On undo, the same
        // file is deleted instead.
        removeCachedFile(trackIndexData.getPath(), trackIndexData.getKind());
        notifyCallback(trackAfter, trackIndexData);
    }

    @Override
    public void undo() {
        super.undo();
        MusicLibraryUtil.deleteTrackFile(trackIndexData.getPath(), trackIndexData.getKind());
        // Both directions report the after project together with the take.
        notifyCallback(trackAfter, trackIndexData);
    }

    @Override
    public void notifyChanged() {
        if (callback != null) callback.onCommandCompleted(id);
    }
}
