/*
 * A dialog fragment that wraps a view supplied by the caller. Back presses and outside touches
 * never close it, its theme is chosen by setAltTheme, and it is sized on each resume from the
 * width and height given at construction.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import jp.co.draratro.mc.musicpro.R;

public class ViewDialog extends BaseDialog {
    public static final String TAG = "e";
    public View contentView;
    /**
     * Uses the alternate dialog theme when true.
     */
    private boolean altTheme = false;
    private int width;
    private int height;

    public ViewDialog() {
    }

    /**
     * width and height are passed unchanged to setSizeFromResources in onResume.
     */
    public ViewDialog(View view, int width, int height) {
        this.contentView = view;
        this.width = width;
        this.height = height;
    }

    public void setAltTheme(boolean altTheme) {
        this.altTheme = altTheme;
    }

    @Override
    public View getView() {
        return contentView;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A restored instance is dismissed, because the view and sizes live only in fields.
        if (savedInstanceState != null)
            dismiss();

        setCancelable(false);
        AlertDialog.Builder builder;
        if (altTheme) {
            builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_Alt);
        } else {
            builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        }
        builder.setView(contentView);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        setSizeFromResources(width, height, true);
    }
}
