/*
 * Shows a track name in a dialog, falling back to "Track_1" when given null or an empty string.
 * onCreateDialog pins the window to the top-start corner without dimming, hides the system bars
 * where possible and makes the window non-focusable. onCreateView inflates the layout, and
 * bindViews fills it in and stores the button that runTutorial later hands to TutorialManager. As
 * a result, runTutorial passes null if called before the view is created.
 */
package ui.track;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.tutorial.TutorialManager;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class TrackNameDialog extends DialogFragment {
    private Button tutorialButton;
    private String trackName = "Track_1";

    public TrackNameDialog(String trackName) {
        if (trackName != null && !trackName.isEmpty()) {
            this.trackName = trackName;
        }
    }

    private void bindViews(View view) {
        TextView loopSwitchLabel = view.findViewById(R.id.loop_switch_label);
        SwitchCompat loopEnabledSwitch = view.findViewById(R.id.loop_switch);
        // Label and switch are shown or hidden together by the same AppUtils check.
        loopSwitchLabel.setVisibility(AppUtils.isMusicProExclusive() ? View.VISIBLE : View.GONE);
        loopEnabledSwitch.setVisibility(AppUtils.isMusicProExclusive() ? View.VISIBLE : View.GONE);

        // Kept in a field for runTutorial; it stays null until this method runs.
        tutorialButton = view.findViewById(R.id.execute_button);

        TextView trackNameText = view.findViewById(R.id.track_name);
        // Shows either the name given to the constructor or the default.
        trackNameText.setText(trackName);
    }

    @Override
    public int getTheme() {
        return R.style.TrackNameDialogTheme;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
            final WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            // getWindowInsetsController can return null, so the bars are hidden only when a
            // controller exists.
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
                controller.hide(WindowInsets.Type.navigationBars());
            }
            // FLAG_NOT_FOCUSABLE sends key input and focus to the window behind instead of this
            // dialog.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The two-argument inflate attaches the view to container when container is non-null, and
        // in that case returns container.
        View rootView = inflater.inflate(
                R.layout.dialog_track_name, container);
        bindViews(rootView);
        return rootView;
    }

    @NonNull
    @Override
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        return super.onGetLayoutInflater(savedInstanceState);
    }

    public void runTutorial() {
        // Passes the stored button under the TUTORIAL_EXECUTE_BUTTON key, with null as the third
        // argument.
        TutorialManager.getInstance().updateViewRect(tutorialButton, "TUTORIAL_EXECUTE_BUTTON", null);
    }
}
