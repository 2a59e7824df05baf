package jp.co.draratro.mc.musicpro.ui.view.volume;

public class VolumeButtonStates {

    public static class ButtonStates {
        public boolean fadeEnabled;
        public boolean rewindEnabled;
        public boolean labelEnabled;
        public boolean buttonEnabled;
        public boolean mainEnabled;
    }

    /**
     * Rewind follows mute only. Fade needs unmuted and unavailable. Main is on whenever unmuted.
     * Button and label need solo and unmuted, and button also needs guideAvailable.
     */
    public static ButtonStates computeStates(boolean muted, boolean solo, boolean guideAvailable, boolean unavailable) {
        ButtonStates s = new ButtonStates();
        s.rewindEnabled = !muted;
        s.fadeEnabled = !muted && unavailable;

        if (solo) {
            if (muted) {
                s.buttonEnabled = false;
                s.labelEnabled = false;
                s.mainEnabled = false;
            } else {
                s.buttonEnabled = true;
                s.labelEnabled = true;
                s.mainEnabled = true;
                if (!guideAvailable) s.buttonEnabled = false;
            }
        } else {
            s.buttonEnabled = false;
            s.labelEnabled = false;
            s.mainEnabled = false;
            if (!muted) s.mainEnabled = true;
        }

        return s;
    }
}
