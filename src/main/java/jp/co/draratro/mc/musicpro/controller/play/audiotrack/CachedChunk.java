/*
 * Holds one cached slice of a file: data begins at byte offset in the file, and totalSize is the
 * file length recorded when the chunk was made.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import java.io.File;

public class CachedChunk {
    private byte[] data;
    private long offset;
    private long totalSize;
    private File file;
    public void clearData(){
        data = null;
    }
    public byte[] getData() {
        return data;
    }

    public File getFile() {
        return file;
    }

    public long getOffset() {
        return offset;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Requires data to be set; offset 1000 with 500 bytes and totalSize 2000 gives true, since
     * bytes from 1500 on are not cached.
     */
    public boolean hasRemaining() {
        return offset + data.length < totalSize;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
