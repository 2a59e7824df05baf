/*
 * Video-mode recording row that mirrors the volume label into a separate floating TextView set
 * through setTimeViews. The TextView is placed just above the seek bar while the user drags or
 * holds a step button. bindTimeListeners replaces the default callback, so it must come after
 * bindItem has made the controller. The text is updated only once setTimeViews has supplied a
 * view.
 */
package jp.co.draratro.mc.musicpro.ui.view.volume;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.MainHandler;

public class ItemViewVolumeRecordingVideo extends ItemViewVolumeRecording {

    private TextView timeText;
    private Runnable hideRunnable;
    /**
     * Static, so it is shared by every instance. Showing the label in one row affects the hide
     * timing in all rows.
     */
    private static long lastShownTime;
    private final static int HIDE_DELAY_MS = 1000;

    public ItemViewVolumeRecordingVideo(Context context) {
        super(context);
    }

    public ItemViewVolumeRecordingVideo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemViewVolumeRecordingVideo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayout() {
        return R.layout.item_view_volume_recording_video;
    }

    /**
     * setCallback runs setupSeekBar again, which reloads the bar from the track volume and sends a
     * non-user notify.
     */
    public void bindTimeListeners() {
        controller.setCallback(new VolumeSeekController.SeekCallback() {
            @Override
            protected void onProgressUpdated(VolumeSeekController controller, int progress, boolean fromUser) {
                super.onProgressUpdated(controller, progress, fromUser);
                if (timeText != null) {
                    timeText.setText(controller.valueText.getText());
                }
            }

            @Override
            public void onTrackingChanged(boolean tracking) {
                setTimeDisplayed(tracking);
            }
        });
    }

    public void setTimeViews(TextView timeText, Runnable hideRunnable) {
        this.timeText = timeText;
        this.hideRunnable = hideRunnable;
    }

    private void positionTimeText() {
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) timeText.getLayoutParams();
        int[] bar = new int[2];
        controller.seekBar.getLocationInWindow(bar);
        // Centers the label over the bar and puts its bottom at the bar's top. For example, a bar
        // at (100, 500) that is 400 wide, with an 80×40 label, gives a start margin of 100 +
        // (400−80)/2 = 260 and a top margin of 460. The cast needs a ConstraintLayout parent.
        int labelStartX = bar[0] + (controller.seekBar.getWidth() - timeText.getWidth()) / 2;
        layoutParams.topMargin = bar[1] - timeText.getHeight();
        layoutParams.setMarginStart(labelStartX);
        timeText.setLayoutParams(layoutParams);
    }

    private void setTimeDisplayed(boolean show) {
        if (timeText != null) {
            if (show) {
                MainHandler.getInstance().removeCallbacks(hideRunnable);
                positionTimeText();
                lastShownTime = System.currentTimeMillis();
                if (timeText.getText() != controller.valueText.getText()) {
                    timeText.setText(controller.valueText.getText());
                }
                timeText.setVisibility(VISIBLE);
            } else if (controller.increaseButton.isEnabled() && controller.decreaseButton.isEnabled() && System.currentTimeMillis() - lastShownTime > HIDE_DELAY_MS) {
                timeText.setVisibility(INVISIBLE);
            } else {
                MainHandler.getInstance().postDelayed(hideRunnable, HIDE_DELAY_MS);
            }
        }
    }
}
