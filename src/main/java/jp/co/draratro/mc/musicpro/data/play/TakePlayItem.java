/*
 * Reads one block of a single take's audio from its wave file. readTakeData returns the request's
 * sampleBuffer whenever there is nothing to play. Otherwise collectEffectSegments turns the take's
 * segments that overlap the 32-wide block into read ranges. readFile reads those ranges through
 * the shared AudioChunkCache into a reused byte buffer and decodes it as little-endian floats,
 * duplicating each value in the single-channel path. The header length of each file is cached by
 * take title in the cache's pendingSizes map, and setSource must be called before render.
 */
package jp.co.draratro.mc.musicpro.data.play;

import android.text.TextUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioChunkCache;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.SampleOffsets;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.WaveFileUtil;

public class TakePlayItem extends BasePlayItem {

    private Take take;
    private Project track;
    /**
     * Reused read buffer, reallocated only when the byte length of the block changes.
     */
    private byte[] rawBytes;
    /**
     * Reused output array: every readFile call overwrites it, so a result kept across calls
     * changes under the caller.
     */
    private float[] samples;

    public TakePlayItem() {
        super();
        type = ItemType.TAKE;
    }

    @Override
    public float[] render(ReadRequest request) {
        long startTime = System.currentTimeMillis();
        prepare(this, request);
        float[] toProcess = readTakeData(request);
        process(this, toProcess, 1.0f);
        LogUtils.debug("ProjectPlayItem takePlayItem readData " + (System.currentTimeMillis() - startTime));
        return toProcess;
    }

    @Override
    public void clear() {

    }

    public Take getTake() {
        return take;
    }

    public Project getTrack() {
        return track;
    }

    public void setSource(Project track, Take take, AudioChunkCache audioTrack) {
        this.take = take;
        this.track = track;
        this.audioTrack = audioTrack;
    }

    /**
     * Returns request.sampleBuffer unchanged in these cases: tempo mode is ON, the track is
     * hidden, the track has no length (duration 0), the take state is ON, the velocity is 0, or the track is
     * muted at or after its updatedAt position.
     */
    public float[] readTakeData(ReadRequest request) {
        if (track.getTempoMode() == OnOffFlag.ON.getValue() || track.isHidden()
                || track.getOffset() == 0 || take.getState() == OnOffFlag.ON.getValue()
                || take.getVelocity() == 0 || (track.isMuted() && request.getPosition() >= track.getUpdatedAt())) {
            return request.sampleBuffer;
        }
        // The selected flag marks a take whose file was found missing below; once it is set, every
        // later read returns the sample buffer early without checking the file again.
        if (take.isSelected()) {
            LogUtils.errorWithTag("TakePlayItem", " takeName:" + take.getName() + " take read over");
            return request.sampleBuffer;
        }
        // Track type 1 gives the ranges a channel count of 2, any other type 1.
        List<SampleOffsets> sparseArray = collectEffectSegments(track.getGroups(), take, (int) request.getPosition(),
                track.getTrackType() == 1 ? 2 : 1);
        if (sparseArray.size() == 0) {
            LogUtils.debugWithTag("TakePlayItem", " takeName:" + take.getName() + " result size = 0");
            return request.sampleBuffer;
        }
        if (take.getFile() == null) {
            // A missing file reference is resolved from the take's title and kind before the
            // existence check.
            take.setFile(MusicLibraryUtil.getTrackFile(take.getTitle(), take.getKind()));
        }
        if (TextUtils.isEmpty(take.getTitle()) || !take.getFile().exists()) {
            if (positionCallback != null) {
                // The callback receives the start of this take's next segment at or after the
                // current position, or the position itself if there is none.
                positionCallback.onPosition(findStartTime(take, request.getPosition()));
            }
            take.setSelected(true);
            return request.sampleBuffer;
        }
        // A track whose getChannels() is 1 is decoded with channelCount 2, any other value with
        // channelCount 1, which duplicates each float.
        float[] selectedData = readFile(request, sparseArray, track.getChannels() != 1 ? 1 : 2);
        return selectedData;
    }

    public float[] readFile(ReadRequest request, List<SampleOffsets> sparseArray,  int channelCount) {
        long startTime = System.currentTimeMillis();
        // Byte length of the block for this channel count, as returned by scaleBy192.
        int length = (int) AudioDataUtils.scaleBy192(request.getBlockCount(), channelCount);
        if (rawBytes == null || rawBytes.length != length) {
            rawBytes = new byte[length];
        }
        File file = take.getFile();
        if (file == null || !file.exists()) {
            // The file is resolved again if the stored reference is null or the file no longer
            // exists.
            file = MusicLibraryUtil.getTrackFile(take.getTitle(), take.getKind());
            take.setFile(file);
        }
        int waveHeaderLength;
        // The wave header length is parsed once per take title and then served from pendingSizes,
        // so takes with the same title share one cached value.
        if (audioTrack.pendingSizes.get(take.getTitle()) != null) {
            waveHeaderLength = audioTrack.pendingSizes.get(take.getTitle());
        } else {
            waveHeaderLength = WaveFileUtil.getWaveHeaderLength(file);
            audioTrack.pendingSizes.put(take.getTitle(), waveHeaderLength);
        }

        boolean result = true;
        boolean filled = false;
        // With several ranges the buffer is zeroed first so bytes outside every range are silence;
        // a single range skips the clear only when its getLength() equals the buffer length.
        if (sparseArray.size() > 1) {
            Arrays.fill(rawBytes, (byte) 0);
            filled = true;
        }
        for (SampleOffsets value : sparseArray) {
            // The file offset is the header length plus the range's file position.
            int offset = waveHeaderLength + value.getFilePosition();
            if (!filled && value.getLength() != rawBytes.length) {
                Arrays.fill(rawBytes, (byte) 0);
                filled = true;
            }
            // Each range is read through the cache with the file offset, the range's start and
            // length and the take id; result follows only the last call's return value and is only
            // logged.
            int ret = audioTrack.readCached(file, offset, value.getStart(), value.getLength(), rawBytes, take.getTakeId());
            LogUtils.debugWithTag("ProjectPlayItem", "getFileRangeData result:" + ret + " " +  (System.currentTimeMillis() - startTime));
            result = false;
            if (ret != -1) {
                result = true;
            }
        }
        LogUtils.debugWithTag("ProjectPlayItem", "ReadTask run:" + result + " time" + (System.currentTimeMillis() - startTime)  + " " + sparseArray.size() + "mBlockByte " + rawBytes.length + " length " + length );
        switch (channelCount) {
            case 2:
                // Every 4 bytes become one float, so 8 bytes yield 2 values copied as they are.
                FloatBuffer asFloatBuffer = ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                if (samples == null || samples.length != asFloatBuffer.limit()) {
                    samples = new float[asFloatBuffer.limit()];
                }
                asFloatBuffer.get(samples);
                break;
            default:
                // Mono data is duplicated into both channels
                FloatBuffer floatBuffer = ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                if (samples == null || samples.length != floatBuffer.limit() * 2) {
                    samples = new float[floatBuffer.limit() * 2];
                }
                // Each float fills two adjacent slots, so samples holds twice as many floats as
                // rawBytes; for example 8 bytes holding a and b give [a, a, b, b].
                for (int i = 0; i < samples.length; i += 2) {
                    float data = floatBuffer.get();
                    samples[i] = data;
                    samples[i + 1] = data;
                }
                break;
        }
        LogUtils.debug("ProjectPlayItem readRealFile " + (System.currentTimeMillis() - startTime));
        return samples;
    }

    public void setTake(Take take) {
        this.take = take;
    }

    /**
     * Looks up the take's group by its bar and returns the start of this take's first segment, in
     * list order, that starts at or after position; returns position when no segment does.
     */
    private long findStartTime (Take take, long position) {
        for (Segment item : LibraryUtils.findGroupById(track.getGroups(), take.getBar()).getSegments()) {
            if (item.getTakeId() == take.getTakeId() && item.getStartTime() >= position) {
                return item.getStartTime();
            }
        }
        return position;
    }

    /**
     * Collects the read ranges of this take's segments that overlap the block of 32 starting at time.
     */
    private List<SampleOffsets> collectEffectSegments(List<TakeGroup> groups, Take take, int time, int channelCount) {
        List<SampleOffsets> result = new ArrayList<>();
        // A take whose track index or id is -1 yields an empty list.
        if (take.getTrackIndex() != -1  && take.getTakeId() != -1) {
            int[] timepoint = null;
            int inpos = 0;
            int length = -1;
            int start = 0;
            for (TakeGroup item : groups) {
                // A group is considered only when time is below its sortOrder and time + 32 is
                // above its durationMs.
                if (time < item.getSortOrder() && time + 32 > item.getDurationMs()) {
                    if (item.getSegments() != null) {
                        // Sorts the group's own segment list in place by start time.
                        item.getSegments().sort(new Comparator<Segment>() {
                            @Override
                            public int compare(Segment o1, Segment o2) {
                                return (int) (o1.getStartTime() - o2.getStartTime());
                            }
                        });
                    } else {
                        continue;
                    }
                    for (int i = 0; i < item.getSegments().size(); i++) {
                        Segment segmentItem =  item.getSegments().get(i);
                        if (segmentItem.getTakeId() == take.getTakeId()) {
                            // Because segments are sorted, the first segment of this take that
                            // starts at or after the block end stops the scan of this group.
                            if (time + 32 <= segmentItem.getStartTime()) {
                                break;
                            }
                            // Point x widens the segment backwards and point y forwards; the check
                            // keeps segments whose end plus y is still after time.
                            timepoint  = new int[] { segmentItem.getPoint().x, segmentItem.getPoint().y };
                            if (time < segmentItem.getEndTime() + timepoint[1]) {
                                int effectEndTime = (int) segmentItem.getEndTime();
                                long effectStartTime = segmentItem.getStartTime();
                                LogUtils.debugWithTag("playeffect", "takeid:" + take.getTakeId() + "areaStartTime:" + segmentItem.getStartTime() + " effectStartTime:" + effectStartTime);
                                if (timepoint[0] > 0) {
                                    effectStartTime -= timepoint[0];
                                    // never earlier than the take's lead-in
                                    if (effectStartTime < take.getLeadIn()) {
                                        effectStartTime = take.getLeadIn();
                                    }
                                }
                                if (timepoint[1] > 0) {
                                    effectEndTime += timepoint[1];
                                }
                                LogUtils.debugWithTag("playeffect", "takename:" + take.getName() + "startTime" + segmentItem.getStartTime() + " endTime " + segmentItem.getEndTime()
                                + " timepos[0]" + timepoint[0] + "   timepos[1]" + timepoint[1]);
                                // The end never passes the group's sortOrder.
                                if (effectEndTime > item.getSortOrder()) {
                                    effectEndTime = (int) item.getSortOrder();
                                }
                                // Each case sets start as the widened start minus time, length,
                                // and inpos as an offset from the take's lead-in. With time 100,
                                // lead-in 0 and a segment from 110 to 200 without widening, the
                                // second case gives start 10, length 22, inpos 110. With point x
                                // 20 the start moves to 90 and the third case gives start 0,
                                // length 32, inpos 100.
                                if (time <= effectStartTime && time + 32 >= effectEndTime) {
                                    length = (int) (effectEndTime - effectStartTime);
                                    inpos = (int) (effectStartTime - take.getLeadIn());
                                    start = (int) (effectStartTime - time);
                                } else if (time <= effectStartTime  && time + 32 <= effectEndTime) {
                                    length = (int) (time + 32 - effectStartTime);
                                    start = (int) (effectStartTime - time);
                                    inpos = (int) (effectStartTime - take.getLeadIn());
                                } else if (time >= effectStartTime && time + 32 <= effectEndTime) {
                                    inpos = time - take.getLeadIn();
                                    length = 32;
                                    start = 0;
                                } else if (time + 32 > effectEndTime) {
                                    length = (int) (effectEndTime - time);
                                    inpos = time - take.getLeadIn();
                                    start = 0;
                                }
                                // A negative length is dropped, while a zero-length range is still
                                // added.
                                if (length >= 0 ) {
                                    result.add(new SampleOffsets(start, length, inpos, 32, channelCount));
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
