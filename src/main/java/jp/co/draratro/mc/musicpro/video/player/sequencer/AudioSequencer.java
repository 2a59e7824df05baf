/*
 * Plays a list of audio segments one after another into a shared encoded-data sink through an
 * AudioMixer, moving each source's timestamps onto one sequence timeline. A caller adds segments
 * and then seeks. Seek marks the sequencer PREPARING, starts extraction for segments near the seek
 * time, activates the one that covers it and pre-starts the next one. Extractor callbacks then
 * move the state forward: PREPARED on the first output format, then READY on the first start time,
 * which fires onReady. Samples are held back until start sets RUNNING. Each end of stream either
 * finishes the mixer input or hands over to the next segment.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.player.inputsource.AudioExtractor;
import jp.co.draratro.mc.musicpro.video.player.inputsource.EncodedOutputReaderTask;

@SuppressWarnings("unused")
public class AudioSequencer extends Sequencer {

    /* How far ahead of a segment's start time its source is prepared */
    private static final int PREROLL_US = 3 * 1000 * 1000;

    /**
     * The segment whose samples are forwarded. activateSegments sets it, and currentSegmentFor
     * matches it by source identity.
     */
    private AudioSegment currentSegment;
    /**
     * Set by addSegments: the start is the earliest segment start, and the end is the end of the
     * most recently added segment.
     */
    private long endTimeUs;
    private long startTimeUs;
    private final List<AudioSegment> segments = new ArrayList<>();
    private final AudioMixer mixer = new AudioMixer();
    private final EncodedOutputReaderTask.EncodedDataListener sink;
    /**
     * Sequencer-wide state, changed through setState under this object's lock; onSamples waits on
     * it.
     */
    private State state = State.IDLE;
    /**
     * One listener is shared by every segment's extractor.
     */
    private final SourceListener sourceListener = new SourceListener(this);

    /**
     * Starts output for each PREPARED segment whose [start, end) range contains timeUs and makes
     * it current. If several match, the last one in list order stays current. For example, with
     * segments 0–4,000,000 and 4,000,000–8,000,000, timeUs 4,000,000 activates only the second.
     */
    private synchronized void activateSegments(long timeUs) {
        for (AudioSegment segment : segments) {
            if (segment.getState() == Segment.State.PREPARED) {
                if (segment.getStartTimeUs() <= timeUs && timeUs < segment.getEndTimeUs()) {
                    final AudioExtractor source = segment.getSource();
                    source.signalStart();
                    segment.setState(Segment.State.ACTIVE);
                    this.currentSegment = segment;
                }
            }
        }
    }

    /**
     * Returns the current segment only when source is the very same extractor instance. Callbacks
     * from any other source get null, and the callers drop them.
     */
    private AudioSegment currentSegmentFor(AudioExtractor source) {
        synchronized (this) {
            if (this.currentSegment == null) {
                return null;
            } else if (source != this.currentSegment.getSource()) {
                return null;
            } else {
                return this.currentSegment;
            }
        }
    }

    /**
     * Cancels and marks STOPPED each segment whose end is at or before timeUs. For example, at
     * 4,000,000 a segment ending at 4,000,000 stops.
     */
    private synchronized void stopEndedSegments(long timeUs) {
        for (Segment segment : segments) {
            if (timeUs >= segment.getEndTimeUs() && segment.getState() != Segment.State.STOPPED) {
                LogUtils.debugWithTag("VideoProjectExport", "timeUs=" + timeUs + ", STOP -> " + segment);
                ((AudioSegment) segment).getSource().cancel();
                segment.setState(Segment.State.STOPPED);
            } else {
                LogUtils.debugWithTag("VideoProjectExport", "timeUs=" + timeUs + ", NOOP -> " + segment);
            }
        }
    }

    /**
     * Begins extraction for each STOPPED segment whose window, widened back by PREROLL_US,
     * contains timeUs. The extraction offset is relative to the segment start and clamped to 0. A
     * segment at 5,000,000 becomes eligible from 2,000,000; at 2,500,000 it extracts from offset
     * 0, and at 6,000,000 from offset 1,000,000.
     */
    private synchronized void prepareSegments(long timeUs) {
        if (segments.isEmpty()) {
            // No segments to prepare.
            notifyProgress(-3);
            return;
        }

        for (AudioSegment segment : segments) {
            final long startTime = Math.max(0, segment.getStartTimeUs() - PREROLL_US);
            if (segment.getState() == Segment.State.STOPPED &&
                    startTime <= timeUs && timeUs < segment.getEndTimeUs()) {
                LogUtils.infoWithTag("VideoProjectExport", "timeUs=" + timeUs + ", PREPARE -> " + segment);
                final AudioExtractor source = segment.getSource();
                source.setListener(sourceListener);
                source.startExtraction(Math.max(0, timeUs - segment.getStartTimeUs()));
                segment.setState(Segment.State.PREPARED);
            }
        }
    }

    /**
     * Pre-starts extraction from offset 0 for the segment after the current one, if that segment
     * is still STOPPED. indexOf gives -1 when there is no current segment, and the clamp to 0 then
     * targets index 1. The last segment has no successor.
     */
    private synchronized void prepareNextSegment() {
        if (segments.size() > 0) {
            int segmentIndex = segments.indexOf(this.currentSegment);
            segmentIndex = Math.max(segmentIndex, 0);
            if (segmentIndex < segments.size() - 1) {
                final AudioSegment nextSegment = segments.get(segmentIndex + 1);
                if (nextSegment.getState() == Segment.State.STOPPED) {
                    final AudioExtractor source = nextSegment.getSource();
                    source.setListener(sourceListener);
                    source.startExtraction(0);
                    nextSegment.setState(Segment.State.PREPARED);
                }
            }
        }
    }

    /**
     * notifyAll wakes any onSamples thread waiting for RUNNING.
     */
    private synchronized void setState(State s) {
        this.state = s;
        notifyAll();
    }

    /**
     * Starts the mixer only once, wiring the sink in first, then sets RUNNING, which releases the
     * samples held in onSamples.
     */
    public synchronized void start() {
        LogUtils.debugWithTag("VideoProjectExport", "AudioSequencer start()");
        if (!mixer.isStarted()) {
            mixer.setSink(sink);
            mixer.start();
        }
        setState(State.RUNNING);
    }

    public void onSeek(long timeUs) {

    }

    @Override
    public long getEndTimeUs() {
        return this.endTimeUs;
    }

    @Override
    public long getStartTimeUs() {
        return this.startTimeUs;
    }

    @Override
    public synchronized boolean isActive() {
        // PREPARING and PREPARED do not count as active yet.
        return this.state == State.READY || this.state == State.RUNNING || this.state == State.PAUSED;
    }

    @Override
    public void seek(long timeUs) {
        // Seeks before the sequence start are clamped: with a start of 1,000,000, seek(0) prepares
        // at 1,000,000.
        final long startTimeUs = Math.max(this.startTimeUs, timeUs);
        LogUtils.debugWithTag("VideoProjectExport", "startTimeUs=" + startTimeUs + ", mStartTimeUs=" + this.startTimeUs);

        // PREPARING is set before extraction starts, so the first onOutputFormat callback can move
        // the state forward.
        setState(State.PREPARING);
        prepareSegments(startTimeUs);
        activateSegments(startTimeUs);
        prepareNextSegment();
    }

    @Override
    public synchronized void stop() {
        LogUtils.debugWithTag("VideoProjectExport", "AudioSequencer stop()");
        for (Segment segment : segments) {
            if (segment.getState() != Segment.State.STOPPED) {
                LogUtils.debugWithTag("VideoProjectExport", "STOP -> " + segment);
                ((AudioSegment) segment).getSource().cancel();
            } else {
                LogUtils.debugWithTag("VideoProjectExport", "NOOP -> " + segment);
            }
        }

        mixer.stop();
        setState(State.STOPPED);
    }

    /**
     * PAUSED makes onSamples block again until start sets RUNNING.
     */
    public synchronized void pause() {
        LogUtils.debugWithTag("VideoProjectExport", "AudioSequencer pause()");
        setState(State.PAUSED);
    }

    /**
     * Turns on silence filling for each source and appends it. prepareNextSegment treats list
     * order as playback order.
     */
    public void addSegments(List<AudioSegment> segments) {
        for (AudioSegment segment : segments) {
            final AudioExtractor source = segment.getSource();
            source.setFillSilence(true);
            this.segments.add(segment);
            this.startTimeUs = this.segments.size() == 1
                    ? segment.getStartTimeUs()
                    : Math.min(this.startTimeUs, segment.getStartTimeUs());
            // The end follows the last segment added, not the largest end.
            this.endTimeUs = segment.getEndTimeUs();
        }
        LogUtils.debugWithTag("VideoProjectExport", "Holding " + this.segments.size() + " Input Source(s).");
    }

    private enum State {
        IDLE,
        PREPARING,
        PREPARED,
        READY,
        RUNNING,
        PAUSED,
        STOPPED,
    }

    public AudioSequencer(EncodedOutputReaderTask.EncodedDataListener sink) {
        this.sink = sink;
    }

    /**
     * Receives callbacks from every segment's extractor and routes them by the current segment.
     * Its sink field is this listener's mixer input: it is created on the first format or start
     * time and cleared at the overall end.
     */
    private static class SourceListener implements AudioExtractor.ExtractListener {
        private final AudioSequencer sequencer;
        private EncodedOutputReaderTask.EncodedDataListener sink;

        private SourceListener(AudioSequencer sequencer) {
            this.sequencer = sequencer;
        }

        @Override
        public void onError(int error) {
            sequencer.notifyProgress(error);
        }

        @Override
        public void onOutputFormat(AudioExtractor source, MediaFormat mediaFormat) {
            LogUtils.debugWithTag("VideoProjectExport", "DecodeProgressListenerImpl -> Current sequencer state is " + this.sequencer.state +
                    ", source=" + source + ", format=" + mediaFormat);

            // Acts only for the current segment while PREPARING. It forwards the format to the
            // existing mixer input or creates one from it, also tells the sequencer's sink, and
            // then moves the state to PREPARED.
            if (this.sequencer.currentSegmentFor(source) != null && this.sequencer.state == State.PREPARING) {
                if (this.sink != null) {
                    this.sink.onOutputFormatChanged(mediaFormat);
                } else {
                    LogUtils.debugWithTag("VideoProjectExport", "Connect to the mixer. source=" + source);
                    this.sink = this.sequencer.mixer.createMasterInput(mediaFormat);
                }
                this.sequencer.sink.onOutputFormatChanged(mediaFormat);

                this.sequencer.setState(State.PREPARED);
            }
        }

        @Override
        public void onStartTime(AudioExtractor source, long startTimeUs) {
            // Acts only for the current source while PREPARED. The reported time is offset by the
            // start of each segment that uses this source; for example, 0 for a segment at
            // 3,000,000 gives 3,000,000. That first timestamp goes to the sink, and onReady fires.
            if (this.sequencer.currentSegmentFor(source) != null && this.sequencer.state == State.PREPARED) {
                if (this.sink == null) {
                    LogUtils.debugWithTag("VideoProjectExport", "source(" + source + ") Connect to the mixer.");
                    // Creates a format-less mixer input when none exists yet.
                    this.sink = this.sequencer.mixer.createMasterInput(null);
                }

                long finalStartTimeUs = startTimeUs;
                for (AudioSegment segment : this.sequencer.segments) {
                    if (segment.getSource() == source) {
                        finalStartTimeUs += segment.getStartTimeUs();
                    }
                }

                this.sequencer.setState(State.READY);
                this.sequencer.sink.onFirstTimestamp(finalStartTimeUs);
                this.sequencer.notifyReady();
            }
        }

        @Override
        public void onSamples(AudioExtractor source, byte[] pcm, MediaCodec.BufferInfo info) {
            // Blocks the extractor thread until RUNNING. wait releases the lock, so setState can
            // wake it.
            synchronized (this.sequencer) {
                try {
                    while (this.sequencer.state != State.RUNNING) {
                        this.sequencer.wait();
                    }
                } catch (InterruptedException e) {
                    LogUtils.debugWithTag("VideoProjectExport", source + " got interruption.");
                    // Restores the interrupt flag and drops this sample.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            final AudioSegment segment = this.sequencer.currentSegmentFor(source);
            if (segment == null) return;

            // A fresh BufferInfo leaves the source's info untouched while moving time onto the
            // sequence timeline. For example, a sample at 200,000 in a segment starting at
            // 4,000,000 goes out at 4,200,000.
            final MediaCodec.BufferInfo newInfo = new MediaCodec.BufferInfo();
            newInfo.set(
                    info.offset,
                    info.size,
                    info.presentationTimeUs + segment.getStartTimeUs(),
                    info.flags
            );

            // Samples at or past the sequence end have the end-of-stream flag cleared and the
            // key-frame flag set.
            if (newInfo.presentationTimeUs >= this.sequencer.getEndTimeUs()) {
                newInfo.flags &= ~ MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                newInfo.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }

            if (this.sink != null) {
                this.sink.onEncodedData(pcm, newInfo);
            }
        }

        @Override
        public void onFinished(AudioExtractor source) {
            LogUtils.debugWithTag("VideoProjectExport", "source(" + source + ") cancelled.");
        }

        @Override
        public void onEndOfStream(AudioExtractor source, MediaCodec.BufferInfo info) {
            final MediaCodec.BufferInfo newInfo = new MediaCodec.BufferInfo();
            // The time becomes the end of the last segment in the list that uses this source.
            long presentationTimeUs = info.presentationTimeUs;
            for (AudioSegment segment : this.sequencer.segments) {
                if (segment.getSource() == source) {
                    presentationTimeUs = segment.getEndTimeUs();
                }
            }

            newInfo.set(
                    info.offset,
                    info.size,
                    presentationTimeUs,
                    info.flags
            );

            // At or past the overall end, the mixer input is marked finished, end of stream is
            // passed on and the input is dropped; then ended segments stop.
            if (newInfo.presentationTimeUs >= this.sequencer.endTimeUs) {
                if (this.sink != null) {
                    LogUtils.debugWithTag("VideoProjectExport", "Disconnect from the mixer. source=" + source);
                    this.sequencer.mixer.markFinished(this.sink);
                    this.sink.onEndOfStream(newInfo);
                    this.sink = null;
                }

                this.sequencer.stopEndedSegments(newInfo.presentationTimeUs);
            } else {
                // Otherwise the ended segment stops, and the segments around its end time are
                // prepared, activated and pre-started, in the same order seek uses.
                this.sequencer.stopEndedSegments(newInfo.presentationTimeUs);
                this.sequencer.prepareSegments(newInfo.presentationTimeUs);
                this.sequencer.activateSegments(newInfo.presentationTimeUs);
                this.sequencer.prepareNextSegment();
            }
        }
    }
}
