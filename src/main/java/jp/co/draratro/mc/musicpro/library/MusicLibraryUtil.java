/*
 * Static helpers for the app's audio files. They resolve per-id folders under app-specific
 * storage, copy imported audio into them, and read the platform media library into
 * MediaMetadataCompat entries. They also write a local file into shared media through a Storage
 * Access Framework destination and check free space. The class holds only constants, so all state
 * lives on disk or in the media library. Folder names are a numeric id followed by a fixed suffix,
 * so code that writes a file and code that reads it back must pass the same id or kind. The
 * storage checks show their own error dialog and return false, so callers only act on the boolean.
 */
package jp.co.draratro.mc.musicpro.library;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ContentUriParser;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.ImportUtil;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.StorageUtil;
import jp.co.draratro.mc.musicpro.util.TrackFileManager;
import jp.co.draratro.mc.musicpro.util.UriUtils;
import jp.co.draratro.mc.musicpro.util.wave.WaveformLoader;

/**
 * Suppresses the lint check on passing getColumnIndex results straight into cursor getters, which
 * queryMediaMetadata does.
 */
@SuppressLint("Range")
public class MusicLibraryUtil {
    /**
     * Folder named by the id alone, e.g. id 12 gives "12" under the app's external files root;
     * getExternalFilesDir creates it and returns null when that storage is unavailable.
     */
    public static File getTrackRootDir(long trackId) {
        return MusicProApp.getAppContext().getExternalFilesDir(String.valueOf(trackId));
    }

    /**
     * Id 12 gives the folder "12/Track" under the external files root; the other track helpers
     * below resolve names inside this same folder.
     */
    public static File getTrackDir(long trackId) {
        return MusicProApp.getAppContext().getExternalFilesDir(trackId + TRACK_DIR);
    }

    /**
     * Same path as getTrackPath, but resolved through the given context instead of the application
     * context.
     */
    public static String getTrackFilePath(Context context, String fileName, long kind) {
        return new File(context.getExternalFilesDir(kind + TRACK_DIR), fileName).getAbsolutePath();
    }

    /**
     * Id 12 gives "12/hq_track"; getHqTrackFile adds a further flag-based folder name to this
     * path.
     */
    public static File getHqTrackDir(long trackId) {
        return MusicProApp.getAppContext().getExternalFilesDir(trackId + HQ_TRACK_DIR);
    }

    /**
     * Returns the absolute path of "voice_record" under internal app storage; nothing here creates
     * the folder.
     */
    public static String getVoiceRecordDir(Context context) {
        return new File(context.getFilesDir(), VOICE_RECORD_DIR).getAbsolutePath();
    }

    /**
     * The name is resolved inside "<kind>/Track"; copyUriToTrack passes it with a leading slash,
     * and java.io.File still resolves that name inside the parent.
     */
    public static File getTrackFile(String fileName, long kind) {
        return new File(MusicProApp.getAppContext().getExternalFilesDir(kind + TRACK_DIR), fileName);
    }

    /**
     * TrackFileManager.generateTrackFile runs first with the track id, while the returned file is
     * located by the project's kind and file name.
     */
    public static File getTrackFileOf(Project info) {
        TrackFileManager.generateTrackFile(info.getTrackId());
        return new File(MusicProApp.getAppContext().getExternalFilesDir(info.getKind() + TRACK_DIR), info.getFileName());
    }

    public static String getTrackPath(String fileName, long kind) {
        return new File(MusicProApp.getAppContext().getExternalFilesDir(kind + TRACK_DIR), fileName).getAbsolutePath();
    }

    /**
     * Throws IllegalArgumentException unless the project is on a preset. The path is
     * "<kind>/hq_track" plus a suffix from five ON/OFF flags, the last bar and the section count,
     * then the file name. So each flag and count combination gets its own folder.
     */
    public static File getHqTrackFile(Project info) {
        if (!info.isOnPreset()) {
            throw new IllegalArgumentException("This is not a hq track:" + info.getTrackId());
        }
        // Get parameter
        String arranger = info.getArranger();
        String lyricist = info.getLyricist();
        String album = info.getAlbum();
        String artist = info.getArtist();
        String genre = info.getGenre();
        int lastBar = info.getLastBar();
        int section = info.getSectionCount();

        // Get ON/OFF string
        String on = OnOffOption.ON.getText();
        // Each flag is true only when the field text equals the ON option text, so a null or any
        // other value counts as OFF.
        boolean isGenreOn = on.equals(genre);
        boolean isArtistOn = on.equals(artist);
        boolean isAlbumOn = on.equals(album);
        boolean isLyricistOn = on.equals(lyricist);
        boolean isArrangerOn = on.equals(arranger);

        // Generate hq folder path
        int trackKind = info.getKind();
        String hqFolder = MusicLibraryUtil.buildHqTrackSuffixFromFlags(isGenreOn, isArtistOn, isAlbumOn, isLyricistOn, lastBar, isArrangerOn, section);
        // The folder is keyed by the project's kind, not by its track id.
        File fileDir = getHqTrackDir(trackKind);
        // The suffix starts with "/", so appending it to the folder path as text produces a
        // subfolder, e.g. ".../3/hq_track/hq_track_..." followed by the file name.
        return new File(fileDir.getAbsolutePath() + hqFolder, info.getFileName());
    }

    /**
     * Size in MB read from an integer resource; the two Default checks compare free space against
     * it.
     */
    public static int getStorageLimit() {
        return AppUtils.getAppContext().getResources().getInteger(ResourceIds.Menu.storageLimit);
    }

    /**
     * Used as the ImportUtil callback in copyUriToTrack: blanking the holder makes that method
     * return an empty string instead of the file name.
     */
    private static void clearReference(AtomicReference<String> holder) {
        holder.set("");
    }

    /**
     * Builds one metadata entry per audio row, ordered by display name. The method is synchronized
     * on the class, so concurrent callers run one at a time. A null uri queries the whole audio
     * table with the caller's selection. The three parsed document or storage URI types are also
     * queried against the audio table, with arguments taken from the URI. Any other URI is queried
     * directly with the caller's selection.
     */
    synchronized static List<MediaMetadataCompat> queryMediaMetadata(
            Context context, Uri uri, String selection, String[] selectionArgs) {
        String selectedItems = selection;
        String[] selectedItemArgs = selectionArgs;
        Uri queryUri = uri;
        if (uri != null) {
            ContentUriParser contentUriParser = new ContentUriParser(uri);
            // For these URI types the caller's selection is discarded and replaced by values
            // parsed from the URI itself.
            if (contentUriParser.getSourceType() == ContentUriParser.UriSourceType.STORAGE_DOCUMENT) {
                queryUri = null;
                selectedItems = "";
                selectedItemArgs = new String[] {contentUriParser.getDirectoryPath(), contentUriParser.getFileName()};
            } else if (contentUriParser.getSourceType() == ContentUriParser.UriSourceType.MEDIA_DOCUMENT) {
                queryUri = null;
                selectedItems = "";
                selectedItemArgs = new String[] {contentUriParser.getMediaId()};
            } else if (contentUriParser.getSourceType() == ContentUriParser.UriSourceType.STORAGE_FILE_NAME) {
                queryUri = null;
                selectedItems = "";
                selectedItemArgs = new String[]{
                    contentUriParser.getFileName()
                };
            }
        }

        List<MediaMetadataCompat> mediaMetadataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // query external audio
            cursor = context.getContentResolver().query(
                queryUri != null ? queryUri : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                selectedItems,
                selectedItemArgs,
                MediaStore.Audio.Media.DISPLAY_NAME);
            // A null or empty cursor yields an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(""));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));

                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

                    String pathOrigin = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // When the stored path contains the external files root, that root's length is
                    // cut from the front. For example "<root>/12/Track/a.wav" becomes
                    // "/12/Track/a.wav"; other paths are kept whole.
                    String path = pathOrigin.contains(getExternalFilesDir().getAbsolutePath()) ?
                            pathOrigin.substring(getExternalFilesDir().getAbsolutePath().length(), pathOrigin.length()) :
                            pathOrigin;

                    // The playback URI is rebuilt from the row id on the external audio
                    // collection, not taken from the queried URI.
                    Uri uriAudio = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                    // load meta data
                    Bitmap bm = null;
                    // A new retriever per row. The display title defaults to the file name and the
                    // subtitle to "<unknown>", and embedded tags replace them only when present.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    String displayTile = fileName;
                    String displaySubTile = "<unknown>";
                    try {
                        mmr.setDataSource(context, uriAudio);
                        String metaTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        String metaAlbum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

                        if (metaTitle != null) {
                            displayTile = metaTitle;
                        }
                        if (metaAlbum != null) {
                            displaySubTile = metaAlbum;
                        }

                        bm = loadEmbeddedArt(mmr);
                    } catch (RuntimeException ex) {
                        LogUtils.error("query() : read meta data error!!");
                        ex.printStackTrace();
                    } finally {
                        // release declares IOException here, so it is caught and logged
                        // separately, leaving the row's data intact.
                        try {
                            mmr.release();
                        } catch (IOException e) {
                            LogUtils.error(e.getMessage());
                        }
                    }

                    LogUtils.debug("query() :" + "" + id +
                        ", displayTitle = " + displayTile +
                        ", displayAlbum = " + displaySubTile +
                        ", title = " + title +
                        ", album = " + album +
                        ", artist = " + artist +
                        ", fileName = " + fileName +
                        ", duration = " + duration +
                        ", size = " + size +
                        ", path = " + path +
                        ", uri = " + uriAudio.getPath());

                    // The media URI key holds only the path part of the content URI, and the
                    // display description holds the shortened file path computed above.
                    MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(id))
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, fileName)
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uriAudio.getPath())
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bm)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, path)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayTile)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, displaySubTile)
                            .build();
                    mediaMetadataList.add(mediaMetadata);
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException ex) {
            LogUtils.error(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaMetadataList;
    }

    /**
     * Returns null when the file has no embedded picture; decodeByteArray also yields null for
     * bytes it cannot decode.
     */
    private static Bitmap loadEmbeddedArt(MediaMetadataRetriever retriever) {
        byte[] art = retriever.getEmbeddedPicture();
        if (art == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(art, 0, art.length);
    }

    /**
     * The path passed on is copyUriToTrack's result: the target file name, an empty string, or
     * null.
     */
    public interface ImportCallback {
        void onImported(Uri sourceUri, String path);
    }

    /**
     * Writes a private file into shared audio storage under the name of a SAF document. A new
     * media row is inserted with the file's MIME type, the bytes are copied into it, and the
     * original SAF document is deleted. The new row then takes the document's name, and the
     * resulting file is checked and sent to the media scanner.
     */
    public static boolean copyFileToSaf(Context context, File sourceFile, Uri destinationUri) {
        ContentUriParser contentUriParser = new ContentUriParser(destinationUri);
        // Any destination other than a SAF storage document throws IllegalArgumentException before
        // anything is written.
        if (contentUriParser.getSourceType() != ContentUriParser.UriSourceType.STORAGE_DOCUMENT) {
            throw new IllegalArgumentException("No other URI are assumed except those stored with Android SAF.");
        }

        Uri fileUri = Uri.fromFile(sourceFile);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, fileUri);
        // The MIME type comes from the source file's own container, read by the retriever, not
        // from its extension.
        String type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

        try {
            retriever.release();
        }
        catch (IOException e) {
            LogUtils.error(e.getMessage());
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, contentUriParser.getFileName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, type);
        LogUtils.debug("saveMedia(): fileName = " + contentUriParser.getFileName());
        LogUtils.debug("saveMedia(): mimeType = " + type);

        Uri insertUri = context.getContentResolver()
                .insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        LogUtils.debug("saveMedia(): insertUri.getPath() = " + insertUri.getPath());

        // openFileInput resolves the name inside the context's private files folder, so only
        // sourceFile's name is used, not its parent folder.
        try (InputStream is = context.openFileInput(sourceFile.getName());
             OutputStream os = context.getContentResolver().openOutputStream(insertUri, "")) {

            byte[] b = new byte[1024 * 1024];
            int n = 0;
            // A 1 MB buffer; the loop ends when read returns 0 or -1.
            while (is != null && (n = is.read(b)) > 0) {
                if (os != null) {
                    os.write(b, 0, n);
                }
            }
            if (os != null) {
                os.flush();
            }
        } catch (IOException ioException) {
            LogUtils.errorWithThrowable("input data error", ioException);
            // On a copy error the destination document is deleted and false is returned.
            context.getContentResolver().delete(destinationUri, null, null);
            return false;
        }

        try {
            // The destination document goes away before the inserted row is given its name below;
            // a missing document is only logged.
            DocumentsContract.deleteDocument(context.getContentResolver(), destinationUri);
        } catch (FileNotFoundException fnfe) {
            LogUtils.errorWithThrowable("delete destination uri error", fnfe);
        }

        ContentValues renameValues = new ContentValues();
        renameValues.put(MediaStore.Audio.Media.DISPLAY_NAME, contentUriParser.getFileName());
        String[] selectionArgs = new String[]{new ContentUriParser(insertUri).getMediaId()};
        // Sets the inserted item's display name to the destination document's file name.
        context.getContentResolver().update(insertUri, renameValues, "", selectionArgs);
        // Existence is checked at the external files root, plus the destination's parsed directory
        // path and file name; if nothing is there, false is returned.
        File insertedFile = new File(MusicLibraryUtil.getExternalFilesDir() + "/" + contentUriParser.getDirectoryPath() + contentUriParser.getFileName());
        if (!insertedFile.exists()) {
            LogUtils.error("insert file collect error");
            return false;
        }

        // Scanning runs asynchronously and its callbacks only log, so true is returned before the
        // scan finishes.
        MediaScannerConnection.scanFile(context, new String[]{insertedFile.getAbsolutePath()}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                LogUtils.debug("MediaScannerConnectionClient.onMediaScannerConnected()");
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                LogUtils.debug("MediaScannerConnectionClient.onScanCompleted()");
            }
        });

        return true;
    }

    /**
     * Equal counts as too little: 100 MB free against 100 required fails. When the external path
     * is unknown, free space reads as 0, so any non-negative requirement fails. The dialog shows
     * the required amount.
     */
    public static boolean checkExternalStorage(long requiredMB) {
        long availableExternalMb = MusicLibraryUtil.getExternalAvailableMb();
        if (availableExternalMb <= requiredMB) {
            ErrorDialogHelper.showErrorDialogWithValue(ErrorType.ERROR_STORAGE, requiredMB);
            return false;
        }
        return true;
    }

    /**
     * The dialog shows the shortfall, e.g. threshold 500 and 420 free shows 80. Free space is read
     * again for the dialog, so the value can differ slightly from the one compared.
     */
    public static boolean checkInternalStorageThreshold() {
        if (MusicLibraryUtil.getInternalAvailableMb() <= MusicLibraryUtil.getInternalThreshold()) {
            ErrorDialogHelper.showErrorDialogWithValue(ErrorType.ERROR_STORAGE, MusicLibraryUtil.getInternalThreshold() - MusicLibraryUtil.getInternalAvailableMb());
            return false;
        }
        return true;
    }

    /**
     * To check if internal storage has enough space for required value or not, show dialog for not enough
     * @param requiredMB required space size
     * @return if it has enough space, return true. otherwise return false.
     */
    public static boolean checkInternalStorage(long requiredMB) {
        long availableInternalMb = MusicLibraryUtil.getInternalAvailableMb();
        // Unlike the threshold check, the dialog value here is the full requirement, not the
        // shortfall.
        if (availableInternalMb <= requiredMB) {
            ErrorDialogHelper.showErrorDialogWithValue(ErrorType.ERROR_STORAGE, requiredMB);
            return false;
        }
        return true;
    }

    /**
     * The limit comes from the resource; with a limit of 200 and 150 free, the dialog shows 50.
     * Exactly 200 free also fails, showing 0.
     */
    public static boolean checkExternalStorageDefault() {
        long availableExternalMb = MusicLibraryUtil.getExternalAvailableMb();
        if (availableExternalMb <= MusicLibraryUtil.getStorageLimit()) {
            ErrorDialogHelper.showErrorDialogWithValue(ErrorType.ERROR_STORAGE, MusicLibraryUtil.getStorageLimit() - availableExternalMb);
            return false;
        }
        return true;
    }

    /**
     * Same rule as the external default check, applied to the internal data partition.
     */
    public static boolean checkInternalStorageDefault() {
        long availableInternalMb = MusicLibraryUtil.getInternalAvailableMb();
        if (availableInternalMb <= MusicLibraryUtil.getStorageLimit()) {
            ErrorDialogHelper.showErrorDialogWithValue(ErrorType.ERROR_STORAGE, MusicLibraryUtil.getStorageLimit() - availableInternalMb);
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for an empty path, a missing source or an I/O error. Returns 0 on success, and
     * also when the destination already exists, which is left untouched. Parent folders are not
     * created, so a missing one ends in -1.
     */
    public static int copyFile(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
            return -1;
        }

        File oldFile = new File(oldPath);
        if (!oldFile.exists()) {
            return -1;
        }

        File newFile = new File(newPath);
        if (newFile.exists()) {
            return 0;
        }

        try (InputStream inStream = new FileInputStream(oldPath);
                OutputStream os = new FileOutputStream(newPath)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Copies the URI's bytes into "<trackId>/Track", replacing any existing file. Without renaming
     * it returns targetFileName. With renaming, the copy is written under a prefixed name and
     * handed to ImportUtil. A true result gives null; otherwise the copy is deleted and the held
     * name is returned, or "" if ImportUtil blanked it. A failed copy gives null.
     */
    private static String copyUriToTrack(Context context, Uri fileSourceUri, String targetFileName, int trackId, boolean setNewName) throws IOException {
        String tmpFileName = targetFileName;
        if (setNewName) {
            // import算法 将标记位放在前面: the copy is the conversion's input, under another name
            tmpFileName = "import_" + targetFileName;
        }
        AtomicReference<String> resultPath = new AtomicReference<>();
        resultPath.set(targetFileName);
        File targetFile;
        // Failing to open the source throws IOException out of this method, and the caller then
        // skips the callback.
        try (InputStream is = context.getContentResolver().openInputStream(fileSourceUri)) {
            targetFile = getTrackFile("/" + tmpFileName, trackId);
            try {
                Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (setNewName) {
            resultPath.set(targetFileName);
            // Only the name part changes, e.g. ".../5/Track/import_123.wav" becomes
            // ".../5/Track/123.wav" as the ImportUtil output path.
            String newName = targetFile.getAbsolutePath().replace(tmpFileName, targetFileName);
            if (!TextUtils.isEmpty(resultPath.get()) && new ImportUtil(context, () -> clearReference(resultPath)).importFile(targetFile.getAbsolutePath(), newName, fileSourceUri.getPath())) {
                return null;
            } else {
                if (!targetFile.delete()) {
                    LogUtils.error("delete file failed:" + targetFile.getAbsolutePath());
                }
            }
        }
        return resultPath.get();
    }

    /**
     * The target name is the current millisecond time plus ".wav", e.g. 1234567 gives
     * "1234567.wav". The kind is used as the folder id. The callback runs on the calling thread
     * and is skipped when copying throws.
     */
    public static void importUri(Context context, Uri uri, int kind, boolean setNewName, ImportCallback importCallback) {
        String tmpFileName;
        tmpFileName = System.currentTimeMillis() + WAV_EXTENSION;
        try {
            importCallback.onImported(uri, copyUriToTrack(context, uri, tmpFileName, kind, setNewName));
        } catch (IOException e) {
            LogUtils.errorWithThrowable("copy fail", e);
        }
    }


    /**
     * Returns -1 only when the source is missing, and 0 otherwise, even if nested copies fail.
     * Files already present in the destination are kept, as copyFile does not overwrite.
     */
    public static int copyDirectory(String oldPath, String newPath) {
        File oldFileRoot = new File(oldPath);
        if (!oldFileRoot.exists()) {
            return -1;
        }
        File newFileRoot = new File(newPath);
        if (!newFileRoot.exists()) {
            // A failed mkdirs is not treated as an error; the later copies into the folder then
            // fail one by one.
            if (newFileRoot.mkdirs()) {
                LogUtils.debug("dir created successful: " + newFileRoot.getAbsolutePath());
            }
        }

        File[] files = oldFileRoot.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File itemFile = files[i];
                if (itemFile.isDirectory()) {
                    copyDirectory(itemFile.getPath(), new File(newPath, itemFile.getName()).getPath());
                } else {
                    copyFile(itemFile.getPath(), new File(newPath, itemFile.getName()).getPath());
                }
            }
        }
        return 0;
    }

    /**
     * The path is resolved like getTrackFile and passed to CommandManager.trackFile; nothing is
     * deleted here directly.
     */
    public static void deleteTrackFile(String fileName, int kind) {
        String filePath = MusicLibraryUtil.getTrackFile(fileName, kind).getAbsolutePath();
        CommandManager.trackFile(filePath);
    }

    /**
     * Null or a plain file is ignored, so only folders are removed. Files and subfolders go first,
     * then the folder itself; that last delete fails if any child could not be removed.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.isDirectory()) {
            return;
        }
        String[] children = fileOrDirectory.list();
        if (children == null) {
            return;
        }

        for (int i = 0; i < children.length; i++) {
            File temp = new File(fileOrDirectory, children[i]);
            if (temp.isFile()) {
                if (temp.delete()) {
                    LogUtils.debug("delete file success");
                }
            }
            if (temp.isDirectory()) {
                deleteRecursively(temp);
            }
        }
        if (fileOrDirectory.delete()) {
            LogUtils.debug("delete file success");
        }
    }

    /**
     * Non-orchestra projects lose their whole "<kind>/Track" folder. Orchestra projects keep only
     * the first take's file and any entry named like its waveform cache file, and other top-level
     * entries are deleted. The track must have at least one take, since the first one is read
     * without a check.
     */
    public static void cleanOtherFiles(Project info) {
        File rootDir = MusicProApp.getAppContext().getExternalFilesDir(info.getKind() + TRACK_DIR);
        if (!info.isOrchestra()) {
            deleteRecursively(rootDir);
            return;
        }

        ProjectStore store = ProjectStore.getInstance(AppUtils.getAppContext());
        CopyOnWriteArrayList<Take> list = store.getTakesByTrack(info.getTrackId());

        File track = MusicLibraryUtil.getTrackFile(list.get(0).getFileName(), info.getKind());
        File cacheFile = new File(WaveformLoader.cacheKey(track));
        if (rootDir != null && rootDir.isDirectory()) {
            String[] children = rootDir.list();
            if (children == null) {
                return;
            }

            for (int i = 0; i < children.length; i++) {
                File temp = new File(rootDir, children[i]);
                if (temp.getName().equals(track.getName()) || temp.getName().equals(cacheFile.getName())) {
                    continue;
                }
                // File.delete removes a subfolder only when it is empty, so non-empty subfolders
                // stay.
                temp.delete();
            }
        }
    }

    /**
     * Decimal megabytes: 2,500,000,000 free bytes gives 2500. An unknown path or one StatFs
     * rejects gives 0.
     */
    public static long getExternalAvailableMb() {
        String externalStoragePath = StorageUtil.getStoragePath(AppUtils.getAppContext(), true);
        long externalAvailable = 0;
        if (externalStoragePath != null) {
            try {
                StatFs externalStatFs = new StatFs(externalStoragePath);
                long externalFreeBytes = externalStatFs.getAvailableBlocksLong() *
                        externalStatFs.getBlockSizeLong();
                externalAvailable = externalFreeBytes / BYTES_PER_MB;
            } catch (IllegalArgumentException e) {
                // can't create statfs for path, return same initial free space result
            }
        }
        return externalAvailable;
    }

    public static long getInternalAvailableMb() {
        // Measures the partition holding the system data folder, where app-private storage lives.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return bytesAvailable / BYTES_PER_MB;
    }

    /**
     * Same measurement in bytes, for callers that need finer precision than whole MB.
     */
    public static long getInternalAvailableBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * The root that every per-id folder name above is resolved under; it can be null when external
     * storage is unavailable.
     */
    public static File getExternalFilesDir() {
        return MusicProApp.getAppContext().getExternalFilesDir(null);
    }

    /**
     * ".wav" is appended to whatever UriUtils returns as the URI's file name.
     */
    public static String buildWavName(Uri uri) {
        return UriUtils.getFileName(uri) + WAV_EXTENSION;
    }

    /**
     * Folder suffixes are added after a numeric id, e.g. 7 + "/Track" gives "7/Track".
     */
    private static final String TRACK_DIR = "/Track";
    private static final String ORCHESTRA_DIR = "/Orchestra";
    private static final String VOICE_RECORD_DIR = "/voice_record";
    private static final String HQ_TRACK_DIR = "/hq_track";
    /**
     * Starts the flag-based folder name inside the hq folder.
     */
    private static final String HQ_TRACK_PREFIX = "/hq_track_";
    private static final String WAV_EXTENSION = ".wav";
    /**
     * Decimal, not 1,048,576, so the MB figures here are slightly higher than binary sizes.
     */
    private static final long BYTES_PER_MB = 1000000;

    /**
     * The order is genre, artist, album, lyricist, arranger, then last bar and section count,
     * joined by "_". With values g, a, b, l, r, bar 32 and 4 sections this gives
     * "/hq_track_g_a_b_l_r_32_4". Arranger comes before lastBar here even though the parameters
     * list it after.
     */
    public static String buildHqTrackSuffix(OnOffOption isGenreOn, OnOffOption isArtistOn, OnOffOption isAlbumOn, OnOffOption isLyricistOn, int lastBar, OnOffOption isArrangerOn, int sectionCount) {
        return HQ_TRACK_PREFIX + isGenreOn.getValue() + "_" + isArtistOn.getValue() + "_" + isAlbumOn.getValue() + "_" + isLyricistOn.getValue() + "_" + isArrangerOn.getValue() + "_" + lastBar + "_" + sectionCount;
    }

    /**
     * Maps each boolean to ON or OFF and keeps the same parameter order, so getHqTrackFile and
     * direct callers get matching folder names.
     */
    public static String buildHqTrackSuffixFromFlags(boolean isGenreOn, boolean isArtistOn, boolean isAlbumOn, boolean isLyricistOn, int lastBar, boolean isArrangerOn, int sectionCount) {
        OnOffOption genre = isGenreOn ? OnOffOption.ON : OnOffOption.OFF;
        OnOffOption artist = isArtistOn ? OnOffOption.ON : OnOffOption.OFF;
        OnOffOption album = isAlbumOn ? OnOffOption.ON : OnOffOption.OFF;
        OnOffOption lyricist = isLyricistOn ? OnOffOption.ON : OnOffOption.OFF;
        OnOffOption arranger = isArrangerOn ? OnOffOption.ON : OnOffOption.OFF;
        return buildHqTrackSuffix(genre, artist, album, lyricist, lastBar, arranger, sectionCount);
    }

    /**
     * Lists every row of the external audio table, unfiltered and ordered by display name, as
     * playable items built from each entry's description.
     */
    static List<MediaBrowserCompat.MediaItem> getMediaItems(Context context) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        List<MediaMetadataCompat> mediaMetadataCompats =
                queryMediaMetadata(context, null, null, null);
        for (MediaMetadataCompat metaData : mediaMetadataCompats) {
            result.add(new MediaBrowserCompat.MediaItem(metaData.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }

    /**
     * Get size in MB of threshold to leave for internal storage
     * @return size in MB
     */
    public static int getInternalThreshold() {
        // Read from resources on every call, so no cached copy needs to be kept in sync.
        Context context = AppUtils.getAppContext();
        return context.getResources().getInteger(ResourceIds.Menu.internalThreshold);
    }

    /**
     * Id 7 gives "7/Orchestra/<fileName>" under the external files root.
     */
    public static File getOrchestraFile(Context context, String fileName, long kind) {
        return new File(context.getExternalFilesDir(kind + ORCHESTRA_DIR), fileName);
    }

    /**
     * One metadata entry per row of the audio query: the media library's audio table when uri is
     * null, else the given uri. Title, display name, artist, album and duration are copied.
     */
    public static List<MediaMetadataCompat> getMetadataList(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Unlike queryMediaMetadata, there is no ordering and no URI parsing. Missing or null
        // columns are skipped, not treated as errors. The cursor is closed automatically, and a
        // RuntimeException is logged, returning the rows built so far.
        List<MediaMetadataCompat> list = new ArrayList<>();
        Uri queryUri = uri != null ? uri : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(queryUri, null, selection, selectionArgs, null)) {
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                putString(builder, cursor, MediaStore.MediaColumns._ID, MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                putString(builder, cursor, MediaStore.MediaColumns.TITLE, MediaMetadataCompat.METADATA_KEY_TITLE);
                putString(builder, cursor, MediaStore.MediaColumns.DISPLAY_NAME, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                putString(builder, cursor, MediaStore.Audio.AudioColumns.ARTIST, MediaMetadataCompat.METADATA_KEY_ARTIST);
                putString(builder, cursor, MediaStore.Audio.AudioColumns.ALBUM, MediaMetadataCompat.METADATA_KEY_ALBUM);
                int durationIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
                if (durationIndex >= 0) {
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(durationIndex));
                }
                list.add(builder.build());
            }
        } catch (RuntimeException e) {
            LogUtils.error("getMetadataList " + e);
        }
        return list;
    }

    /**
     * Leaves the key unset when the column is absent (index -1) or its value is null.
     */
    private static void putString(MediaMetadataCompat.Builder builder, Cursor cursor, String column, String key) {
        int index = cursor.getColumnIndex(column);
        if (index >= 0 && !cursor.isNull(index)) {
            builder.putString(key, cursor.getString(index));
        }
    }
}
