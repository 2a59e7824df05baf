/*
 * Drag shadow whose size and touch point come from values pushed by DraggableShadowImageView, not
 * from the dragged view's own width. Its width is the last shadowWidth set, and its height is the
 * view's current height.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.graphics.Point;
import android.view.View;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class WaveformDragShadowBuilder extends View.DragShadowBuilder {


    private final View dragView;
    private int shadowWidth;
    private int shadowOffsetX;

    public WaveformDragShadowBuilder(View dragView) {
        super(dragView);
        this.dragView = dragView;

    }


    public void setShadowWidth(int w) {
        shadowWidth = w;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        int height = dragView.getHeight();

        int width = shadowWidth;
        outShadowSize.set(width, height);

        // A negative offset is raised to 0, so the touch point is never left of the shadow.
        shadowOffsetX = Math.max(shadowOffsetX, 0);

        // The touch point sits at half the touch-area height, not at the touch's real y.
        int touchYOffset = (int) (AppUtils.getDimensionSize(ResourceIds.Drawable2.shadow_touch_area_height) / 2f);


        outShadowTouchPoint.set(shadowOffsetX, touchYOffset);
    }

    public void setShadowOffsetX(int offset) {
        this.shadowOffsetX = offset;
    }

}
