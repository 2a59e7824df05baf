/*
 * Undo/redo command base that keeps up to three project snapshots (before, after and original) and
 * applies them to a TrackModel. The default undo and redo merge the before or after snapshot into
 * the model. The helpers remove tracks, delete take files, or untrack cached files so that
 * CommandManager will not delete them when history is cleared. Subclasses fill in the snapshots
 * and override execute, undo and redo.
 */
package jp.co.draratro.mc.musicpro.command;

import android.text.TextUtils;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.model.TrackModel;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;

public class BaseCommand implements Command {
    /**
     * Track id passed in by the subclass constructor. CommandManager.isHighQualityUndo treats 0 as
     * meaning no track.
     */
    protected final int id;
    protected Project trackBefore;
    protected Project trackAfter;
    protected Project trackOriginal;

    protected CommandCallback callback;
    protected TrackModel model;

    public BaseCommand(final int id) {
        this.id = id;
    }

    /**
     * Does nothing without a model, so a command that has no model yet skips both the clip move
     * and the file deletion.
     */
    protected void applyToPlaylist(final TakeGroup playlist) {
        if (model != null) {
            model.moveClip(playlist);
            updateLibraryTracks(playlist);
        }
    }

    protected void updateLibraryTracks(final TakeGroup playlist) {
        for (Take take : playlist.getTakes()) {
            MusicLibraryUtil.deleteTrackFile(take.getPath(), playlist.getKind());
        }
    }

    /**
     * Removes the track from the model by its id before deleting each take's file. With no model,
     * nothing is removed or deleted.
     */
    protected void updateLibraryForTrack(final Project track) {
        if (null != model) {
            model.removeTrack(track.getId());
            for (final Take take : track.getTakes()) {
                MusicLibraryUtil.deleteTrackFile(take.getPath(), track.getKind());
            }
        }
    }

    protected void notifyCallback(final Project track, final Take take) {
        if (callback != null) callback.onTrackChanged(track, take);
    }

    /**
     * Null or empty paths are skipped. Otherwise the resolved file path is dropped from
     * CommandManager's pending set, so a later CommandManager.clear no longer deletes it.
     */
    protected void removeCachedFile(String path, int kind) {
        if (!TextUtils.isEmpty(path)) {
            String fname = MusicLibraryUtil.getTrackPath(path, kind);
            CommandManager.untrackFile(fname);
        }
    }

    protected void removeCachedFilesForPlaylist(final TakeGroup takeGroup) {
        int kind = takeGroup.getKind();
        for (Take take : takeGroup.getTakes()) {
            removeCachedFile(take.getPath(), kind);
        }
    }

    protected void removeCachedFilesForTrack(final Project track) {
        int kind = track.getKind();
        for (Take take : track.getTakes()) {
            removeCachedFile(take.getPath(), kind);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void execute() {
    }

    @Override
    public int getTitleId() {
        // -1 makes CommandManager show the generic undo/redo toast instead of one with a formatted
        // title.
        return -1;
    }

    @Override
    public void redo() {
        // Returns silently when the model or the snapshot is missing, so a command whose execute
        // never set trackAfter changes nothing on redo.
        if (model == null || trackAfter == null) return;
        model.mergeTrack(trackAfter);
        notifyChanged();
    }

    @Override
    public void undo() {
        if (model == null || trackBefore == null) return;
        model.mergeTrack(trackBefore);
        notifyChanged();
    }

    @Override
    public void setModel(TrackModel model) {
        this.model = model;
    }

    @Override
    public void setCallback(CommandCallback callback) {
        this.callback = callback;
    }

    @Override
    public void notifyChanged() {
    }
}
