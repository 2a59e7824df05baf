/*
 * Dialog with two tappable options, top and bottom, each passing a tap to the OptionListener set
 * with setListener. createContentView inflates the content, which is placed in an AlertDialog
 * using the app's dialog style.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.ResourceIds;

public class TwoOptionDialog extends BaseDialog {
    public static final String TAG = "n0";

    private OptionListener listener;
    private ConstraintLayout topOption;
    private ConstraintLayout bottomOption;

    /**
     * The listener is used without a null check, so setListener must be called before either
     * option can be tapped. A tap does not dismiss the dialog.
     */
    private void onTopClick(View v) {
        listener.onTopSelected();
    }

    private void onBottomClick(View v) {
        listener.onBottomSelected();
    }

    @SuppressLint("InflateParams")
    public View createContentView() {
        View inflate = LayoutInflater.from(getActivity()).inflate(ResourceIds.Layout.dialog_two_option, null);
        topOption = inflate.findViewById(ResourceIds.Id.option_top);
        topOption.setOnClickListener(v -> {
            onTopClick(v);
        });
        bottomOption = inflate.findViewById(ResourceIds.Id.option_bottom);
        bottomOption.setOnClickListener(v -> {
            onBottomClick(v);
        });
        return inflate;
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(), ResourceIds.Style.dialog_style);
        // The content is built fresh each time the dialog is created, replacing the stored option
        // views.
        mBuilder.setView(createContentView());
        return mBuilder.create();
    }

    public interface OptionListener {

        void onTopSelected();

        void onBottomSelected();
    }
}
