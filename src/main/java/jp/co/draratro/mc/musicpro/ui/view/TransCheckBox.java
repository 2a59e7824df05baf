/*
 * Check box whose dimmed look follows its enabled state: setEnabled applies the normal change
 * first, then dims the view exactly when it is disabled.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import jp.co.draratro.mc.musicpro.util.AppUtils;

public class TransCheckBox extends AppCompatCheckBox {

    public TransCheckBox(@NonNull Context context) {
        super(context);
    }

    public TransCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TransCheckBox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Runs after super so the view is already disabled or enabled when its look is updated.
        AppUtils.setDimmed(this, !enabled);
    }
}
