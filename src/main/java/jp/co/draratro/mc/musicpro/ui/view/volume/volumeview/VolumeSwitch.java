package jp.co.draratro.mc.musicpro.ui.view.volume.volumeview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * Volume enable/disable switch.
 *
 */

public class VolumeSwitch extends SwitchCompat {

    /**
     * Initializes a new instance of the {@link VolumeSwitch} class.
     *
     * @param context The context.
     */
    public VolumeSwitch(@NonNull Context context) {
        super(context);
    }

    /**
     * Initializes a new instance of the {@link VolumeSwitch} class.
     *
     * @param context The context.
     * @param attrs   The attribute set.
     */
    public VolumeSwitch(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initializes a new instance of the {@link VolumeSwitch} class.
     *
     * @param context  The context.
     * @param attrs    The attribute set.
     * @param defStyle The default style.
     */
    public VolumeSwitch(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dimming follows the enabled state both ways, so re-enabling also clears the dim.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // This is the same dimming VolumeControlButton applies, so both controls look alike when
        // disabled.
        AppUtils.setDimmed(this, !enabled);
    }

}
