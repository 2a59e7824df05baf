/*
 * Numbers the app's error kinds from 0 to 11, each with a short English description; getType turns
 * a stored number back into a constant.
 */
package jp.co.draratro.mc.musicpro.setting;

public enum ErrorType {
    ERROR_NONE(0, "None"),
    ERROR_DURATION(1, "Duration check"),
    ERROR_STORAGE(2, "Storage check"),
    ERROR_STORAGE_HIGH_QUALITY_START(3, "High Quality start Storage check"),
    ERROR_NET(4, "Network check"),
    ERROR_DELETE(5, "Item delete"),
    ERROR_COPY(6, "Item copy"),
    ERROR_STUDIO_TUNING(7, "Studio Tuning"),
    ERROR_STUDIO_TUNING_UPLOAD_NET_ERROR(8, "Studio Tuning Upload Net Error"),
    ERROR_STUDIO_TUNING_DOWNLOAD_ERROR(9, "Studio Tuning Download Net Error"),
    ERROR_STUDIO_TUNING_ERROR(10, "Studio Tuning Cloud Error"),
    ERROR_STUDIO_TUNING_DOWNLOAD_WAIT_FOR_NET(11, "Studio Tuning Download Wait For Net");

    private final int mId;
    /**
     * Fixed text, not a string resource like Equalizer's labels.
     */
    private final String mText;

    ErrorType(int id, String text) {
        mId = id;
        mText = text;
    }

    /**
     * Scans values() in order; an unknown id such as 12 or -1 returns ERROR_NONE, so it reads as
     * no error rather than throwing.
     */
    public static ErrorType getType(int id) {
        for (ErrorType errorType : ErrorType.values()) {
            if (errorType.getId() == id) {
                return errorType;
            }
        }
        return ERROR_NONE;
    }

    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }
}
