/*
 * An abstract frame source whose subclasses supply a render task that runs on its own
 * single-thread executor. startRendering replaces the SurfaceTexture, sizes it and the effect
 * pipeline, prepares a new task at the last setPosition value and submits it. While running, the
 * task calls renderFrame to push the transform into the effects and notify the listener, and calls
 * finish when done. The surface is freed only once stopRendering has marked it cancelled and
 * finish has marked it finished, in either order, with the flags guarded by lock. signalReady and
 * awaitReady share the object monitor to hand over the ready flag.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NamedThreadFactory;
import jp.co.draratro.mc.musicpro.video.player.core.PlayerCore;
import jp.co.draratro.mc.musicpro.video.player.effects.EffectPipeline;

/**
 * A source of frames for the player, rendered by a task on its own thread.
 */
public abstract class VideoSource extends InputSourceSettings {

  private static final String TAG = "VideoProjectPlayer";

  private static final int FLAG_CANCELLED = 1;
  private static final int FLAG_FINISHED = 2;
  /**
   * Equals FLAG_CANCELLED | FLAG_FINISHED (1 | 2 = 3); releaseSurface compares state to this value
   * exactly.
   */
  private static final int FLAG_CANCELLED_AND_FINISHED = 3;

  /**
   * Caps awaitReady, so a caller blocks at most about 500 ms even if signalReady is never called.
   */
  private static final long AWAIT_TIMEOUT_MS = 500;

  public interface CompletionListener {
    void onCompleted(boolean isCounted);
  }

  private static final int FLAG_STOP_REQUESTED = 1;
  /**
   * Guards state and the surface swap between the render thread's finish and the caller's start or
   * stop.
   */
  private final Object lock = new Object();
  private InputSourceListener listener;
  private CompletionListener completionListener;
  private ExecutorService executor;
  private Future<?> renderFuture;
  /**
   * Bit set built from FLAG_CANCELLED and FLAG_FINISHED; cleared to 0 by startRendering and after
   * each release.
   */
  private int state;

  protected volatile boolean ready = false;
  protected SurfaceTexture surfaceTexture;

  protected Bitmap thumbnail;
  private final EffectPipeline effects = new EffectPipeline();
  private final long sourceId;
  private final int trackIndex;

  public VideoSource(long sourceId, int trackIndex) {
    this.sourceId = sourceId;
    this.trackIndex = trackIndex;
    // Field initializers run before this body, so transformMatrix is already allocated; it stays
    // identity until the first updateFrame.
    Matrix.setIdentityM(transformMatrix, 0);
  }

  // The surface is released only once rendering was both cancelled and finished.
  private void releaseSurface() {
    // Example: stopRendering sets state to 1, then finish ORs in 2, giving 3; the surface is
    // released and state reset, whichever call came first.
    if (surfaceTexture != null && state == FLAG_CANCELLED_AND_FINISHED) {
      surfaceTexture.release();
      surfaceTexture = null;
      state = 0;
    }
  }

  public boolean isStillSource() {
    return isVideoInputSource();
  }

  public boolean isSubtitleSource() {
    return (this instanceof SubtitleInputSource);
  }

  public abstract boolean hasAudioTrack();

  public abstract boolean usesDecoder();

  public abstract boolean hasRenderedFrame();

  public abstract boolean isEndless();

  public boolean hasNewFrame() {
    return true;
  }

  public boolean isVideoInputSource() {
    return (this instanceof VideoInputSource);
  }

  protected abstract RenderTask createRenderTask();

  public synchronized void signalReady() {
    ready = true;
    notifyAll();
  }

  public Bitmap bitmap;

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  protected void setBufferSize(SurfaceTexture surfaceTexture, int width, int height) {
    surfaceTexture.setDefaultBufferSize(width, height);
  }

  public void setWaitForFirstFrame(boolean waitForFirstFrame) {
    // NOP
  }

  public void setListener(InputSourceListener listener) {
    this.listener = listener;
  }

  public void setCompletionListener(CompletionListener listener) {
    this.completionListener = listener;
  }

  private long position;

  public void setPosition(long positionUs) {
    this.position = positionUs;
  }

  public void setSilent(boolean silent) {
    // NOP
  }

  public void startRendering(int width, int height, int rotation) {
    synchronized (lock) {
      // An earlier surface is released at once here, and both flags are cleared for the new run.
      if (surfaceTexture != null) {
        surfaceTexture.release();
      }
      state = 0;
      surfaceTexture = new SurfaceTexture(-1);
    }
    surfaceTexture.setDefaultBufferSize(width, height);
    effects.setOutputSize(width, height, rotation);
    // The task is created only after the surface exists and is prepared at the stored position
    // before being submitted.
    renderTask = createRenderTask();
    setBufferSize(surfaceTexture, width, height);
    renderTask.prepare(position);
    // stopRendering shuts the executor down, so a restart needs a fresh one.
    if (executor == null || executor.isShutdown()) {
      executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(this));
    }
    renderFuture = executor.submit(renderTask);
  }

  private RenderTask renderTask;

  /**
   * Cancelling interrupts the render thread. A blocking stop waits up to one second, and only
   * for a source that uses a decoder.
   */
  public void stopRendering(boolean blocking) {
    if (renderFuture != null) {
      // Passing true interrupts the render thread if the task is running.
      renderFuture.cancel(true);
      renderFuture = null;
      renderTask.release();
      renderTask = null;
    }
    if (executor != null) {
      executor.shutdownNow();
      if (blocking && usesDecoder()) {
        try {
          executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          LogUtils.debugWithTag(TAG, "Got interruption.");
          // Restores the interrupt status swallowed by the catch.
          Thread.currentThread().interrupt();
        }
      }
    }
    synchronized (lock) {
      // If the task has not finished yet, the surface stays alive until its finish call completes
      // the flag pair.
      state |= FLAG_CANCELLED;
      releaseSurface();
    }
  }

  private final float[] transformMatrix = new float[16];

  public void updateFrame() {
    // surfaceTexture must be non-null, which holds only between startRendering and the matching
    // release.
    surfaceTexture.updateTexImage();
    surfaceTexture.getTransformMatrix(transformMatrix);
  }

  abstract class RenderTask implements Runnable {

    abstract boolean seek(long timeUs, boolean showFrame);

    protected void renderFrame() {
      try {
        // renderTask is nulled by stopRendering, so a frame arriving after a stop skips both the
        // effect update and the listener.
        if (renderTask != null) {
          effects.setTransform(renderTask.getAspectRatio(), getRotation(), getWidth(), getHeight(), isVideoInputSource());
          if (listener != null) {
            listener.onEvent(VideoSource.this);
          }
        }
      } catch (Exception e) {
        // Exceptions from the effects or the listener are logged so they do not end the render
        // thread.
        LogUtils.errorWithTagAndThrowable(TAG, "Got unexpected exception.", e);
      }
    }

    abstract void prepare(long positionUs);

    abstract float getAspectRatio();

    abstract void release();

    protected void reportProgress(int event) {
      if (listener != null) {
        listener.onStateChanged(event);
      }
    }

    /**
     * Frees the surface if a stop already happened, clears ready, then calls the completion
     * listener outside the lock.
     */
    protected void finish(boolean isCounted) {
      synchronized (lock) {
        state |= FLAG_FINISHED;
        releaseSurface();
        VideoSource.this.ready = false;
      }
      if (completionListener != null) {
        completionListener.onCompleted(isCounted);
      }
    }
  }

  public abstract int getWidth();

  protected abstract int getRotation();

  public abstract int getHeight();

  public void seekTo(long timeUs, boolean showFrame) {
    // Without a running task, only the effect time moves.
    if (renderTask != null) {
      renderTask.seek(timeUs, showFrame);
    }
    effects.setCurrentTime(timeUs);
  }

  public synchronized void awaitReady() {
    try {
      // A single timed wait, not a loop: it returns on notify, timeout or spurious wakeup, so
      // ready may still be false afterwards.
      if (!ready) {
        wait(AWAIT_TIMEOUT_MS);
      }
    } catch (InterruptedException e) {
      LogUtils.debugWithTag(TAG, e.getMessage());
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    VideoSource that = (VideoSource) o;
    // position changes through setPosition, so equality and hashCode shift after a seek position
    // is stored.
    return sourceId == that.sourceId && position == that.position && trackIndex == that.trackIndex;
  }

  @Override
  public int hashCode() {
    return Objects.hash(sourceId, position, trackIndex);
  }

  public void applyEffect(long startTimeUs, long durationUs, EffectSetting effectSettings) {
    effects.setEffect(startTimeUs, durationUs, effectSettings);
  }

  public boolean hasEffect() {
    return effects.hasActiveEffect();
  }

  protected PlayerCore.PlayerListener playerListener;

  public void setPlayerListener(PlayerCore.PlayerListener playerListener) {
    this.playerListener = playerListener;
  }

  @Nullable
  public Bitmap getThumbnail() {
    return thumbnail;
  }

  public EffectPipeline getEffects() {
    return effects;
  }

  public long getSourceId() {
    return sourceId;
  }

  public int getTrackIndex() {
    return trackIndex;
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  /**
   * Returns the texture transform matrix, updated by {@link #updateFrame()}.
   */
  @NonNull
  public float[] getTransformMatrix() {
    return transformMatrix;
  }
}
