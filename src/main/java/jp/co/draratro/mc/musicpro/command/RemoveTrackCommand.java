/*
 * Removes a project from the model and deletes its take files, keeping a clone so that undo can
 * merge the project back.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;

public class RemoveTrackCommand extends BaseCommand {
    /**
     * Passed to analytics on execute. The history id still comes from the track.
     */
    private final int targetId;
    public Project trackData;

    public RemoveTrackCommand(final Project track, int id) {
        super(track.getId());
        trackBefore = track.clone();
        targetId = id;
    }

    @Override
    public void execute() {
        AnalyticsEvents.logTrackDeleted(targetId);
        updateLibraryForTrack(trackBefore);
        if (callback != null) callback.onCommandRemoved(id);
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_edit;
    }

    @Override
    public void redo() {
        updateLibraryForTrack(trackBefore);
        if (callback != null) callback.onCommandRemoved(id);
        notifyCallback(trackBefore, null);
    }

    @Override
    public void undo() {
        notifyCallback(trackBefore, null);
        super.undo();
        // The restored take files are untracked so they survive a later history clear.
        removeCachedFilesForTrack(trackBefore);

        // Reports the restored track as added only when it is neither an orchestra track nor on a
        // preset.
        boolean addFlag = !trackBefore.isOrchestra() && !trackBefore.isOnPreset();
        if (callback != null) callback.onCommandChanged(id, addFlag);
    }
}
