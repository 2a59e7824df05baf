/*
 * Button whose dimmed look follows its enabled state: setEnabled applies the normal enable change,
 * then dims the view exactly when it is disabled.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import jp.co.draratro.mc.musicpro.util.AppUtils;

public class TransButton extends AppCompatButton {

    public TransButton(@NonNull Context context) {
        super(context);
    }

    public TransButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TransButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Dimming is driven only from this override, so a direct AppUtils.setDimmed call elsewhere
        // stays until the next setEnabled.
        AppUtils.setDimmed(this, !enabled);
    }
}
