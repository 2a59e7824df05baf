/*
 * Replaces a track with a take by enqueuing a ReplaceTrackCommand on CommandManager, either at
 * once or after the user confirms. pasteWithConfirm first requires a group whose id matches the
 * take's bar. It then pastes directly when LibraryUtils reports the track playable, and otherwise
 * shows a confirmation dialog whose OK button calls pasteDirectly.
 */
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

public class PasteHelper {

    public static void pasteWithConfirm(Project project, Take take) {
        // Without a group for the take's bar nothing happens: no command is enqueued and no dialog
        // is shown.
        if (LibraryUtils.findGroupById(project.getGroups(), take.getBar()) == null) {
            return;
        }
        if (LibraryUtils.isPlayableTrack(project, take)) {
            pasteDirectly(project, take);
        } else {
            showConfirmDialog(project, take);
        }
    }

    public static void pasteDirectly(Project project, Take take) {
        CommandManager.enqueue(new ReplaceTrackCommand(project, take));
    }

    private static boolean onConfirmClick(Project project, Take take,
                                          DialogNormal<?> dialog, View v) {
        pasteDirectly(project, take);
        return false;
    }

    private static void showConfirmDialog(Project project, Take take) {
        String title = AppUtils.getFormattedString(ResourceIds.String.PASTE_CONFIRM_TITLE);
        String msg = AppUtils.getFormattedString(ResourceIds.String.PASTE_CONFIRM_MESSAGE);
        // Title and message are joined with a blank line into one message body, and the cancel
        // button gets no listener.
        new DialogNormal<>().setMessage(title + "\n\n" + msg)
                .setCancelButton(null)
                .setOkButton(null, (dialog, v) ->
                        onConfirmClick(project, take, dialog, v))
                .show();
    }
}
