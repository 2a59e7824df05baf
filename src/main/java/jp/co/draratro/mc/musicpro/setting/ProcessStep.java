/*
 * Numbers the processing steps from 0 to 8, each with a short text key, with ERROR first and EXIT
 * last; no lookup by number or key is offered, so callers compare getValue or getText themselves.
 */
package jp.co.draratro.mc.musicpro.setting;

public enum ProcessStep {
    ERROR(0, "error"),
    NOISE_REDUCTION(1, "nr"),
    DEREVERB(2, "dereverb"),
    MIC(3, "mic"),
    MIC_CANCEL(4, "mic_cancel"),
    STUDIO_SIMULATOR_VOCAL(5, "studio-0"),
    STUDIO_SIMULATOR_GUITAR_OR_PIANO(6, "studio-1"),
    SEPARATION(7, "sep"),
    EXIT(8, "exit");

    private int mValue;
    private String mText;

    ProcessStep(int value, String text) {
        mValue = value;
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public int getValue() {
        return mValue;
    }
}
