/*
 * Changes a subtitle interval's timing, and first creates a track for it when it has none. The
 * after state is cloned at construction. execute may give it a new track id, then writes its
 * values. redo moves the after state to before's track id, and undo moves the before state to
 * after's track id.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;

public class UpdateTimeCommand extends VideoCommandBase {
    private SubtitleInterval before;
    private SubtitleInterval after;

    public UpdateTimeCommand(SubtitleTrackEditor model, SubtitleInterval before,
                             SubtitleInterval after) {
        super(model);
        this.before = before;
        this.after = after.clone();
    }

    @Override
    public void execute() {
        // -1 means the interval has no track yet; commit one and take its id
        if (after.getIntervalId() == -1L) {
            long newTrackId = model.commitTrack(after.getIntervalId());
            // Stored on the clone, so undo can move the before state onto the track created here.
            after.setIntervalId(newTrackId);
        }
        model.updateValues(after.getId(), after.toContentValues());
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_trim;
    }

    @Override
    public void redo() {
        model.moveItemToTrackId(after, before.getIntervalId());
        notifyChanged();
    }

    @Override
    public void undo() {
        // For example, if execute created track 7 for the after state, undo moves the before state
        // onto track 7.
        model.moveItemToTrackId(before, after.getIntervalId());
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onTimesChanged();
        }
    }
}
