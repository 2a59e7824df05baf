/*
 * Turns touches on a TextureView into listener events: single taps become focus points, double
 * taps flip a remembered on/off state, and pinches become zoom start, step and end calls. Each
 * touch goes to a ScaleGestureDetector and then to a GestureDetector, and both call into the same
 * optional listener. A cancelled gesture is reported before either detector sees it. The listener
 * can be set or replaced at any time, and every callback checks it for null, so events before it
 * is set are dropped.
 */
package jp.co.draratro.mc.musicpro.shoots;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * Camera preview that reports taps (focus), double taps and pinches (zoom) to its listener.
 */
public class GestureTextureView extends TextureView {

    /**
     * Every event is delivered on the view's touch path; onZoom receives the relative change since
     * the previous scale step, not an absolute zoom level.
     */
    public interface GestureListener {
        void onDoubleTap(boolean state);

        void onZoom(float offset);

        void onFocus(float x, float y);

        void onZoomStart();

        void onZoomEnd();

        void onCancel();
    }

    private GestureListener listener;
    /**
     * Starts false and flips on each double tap, so the first double tap reports true, the second
     * false, and so on; it is not reset by cancel or zoom.
     */
    private boolean doubleTapState;
    private final GestureDetector tapDetector;
    private final ScaleGestureDetector scaleDetector;

    public GestureTextureView(Context context) {
        this(context, null);
    }

    public GestureTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onSingleTapConfirmed is used instead of onSingleTapUp, so a tap becomes a focus only
        // once GestureDetector has ruled out a second tap, and a double tap never also focuses.
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onFocus(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                doubleTapState = !doubleTapState;
                if (listener != null) {
                    listener.onDoubleTap(doubleTapState);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomStart();
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (listener != null) {
                    // The scale factor is the span ratio since the last scale event, so
                    // subtracting 1 gives a signed step: 1.05 becomes 0.05 (zoom in) and 0.98
                    // becomes -0.02 (zoom out).
                    listener.onZoom(detector.getScaleFactor() - 1f);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomEnd();
                }
            }
        });
    }

    public void setGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cancel is reported first, while the detectors still receive the event afterwards and
        // end their own gestures.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && listener != null) {
            listener.onCancel();
        }
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // Returning true consumes ACTION_DOWN, which is what keeps the rest of each gesture coming
        // to this view.
        return true;
    }
}
