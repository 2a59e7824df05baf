/*
 * Drag shadow builder that draws the dragged view at full size, with the touch point at a set
 * horizontal offset and halfway down.
 */
package app.views;

import android.graphics.Point;
import android.view.View;

public class OffsetDragShadowBuilder extends View.DragShadowBuilder {
    private final View view;
    private int offset;

    public OffsetDragShadowBuilder(View view) {
        super(view);
        this.view = view;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        int viewHeight = view.getHeight();
        outShadowSize.set(view.getWidth(), viewHeight);
        // A negative offset is clamped to zero and written back to the field; for example, offset
        // -15 on a view 80 high gives touch point (0, 40).
        outShadowTouchPoint.set(offset = Math.max(offset, 0), viewHeight / 2);
    }
}
