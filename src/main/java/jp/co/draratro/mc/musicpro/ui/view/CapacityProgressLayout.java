/*
 * Shows progress by resizing itself inside a parent ConstraintLayout: each call rewrites its own
 * horizontal weight and width. setCapacityWidth stores the full pixel width and resets the view to
 * a 1 px sliver with weight 0. setStartPosition records where progress begins and sets the weight
 * to that start's fraction of the maximum. updatePosition then widens the view in proportion to
 * the progress made past that start.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class CapacityProgressLayout extends ConstraintLayout {

    private static final String TAG = "g0";
    private static final float HALF_RATIO = 0.5f;
    private static final float SMALL_RATIO = 0.4f;
    private static final float ZERO_RATIO = 0.0f;
    private static final int MIN_WIDTH = 1;
    private int startPosition = 0;
    private int capacityWidth = 0;

    public CapacityProgressLayout(Context context) {
        super(context);
    }

    public CapacityProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapacityProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void applyLayoutRatio(float layoutWeight, int width) {
        // The cast needs ConstraintLayout.LayoutParams, so the view must already sit in a
        // ConstraintLayout; the params are changed in place and set again so that a new layout
        // pass runs.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) getLayoutParams();
        lp.horizontalWeight = layoutWeight;
        // ConstraintLayout reads a width of 0 as match-constraint, so 0 is replaced by MIN_WIDTH.
        lp.width = width == 0 ? MIN_WIDTH : width;
        setLayoutParams(lp);
    }

    public void updatePosition(int maxPosition, int currentPosition) {
        // Positions before the recorded start leave the layout unchanged.
        if (currentPosition < startPosition) return;
        int remaining = maxPosition - (currentPosition - startPosition);

        // E.g. capacityWidth 300, max 100, start 20, current 50: width = ceil(300 × 30 / 100) =
        // 90, and weight = 20 / (100 − 30) ≈ 0.29.
        int width = (int) Math.ceil(capacityWidth * ((currentPosition - startPosition) / (float) maxPosition));
        float weight = ZERO_RATIO;

        if (startPosition > 0) {
            weight = (startPosition / (float) remaining);
        }

        applyLayoutRatio(weight, width);
    }

    public void setStartPosition(int maxPosition, int startPosition) {
        LogUtils.debug("setStartPosition():max = " + maxPosition + ", position = " + startPosition);

        this.startPosition = startPosition;

        float startPositionPct = startPosition / (float) maxPosition;
        float weight = capacityWidth * startPositionPct / capacityWidth;

        applyLayoutRatio(weight, MIN_WIDTH);
    }

    public int getStartPosition() {
        return this.startPosition;
    }

    public void setCapacityWidth(int width) {
        LogUtils.debug("setCapacity():width = " + width);

        this.capacityWidth = width;
        applyLayoutRatio(ZERO_RATIO, MIN_WIDTH);
    }
}
