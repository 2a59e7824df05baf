/*
 * Undoable command that moves an interval editor between two ImageGrid states. Redo applies the
 * stored updated grid through applyTimeRange, and undo applies the original one. Execute refits
 * all intervals and recomputes the clip duration. Each path ends in notifyChanged, which signals
 * onReset to the callback when one is set.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;

public class DataVideoCommand extends IntervalCommandBase {

    private ImageGrid originalData;
    private ImageGrid updatedData;

    public DataVideoCommand(IntervalEditor model, ImageGrid originalData, ImageGrid updatedData) {
        super(model);
        this.originalData = originalData;
        // Redo applies the clone made here, not the caller's object; originalData is stored as
        // passed, without cloning.
        this.updatedData = updatedData.clone();
    }

    @Override
    public void execute() {
        model.fitAllIntervals();
        model.updateClipDuration();
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return R.string.command_edit_time_range;
    }

    @Override
    public void redo() {
        model.applyTimeRange(updatedData);
        notifyChanged();
    }

    @Override
    public void undo() {
        model.applyTimeRange(originalData);
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onReset();
        }
    }
}
