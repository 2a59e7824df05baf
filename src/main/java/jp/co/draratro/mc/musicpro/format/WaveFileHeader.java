/*
 * Models a WAV header: the RIFF chunk, the fmt chunk with optional extra bytes, an optional fact
 * chunk, and the data chunk id and size. The byte-array constructor reads a fixed 44-byte layout.
 * parse(File) reads field by field and handles extended fmt and fact chunks. The parameter
 * constructor derives byteRate and blockAlign. toBytes writes the fields little-endian into a
 * buffer sized by getTotalSize, so the two methods must count the same optional parts.
 */
package jp.co.draratro.mc.musicpro.format;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.util.PcmConverter;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WaveFileHeader {
  private static final String DATA_CHUNK_ID = "data";
  private static final String WAVE_ID = "WAVE";
  /**
   * 44 = 12 (RIFF id, size, WAVE id) + 8 (fmt id and size) + 16 (fmt body) + 8 (data id and size);
   * BASE_SIZE is 44 minus the final 8.
   */
  public static final int HEADER_SIZE = 44;
  public static final int BASE_SIZE = 36;
  private static final int SHORT_SIZE = 2;
  private static final int INT_SIZE = 4;
  public static final short FORMAT_PCM = 1;
  public static final short FORMAT_IEEE_FLOAT = 3;
  public static final int CHUNK_HEADER_SIZE = 8;
  public static final int FMT_CHUNK_SIZE = 16;

  private String riffId = "RIFF";
  private int riffSize;
  private String waveId = "WAVE";
  private String fmtId = "fmt ";
  private int fmtChunkSize = FMT_CHUNK_SIZE;
  private short audioFormat;
  private short channelCount;
  private int sampleRate;
  private int byteRate;
  private short blockAlign;
  private short bitsPerSample;
  private byte[] extraData;
  private String factId;
  private int factLength;
  private byte[] factData;
  private String dataId = DATA_CHUNK_ID;
  private int dataSize = 0;

  /**
   * Offsets are fixed, so fmtChunkSize is stored but never shifts later fields, and extraData and
   * the fact fields stay unset.
   */
  public WaveFileHeader(byte[] bytes) {
    // Any other length is rejected, including longer arrays; nothing is truncated.
    if (bytes.length != HEADER_SIZE) {
      throw new IllegalArgumentException("unexpected wav file size:" + bytes.length);
    }
    riffId = AudioDataUtils.readUtf8String(copyRange(bytes, 0, 4));
    riffSize = PcmConverter.bytesToIntBuffer(copyRange(bytes, 4, 8)).get(0);
    waveId = AudioDataUtils.readUtf8String(copyRange(bytes, 8, 12));
    fmtId = AudioDataUtils.readUtf8String(copyRange(bytes, 12, 16));
    fmtChunkSize = PcmConverter.bytesToIntBuffer(copyRange(bytes, 16, 20)).get(0);
    audioFormat = AudioDataUtils.readShort(copyRange(bytes, 20, 22));
    channelCount = AudioDataUtils.readShort(copyRange(bytes, 22, 24));
    sampleRate = PcmConverter.bytesToIntBuffer(copyRange(bytes, 24, 28)).get(0);
    byteRate = PcmConverter.bytesToIntBuffer(copyRange(bytes, 28, 32)).get(0);
    blockAlign = AudioDataUtils.readShort(copyRange(bytes, 32, 34));
    bitsPerSample = AudioDataUtils.readShort(copyRange(bytes, 34, 36));
    dataId = AudioDataUtils.readUtf8String(copyRange(bytes, 36, 40));
    dataSize = PcmConverter.bytesToIntBuffer(copyRange(bytes, 40, 44)).get(0);
  }

  /**
   * Copies source[start, end); for example, (4, 8) yields the four riffSize bytes.
   */
  private byte[] copyRange(byte[] source, int start, int end) {
    int count = end - start;
    byte[] destination = new byte[count];
    if (count >= 0) System.arraycopy(source, start, destination, 0, count);
    return destination;
  }

  /**
   * Reads strictly in file order, so each call consumes the next bytes; on success the file
   * pointer sits at the first sample byte.
   */
  public static WaveFileHeader parse(File file) throws IOException {
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      WaveFileHeader instance = new WaveFileHeader();
      byte[] shortArray = new byte[SHORT_SIZE];
      byte[] intArray = new byte[INT_SIZE];
      readFully(raf, intArray);
      instance.setRiffId(AudioDataUtils.readUtf8String(intArray));
      readFully(raf, intArray);
      instance.setRiffSize(AudioDataUtils.readInt(intArray));
      readFully(raf, intArray);
      instance.setWaveId(AudioDataUtils.readUtf8String(intArray));
      readFully(raf, intArray);
      instance.setFmtId(AudioDataUtils.readUtf8String(intArray));
      readFully(raf, intArray);
      instance.setFmtChunkSize(AudioDataUtils.readInt(intArray));
      readFully(raf, shortArray);
      instance.setAudioFormat(AudioDataUtils.readShort(shortArray));
      readFully(raf, shortArray);
      instance.setChannelCount(AudioDataUtils.readShort(shortArray));
      readFully(raf, intArray);
      instance.setSampleRate(AudioDataUtils.readInt(intArray));
      readFully(raf, intArray);
      instance.setByteRate(AudioDataUtils.readInt(intArray));
      readFully(raf, shortArray);
      instance.setBlockAlign(AudioDataUtils.readShort(shortArray));
      readFully(raf, shortArray);
      instance.setBitsPerSample(AudioDataUtils.readShort(shortArray));
      // For example, fmtChunkSize 18 gives 2 extra bytes; 16 or less gives none and reads nothing.
      int extraDataLength = instance.getFmtChunkSize() - FMT_CHUNK_SIZE;
      if (extraDataLength > 0) {
        // Checked against the bytes left in the file before allocating, so a bogus size cannot
        // trigger a huge array.
        if (extraDataLength > raf.length() - raf.getFilePointer()) {
          throw new IOException("fmt chunk size exceeds file length:" + instance.getFmtChunkSize());
        }
        byte[] extraData = new byte[extraDataLength];
        readFully(raf, extraData);
        instance.setExtraData(extraData);
      }

      // After fmt, only a fact chunk or a data chunk is accepted; any other id throws.
      readFully(raf, intArray);
      String chunkId = AudioDataUtils.readUtf8String(intArray);

      if (FACT_ID.equals(chunkId)) {
        instance.setFactId(chunkId);
        readFully(raf, intArray);
        int len = AudioDataUtils.readInt(intArray);
        // Rejects negative lengths and lengths past the end of the file before allocating.
        if (len < 0 || len > raf.length() - raf.getFilePointer()) {
            throw new IOException("fact chunk size is invalid: " + len);
        }
        instance.setFactLength(len);
        byte[] factData = new byte[len];
        readFully(raf, factData);
        instance.setFactData(factData);
        // The id after the fact data is stored without comparing it to "data"; isDataChunk reports
        // whether it matched.
        readFully(raf, intArray);
        instance.setDataId(AudioDataUtils.readUtf8String(intArray));
      } else if (DATA_CHUNK_ID.equals(chunkId)) {
          instance.setDataId(chunkId);
      } else {
        throw new IOException("Unknown chunk id:" + chunkId);
      }

      readFully(raf, intArray);
      instance.setDataSize(AudioDataUtils.readInt(intArray));

      return instance;
    } catch (IOException e) {
        LogUtils.errorWithThrowable("build WaveFileHeader failed", e);
        throw new IOException("build WaveFileHeader failed:" + e.getMessage());
    }
  }

  /**
   * Uses one read call, so any short count, or -1 at end of file, fails; for example, 2 bytes left
   * when 4 are expected gives expect=4, actual=2.
   */
  private static void readFully(RandomAccessFile raf, byte[] bytes) throws IOException {
    int size = raf.read(bytes);
    if (size != bytes.length) {
      throw new IOException("can't read expected bytes[expect=" + bytes.length
          + ",actual=" + size);
    }
  }

  /**
   * Used by parse; ids keep their field defaults and numeric fields stay 0 until set.
   */
  public WaveFileHeader() {
  }

  private static final String RIFF_ID = "RIFF";
  private static final String FMT_ID = "fmt ";
  private static final String FACT_ID = "fact";

  private void setExtraData(byte[] extraData) {
    this.extraData = extraData;
  }

  public void setChannelCount(short channelCount) {
    this.channelCount = channelCount;
  }

  public void setDataId(String dataId) {
    this.dataId = dataId;
  }

  public void setDataSize(int dataSize) {
    this.dataSize = dataSize;
  }

  public void setFactLength(int factLength) {
    this.factLength = factLength;
  }

  /**
   * Stores a copy, so later changes to the caller's array do not affect the header.
   */
  public void setFactData(byte[] factData) {
    this.factData = Arrays.copyOf(factData, factData.length);
  }

  public void setFactId(String factId) {
    this.factId = factId;
  }

  public void setFmtId(String fmtId) {
    this.fmtId = fmtId;
  }

  public void setFmtChunkSize(int fmtChunkSize) {
    this.fmtChunkSize = fmtChunkSize;
  }

  public void setWaveId(String waveId) {
    this.waveId = waveId;
  }

  public void setRiffId(String riffId) {
    this.riffId = riffId;
  }

  public void setRiffSize(int riffSize) {
    this.riffSize = riffSize;
  }

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  /**
   * riffSize is taken as given, not derived. byteRate and blockAlign are computed after rate,
   * depth and channels are set; for example, 44100 Hz, 16-bit, 2 channels gives byteRate 176400
   * and blockAlign 4.
   */
  public WaveFileHeader(int riffSize, int dataSize, short channel, int sampleRate, short bitDepth, short audioFormat) {
    setRiffSize(riffSize);
    setFmtChunkSize(FMT_CHUNK_SIZE);
    setAudioFormat(audioFormat);
    setChannelCount(channel);
    setSampleRate(sampleRate);
    setBitsPerSample(bitDepth);
    computeByteRate();
    computeBlockAlign();
    setDataSize(dataSize);
  }

  public byte[] toBytes() {
    // Capacity comes from getTotalSize, so every field written below must be counted there.
    ByteBuffer buffer = ByteBuffer.allocate(getTotalSize()).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(riffId.getBytes(UTF_8));
    buffer.putInt(riffSize);
    buffer.put(waveId.getBytes(UTF_8));
    buffer.put(fmtId.getBytes(UTF_8));
    buffer.putInt(fmtChunkSize);
    buffer.putShort(audioFormat);
    buffer.putShort(channelCount);
    buffer.putInt(sampleRate);
    buffer.putInt(byteRate);
    buffer.putShort(blockAlign);
    buffer.putShort(bitsPerSample);
    // Extra fmt bytes follow bitsPerSample, the same position parse reads them from.
    if (extraData != null) {
      buffer.put(extraData);
    }
    // factLength is written as given, independent of factData's actual length.
    if (!TextUtils.isEmpty(factId)) {
      buffer.put(factId.getBytes(UTF_8));
      buffer.putInt(factLength);
      buffer.put(factData);
    }
    buffer.put(dataId.getBytes(UTF_8));
    buffer.putInt(dataSize);
    return buffer.array();
  }

  public void computeBlockAlign() {
    // Integer division truncates; 24-bit mono gives 3 and 12-bit mono gives 1.
    this.blockAlign = (short) (bitsPerSample * channelCount / 8);
  }

  public void computeByteRate() {
    this.byteRate = sampleRate * bitsPerSample * channelCount / 8;
  }

  public byte[] getExtraData() {
    return extraData == null ? null : Arrays.copyOf(extraData, extraData.length);
  }

  public short getAudioFormat() {
    return audioFormat;
  }

  public short getBitsPerSample() {
    return bitsPerSample;
  }

  public short getBlockAlign() {
    return blockAlign;
  }

  public int getByteRate() {
    return byteRate;
  }

  public short getChannelCount() {
    return channelCount;
  }

  public String getDataId() {
    return dataId;
  }

  public int getDataSize() {
    return dataSize;
  }

  public int getFactLength() {
    return factLength;
  }

  public byte[] getFactData() {
    return factData == null ? null : Arrays.copyOf(factData, factData.length);
  }

  public String getFactId() {
    return factId;
  }

  public String getFmtId() {
    return fmtId;
  }

  public int getFmtChunkSize() {
    return fmtChunkSize;
  }

  public String getWaveId() {
    return waveId;
  }

  public String getRiffId() {
    return riffId;
  }

  public int getRiffSize() {
    return riffSize;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public boolean isDataChunk() {
    // After a parse with a fact chunk, this tells whether the id that followed was really "data".
    return DATA_CHUNK_ID.equals(dataId);
  }

  public int getTotalSize() {
    // Canonical header: 36 + 4 + 4 = 44; adding a fact chunk with factLength 4 gives 36 + 4 + 4 +
    // 4 + 8 = 56.
    int totalSize = BASE_SIZE;
    if (extraData != null) {
      totalSize += extraData.length;
    }
    if (!TextUtils.isEmpty(factId)) {
      // Counts the id's characters, the 4-byte length field, and factLength bytes of fact data.
      totalSize += factId.length() + INT_SIZE + factLength;
    }
    totalSize += dataId.length() + INT_SIZE;
    return totalSize;
  }

  public void setAudioFormat(short audioFormat) {
    this.audioFormat = audioFormat;
  }

  public void setBitsPerSample(short bitsPerSample) {
    this.bitsPerSample = bitsPerSample;
  }

  public void setBlockAlign(short blockAlign) {
    this.blockAlign = blockAlign;
  }

  public void setByteRate(int byteRate) {
    this.byteRate = byteRate;
  }
}
