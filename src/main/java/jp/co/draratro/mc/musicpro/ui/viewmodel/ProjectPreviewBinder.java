package jp.co.draratro.mc.musicpro.ui.viewmodel;

import video.display.AspectRatio;

import android.annotation.SuppressLint;
import android.graphics.Insets;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import jp.co.draratro.mc.musicpro.databinding.EditControlsBinding;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.util.LogUtils;

class ProjectPreviewBinder implements DefaultLifecycleObserver {
    /** Surface dimensions — -1 until first onSurfaceTextureAvailable. */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    /**
     * Gesture-semantic listener — one callback per *what the gesture means*.
     * Touch listener is the sole producer; viewModel is the sole consumer.
     */
    private interface PreviewGestureListener {
        /** Two-finger spread/pinch: adjust subtitle font size by scaleDelta. */
        void onScale(float scaleDelta);
        /** Gesture ended: commit the subtitle edit. */
        void onScaleEnd();
        /** One-finger drag: reposition subtitle by dx/dy. */
        void onPan(float dx, float dy);
        /** Two-finger rotation: apply angleDelta to subtitle angle. */
        void onRotate(int angleDelta);
    }

    /** Single-finger tap threshold. */
    private static final int TAP_DURATION_MS = 200;
    private static final int TAP_SLOP_PX = 20;

    /** Dead-zones: ignore gestures smaller than this. */
    private static final float SCALE_THRESHOLD = 0.1f;

    private final VideoEditorViewModel viewModel;
    private final EditControlsBinding binding;
    private final LifecycleOwner lifecycleOwner;

    /** TextureView added to the container after the aspect ratio is known. */
    private TextureView textureView;

    // --- Touch tracking fields ---
    private final PointF downPoint = new PointF();
    private final PointF lastPoint = new PointF();
    private boolean tapEligible = true;
    private boolean edgeTouch;
    private float initialPinchDistance;
    private float initialPinchAngle;

    /** Whether the aspect ratio observer has been registered. */
    private boolean aspectRatioObserved;

    /**
     * Forwards surface lifecycle events to the viewModel and records dimensions.
     */
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        private Surface surface;

        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
            surface = new Surface(texture);
            viewModel.onSurfaceReady(surface, width, height);
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
            // The player is released before the Surface it renders into. Returning true lets the
            // TextureView release the SurfaceTexture itself.
            viewModel.releasePlayer();
            surface.release();
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
            viewModel.resizeSurface(width, height);
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
            // no op
        }
    };

    /**
     * Forwards semantic gesture callbacks to the viewModel.
     */
    private final PreviewGestureListener gestureListener = new PreviewGestureListener() {
        @Override
        public void onScale(float scaleDelta) {
            // The player stays disabled until onScaleEnd runs on ACTION_UP. Pan and rotate do not
            // disable it.
            viewModel.setRotationLocked(true);
                viewModel.adjustSubtitleFontSize(scaleDelta);
            }

        @Override
            public void onScaleEnd() {
                viewModel.setRotationLocked(false);
                viewModel.applySubtitleEdit();
            }

        @Override
        public void onPan(float dx, float dy) {
            viewModel.updateSubtitlePosition(dx, dy);
        }

        @Override
        public void onRotate(int angleDelta) {
            viewModel.rotateSubtitle(angleDelta);
        }
    };

    /**
     * Turns touches on the preview container into taps and subtitle gestures.
     * Touches are ignored while the export settings view is visible.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While the export settings view is visible, every touch is consumed, so nothing
            // beneath the container receives it and no gesture state is updated.
            if (binding.videoExportSettingView.getVisibility() == View.VISIBLE) {
                return true;
            }

            Insets insets = view.getRootWindowInsets().getInsets(WindowInsets.Type.systemGestures());
            int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN -> {
                    float x = event.getX();
                    float y = event.getY();

                    downPoint.set(x, y);
                    CaptionEditor.getInstance().keepPreviousItem();

                    tapEligible = true;

                    // Downs inside the left or right system-gesture insets mark the whole sequence
                    // as an edge touch. Gestures are skipped, but a quick release still counts as
                    // a tap.
                    if (x < insets.left || x > view.getWidth() - insets.right) {
                        edgeTouch = true;
                        return true;
                    }
                    edgeTouch = false;
                    lastPoint.set(x, y);
                }

                case MotionEvent.ACTION_POINTER_DOWN -> {
                    // A second finger disqualifies the tap for the rest of the sequence. Only the
                    // next ACTION_DOWN resets it.
                    tapEligible = false;
                    if (edgeTouch) {
                        return true;
                    }

                    initialPinchDistance = computePinchDistance(event);
                    initialPinchAngle = computePinchAngle(event);

                    if (event.getPointerCount() == 2) {
                        MotionEvent.PointerCoords pcLast = new MotionEvent.PointerCoords();
                        // With exactly two pointers, 1 - actionIndex is the finger not causing
                        // this event. The pan anchor moves to that finger, so the next one-finger
                        // move does not jump.
                        event.getPointerCoords(1 - event.getActionIndex(), pcLast);
                        lastPoint.set(pcLast.x, pcLast.y);
                    }
                }
                case MotionEvent.ACTION_MOVE -> {
                    if (!tapEligible || !isTap(event)) {
                        tapEligible = false;
                        if (edgeTouch) {
                            return true;
                        }

                        // The offset is measured from lastPoint, which is set only on down and
                        // when the pointer count changes, not on each move.
                        if (event.getPointerCount() == 1) {
                            // one-finger pan
                            float dx = event.getX() - lastPoint.x;
                            float dy = event.getY() - lastPoint.y;
                            gestureListener.onPan(dx, dy);
                            break;
                        }

                        // Three or more fingers apply no gesture. The pinch helpers read only
                        // pointers 0 and 1.
                        if (event.getPointerCount() == 2) {
                            float newDist = computePinchDistance(event);
                            float deltaScale = newDist - initialPinchDistance;
                            if (Math.abs(deltaScale) > SCALE_THRESHOLD) {
                                gestureListener.onScale(deltaScale);
                            }

                            float newAngle = computePinchAngle(event);
                            float deltaAngle = newAngle - initialPinchAngle;
                            // SCALE_THRESHOLD is reused here as a dead-zone in degrees. The int
                            // cast truncates toward zero, so a delta of 0.9 passes the dead-zone
                            // but rotates by 0 and carries over to the next move.
                            if (Math.abs(deltaAngle) > SCALE_THRESHOLD) {
                                gestureListener.onRotate((int) (deltaAngle % 360));
                            }

                            // Re-baselines the distance after each move, so the next move reports
                            // only its own change. A distance going 100, 112, 115 gives
                            // onScale(12), then onScale(3). The angle baseline advances only by
                            // the whole degrees applied.
                            initialPinchDistance = computePinchDistance(event);
                            initialPinchAngle += (int) (deltaAngle % 360);
                            break;
                        }
                    }
                }
                case MotionEvent.ACTION_UP -> {
                    // A tap reports the down position, converted to surface coordinates. Before
                    // the first surface callback, the sizes are still -1.
                    if (tapEligible && isTap(event)) {
                        PointF surfacePoint = toSurfaceCoords(
                                downPoint.x, downPoint.y, surfaceWidth, surfaceHeight);
                        viewModel.selectSubtitleAt(surfacePoint.x, surfacePoint.y);
                    }

                    if (edgeTouch) {
                        return true;
                    }

                    // Every non-tap release ends here, including a plain one-finger pan. This
                    // re-enables the player and commits the edit.
                    if (!tapEligible) {
                        gestureListener.onScaleEnd();
                    }

                    break;
                }
                case MotionEvent.ACTION_POINTER_UP -> {
                    if (edgeTouch) {
                        return true;
                    }

                    if (event.getPointerCount() == 2) {
                        MotionEvent.PointerCoords pcLast = new MotionEvent.PointerCoords();
                        event.getPointerCoords(1 - event.getActionIndex(), pcLast);
                        lastPoint.set(pcLast.x, pcLast.y);
                    }
                }
                case MotionEvent.ACTION_CANCEL -> {
                    if (!edgeTouch && !tapEligible) {
                        gestureListener.onScaleEnd();
                    }
                }
            }
            return true;
        }
    };

    public ProjectPreviewBinder(VideoEditorViewModel viewModel, EditControlsBinding binding) {
        this.viewModel = viewModel;
        this.binding = binding;

        lifecycleOwner = binding.getLifecycleOwner();
        // Without an owner the binder is never registered, so this owner's lifecycle never
        // triggers onStart or onDestroy. No texture view or touch listener is installed.
        if (lifecycleOwner == null) {
            LogUtils.warnWithTag("VideoProject", "ProjectPreviewBinder LifecycleOwner is null.");
            return;
        }
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    /**
     * Replaces the container's content with a new TextureView sized to fit
     * the given aspect ratio, centered in the container.
     */
    private void createTextureView(AspectRatio aspectRatio) {
        // Any previous TextureView is dropped, so each new aspect ratio replaces the surface.
        // Detaching the old view destroys its texture, which releases the player through
        // surfaceListener.
        binding.progressContainer.removeAllViews();
        textureView = new TextureView(binding.getRoot().getContext());
        textureView.setSurfaceTextureListener(surfaceListener);
        Size size = computePreviewSize(aspectRatio);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                size.getWidth(),
                size.getHeight()
        );
        layoutParams.gravity = Gravity.CENTER;
        binding.progressContainer.addView(textureView, layoutParams);
    }

    /**
     * Posts the TextureView creation to the container's message queue.
     */
    private void postCreateTextureView(AspectRatio aspectRatio) {
        // Defers creation to a later message on the UI thread, giving the container a chance to be
        // measured first. computePreviewSize reads measured sizes, which are 0 before the first
        // measure.
        binding.progressContainer.post(() -> createTextureView(aspectRatio));
    }

    /**
     * Converts container coordinates to coordinates relative to the centered surface.
     */
    PointF toSurfaceCoords(float x, float y, int projectWidth, int projectHeight) {
        int containerWidth = binding.progressContainer.getWidth();
        int containerHeight = binding.progressContainer.getHeight();
        // Assumes the surface is centered in the container, as Gravity.CENTER sets it. For a
        // 1080x1920 container and a 1080x607 surface, y becomes y - 656.
        if (containerWidth != projectWidth) {
            x = x - (float) (containerWidth - projectWidth) / 2;
        }
        if (containerHeight != projectHeight) {
            y = y - (float) (containerHeight - projectHeight) / 2;
        }
        return new PointF(x, y);
    }

    private float pointDistance(PointF p1, PointF p2) {
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    private float computePinchDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float computePinchAngle(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        // Angle in degrees, within -180 to 180. Screen y grows downward, so a positive change is
        // clockwise.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Size with the given aspect ratio that fits inside the container (contain, no crop).
     */
    private Size computePreviewSize(AspectRatio aspectRatio) {
        Size containerSize = new Size(
                binding.progressContainer.getMeasuredWidth(),
                binding.progressContainer.getMeasuredHeight());

        int w = containerSize.getWidth();
        int h = containerSize.getHeight();

        int arWidth = aspectRatio.getRatio().getNumerator();
        int arHeight = aspectRatio.getRatio().getDenominator();

        // Compares integer quotients. For a 1080x1920 container at 16:9: sx=67, sy=213, so the
        // result is 1080x607. When the quotients tie (9:16 gives 120 and 120), the whole container
        // is used.
        int sx = w / arWidth;
        int sy = h / arHeight;

        Size size;
        if (sx > sy) {
            size = new Size(h * arWidth / arHeight, h);
        } else if (sx < sy) {
            size = new Size(w, w * arHeight / arWidth);
        } else {
            size = new Size(w, h);
        }
        return size;
    }

    /**
     * Tap means less than 200 ms since the gesture's first down and less than 20 px from
     * downPoint.
     */
    private boolean isTap(MotionEvent event) {
        return (event.getEventTime() - event.getDownTime()) < TAP_DURATION_MS
                && pointDistance(downPoint, new PointF(event.getX(), event.getY()))
                < TAP_SLOP_PX;
    }

    /**
     * Resizes the current TextureView to fit the current aspect ratio.
     */
    public void updateTextureViewSize() {
        AspectRatio aspectRatio = viewModel.getAspectRatio().getValue();
        if (aspectRatio != null && textureView != null) {
            Size size = computePreviewSize(aspectRatio);
            // Relies on the FrameLayout params set in createTextureView. Reusing the same object
            // keeps Gravity.CENTER.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            layoutParams.width = size.getWidth();
            layoutParams.height = size.getHeight();
            textureView.setLayoutParams(layoutParams);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onStart(@NonNull LifecycleOwner owner) {
        // Each aspect ratio emission queues a fresh TextureView.
        if (!aspectRatioObserved) {
            aspectRatioObserved = true;
            viewModel.getAspectRatio().observe(lifecycleOwner, aspectRatio ->  {
                postCreateTextureView(aspectRatio);
            });
        }

        binding.progressContainer.setOnTouchListener(touchListener);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

        binding.progressContainer.removeAllViews();
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }
}
