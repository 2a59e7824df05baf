/*
 * The contract CommandManager drives: it sets the model and callback, calls execute once, then
 * moves the command between history stacks with undo and redo.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.model.TrackModel;

public interface Command {
    int getId();

    void execute();

    int getTitleId();

    void redo();

    void undo();

    void setModel(TrackModel model);

    void setCallback(CommandCallback callback);

    void notifyChanged();
}
