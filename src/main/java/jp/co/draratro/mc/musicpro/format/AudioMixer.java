/*
 * Resamples, re-channels and mixes interleaved little-endian PCM audio held in byte buffers, and
 * crossfades or stereo-duplicates float sample arrays. The static resample interpolates between
 * neighbouring source frames, while convertChannels and mixChannels walk the input one frame at a
 * time and emit one sample per target channel. Most summing, including mixChannels and mixBuffers,
 * goes through addSamples, which adds a source buffer into a destination in place for float,
 * 24-bit and 16-bit data. addSamples, mixWithGain and addShorts restore the positions of the
 * buffers they were given, so callers can reuse them. The stereoBuffer field is the only state
 * that toStereo sets, and clear() resets it and spareBuffer when they are non-null.
 */
package jp.co.draratro.mc.musicpro.format;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.util.PcmConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class AudioMixer {
  /**
   * Tag passed to LogUtils for the per-sample debug lines that crossfade writes.
   */
  public static final String CROSSFADE_TAG = "crossfading";

  private FloatBuffer spareBuffer;
  /**
   * Reallocated on every non-stereo toStereo call, so an array returned earlier is not overwritten
   * by a later call.
   */
  private FloatBuffer stereoBuffer;

  /**
   * Resample little-endian PCM audio from the original sampling rate to the target sampling rate
   * using linear interpolation (PCM_8 takes the nearest lower sample).
   *
   * @param source original audio data
   * @param originalSampleRate original sampling rate
   * @param targetSampleRate target sampling rate
   * @param targetChannels number of channels per frame
   * @param bitDepth sample encoding
   * @return resampled audio byte array
   */
  public static byte[] resample(ByteBuffer source, int originalSampleRate, int targetSampleRate, int targetChannels, PcmBitDepth bitDepth) {
    if (originalSampleRate == targetSampleRate) {
      // Returns the source's whole backing array as is, ignoring its limit, and fails for buffers
      // that have no accessible array.
      return source.array();
    }
    int bitPerSample = bitDepth.getBitDepth();
    int bytesPerSample = bitPerSample / 8;
    // sampleSize is the size of one frame in bytes, for example 2 bytes times 2 channels is 4 for
    // 16-bit stereo.
    int sampleSize = bytesPerSample * targetChannels;
    int limit = source.limit();
    float scale  = targetSampleRate * 1.0f / originalSampleRate;
    // Example: 1000 bytes of 16-bit stereo going from 48000 to 44100 gives scale 0.91875 and 918
    // bytes, which the loop below rounds up to 920, or 230 frames.
    int newDataSize = (int) (limit * scale);
    // Round the output size up to a whole number of frames.
    while (newDataSize % sampleSize != 0) {
      newDataSize++;
    }
    ByteBuffer resultBuffer = ByteBuffer.allocate(newDataSize).order(ByteOrder.LITTLE_ENDIAN);
    // Number of whole source frames; the right-hand neighbour index is clamped against this.
    int bufTotalNumSamples = limit / sampleSize;
    int resultTotalNumSamples = resultBuffer.capacity() / sampleSize;
    switch (bitDepth) {
      case PCM_FLOAT:
        int gotSamp = 0;
        while (gotSamp < resultTotalNumSamples && resultBuffer.remaining() >= sampleSize) {
          // Maps output frame gotSamp to a fractional source frame, e.g. frame 10 at 48000 to
          // 44100 gives about 10.884, so left is 10, right is 11 and lambda is about 0.884.
          double newPosition = (double) gotSamp * originalSampleRate / targetSampleRate;
          int leftPosition = (int) newPosition;
          // At the last source frame the right neighbour falls back to the same frame, so that
          // frame is repeated and not read past.
          int rightPosition = leftPosition == bufTotalNumSamples - 1 ? leftPosition : leftPosition + 1;
          double lambda = newPosition - leftPosition;
          for (int channelIndex = 0; channelIndex < targetChannels; channelIndex++) {
            int offset = channelIndex * bytesPerSample;
            // Reads use source's own byte order, so the caller must set it to
            // little-endian to match the output.
            float leftSignalDomain = source.getFloat(leftPosition * sampleSize + offset);
            float rightSignalDomain = source.getFloat(rightPosition * sampleSize + offset);
            // Weighted sum: lambda 0 returns the left sample and lambda near 1 leans fully to the
            // right sample.
            float finalSignal = (float) (leftSignalDomain * (1d - lambda) + rightSignalDomain * lambda);
            resultBuffer.putFloat(finalSignal);
          }
          gotSamp++;
        }
        break;
      case PCM_32:
      {
        int gotSamples = 0;
        while (gotSamples < resultTotalNumSamples && resultBuffer.remaining() >= sampleSize) {
          double newPosition = (double) gotSamples * originalSampleRate / targetSampleRate;
          int leftPosition = (int) newPosition;
          int rightPosition = (leftPosition == bufTotalNumSamples - 1) ? leftPosition : leftPosition + 1;
          double lambda = newPosition - leftPosition;
          for (int channelIndex = 0; channelIndex < targetChannels; channelIndex++) {
            int offset = channelIndex * bytesPerSample;
            int leftSignalDomain = source.getInt(leftPosition * sampleSize + offset);
            int rightSignalDomain = source.getInt(rightPosition * sampleSize + offset);
            // The blend is computed in double and the cast truncates toward zero; a blend of two
            // ints lies between them and cannot overflow.
            int finalSignal = (int) (leftSignalDomain * (1d - lambda) + rightSignalDomain * lambda);
            resultBuffer.putInt(finalSignal);
          }
          gotSamples++;
        }
        break;
      }
      case PCM_16:
        gotSamp = 0;
        while (gotSamp < resultTotalNumSamples) {
          double newPosition = (double) gotSamp * originalSampleRate / targetSampleRate;
          int leftPosition = (int) newPosition;
          int rightPosition = leftPosition == bufTotalNumSamples - 1 ? leftPosition : leftPosition + 1;
          double lambda = newPosition - leftPosition;
          for (int channelIndex = 0; channelIndex < targetChannels; channelIndex++) {
            int offset = channelIndex * bytesPerSample;
            short leftSignalDomain = source.getShort(leftPosition * sampleSize + offset);
            short rightSignalDomain = source.getShort(rightPosition * sampleSize + offset);
            // The result lies between the two shorts, so the narrowing cast cannot wrap; it only
            // truncates the fraction toward zero.
            short finalSignal = (short) (leftSignalDomain * (1d - lambda) + rightSignalDomain * lambda);
            resultBuffer.putShort(finalSignal);
          }
          gotSamp++;
        }
        break;
      case PCM_24:
      {
        int gotSamples = 0;
        while (gotSamples < resultTotalNumSamples && resultBuffer.remaining() >= sampleSize) {
          double newPosition = (double) gotSamples * originalSampleRate / targetSampleRate;
          int leftPosition = (int) newPosition;
          int rightPosition = (leftPosition == bufTotalNumSamples - 1) ? leftPosition : leftPosition + 1;
          double lambda = newPosition - leftPosition;
          for (int channelIndex = 0; channelIndex < targetChannels; channelIndex++) {
            int offset = channelIndex * bytesPerSample;
            // get the sample in previous buffer
            int leftSignalDomain = PcmConverter.readInt24At(source, leftPosition * sampleSize + offset);
            // get the sample in next buffer
            int rightSignalDomain = PcmConverter.readInt24At(source, rightPosition * sampleSize + offset);
            // Same linear blend as the other depths, held in an int and then packed back into
            // three bytes.
            int finalSignal = (int) (leftSignalDomain * (1d - lambda) + rightSignalDomain * lambda);
            byte[] targetSample = PcmConverter.int24ToBytes(finalSignal);
            // put(byte[]) writes the three bytes in the order int24ToBytes returns them,
            // regardless of resultBuffer's byte order.
            resultBuffer.put(targetSample);
          }
          gotSamples++;
        }
        break;
      }
      case PCM_8:
        for (gotSamp = 0; gotSamp < resultTotalNumSamples; gotSamp++) {
          // The product is formed in long so large frame indices times the rate cannot overflow,
          // and integer division floors to the lower frame, e.g. frame 3 at 44100 to 48000 maps to
          // 3*44100/48000 = 2.
          int newPosition = (int) (((long) gotSamp * originalSampleRate) / targetSampleRate);
          for (int channelIndex = 0; channelIndex < targetChannels; channelIndex++) {
            // Copies the byte of each channel in the chosen source frame without any blending.
            byte s = source.get(newPosition * sampleSize + channelIndex * bytesPerSample);
            resultBuffer.put(s);
          }
        }
        break;
      default:
        throw new IllegalArgumentException("unsupported bit depth:" + bitPerSample);
    }
    // The array holds every frame counted by resultTotalNumSamples, including those made by
    // rounding the size up.
    return resultBuffer.array();
  }

  /**
  * Converts interleaved audio between channel counts. Stereo to mono averages both channels,
  * otherwise the first channel of each frame is copied to every target channel.
  * @param bitDepth sample encoding
  * @param srcBuf src audio byte array
  * @param bitsPerSample bits per sample in src audio array
  * @param originalChannels original channel count
  * @param targetChannels target channel count
  * @return result byte array after convert channels
  */
  public byte[] convertChannels(PcmBitDepth bitDepth, byte[] srcBuf, int bitsPerSample, int originalChannels, int targetChannels) {
    if (originalChannels == targetChannels) {
      // The same array object comes back unchanged when no conversion is needed.
      return srcBuf;
    }

    // Output holds one target frame per source frame, e.g. 400 bytes of stereo to mono gives 200
    // bytes.
    ByteBuffer resultBuffer = ByteBuffer.allocate(srcBuf.length / originalChannels * targetChannels);

    int bytesPerSample = bitsPerSample / 8;
    // Each pass consumes one whole source frame of bytesPerSample times originalChannels bytes.
    for (int bufIndex = 0; bufIndex < srcBuf.length; bufIndex += bytesPerSample * originalChannels) {
      // Holds the single output sample for this frame; it is written once below and then repeated
      // for each remaining target channel.
      ByteBuffer sampleBuffer = ByteBuffer.allocate(bytesPerSample).order(ByteOrder.LITTLE_ENDIAN);
      if (bitDepth == PcmBitDepth.PCM_FLOAT) {
        byte[] byteArray = new byte[bytesPerSample * originalChannels];
        System.arraycopy(srcBuf, bufIndex, byteArray, 0, byteArray.length);
        FloatBuffer stereoBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer();
        // Only the stereo-to-mono case averages; every other pair of counts keeps the frame's
        // first channel.
        if (originalChannels == ChannelMode.CHANNEL_STEREO.getChannelCount() && targetChannels == ChannelMode.CHANNEL_MONO.getChannelCount()) {
          sampleBuffer.putFloat((stereoBuffer.get() + stereoBuffer.get()) / 2f);
        } else {
          sampleBuffer.putFloat(stereoBuffer.get());
        }
      } else if (bitDepth == PcmBitDepth.PCM_24) {
        if (originalChannels == ChannelMode.CHANNEL_STEREO.getChannelCount()
            && targetChannels == ChannelMode.CHANNEL_MONO.getChannelCount()) {
          byte[] leftChannelBytes = new byte[3];
          byte[] rightChannelBytes = new byte[3];
          System.arraycopy(srcBuf, bufIndex, leftChannelBytes, 0, leftChannelBytes.length);
          System.arraycopy(srcBuf, bufIndex + leftChannelBytes.length, rightChannelBytes, 0, rightChannelBytes.length);
          int leftChannelValue = PcmConverter.bytesToInt24(leftChannelBytes);
          int rightChannelValue = PcmConverter.bytesToInt24(rightChannelBytes);
          // Two 24-bit values fit in an int without overflow, and the division truncates toward
          // zero before the value is passed through clampInt24.
          int meanValue = (leftChannelValue + rightChannelValue) / 2;
          meanValue = PcmConverter.clampInt24(meanValue);
          sampleBuffer.put(PcmConverter.int24ToBytes(meanValue));
        } else {
          byte[] channelBytes = new byte[3];
          System.arraycopy(srcBuf, bufIndex, channelBytes, 0, channelBytes.length);
          int newChannelValue = PcmConverter.bytesToInt24(channelBytes);
          newChannelValue = PcmConverter.clampInt24(newChannelValue);
          sampleBuffer.put(PcmConverter.int24ToBytes(newChannelValue));
        }
      } else if (bitDepth == PcmBitDepth.PCM_16) {
        byte[] byteArray = new byte[bytesPerSample * originalChannels];
        System.arraycopy(srcBuf, bufIndex, byteArray, 0, byteArray.length);
        ByteBuffer shortBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
        if (originalChannels == ChannelMode.CHANNEL_STEREO.getChannelCount()
            && targetChannels == ChannelMode.CHANNEL_MONO.getChannelCount()) {
          // The shorts are promoted to int before adding, so 30000 plus 30000 gives 60000 and then
          // 30000, not a wrapped value.
          int meanValue = (shortBuffer.getShort() + shortBuffer.getShort()) / 2;
          meanValue = PcmConverter.clampShort((short) meanValue);
          sampleBuffer.putShort((short) meanValue);
        } else {
          sampleBuffer.putShort(PcmConverter.clampShort(shortBuffer.getShort()));
        }
      } else if (bitDepth == PcmBitDepth.PCM_32) {
        // Wrapping with an offset sets the position to bufIndex, so the getInt calls read this
        // frame's channels in order.
        ByteBuffer intBuffer = ByteBuffer.wrap(srcBuf, bufIndex, bytesPerSample * originalChannels).order(ByteOrder.LITTLE_ENDIAN);
        if (originalChannels == ChannelMode.CHANNEL_STEREO.getChannelCount()
            && targetChannels == ChannelMode.CHANNEL_MONO.getChannelCount()) {
          // Adding in long keeps two large ints, such as two Integer.MAX_VALUE samples, from
          // overflowing before the halving.
          sampleBuffer.putInt((int) (((long) intBuffer.getInt() + intBuffer.getInt()) / 2));
        } else {
          sampleBuffer.putInt(intBuffer.getInt());
        }
      } else if (bitDepth == PcmBitDepth.PCM_8) {
        if (originalChannels == ChannelMode.CHANNEL_STEREO.getChannelCount()
            && targetChannels == ChannelMode.CHANNEL_MONO.getChannelCount()) {
          // 8-bit samples are unsigned, so both are averaged as values from 0 to 255.
          sampleBuffer.put((byte) (((srcBuf[bufIndex] & 0xFF) + (srcBuf[bufIndex + 1] & 0xFF)) / 2));
        } else {
          // Non-averaging 8-bit output copies the first channel's byte as is.
          sampleBuffer.put(srcBuf[bufIndex]);
        }
      }
      byte[] sampleBufferArray = sampleBuffer.array();
      resultBuffer.put(sampleBufferArray);
      // Writes the remaining targetChannels - 1 copies, so mono to stereo places the same sample
      // in both channels.
      for (int channel = 0; channel < targetChannels - 1; channel++) {
        resultBuffer.put(sampleBufferArray);
      }
    }
    // resultBuffer uses the default byte order, but only byte arrays are put into it, so the
    // output keeps the little-endian layout built above.
    return resultBuffer.array();
  }

  /**
  * Sums all channels of each frame into one sample and writes it targetChannels times.
  * @param bitDepth sample encoding
  * @param srcBuf src audio byte array
  * @param bitsPerSample bits per sample in src audio array
  * @param originalChannels original channel count
  * @param targetChannels number of times each mixed sample is written
  * @param originalBuffer output buffer receiving the mixed samples
  * @return backing array of originalBuffer
  */
  public byte[] mixChannels(PcmBitDepth bitDepth, byte[] srcBuf, int bitsPerSample, int originalChannels, int targetChannels, ByteBuffer originalBuffer) {
    // As in convertChannels, bitsPerSample holds bits, and this gives the byte width of one
    // sample.
    int bytesPerSample = bitsPerSample / 8;
    // sampleBuffer accumulates the sum over all channels of one frame, and tempBuffer holds one
    // channel's sample at a time.
    ByteBuffer sampleBuffer = ByteBuffer.allocate(bytesPerSample).order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer tempBuffer = ByteBuffer.allocate(bytesPerSample).order(ByteOrder.LITTLE_ENDIAN);

    // addSamples handles only float, 24-bit and 16-bit data, so other bit depths throw
    // IllegalArgumentException on the first frame.
    for (int bufIndex = 0; bufIndex < srcBuf.length; bufIndex += bytesPerSample * originalChannels) {
      // Runs once per frame, before any channel is added into the accumulator.
      PcmConverter.clearBuffer(sampleBuffer);
      for (int monoChannelIndex = 0; monoChannelIndex < originalChannels; monoChannelIndex++) {
        tempBuffer.clear();
        tempBuffer.put(srcBuf, bufIndex + monoChannelIndex * bytesPerSample, bytesPerSample);
        // After put, tempBuffer sits at its end; rewinding both buffers lets addSamples read and
        // write the full sample.
        tempBuffer.position(0);
        sampleBuffer.position(0);
        // Accumulate this channel's sample into the frame sum.
        addSamples(sampleBuffer, tempBuffer, bitDepth);
      }
      byte[] sampleBufferArray = sampleBuffer.array();
      for (int channel = 0; channel < targetChannels; channel++) {
        // Writes at originalBuffer's current position and advances it; the buffer needs room for
        // frames times targetChannels times bytesPerSample bytes, or put throws
        // BufferOverflowException.
        originalBuffer.put(sampleBufferArray);
      }
    }
    // Returns the whole backing array, including bytes before the starting position and any
    // unwritten tail.
    return originalBuffer.array();
  }

  /**
   * Any mode other than stereo duplicates each value into two adjacent slots, e.g. [a, b] becomes
   * [a, a, b, b]; for stereo the input array itself is returned.
   */
  public float[] toStereo(float[] buffer, ChannelMode channelMode) {
    if (channelMode != ChannelMode.CHANNEL_STEREO) {
      stereoBuffer = FloatBuffer.allocate(buffer.length * 2);
      for (float val : buffer) {
        stereoBuffer.put(val);
        stereoBuffer.put(val);
      }
      return stereoBuffer.array();
    }
    return buffer;
  }

  /**
   * Add the value of byte array src to the byte array dst in little-endian order.
   */
  public void addSamples(ByteBuffer dst, ByteBuffer src, PcmBitDepth bitDepth) {
    // Positions are saved so they can be restored at the end, letting mixBuffers call this twice
    // on the same buffers.
    int prevPositionDst = dst.position();
    int prevPositionSrc = src.position();
    int curPositionDst;
    switch (bitDepth) {
      case PCM_FLOAT:
        // The loop stops when either buffer runs out, so a shorter src leaves the rest of dst
        // untouched; reads use each buffer's own byte order.
        while (dst.hasRemaining() && src.hasRemaining()) {
          curPositionDst = dst.position();
          float dstSample = dst.getFloat();
          float srcSample = src.getFloat();
          dst.position(curPositionDst);
          // Float sums are written back without clamping, so they can exceed the range the inputs
          // came from.
          dst.putFloat(dstSample + srcSample);
        }
        break;
      case PCM_24:
        while (dst.hasRemaining() && src.hasRemaining()) {
          curPositionDst = dst.position();
          // add 24bit sample value
          byte[] dstBytes = new byte[3];
          byte[] srcBytes = new byte[3];
          dst.get(dstBytes);
          src.get(srcBytes);
          int dstSample = PcmConverter.bytesToInt24(dstBytes);
          int srcSample = PcmConverter.bytesToInt24(srcBytes);
          int val = dstSample + srcSample;
          // The sum of two 24-bit values fits in an int and is passed through clampInt24 before
          // being packed.
          val = PcmConverter.clampInt24(val);
          byte[] resultBytes = PcmConverter.int24ToBytes(val);
          // Rewinding to the position read from makes the sum overwrite the dst sample it came
          // from.
          dst.position(curPositionDst);
          dst.put(resultBytes);
        }
        break;
      case PCM_16:
        while (dst.hasRemaining() && src.hasRemaining()) {
          curPositionDst = dst.position();
          short dstSample = dst.getShort();
          short srcSample = src.getShort();
          dst.position(curPositionDst);
          // The sum is formed in int, so 30000 plus 10000 reaches clampShort as 40000 without
          // wrapping.
          short clampedValue = PcmConverter.clampShort(dstSample + srcSample);
          dst.putShort(clampedValue);
        }
        break;
      default:
        throw new IllegalArgumentException("Unsupported encoding:" + bitDepth);
    }
    dst.position(prevPositionDst);
    src.position(prevPositionSrc);
  }

  /**
   * Assume the two audio array are in a little-endian format. Add src to destination array and to mixerBuffer
   * array with a gain.
   */
  public void mixWithGain(ByteBuffer dst, ByteBuffer src, ByteBuffer mixerbuffer, PcmBitDepth bitDepth, float gain) {
    // Only dst and src positions are saved; mixerbuffer is read from its own position but written
    // and reset at dst's positions, so it must start aligned with dst.
    int prevPositionDst = dst.position();
    int prevPositionSrc = src.position();
    int curPosition;
    switch (bitDepth) {
      case PCM_FLOAT:
        while (dst.hasRemaining() && src.hasRemaining()) {
          curPosition = dst.position();
          float dstSample = dst.getFloat();
          float srcSample = src.getFloat();
          // mixerbuffer must have at least as many bytes remaining as dst is processed, or
          // getFloat throws BufferUnderflowException.
          float mix = mixerbuffer.getFloat();
          // mixer sample plus the input sample times the gain
          mixerbuffer.position(curPosition);
          mixerbuffer.putFloat(mix + (srcSample * gain));
          dst.position(curPosition);
          // dst receives the plain, unscaled sum; gain affects only the mixer buffer.
          dst.putFloat(dstSample + srcSample);
        }
        break;
      case PCM_24:
        while (dst.hasRemaining() && src.hasRemaining()) {
          curPosition = dst.position();
          // add 24bit sample value
          byte[] dstBytes = new byte[3];
          byte[] srcBytes = new byte[3];
          dst.get(dstBytes);
          src.get(srcBytes);
          int dstSample = PcmConverter.bytesToInt24(dstBytes);
          int srcSample = PcmConverter.bytesToInt24(srcBytes);
          int val = dstSample + srcSample;
          val = PcmConverter.clampInt24(val);
          byte[] resultBytes = PcmConverter.int24ToBytes(val);
          // Math.round on a float gives an int, so the scaled source sample is rounded to the
          // nearest value before it is added to the mixer sample.
          val = Math.round(srcSample * gain);
          byte[] mixValueBytes = new byte[3];
          mixerbuffer.get(mixValueBytes);
          int mixValue = PcmConverter.bytesToInt24(mixValueBytes);
          val = val + mixValue;
          val = PcmConverter.clampInt24(val);
          mixValueBytes = PcmConverter.int24ToBytes(val);
          mixerbuffer.position(curPosition);
          mixerbuffer.put(mixValueBytes);
          dst.position(curPosition);
          dst.put(resultBytes);
        }
        break;
      case PCM_16:
        while (dst.hasRemaining() && src.hasRemaining()) {
          // add 16bit sample value
          curPosition = dst.position();
          short dstSample = dst.getShort();
          short srcSample = src.getShort();
          // mixer sample plus the input sample times the gain, clamped
          short mix = PcmConverter.clampShort(Math.round(mixerbuffer.getShort() + srcSample * gain));
          // Save to mixerBuffer.
          mixerbuffer.position(curPosition);
          mixerbuffer.putShort(mix);
          // Save to audioData.
          dst.position(curPosition);
          dst.putShort(PcmConverter.clampShort(dstSample + srcSample));
        }
        break;
      default:
        throw new IllegalArgumentException("Unsupported encoding:" + bitDepth);
    }
    dst.position(prevPositionDst);
    src.position(prevPositionSrc);
    // mixerbuffer is rewound to dst's starting position, not to its own, which matches the
    // positions it was written at.
    mixerbuffer.position(prevPositionDst);
  }

  /**
   * Write the clamped 16-bit sums of dst and src into dstShort (byte array length should be multiples of 2!).
   */
  public void addShorts(ByteBuffer dst, ByteBuffer src, ByteBuffer dstShort) {
    // dst and src are only read; the sums go to dstShort in sequence from its current position,
    // and all three positions are restored afterwards.
    int oldPositionDst = dst.position();
    int oldPositionSrc = src.position();
    int oldPositionDstShort = dstShort.position();
    while (dst.hasRemaining() && src.hasRemaining()) {
      short dstSample = dst.getShort();
      short srcSample = src.getShort();
      // Both shorts are read in their buffers' own byte order, and the int sum goes through
      // clampShort before it is stored.
      dstShort.putShort(PcmConverter.clampShort(dstSample + srcSample));
    }
    dst.position(oldPositionDst);
    src.position(oldPositionSrc);
    dstShort.position(oldPositionDstShort);
  }

  /**
   * Resets position and limit of the held buffers without freeing them; values stay until
   * overwritten.
   */
  public void clear() {
    if (stereoBuffer != null)
      stereoBuffer.clear();
    if (spareBuffer != null)
      spareBuffer.clear();
  }

  public byte[] mixBuffers(ByteBuffer left, ByteBuffer right, PcmBitDepth bitDepth) {
    if (!left.hasArray() || !right.hasArray()) {
      throw new NullPointerException("FloatBuffer hasn't array");
    }
    // Compares the full backing arrays, not the remaining bytes, so buffers with different
    // positions can still pass.
    if (left.array().length != right.array().length) {
      throw new IllegalArgumentException("The length of two FloatBuffers is inconsistent");
    }
    // The new buffer starts zeroed, so the first addSamples leaves left's samples in it and the
    // second adds right's on top.
    ByteBuffer mixBuffer = ByteBuffer.allocate(left.array().length).order(ByteOrder.LITTLE_ENDIAN);
    addSamples(mixBuffer, left, bitDepth);
    addSamples(mixBuffer, right, bitDepth);
    return mixBuffer.array();
  }

  public float[] crossfade(FloatBuffer former, FloatBuffer latter, boolean isLinearMixing) {
    if (!former.hasArray() || !latter.hasArray()) {
      throw new NullPointerException("FloatBuffer hasn't array");
    }
    if (former.array().length != latter.array().length) {
      throw new IllegalArgumentException("The length of two FloatBuffers is inconsistent");
    }
    float result;
    // Uses the full backing arrays from index 0, so buffer positions and limits are ignored.
    int overlapLength = former.array().length;
    FloatBuffer buffer = FloatBuffer.allocate(overlapLength);
    LogUtils.debugWithTag(CROSSFADE_TAG, "data: activeLength=" + overlapLength);
    for (int i = 0; i < overlapLength; i++) {
      float formerVal = former.array()[i];
      float latterVal = latter.array()[i];
      if (isLinearMixing) {
        // The former weight falls from 1 toward 1/n while the latter rises from 0 toward (n-1)/n,
        // e.g. n = 4, i = 1 gives (3 times former plus latter) / 4.
        result = ((overlapLength - i) * formerVal + i * latterVal) / overlapLength;
      } else {
        // Non-linear mode sums the two samples at full volume without clamping.
        result = formerVal + latterVal;
      }
      // Logs every sample, so a long overlap produces one debug line per value.
      LogUtils.debugWithTag(CROSSFADE_TAG, "data: [former take=" + formerVal + ", latter take=" + latterVal + ", result=" + result + "]");
      buffer.put(i, result);
    }
    return buffer.array();
  }
}
