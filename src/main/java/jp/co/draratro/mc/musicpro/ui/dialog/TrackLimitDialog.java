package jp.co.draratro.mc.musicpro.ui.dialog;

/**
 * The track limit notice of the track list: shown through CommonDialogs.checkCommandLimit, at most
 * once until setShowing(false) clears the flag (AudioActivity does so when it pauses).
 */
public final class TrackLimitDialog {
    private static boolean showing;

    private TrackLimitDialog() {
    }

    public static void setShowing(boolean value) {
        showing = value;
    }

    /**
     * Returns true when the limit is reached, that is when the notice is shown now or still shown.
     */
    public static boolean showIfLimitReached(int trackCount, long projectId) {
        if (showing) {
            return true;
        }
        showing = CommonDialogs.checkCommandLimit(trackCount, projectId);
        return showing;
    }
}
