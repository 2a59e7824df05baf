/*
 * Shows a two-option popup above the selection bounds and routes each option to a listener the
 * caller supplies. Option one closes the popup, shows an overwrite confirmation dialog and resets;
 * confirming runs the secondary listener, but only for orchestra projects. Option two closes the
 * popup and, again only for orchestra projects, resets and runs the primary listener. Both
 * listeners are set from outside through the setters and may be null.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.util;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class SimplePopupMenu extends WaveformEditorBase {
    private View.OnClickListener primaryClickListener;
    private View.OnClickListener secondaryClickListener;

    /**
     * The OK button's label comes from OVERWRITE_OK_LABEL, and the cancel button gets no listener.
     */
    private void showOverwriteDialog() {
        new DialogNormal<>()
                .setTitle(ResourceIds.String.OVERWRITE_TITLE)
                .setMessage(ResourceIds.String.OVERWRITE_MESSAGE)
                .setCancelButton(null)
                .setOkButton(ResourceIds.String.OVERWRITE_OK_LABEL,
                        (dialog, v) -> onDialogConfirm(dialog, v))
                .show();
    }

    // Centers the popup over the part of the anchor that is visible on screen.
    private int computePopupX(int anchorX, int anchorRight, int popupWidth) {
        // Same four-case horizontal centring as the region menu, except that the edge margin comes
        // from SIMPLE_POPUP_EDGE_MARGIN.
        int displayWidth = AppUtils.getWindowWidth();
        int margin = AppUtils.getDimensionSizeRes(
                ResourceIds.Drawable2.SIMPLE_POPUP_EDGE_MARGIN);
        if (anchorX <= margin && anchorRight > displayWidth) {
            return margin + (displayWidth - margin - popupWidth) / 2;
        }
        if (anchorX < margin && anchorRight < displayWidth) {
            return margin + (anchorRight - margin - popupWidth) / 2;
        }
        if (anchorX > margin && anchorRight > displayWidth) {
            return anchorX + (displayWidth - anchorX - popupWidth) / 2;
        }
        return (anchorX / 2) + (anchorRight - popupWidth) / 2;
    }

    private boolean onDialogConfirm(DialogNormal<?> d, View v) {
        // Nothing runs for a non-orchestra project or when no secondary listener is set.
        if (project.isOrchestra() && secondaryClickListener != null) {
            secondaryClickListener.onClick(v);
        }
        return false;
    }

    private void onOptionOneClick(View v) {
        // reset() runs right after the dialog is shown, not when the user answers it.
        dismissPopup();
        showOverwriteDialog();
        reset();
    }

    private void onOptionTwoClick(View v) {
        dismissPopup();
        // For a non-orchestra project, option two only closes the popup.
        if (project.isOrchestra()) {
            reset();
            if (primaryClickListener != null) {
                primaryClickListener.onClick(v);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void showPopup(View button, MenuType mode) {
        // An open popup is always closed and rebuilt here; the mode argument is not used.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (button == null) {
            return;
        }

        View rootView = LayoutInflater.from(AppUtils.getActivity())
                .inflate(ResourceIds.Mipmap.SIMPLE_MENU_LAYOUT, null);
        // The first option is found under the delete button id.
        TextView opt1 = rootView.findViewById(ResourceIds.Layout2.DELETE_BUTTON_ID);
        TextView opt2 = rootView.findViewById(ResourceIds.Layout2.OPTION_TWO_BUTTON_ID);
        opt1.setOnClickListener(this::onOptionOneClick);
        opt2.setOnClickListener(this::onOptionTwoClick);

        popupWindow = new PopupWindow(AppUtils.getActivity());
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(rootView);
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = rootView.getMeasuredWidth();
        int popupHeight = rootView.getMeasuredHeight();
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);

        // The popup is placed above the bounds' top by POPUP_GAP and is not made focusable.
        int posX = computePopupX(bounds[0], bounds[2], popupWidth);
        int posY = bounds[1] - popupHeight - AppUtils.getDimensionSizeRes(
                ResourceIds.Drawable2.POPUP_GAP);
        popupWindow.showAtLocation(button, Gravity.NO_GRAVITY, posX, posY);
        try {
            // baseTime records the start time as the popup opens, and falls back to 0 on
            // NullPointerException.
            baseTime = getStartTime();
        } catch (NullPointerException e) {
            LogUtils.errorWithThrowable("update old start time failed", e);
            baseTime = 0L;
        }
    }

    public void setSecondaryClickListener(View.OnClickListener secondaryClickListener) {
        this.secondaryClickListener = secondaryClickListener;
    }

    public void setPrimaryClickListener(View.OnClickListener primaryClickListener) {
        this.primaryClickListener = primaryClickListener;
    }

    @Override
    public boolean isMenuEnabled() {
        // Always reports the menu as enabled.
        return true;
    }

    public interface ActionListener {
        void onAction();
    }
}
