/*
 * Records a change of a volume value on the video editor view model so that it can be undone. The
 * start and end values are fixed at construction. execute only saves the current item and does not
 * apply endVolume itself. redo and undo set the end or start value through setExposure, save the
 * item, and report that value through onVolumeChanged.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.Command;
import jp.co.draratro.mc.musicpro.command.CommandCallback;
import jp.co.draratro.mc.musicpro.data.model.TrackModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;

public class VolumeFadeCommand implements Command {
    private final float startVolume;
    private final float endVolume;
    final private VideoEditorViewModel view;
    protected CommandCallback callback;

    public VolumeFadeCommand(VideoEditorViewModel view, float startVolume, float endVolume) {
        this.view = view;
        this.startVolume = startVolume;
        this.endVolume = endVolume;
    }

    @Override
    public int getId() {
        // Always 0, so this command is not tied to any id.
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
        view.saveVideoItem();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_volume_fade;
    }

    @Override
    public void redo() {
        view.setExposure(endVolume);
        view.saveVideoItem();
        if (callback != null) {
            callback.onVolumeChanged(endVolume);
        }
    }

    @Override
    public void undo() {
        view.setExposure(startVolume);
        view.saveVideoItem();
        if (callback != null) {
            callback.onVolumeChanged(startVolume);
        }
    }

    @Override
    public void notifyChanged() {

    }
}
