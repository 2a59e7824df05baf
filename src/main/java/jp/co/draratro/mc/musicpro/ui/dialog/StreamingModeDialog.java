/*
 * Lets the user choose between two export save positions with a pair of mutually exclusive
 * checkboxes. The value stored in PreferenceStore preselects a box. A click unchecks the other
 * box, stores the clicked box's mode and closes the dialog. When StorageUtil returns no path, the
 * standard mode is forced and stored, and the alternate box is disabled.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.StorageUtil;

public class StreamingModeDialog extends BaseDialog {
    public static final int MODE_STANDARD = 2000;
    public static final int MODE_ALTERNATE = 2001;
    public final static String DIALOG_TAG="C";
    /**
     * Created in onCreateDialog; the click handlers use it, so they depend on that call having
     * run.
     */
    private PreferenceStore settings;

    /**
     * Stores the clicked box's mode whatever its checked state after the click, so clicking the
     * already-checked box keeps that mode and just closes the dialog.
     */
    private void onStandardChecked(CheckBox alternateCheckbox, View view) {
        alternateCheckbox.setChecked(false);
        settings.setExportSavePosition(MODE_STANDARD);
        dismiss();
    }

    private void onAlternateChecked(CheckBox standardCheckBox, View view) {
        standardCheckBox.setChecked(false);
        settings.setExportSavePosition(MODE_ALTERNATE);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View streamingModeView = LayoutInflater.from(getActivity()).inflate(ResourceIds.layout.dialog_streaming_mode, null);
        CheckBox standardCheckBox = streamingModeView.findViewById(ResourceIds.id.standard_check_box);
        CheckBox alternateCheckbox = streamingModeView.findViewById(ResourceIds.id.alternate_check_box);
        settings = new PreferenceStore(requireContext());
        // Any stored value other than MODE_STANDARD preselects the alternate box.
        if (settings.getExportSavePosition() == MODE_STANDARD) {
            alternateCheckbox.setChecked(false);
            standardCheckBox.setChecked(true);
        } else {
            standardCheckBox.setChecked(false);
            alternateCheckbox.setChecked(true);
        }
        // Runs after the preselection so it overrides it, and the standard mode is saved here
        // before the user makes any choice.
        if (TextUtils.isEmpty(StorageUtil.getStoragePath(requireContext(), true))) {
            standardCheckBox.setChecked(true);
            alternateCheckbox.setChecked(false);
            alternateCheckbox.setEnabled(false);
            settings.setExportSavePosition(MODE_STANDARD);
        }
        standardCheckBox.setOnClickListener(v -> onStandardChecked(alternateCheckbox, v));
        alternateCheckbox.setOnClickListener(v -> onAlternateChecked(standardCheckBox, v));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ResourceIds.style.InfoDialog);
        builder.setView(streamingModeView);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the width and height dimens each time the dialog resumes.
        setSizeFromResources(ResourceIds.dimen.dialog_width, ResourceIds.dimen.dialog_height, true);
    }
}
