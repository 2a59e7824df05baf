/*
 * Container edit that also places the edited area on the RegionTakeMenu clipboard after it
 * executes.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.waveform.util.RegionTakeMenu;

public class WaveformEditCommand extends ContainerCommand {
    public WaveformEditCommand(final TakeGroup editArea, final Project track) {
        super(editArea, track);
    }

    @Override
    public void execute() {
        super.execute();
        // ContainerCommand.redo calls execute, which dispatches to this override, so every redo
        // also sets the clipboard region again.
        RegionTakeMenu.getInstance().setClipboardRegion(playlist);
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_waveform_edit;
    }

    @Override
    public void redo() {
        super.redo();
    }

    @Override
    public void undo() {
        super.undo();
    }
}
