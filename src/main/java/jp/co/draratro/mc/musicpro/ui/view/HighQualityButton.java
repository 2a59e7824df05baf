/*
 * A button that keeps its own enabled flag and does not disable the underlying view, so it still
 * gets clicks while "disabled". setEnabled changes the sound effects, background and dimming.
 * setOnClickListener wraps the caller's listener so that dispatchClick either runs it or, when
 * disabled, shows a toast explaining why.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class HighQualityButton extends AppCompatButton {

    private boolean enabled = false;
    private boolean inMerge = false;

    public HighQualityButton(Context context) {
        super(context);
    }

    public HighQualityButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighQualityButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When disabled, the merging message takes priority over the service-active message; if
     * neither applies, the click is dropped silently.
     */
    private void dispatchClick(View.OnClickListener listener, View view) {
        if (!enabled) {
            if (inMerge) {
                ViewUtil.showShortToastRes(MusicProApp.getAppContext(), R.string.wait_for_merging);
            } else if (HighQualityService.isServiceActive()) {
                ViewUtil.showShortToastRes(MusicProApp.getAppContext(), R.string.pro_rec_cuemark_detecting);
            }
        } else if (listener != null) {
            listener.onClick(view);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled is not called, so the view stays clickable and dispatchClick does the
        // gating.
        this.enabled = enabled;
        setSoundEffectsEnabled(enabled);
        setBackgroundResource(enabled ? R.drawable.selector_high_quality_with_bt : R.drawable.selector_high_quality);
        AppUtils.setDimmed(this, !enabled);
    }

    public void setInMerge(boolean isInMerge) {
        this.inMerge = isInMerge;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener onClickListener) {
        // Passing null still installs a wrapper, so disabled clicks continue to produce toasts.
        super.setOnClickListener((v) -> dispatchClick(onClickListener, v));
    }
}
