/*
 * Image button that stays clickable while disabled and shows a short toast instead of running its
 * listener. setEnabled only records the flag and does not call the superclass, so the view's own
 * enabled state and look never change. setOnClickListener wraps each listener in dispatchClick,
 * which checks that flag at click time.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class EditPlayButton extends AppCompatImageButton {

    private boolean enabled = true;

    public EditPlayButton(Context context) {
        super(context);
    }

    public EditPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Even a null listener is wrapped, so the toast still appears while disabled.
        super.setOnClickListener(v -> dispatchClick(l, v));
    }

    // private clicklistener
    private void dispatchClick(View.OnClickListener l, View v) {
        if (!enabled) {
            ViewUtil.showShortToastRes(MusicProApp.getAppContext(), ResourceIds.String.edit_play_disabled_message);
        } else {
            if (l != null) {
                l.onClick(v);
            }
        }
    }
}
