package jp.co.draratro.mc.musicpro.util;

import android.content.Context;

import jp.co.draratro.mc.musicpro.R;

/**
 * Texts of the audio screen's dialogs.
 */
public final class DialogTextUtil {

    private DialogTextUtil() {
    }

    /** The notice AudioActivity shows before the track type dialog, until it is ticked off. */
    public static String getNoticeMessage(Context context) {
        return context.getString(R.string.track_add_notice_message);
    }
}
