/*
 * Plays a video clip as a decoder-backed source whose frames are decoded into the source's
 * SurfaceTexture. The render task's run thread creates the extractor and decoder and hands input
 * feeding and frame rendering to a two-thread pool. It then drains a task queue, so seeks and
 * render requests run in order on that one thread. A static list of started decoders is shared by
 * all instances, and releaseLastCodec frees the newest one unless it is the decoder recorded for
 * export. Two sync flags, read when the render task is constructed, can make waits for a position
 * also wait for a new surface frame.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import androidx.annotation.NonNull;

import app.errors.ProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.ui.VideoEditFragment;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NamedThreadFactory;
import jp.co.draratro.mc.musicpro.video.export.MediaCodecUtil;
import jp.co.draratro.mc.musicpro.video.model.Metadata;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.player.core.PlayerCore;
import jp.co.draratro.mc.musicpro.video.utils.VideoInfoLoader;

/**
 * The VideoInputSource defines playback of video source.
 *
 */
public class VideoInputSource extends VideoSource {

    /**
     * Supplies the size, rotation, Uri and path of the source.
     */
    protected final Metadata.VideoMetadata metadata;
    /**
     * Supplies the source duration, speed, start time and timeline scaling used while decoding.
     */
    public VideoInterval clip;

    /**
     * Set by decodeVideo, so that updateTime can toggle seeking on the input filler.
     */
    private FillInputBufferTask decodeWorker;

    /**
     * Written on the render task thread and read from other threads, hence volatile.
     */
    private volatile boolean updated = false;
    /**
     * Set by the SurfaceTexture callback and cleared by updateFrame.
     */
    private volatile boolean frameAvailable = false;

    /**
     * Each decoder started by decodeVideo is added here, and decodeVideo's finally block removes
     * it by matching toString.
     */
    private static final List<MediaCodec> activeCodecs = Collections.synchronizedList(new ArrayList<MediaCodec>());
    /**
     * toString of the last decoder handled by releaseLastCodec; decodeVideo's finally block skips
     * stopping a decoder with this name.
     */
    private static String lastCodecName = "";
    private static String exportCodecName = "";

    private boolean useSimpleSync;
    private boolean useOnceSync;

    public VideoInputSource(long id, Metadata.VideoMetadata metadata, VideoInterval clip, int timelineTrackId) {
        super(id, timelineTrackId);

        this.metadata = metadata;
        this.clip = clip;
    }

    private static List<MediaCodec> getActiveCodecs() {
        return activeCodecs;
    }

    private static String getLastCodecName() {
        return lastCodecName;
    }

    private static void setExportCodecName(String name) {
        exportCodecName = name;
    }

    /**
     * Handles only the newest decoder in the list: unless its toString equals the export name, it
     * is flushed, stopped and released. Either way its name becomes lastCodecName, so its own
     * decodeVideo does not stop it again, and any exception is only logged.
     */
    public static void releaseLastCodec() {
        if (getActiveCodecs() != null && getActiveCodecs().size() > 0) {
            int last_id = getActiveCodecs().size() - 1;
            try {
                String codecName = getActiveCodecs().get(last_id).toString();
                if (!codecName.equals(exportCodecName)) {//Do not close the export codec.
                    getActiveCodecs().get(last_id).flush();
                    getActiveCodecs().get(last_id).stop();
                    getActiveCodecs().get(last_id).release();
                    LogUtils.info("MediaCodec release last one: " + lastCodecName);
                } else {
                    LogUtils.info("MediaCodec release: last one is used for export video, so not need released " + lastCodecName);
                }
                lastCodecName = codecName;
            } catch (Exception e) {
                LogUtils.error(" MediaCodec release error: " + e.toString());
            }
        }
    }

    @Override
    public boolean usesDecoder() {
        return true;
    }

    /**
     * Only the picture is decoded here; the clip's sound is read by its BgmInterval's extractor.
     */
    @Override
    public boolean hasAudioTrack() {
        return false;
    }

    @Override
    public boolean hasRenderedFrame() {
        // True once markUpdatedAndRender has run; updateTime sets it back to false on every seek.
        return updated;
    }

    @Override
    public boolean isEndless() {
        return false;
    }

    @Override
    public boolean hasNewFrame() {
        return frameAvailable;
    }

    @Override
    protected RenderTask createRenderTask() {
        // Each new task reads the current sync flags in its constructor.
        return new VideoCreateTextureTask(metadata.getUri(), metadata.getPath(), playerListener);
    }

    @Override
    public void setWaitForFirstFrame(boolean waitForFirstFrame) {
        // Takes effect only for render tasks created after this call.
        useOnceSync = waitForFirstFrame;
    }

    @Override
    public void setSilent(boolean silent) {
        // Like the first-frame flag, this is read only when a render task is constructed.
        useSimpleSync = silent;
    }

    @Override
    public void updateFrame() {
        if (hasNewFrame()) {
            // The flag is cleared before the base update, so a frame that arrives during that
            // update sets it again and is handled on the next call.
            frameAvailable = false;
            super.updateFrame();
        }
    }

    @Override
    public long getDurationUs() {
        // Reports the clip's source duration, not its trimmed length.
        return clip.getSourceDurationUs();
    }

    @Override
    public float getPlaybackSpeed() {
        return clip.getSpeed();
    }

    @Override
    public int getHeight() {
        return metadata.getHeight();
    }

    /**
     * Overridden toString.
     *
     * @return toString of VideoInputSource.
     */
    @Override
    @NonNull
    public String toString() {
        return super.toString() + "{duration=" + getDurationUs() + " us" +
                ", cut-start=" + clip.getClipStartUs() +" us" +
                ", cut-end=" + clip.getClipDuration() +" us" +
                ", update=" + updated + ", video metadata=" + metadata + "}";
    }

    @Override
    public int getWidth() {
        return metadata.getWidth();
    }

    @Override
    public int getRotation() {
        return metadata.getRotation();
    }

    @Override
    public boolean isStillSource() {
        return false;
    }

    /**
     * run() decodes on its own thread, hands input filling and frame rendering to a two-thread
     * pool, and executes queued render and seek tasks from taskQueue until release.
     */
    private final class VideoCreateTextureTask extends RenderTask {

        private final static String TAG = "VideoCreateTextureTask";

        /**
         * Set true by run and cleared by release; the queue loop in decodeVideo keeps going while
         * it holds.
         */
        private boolean running;

        /**
         * put blocks once 1000 tasks are waiting; release uses add, which throws
         * IllegalStateException when the queue is full.
         */
        private final ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<>(1000);

        /**
         * Zero until createDecoder finds a video track.
         */
        private float aspectRatio;

        /**
         * Counted down once when the renderer finishes; after that, updateTime queues a render
         * instead of moving the clock.
         */
        private final CountDownLatch readyLatch = new CountDownLatch(1);

        private final PositionWaiter clock;

        private final Uri sourceUri;

        private final String sourcePath;

        private PlayerCore.PlayerListener callback;

        /**
         * Set by prepare and used in decodeVideo, so prepare must run before run.
         */
        private long startTimeUs;

        /**
         * Null when neither sync flag was set, and then no wait for a frame happens.
         */
        private final FrameSignal frameSync;

        /**
         * Creates a VideoCreateTextureTask from Uri.
         */
        public VideoCreateTextureTask(Uri sourceUri, String sourcePath, PlayerCore.PlayerListener callback) {
            LogUtils.debugWithTag("VideoProjectPlayer", TAG + " create...");

            this.sourceUri = sourceUri;
            this.sourcePath = sourcePath;
            this.callback = callback;

            // Each onWait first waits for a surface frame when a FrameSignal exists, then queues a
            // render on the task queue.
            clock = new PositionWaiter() {
                @Override
                protected synchronized void onWait() throws InterruptedException {
                    if (frameSync != null) {
                        frameSync.awaitFrame();
                    }
                    postRender();
                }
            };

            // Silent takes precedence when both flags are set: every wait may block up to 1 s.
            // The first-frame wait blocks only the first wait. Otherwise there is no frame wait.
            if (useSimpleSync) {
                frameSync = new FrameSignal();
            } else if (useOnceSync) {
                frameSync = new FrameSignal() {
                    private boolean firstWait = true; // Only block the first frame.

                    @Override
                    public synchronized void awaitFrame() throws InterruptedException {
                        if (firstWait) {
                            super.awaitFrame();
                            firstWait = false;
                        }
                    }
                };
            } else {
                frameSync = null;
            }

            // surfaceTexture comes from the base class; each new frame sets frameAvailable and
            // wakes any waiting FrameSignal.
            surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> onFrameAvailable(surfaceTexture));
        }

        /**
         * Uses the first track with a video MIME type: it selects that track, creates a decoder
         * for the type and configures it to render to the surface. It returns null when no track
         * is video; a 1920x1080 track gives (float) 1920 / 1080 = 1.7777778, with the cast keeping
         * integer division from truncating to 1.
         */
        private MediaCodec createDecoder(MediaExtractor extractor, Surface surface) throws ProcessingException, IOException {
            // Select the video track and create the decoder.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (VideoInfoLoader.isVideoMimeType(mimeType)) {
                    extractor.selectTrack(i);
                    MediaCodec decoder = MediaCodec.createDecoderByType(mimeType);
                    try {
                        decoder.configure(format, surface, null, 0);
                    } catch (IllegalStateException e) {
                        // A configure failure surfaces as ProcessingException, which run reports
                        // as progress -2.
                        throw new ProcessingException(e);
                    }
                    aspectRatio = (float) format.getInteger(MediaFormat.KEY_WIDTH) / format.getInteger(MediaFormat.KEY_HEIGHT);
                    return decoder;
                }
            }
            return null;
        }

        /**
         * The extractor, decoder, worker pool and task loop all live inside this call, and
         * everything is torn down before it returns.
         */
        private void decodeVideo() throws IOException, ProcessingException, IllegalArgumentException {

            final MediaExtractor extractor = MediaCodecUtil.createExtractor(sourcePath);
            // A missing extractor ends decoding quietly; run's finally still calls finish.
            if (extractor == null) {
                return;
            }
            final Surface surface = new Surface(surfaceTexture);
            MediaCodec videoDecoder = null;
            FillInputBufferTask decoderTask;
            RenderFrameTask renderTask;
            try {
                // While exporting, the newest running decoder is freed before another is created.
                if (VideoEditFragment.isExporting) {
                    releaseLastCodec();
                }
                videoDecoder = createDecoder(extractor, surface);
                // A decoder created while exporting at progress 30 is recorded as the export
                // decoder, so releaseLastCodec leaves it running.
                if (VideoEditFragment.exportProgress == 30 && VideoEditFragment.isExporting) {
                    LogUtils.info("MediaCodec create for video export : " + videoDecoder);
                    setExportCodecName(videoDecoder.toString());
                }
                if (videoDecoder != null) {

                    // An interruption during this 10 ms pause is only logged.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LogUtils.debugWithTag(TAG, " thread sleep");
                    }
                    // If start fails, the decoder is released and nulled so the finally block
                    // skips it; the rendering stop and completion callback happen only when a
                    // listener exists.
                    try {
                        videoDecoder.start();
                    } catch (MediaCodec.CodecException ce) {
                        videoDecoder.release();
                        videoDecoder = null;
                        if (callback != null) {
                            stopRendering(false);
                            callback.onComplete();
                        }
                        return;
                    }

                    getActiveCodecs().add(videoDecoder); //add codec to active codec list
                    // For example, a start of 2500 ms becomes 2,500,000 us, and the extractor
                    // lands on the sync sample at or before it.
                    long startUs = TimeUnit.MILLISECONDS.toMicros(clip.getStartTimeMs());
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    long seekUs = extractor.getSampleTime();
                    LogUtils.debugWithTag("VideoProjectPlayer",
                            "mStartTimeUs=" + this.startTimeUs + " us;" +
                                    " Seek extractor to " + startUs + " us;" +
                                    " actual seek time is " + seekUs + " us.");
                    // With a positive prepared start, a seek that landed on 0 is moved one sample
                    // forward. The extractor then seeks again to that time plus the scaled start:
                    // a sync at 2,000,000 us plus a scaled 500,000 us targets 2,500,000 us.
                    if (this.startTimeUs > 0) {
                        if (seekUs == 0) { // Skip the first key frame.
                            extractor.advance();
                            seekUs = extractor.getSampleTime();
                        }
                        extractor.seekTo(seekUs + clip.scaleToTimeline(startTimeUs),
                                MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    }

                    int deviceFrameRate = extractor.getTrackFormat(
                            extractor.getSampleTrackIndex()).getInteger(MediaFormat.KEY_FRAME_RATE);

                    // Two threads: one for the input filler and one for the frame renderer.
                    final ExecutorService workerPool = Executors.newFixedThreadPool(2, new NamedThreadFactory(VideoInputSource.this));

                    // Awaited during shutdown, so teardown waits for the filler to count it down.
                    final CountDownLatch decoderDoneLatch = new CountDownLatch(1);

                    decoderTask = new FillInputBufferTask(extractor, videoDecoder, null, decoderDoneLatch,
                            clip.getSpeed(), useSimpleSync, FillInputBufferTask.TYPE_VIDEO_INPUT);
                    decodeWorker = decoderTask;
                    // Seeking stays off until the first updateTime passes !isSeeking to the
                    // filler.
                    decodeWorker.setSeekEnabled(false);
                    workerPool.submit(decoderTask);

                    // onRenderFinished frees readyLatch and queues one more render;
                    // onFrameRendered marks frameSync ready only when a frame was produced.
                    renderTask = new RenderFrameTask(VideoInputSource.this.toString(),
                            clip, startTimeUs, null,
                            new RenderFrameTask.RenderCallback() {
                                @Override
                                public void onRenderFinished() {
                                    readyLatch.countDown();
                                    postRender();
                                }

                                @Override
                                public void onFrameRendered(boolean hasFrame) {
                                    if (frameSync != null && hasFrame) {
                                        frameSync.markReady();
                                    }
                                }
                            },
                            clock, videoDecoder, deviceFrameRate);
                    workerPool.submit(renderTask);

                    /* Tells the state that decoder has started */
                    VideoInputSource.this.signalReady();

                    try {
                        // Loop exits only after release clears running; its queued noop wakes
                        // take() so the flag is re-read.
                        while (running) {
                            taskQueue.take().run();
                        }

                        // shutdownNow interrupts both workers; the latches then hold teardown
                        // until each task has signalled.
                        workerPool.shutdownNow();
                        readyLatch.await();

                        decoderDoneLatch.await();
                    } catch (InterruptedException e) {
                        LogUtils.debugWithTag(TAG, this + " # Got interruption.");
                        // Clearing the interrupt flag lets the awaits below block instead of
                        // throwing immediately.
                        Thread.interrupted();
                    }

                    LogUtils.debugWithTag(TAG, " wordsThreadPool shutdownNow");
                    // On the normal path both latches are already zero, so this second shutdown
                    // and wait return at once; after an interruption they do the waiting.
                    workerPool.shutdownNow();

                    try {
                        // Wait until the decoder and the renderer tasks finish.
                        decoderDoneLatch.await();
                        readyLatch.await();
                    } catch (InterruptedException e) {
                        LogUtils.debugWithTag(TAG, "Got interruption exception.");
                    }
                }
            } finally {
                // A decoder whose name matches lastCodecName was already released by
                // releaseLastCodec, so only others are stopped, released and removed from the
                // list. Errors are logged, and the extractor and surface are released in every
                // case.
                try {
                    if (videoDecoder != null) {
                        if (!getLastCodecName().equals(videoDecoder.toString())) {
                            videoDecoder.stop();
                            videoDecoder.release();
                            LogUtils.debugWithTag(TAG, "videoDecoder stop:" + videoDecoder);
                            if (getActiveCodecs() != null && getActiveCodecs().size() > 0) {
                                for (int i = 0; i < getActiveCodecs().size(); i++) {
                                    if (getActiveCodecs().get(i).toString().equals(videoDecoder.toString())) {
                                        getActiveCodecs().remove(videoDecoder);
                                    }
                                }
                            }
                        } else {
                            LogUtils.debugWithTag(TAG, "videoDecoder ALREADY STOPPED " + getLastCodecName());
                        }
                    }
                } catch (Exception e) {
                    LogUtils.error("MediaCodec stop exception:" + e);
                }
                extractor.release();
                surface.release();
            }
        }

        /**
         * If interrupted while the queue is full, this render is dropped and the interrupt flag is
         * restored.
         */
        private void postRender() {
            try {
                taskQueue.put(() -> markUpdatedAndRender());
            } catch (InterruptedException e) {
                LogUtils.debugWithTag(TAG, this + " # Got interruption.");
                // Restore the thread's interrupted status.
                Thread.currentThread().interrupt();
            }
        }

        private void markUpdatedAndRender() {
            // Set before rendering, so hasRenderedFrame turns true as soon as a queued render
            // runs.
            VideoInputSource.this.updated = true;
            renderFrame();
        }

        private void onFrameAvailable(SurfaceTexture surfaceTexture) {
            frameAvailable = true;
            if (frameSync != null) {
                frameSync.signalFrame();
            }
        }

        /**
         * release queues this so that a blocked take() returns and the loop re-reads running.
         */
        private static void noop() {
        }

        /**
         * Runs on the queue thread through seek.
         */
        private void updateTime(boolean isSeeking, long timeUs) {
            /* Tells the state that the video is seeking */
            VideoInputSource.this.updated = false;
            if (decodeWorker != null) {
                decodeWorker.setSeekEnabled(!isSeeking);
            }
            if (readyLatch.getCount() == 0) {
                postRender();
            } else {
                LogUtils.debugWithTag("VideoProjectPlayer",
                        "updateTime timeUs=" + timeUs);
                clock.setPosition(timeUs);
            }
        }

        @Override
        float getAspectRatio() {
            return aspectRatio;
        }

        @Override
        synchronized void release() {
            running = false;
            taskQueue.add(VideoCreateTextureTask::noop);
            clock.markFinished();
        }

        @Override
        void prepare(long startUs) {
            this.startTimeUs = startUs;
        }

        @Override
        boolean seek(long timeUs, boolean isSeeking) {
            try {
                taskQueue.put(() -> updateTime(isSeeking, timeUs));
            } catch (InterruptedException e) {
                LogUtils.debugWithTag(TAG, "Got interruption exception.");
                Thread.currentThread().interrupt();
            }
            return true;
        }

        @Override
        public void run() {
            try {
                running = true;
                decodeVideo();
            } catch (IllegalArgumentException | IOException e) {
                LogUtils.errorWithThrowable(TAG, e);
                reportProgress(-1);
            } catch (ProcessingException e) {
                LogUtils.errorWithThrowable(TAG, e);
                reportProgress(-2);
            } catch (Throwable t) {
                LogUtils.errorWithTagAndThrowable(TAG, "Unexpected fatal error.", t);
            } finally {
                finish(true);
            }
        }
    }

    /**
     * Links the surface's frame callback to the renderer: signalFrame records an arrival and wakes
     * waiters, and markReady records a rendered frame.
     */
    private static class FrameSignal {
        private boolean frameSignaled = false;
        private boolean readySignaled = false;

        public synchronized void signalFrame() {
            frameSignaled = true;
            notifyAll();
        }

        public synchronized void markReady() {
            readySignaled = true;
        }

        public synchronized void awaitFrame() throws InterruptedException {
            try {
                // Equal flags, whether both false or both true, return at once. A frame that
                // arrived but was not yet rendered waits once, for up to 1000 ms, and a notify or
                // the timeout ends that wait, with no loop.
                if (readySignaled == frameSignaled) {
                    LogUtils.debugWithTag("VideoProjectPlayer",
                            "frame is ready.");
                } else {
                    wait(1000);
                }
            } finally {
                // Both flags are reset even on interruption, so each wait starts from a clean
                // state.
                readySignaled = false;
                frameSignaled = false;
            }
        }
    }
}
