/*
 * Describes track types by a stored id, string resources for a name and a description, and three
 * R.fraction resource ids kept as dialog, item and high fields. Ids run from 1 to 7 but do not
 * follow declaration order (vocal-guitar is 3 yet comes after guitar at 4), so lookups go through
 * getTrackType, not ordinal(). TRACK_TYPE_HIGH_QUALITY has no resources and is left out of both
 * pick lists.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public enum TrackType2 {
    TRACK_TYPE_ORCHESTRA(
            1,
            R.string.track_type_orchestra,
            R.string.track_type_orchestra_description,
            R.fraction.track_type_orchestra_dialog,
            0,
            0
    ),
    TRACK_TYPE_VOCAL(
            2,
            R.string.track_type_vocal,
            R.string.track_type_vocal_description,
            R.fraction.track_type_vocal_dialog,
            R.fraction.track_type_vocal_item,
            0
    ),
    TRACK_TYPE_GUITAR(
            4,
            R.string.track_type_guitar,
            R.string.track_type_guitar_description,
            R.fraction.track_type_guitar_dialog,
            R.fraction.track_type_guitar_item,
            R.fraction.track_type_guitar_high
    ),
    TRACK_TYPE_VOCAL_GUITAR(
            3,
            R.string.track_type_vocal_guitar,
            R.string.track_type_vocal_guitar_description,
            R.fraction.track_type_vocal_guitar_dialog,
            R.fraction.track_type_vocal_guitar_item,
            R.fraction.track_type_vocal_guitar_high
    ),
    TRACK_TYPE_PIANO(
            6,
            R.string.track_type_piano,
            R.string.track_type_piano_description,
            R.fraction.track_type_piano_dialog,
            R.fraction.track_type_piano_item,
            R.fraction.track_type_piano_high
    ),
    TRACK_TYPE_VOCAL_PIANO(
            7,
            R.string.track_type_vocal_piano,
            R.string.track_type_vocal_piano_description,
            R.fraction.track_type_vocal_piano_dialog,
            R.fraction.track_type_vocal_piano_item,
            R.fraction.track_type_vocal_piano_high
    ),
    TRACK_TYPE_HIGH_QUALITY(
            5, 0, 0, 0, 0, 0
    );

    private final int mId;
    private final int mTypeTextId;
    private final int mContentDescriptionId;
    private final int mDrawableDialog;
    private final int mDrawableShowInItem;
    private final int mDrawableHigh;

    TrackType2(int id, int trackText, int content, int drawableDialog, int drawableItem, int drawableHighQuality) {
        mId = id;
        mTypeTextId = trackText;
        // VOCAL passes 0 for the high field and so gets track_type_default_high; the dialog field
        // has no such fallback and stays 0 for TRACK_TYPE_HIGH_QUALITY.
        mDrawableDialog = drawableDialog;
        mContentDescriptionId = content;
        // 0 means "use the shared default drawable"
        mDrawableShowInItem = drawableItem == 0 ? R.fraction.track_type_default_item : drawableItem;
        mDrawableHigh = drawableHighQuality == 0 ? R.fraction.track_type_default_high : drawableHighQuality;
    }

    /**
     * Linear scan by stored id; an unknown id such as 0 or 8 returns TRACK_TYPE_ORCHESTRA.
     */
    public static TrackType2 getTrackType(int id) {
        for (TrackType2 trackType : TrackType2.values()) {
            if (trackType.getId() == id) {
                return trackType;
            }
        }
        return TRACK_TYPE_ORCHESTRA;
    }

    /**
     * Six entries in declaration order, in a new mutable list on each call.
     */
    public static List<TrackType2> getTrackTypeForAdd() {
        List<TrackType2> list = new ArrayList<>(Arrays.asList(TrackType2.values()));
        list.remove(TrackType2.TRACK_TYPE_HIGH_QUALITY);
        return list;
    }

    /**
     * Also drops orchestra, leaving five entries: vocal, guitar, vocal-guitar, piano, vocal-piano.
     */
    public static List<TrackType2> getTrackTypeForSelect() {
        List<TrackType2> list = new ArrayList<>(Arrays.asList(TrackType2.values()));
        list.remove(TrackType2.TRACK_TYPE_ORCHESTRA);
        list.remove(TrackType2.TRACK_TYPE_HIGH_QUALITY);
        return list;
    }

    /**
     * Picks the high field when project.isOnPreset() is true and the item field otherwise; the
     * constructor's fallback means neither is 0. A null project throws NullPointerException.
     */
    public static int getTrackTypeResource(Project project, TrackType2 type) {
        return project.isOnPreset() ? type.mDrawableHigh : type.mDrawableShowInItem;
    }

    /**
     * Looks the text up on each call, unlike Equalizer's labels, which are fixed when that class
     * loads.
     */
    public String getContentDescriptionStr() {
        return AppUtils.getFormattedString(mContentDescriptionId);
    }

    public int getId() {
        return mId;
    }

    /**
     * Returns the raw dialog field with no fallback, so this is 0 for TRACK_TYPE_HIGH_QUALITY.
     */
    public int getTrackTypeDialogDrawableId() {
        return mDrawableDialog;
    }

    public String getTypeText() {
        return AppUtils.getFormattedString(mTypeTextId);
    }

}
