/*
 * Reads a take's sample ranges from a file through AudioChunkCache into one reusable byte array
 * and reports the result to a callback. AudioMixer creates, reuses and resets these tasks between
 * chunks and runs them on its thread pool. run walks the ranges, stops at the first failed read,
 * and then calls onReadDone with a little-endian float view of the array, or calls onReadFailed.
 * done is raised after the callback, and only then can the mixer hand the task out again.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack.delete;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioChunkCache;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.SampleOffsets;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.WavHeader;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class ReadTask implements Runnable {

    /**
     * Exactly one of the two methods is called per run, and AudioMixer counts its latch down in
     * both.
     */
    public interface ReadCallback {
        void onReadFailed(long token);

        void onReadDone(long token, int trackIndex, FloatBuffer buffer, int
                channels, float volume);
    }

    private int trackIndex;
    private File file;

    private List<SampleOffsets> ranges;
    private int frameOffset;
    private int byteCount;
    private float volume;
    /**
     * Set true at the end of run and cleared by setDone(false) when the mixer reuses the task.
     */
    private boolean done;
    /**
     * Allocated at byteCount and reallocated only when the count changes, so reuse at the same
     * size keeps the previous contents until they are overwritten.
     */
    private byte[] bytes;

    private long position;
    private int channels;
    private AudioChunkCache reader;
    private long token;
    private ReadCallback callback;
    private Project track;

    public ReadTask(int trackIndex, Project track, File file, int frameOffset, int byteCount, int channels, List<SampleOffsets> ranges, float volume, AudioChunkCache reader, ReadCallback callback) {
        // Identifies this task instance in callbacks: the creation time in milliseconds plus a
        // random 0 to 9999, kept when the task is reused.
        this.token = System.currentTimeMillis() + (long) (Math.random() * 10000);
        this.trackIndex = trackIndex;
        this.track = track;
        this.file = file;
        this.frameOffset = frameOffset;
        this.byteCount = byteCount;
        this.bytes = new byte[byteCount];
        this.channels = channels;
        this.ranges = ranges;
        this.volume = volume;
        this.reader = reader;

        this.callback = callback;
        this.done = false;
    }

    public List<SampleOffsets> getRanges() {
        return ranges;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public ReadCallback getCallback() {
        return callback;
    }

    public File getFile() {
        return file;
    }

    public AudioChunkCache getReader() {
        return reader;
    }

    public int getFrameOffset() {
        return frameOffset;
    }

    public float getVolume() {
        return volume;
    }

    public int getByteCount() {
        return byteCount;
    }

    public long getPosition() {
        return position;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public int getChannels() {
        return channels;
    }

    public Project getTrack() {
        return track;
    }

    public boolean isDone() {
        return done;
    }

    public void setRanges(List<SampleOffsets> ranges) {
        this.ranges = ranges;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setCallback(ReadCallback callback) {
        this.callback = callback;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setReader(AudioChunkCache reader) {
        this.reader = reader;
    }

    public void setFrameOffset(int frameOffset) {
        this.frameOffset = frameOffset;
    }

    @Override
    public void run() {
        boolean isSuccess = true;
        int readLength;
        // With no ranges the loop does nothing, and success is reported with the array as it
        // stands.
        for (SampleOffsets offsets : ranges) {
            // Each range's file position is moved past the 44-byte WAV header, so range offsets
            // count from the first sample byte.
            int startIndex = offsets.getFilePosition() + WavHeader.HEADER_SIZE;
            readLength = reader.readCached(file, startIndex, offsets.getStart(), offsets.getLength(), bytes, 0);
            LogUtils.debugWithTag("player", "getFileRangeData result:" + readLength);
            // A result of -1 ends the loop and reports failure, and ranges already read stay in
            // the array.
            if (readLength == -1) {
                isSuccess = false;
                break;
            }
            // Every range read so far has succeeded
            isSuccess = true;
        }
        LogUtils.debugWithTag("player", "ReadTask run:" + isSuccess);
        if (isSuccess) {
            // wrap makes a view, not a copy, so the mixer sees this data only until the task runs
            // again.
            FloatBuffer readBuffer = ByteBuffer.wrap(this.bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            int mixdownLength = (int) AudioDataUtils.scaleBy192(1, channels == 1 ? 2 : 1);
            callback.onReadDone(token, trackIndex, readBuffer, channels, volume);
        } else {
            callback.onReadFailed(token);
        }
        // Set after the callback, so the mixer can see the latch reach zero while this flag is
        // still false.
        done = true;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setByteCount(int byteCount) {
        if (this.byteCount != byteCount) {
            this.bytes = new byte[byteCount];
        }
        this.byteCount = byteCount;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setTrack(Project track) {
        this.track = track;
    }
}
