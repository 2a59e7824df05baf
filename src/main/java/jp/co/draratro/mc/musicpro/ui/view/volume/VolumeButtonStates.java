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
     * Rewind follows mute only. Fade needs unmuted and pitchOn. Main is on whenever unmuted.
     * Button and label need panelReverbOn and unmuted, and button also needs trackReverbOn.
     */
    public static ButtonStates computeStates(boolean muted, boolean panelReverbOn, boolean trackReverbOn, boolean pitchOn) {
        ButtonStates s = new ButtonStates();
        s.rewindEnabled = !muted;
        s.fadeEnabled = !muted && pitchOn;

        if (panelReverbOn) {
            if (muted) {
                s.buttonEnabled = false;
                s.labelEnabled = false;
                s.mainEnabled = false;
            } else {
                s.buttonEnabled = true;
                s.labelEnabled = true;
                s.mainEnabled = true;
                if (!trackReverbOn) s.buttonEnabled = false;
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
