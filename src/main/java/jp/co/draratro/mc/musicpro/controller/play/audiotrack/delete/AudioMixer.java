/*
 * Mixes one chunk, chunkMillis (100) long or the shorter remainder, from many takes into a single
 * float array. mix filters tracks and takes, builds each take's ranges with buildEffectRanges, and
 * hands them to a pooled ReadTask that loads samples through AudioChunkCache on a four-thread
 * pool. Each task's callback stores a MixInput keyed by take id and counts down a shared latch.
 * mix blocks on that latch, and then mixAll sums the inputs scaled by their volume. The position
 * field advances by the chunk length after each mixed chunk, and reset clears the task pool and
 * rewinds it to 0.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack.delete;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioChunkCache;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.MixInput;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.SampleOffsets;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class AudioMixer {
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    /**
     * Applied in mix to each track whose type is not the orchestra id.
     */
    public static final float ORCHESTRA_GAIN = 5.0f;
    // Extra time added where adjacent segments touch
    private static final int EDGE_WINDOW = 5;
    private ExecutorService pool;
    /**
     * Length of one chunk, in the same unit as positions; mix also uses the literal 100 when it
     * decides that a chunk is the last, partial one.
     */
    private final int chunkMillis = 100;
    private final int sampleRateKhz = 48;
    private final int stereoRateKhz = 96;
    private int sessionId;
    /**
     * Filled by read callbacks on pool threads, hence a concurrent map; keyed by take id, so a
     * second result for the same id replaces the first.
     */
    private Map<Integer, MixInput> mixInputs = new ConcurrentHashMap<>();
    private List<ReadTask> readTasks = new ArrayList<>();
    private List<ReadTask> taskPool = new ArrayList<>();
    /**
     * Identity map from each pooled task to the one-element array its callback reads, so reuse can
     * point an existing callback at a new clip.
     */
    private Map<ReadTask, MediaItem[]> taskClips = new IdentityHashMap<>();
    /**
     * Replaced on each mix before tasks are submitted; a callback counts down whatever latch the
     * field holds when it finishes.
     */
    private CountDownLatch latch;

    private int bufferBytes;// 最多只能存储的chunkMillis的大小，最少多长记录多长
    private byte[] mixBytes;

    /**
     * Advanced by the chunk length after each mixed chunk and copied into each task as it is
     * prepared.
     */
    private long position;// 已经文件中读取的游标测开始位置
    private long remainingLength;
    private AudioChunkCache reader;
    private float[] mixed;
    private volatile FloatBuffer output;

    /**
     * mixBytes, the little-endian float view output over it, and mixed are sized together, so
     * mixed holds one float per four bytes of mixBytes.
     */
    public AudioMixer(int session, AudioChunkCache reader) {
        this.sessionId = session;
        bufferBytes = (int) AudioDataUtils.scaleBy192(chunkMillis, 2);
        mixBytes = new byte[bufferBytes];
        this.reader = reader;
        this.output = ByteBuffer.wrap(mixBytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        this.mixed = new float[output.capacity()];
        pool = Executors.newScheduledThreadPool(4);
    }

    /**
     * Reuses a finished task from taskPool, otherwise creates one and keeps it. The callback is
     * bound at creation time. Reuse changes the task's fields and the clip the callback increments.
     */
    private ReadTask createReadTask(final MediaItem clip, Project track, int byteCount, int trackIndex, File
            file, int channels, List<SampleOffsets> ranges, float volume) {
        // A task counts as idle only after its run has set done, and run does that after its
        // callback has fired.
        ReadTask task = findIdleTask();
        if (task == null) {
                // The callback is bound when the task is built, so it reaches the clip through
                // this holder, which reuse overwrites at index 0.
                final MediaItem[] target = {clip};
                task = new ReadTask(trackIndex, track, file, clip.extra, byteCount, channels, ranges, volume,
                        reader, new ReadTask.ReadCallback() {
                    @Override
                    public void onReadFailed(long token) {
                        // A failed read still counts down so that mix stops waiting, but no
                        // MixInput is stored for it.
                        latch.countDown();
                    }

                    @Override
                    public void onReadDone(long token, int trackIndex, FloatBuffer samples,
                                           int channels, float volume) {
                        // Counts this clip's successful reads in its extra field, which becomes
                        // the frame offset of the next task built for the clip.
                        target[0].extra++;
                        MixInput mi = new MixInput();
                        mi.setSamples(samples);
                        mi.setChannelMode(channels);
                        mi.setVolume(volume);
                        mixInputs.put(trackIndex, mi);
                        latch.countDown();
                    }
                });
                taskPool.add(task);
                taskClips.put(task, target);
        } else {
            task.setDone(false);
            taskClips.get(task)[0] = clip;
            task.setTrackIndex(trackIndex);
            task.setFile(file);
            task.setFrameOffset(clip.extra);
            task.setByteCount(byteCount);
            task.setChannels(channels);
            task.setRanges(ranges);
            task.setVolume(volume);
        }
        task.setPosition((int) position);
        return task;
    }



    /**
     * Linear scan that returns the first finished task, or null when none has finished or the pool
     * is empty.
     */
    private ReadTask findIdleTask() {
        ReadTask tb = null;
        for (ReadTask task : taskPool) {
            if (task.isDone()) {
                tb = task;
                break;
            }
        }
        return tb;
    }

    /**
     * Builds one SampleOffsets entry for each of the take's segments that touches the chunk. An
     * entry holds the start inside the chunk, the span it covers, and the time from take.getRank()
     * to the start of that span.
     */
    private List<SampleOffsets> buildEffectRanges(List<TakeGroup> groups, Take take, int curpos, int channels) {
        List<SampleOffsets> list = new ArrayList<>();
        //seg 没有效果
        if (take.getKind() == -1 || take.getTakeId() == -1) {
            // A kind or take id of -1 yields no ranges, and mix then skips the take.
            return list;
        }
        int dst = 0;
        int offset = -1;
        int len = 0;
        for (TakeGroup g : groups) {
            //每小节的数据
            if (!(curpos > g.getSortOrder() || curpos + chunkMillis < g.getStart())) {
                // A group is used only when it overlaps the chunk, with getStart as its lower
                // bound and getSortOrder as its upper bound.
                if (g.getSegments() != null) {
                    // Sorts the group's own list in place by start time, which lets the loop stop
                    // at the first matching segment that starts after the chunk.
                    g.getSegments().sort(new Comparator<Segment>() {
                        @Override
                        public int compare(Segment o1, Segment o2) {
                            return (int) (o1.getStartTime() - o2.getStartTime());
                        }
                    });
                    for (int i = 0; i < g.getSegments().size(); i++) {
                        Segment segment = g.getSegments().get(i);
                        if (segment.getTakeId() == take.getTakeId()) {
                            if (curpos + chunkMillis < segment.getStartTime())
                                break;
                            if (curpos > segment.getEndTime())
                                continue;
                            long areaStartTime = segment.getStartTime();
                            long areaEndTime = segment.getEndTime();
                            long effectStartTime = areaStartTime;
                            long effectEndTime = areaEndTime;
                            LogUtils.debugWithTag("playeffect", "takeid:" + take.getTakeId() + "areaStartTime:" + areaStartTime + " effectStartTime:" + effectStartTime);
                            int[] times = computeFadeTimes(g.getSegments(), take, i);
                            // Widens the start by the lead from computeFadeTimes, but not below
                            // the take's rank; a start of 1000 with lead 5 and rank 998 gives 998.
                            if (times[0] > 0) {
                                effectStartTime = areaStartTime - times[0] >= take.getRank() ? areaStartTime - times[0] :
                                        take.getRank();
                            }
                            if (times[1] > 0) {
                                effectEndTime = areaEndTime + times[1];
                            }
                            LogUtils.debugWithTag("playeffect", "takename:" + take.getName() + "startTime" +
                                    segment.getStartTime() + " endTime " + segment.getEndTime() + " timepos1 "
                                    + times[0] + " timepos2 " + times[1] + " effectStartTime " + effectStartTime + " endpos " +
                                    effectEndTime);
                            // Clamped to the group's upper bound, so a widened end cannot run past
                            // the group.
                            if (effectEndTime > g.getSortOrder()) effectEndTime = g.getSortOrder();
                            // The whole widened segment fits in the chunk: a chunk from 1000 with
                            // a segment from 1030 to 1080 gives dst 30, span 50, and len 1030
                            // minus rank.
                            if (curpos <= effectStartTime && (curpos + chunkMillis >= effectEndTime)) {
                                dst = (int) (effectStartTime - curpos);
                                offset = (int) (effectEndTime - effectStartTime);
                                len = (int) (effectStartTime - take.getRank());
                            } else if (curpos <= effectStartTime && (curpos + chunkMillis <= effectEndTime)) {

                                // The segment starts inside the chunk and runs past its end: a
                                // chunk from 1000 with start 1060 gives dst 60 and span 40.
                                dst = (int) (effectStartTime - curpos);
                                offset = (int) (curpos + chunkMillis - effectStartTime);
                                len = (int) (effectStartTime - take.getRank());
                            } else if (curpos >= effectStartTime && curpos + chunkMillis <= effectEndTime) {
                                // The chunk lies wholly inside the segment, so the full chunk is
                                // covered from its first position.
                                len = curpos - take.getRank();
                                offset = chunkMillis;
                                dst = 0;
                            } else if (curpos >= effectStartTime && (curpos + chunkMillis > effectEndTime)) {

                                // The segment ends inside the chunk: a chunk from 1000 with end
                                // 1040 gives dst 0 and span 40.
                                dst = 0;
                                offset = (int) (effectEndTime - curpos);
                                len = (int) (curpos - take.getRank());
                            }
                            list.add(new SampleOffsets(dst, offset, len, chunkMillis, channels));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds one range for a track spanning getStartPosition to getTotalPosition. Returns empty only
     * when the chunk ends before the start. A chunk past the end still adds a zero-length entry.
     */
    private List<SampleOffsets> buildRanges(Project track, int currentPos) {
        List<SampleOffsets> list = new ArrayList<>();
        if (currentPos + chunkMillis < track.getStartPosition()) {
            return list;
        }
        int dst = 0;
        int offset = 0;
        int len = currentPos;
        // With start 250 and total 1000, chunk 200 gives dst 50, span 50 and len 250, chunk 950
        // gives span 50 with len 950, and chunk 1200 falls to the zero-length case.
        if (currentPos < track.getStartPosition() && currentPos + chunkMillis >= track.getStartPosition() && currentPos +
                chunkMillis <= track.getTotalPosition()) {
            dst = track.getStartPosition() - currentPos;
            offset = currentPos + chunkMillis - track.getStartPosition();
            len = track.getStartPosition();
        } else if (currentPos >= track.getStartPosition() && currentPos + chunkMillis <= track.getTotalPosition()) {
            offset = chunkMillis;
        } else if (currentPos >= track.getStartPosition() && currentPos <= track.getTotalPosition() && currentPos +
                chunkMillis >= track.getTotalPosition()) {
            offset = track.getTotalPosition() - currentPos;
        } else {
            len = 0;
        }
        // Unlike the entries from buildEffectRanges, this entry's fourth argument is the byte size
        // of the mix buffer, and its channels are fixed at 2.
        list.add(new SampleOffsets(dst, offset, len, mixBytes.length, 2));
        return list;
    }

    /**
     * Zeroes both buffers, then adds each input scaled by its volume across the input's full
     * capacity; it returns the shared mixed array, which the next call overwrites.
     */
    private float[] mixAll() {
        long start = System.currentTimeMillis();


        clearBytes(this.mixBytes);
        clearFloats(mixed);
        Integer indexForTrack = 0;
        for (Integer index : this.mixInputs.keySet()) {
            indexForTrack = index;
            MixInput mi = this.mixInputs.get(indexForTrack);

            FloatBuffer fb = mi.getSamples();
            int channels = mi.getChannelMode();
            float volume = mi.getVolume();
            //音频混音
            for (int i = 0; i < fb.capacity(); i++) {
                // Mono source written to both stereo channels
                if (channels == 3) {
                    // A mode-3 input is read at index i and written at 2i and 2i+1; a sample of
                    // 0.2 at volume 0.5 adds 0.1 to both slots.
                    mixed[i * 2] += fb.get(i) * volume;
                    mixed[i * 2 + 1] += fb.get(i) * volume;
                } else {
                    mixed[i] += fb.get(i) * volume;
                }
            }
        }

        LogUtils.debugWithTag("playerTime mixing ", String.valueOf(System.currentTimeMillis() - start) +
                Thread.currentThread().getName());
        return mixed;
    }

    private void clearBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
    }

    private void clearFloats(float[] floats) {
        for (int i = 0; i < floats.length; i++) {
            floats[i] = 0;
        }
    }

    /**
     * Returns {lead, tail} by which to widen the segment at currentIndex, each at most
     * EDGE_WINDOW, and set only where the segment shares an exact boundary with its neighbour in
     * the sorted list.
     */
    private int[] computeFadeTimes(List<Segment> segments, Take readRequest, int currentIndex) {
        long effectStartTime = 0;
        long effectEndTime = 0;
        int[] res = new int[]{0, 0};
        if (segments == null || segments.size() == 0 || currentIndex > segments.size()) {
            return res;
        }
        int frontIndex = currentIndex - 1;
        int backIndex = currentIndex + 1;
        long currentStartTime = segments.get(currentIndex).getStartTime();
        long currentEndTime = segments.get(currentIndex).getEndTime();

        if (frontIndex >= 0 && currentStartTime == segments.get(frontIndex).getEndTime()) {
            // The lead is capped by the start time itself, so a segment starting at 3 gets a lead
            // of 3.
            effectStartTime = currentStartTime >= EDGE_WINDOW ? EDGE_WINDOW : currentStartTime;
        }


        if (backIndex < segments.size() && currentEndTime == segments.get(backIndex).getStartTime()) {
            // The tail is cut so that the end plus the tail does not pass the take's position: end
            // 100 with position 103 gives 3.
            effectEndTime = currentEndTime + EDGE_WINDOW > readRequest.getPosition() ? readRequest.getPosition()
                    - currentEndTime : EDGE_WINDOW;
        }
        res[0] = (int) effectStartTime;
        res[1] = (int) effectEndTime;
        return res;
    }

    private void addPosition(long delta) {
        position += delta;
    }

    /**
     * Dropping the pool makes the next mix build fresh tasks and callbacks; the position rewinds
     * to 0.
     */
    public void reset() {
        taskPool.clear();
        taskClips.clear();

        setPosition(0);
    }

    public long getPosition() {
        return this.position;
    }

    /**
     * Mixes the chunk that begins at startPos and blocks until every submitted read has reported
     * back. It returns null when totalPos is not positive, a zeroed array when no read succeeded,
     * and otherwise the summed mix. Because the method is synchronized, a second call waits until
     * the first has finished with the shared buffers, pool and latch.
     */
    public synchronized float[] mix(List<Project> tracks, long startPos, long totalPos) {

        if (totalPos <= 0) {
            LogUtils.debugWithTag("player", "player total time error");
            return null;
        }
        long remainingLength = totalPos - startPos;
        // Near the end the buffers shrink to fit the remainder, and a later full chunk resizes
        // them back; startPos 950 with totalPos 1000 gives a chunk 50 long.
        if (remainingLength < 100) {
            this.remainingLength = remainingLength;
            int length = (int) AudioDataUtils.scaleBy192(remainingLength, 2);
            // A computed length of zero or less leaves the buffers unchanged.
            if (this.mixBytes.length != length && length > 0) {
                this.mixBytes = new byte[length];
                this.output = ByteBuffer.wrap(mixBytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                this.mixed = new float[output.capacity()];

            }
        } else {
            if (this.mixBytes.length != bufferBytes) {
                this.mixBytes = new byte[bufferBytes];
                this.output = ByteBuffer.wrap(mixBytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                this.mixed = new float[output.capacity()];
            }
            this.remainingLength = chunkMillis;

        }
        clearBytes(this.mixBytes);
        // Results and tasks from the previous call are dropped, so only this chunk's reads are
        // mixed.
        this.mixInputs.clear();
        this.readTasks.clear();

        for (Project track : tracks) {
            // MUTEがoffのトラックのみ処理する。
            if (track.getTempoMode() == OnOffFlag.ON.getValue() || track.isHidden() || track.isMuted()) {
                continue;
            }
            float volume = DecibelConverter.toLinearGain(track.getTrackVolume());
            // Non-orchestra tracks get a fivefold gain on top of their converted track volume.
            if (TrackType2.TRACK_TYPE_ORCHESTRA.getId() != track.getTrackType()) {
                volume *= ORCHESTRA_GAIN;
            }
            for (Take take : track.getTakes()) {
                if (take.getState() == OnOffFlag.ON.getValue()) {
                    continue;
                }
                int trackIndex = (int) take.getTakeId();



                List<SampleOffsets> rangesForFile = buildEffectRanges(track.getGroups(), take, (int) startPos,
                        track.getTrackType() == 1 ? 2 : 1);

                // A take is also skipped when isValid is true, when its pitch is 0, or when it has
                // no range in this chunk.
                if (take.isValid() || take.getPitch() == 0 || rangesForFile.size() == 0) {
                    continue;
                }
                if (take.getFile() == null)
                    take.setFile(MusicLibraryUtil.getTrackFile(take.getTitle(), take.getKind()));
                // A missing file marks the take as selected and leaves it out, and no task or
                // latch count is created for it.
                if (!take.getFile().exists()) {
                    take.setSelected(true);
                    continue;
                }
                if (track.getTrackType() == 1) {
                    // Type 1 tracks read the full mix-buffer size in channel mode 1. Other tracks
                    // read scaleBy192 of the chunk with factor 1 in mode 3, which mixAll writes to
                    // both interleaved slots.
                    ReadTask readTask = createReadTask(take, track, this.mixBytes.length, trackIndex,
                            take.getFile(), 1, rangesForFile, volume);
                    readTasks.add(readTask);
                } else {
                    ReadTask readTask = createReadTask(take, track, (int) AudioDataUtils.scaleBy192(this
                            .remainingLength, 1), trackIndex, take.getFile(),
                            3, rangesForFile, volume);
                    readTasks.add(readTask);
                }
            }
        }
        // Sized to the number of tasks, each of which counts down once on success or failure; it
        // is set before any submit so that no callback sees an older latch.
        latch = new CountDownLatch(readTasks.size());
        for (ReadTask task : readTasks) {
            pool.submit(task);
        }
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                // An interrupt does not end the wait, so every read has finished before mixing.
                // The interrupt status is restored afterwards.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // With nothing read, the chunk is silence, but the position still advances.
        if (this.mixInputs.size() == 0) {
            clearFloats(mixed);
            addPosition(this.remainingLength);
            return mixed;
        } else {
            addPosition(this.remainingLength);
            return mixAll();
        }

    }

    public void setPosition(long position) {
        this.position = position;
        LogUtils.debugWithTag("player", "setcurrentposition:" + this.position);
    }

}
