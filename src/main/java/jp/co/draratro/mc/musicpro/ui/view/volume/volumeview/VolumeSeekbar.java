package jp.co.draratro.mc.musicpro.ui.view.volume.volumeview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Volume seek bar.
 *
 */

public class VolumeSeekbar extends AppCompatSeekBar {

    /**
     * Initializes a new instance of the {@link VolumeSeekbar} class.
     *
     * @param context The context.
     */
    public VolumeSeekbar(@NonNull Context context) {
        super(context);
    }

    /**
     * Initializes a new instance of the {@link VolumeSeekbar} class.
     *
     * @param context The context.
     * @param attrs   The attribute set.
     */
    public VolumeSeekbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initializes a new instance of the {@link VolumeSeekbar} class.
     *
     * @param context  The context.
     * @param attrs    The attribute set.
     * @param defStyle The default style.
     */
    public VolumeSeekbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only delegates to the superclass. Unlike VolumeSwitch and VolumeControlButton, the bar is
     * not dimmed when disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

}
