/*
 * Gives subtitle-track commands a do-nothing Command implementation that holds the editor and the
 * callback for subclasses. Each action method is empty, getId returns 0 and getTitleId returns -1,
 * so subclasses override only what they need.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.command.Command;
import jp.co.draratro.mc.musicpro.command.CommandCallback;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.data.model.TrackModel;

public class VideoCommandBase implements Command {
    protected SubtitleTrackEditor model;
    protected CommandCallback callback;

    public VideoCommandBase(SubtitleTrackEditor model) {
        this.model = model;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public void setModel(TrackModel model) {

    }

    @Override
    public void setCallback(CommandCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {

    }

    @Override
    public int getTitleId() {
        return -1;
    }

    @Override
    public void redo() {

    }

    @Override
    public void undo() {

    }

    @Override
    public void notifyChanged() {

    }
}
