package jp.co.draratro.mc.musicpro.ui.view.volume.volumeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.RecyclerViewUtil;

/**
 * Volume control checkable button.
 */
public class VolumeControlButton extends AppCompatImageButton {

    /**
     * Volume control button ({@link VolumeControlButton}) enabled source.
     */
    public interface EnabledSource {

        /**
         * Get a value indicating whether the volume control button ({@link
         * VolumeControlButton}) is enabled.
         *
         * @return a value indicating whether the volume control button ({@link
         * VolumeControlButton}) is enabled.
         */
        boolean isEnabled();
    }

    /**
     * Stays null until bind is called; while null, updateEnabledState does nothing.
     */
    private EnabledSource enabledSource;
    private boolean translucent = false;
    /**
     * Gets a value indicating that this button is in a checked state.
     */
    boolean checked = false;

    /**
     * Initializes a new instance of the {@link VolumeControlButton} class.
     *
     * @param context The context.
     */
    public VolumeControlButton(@NonNull Context context) {
        super(context);
    }

    /**
     * Initializes a new instance of the {@link VolumeControlButton} class.
     *
     * @param context The context.
     * @param attrs   The attribute set.
     */
    public VolumeControlButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initializes a new instance of the {@link VolumeControlButton} class.
     *
     * @param context  The context.
     * @param attrs    The attribute set.
     * @param defStyle The default style.
     */
    public VolumeControlButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Registered with the data observer in bind, so each data change re-reads the enabled source.
     */
    private void refreshEnabledState() {
        updateEnabledState();
    }

    /**
     * Update appearance according to current state.
     */
    private void updateAppearance() {
        // Apply the view background.
        setBackgroundResource(translucent ? ResourceIds.Fraction.volume_control_button_translucent : ResourceIds.Fraction.volume_control_button);

        // Apply the content description.
        if (checked) {
            setContentDescription(AppUtils.getFormattedString(ResourceIds.String.volume_control_checked));
        } else {
            setContentDescription(AppUtils.getFormattedString(ResourceIds.String.volume_control_unchecked));
        }
    }

    /**
     * Handle the on click event.
     *
     * @param onClickListener The on click listener.
     * @param v               The source view.
     */
    private void handleClick(View.OnClickListener onClickListener, View v) {
        // The toggle runs before the listener, so the listener already sees the new checked value.
        // The background and description follow 300 ms later.
        setCheckedAnimated(!checked, true);

        // Is a click listener attached?
        if (onClickListener != null) {
            // Notify the click listener.
            onClickListener.onClick(v);
        }
    }

    /**
     * Bind the volume control button ({@link VolumeControlButton}) enabled source.
     *
     * @param dataObserver The data observer.
     * @param enabledSource The enabled source.
     */
    public void bind(RecyclerView.Adapter dataObserver, EnabledSource enabledSource) {
        this.enabledSource = enabledSource;
        RecyclerViewUtil.registerDataObserver(dataObserver, this::refreshEnabledState);
    }

    /**
     * Update the enabled state.
     */
    public void updateEnabledState() {
        // Is there an enabled source?
        if (enabledSource != null) {
            // Update on the UI thread.
            AppUtils.post(new Runnable() {
                @Override
                public void run() {
                    setEnabled(enabledSource.isEnabled());
                }
            });
        }
    }

    /**
     * Sets the button to a checked state, optionally after a delay.
     *
     * @param checked value.
     * @param delay whether the appearance update is delayed.
     */
    public void setCheckedAnimated(boolean checked, boolean delay) {
        // The field changes at once, even when the appearance update is delayed.
        this.checked = checked;

        // Get the action to process.
        Runnable updateAction = this::updateAppearance;

        // Delay or immediately update?
        if (delay) {
            // The key is this instance, so each VolumeControlButton posts under its own key.
            AppUtils.postDelayedReplacing(this, updateAction, 300);
        } else {
            updateAction.run();
        }
    }

    /**
     * Unlike a click, this applies the appearance immediately with no delay.
     */
    public void setChecked(boolean checked) {
        setCheckedAnimated(checked, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Dim the button, if not enabled.
        AppUtils.setDimmed(this, !enabled);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Intercept the current on click listener.
        super.setOnClickListener(v -> handleClick(l, v));
    }

    /**
     * Only stores the flag. The background changes on the next appearance update, from setChecked
     * or a click.
     */
    public void setVolumeControlBtnTranslucent(boolean translucent) {
        this.translucent = translucent;
    }
}
