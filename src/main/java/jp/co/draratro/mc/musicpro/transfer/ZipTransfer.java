/*
 * Packs chosen project folders into a zip archive and reads such archives back for restore. Every
 * file entry written here starts with a length prefix, and each reader skips or reads 8 bytes
 * before the content. Importing decrypts the integrity entry into FileUtils.settings and
 * Base64-decodes the data entry into a JSON config that gives the backup size and project list. It
 * then checks each project entry's name and length against the settings. The static stopped,
 * cancelled and paused flags are shared by every instance and are polled inside the loops, so
 * another thread can end a running zip or unzip. lastProgressTime throttles progress for zipping,
 * the 0–20 import scan and the 20–100 extraction that unzipResource scales by backupSize.
 */
package jp.co.draratro.mc.musicpro.transfer;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioExporter;
import jp.co.draratro.mc.musicpro.util.CryptUtil;
import jp.co.draratro.mc.musicpro.util.DateUtil;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.StorageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipTransfer {
    /**
     * Maps a 0–100 extraction percentage onto the 80 points above the 20 reached by the import
     * scan, e.g. 50% restored gives 50 * 0.8 + 20 = 60.
     */
    private static final float UNZIP_PROGRESS_SCALE = 0.8f;
    private static final String MUSIC_PRO_DIR_SUFFIX = "/Documents/MusicPro/";
    private static final String UNZIP_DIR_SUFFIX = "/Documents/MusicPro/unzip";
    private static final String ZIP_FILE_PREFIX = "MusicPro_";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String SIZE_KEY = "size";
    public static final long PROGRESS_INTERVAL_MS = 100;
    public static final int PERCENT_MAX = 100;
    /**
     * Upper bound of the progress range used while importZipBackup scans the archive; extraction
     * progress continues from here.
     */
    private static final float PROGRESS_START = 20;
    private static final float PROGRESS_SPAN = PERCENT_MAX - PROGRESS_START;
    private static final float PROGRESS_FACTOR = PROGRESS_START / PERCENT_MAX;
    /**
     * Computed once at class load from the non-SD storage root, so updateDocumentsDir does not
     * change it. An entry matches when UNZIP_DIR_PATH plus a separator plus its name equals this
     * path, i.e. an entry named files/data.
     */
    private static String DATA_FILE_PATH = StorageUtil.getStoragePath(AppUtils.getAppContext(),false)
            +UNZIP_DIR_SUFFIX
            + "/files/" + "data";
    /**
     * Matched the same way as DATA_FILE_PATH, i.e. an entry named files/integrity; it is also
     * fixed at class load.
     */
    public static String INTEGRITY_FILE_PATH = StorageUtil.getStoragePath(AppUtils.getAppContext(),false)
            +UNZIP_DIR_SUFFIX
            + "/files/" + "integrity";
    /**
     * Directory where createZipOutputFile places new archives; updateDocumentsDir replaces it when
     * the storage root changes.
     */
    public static String documentsDir = StorageUtil.getStoragePath(AppUtils.getAppContext(),false)
            +MUSIC_PRO_DIR_SUFFIX;
    public static String UNZIP_DIR_PATH = StorageUtil.getStoragePath(AppUtils.getAppContext(),false)
            +UNZIP_DIR_SUFFIX;
    /**
     * Top-level folder names under the project directory are parsed as integers and compared with
     * these ids; when null, no top-level child is selected.
     */
    private List<Integer> selectedIds;
    /**
     * Read from the config's backup_size; used for the storage check and as the divisor for
     * extraction progress, where zero suppresses progress reports.
     */
    private long backupSize = 0;
    private long zippedBytes = 0;
    private long totalSize;
    /**
     * Shared throttle timestamp for zip, import and unzip progress; its initial 0 lets the first
     * check pass immediately.
     */
    private long lastProgressTime;
    /**
     * Static, so a flag set through one instance or the static setters affects every running
     * transfer.
     */
    public static boolean cancelled = false;
    public static boolean stopped = false;
    public static boolean paused = false;
    /**
     * Set by createZipOutputFile; deleteBackupFiles builds a File from it, which throws
     * NullPointerException if it was never set.
     */
    public static String zipOutputPath;
    private TransferViewModel.TransferListener2 progressListener;
    private long restoredBytes = 0;
    /**
     * Only files whose getPath() appears here are written into the archive; zipSelectedFiles
     * replaces the list.
     */
    List<String> validPaths = new ArrayList<>();

    /**
     * Walks one folder recursively and names each entry parentFolder + separator + file name, e.g.
     * root projects, child 12, file a.mid gives projects/12/a.mid. zipProjects is true only for
     * the top level, so the id filter applies just to the project directory's direct children.
     */
    private void zipDirectory(File folder, String parentFolder, ZipOutputStream zos, boolean zipProjects)
            throws Exception {
        if (isStopped()) {
            return;
        }
        // folder must be a readable directory, since listFiles returns null otherwise and the loop
        // below reads its length.
        File[] filesInFolder = folder.listFiles();

        // put the key files first so they are zipped before the others
        for (int i = 0; i < filesInFolder.length; i++) {
            // Moves the files named by the first two INTEGRITY_KEYS to slots 0 and 1 so they are
            // written before any project entry; the import code returns 2 if a project entry comes
            // first.
            if (filesInFolder[i].getName().equals(ProjectTransferManager.INTEGRITY_KEYS[0])) {
                FileUtils.swapFiles(filesInFolder, i, 0);
            } else if (filesInFolder[i].getName().equals(ProjectTransferManager.INTEGRITY_KEYS[1])) {
                FileUtils.swapFiles(filesInFolder, i, 1);
            }
        }

        byte[] buffer = new byte[1024];
        for (File file : filesInFolder) {
            if (isStopped()) {
                break;
            }
            if (zipProjects) {
                // getName holds no separator, so pathArray[0] is the whole name, e.g. folder 12
                // parses to 12.
                String[] pathArray = file.getName().split("/");
                boolean selected = false;
                if (pathArray.length >= 0) {

                    if (this.selectedIds != null) {
                        for (Integer id : this.selectedIds) {
                            try {
                                if (Integer.parseInt(pathArray[0]) == id) {
                                    selected = true;
                                    break;
                                }
                            } catch (NumberFormatException e) {
                                LogUtils.debug("Transfer zip e " + e.getMessage());
                                selected = true;
                                break;
                            }
                        }
                    }
                }
                if (!selected) continue;
            }

            if (file.isDirectory()) {
                // Children of a selected folder are zipped without filtering, so the whole project
                // subtree is included.
                zipDirectory(file, parentFolder + File.separator + file.getName(), zos, false);
            } else {
                if (isStopped()) {
                    break;
                }

                // Files outside validPaths are logged and skipped; they do not add to zippedBytes.
                if(validPaths.contains(file.getPath())) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        LogUtils.info("zip valid file " + file.getPath());
                        ZipEntry ze = new ZipEntry(parentFolder + File.separator + file.getName());
                        ze.setSize(file.length());
                        if(!isStopped()) {
                            zos.putNextEntry(ze);
                        }
                        // write size
                        byte[] sizeByte = FileUtils.longToBytes(file.length());

                        if(!isStopped()) {
                            zos.write(sizeByte);
                        }
                        int len;
                        while ((len = fis.read(buffer)) > 0) {
                            // Stopping leaves a partially written entry, which the finally block
                            // still closes.
                            if(isStopped()) {
                                break;
                            }
                            zos.write(buffer, 0, len);
                            zippedBytes += len;
                            // Reports at most once per PROGRESS_INTERVAL_MS and only with a known
                            // total, e.g. 5 MB zipped of 20 MB gives 25.
                            if (System.currentTimeMillis() - lastProgressTime > PROGRESS_INTERVAL_MS && progressListener != null && totalSize > 0) {
                                lastProgressTime = System.currentTimeMillis();
                                int progress = (int) (zippedBytes * PERCENT_MAX / totalSize);
                                progressListener.onProgress(progress);
                            }
                        }
                    } finally {
                        // Runs even when the copy throws or stops, so the next putNextEntry starts
                        // from a closed entry.
                        zos.closeEntry();
                    }
                }
                else {
                    LogUtils.info("invalid file " + file.getPath());
                }
            }
        }
    }


    /**
     * Entries are rooted at the folder's own name; the final 100 is sent only when the walk was
     * not stopped.
     */
    private void zipPath(String folderPath, ZipOutputStream zos) throws Exception {
        File projectDir = new File(folderPath);
        zipDirectory(projectDir, projectDir.getName(), zos, true);
        if (progressListener != null && !isStopped()) progressListener.onProgress(PERCENT_MAX);
    }

    /**
     * Integer division truncates, e.g. 3,145,727 bytes gives 2. A positive size below 1 MB is
     * raised to 1 so a shortfall never reads as 0, while zero or negative input gives 0.
     */
    public static int toMegabytes(long bytes) {
        int megabytes = (int) (bytes / (1024 * 1024));
        if (megabytes == 0 && bytes > 0) {
            megabytes = 1; // round up to 1MB
        }
        return megabytes;
    }

    public static float getInitialProgress() {
        return 0f;
    }

    /**
     * Removes the archive and the two settings files if present; the delete results are not
     * checked, only logged.
     */
    public static void deleteBackupFiles() {
        File zipFile = new File(zipOutputPath );
        if(zipFile.exists()) {
            zipFile.delete();
            LogUtils.info(" deleteBackupFile delete "+zipFile.getPath());
        }
        File configFile = new File(TransferFilesUtil.dataFilePath );
        if(configFile.exists()) {
            configFile.delete();
            LogUtils.info(" deleteBackupFile delete config file "+configFile.getPath());
        }
        File IntegrityFile = new File(TransferFilesUtil.integrityFilePath );
        if(IntegrityFile.exists()) {
            IntegrityFile.delete();
            LogUtils.info(" deleteBackupFile delete integrity file "+IntegrityFile.getPath());
        }
    }

    /**
     * Sums every settings value whose key ends in size after its last underscore, e.g.
     * 12/a.mid_size. Long.parseLong throws NumberFormatException on a non-numeric value.
     */
    private long getTotalSize() {
        // 使用 for-each 循环遍历所有的键
        long totalSize = 0l;
        for (String key : FileUtils.settings.keySet()) {
            String keySuffix = key.substring(key.lastIndexOf("_") + 1, key.length());
            if (SIZE_KEY.equals(keySuffix)) {
                totalSize = totalSize +Long.parseLong(FileUtils.settings.get(key));
            }
        }
        return totalSize;
    }

    /**
     * Returns 0 when the config is not valid JSON or lacks backup_size. That 0 passes the storage
     * check unless no space is free, and it disables extraction progress.
     */
    private long getBackupSize(String config) {
        long backupSize = 0l;
        try {
            JSONObject jsonObject = new JSONObject(config);
            backupSize = jsonObject.getLong("backup_size");
            LogUtils.debug("getBackupSize size " + backupSize);

        } catch (Exception e) {
            LogUtils.error("getBackupSize e:" + e.getMessage());
        }
        return backupSize;
    }

    public static boolean isStopped() {
        return stopped;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    /**
     * Queries the content resolver for OpenableColumns.SIZE and returns 0 when there is no row or
     * the query throws; the cursor is closed in every case.
     */
    public static long getFileSizeByUri(Uri uri) {
        long fileLen = 0l;
        Cursor cursor = null;
        try {
            cursor = AppUtils.getAppContext().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileLen = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            }
        } catch (Exception e) {
            LogUtils.info("getFileSizeByUri e:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.info("getFileSizeByUri file len:" + fileLen);
        return fileLen;
    }

    /**
     * Sums file lengths depth first; a path that is not a directory or cannot be listed
     * contributes 0.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        File[] fileList = folder.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                size += file.isFile() ? file.length() : getFolderSize(file);
            }
        }
        return size;
    }

    /**
     * Gives megabytes with at most one decimal, e.g. 1,572,864 bytes gives 1.5.
     */
    public static String formatFolderSize(File folder) {
        long size = getFolderSize(folder);
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(size / (1024f * 1024f));
    }

    public static long getDirectorySize(File dir) {
        return getFolderSize(dir);
    }

    private String getStringResource(int resId) {
        return MusicProApp.getAppContext().getResources().getString(resId);
    }
    public static String getZipOutputPath() {
        return zipOutputPath;
    }

    /**
     * Update Documents/MusicPro directory
     *
     * @param isSdCard passed to the storage path lookup to choose the storage root
     */
    public static void updateDocumentsDir(boolean isSdCard) {
        documentsDir = StorageUtil.getStoragePath(AppUtils.getAppContext(), isSdCard) +
                MUSIC_PRO_DIR_SUFFIX;
    }



    /**
     * Drops the first two segments and joins the rest with separators, e.g.
     * projects/12/audio/a.wav gives audio/a.wav. Two or fewer segments give an empty string.
     */
    private String joinPathParts(String[] parts) {
        StringBuffer joinedPath = new StringBuffer();
        for (int j = 0; j < parts.length; j++) {
            if (j > 1) {
                joinedPath.append(parts[j]);

                if(j < parts.length -1) joinedPath.append(File.separator);
            }
        }
        return joinedPath.toString();
    }

    public static void setStopped(boolean stopped) {
        ZipTransfer.stopped = stopped;
    }

    public static void setCancelled(boolean cancelled) {
        ZipTransfer.cancelled = cancelled;
    }

    public static void setPaused(boolean paused) {
        ZipTransfer.paused = paused;
    }



    /**
     * Scales bytes read to 0–20 and caps at 20, e.g. 30 MB of 60 MB gives 10. In float arithmetic
     * a zero total yields Infinity, which is clamped to 20, or NaN when nothing has been read,
     * which casts to 0.
     */
    private void reportProgress(TransferViewModel.TransferListener2 listener, long bytesLoaded, long totalSize) {
        long currentTime = System.currentTimeMillis();
        if (listener != null && currentTime - lastProgressTime  > PROGRESS_INTERVAL_MS) {
            lastProgressTime = currentTime;

            // change percent to 0-20
            float progressFactor = bytesLoaded * PROGRESS_START / totalSize;
            int progress ;
            if(progressFactor>PROGRESS_START) {
                progress =(int) PROGRESS_START;
            }
            else {
                progress = (int) (progressFactor);
            }
            LogUtils.debugWithTag("Transfer"," loaded "+progress);
            listener.onProgress(progress);
        }
    }

    /**
     * Stores the selection, listener, total and allowed paths for zipDirectory to read, and resets
     * zippedBytes so each archive's percentage starts from 0.
     */
    public void zipSelectedFiles(List<Integer> ids, String projectDir, ZipOutputStream zos,
                                 TransferViewModel.TransferListener2 progressListener, List<String> paths,long totalSize) throws Exception {
        this.selectedIds = ids;
        this.progressListener = progressListener;
        this.totalSize = totalSize;
        zippedBytes = 0L;
        this.validPaths = paths;
        zipPath(projectDir, zos);
    }

    /**
     * Scans an archive without extracting it. It returns 1 for a non-zip MIME type, 2 when a
     * project entry precedes the integrity or data entry, 3 for a name or size mismatch or a
     * JSONException, and 5 for an IOException. Otherwise it returns 0, including after a storage
     * shortfall, which skips onLoaded.
     */
    public int importZipBackup(Uri uri, TransferCallback callback, TransferViewModel.TransferListener2 progressListener) {
        byte[] buffer = new byte[8192];
        // check file type
        String mineType = MusicProApp.getAppContext().getContentResolver().getType(uri);
        // getType may return null, which also fails this comparison and returns 1.
        if(!"application/zip".equals(mineType)) {
            return 1;
        }
        String configString = "";
        boolean hasError = false;
        try (InputStream inputStream = AppUtils.getAppContext().getContentResolver().openInputStream(uri);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"))) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            boolean hasIntegrity = false;
            boolean hasConfig = false;
            long startTime = System.currentTimeMillis();

            Map<String, String> zipEntries = new HashMap<>();
            long currentSize = 0l;
            long totalSize = 0l;
            // Cancelling ends the scan early; the integrity check below then runs only over the
            // entries already seen.
            while (zipEntry != null && !isCancelled()) {
                LogUtils.debugWithTag("Transfer"," while time:"+ (System.currentTimeMillis() - startTime));
                String zipEntryName = zipEntry.getName();
                LogUtils.debugWithTag("Transfer", " entryName " + zipEntryName);
                // filePath is used only for matching against the fixed data and integrity paths,
                // while entryName drops every files/ occurrence so it lines up with the settings
                // keys.
                String filePath = UNZIP_DIR_PATH + File.separator + zipEntryName;
                String entryName = zipEntryName.replace("files/", "");
                LogUtils.debugWithTag("Transfer", " replace entryName "+entryName);

                if (zipEntry.isDirectory()) {
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }

                if(filePath.equals(INTEGRITY_FILE_PATH)) {
                    // skip size padding bytes
                    byte [] bytes = new byte[8];
                    // Discards the length prefix so the reader starts at the encrypted text.
                    zipInputStream.read(bytes);

                    // The reader sees end of stream at the end of the current entry, so it reads
                    // only this entry; lines are joined without separators before decryption.
                    InputStreamReader inputStreamReader = new InputStreamReader(zipInputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    String decrypt = CryptUtil.decryptAesBase64(stringBuilder.toString(), "abcdefghijklmnop");
                    LogUtils.debug("Transfer decrypt "+decrypt);
                    TransferFilesUtil transferFilesUtil = new TransferFilesUtil();
                    // getTotalSize then sums the size keys from FileUtils.settings to give the
                    // divisor for scan progress.
                    transferFilesUtil.loadSettings(decrypt);
                    totalSize = getTotalSize();
                    hasIntegrity = true;
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }

                if (filePath.equals(DATA_FILE_PATH)) {
                    // skip size padding bytes
                    zipInputStream.skip(8);
                    InputStreamReader inputStreamReader = new InputStreamReader(zipInputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    // Base64 decode
                    LogUtils.debugWithTag("Transfer"," source data "+stringBuilder.toString());
                    byte[] decodedBytes = Base64.getDecoder().decode(stringBuilder.toString());
                    configString = new String(decodedBytes);
                    backupSize = getBackupSize(configString);
                    long availableBytes = MusicLibraryUtil.getInternalAvailableBytes();
                    // E.g. 300 MB needed with 200 MB free reports a 100 MB shortfall; zero free
                    // space always counts as insufficient. With a null callback there is no break
                    // and the scan continues.
                    if (backupSize > availableBytes || availableBytes == 0l) {
                        if (callback != null) {
                            LogUtils.debug("lack of storage ");
                            long lackSize = toMegabytes(backupSize - availableBytes);
                            callback.onStorageInsufficient(String.format(getStringResource(ResourceIds.String.lackOfStorage), lackSize));
                            hasError = true;
                            break;
                        }
                    }
                    hasConfig = true;
                } else {
                    // integrity and data files must come before the project files
                    if(!hasIntegrity || !hasConfig) {
                        return 2;
                    }
                    // skip size padding bytes
                    byte[] sizeByte = new byte[8];
                    zipInputStream.read(sizeByte);
                    // Records the prefixed length, not the bytes read, as this entry's size for
                    // the check below.
                    zipEntries.put(entryName, String.valueOf(FileUtils.bytesToLong(sizeByte)));
                    int len;
                    // Drains the entry only to count bytes for progress; the content is discarded.
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        currentSize = len + currentSize;
                        reportProgress(progressListener,currentSize,totalSize);
                        if(isCancelled()) {
                            break;
                        }
                    }
                }

                zipEntry = zipInputStream.getNextEntry();
            }

            zipInputStream.closeEntry();

            if (!hasError) {
                // check file integrity
                boolean integrityCheck = true;
                // For each project entry, the last path segment must equal the stored name and the
                // prefixed length must equal the stored size. E.g. files/12/a.mid needs
                // 12/a.mid_name equal to a.mid, and a missing key fails the check.
                for (String name : zipEntries.keySet()) {
                    String entryName = name.substring(name.lastIndexOf("/") + 1, name.length());
                    String entrySize = zipEntries.get(name);
                    String nameKey = name + "_name";
                    String sizeKey= name + "_size";
                    String storedName = FileUtils.settings.get(nameKey);
                    String storedSize = FileUtils.settings.get(sizeKey);
                    if(!(entryName.equals(storedName) && entrySize.equals(storedSize))) {
                        integrityCheck = false;
                        break;
                    }
                }
                if(!integrityCheck) {
                    return 3;
                }
            }
        } catch (IOException e) {
            return 5;
        } catch (JSONException e) {
            return 3;
        }
        // if there's no error occur, callback onLoaded
        if (!hasError) {
            TransferFilesUtil transferFilesUtil = new TransferFilesUtil();
            List<ProjectData> data = transferFilesUtil.parseProjects(configString);
            if (callback != null) {
                callback.onLoaded(data, transferFilesUtil.parsePackageName(configString));
            }
        }
        return 0;
    }

    /**
     * Recounts each file entry's bytes and compares them and the last path segment with
     * FileUtils.settings, so the settings must already be loaded, e.g. by readIntegrityFile.
     * Entries with no stored name or size are not checked, and an IOException yields false.
     */
    public boolean checkZipIntegrity(Uri uri) {
        boolean integrityCheck = true;

        try (InputStream inputStream = AppUtils.getAppContext().getContentResolver().openInputStream(uri);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"))) {
            byte[] buffer = new byte[4098];
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while(zipEntry!=null) {
                String[] pathArray = zipEntry.getName().split("/");
                String entryName = zipEntry.getName().replace("files/","");
                LogUtils.debugWithTag("Transfer"," entryName:"+entryName);

                if (!zipEntry.isDirectory()) {
                    int len;
                    int currentSize = 0;
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        currentSize = len + currentSize;
                    }
                    String nameKey = entryName + "_name";
                    String sizeKey= entryName + "_size";
                    String storedName = FileUtils.settings.get(nameKey);
                    String storedSize = FileUtils.settings.get(sizeKey);
                    String fileName = pathArray[pathArray.length-1];
                    // exclude size padding bytes
                    String entrySize = String.valueOf(currentSize - 8);
                    LogUtils.debugWithTag("Transfer"," entryName "+fileName+" entrySize "+entrySize+" name "+storedName + " size " + storedSize);
                    if(storedName!=null && storedSize!=null) {
                        if(!(storedName.equals(fileName) && storedSize.equals(entrySize))) {
                            integrityCheck = false;
                            break;
                        }
                    }
                }
                else {
                    LogUtils.debugWithTag("Transfer"," zipEntry.isDirectory:"+entryName);
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.closeEntry();
            zipInputStream.close();
        } catch (IOException e) {
            LogUtils.debugWithTag("Transfer"," checkZipIntegrity error " + e.getMessage());
            integrityCheck = false;
        }
        return integrityCheck;
    }

    /**
     * Names the archive with the prefix, a formatted timestamp and .zip. It throws IOException
     * when the file already exists, so two calls that produce the same timestamp conflict. On
     * success it records the path in zipOutputPath.
     */
    public File createZipOutputFile() throws IOException {
        String dateTime = DateUtil.formatTimestamp(System.currentTimeMillis());
        String fileName = ZIP_FILE_PREFIX + dateTime;
        File outputDir = new File(documentsDir);
        if (!outputDir.exists()) {
            if (outputDir.mkdirs()) {
                LogUtils.debug("zip out dir created successful: " + outputDir.getAbsolutePath());
            }
        }
        // Appends .zip unless the last dot-separated part of the name is already zip.
        String[] split = fileName.split("\\.");
        if (!(split.length >= 2 && ("." + split[split.length - 1]).equals(ZIP_EXTENSION))) {
            fileName += ZIP_EXTENSION;
        }

        if (AudioExporter.containsIllegalChar(fileName)) {
            fileName = AudioExporter.sanitizeFileName(fileName);
        }


        File outputFile = new File(outputDir.getAbsolutePath(), fileName);
        LogUtils.debug("start create zip out file " + outputFile.getPath());
        if (!outputFile.createNewFile()) {
            throw new IOException("can't create zip out file:" + outputFile.getAbsolutePath());
        }
        LogUtils.debug("create exported zip out file successfully:" + outputFile.getAbsolutePath());
        zipOutputPath = outputFile.getPath();
        return outputFile;
    }
    /**
     * restoredBytes accumulates across unzipResource calls so one percentage can span several
     * projects; reset it before starting a new restore.
     */
    public void resetRestoredBytes() {
        this.restoredBytes = 0;
    }

    /**
     * Extracts only the entries whose second path segment equals projectId, writing them under the
     * app's external files directory named by packageId. The first two segments are dropped, e.g.
     * files/12/audio/a.wav with projectId 12 goes to that directory's audio/a.wav.
     */
    public void unzipResource(Uri uri, long projectId,long packageId, TransferViewModel.TransferListener2 progressListener) throws Exception {
        this.progressListener = progressListener;
        File outFile = AppUtils.getAppContext().getExternalFilesDir(String.valueOf(packageId));
        String filePath = outFile.getAbsolutePath();
        File packageDir = new File(filePath);
        if (!packageDir.exists()) {
            packageDir.mkdirs();
        }
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            inputStream = AppUtils.getAppContext().getContentResolver().openInputStream(uri);
            zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));
            ZipEntry zipEntry = null;
            if(!isCancelled()) {
                zipEntry = zipInputStream.getNextEntry();
            }
            byte[] buffer = new byte[1024];
            while (zipEntry != null && !isCancelled()) {
                long startTime = System.currentTimeMillis();
                String[] pathArray = zipEntry.getName().split("/");

                // Root-level entries have a single segment and are skipped; a non-numeric second
                // segment, as in files/data, throws NumberFormatException and is also skipped.
                if (pathArray.length > 1) {
                    try {
                        long fileId = Long.parseLong(pathArray[1]);

                        if(fileId == projectId) {
                            String entryPaht = filePath + File.separator + joinPathParts(pathArray);
                            LogUtils.debugWithTag("Transfer"," entryPaht "+entryPaht);

                            // keep entries inside the target directory
                            String basePath = new File(filePath).getCanonicalPath();
                            String entryCanonicalPath = new File(entryPaht).getCanonicalPath();
                            if (!entryCanonicalPath.equals(basePath)
                                    && !entryCanonicalPath.startsWith(basePath + File.separator)) {
                                LogUtils.info("skip entry outside target dir " + entryPaht);
                            } else if (zipEntry.isDirectory()) {
                                File dir = new File(entryPaht);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                            } else {
                                File file = new File(entryPaht);
                                File parentDir = file.getParentFile();
                                if (!parentDir.exists()) {
                                    parentDir.mkdirs();
                                }
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                try (FileOutputStream outputStream = new FileOutputStream(entryPaht)) {
                                    // skip size padding bytes
                                    zipInputStream.skip(8);
                                    int length;
                                    while ((length = zipInputStream.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, length);
                                        restoredBytes = restoredBytes + length;
                                        // E.g. 150 MB restored of a 300 MB backup gives 50, then
                                        // 50 * 0.8 + 20 = 60; a full restore reaches 100.
                                        if (System.currentTimeMillis() - lastProgressTime > PROGRESS_INTERVAL_MS && this.progressListener != null && backupSize > 0) {
                                            lastProgressTime = System.currentTimeMillis();
                                            int progressValue = (int) (restoredBytes * 100l / backupSize);
                                            float progress = progressValue * (UNZIP_PROGRESS_SCALE) + 20;
                                            this.progressListener.onProgress((int) (progress));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.debug("Transfer file name e " + e.getMessage());
                    }
                }
                LogUtils.debugWithTag("Transfer"," unZipResource time "+ (System.currentTimeMillis() - startTime));
                // When cancelled the entry is not advanced and the loop condition ends extraction.
                if(!isCancelled()) {
                    zipEntry = zipInputStream.getNextEntry();
                }
                LogUtils.debugWithTag("Transfer"," unZipResource time "+ (System.currentTimeMillis() - startTime));
            }
        } finally {
            // The nested finally closes the stream even if closeEntry throws.
            if (zipInputStream != null) {
                try {
                    zipInputStream.closeEntry();
                } finally {
                    zipInputStream.close();
                }
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
    /**
     * Reads only the data entry, and only when hasProjectSelected is true; otherwise it walks
     * every entry without calling back. backupSize is cleared first so a failed read leaves 0
     * rather than a previous archive's size.
     */
    public void readBackupConfig(Uri uri,boolean hasProjectSelected, TransferCallback callback, TransferViewModel.TransferListener2 progressListener) {
        backupSize =  0;
        try (InputStream inputStream = AppUtils.getAppContext().getContentResolver().openInputStream(uri);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            File dir = new File(UNZIP_DIR_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null && !isCancelled()) {
                long startTime = System.currentTimeMillis();

                String zipEntryName = zipEntry.getName();
                String filePath = UNZIP_DIR_PATH + File.separator + zipEntryName;
                // check config
                if (!zipEntry.isDirectory() && hasProjectSelected && filePath.equals(DATA_FILE_PATH)) {
                    // skip size padding bytes
                    zipInputStream.skip(8);
                    InputStreamReader inputStreamReader = new InputStreamReader(zipInputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    // Base64 decode
                    LogUtils.debugWithTag("Transfer", " source data " +stringBuilder.toString());
                    byte[] decodedBytes = Base64.getDecoder().decode(stringBuilder.toString());
                    String configString = new String(decodedBytes);
                    backupSize =  getBackupSize(configString);
                    long availableBytes = MusicLibraryUtil.getInternalAvailableBytes();
                    // The same storage rule as importZipBackup; a non-null callback gets
                    // onStorageInsufficient and onLoaded is skipped.
                    if(backupSize>availableBytes || availableBytes == 0l) {
                        if (callback != null) {
                            LogUtils.debug("lack of storage ");
                            long lackSize = toMegabytes(backupSize - availableBytes);
                            callback.onStorageInsufficient(String.format(getStringResource(ResourceIds.String.lackOfStorage), lackSize));
                            break;
                        }
                    }
                    // if there's no error occur, callback onLoaded
                    TransferFilesUtil transferFilesUtil = new TransferFilesUtil();
                    List<ProjectData> data = transferFilesUtil.parseProjects(configString);
                    if (callback != null) {
                        callback.onLoaded(data, transferFilesUtil.parsePackageName(configString));
                    }
                    // The first data entry ends the scan whether or not the storage check passed.
                    break;
                }
                LogUtils.debugWithTag("Transfer"," unZip time "+ (System.currentTimeMillis() - startTime));

                zipEntry = zipInputStream.getNextEntry();
                LogUtils.debugWithTag("Transfer"," unZip time1 "+ (System.currentTimeMillis() - startTime));
            }
            zipInputStream.closeEntry();

            zipInputStream.close();
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Loads the decrypted integrity text into settings and stops after the first integrity entry;
     * I/O and JSON errors go to the caller. Run this before checkZipIntegrity.
     */
    public void readIntegrityFile(Uri uri) throws IOException, JSONException {
        try (InputStream inputStream = AppUtils.getAppContext().getContentResolver().openInputStream(uri);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null && !isCancelled()) {
                String zipEntryName = zipEntry.getName();
                String filePath = UNZIP_DIR_PATH + File.separator + zipEntryName;
                if (!zipEntry.isDirectory() && filePath.equals(INTEGRITY_FILE_PATH)) {
                    // skip size padding bytes
                    zipInputStream.skip(8);
                    // The entry content is decoded as GBK before the lines are joined for
                    // decryption.
                    InputStreamReader inputStreamReader = new InputStreamReader(zipInputStream, Charset.forName("GBK"));
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    String decrypt = CryptUtil.decryptAesBase64(stringBuilder.toString(), "abcdefghijklmnop");
                    LogUtils.debug("Transfer decrypt "+decrypt);
                    TransferFilesUtil transferFilesUtil = new TransferFilesUtil();
                    transferFilesUtil.loadSettings(decrypt);
                    break;
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.closeEntry();
            zipInputStream.close();
        }
    }

    /**
     * Results of reading a backup: the project list and package name on success, a formatted
     * shortage message, or an I/O error message.
     */
    public interface TransferCallback {
        void onLoaded(List<ProjectData> projectDataList, String packageName);

        void onError(String error);

        void onStorageInsufficient(String error);
    }
}
