/*
 * Works on WAV files at the byte level. It finds the header by searching the first bytes for the
 * data chunk id, then patches or recomputes the RIFF and data size fields. insertSilence drives
 * the main path: createCacheFile makes an empty target in the external cache dir, setFileLength
 * sizes it, the patched header is written, and a channel transfer copies the source audio past a
 * zero-filled gap. fixHeaderSizes rewrites both size fields from the file's current length.
 */
package jp.co.draratro.mc.musicpro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * <h3>Class description</h3> <pre> 波形ファイル処理 </pre>
 */
public class WaveFileUtil {
    /**
     * ISO-8859-1 maps each byte to exactly one char. Because of this, the index that indexOf
     * returns equals the byte offset in the header.
     */
    private static final String CHARSET_NAME = "iso-8859-1";
    private static final String DATA_CHUNK_ID = "data";
    /**
     * The data chunk id is searched for only within this many leading bytes of the file.
     */
    private static final int HEADER_SIZE = 200;

    /**
     * FileOutputStream truncates the file. Writing one byte at length - 1 then makes it exactly
     * length bytes, and the gap reads as zeros. length must be at least 1. IOExceptions are logged
     * and rethrown.
     */
    public static void setFileLength(File file, long length) throws IOException {
        FileOutputStream fos = null;
        FileChannel fc = null;
        try {
            fos = new FileOutputStream(file);
            fc = fos.getChannel();
            ByteBuffer b = ByteBuffer.allocate(1);
            // The buffer holds a single zero byte, written at position length - 1. For example,
            // length 1044 puts a byte at offset 1043 and leaves a 1044-byte file.
            fc.write(b, length - 1);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * キャッシュファイルを作成する
     *
     * @param sourceFile 元のファイル
     * @param prefix ファイル名の接頭辞
     * @return ファイル対象
     * @throws IOException ファイル読み取りエラー
     */
    public static File createCacheFile(File sourceFile, String prefix) throws IOException {
        String sourceName = sourceFile.getAbsolutePath();
        // The whole source path is flattened into the cache file name, so different sources never
        // share a name. For example, "/sdcard/a.wav" with prefix "+400" gives "+400_sdcard_a.wav".
        sourceName = sourceName.replace("/", "_");
        String desFileName
                = AppUtils.getAppContext().getExternalCacheDir() + "/" + prefix + sourceName;
        File desFile = new File(desFileName);

        // First, delete old cache files
        deleteCacheFiles(AppUtils.getAppContext().getExternalCacheDir().toString(), sourceName);
        LogUtils.debug("createTempFile delete=" + desFile.delete()
                + "  newFile=" + desFile.createNewFile());

        return desFile;
    }

    /**
     * Delete the files under a folder whose names contain the given text
     *
     * @param folderPath path of folder that you want delete files
     */
    private static void deleteCacheFiles(String folderPath, String fileCacheFind) {
        File folder = new File(folderPath);
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Subfolders are searched recursively with the same name fragment.
                        deleteCacheFiles(file.getAbsolutePath(), fileCacheFind);
                    } else {
                        String fileName = file.getName();
                        // The match is a substring test, so any file name containing the flattened
                        // path qualifies.
                        if (fileName.indexOf(fileCacheFind) >= 0 && file.delete()) {
                            LogUtils.debug("Delete cache file: " + fileName);
                        }
                    }
                }
            }
        } else {
            LogUtils.warn("Path: " + folderPath + " not exists");
        }
    }

    /**
     * ファイルヘッダの読み込み
     *
     * @param file 読込ファイル対象
     * @return ヘッダーバイト単位の情報
     */
    public static byte[] readWaveHeader(File file) {
        byte[] waveHeader;
        FileInputStream fileIn = null;
        try {
            if (file == null) {
                // Every failure path returns an empty array rather than null. getWaveHeaderLength
                // then reports 0.
                return new byte[0];
            }
            fileIn = new FileInputStream(file);
            byte[] byteHeader = new byte[HEADER_SIZE];
            int bytesReaded = fileIn.read(byteHeader);

            if (bytesReaded < 1) {
                LogUtils.debug("can not read wave header");
                return new byte[0];
            }

            String headerText = new String(byteHeader, CHARSET_NAME);
            int dataChunkIdPos = headerText.indexOf(DATA_CHUNK_ID);
            if (dataChunkIdPos < 0) {
                LogUtils.debug("can not find data chunk in wave header");
                return new byte[0];
            }

            // DATA_CHUNK_ID (4バイト)
            // DataSize (4バイト = 末尾4バイト)
            int headerLen = dataChunkIdPos + 8;
            waveHeader = Arrays.copyOfRange(byteHeader, 0, headerLen);
        } catch (IOException e) {
            LogUtils.errorWithThrowable(e.getMessage() + "file read exception", e);
            return new byte[0];
        } catch (Exception e) {
            LogUtils.errorWithThrowable(e.getMessage(), e);
            return new byte[0];
        } finally {
            IoUtils.closeQuietly(fileIn, null);
        }
        return waveHeader;
    }

    /**
     * ファイルヘッダー長取得
     *
     * @param file 読み取りファイル対象
     * @return ヘッダー長
     */
    public static int getWaveHeaderLength(File file) {
        byte[] waveHeader = readWaveHeader(file);
        // A result of 0 means no header with a data chunk was found.
        return waveHeader.length;
    }

    /**
     * データ区間の先頭にsilentBytes分の無音を挿入したファイルを生成
     *
     * @param file         無音を挿入するファイル
     * @param silentBytes  挿入する無音のバイト数
     * @return 生成したファイル、エラー時はnull
     */
    public static File insertSilence(File file, int silentBytes) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        File outFile = null;
        boolean keepFile = false;
        try {
            // The silence length is part of the prefix, so each length gets its own cache file.
            outFile = createCacheFile(file, "+" + silentBytes);
            // A non-empty output file is returned without being rewritten.
            if (outFile.length() > 0) {
                LogUtils.debug("createTempFile the file already exists, return"
                        + outFile);
            } else {
                // setFileLength opens the file again and truncates it. This stream still writes
                // from position 0, so the header lands at the start of the resized file.
                outStream = new FileOutputStream(outFile);
                inStream = new FileInputStream(file);
                //サイズがデカくなったファイルを作成
                setFileLength(outFile, file.length() + silentBytes);

                // An empty header makes patchHeaderField throw. The generic catch turns that into
                // a null result, and the output file is deleted.
                byte[] header = readWaveHeader(file);
                // RIFFサイズ（先頭から4バイト目）とdataサイズ（ヘッダ末尾4バイト）に無音分を加算
                int bytesToAdd = silentBytes;
                int offset = 4;
                // The RIFF size is at byte 4, and the data size is in the header's last 4 bytes.
                // Both grow by silentBytes.
                patchHeaderField(header, offset, bytesToAdd);
                offset = header.length - 4;
                patchHeaderField(header, offset, bytesToAdd);

                outStream.write(header, 0, header.length);     //ヘッダーを書き込み
                long headerLen = header.length;

                // The zero bytes between the header and destOffset are the inserted silence. For
                // example, with a 44-byte header and 400 silent bytes, zeros fill bytes 44 to 443
                // and the audio starts at 444.
                long destOffset = headerLen + bytesToAdd;      //dataの書き込み位置
                // skip reports how many bytes it actually skipped, and the data length is computed
                // from that count.
                long skip = inStream.skip(headerLen);
                long datalength = file.length() - skip;
                LogUtils.debug("skip=" + skip);

                inChannel = inStream.getChannel();    //原ファイルからCHANNELを取得
                outChannel = outStream.getChannel();         //出力ファイルからCHANNELを取得
                outChannel.transferFrom(inChannel, destOffset, datalength);
                // Only a completed copy sets keepFile. On every other path the finally block
                // deletes outFile.
                keepFile = true;
            }
        } catch (IOException ioe) {
            LogUtils.errorWithThrowable(ioe.toString() + " insertSilenceInternal error", ioe);
            return null;
        } catch (Exception e) {
            LogUtils.errorWithThrowable(e.toString(), e);
            return null;
        } finally {
            IoUtils.closeQuietly(inStream, outStream);
            IoUtils.closeChannels(inChannel, outChannel);
            if (outFile != null && !keepFile) {
                LogUtils.debug("write file error delete it:" + outFile.delete());
            }
        }

        return outFile;
    }

    /**
     * Decodes the 4-byte field at offset with AudioDataUtils.readInt, adds bytesToAdd, and writes
     * it back with PcmConverter.int32ToBytes. For example, 1000 plus 400 gives 1400. offset + 4
     * must not exceed the header length.
     */
    public static void patchHeaderField(byte[] header, int offset, int bytesToAdd) {
        byte[] encodedPart = Arrays.copyOfRange(header, offset, offset + 4);
        int originBytes = AudioDataUtils.readInt(encodedPart);
        int newBytes = originBytes + bytesToAdd;
        encodedPart = PcmConverter.int32ToBytes(newBytes);
        for (int i = offset; i < offset + 4; i++) {
            header[i] = encodedPart[i - offset];
        }
    }

    public static void fixHeaderSizes(File file) {
        int headerLen = WaveFileUtil.getWaveHeaderLength(file);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // For a 10044-byte file with a 44-byte header, the RIFF size is 10036 (everything
            // after the 8-byte RIFF id and size) and the data size is 10000.
            int adjustTotalLength = (int) (file.length() - 8);
            int adjustDataLength = (int) (file.length() - headerLen);
            // 4~7byteはTotalData
            raf.seek(4);
            raf.write(PcmConverter.int32ToBytes(adjustTotalLength));

            // 固定長ヘッダの末尾から４バイトの区間は実データのサイズ
            int offset = headerLen;
            // If the header is not found, headerLen is 0 and this seek to -4 throws. The exception
            // is logged, but the RIFF size at byte 4 has already been rewritten.
            raf.seek(offset - 4);
            raf.write(PcmConverter.int32ToBytes(adjustDataLength));
        } catch (IOException e) {
            LogUtils.errorWithThrowable(e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.errorWithThrowable(e.getMessage(), e);
        }
    }
}
