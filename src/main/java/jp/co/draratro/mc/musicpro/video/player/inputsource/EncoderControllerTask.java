/*
 * Coordinates writing several encoders' output into one MediaMuxer. One MuxerWriteTask per encoder
 * runs on its own pool thread and reports its format through onFormatChanged. That call counts
 * down readyLatch and then blocks on muxerLatch, so the muxer starts only after every encoder is
 * ready, and all writers are released together. The controller then waits for every writer's
 * onWriteFinished and for the filler latch, and stops the encoders and the muxer. Whatever
 * happens, it shuts down the pool, releases the encoders, the muxer and the input surface, and
 * notifies the listener.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NamedThreadFactory;

public class EncoderControllerTask implements Runnable, MuxerWriteTask.MuxerListener {
    private static final String TAG = "VideoProjectPlayer";
    private final MediaMuxer muxer;
    /**
     * Copied from the constructor's list; releaseEncoders empties it.
     */
    private final List<MediaCodec> encoders = new ArrayList<>();
    /**
     * Zero until setMaxTimeUs is called; it is copied into each write task when startWriteTasks
     * runs.
     */
    private long maxTimeUs;
    private EncoderFinishedListener listener;
    /**
     * Owned by the caller; when null, no filler wait happens.
     */
    private final CountDownLatch fillerLatch;
    private CountDownLatch muxerLatch;
    private CountDownLatch readyLatch;
    private CountDownLatch finishedLatch;
    private ExecutorService executor;
    private final AtomicReference<Surface> surfaceRef;

    public EncoderControllerTask(MediaMuxer muxer, List<MediaCodec> encoders, CountDownLatch fillerLatch,
                          AtomicReference<Surface> surfaceRef) {
        this.muxer = muxer;
        this.fillerLatch = fillerLatch;
        this.encoders.addAll(encoders);
        this.surfaceRef = surfaceRef;
    }

    private MuxerWriteTask createWriteTask(MediaCodec encoder) {
        MuxerWriteTask muxerWriteTask = new MuxerWriteTask(muxer, encoder);
        muxerWriteTask.setListener(this);
        return muxerWriteTask;
    }

    private void runEncodingPipeline() {
        // Opens once every writer task has reported its format once.
        readyLatch = new CountDownLatch(encoders.size());
        // Released once the muxer has started
        muxerLatch = new CountDownLatch(1);
        finishedLatch = new CountDownLatch(encoders.size());

        startWriteTasks();

        try {
            try {
                startMuxer();

                finishedLatch.await();
            } catch (InterruptedException e) {
                LogUtils.debugWithTag(TAG, "Got interruption when await Encoder#1.");
                // Interrupts the writer threads. The InterruptedException has already cleared this
                // thread's interrupt status, so the awaits below still block normally.
                shutdownExecutor();
            }

            try {
                if (null != fillerLatch) {
                    fillerLatch.await();
                }
            } catch (InterruptedException e) {
                LogUtils.debugWithTag(TAG, "Got interruption when await Filler.");
            }

            try {
                // Waits again in case the first wait was interrupted; it returns at once when
                // every writer has already finished.
                finishedLatch.await();
            } catch (InterruptedException e) {
                LogUtils.debugWithTag(TAG, "Got interruption when await Encoder#2.");
            }

            stopEncoders();

            // A count of zero means startMuxer reached muxer.start, so a muxer that never started
            // is not stopped.
            if (0 == muxerLatch.getCount()) {
                stopMuxer();
            }
        } finally {
            shutdownExecutor();

            try {
                // Runs even when waiting or stopping threw, because it sits in a finally block;
                // the surface release is nested in a further finally.
                releaseEncoders();
                releaseMuxer();
            } finally {
                // Release the input surface
                surfaceRef.get().release();
            }
        }
    }

    private void releaseEncoders() {
        LogUtils.debugWithTag(TAG, "Signaling to encoders...");
        // Walks backwards from the end and removes each codec before releasing it, so the list
        // ends empty.
        final ListIterator<MediaCodec> iterator = encoders.listIterator(encoders.size());
        while (iterator.hasPrevious()) {
            MediaCodec next = iterator.previous();
            iterator.remove();
            next.release();
        }
        LogUtils.debugWithTag(TAG, "All encoders has been released.");
    }

    private void startMuxer() throws InterruptedException {
        LogUtils.debugWithTag(TAG, "Await encoder gets ready.");
        readyLatch.await();
        LogUtils.debugWithTag(TAG, "Start the muxer.");
        muxer.start();
        LogUtils.debugWithTag(TAG, "The muxer started; Signaling...");
        muxerLatch.countDown();
    }

    private void stopEncoders() {
        LogUtils.debugWithTag(TAG, "Signaling to encoders...");
        for (MediaCodec encoder : encoders) {
            encoder.stop();
        }
        LogUtils.debugWithTag(TAG, "All encoders has been stopped.");
    }

    private void stopMuxer() {
        LogUtils.debugWithTag(TAG, "Signaling to the muxer...");
        muxer.stop();
        LogUtils.debugWithTag(TAG, "The muxer has been stopped.");
    }

    @Override
    public void onWriteFinished() {
        LogUtils.debugWithTag(TAG, "onEncoderFinished()");
        finishedLatch.countDown();
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
        // Runs on a writer thread: it records readiness, then holds that thread until startMuxer
        // has started the muxer.
        readyLatch.countDown();
        try {
            muxerLatch.await();
        } catch (InterruptedException e) {
            LogUtils.debugWithTag(TAG, "Got interruption.");
            // Restores the interrupt status so the writer thread can see that it was cancelled.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onSampleWritten(long presentationTimeUs) {
    }

    void shutdownExecutor() {
        // shutdownNow interrupts running tasks and discards queued ones.
        executor.shutdownNow();
    }

    void releaseMuxer() {
        LogUtils.debugWithTag(TAG, "Signaling to the muxer...");
        muxer.release();
        LogUtils.debugWithTag(TAG, "The muxer has been released.");
    }

    public void setMaxTimeUs(final long maxTimeUs) {
        this.maxTimeUs = maxTimeUs;
    }

    public void setListener(EncoderFinishedListener listener) {
        this.listener = listener;
    }

    void startWriteTasks() {
        LogUtils.debugWithTag(TAG, "startEncodedDataWriteTasks...");
        // Each encoder needs its own thread. Every task blocks in onFormatChanged until all tasks
        // have reported, so a smaller pool would never let readyLatch reach zero.
        executor = Executors.newFixedThreadPool(encoders.size(),
                new NamedThreadFactory(this));
        for (MediaCodec encoder : encoders) {
            MuxerWriteTask dataWriteTask = createWriteTask(encoder);
            // setMaxTimeUs must be called before run, or 0 is passed.
            dataWriteTask.setMaxTimeUs(maxTimeUs);
            executor.submit(dataWriteTask);
            LogUtils.debugWithTag(TAG, "Create an EncodedDataWriteTask...");
        }
    }

    @Override
    public void run() {
        LogUtils.debugWithTag(TAG, "EncoderControllerTask Started...");
        try {
            runEncodingPipeline();
        } catch (Throwable t) {
            LogUtils.errorWithTagAndThrowable(TAG, "Unexpected fatal error.", t);
        } finally {
            LogUtils.debugWithTag(TAG, "EncoderControllerTask Finish...");
            // Reached after success or any error, so the listener always learns that the
            // controller has finished.
            if (null != listener) {
                listener.onFinished();
            }
        }
    }

    public interface EncoderFinishedListener {
        void onFinished();
    }
}
