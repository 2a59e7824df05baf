/*
 * Records one region-effect edit on a project so that it can be undone and redone. The constructor
 * clones the project into the inherited trackBefore before anything changes. execute asks the
 * model to apply the segment effects from startTime to endTime on the given take and playlist,
 * then clones the returned project into trackAfter. undo and redo pass the matching snapshot and
 * the take to notifyCallback before the base-class step.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;

public class ApplyFilterCommand extends BaseCommand {
    public final long startTime;
    public final long endTime;
    private final Take track;
    private final TakeGroup playlist;
    private final Segment[] entries;
    private final boolean keepOrder;
    private final boolean merge;

    public ApplyFilterCommand(Project original, TakeGroup playlist, Take track, Segment[] entries,
                              long startTime, long endTime, boolean keepOrder, boolean merge) {
        super(original.getId());
        // Cloned here, before execute runs, so undo has the pre-edit state even after the model
        // changes the live project.
        this.trackBefore = original.clone();
        this.playlist = playlist;
        this.track = track;
        this.entries = entries;
        this.startTime = startTime;
        this.endTime = endTime;
        this.keepOrder = keepOrder;
        this.merge = merge;
    }

    @Override
    public void execute() {
        // If no model is set, execute does nothing and sends no notification, and trackAfter stays
        // unset.
        if (model != null) {
            Project trim = model.setRegionEffects(track.getTakeId(), playlist, entries, startTime,
                    endTime, keepOrder, merge);
            // A null result leaves trackAfter as it was, but listeners are still notified below.
            if (trim != null) {
                trackAfter = trim.clone();
            }
            notifyChanged();
        }
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_apply_effect;
    }
    @Override
    public void redo() {
        notifyCallback(trackAfter, track);
        super.redo();
    }

    @Override
    public void undo() {
        notifyCallback(trackBefore, track);
        super.undo();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onIndexChanged(id);
        }
    }
}
