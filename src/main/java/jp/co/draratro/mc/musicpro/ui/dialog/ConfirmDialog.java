/*
 * Shows a yes/no confirmation dialog built from the download_confirm_dialog layout, optionally
 * given a list of projects that decides whether a description line appears. Callers register click
 * listeners through the setters before the user taps. Yes and no each dismiss the dialog first and
 * then pass the tapped view to the matching listener, while the close control only dismisses.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;

public class ConfirmDialog extends BaseDialog {
    public static final String TAG="c1";
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    /**
     * Set only by the second constructor, so it is null after the no-argument constructor; the
     * description then keeps the visibility its layout defines unless the app-wide flag hides it.
     */
    private List<Project> items;

    public ConfirmDialog(){
    }

    public ConfirmDialog(List<Project> items){
        this.items = items;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity())
                .inflate(R.layout.download_confirm_dialog, null);
        root.findViewById(R.id.download_confirm_button_yes).setOnClickListener(this::onPositiveClicked);
        root.findViewById(R.id.download_confirm_button_no).setOnClickListener(this::onNegativeClicked);
        root.findViewById(R.id.download_confirm_dialog_close).setOnClickListener(this::onDismissClicked);

        // When the app-wide flag is set, the description is always hidden. Otherwise it is made
        // visible only if at least one project reports isOnPreset, and keeps its layout default
        // otherwise. For example, with three projects where only the second is on a preset, the
        // loop shows the description and stops at that second project.
        if (MusicProApp.isHighQualityHidden()){
            root.findViewById(R.id.download_dialog_description).setVisibility(View.GONE);
        } else {
            if (items != null && !items.isEmpty()){
                for (Project item : items) {
                    if (item.isOnPreset()){
                        root.findViewById(R.id.download_dialog_description).setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }

        return root;
    }

    /**
     * Dismisses before calling the listener, so the dialog is already closing when the listener
     * runs; with a null listener, yes only closes.
     */
    private void onPositiveClicked(View view){
        dismiss();

        if (positiveListener != null){
            positiveListener.onClick(view);
        }
    }

    private void onNegativeClicked(View view){
        dismiss();

        if (negativeListener != null){
            negativeListener.onClick(view);
        }
    }

    /**
     * Unlike the yes and no handlers, this closes through the underlying Dialog and never notifies
     * either listener.
     */
    private void onDismissClicked(View view){
        getDialog().dismiss();
    }

    public void setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }
}
