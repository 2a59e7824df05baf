/*
 * Shows a two-entry menu for one item, identified by a name and an index held in the fragment
 * arguments. Each entry dismisses the dialog and asks AudioExporter for a folder path built from
 * that name and index. The first entry takes the internal path and opens it with
 * openPrimaryVolumeFolder. The second takes the external path and opens it with
 * openExternalFolder.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.MenuViewController;
import jp.co.draratro.mc.musicpro.util.AudioExporter;

public class ActionMenuDialog extends BaseDialog {
    public static final String TAG = "k0";
    private static final String NAME_KEY = "KEY_ITEM_NAME";
    private static final String INDEX_KEY = "KEY_ITEM_INDEX";

    private int itemIndex;
    private String itemName;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; the name
     * and index then come back from the saved arguments.
     */
    public ActionMenuDialog() {
    }

    /**
     * Name and index travel in the arguments bundle, so a dialog recreated by the system keeps
     * them; onCreateDialog reads them into the fields.
     */
    public ActionMenuDialog(String name, int index) {
        withArgument(NAME_KEY, name);
        withArgument(INDEX_KEY, index);
    }

    private void onFirstItemClick(View v) {
        dismiss();
        String path = AudioExporter.getInternalDirPath(getContext(), itemName, itemIndex);
        MenuViewController.openPrimaryVolumeFolder(getContext(), path);
    }

    private void onSecondItemClick(View v) {
        dismiss();
        String path = AudioExporter.getExternalDirPath(getContext(), itemName, itemIndex);
        MenuViewController.openExternalFolder(getContext(), path);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        itemName = getArgument(NAME_KEY, String.class, "");
        // Missing arguments fall back to an empty name and index 0. The index was autoboxed to an
        // Integer by withArgument, so it is read back as Integer.class.
        itemIndex = getArgument(INDEX_KEY, Integer.class, 0);
        View inflate = LayoutInflater.from(getActivity()).inflate(ResourceIds.Layout.dialog_action_menu, null);
        inflate.findViewById(ResourceIds.Id.action_first).setOnClickListener(v -> {
            onFirstItemClick(v);
        });
        inflate.findViewById(ResourceIds.Id.action_second).setOnClickListener(v -> {
            onSecondItemClick(v);
        });
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(), ResourceIds.Style.dialog_style);
        mBuilder.setView(inflate);
        return mBuilder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after BaseDialog.applyWindowLayout, so the fixed size from dimension resources
        // replaces the width set there.
        setSizeFromResources(ResourceIds.Drawable2.action_menu_width, ResourceIds.Drawable2.action_menu_height, true);
    }
}
