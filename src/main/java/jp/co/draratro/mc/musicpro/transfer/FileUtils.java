/*
 * Static helpers for transfers: a shared settings map, the CRC-32 of a file, big-endian conversion
 * between a long and 8 bytes, a file's name and size, and swapping entries in a File array.
 * checkCrc and crcOf both call computeCrc and turn its IOException into an unchecked
 * RuntimeException.
 */
package jp.co.draratro.mc.musicpro.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class FileUtils {
    //DATA
    public static Map<String, String> settings = new HashMap<>();

    //METHODS
    public static long bytesToLong(byte[] bytes) {
        // Reads the first 8 bytes big-endian, so {0,0,0,0,0,0,1,2} gives 0x0102 = 258. The & 0xFF
        // keeps a negative byte from sign-extending over the higher bits. An array shorter than 8
        // bytes throws.
        long result = 0;
        for (int i = 0; i < 8; i++) {
            result <<= 8;
            result |= (bytes[i] & 0xFF);
        }
        return result;
    }

    public static boolean checkCrc(long eCrc, String targetPath)
    {
        long fileCrc = 0;
        try {
            fileCrc = computeCrc(targetPath);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(eCrc == fileCrc) {
            return true;
        }
        return false;
    }
    /**
     * Feeds the file into CRC32 one byte at a time from a reused 1024-byte direct buffer. Flipping
     * after each read and clearing before the next lets the same buffer be refilled. The stream is
     * closed in finally, even when a read fails.
     */
    private static long computeCrc(final String targetPath) throws IOException {

        FileInputStream fis =new FileInputStream(targetPath);
        try {
            FileChannel fch = fis.getChannel();
            final CRC32 crc = new CRC32();
            final ByteBuffer buf = ByteBuffer.allocateDirect(1024);
            while (0 < fch.read(buf)) {
                ((Buffer) buf).flip();
                while (buf.hasRemaining()) {
                    crc.update(buf.get());
                }
                ((Buffer) buf).clear();
            }
            return crc.getValue();
        }
        finally {
            fis.close();
        }
    }

    public static long crcOf(final String targetPath) {
        long fileCrc = 0;
        try {
            fileCrc = computeCrc(targetPath);
        }
        catch (IOException e) {
            LogUtils.debug("CRC compute error " + e.getMessage());
            throw new RuntimeException(e);
        }
        return fileCrc;
    }


    /**
     * Returns {file name, length in bytes as text}. Both entries stay null when the path does not
     * exist or is a directory.
     */
    public static String[] getFileNameAndSize(String fileName) {
        String[] values = new String[2];
        File checkFile = new File(fileName);
        if (!checkFile.exists() || !checkFile.isFile()) {
            return values;
        }
        values[0] = checkFile.getName();
        values[1] = String.valueOf(checkFile.length());
        return values;
    }
    /**
     * Inverse of bytesToLong: the lowest byte goes into the last slot, so 258 becomes
     * {0,0,0,0,0,0,1,2}.
     */
    public static byte[] longToBytes(long x) {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) (x & 0xFF);
            x >>= 8;
        }
        return result;
    }

    public static void swapFiles(File[] files, int pos1, int pos2) {
        File temp = files[pos1];
        files[pos1] = files[pos2];
        files[pos2] = temp;
    }
}
