/*
 * Undoable command that switches the editor's selected group between two integers. Execute and
 * redo set undoValue, undo sets applyValue, and each path then fires onFinish on the callback if
 * one is registered.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;

public class IntVideoCommand extends IntervalCommandBase {

    private int applyValue;
    private int undoValue;

    public IntVideoCommand(IntervalEditor model, int applyValue, int undoValue) {
        super(model);
        this.applyValue = applyValue;
        this.undoValue = undoValue;
    }

    @Override
    public int getId() {
        // The id is not stored in the command; it is asked from the model through
        // findAvailableIntervalId on every call.
        return model.findAvailableIntervalId();
    }

    @Override
    public void execute() {
        model.setSelectedGroup(undoValue);
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return R.string.command_select_group;
    }

    @Override
    public void redo() {
        execute();
    }

    @Override
    public void undo() {
        model.setSelectedGroup(applyValue);
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onFinish();
        }
    }
}
