package jp.co.draratro.mc.musicpro.video.export;

import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * video frame rate.
 */
public enum ExportFrameRate {
    /**
     * The first argument is the float returned by getValue and the second the int returned by
     * getSettingValue. Every constant uses the same number for both.
     */
    EXPORT_VIDEO_FPS_24(24, 24, R.string.export_video_fps_24),
    EXPORT_VIDEO_FPS_30(30, 30, R.string.export_video_fps_30),
    EXPORT_VIDEO_FPS_60(60, 60, R.string.export_video_fps_60),
    EXPORT_VIDEO_FPS_120(120, 120, R.string.export_video_fps_120);

    private final int mSettingValue;
    private final float mValue;

    @StringRes
    private final int mLabelResId;

    /**
     * constructor of enum class
     *
     * @param value      value.
     * @param settingValue setting value.
     * @param labelResId label string resource id.
     */
    ExportFrameRate(float value, int settingValue, @StringRes int labelResId) {
        // The parameter order is float value first, then the int setting value.
        this.mValue = value;
        this.mSettingValue = settingValue;
        this.mLabelResId = labelResId;
    }

    /**
     * get FrameRate list
     *
     * @return list of enum class
     */
    public static List<ExportFrameRate> getFrameRateList() {
        // Only 30 fps and 24 fps are offered, in that order. The 60 and 120 constants are not
        // included.
        List<ExportFrameRate> ret = new ArrayList<>();
        ret.add(EXPORT_VIDEO_FPS_30);
        ret.add(EXPORT_VIDEO_FPS_24);
        return ret;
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
     * get label resource id of specified enum value.
     *
     * @return label resource id of specified enum value.
     */
    @StringRes
    public int getLabelResId() {
        return mLabelResId;
    }

    /**
     * get value of specified enum value.
     *
     * @return value of specified enum value.
     */
    public int getSettingValue() {
        return mSettingValue;
    }

    /**
     * get value of specified enum value.
     *
     * @return value of specified enum value.
     */
    public float getValue() {
        return mValue;
    }
}
