/*
 * Changes the length of 16-bit little-endian PCM buffers so their playback follows a
 * TimeInterval's mapping to source time, as a PcmTransformer. transform reads the sample rate and
 * channel count from the MediaFormat and passes them to resample. resample rewrites the buffer's
 * presentation time and measures how much source time the buffer covers. It then either returns
 * the input untouched or builds a stretched or shrunk copy. Each output frame is smoothed through
 * per-channel moving-average rings whose history carries over between calls, so consecutive
 * buffers share smoothing state.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.Arrays;

import jp.co.draratro.mc.musicpro.video.interval.TimeInterval;
import jp.co.draratro.mc.musicpro.video.utils.PcmUtil;

/**
 * Handles speeding up and slowing down / resampling of audio.
 */
public class AudioResampler implements PcmTransformer {

    /**
     * Per-channel smoothing history of the last 8 values, kept across calls so that averages at
     * the start of a buffer draw on the end of the previous one; the right ring is only used for
     * stereo.
     */
    private final MovingAverageBuffer leftSamples = new MovingAverageBuffer(8);
    private final MovingAverageBuffer rightSamples = new MovingAverageBuffer(8);
    private final BufferInfoAccessor accessor = new BufferInfoAccessor();

    @Override
    public byte[] transform(byte[] samples, MediaFormat format, MediaCodec.BufferInfo info, TimeInterval interval) {
        return resample(samples, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), info, interval);
    }

    /**
     * Returns null once the buffer's original presentation time reaches the interval end, the
     * input array itself when the rate is exactly 1, and otherwise a new array trimmed to the
     * bytes actually written.
     */
    byte[] resample(byte[] samples, int sampleRate, int numChannels, MediaCodec.BufferInfo info, TimeInterval interval) {
        long presentationTimeUs = accessor.getPresentationTimeUs(info);
        long startTimeUs = interval.toSourceTime(presentationTimeUs - interval.getStartPoint().time);
        // The info is switched to source time before the end check, so a buffer that returns null
        // still leaves info changed.
        accessor.setPresentationTimeUs(info, startTimeUs);

        if (presentationTimeUs >= interval.getEndPoint().time) return null;

        int sampleCount = accessor.getSize(info);
        // Microseconds per frame, truncated: 44100 Hz gives 22.
        long deltaUs = 1000000L / sampleRate;
        // Buffer length in microseconds: bytes times deltaUs, divided by the channel count and by
        // 2 bytes per sample. For 4096 stereo bytes at 44100 Hz that is 4096*22/2/2 = 22528.
        long startToEndDuration = ((sampleCount * deltaUs) / numChannels) / 2;
        // Source time covered per unit of buffer time; above 1 lengthens the output, below 1
        // shortens it.
        float resampleRate = (float) (interval.toSourceTime(presentationTimeUs + startToEndDuration - interval.getStartPoint().time) - startTimeUs) / (float) startToEndDuration;
        if (resampleRate != 1f) {
            int newSampleCount = Math.round((float) samples.length * resampleRate);
            // Rounds up to a whole frame of 2*numChannels bytes: 4096*0.7 = 2867.2 rounds to 2867,
            // the stereo frame is 4 bytes, the remainder is 3, so the size becomes 2868.
            if (newSampleCount % (2 * numChannels) != 0)
                newSampleCount += 2 * numChannels - (newSampleCount % (2 * numChannels));
            byte[] resampledBuffer = new byte[newSampleCount];
            int sampleIndex = 0;
            // Steps one input frame at a time; a trailing partial frame is never read.
            for (int sampleOffset = 0; sampleOffset <= samples.length - 2 * numChannels; sampleOffset += 2 * numChannels) {
                presentationTimeUs += deltaUs;
                long now = interval.toSourceTime(presentationTimeUs - interval.getStartPoint().time);
                // Output byte offset where this frame's source time ends, snapped down to whole
                // frames.
                int originalNewSampleIndex = (int) (((now - startTimeUs) / deltaUs) * 2 * numChannels);
                int sampleL = PcmUtil.readShortLe(samples[sampleOffset], samples[sampleOffset + 1]);
                int sampleR = 0;
                if (numChannels == 2) sampleR = PcmUtil.readShortLe(samples[sampleOffset + 2], samples[sampleOffset + 3]);
                // Writes as many output frames as the target moved ahead: zero drops this input
                // frame, and two or more repeat it with smoothing.
                for (int i = 0; i < (originalNewSampleIndex - sampleIndex) / (2 * numChannels); ++i) {
                    MovingAverageBuffer.pushSample(leftSamples, sampleL);
                    // Averages over as many recent values as frames are written in this step,
                    // limited by what the ring holds.
                    int movingAverageL = MovingAverageBuffer.averageOf(leftSamples, (originalNewSampleIndex - sampleIndex) / (2 * numChannels));
                    PcmUtil.writeShortLe(movingAverageL, resampledBuffer, sampleIndex + i * 2 * numChannels);
                    if (numChannels == 2) {
                        MovingAverageBuffer.pushSample(rightSamples, sampleR);
                        int movingAverageR = MovingAverageBuffer.averageOf(rightSamples, (originalNewSampleIndex - sampleIndex) / (2 * numChannels));
                        // The right channel sits 2 bytes after the left one within the frame.
                        PcmUtil.writeShortLe(movingAverageR, resampledBuffer, sampleIndex + 2 + i * 2 * numChannels);
                    }
                }
                sampleIndex = originalNewSampleIndex;
            }

            return Arrays.copyOf(resampledBuffer, sampleIndex);
        } else {
            return samples;
        }
    }

    /**
     * Reads and writes the BufferInfo fields used above through one indirection.
     */
    static class BufferInfoAccessor {
        int getSize(MediaCodec.BufferInfo info) {
            return info.size;
        }

        long getPresentationTimeUs(MediaCodec.BufferInfo info) {
            return info.presentationTimeUs;
        }

        void setPresentationTimeUs(MediaCodec.BufferInfo info, long presentationTimeUs) {
            info.presentationTimeUs = presentationTimeUs;
        }
    }

    /**
     * Fixed-size ring of ints; wrapped records that every slot has been written at least once.
     */
    private static class MovingAverageBuffer {
        private final int samples[];
        private int writeIndex;
        private boolean wrapped;

        private MovingAverageBuffer(int capacity) {
            samples = new int[capacity];
        }

        /** Pushes the new sample into the moving average buffer. */
        static void pushSample(MovingAverageBuffer buffer, int sample) {
            buffer.storeSample(sample);
        }

        /** Computes the average of the last entries in the moving average buffer. */
        static int averageOf(MovingAverageBuffer buffer, int sampleCount) {
            return buffer.computeAverage(sampleCount);
        }

        /** Computes the average of the previous <code>inputSamples</code> entries buffer. */
        private int computeAverage(int inputSamples) {
            // Walks backward from the newest entry for inputSamples steps. Before the ring has
            // wrapped, it stops at slot 0: after pushing 10, 20 and 30 into capacity 8, a request
            // for 5 sums 30+20+10 and returns 20. After wrapping, it continues from the last slot,
            // so requests above the capacity revisit entries. The average is truncated by integer
            // division.
            int sampleIndex = writeIndex;
            if (sampleIndex == 0) {
                sampleIndex = samples.length;
            }
            sampleIndex--;
            int sum = 0;
            int count = 0;
            for (int i = 0; i < inputSamples; ++i) {
                sum += samples[sampleIndex];
                count++;
                if (sampleIndex == 0) {
                    if (!wrapped) {
                        break;
                    }
                    sampleIndex = samples.length - 1;
                } else {
                    sampleIndex--;
                }
            }
            return sum / count;
        }

        /**
         * Stores sample into an internal ring buffer, wrapping around when it is full.
         */
        private void storeSample(int sample) {
            samples[writeIndex] = sample;
            // After the last slot, writing restarts at 0 and the ring counts as full.
            if (writeIndex == samples.length - 1) {
                writeIndex = 0;
                wrapped = true;
            } else {
                writeIndex++;
            }
        }
    }
}
