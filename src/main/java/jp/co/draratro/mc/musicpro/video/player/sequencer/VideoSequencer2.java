/*
 * Keeps a list of video segments and, on each seek, moves them through the STOPPED, PREPARED and
 * ACTIVE states against a renderer. updateAt runs three passes in order: releaseEnded stops and
 * removes ACTIVE segments whose end time has passed, prepareAllInputs starts rendering STOPPED
 * segments whose prepare time has arrived, and updateAllInputs activates prepared segments inside
 * their time window and seeks every source that is not stopped. Sources that use a decoder are
 * counted in activeCount, capped at two, and the count falls when a source's completion callback
 * reaches releaseSlot. The public methods and releaseSlot lock the same instance monitor.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;
import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.player.core.PlayerCore;
import jp.co.draratro.mc.musicpro.video.player.core.renderer.RendererManager;
import jp.co.draratro.mc.musicpro.video.player.inputsource.InputSourceListener;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoSource;

public class VideoSequencer2 {
    /** Maximum number of counted input sources that may be prepared at the same time. */
    private static final int MAX_ACTIVE_INPUTS = 2;

    /**
     * Counts prepared sources whose usesDecoder() was true; it rises in prepareInput and falls
     * only through releaseSlot.
     */
    private final AtomicInteger activeCount = new AtomicInteger();
    /**
     * Segments in play, removed by releaseEnded once they end. addInput and addSubtitleInputs
     * re-sort by track index, while addInputs appends without re-sorting.
     */
    private final List<VideoSegment> inputs = new ArrayList<>();

    private final RendererManager renderer;
    /**
     * When true, prepared sources start at position 0 instead of the seek offset, and the flag is
     * also passed to every stopRendering call.
     */
    private final boolean forExport;
    private final InputSourceListener sourceListener;
    private final int outputWidth;
    private final int outputHeight;
    private final int outputRotation;
    /**
     * Passed to the source every time prepareInput runs, even when the segment is not prepared on
     * that call.
     */
    private PlayerCore.PlayerListener listener;
    /**
     * One method reference shared by every prepared source, so each completion goes through
     * releaseSlot with the source's own isCounted flag.
     */
    private final VideoSource.CompletionListener releaseCallback = this::releaseSlot;

    public VideoSequencer2(RendererManager renderer, InputSourceListener sourceListener, boolean forExport, int outputWidth
            , int outputHeight, int outputRotation) {
        this.renderer = renderer;
        this.sourceListener = sourceListener;
        this.forExport = forExport;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.outputRotation = outputRotation;
    }

    /**
     * Activates a PREPARED segment when timeUs lies inside its inclusive window, then seeks its
     * source to the time relative to the segment start. ACTIVE segments are only seeked.
     */
    private void updateInput(VideoSegment input, long timeUs, boolean strictSeek) {
        // Endless sources are activated only if they are also subtitle sources; otherwise they stay
        // PREPARED but are still seeked below.
        boolean isEndless = input.getSource().isEndless();

        VideoSegment.State state = input.getState();
        if (state==VideoSegment.State.STOPPED){
            LogUtils.debugWithTag("VideoProjectPlayer","state = VideoSequencerInput.State.STOPPED");
            return;
        };

        VideoSource source = input.getSource();
        long start = input.getStartTimeUs();
        long end = input.getEndTimeUs();

        LogUtils.debugWithTag("VideoProjectPlayer", "startTimeUs=" + start + ", endTimeUs="+ end + ", timeUs="
                + timeUs);
        boolean shouldBeActive;
        if(source.isStillSource()){
            shouldBeActive = (timeUs >= start && timeUs <= end) || (timeUs == 0 && start == 0);
        }else{
            shouldBeActive = timeUs >= start && timeUs <= end;
        }
        if (state == VideoSegment.State.PREPARED && shouldBeActive) {
            if (isEndless) {
                if (source.isSubtitleSource()) {
                    renderer.activateSource(source);
                    input.setState(VideoSegment.State.ACTIVE);
                }
            } else {
                renderer.activateSource(source);
                input.setState(VideoSegment.State.ACTIVE);
            }
        }

        // The seek position is clamped at zero: with start 2,000,000 µs and timeUs 1,500,000 the
        // source seeks to 0, and at timeUs 3,000,000 it seeks to 1,000,000.
        source.seekTo(Math.max(timeUs - start, 0), strictSeek);
    }

    private void sortInputs() {
        inputs.sort(Comparator.comparingInt(VideoSequencer2::sortKey));
    }

    /**
     * Ascending track index; List.sort is stable, so segments with equal indexes keep their
     * insertion order.
     */
    private static int sortKey(VideoSegment input) {
        VideoSource source = input.getSource();
        return source.getTrackIndex();
    }

    /**
     * Moves a STOPPED segment to PREPARED once timeUs is between its prepare time and its end
     * time. A decoder-using source is prepared only while fewer than MAX_ACTIVE_INPUTS are
     * counted; otherwise it stays STOPPED and is tried again on the next pass.
     */
    private void prepareInput(VideoSegment input, long timeUs, boolean strictSeek) {
        // Runs for every segment passed in, whatever its state, so after a pass the renderer holds
        // the size of the last segment visited.
        renderer.setVideoSize(input.getWidth(), input.getHeight());

        VideoSource source = input.getSource();
        // Set listener of source.
        source.setPlayerListener(listener);
        boolean isCounted = source.usesDecoder();
        if (input.getState() == VideoSegment.State.STOPPED && (timeUs >= input.getTimeToPrepareUs())
                && timeUs <= input.getEndTimeUs() && (!isCounted || activeCount.get() < MAX_ACTIVE_INPUTS)) {
            if (isCounted) {
                // Reserves a decoder slot before rendering starts; releaseSlot gives it back when
                // the source reports completion.
                activeCount.incrementAndGet();
            }
            source.setListener(sourceListener);
            source.setCompletionListener(releaseCallback);
            if (forExport) {
                source.setPosition(0);
            } else {
                // Preview starts at the offset inside the segment, e.g. start 1,000,000 and timeUs
                // 1,250,000 give position 250,000.
                source.setPosition(Math.max(timeUs - input.getStartTimeUs(), 0));
            }
            // strictSeek is true when called from seek and addInput and false when called from
            // seekWithoutPreparing.
            source.setWaitForFirstFrame(strictSeek);
            source.startRendering(outputWidth, outputHeight, outputRotation);
            input.setState(VideoSegment.State.PREPARED);
            LogUtils.debugWithTag("VideoProjectPlayer", "timeUs=" + timeUs + ", prepare=" + strictSeek
                    + ", " + source + " Prepared.");
        }
    }

    /**
     * Completion callback for sources. It decrements activeCount only when the source reports that
     * it was counted, and it never goes below zero; at zero it logs a warning instead.
     */
    private void releaseSlot(boolean isCounted) {
        synchronized(VideoSequencer2.this) {
            if (isCounted) {
                if(activeCount.get()>0){
                    activeCount.set(activeCount.get()-1);
                }else {
                    LogUtils.warnWithTag("VideoProjectPlayer","Has no Video Input Source(s) unexpectedly.");
                }
            }
        }
    }

    // The result reflects the state of the last input holding the given source.
    private boolean isActiveSource(VideoSource videoSource){
        boolean isActive = false;
        for(VideoSegment input : inputs){
            if(input.getSource() == videoSource){
                if(input.getState() == VideoSegment.State.ACTIVE){
                    isActive = true;
                }else {
                    isActive = false;
                }
            }
        }
        return isActive;
    }

    /**
     * True when there are no ACTIVE segments or every ACTIVE source has rendered a frame.
     */
    private boolean allActiveSourcesReady() {
        boolean allReady = true;
        for (VideoSegment input : inputs) {
            if (input.getState() != VideoSegment.State.ACTIVE) continue;
            if (!input.getSource().hasRenderedFrame()) {
                allReady = false;
                break;
            }
        }
        return allReady;
    }

    /**
     * Stops and removes ACTIVE segments whose end is before timeUs; a segment ending exactly at
     * timeUs stays. Segments in other states are left in the list.
     */
    private void releaseEnded(long timeUs, boolean strictSeek) {
        // The removals are collected and applied after the loop, because removing from an
        // ArrayList during a for-each throws ConcurrentModificationException.
        List<VideoSegment> toBeReleased = new ArrayList<>();
        for (VideoSegment input : inputs) {
            if (input.getState() == VideoSegment.State.ACTIVE && timeUs > input.getEndTimeUs()) {
                VideoSource source = input.getSource();
                input.setState(VideoSegment.State.STOPPED);
                renderer.deactivateSource(source);
                source.stopRendering(this.forExport);
                toBeReleased.add(input);
            }
        }
        inputs.removeAll(toBeReleased);
    }

    /**
     * Releasing first keeps ended segments from being seeked again. Preparing before updating lets
     * a segment become PREPARED and then ACTIVE in the same call.
     */
    private void updateAt(long timeUs, boolean strictSeek) {
        releaseEnded(timeUs, strictSeek);
        prepareAllInputs(timeUs, strictSeek);
        updateAllInputs(timeUs, strictSeek);
    }

    private void prepareAllInputs(long timeUs, boolean strictSeek) {
        for (VideoSegment input : inputs) {
            prepareInput(input, timeUs, strictSeek);
        }
    }

    private void updateAllInputs(long timeUs, boolean strictSeek) {
        for (VideoSegment input : inputs) {
            updateInput(input, timeUs, strictSeek);
        }
    }

    /**
     * Returns the start and end of the last segment in the list, not a minimum and maximum over
     * all of them; an empty list gives (0, 0).
     */
    private Pair<Long, Long> computeTimeRange(List<VideoSegment> sequencerInputs) {
        long startTimeUs = 0;
        long endTimeUs = 0;
        for (VideoSegment videoSequencerInput : sequencerInputs) {
            startTimeUs = videoSequencerInput.getStartTimeUs();
            endTimeUs = videoSequencerInput.getEndTimeUs();
        }
        return new Pair<>(startTimeUs, endTimeUs);
    }

    /**
     * Because of the break, the effect goes only to the first segment in the list, and an empty
     * list does nothing. Milliseconds become microseconds, e.g. a start of 1500 ms becomes
     * 1,500,000 µs.
     */
    void applySubtitleEffect(EffectRecord<NamedInputSource> videoEffectRecord) {
        for (VideoSegment input : inputs) {
            VideoSource inputSource = input.getSource();
            boolean isFirstEffect = !inputSource.hasEffect();

            inputSource.applyEffect(TimeUnit.MILLISECONDS.toMicros(videoEffectRecord.start),
                    TimeUnit.MILLISECONDS.toMicros(videoEffectRecord.duration),
                    videoEffectRecord.effect);
            // The renderer is reset only the first time this source receives an effect, but a
            // redraw is requested every time.
            if (isFirstEffect) {
                renderer.resetRenderer();
            }
            renderer.requestDraw(0, true);
            break;
        }
    }

    public void setListener(PlayerCore.PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Adds one segment at currentTimeUs with strict seeking. Ended segments are released first and
     * the list is re-sorted, then only the new segment is prepared and updated.
     */
    public synchronized void addInput(VideoSegment sequencerInput, long currentTimeUs) {
        releaseEnded(currentTimeUs, true);
        inputs.add(sequencerInput);
        sortInputs();
        prepareInput(sequencerInput, currentTimeUs, true);
        updateInput(sequencerInput, currentTimeUs, true);
    }

    public synchronized String dumpActiveInputs() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\ndump not stopped InputSourceData start...\n");
        for (VideoSegment input : inputs) {
            if(input.getState() != VideoSegment.State.STOPPED){
                stringBuilder.append("\n");
                stringBuilder.append(input);
                stringBuilder.append("\n");
            }
        }
        stringBuilder.append("\ndump not stopped InputSourceData end...\n");
        return stringBuilder.toString();
    }

    /**
     * Returns the hashCode of each source whose segment contains timeUs, with both ends inclusive,
     * whatever the segment's state. A source held by several matching segments appears once for
     * each of them.
     */
    public synchronized List<Integer> getSourceIdsAt(long timeUs) {
        List<Integer> targetVideoSources = new ArrayList<>();
        for (VideoSegment input : inputs) {
            long start = input.getStartTimeUs();
            if(timeUs == 0 && start == 0){
                VideoSource videoSource = input.getSource();
                int videoSourceId = videoSource.hashCode();
                targetVideoSources.add(videoSourceId);
            }else if (timeUs >= start && timeUs <= input.getEndTimeUs()) {
                VideoSource videoSource = input.getSource();
                int videoSourceId = videoSource.hashCode();
                targetVideoSources.add(videoSourceId);
            }
        }
        return targetVideoSources;
    }

    /**
     * Needs this source's last segment ACTIVE and every ACTIVE source to have rendered a frame.
     */
    public synchronized boolean isSourceReady(VideoSource videoSource){
        return isActiveSource(videoSource) && allActiveSourcesReady();
    }

    public synchronized void seek(long timeUs) {
        updateAt(timeUs, true);
    }

    /**
     * Appends the segments without sorting, preparing or activating them, so they take effect at
     * the next seek. The returned pair comes from the new list only.
     */
    public synchronized Pair<Long,Long> addInputs(List<VideoSegment> sequencerInputs) {
        inputs.addAll(sequencerInputs);
        LogUtils.debugWithTag("VideoProjectPlayer", "sequencerInputs size=" + sequencerInputs.size() + " Holding " + inputs.size() + " Input Source(s).");
        return computeTimeRange(sequencerInputs);
    }

    /**
     * Re-sorts by track index, but like addInputs it prepares nothing until the next seek.
     */
    public synchronized void addSubtitleInputs(List<VideoSegment> sequencerInputs) {
        inputs.addAll(sequencerInputs);
        sortInputs();
        LogUtils.debugWithTag("VideoProjectPlayer", "Subtitle sequencerInputs size:"+ sequencerInputs.size() + " Holding "
                + inputs.size() + " Input Source(s). Dump sequencer inputs:\n"+ Arrays.toString(inputs.toArray()));
    }

    /**
     * Stops rendering on every segment in any state, then empties the list. activeCount is not
     * reset here; it only falls through completion callbacks.
     */
    public synchronized void clearInputs() {
        for(VideoSegment videoSegment : inputs) {
            videoSegment.getSource().stopRendering(forExport);
        }
        inputs.clear();
    }

    /**
     * Runs the same passes as seek, but sources are prepared without waiting for their first frame
     * and are seeked non-strictly.
     */
    public synchronized void seekWithoutPreparing(long timeUs) {
        updateAt(timeUs, false);
    }
}
