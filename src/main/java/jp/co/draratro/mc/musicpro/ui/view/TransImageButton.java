/*
 * Image button whose dimmed look follows its enabled state: setEnabled applies the normal change,
 * then dims the view exactly when disabled.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import jp.co.draratro.mc.musicpro.util.AppUtils;

public class TransImageButton extends AppCompatImageButton {

    public TransImageButton(@NonNull Context context) {
        super(context);
    }

    public TransImageButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TransImageButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // VideoExportSettingView also dims this button on press and undims it on release through
        // the same helper, separately from this override.
        AppUtils.setDimmed(this, !enabled);
    }
}
