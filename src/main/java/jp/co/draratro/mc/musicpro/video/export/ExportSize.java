package jp.co.draratro.mc.musicpro.video.export;

import androidx.annotation.StringRes;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * video size.
 */
public enum ExportSize {

    /**
     * The value is the short edge in pixels. VideoExporter.createSaverInput maps 2160, 1080 and
     * 720 to long edges of 3840, 1920 and 1280.
     */
    EXPORT_SIZE_UHD(2160, R.string.export_size_uhd), EXPORT_SIZE_FULL_HD(1080, R.string.export_size_full_hd), EXPORT_SIZE_HD(720, R.string.export_size_hd);

    private final int mValue;

    @StringRes
    private int mLabelResId;

    /**
     * constructor of enum class
     *
     * @param value      value.
     * @param labelResId label string resource id.
     */
    ExportSize(int value, @StringRes int labelResId) {
        this.mValue = value;
        this.mLabelResId = labelResId;
    }

    /**
     * get label of enum value.
     *
     * @return label of enum value.
     */
    public String getLabel() {
        return AppUtils.getFormattedString(mLabelResId);
    }

    /**
     * get value of specified enum value.
     *
     * @return value of specified enum value.
     */
    public int getValue() {
        return mValue;
    }
}
