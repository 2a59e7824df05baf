/*
 * Turns an audio file into a short array of per-frame levels for drawing a waveform, and keeps
 * results both in a 20 MiB in-memory LRU cache and in a sidecar file next to the audio.
 * loadWaveform tries memory first, then the sidecar on disk, and only then decodes the raw samples
 * with computePeaks, saving the result through analyzeAndSave. Sidecar names join the audio path,
 * ".wave", its modification time and length, so an edited file misses its old entry, which
 * deleteStaleCache removes before reanalysis. loadWaveformInThread fans several files out to a
 * thread pool, and a WaveformCallback collects the results and fires onAllLoaded once its map
 * holds as many entries as its file list.
 */
package jp.co.draratro.mc.musicpro.util.wave;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.tutorial.TutorialWaveCopyTask;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.PcmConverter;
import jp.co.draratro.mc.musicpro.util.TimingState;
import jp.co.draratro.mc.musicpro.util.WaveFileUtil;

/**
 * Loads and caches waveform data of audio files.
 */
public class WaveformLoader {
    /**
     * 单帧音频时间
     * <p>
     * 1024.0*1000/SAMPLE_RATE
     */
    public static final float FRAME_DURATION_MS = 21.333334F;
    /**
     * Cached pool: each submitted file runs on an idle thread or a new one, with no upper bound on
     * the thread count.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    // use memoryCache to achieve memory caching
    private static final LruCache<String, short[]> memoryCache = new LruCache<String, short[]>(20971520) {
        // The budget of 20971520 bytes (20 MiB) is in bytes because sizeOf reports bytes; for
        // example, a 3,000-entry array counts as 6,000, and least recently used arrays are evicted
        // once the total goes over.
        @Override
        protected int sizeOf(String key, short[] array) {
            return array.length * 2; // each short takes 2 bytes
        }
    };

    /**
     * read the format with mediaExtractor and compute the level of each frame from the raw float samples
     */
    private static short[] computePeaks(File soundFile) {
        // The extractor is used only to read the format of an audio track and is released before
        // any samples are read; the samples themselves are read straight from the file after the
        // header, as little-endian 32-bit floats interleaved by channel.
        MediaExtractor extractor = new MediaExtractor();
        // config data source to extractor
        try {
            extractor.setDataSource(soundFile.getAbsolutePath());
        } catch (IOException e) {
            LogUtils.errorWithThrowable("can't read sound file:" + soundFile.getAbsolutePath(), e);
            extractor.release();
            return null;
        }
        // use first audio track of data source to read the format
        MediaFormat mediaFormat = null;
        // Takes the first track whose MIME type starts with "audio/"; if none matches, mediaFormat
        // keeps the last track's format.
        for (int i = 0, n = extractor.getTrackCount(); i < n; i++) {
            mediaFormat = extractor.getTrackFormat(i);
            String mimeStr = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mimeStr.startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }
        extractor.release();
        int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // A channel count of 0 is forced to 1 so the divisions and the buffer size below stay
        // non-zero.
        if (channelCount == 0) {
            channelCount = 1;
        }
        // length of the sample data without the header
        long length = soundFile.length() - WaveFileUtil.getWaveHeaderLength(soundFile);

        long durationMs;
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {  // if have duration key  use it
            long durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);  //unit us
            durationMs = durationUs / TimingState.SECOND_MS;   //ms
        } else {   //if not have duration  compute it from the data length
            // 192 bytes per ms per channel is 48 four-byte samples per ms; for example, 1,920,000
            // data bytes in stereo give 1,920,000 / 2 / 192 = 5,000 ms.
            durationMs = length / channelCount / 192L; //  length/channel/192 bytes per ms
        }
        // One entry per 1024-sample frame: 5,000 ms / 21.333334 is about 234.4, which rounds to
        // 234 entries.
        int decodeGroupCount = Math.round(durationMs / FRAME_DURATION_MS); //21.3333
        short[] waveShorts = new short[decodeGroupCount];

        // read raw data from file
        try (FileInputStream fis = new FileInputStream(soundFile)) {
            // The header is skipped so that the first read starts at the first sample.
            fis.skip(WaveFileUtil.getWaveHeaderLength(soundFile));  // first skip header size.

            // each loop will get 1 soundframe.
            byte[] mBufferBytes = new byte[channelCount * 4096];
            // Each pass consumes channelCount * 4096 bytes, that is 1024 floats per channel, so
            // entry i covers the time from i * FRAME_DURATION_MS.
            for (int i = 0; i < decodeGroupCount; i++) {
                // read data in to buffer
                int read = fis.read(mBufferBytes);
                // On a short read at the end of the file, the rest of the buffer is zeroed so
                // missing samples count as silence and bytes from the previous frame are not
                // reused; a read of -1 becomes 0 and zeroes the whole buffer.
                if (read < mBufferBytes.length) {
                    Arrays.fill(mBufferBytes, Math.max(read, 0), mBufferBytes.length, (byte) 0);
                }
                ByteBuffer buf = ByteBuffer.wrap(mBufferBytes);
                // 1024 float samples per channel
                buf.order(ByteOrder.LITTLE_ENDIAN);
                FloatBuffer floatBuffer = buf.asFloatBuffer();
                float peakForChannels = 0; // total sound level
                for (int j = 0, n = 1024; j < n; j++) {
                    // sum the levels of all channels
                    for (int c = 0; c < channelCount; c++) {
                        peakForChannels += Math.abs(floatBuffer.get());
                    }
                }
                // calculate peakSoundLevel for every frame.
                float sample = peakForChannels * 1.0f / 1024 / channelCount;
                short peakLevel = PcmConverter.floatToShort(sample);
                // The square root compresses the range: a level of 10,000 becomes 100, and 100
                // becomes 10.
                int peakLevelSqrt = (int) Math.sqrt(peakLevel);
                waveShorts[i] = (short) peakLevelSqrt;

            }
        } catch (Exception e) {
            // Any failure while reading discards the partial array and returns null.
            LogUtils.error(e.getMessage());
            return null;
        }
        return waveShorts;
    }

    /**
     * bytes 2 Shorts
     */
    private static short[] bytesToShorts(byte[] bytes) {
        // Reads big-endian pairs, the inverse of shortsToBytes; an odd trailing byte is ignored,
        // and the low byte is masked so that 0x00, 0xFF gives 255 rather than -1.
        short[] shorts = new short[bytes.length >> 1];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((bytes[i << 1] << 8) | (bytes[(i << 1) + 1] & 0x00FF));
        }
        return shorts;
    }

    /**
     * delete Local cache file
     */
    private static void deleteStaleCache(File wavFile) {
        // Deletes every sibling whose path begins with the audio path plus ".wave", which covers
        // sidecars left for any earlier modification time or length.
        File[] files = wavFile.getParentFile().listFiles();
        for (File file : files) {
            if (file.getAbsolutePath().startsWith(cacheFilePath(wavFile))) {
                LogUtils.debug("deleteNotUseFile->" + file.delete() + "  ->" + file.getAbsolutePath());
            }
        }
    }

    /**
     * cache key contains absolutePath + lastModified + length
     * to recognize same file or file change.
     */
    public static String cacheKey(File wavFile) {
        // Example: /a/b.wav with lastModified 1000 and length 2048 gives
        // "/a/b.wav.wave_1000_2048". The same string serves as the memory-cache key and as the
        // sidecar file path.
        return cacheFilePath(wavFile) + "_" + wavFile.lastModified() + "_" + wavFile.length();
    }

    /**
     * cache file path
     */
    private static String cacheFilePath(File wavFile) {
        return wavFile.getAbsolutePath() + ".wave";
    }

    /**
     * load waveform Data
     *
     */
    public static short[] loadWaveform(File wavFile) {
        short[] mPeaks = null;
        try {
            String cacheKey = cacheKey(wavFile);
            // intern() yields a single String instance per key, so threads loading the same file
            // version lock the same monitor; a second caller waits and then hits the memory cache,
            // while different files do not block each other.
            synchronized (cacheKey.intern()) {   //prevent from loading at the same time

                //1.get from memory cache
                mPeaks = memoryCache.get(cacheKey);
                // An empty array is treated as a miss, so a failed load is never served from the
                // cache.
                if (mPeaks != null && mPeaks.length > 0) {
                    LogUtils.debug("loadWaveform memory->" + cacheKey);
                    return mPeaks;
                }

                //2.loadFromLocal
                mPeaks = loadWaveFromCache(wavFile);
                if (mPeaks != null && mPeaks.length > 0) {
                    memoryCache.put(cacheKey, mPeaks);
                    LogUtils.debug("loadWaveform Local->" + cacheKey);
                    return mPeaks;
                }

                // Runs only after both the memory and the disk lookups have missed.
                deleteStaleCache(wavFile);  // 删除旧的.wave文件

                //3.loadByAnalyze
                mPeaks = analyzeAndSave(wavFile);
                // A null or empty result is not stored in memory, so the next call runs the
                // analysis again.
                if (mPeaks != null && mPeaks.length > 0) {
                    memoryCache.put(cacheKey, mPeaks);
                }
                LogUtils.debug("loadWaveform analyze->" + cacheKey);
                return mPeaks;
            }
        } catch (Exception e) {
            // On an exception, the method logs it and returns whatever mPeaks held at that point,
            // possibly null.
            LogUtils.error(e.getMessage());
        }
        return mPeaks;
    }

    /**
     * In a tutorial project, the three named tutorial files read prepared wave files from
     * TutorialWaveCopyTask, falling back to the usual sidecar path if the prepared file is
     * missing. Any failure returns an empty array, which loadWaveform treats as a miss.
     */
    private static short[] loadWaveFromCache(File wavFile) {
        try {
            File cacheFile;
            ProjectManager pm = ProjectManager.getInstance();
            if (pm.isTutorialProject(pm.getProjectId())) {  // 判断是不是正在播放tutorial工程
                if (wavFile.getName().equals("Tutorial_Audio.wav")) {
                    cacheFile = TutorialWaveCopyTask.getTrackWaveFile("Tutorial_Audio.wav.wave");
                } else if (wavFile.getName().equals("Tutorial_Tuned_Vocal.wav")) {
                    cacheFile = TutorialWaveCopyTask.getTrackWaveFile("Tutorial_Tuned_VOCAL.wav.wave");
                } else if (wavFile.getName().equals("Tutorial_Tuned_Guitar.wav")) {
                    cacheFile = TutorialWaveCopyTask.getTrackWaveFile("Tutorial_Tuned_Guitar.wav.wave");
                } else {
                    cacheFile = new File(cacheKey(wavFile));
                }
                LogUtils.info(" Tutorial loadWave from prepare " + cacheFile.getName());
                if (!cacheFile.exists()) {
                    LogUtils.info(" Tutorial loadWave from prepare failed " + cacheFile.getName());
                    cacheFile = new File(cacheKey(wavFile));
                }

            } else {
                cacheFile = new File(cacheKey(wavFile)); //缓存在本地，读取分析
            }
            Path path = cacheFile.toPath();
            byte[] allBytes = Files.readAllBytes(path);
            return bytesToShorts(allBytes);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
        return new short[0];
    }

    /**
     * load all files of the callback in background threads.
     */
    public static void loadWaveformInThread(WaveformCallback callback) {
        // Submits one task per file and returns at once; the callback then receives results on
        // pool threads in the order they finish.
        LogUtils.debug("begin loadWaveformInThread->" + callback.files);
        for (File file : callback.files) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // On failure, null is passed along so the callback's count still advances.
                    short[] shorts = null;
                    try {
                        shorts = WaveformLoader.loadWaveform(file);
                    } catch (Exception e) {
                        LogUtils.error(e.getMessage());
                    }

                    try {
                        if (callback != null) {
                            callback.addWaveform(file, shorts);
                        }
                    } catch (Exception e) {
                        LogUtils.error(e.getMessage());
                    }

                }
            });

        }
    }

    /**
     * analyze the file and save shortArray to local cache file
     */
    private static short[] analyzeAndSave(File file) {
        // Computes the levels, then replaces the sidecar at the cacheKey path with their
        // big-endian bytes.
        short[] shorts = null;
        try {
            shorts = computePeaks(file);
            //write cache wave files
            File cache = new File(cacheKey(file));
            // The old file is deleted first because CREATE without TRUNCATE_EXISTING would write
            // over an existing file from the start and leave its old trailing bytes whenever the
            // new array is shorter.
            boolean delete = cache.delete();
            LogUtils.debug("saveWaveformFromWav " + delete);
            Files.write(cache.toPath(), shortsToBytes(shorts), StandardOpenOption.CREATE);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
        return shorts;
    }

    /**
     * short to byte
     */
    private static byte[] shortsToBytes(short[] shortArray) {
        // Writes the high byte first; for example, 258 becomes 0x01, 0x02.
        byte[] bytes = new byte[shortArray.length << 1]; // 2 bytes per short
        for (int i = 0; i < shortArray.length; i++) {
            bytes[i << 1] = (byte) (shortArray[i] >> 8);
            bytes[(i << 1) + 1] = (byte) shortArray[i];
        }
        return bytes;
    }

    /**
     * waveformCallback
     */
    public abstract static class WaveformCallback {
        /**
         * The size of this list sets how many results complete the set.
         */
        public List<File> files;
        /**
         * A LinkedHashMap keeps entries in arrival order; null values are accepted, so files that
         * failed still count toward completion.
         */
        protected Map<File, short[]> waveforms = Collections.synchronizedMap(new LinkedHashMap<>());

        public WaveformCallback(List<File> files) {
            this.files = new ArrayList<>();
            this.files = files;
        }

        public WaveformCallback(File file) {
            this.files = new ArrayList<>();
            this.files.add(file);
        }

        /**
         * every file will be add to the map.
         * call onAllLoaded when lastFile has been added
         */
        public void addWaveform(File file, short[] peaks) {
            boolean allLoaded;
            // put and the size check share one lock, so only the thread whose put completes the
            // set sees allLoaded true. Duplicate File entries in files share one key, so the map
            // never reaches files.size() and onAllLoaded is not called.
            synchronized (waveforms) {
                waveforms.put(file, peaks);
                allLoaded = waveforms.size() == files.size();
            }
            LogUtils.debug("Waveform end->" + " count=" + " " + waveforms.size() + "  path=" + file.getAbsolutePath());
            if (allLoaded) {
                onAllLoaded(waveforms);
            }
        }

        /**
         * Runs on the worker thread that added the last result, outside the lock, and receives the
         * live map itself.
         */
        public abstract void onAllLoaded(Map<File, short[]> audioFrames);
    }
}
