package jp.co.draratro.mc.musicpro.video.export;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.player.inputsource.EncodedOutputReaderTask;
import jp.co.draratro.mc.musicpro.video.player.sequencer.AudioSegment;
import jp.co.draratro.mc.musicpro.video.player.sequencer.AudioSequencer;
import jp.co.draratro.mc.musicpro.video.player.sequencer.Sequencer;

/**
 * Wrapper client class to synchronize setting up the AudioSequencer.
 */
public class SequencerSyncClient implements Sequencer.Listener {

    /**
     * Count of one, so the first onReady releases start(). Later onReady calls do nothing more.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    private final ProgressListener progressListener;

    private AudioSequencer sequencer;

    private final TrackSupplier trackSupplier;

    private final EncodedOutputReaderTask.EncodedDataListener sourceListener;

    /**
     * constructor
     */
    public SequencerSyncClient(TrackSupplier trackSupplier, EncodedOutputReaderTask.EncodedDataListener sourceListener, ProgressListener progressListener) {
        this.progressListener = progressListener;
        this.trackSupplier = trackSupplier;
        this.sourceListener = sourceListener;
    }

    /**
     * Set up for using the AudioSequencer.
     *
     * @throws InterruptedException thread was interrupted
     */
    public void start() throws InterruptedException {
        sequencer = new AudioSequencer(sourceListener);
        sequencer.addSegments(trackSupplier.getTracks());

        // The listener must be attached before seek(0) and the await. An onReady delivered before
        // this line would never reach the latch, and start() would wait forever.
        sequencer.setListener(this);
        sequencer.seek(0);
        // Blocks the calling thread until onReady. If the thread is interrupted,
        // InterruptedException propagates and start() is never called.
        readyLatch.await();
        LogUtils.debugWithTag("VideoProjectExport", "Ready to use.");
        sequencer.start();
    }

    @Override
    public void onProgress(Sequencer sequencer, int error) {
        // progressListener may be null, in which case progress is dropped.
        if (progressListener != null) {
            progressListener.onProgress(error);
        }
    }

    @Override
    public void onReady(Sequencer sequencer) {
        LogUtils.debugWithTag("VideoProjectExport", "AudioSequencerClient -> onSequencerReady.");
        readyLatch.countDown();
    }

    /**
     * AudioSequencerを終了する
     */
    public void shutdown() {
        LogUtils.debugWithTag("VideoProjectExport", "Shut down the sequencer.");
        // The listener is cleared before stop() so no progress or ready callbacks reach this
        // client while stopping. start() must have run first, because sequencer is only assigned
        // there.
        sequencer.setListener(null);
        sequencer.stop();
    }

    /**
     * interface of TrackSupplier
     */
    public interface TrackSupplier {
        /**
         * track data getter
         *
         * @return list of track data
         */
        List<AudioSegment> getTracks();
    }
}
