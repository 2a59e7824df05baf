package jp.co.draratro.mc.musicpro.video.player.sequencer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NamedThreadFactory;
import jp.co.draratro.mc.musicpro.video.player.inputsource.EncodedOutputReaderTask;
import jp.co.draratro.mc.musicpro.video.utils.PcmUtil;
import androidx.core.math.MathUtils;

/**
 * Mixes the 16-bit PCM data of several {@link EncodedOutputReaderTask.EncodedDataListener inputs}.
 * One of them is the <em>master</em> input, which has to exist before mixing starts.
 * <p/>
 * Each input accumulates its data in a ring buffer. Once all inputs hold data,
 * equal amounts are taken from each, summed and passed to the single {@link #sink}.
 */
public class AudioMixer {
  private static final String TAG = "VideoProjectExport";

  public AudioMixer() {
  }

  /**
   * Adds an input whose data is processed before it is buffered for mixing.
   *
   * @return the {@link MixerInput input} that accumulates data for this mixer.
   */
  synchronized MixerInput addEffectInput(float currentTime, int level, int duration) {
    // The gain input is mixed alongside the master input from the next mixer round onward.
    GainInput in = new GainInput(currentTime, level, duration);
    inputs.add(in);
    return in;
  }

  final private Object lock = new Object();

  /**
   * The <em>master</em> input. The mixer thread waits until it is set, and the
   * buffer info of its chunks is used for the mixed output.
   */
  private volatile MixerInput masterInput;
  private final List<MixerInput> inputs = new Vector<>();
  private final List<MixerInput> finishedInputs = new Vector<>();
  private volatile EncodedOutputReaderTask.EncodedDataListener sink;
  private ExecutorService executor;

  /**
   * Replaces any earlier master input.
   */
  synchronized MixerInput createMasterInput(MediaFormat format) {
    synchronized (lock) {
      // wakes the mixer thread waiting for a master input.
      masterFinished = false;
      masterInput = new MixerInput(format);
      lock.notifyAll();
      return masterInput;
    }
  }

  boolean isStarted() {
    return executor != null;
  }

  /**
   * A finished effect input stays in inputs until its buffered data is drained. Inputs this mixer
   * does not hold are ignored.
   */
  synchronized void markFinished(EncodedOutputReaderTask.EncodedDataListener input) {
    final MixerInput in = (MixerInput) input;
    if (inputs.contains(in)) {
      finishedInputs.add(in);
    } else if (masterInput == in) {
      masterFinished = true;
    }
  }

  /**
   * Sets the listener that receives the mixed output.
   */
  void setSink(EncodedOutputReaderTask.EncodedDataListener sink) {
    this.sink = sink;
  }

  // Set once the master input has been marked as finished.
  private volatile boolean masterFinished;

  static class MixerInput implements EncodedOutputReaderTask.EncodedDataListener {
    /**
     * Initial size in bytes. It grows to fit any single chunk larger than this.
     */
    private int capacity = 4096;

    private MixerInput(MediaFormat format) {
      this.format = format;
    }

    private volatile boolean closed;
    private final RingBuffer ringBuffer = new RingBuffer(capacity);

    /**
     * Blocks the producer until the chunk fits. pendingInfo.size tracks all buffered bytes. Its
     * time is taken from a chunk only when the buffer was empty, so it stays the time of the
     * oldest buffered byte. Flags are OR'ed, so end-of-stream sticks.
     */
    private void writeChunk(byte[] chunk, MediaCodec.BufferInfo info) throws InterruptedException {
      synchronized (this) {
        // Grows first, so an oversized chunk can leave the wait loop below.
        ensureCapacity(chunk.length);
        while (!closed && ringBuffer.size() + chunk.length > capacity) {
          wait();
        }
        if (!closed) {
          pendingInfo.set(0,
              ringBuffer.size() + chunk.length,
              ringBuffer.size() == 0 ? info.presentationTimeUs : pendingInfo.presentationTimeUs,
              pendingInfo.flags | info.flags);
          ringBuffer.write(chunk);
        }
        // Wakes awaitBuffered and takeChunk waiters after a write, and also after close.
        notifyAll();
      }
    }

    private void ensureCapacity(int length) {
      if (length > ringBuffer.capacity()) {
        ringBuffer.ensureCapacity(length);
        capacity = ringBuffer.capacity();
      }
    }

    private static class Chunk {
      private final byte[] data;
      private final MediaCodec.BufferInfo info;

      private Chunk(byte[] data, MediaCodec.BufferInfo info) {
        this.data = data;
        this.info = info;
      }
    }

    private final MediaCodec.BufferInfo pendingInfo = new MediaCodec.BufferInfo();

    /**
     * Takes up to the given number of buffered bytes with their buffer info.
     */
    private synchronized Chunk takeChunk(int maxLength) {
      // Reads at most maxLength bytes. RingBuffer.read blocks while the buffer is empty.
      int length = Math.min(ringBuffer.size(), maxLength);
      byte[] chunk = null;
      try {
        chunk = ringBuffer.read(length);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        LogUtils.errorWithTagAndThrowable(TAG, "Unexpected fatal error.", e);
      }
      final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int flags = 0;
      if (length == ringBuffer.size()) {
        if ((pendingInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          flags = pendingInfo.flags;
        }
      }
      info.set(0,
          length,
          pendingInfo.presentationTimeUs,
          flags);
      // Advances the time by the duration of the bytes taken, assuming 16-bit stereo at 48 kHz.
      // For example, 19200 bytes / 2 / 2 = 4800 frames, and 4800 / 48000 s = 100000 µs.
      // Multiplying first keeps the precision in long arithmetic.
      pendingInfo.set(0,
          ringBuffer.size(),
          pendingInfo.presentationTimeUs + 1000000L * length / 2 /* 16 bits */ / 2 /* channels */ / 48000 /* output rate */,
          pendingInfo.flags);
      notifyAll();
      return new Chunk(chunk, info);
    }

    private synchronized int bufferedBytes() {
      return ringBuffer.size();
    }

    /**
     * Suspends the thread until there is any data in the ring buffer
     * or input is closed.
     */
    private synchronized int awaitBuffered() throws InterruptedException {
      // Returns 0 only when the input is closed and empty.
      while (!closed && ringBuffer.size() == 0) {
        wait();
      }
      return ringBuffer.size();
    }


    /**
     * Closing wakes any blocked writers and readers.
     */
    @Override
    public synchronized void onEndOfStream(MediaCodec.BufferInfo info) {
      close();
    }

    @Override
    public void onFirstTimestamp(long timeUs) {
      // Ignore
    }

    @Override
    public void onEncodedData(byte[] data, MediaCodec.BufferInfo info) {
      // Data that arrives after close is dropped.
      if (!closed) {
        try {
          writeChunk(data, info);
        } catch (InterruptedException e) {
          LogUtils.debugWithTag(TAG, Thread.currentThread().getName() + " got interruption.");
          Thread.currentThread().interrupt();
        }
      }
    }

    private MediaFormat format;

    /**
     * Called when the format of the input changes.
     *
     * @param format the new format
     */
    @Override
    public void onOutputFormatChanged(MediaFormat format) {
      this.format = format;
    }

    public synchronized void close() {
      closed = true;
      notifyAll();
    }

    /**
     * An expanding ring buffer that maintains its contents within its read/write
     * pointers.
     */
    private static class RingBuffer {
      RingBuffer(int initialCapacity) {
        this.buffer = new byte[initialCapacity];
      }

      /**
       * Source and destination may each wrap. For example, with capacity 8, start 6 and length 4,
       * bytes 6 and 7 are copied first, then bytes 0 and 1.
       */
      private synchronized void copyRing(byte[] source, int start, byte[] dest, int offset, int length) {
        final byte[] data = new byte[length];
        if (source.length < start + length) {
          int right = source.length - start;
          System.arraycopy(source, start, data, 0, right);
          System.arraycopy(source, 0, data, right, length - right);
        } else {
          System.arraycopy(source, start, data, 0, length);
        }
        int right = dest.length - offset;
        if (right < length) { // overflow
          System.arraycopy(data, 0, dest, offset, right);
          System.arraycopy(data, right, dest, 0, length - right);
        } else {
          System.arraycopy(data, 0, dest, offset, length);
        }
      }

      private byte[] buffer;
      private int readPos;
      private int count;

      private synchronized int writePos() {
        // For example, with readPos 6, count 4 and length 8, the write position is 2.
        return (readPos + count) % buffer.length;
      }

      synchronized int size() {
        return count;
      }

      /**
       * Growing unwraps the contents so they start at index 0.
       */
      synchronized void ensureCapacity(int minimumCapacity) {
        if (minimumCapacity > capacity()) {
          final byte[] temp = new byte[minimumCapacity];
          int length = size();
          if (length > 0) {
            copyRing(buffer, readPos, temp, 0, length);
          }
          readPos = 0;
          count = length;
          buffer = temp;
        }
      }

      synchronized int capacity() {
        return buffer.length;
      }

      /**
       * Reads the ring buffer contents by copying
       * them to an array of up to <code>maxLength</code> elements.
       */
      synchronized byte[] read(int maxLength) throws InterruptedException {
        // Blocks until at least one byte is available.
        while (size() < 1) {
          wait();
        }
        int length = Math.min(size(), maxLength);
        byte[] result = new byte[length];
        copyRing(buffer, readPos, result, 0, length);
        readPos = (readPos + length) % buffer.length;
        count -= length;
        notifyAll();
        return result;
      }

      /**
       * Writes a chunk of bytes to the ring buffer, waiting if
       * there is not enough capacity in the buffer.
       *
       * @param chunk the bytes to write
       */
      synchronized void write(byte[] chunk) throws InterruptedException {
        try {
          // Waits until the whole chunk fits. A chunk larger than the capacity would wait forever,
          // so writeChunk grows the buffer first.
          while (buffer.length - size() < chunk.length) {
            wait();
          }
          int start = writePos();
          copyRing(chunk, 0, buffer, start, chunk.length);
          count += chunk.length;
          notifyAll();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw e;
        } catch (Exception e) {
          LogUtils.errorWithTagAndThrowable(TAG, "Unexpected fatal error.", e);
        }
      }

      @Override
      @NonNull
      public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "{" +
            "dataLength=" + size() + "}";
      }
    }
  }

  private final class GainInput extends MixerInput {
    /**
     * 48 kHz stereo, matching the timestamp arithmetic in takeChunk.
     */
    private final AudioProcessor processor = new AudioProcessor(48000, 2);

    public GainInput(float currentTime, int level, int duration) {
      super(null);
      processor.setCurrentTime(currentTime);
      processor.setPitch(1.0f);
      // The duration is divided by 48000. For example, 96000 gives 2.0.
      processor.setDuration((float) duration * 1.0f / 48000);
      processor.setGain(gainForLevel(level));
      processor.setChordPitch(false);
      processor.setQuality(0);
    }

    private float gainForLevel(int level) {
      // Square curve: level 25 gives 0.25, 50 gives 1.0, and 100 gives 4.0.
      return (float) Math.pow(level / 50f, 2);
    }

    @Override
    public void onEncodedData(byte[] data, MediaCodec.BufferInfo info) {
      // Processed output can come out in several pieces. Each piece is forwarded with the original
      // buffer info.
      processor.writeBytes(data, info.size);
      int bytesRead = 0;
      final byte[] buffer = new byte[info.size];
      while ((bytesRead = processor.readBytes(buffer, buffer.length)) > 0) {
        super.onEncodedData(Arrays.copyOf(buffer, bytesRead), info);
      }
    }
  }

  /**
   * The mixer thread calls sink without a null check, so setSink should come before any mixed
   * output.
   */
  void start() {
    LogUtils.debugWithTag(TAG, "AudioMixer start()");
    executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(this));
    executor.submit(mixerTask);
  }

  /**
   * Runnable that waits for data in all inputs, mixes it, and sends it to the {@link #sink}.
   * <p/>
   * It waits until the master input is set before taking any data.
   */
  private final Runnable mixerTask = new Runnable() {

    class TimedChunk {
      final byte[] data;
      final long timeUs;

      TimedChunk(byte[] data, long timeUs) {
        this.data = data;
        this.timeUs = timeUs;
      }
    }

    /**
     * Sums the 16-bit little-endian samples of the given chunks, clamped to the
     * 16-bit range. The given <code>chunks</code> list must <em>not</em> be empty.
     */
    private byte[] mixChunks(List<TimedChunk> chunks) {
      // A single chunk is passed through unchanged.
      if (chunks.size() == 1) {
        return Arrays.copyOf(chunks.get(0).data, chunks.get(0).data.length);
      }
      // Every chunk was taken with the same minLength, so the first chunk's length sets the output
      // length.
      byte[] result = new byte[chunks.get(0).data.length];
      int[] accumulator = new int[result.length / 2];
      for (int i = 0; i < chunks.size(); i++) {
        byte[] data = chunks.get(i).data;
        for (int j = 0; j < data.length; j += 2) {
          int sample = PcmUtil.readShortLe(data[j], data[j + 1]);
          // Clamps after each addition, so the result depends on order. For example, 30000 + 10000
          // → 32767, then minus 10000 → 22767.
          accumulator[j / 2] = MathUtils.clamp(accumulator[j / 2] + sample, Short.MIN_VALUE, Short.MAX_VALUE);
        }
      }
      for (int j = 0; j < accumulator.length; j++) {
        PcmUtil.writeShortLe(accumulator[j], result, j * 2);
      }
      return result;
    }

    @Override
    public void run() {
      LogUtils.debugWithTag(TAG, "Mixer started.");
      try {
        // Ends when stop() interrupts the thread.
        while (!Thread.currentThread().isInterrupted()) {
          synchronized (lock) {
            while (masterInput == null) {
              LogUtils.debugWithTag(TAG, "Await for master input.");
              lock.wait();
            }
          }
          // Snapshot, so inputs added during a round join the next round.
          final List<MixerInput> ins = new ArrayList<>(inputs);
          // Waits on the master and then on every input. The smallest amount buffered is the
          // length taken from each.
          int minLength = masterInput.awaitBuffered();
          for (MixerInput i : ins) {
            minLength = Math.min(i.awaitBuffered(), minLength);
          }
          // 0 means at least one input is closed and empty.
          if (minLength == 0) {
            // Remove finished inputs that have no data left
            for (MixerInput fin : new ArrayList<>(finishedInputs)) {
              if (fin.bufferedBytes() == 0) {
                inputs.remove(fin);
                finishedInputs.remove(fin);
              }
            }
            synchronized (lock) {
              // Remove the master input when it's exhausted too.
              if (masterFinished && masterInput.bufferedBytes() == 0) {
                masterInput = null;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                sink.onEndOfStream(info);
              }
            }
            if (inputs.size() == 0) {
              continue;
            }
            if (ins.size() >= 1) {
              continue;
            }
          }
          final List<TimedChunk> chunks = new ArrayList<>();
          MediaCodec.BufferInfo info = null;
          // The master may have been cleared just above.
          if (masterInput != null) {
            final MixerInput.Chunk master = masterInput.takeChunk(minLength);
            info = master.info;
            chunks.add(new TimedChunk(master.data, master.info.presentationTimeUs));
          }
          for (MixerInput input : ins) {
            final MixerInput.Chunk chunk = input.takeChunk(minLength);
            if (info == null) {
              info = chunk.info;
            }
            chunks.add(new TimedChunk(chunk.data, chunk.info.presentationTimeUs));
          }
          if (info == null || Thread.currentThread().isInterrupted()) {
            continue;
          }
          // The output carries the master chunk's buffer info whenever a master exists.
          final byte[] mixed = mixChunks(chunks);
          sink.onEncodedData(mixed, info);
          for (MixerInput fin : new ArrayList<>(finishedInputs)) {
            if (fin.bufferedBytes() == 0) {
              inputs.remove(fin);
              finishedInputs.remove(fin);
            }
          }
          if (masterFinished && masterInput.bufferedBytes() == 0) {
            masterInput = null;
          }
          // End-of-stream goes to the sink as soon as the master has been cleared.
          if (masterInput == null) {
            sink.onEndOfStream(info);
          }
        }
      } catch (InterruptedException e) {
        LogUtils.debugWithTag(TAG, "Got interruption.");
      } catch (Throwable throwable) {
        LogUtils.errorWithTagAndThrowable(TAG, "Unexpected fatal error", throwable);
      } finally {
        LogUtils.debugWithTag(TAG, "Mixer terminated.");
      }
    }
  };

  /**
   * Interrupting the mixer thread wakes its blocking waits. stop then waits up to one second for
   * the thread to end.
   */
  void stop() {
    LogUtils.debugWithTag(TAG, "AudioMixer stop()");
    if (executor != null) {
      executor.shutdownNow();
      try {
        executor.awaitTermination(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        LogUtils.errorWithTagAndThrowable(TAG, "Unexpected interruption.", e);
      }
      executor = null;
    }
    inputs.clear();
    masterInput = null;
    sink = null;
  }
}
