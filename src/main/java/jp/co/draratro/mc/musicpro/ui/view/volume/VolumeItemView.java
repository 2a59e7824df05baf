/*
 * Base FrameLayout for a mixer volume row. Subclasses supply the layout, the long-press sweep time
 * and the state refresh. setup inflates the layout over a fixed background color. bind sets
 * visibility from recIdle, tells the listener and builds a new VolumeSeekController, which has no
 * views until the subclass calls bindViews.
 */
package jp.co.draratro.mc.musicpro.ui.view.volume;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public abstract class VolumeItemView extends FrameLayout {
    protected Project item;
    protected VolumeSeekController controller;

    OnShowChangeListener showListener;

    public interface OnShowChangeListener {
        void onShowChanged(boolean visible);
    }

    public VolumeItemView(Context context) {
        super(context);
    }

    public VolumeItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bind(MixerViewModel viewModel, Project item, boolean recIdle) {
        if (recIdle) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
        if (showListener != null) showListener.onShowChanged(recIdle);

        this.item = item;
        // Each bind replaces the controller, and the listener is told even when visibility did not
        // change.
        this.controller = new VolumeSeekController(item, viewModel, getStartToEndMaxTime());
    }

    protected void setup() {
        inflateLayout();
    }

    protected void inflateLayout() {
        setBackgroundColor(AppUtils.getColor(R.color.volume_item_background));
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        // setOnClickListener makes the view clickable even with a null listener, so taps on the
        // row's empty area stop at this view.
        setOnClickListener(null);
    }

    public abstract void refreshState();

    public abstract int getLayout();

    public abstract int getStartToEndMaxTime();

    public void setOnShowChangeListener(OnShowChangeListener l) {
        showListener = l;
    }
}
