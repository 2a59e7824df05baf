/*
 * Serves reads of audio file bytes from one in-memory window per key, the key being an id followed
 * by the file name. readCached loads the window on first use through fillCache, reloads it when
 * the requested offset falls outside it, copies the overlapping bytes into the caller's array, and
 * prefetches the next window when little is left. fillCache opens the file, takes its available
 * byte count as the total size, and reads a slice of at most 1 to 3 MiB starting at the offset.
 * readCached is synchronized, and clear shares the chunks map with it.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class AudioChunkCache {

    private static final int MAX_CACHE_BYTES = 10 * 1024 * 1024;
    private Map<String, CachedChunk> chunks = new HashMap<>();
    private Map<String, Integer> chunkSizes = new HashMap<>();
    public volatile Map<String, Integer> pendingSizes = new HashMap<>();

    /**
     * 填充缓存
     *
     * @param file   音频文件
     * @param offset 文件中的读取位置
     * @param chunk  已有的缓存块，为null时新建
     * @param key    缓存键
     */
    private void fillCache(File file, long offset, CachedChunk chunk, String key) {
        {
            FileInputStream fis = null;
            try {
                LogUtils.debugWithTag("playerTask", "file read:" + file.getName());
                fis = new FileInputStream(file);
                byte[] bts;
                long available = fis.available();
                // When offset is at or past the end, nothing is read and no chunk is created for a
                // null one, so readCached then returns -1.
                if (available > offset) {
                    long cacheSize = available - offset;
                    //默认缓存1M到3M之间的随机大小，如果有记录，则用记录中的数值
                    int chunkLimit =
                            chunkSizes.containsKey(key) ? chunkSizes.get(key) : (int) (Math.random() * 1024 *
                                    1024 *
                                    2 + 1024 * 1024);

                    // With no recorded size, a new random limit is drawn on every fill, from 1 MiB
                    // up to but not including 3 MiB; a file with 500 KB left after offset yields a
                    // 500 KB slice.
                    cacheSize = Math.min(cacheSize, chunkLimit);
                    // The file length is recorded only when a chunk is created; later refills of
                    // the same chunk keep that totalSize.
                    if (null == chunk) {
                        chunk = new CachedChunk();
                        chunk.setFile(file);
                        chunk.setTotalSize(available);
                        bts = new byte[(int) cacheSize];
                        chunks.put(key, chunk);
                    } else {
                        // The existing array is reused only when its length equals the new slice
                        // size, so same-sized refills need no new allocation.
                        if (chunk.getData().length == cacheSize) {
                            bts = chunk.getData();
                        } else {
                            bts = new byte[(int) cacheSize];

                        }
                    }

                    // The chunk's offset is set to the read position, so data[0] is the file byte
                    // at offset.
                    fis.skip(offset);
                    fis.read(bts);
                    chunk.setData(bts);
                    chunk.setOffset(offset);
                }

            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                LogUtils.debugWithTag("playerTask", "FileNotFoundException:" + e2.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.debugWithTag("playerTask", "IOException:" + e.getMessage());
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Drops every window, so the next readCached for any key loads from the file again.
     */
    public void clear() {
        chunks.clear();
    }

    /**
     * 从文件中读取音频数据到到缓冲区
     *
     * @param file   音频文件
     * @param offset 跳过offset个字节之后读取
     * @param start  写入bts的起始位置
     * @param size   读取字节数
     * @param bts    音频数据
     * @param id     缓存键前缀
     * @return 读取到的音频数据的长度，失败时为-1
     */

    public synchronized int readCached(File file, int offset, int start, int size, byte[] bts, int id) {
        System.currentTimeMillis();
        // For example, id 3 and file name "a.wav" give the key "3a.wav".
        String key = id + file.getName();
        // A missing entry, a null entry or an entry with null data triggers a fresh load that puts
        // a new chunk under the key.
        if (!chunks.containsKey(key) || null == chunks.get(key) || null == chunks.get(key).getData()) {
            fillCache(file, offset, null, key);
        }
        CachedChunk cachedChunk = chunks.get(key);
        if (null == cachedChunk) {
            return -1;
        }
        byte[] cacheData = cachedChunk.getData();

        int btSize = size;
        if (null != cacheData) {
            // A request past the window end but inside the file, or before the window start,
            // reloads the window starting at the requested offset.
            if (offset >= cachedChunk.getOffset() + cacheData.length && offset < cachedChunk.getTotalSize()) {
                fillCache(file, offset, cachedChunk, key);
            } else if (offset < cachedChunk.getOffset()) {
                fillCache(file, offset, cachedChunk, key);
            }
            // the refill may have replaced the cached data
            cacheData = cachedChunk.getData();
            // If the reload read nothing usable, offset is still outside the window and the read
            // fails with -1.
            if (offset < cachedChunk.getOffset() || offset >= cachedChunk.getOffset() + cacheData.length) {
                return -1;
            }
            if (offset < cachedChunk.getTotalSize()) {
                LogUtils.debugWithTag("player", "head:" + cachedChunk.getOffset() + " cache:" + cacheData.length);
                // Example: window offset 1000 with 500 bytes, request offset 1200, size 400, start
                // 0 and bts length 1024 give remain 300, btSize 300 and diff 200, so
                // cacheData[200..500) is copied to bts[0..300).
                int remain = (int) (cachedChunk.getOffset() + cacheData.length - offset);
                btSize = Math.min(btSize, remain);
                LogUtils.debugWithTag("player", "btSize:" + btSize);
                int diff = (int) (offset - cachedChunk.getOffset());
                // Clamps the copy to the room left in bts after start.
                if (btSize + start > bts.length) {
                    LogUtils.debugWithTag("player", "copy cache data out range");
                    btSize = bts.length - start;
                }
                long copyStartTime = System.currentTimeMillis();
                System.arraycopy(cacheData, diff, bts, start, btSize);
                int remainAfterRequest = remain - size;
                // When the bytes left after a full request would not cover another request of the
                // same size and the file continues past the window, the window is reloaded just
                // after the copied bytes; in the example remainAfterRequest is -100, so the window
                // moves to offset 1500 while 300 is still returned.
                if (remainAfterRequest < size && cachedChunk.hasRemaining()) {
                    fillCache(file, offset + btSize, cachedChunk, key);
                }
                LogUtils.debugWithTag("ProjectPlayItem",
                        "btSize:" + btSize + " time " + (System.currentTimeMillis() - copyStartTime) + " bts.length:" + bts.length + " size:" + size);
                return btSize;
            }
        }

        // Reached when the chunk has null data or offset is at or beyond the recorded total size.
        return -1;
    }

    public byte[] readAll(File file) {
        return null;
    }
}
