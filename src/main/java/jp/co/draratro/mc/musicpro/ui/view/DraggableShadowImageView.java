/*
 * Shows a cropped screenshot of part of a waveform as an invisible overlay view, which can then be
 * dragged with a system drag-and-drop shadow. attachShadow adds the view to the waveform's
 * ConstraintLayout parent and must run before updateShadow, which reads the scroll view, editor
 * state and shadow builder it stores. updateShadow sizes and places the overlay over the visible
 * part of the waveform. It posts a screenshot crop to the main handler and passes the width and
 * touch offset on to WaveformDragShadowBuilder. onTouchEvent starts the drag after a horizontal
 * move, but only when canMove is set and the laid-out width matches shadowWidth.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOError;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;

public class DraggableShadowImageView extends AppCompatImageView {
    /**
     * A move must travel more than this many pixels horizontally from the down position before a
     * drag can start.
     */
    private static final int DRAG_START_DISTANCE = 10;
    /**
     * Added to the track index to form this view's id. A parent layout can then hold at most one
     * shadow per track, and that shadow can be found and removed by the id.
     */
    private static final int SHADOW_ID_OFFSET = 123;
    /**
     * Inset in dp, trimmed from the edges of an EditorWaveView shadow where the view's start or
     * end sits on a marker.
     */
    private static final float EDITOR_SHADOW_INSET = 2.5f;
    private boolean canMove;
    private float touchDownX;
    private ConstraintLayout parentLayout;
    /**
     * Width of the enclosing scroll view. It is read on the first attach that finds one, and it
     * also seeds shadowWidth.
     */
    private int scrollViewWidth;
    /**
     * Recomputed on every update. onTouchEvent compares it with the real width, so no drag starts
     * before the new layout params are applied.
     */
    private int shadowWidth;
    private ConstraintLayout.LayoutParams shadowLayoutParams;
    private WaveformEditorBase waveformState;
    private WaveformDragShadowBuilder dragShadow;
    /**
     * Distance from the shadow's left edge to the touch point, passed to the builder as the touch
     * point x.
     */
    private int leftOffset;
    private HorizontalScrollView scrollView;

    public DraggableShadowImageView(@NonNull Context context) {
        super(context);
    }

    /**
     * Clips the shadow so it stops above the bottom offset and margin of the window. For example,
     * a view at window y 1500 with height 600, in a window 2000 high with 100 of offsets, gets
     * min(400, 600) = 400.
     */
    private int getShadowHeight(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float bottomOffset = AppUtils.getDimensionSize(ResourceIds.Drawable2.shadow_bottom_offset) + AppUtils.getDimensionSize(ResourceIds.Drawable2.shadow_bottom_margin);
        int bottomMostHeight = (int) (AppUtils.getWindowHeight() - location[1] - bottomOffset);
        return Math.min(bottomMostHeight, view.getHeight());
    }

    /**
     * Finds the left of the shadow, in waveform coordinates, from the part scrolled past the
     * waveform's start (never below zero) plus viewStart and delta. If the shadow would run past
     * viewEnd, and the waveform is wider than the scroll view, it is pinned so that it ends at
     * viewEnd. For example, with scrollX 900, scrollOffset 100, viewStart 0, delta 0, viewEnd 1200
     * and shadowWidth 600: 800 + 600 > 1200 gives 600. It also sets leftOffset to x minus that
     * left plus delta.
     */
    private int computeShadowX(int viewStart, int viewEnd, int x, int delta, int scrollOffset) {
        int maxWidth = Math.max(scrollView.getScrollX() - scrollOffset, 0);
        maxWidth = maxWidth + viewStart + delta;

        int viewWidth = viewEnd - viewStart;

        // A shadow never gets wider than the waveform span itself.
        if (shadowWidth > viewWidth) {
            shadowWidth = viewWidth;
        }
        int trueMaxWidth = maxWidth;
        if (maxWidth + shadowWidth > viewEnd && viewWidth > scrollViewWidth) {
            trueMaxWidth = viewEnd - shadowWidth + delta;
        }
        leftOffset = x - trueMaxWidth + delta;
        return trueMaxWidth;
    }

    /**
     * Takes a fresh screenshot and cuts out subRect. The right edge is clamped to the screenshot
     * width, and nothing is done if the width that remains is zero or less.
     */
    private void cropShadowBitmap(Rect subRect) {
        Bitmap screenShot = AppUtils.getScreenshot();
        if (subRect.right > screenShot.getWidth()) {
            subRect.right = screenShot.getWidth();
        }
        if (subRect.right - (subRect.left) <= 0) {
            return;
        }
        screenShot = Bitmap.createBitmap(screenShot, subRect.left, subRect.top, subRect.right - (subRect.left), subRect.bottom - (subRect.top));
        setImageBitmap(screenShot);
    }

    private void setShadowBitmap(Rect subRect) {
        // The crop is posted rather than done at once, so it runs on the main thread on a later
        // pass of its loop.
        MainHandler.getInstance().post(() -> cropShadowBitmap(subRect));
    }

    /**
     * Replaces any earlier shadow for this track, then lazily creates the builder and layout
     * params once. It returns before adding the view when no scroll view encloses the layout. In
     * that case shadowLayoutParams stays null on a first call, and updateShadow does nothing.
     */
    public void attachShadow(View waveformView, int trackIndex, WaveformEditorBase drawerState) {
        waveformState = drawerState;
        parentLayout = (ConstraintLayout) waveformView.getParent();
        int adjustedId = trackIndex + SHADOW_ID_OFFSET;
        View prevShadow = parentLayout.getViewById(adjustedId);
        if (prevShadow != null) {
            parentLayout.removeView(prevShadow);
        }
        if (dragShadow == null) {
            dragShadow = new WaveformDragShadowBuilder(this);
        }

        scrollView = AppUtils.getParentScrollView(parentLayout);
        if (scrollView == null) {
            return;
        }
        if (scrollViewWidth == 0) {
            scrollViewWidth = scrollView.getWidth();
            shadowWidth = scrollViewWidth;
        }
        if (shadowLayoutParams == null) {
            // The params are created once at the waveform's current size. updateShadow later
            // overwrites their width and height.
            shadowLayoutParams = new ConstraintLayout.LayoutParams(waveformView.getWidth(), waveformView.getHeight());
        }

        shadowLayoutParams.startToStart = waveformView.getId();
        shadowLayoutParams.endToEnd = parentLayout.getId();
        shadowLayoutParams.topToTop = waveformView.getId();
        shadowLayoutParams.horizontalWeight = 0;

        // The overlay is added hidden. Only its bitmap and bounds are prepared here.
        setVisibility(INVISIBLE);
        setId(adjustedId);
        parentLayout.addView(this, shadowLayoutParams);
    }

    /**
     * Uses the parent stored by attachShadow, so it needs an earlier attach.
     */
    public void detachShadow(int trackIndex) {
        View shadow = parentLayout.getViewById(trackIndex + SHADOW_ID_OFFSET);
        if (shadow != null) {
            parentLayout.removeView(shadow);
        }
    }

    /**
     * Sizes the shadow to the visible part of the waveform. It starts at the waveform's left edge
     * on screen, or at zero if that edge has scrolled off, and ends at the earlier of the scroll
     * view's right edge and the waveform's end. For example, with scroll view width 1000, x 300,
     * scrollX 100, viewStart 0 and viewEnd 1500: startX is 200, and the width is min(800, 1700 −
     * 200) = 800.
     */
    public void updateShadow(View waveformView, int viewStart, int viewEnd, int xInView, int scrollX, int x, int markerA, int markerB, boolean isOverlapping) {

        if (shadowLayoutParams != null && !waveformState.isMenuEnabled()) {
            // Only a negative scrollX is kept, as the delta passed to computeShadowX. Zero or
            // positive values become 0.
            int pointsXOffest = scrollX > 0 ? 0 : scrollX;

            int[] viewCoords = new int[2];
            waveformView.getLocationInWindow(viewCoords);
            int h = getShadowHeight(waveformView);
            int offsetFinal = (int) AppUtils.getDimensionSize(ResourceIds.Drawable2.shadow_x_offset);
            int startX = Math.max(x - scrollView.getScrollX(), 0);
            int maxShadowEnd = viewEnd - viewStart + x - scrollView.getScrollX();
            int maxWidthFinal = scrollViewWidth - startX;
            int maxWidthAligned = maxShadowEnd - startX;
            shadowWidth = Math.min(maxWidthFinal, maxWidthAligned);
            startX += offsetFinal;
            if (waveformView instanceof EditorWaveView) {
                int inset = AppUtils.dpToPx(EDITOR_SHADOW_INSET);
                // The end is trimmed only when the width was limited by the waveform's end, not by
                // the scroll view, and that end is markerB.
                if (shadowWidth == maxWidthAligned && viewEnd == markerB) {
                    shadowWidth -= inset;
                }
                // The start is trimmed only when the waveform's left edge is on screen and sits at
                // markerA.
                if (x - scrollView.getScrollX() >= 0 && viewStart == markerA) {
                    startX += inset;
                    shadowWidth -= inset;
                }
                if (isOverlapping) {
                    h -= inset;
                }
            }

            // Screen region to copy, in window coordinates. Its top is the waveform's window y and
            // its height is the clipped height.
            Rect subRect = new Rect(startX, viewCoords[1], startX + shadowWidth, viewCoords[1] + h);

            shadowLayoutParams.width = shadowWidth;
            shadowLayoutParams.height = h;
            setLayoutParams(shadowLayoutParams);
            setX(startX);
            try {
                setShadowBitmap(subRect);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int shadowLeft = computeShadowX(viewStart, viewEnd, xInView, pointsXOffest, x);
            // Gives the same value that computeShadowX stored in leftOffset for these arguments.
            leftOffset = xInView - shadowLeft + pointsXOffest;

            dragShadow.setShadowWidth(shadowWidth);
            dragShadow.setShadowOffsetX(leftOffset);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
             // Every event is consumed, because the method returns true on all paths. A down event
             // only records its x.
             switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (canMove && Math.abs(event.getX() - touchDownX) > DRAG_START_DISTANCE
                        && (getHeight() > 0 && getWidth() > 0 && getWidth() == shadowWidth)) {
                    // When the builder or state is missing, or the menu is enabled, the move is
                    // consumed with no drag. A drag also needs a selection mode other than NONE.
                    if (dragShadow != null && waveformState != null && !waveformState.isMenuEnabled()) {
                        if (waveformState.getMode() == WaveformEditorBase.SelectionMode.NONE) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                    // No clip data is passed. This view is given as the local state, so drop
                    // targets in this process can tell what is being dragged.
                    startDragAndDrop(null, dragShadow, this, 0);
                }
                break;
        }
        } catch (IOError e) {
            e.printStackTrace();
        }
        return true;

    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

}
