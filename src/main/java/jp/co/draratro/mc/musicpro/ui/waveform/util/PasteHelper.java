package jp.co.draratro.mc.musicpro.ui.waveform.util;

import android.view.View;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.ReplaceTrackCommand;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;

/**
 * Replaces a take in a project, asking for confirmation first when the take isn't playable.
 */
public class PasteHelper {

    public static void pasteWithConfirm(Project pItem, Take pbItem) {
        // Nothing happens unless the project has a group matching the take's bar.
        if (LibraryUtils.findDiscById(pItem.getGroups(), pbItem.getBar()) == null) {
            return;
        }
        if (LibraryUtils.isPlayableTrack(pItem, pbItem)) {
            pasteDirectly(pItem, pbItem);
        } else {
            showConfirmDialog(pItem, pbItem);
        }
    }

    public static void pasteDirectly(Project pItem, Take pbItem) {
        CommandManager.enqueue(new ReplaceTrackCommand(pItem, pbItem));
    }

    private static boolean onConfirmClick(Project pItem, Take pbItem,
                                          DialogNormal<?> dialog, View v) {
        pasteDirectly(pItem, pbItem);
        return false;
    }

    private static void showConfirmDialog(Project pItem, Take pbItem) {
        String title = AppUtils.getFormattedString(ResourceIds.String.PASTE_CONFIRM_TITLE);
        String msg = AppUtils.getFormattedString(ResourceIds.String.PASTE_CONFIRM_MESSAGE);
        // Title and message are joined into one message body, separated by a blank line.
        new DialogNormal<>().setMessage(title + "\n\n" + msg)
                .setCancelButton(null)
                .setOkButton(null, (dialog, v) ->
                        onConfirmClick(pItem, pbItem, dialog, v))
                .show();
    }
}
