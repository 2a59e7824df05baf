/*
 * Classifies a content or file Uri once, in the constructor, and records the file name, directory
 * and media id it can derive; the getters only return those results. A media authority is handled
 * first. Otherwise the document id decides between external-storage, media and downloads
 * documents, and a Uri that is not a document falls back to checking its path as a local file.
 */
package jp.co.draratro.mc.musicpro.util;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * {@link Uri}をパーサーするユーテリィディ
 */
public class ContentUriParser
{
    private static final String TAG = "h1";

    private Uri uri = null;
    private UriSourceType sourceType;
    private String fileName = null;
    private String directoryPath = null;
    private String mediaId = null;

    public ContentUriParser(Uri uri)
    {
        String id = null;

        if (uri == null) {
            throw new IllegalArgumentException("uri is invalid");
        }

        this.uri = uri;

        if ("media".equals(uri.getAuthority())) {
            sourceType = UriSourceType.MEDIA_CONTENTS;
            mediaId = uri.getLastPathSegment();
            return;
        }

        try {
            // getDocumentId throws IllegalArgumentException for a Uri that is not a document. The
            // catch then treats the path as a file, and only an existing regular file sets
            // STORAGE_FILE_NAME.
            id = DocumentsContract.getDocumentId(uri);
        }
        catch (IllegalArgumentException exception) {
            String path = uri.getPath();
            File file = new File(path);
            if (file.isFile()) {
                sourceType = UriSourceType.STORAGE_FILE_NAME;
                fileName = file.getName();
            }
        }

        if (id != null && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] split = id.split(":");
            if (split.length >= 2) {
                // The id "primary:Music/a.mp3" gives directory "Music/" and name "a.mp3". With no
                // slash, the directory is empty and the whole part is the name. Fewer than two
                // parts leaves all fields null, sourceType included.
                directoryPath = split[1].substring(0, split[1].lastIndexOf("/") + 1);
                fileName = split[1].substring(split[1].lastIndexOf("/") + 1);
                sourceType = UriSourceType.STORAGE_DOCUMENT;
            }
        }
        else if (id != null && ("com.android.providers.media.documents".equals(uri.getAuthority()) ||
                "com.android.providers.downloads.documents".equals(uri.getAuthority()))) {
            // Keeps the text after the first colon, so "audio:42" gives "42"; an id without a
            // colon is kept whole because indexOf returns -1.
            id = id.substring(id.indexOf(":") + 1);
            try {
                // The id is parsed only as a check. A non-numeric id, or one beyond int range such
                // as 12345678901, becomes UNKNOWN.
                Integer.parseInt(id);
                sourceType = UriSourceType.MEDIA_DOCUMENT;
                mediaId = id;
            }
            catch (NumberFormatException exception) {
                sourceType = UriSourceType.UNKNOWN;
                LogUtils.error("id = " + id);
            }
        }
        else {
            // fileName may contain value, could not change it.
            // fileNameがある場合こちらが指定してある箇所のためここは次へ回す
            if (sourceType == UriSourceType.STORAGE_FILE_NAME) {
                return;
            }
            sourceType = UriSourceType.UNKNOWN;
        }
    }

    /**
     * Get file name.
     * 
     * @return file name
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Get id in audio table of meta data provider(defined by MediaStore.Audio.Media).
     * {@link #uri}が内部オーディオの場合に有効
     * 
     * @return id or null
     */
    public String getMediaId()
    {
        return mediaId;
    }

    /**
     * Get directory path.
     * SAF利用の場合のみに有効。
     * 
     * @return directory path or null
     */
    public String getDirectoryPath()
    {
        return directoryPath;
    }

    /**
     * Get source type of {@link #uri}。
     * 
     * @return {@link UriSourceType}
     */
    public UriSourceType getSourceType()
    {
        return sourceType;
    }

    /**
     * {@link #uri}のタイプ
     */
    public enum UriSourceType
    {
        /**
         * SAF利用のケース
         */
        STORAGE_DOCUMENT,

        /**
         * Media/Download documentsのケース
         */
        MEDIA_DOCUMENT,

        /**
         * 内部オーディオの場合
         */
        MEDIA_CONTENTS,

        /**
         * 不明
         */
        UNKNOWN,

        /**
         * ファイルパスのケース
         */
        STORAGE_FILE_NAME,
    }
}
