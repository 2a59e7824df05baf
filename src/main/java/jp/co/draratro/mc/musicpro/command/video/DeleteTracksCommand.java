/*
 * Swaps one project for another in an interval editor and deletes the audio files of the project
 * being dropped. execute deletes the first project's take files, replaces the editor's last
 * interval with the second project, and keeps a clone of it as snapshot. redo and undo repeat the
 * swap in either direction: delete the outgoing project's files, remove it, untrack the incoming
 * project's file paths in CommandManager, then save it. redo and undo read snapshot, so execute
 * must run first.
 */
package jp.co.draratro.mc.musicpro.command.video;

import android.text.TextUtils;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;

public class DeleteTracksCommand extends IntervalCommandBase {
    private Project first;
    private Project second;
    private Project snapshot;

    public DeleteTracksCommand(IntervalEditor model, Project first, Project second) {
        super(model);
        this.first = first;
        this.second = second;
    }

    /**
     * Each take's file is deleted using the project's kind, not a kind taken from the take.
     */
    protected void deleteFiles(Project interval) {
        List<Take> tracks = interval.getTakes();
        for (Take track : tracks) {
            MusicLibraryUtil.deleteTrackFile(track.getFilePath(), interval.getKind());
        }
    }

    protected void removeFileLinks(Project interval) {
        int kind = interval.getKind();
        for (Take track :interval.getTakes()) {
            // Takes with an empty file path are skipped, since there is no track path to build for
            // them.
            if (!TextUtils.isEmpty(track.getFilePath())) {
                CommandManager.untrackFile(MusicLibraryUtil.getTrackPath(track.getFilePath(), kind));
            }
        }
    }

    @Override
    public void execute() {
        deleteFiles(first);
        model.replaceLastInterval(second);
        // Cloned after the replace, so later changes to the second object do not alter what redo
        // saves.
        snapshot = second.clone();
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_delete_tracks;
    }

    @Override
    public void redo() {
        deleteFiles(first);
        model.removeInterval(first);
        removeFileLinks(snapshot);
        model.saveInterval(snapshot);
        notifyChanged();
    }

    @Override
    public void undo() {
        deleteFiles(snapshot);
        model.removeInterval(snapshot);
        removeFileLinks(first);
        model.saveInterval(first);
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onTracksDeleted();
        }
    }
}
