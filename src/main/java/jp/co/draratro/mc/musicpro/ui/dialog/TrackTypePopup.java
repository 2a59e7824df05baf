/*
 * Full-screen popup that lets the user pick one track type from TrackType2.getTrackTypeForSelect.
 * It is built once in the constructor and shown with showAt. One radio button is added per type,
 * and the checked button's child position maps back into that list. Confirm is enabled only once a
 * type is selected and reports it through SelectionListener.onSelected. Cancel, or cancelSelection
 * while the popup is showing, reports cancel, and both close the popup first.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class TrackTypePopup {

    /**
     * Initial choice; when it matches no list position, nothing is preselected and Confirm stays
     * disabled until a button is checked.
     */
    private int selectedIndex;
    private Context context;
    private SelectionListener listener;
    private PopupWindow popup;
    /**
     * Type to report on Confirm; null until a button is checked or preselected.
     */
    private TrackType2 selectedType;

    public TrackTypePopup(Activity activity, LayoutInflater inflater, SelectionListener listener, int defaultIndex) {
        this.context = activity;
        this.selectedIndex = defaultIndex;
        this.listener = listener;
        buildPopup(inflater);

    }


    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    @SuppressLint({"InflateParams", "UseCompatLoadingForDrawables"})
    private void buildPopup(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceIds.Layout.popup_track_type, null);
        Button confirmBtn = (Button) view.findViewById(ResourceIds.Id.button_confirm);
        RadioGroup radiogroup = (RadioGroup) view.findViewById(ResourceIds.Id.radio_group_track_type);
        view.findViewById(ResourceIds.Id.button_cancel).setOnClickListener(v -> onCancelClick(v));
        confirmBtn.setOnClickListener(v -> onConfirmClick(v));
        confirmBtn.setEnabled(false);
        List<TrackType2> trackTypes = TrackType2.getTrackTypeForSelect();
        for (int i = 0; i < trackTypes.size(); i++) {
            String typeText = trackTypes.get(i).getTypeText();
            RadioButton rButton = (RadioButton) AppUtils.getActivity().getLayoutInflater().inflate(ResourceIds.Layout.item_track_type_radio, radiogroup, false);
            rButton.setText(typeText);
            radiogroup.addView(rButton);
            // The preselection happens before the change listener is attached below, so it does
            // not reach onTypeChecked or ProjectManager.
            if (i == selectedIndex) {
                selectedType = trackTypes.get(selectedIndex);
                rButton.setChecked(true);
                confirmBtn.setEnabled(true);
            }
        }
        radiogroup.setOnCheckedChangeListener((group, checkedId) -> onTypeChecked(trackTypes, confirmBtn, group, checkedId));
        popup = new PopupWindow(context);
        popup.setContentView(view);
        // Neither focusable nor touchable outside, and sized to match its parent in both
        // directions.
        popup.setOutsideTouchable(false);
        popup.setFocusable(false);
        popup.setBackgroundDrawable(context.getDrawable(ResourceIds.Drawable.popup_background));
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void onCancelClick(View v) {
        dismissPopup();
        if (listener != null) {
            listener.cancel();
        }
    }

    private void onConfirmClick(View v) {
        dismissPopup();
        if (listener != null) {
            listener.onSelected(selectedType);
        }
    }

    private void onTypeChecked(List<TrackType2> trackTypes, Button confirmBtn, RadioGroup group, int checkedId) {
        RadioButton rBtn = (RadioButton) group.findViewById(checkedId);
        // Example: checking the third button gives index 2, which selects trackTypes.get(2) and
        // passes 2 to setHighQualityType right away, before Confirm is pressed.
        int index = group.indexOfChild(rBtn);
        selectedType = trackTypes.get(index);
        ProjectManager.getInstance().setHighQualityType(index);
        confirmBtn.setEnabled(true);
    }

    public void cancelSelection() {
        // Reports cancel only when the popup was actually showing, so a call while it is hidden
        // has no effect.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            if (listener != null) {
                listener.cancel();
            }
        }
    }

    public boolean isShowing() {
        if (popup == null) {
            return false;
        }
        return popup.isShowing();
    }

    public void showAt(View anchorView) {
        // Centres the popup in the window of anchorView, with no offset.
        popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    public interface SelectionListener {
        void onSelected(TrackType2 trackType);

        void cancel();
    }
}
