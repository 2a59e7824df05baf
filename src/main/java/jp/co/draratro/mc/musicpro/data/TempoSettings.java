package jp.co.draratro.mc.musicpro.data;

import jp.co.draratro.mc.musicpro.setting.AlertMode;
import jp.co.draratro.mc.musicpro.setting.CountInMeasure;
import jp.co.draratro.mc.musicpro.setting.OnOffOption2;
import jp.co.draratro.mc.musicpro.setting.OnOffSetting;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;
import jp.co.draratro.mc.musicpro.util.TimingState;

/**
 * Tempo and time-signature values plus display fields. Only the setters for title, label, volume,
 * beat type and BPM notify the listener; the rest change silently.
 */
public class TempoSettings {

    public static final float DEFAULT_LEVEL = 0.5f;
    public static final int DEFAULT_TEMPO = 120;
    public static final int MIN_BEAT = 0;
    public static final int DEFAULT_BEATS = 4;
    /**
     * Three distinct values at the very top of the int range: MAX_VALUE, MAX_VALUE - 1 and
     * MAX_VALUE - 2.
     */
    public static final int UNSET_INDEX = Integer.MAX_VALUE;
    public static final int UNSET_INDEX_SECOND = Integer.MAX_VALUE - 1;
    public static final int UNSET_INDEX_THIRD = Integer.MAX_VALUE - 2;

    private ChangeListener changeListener;
    private int id;
    private String title;
    private String label;
    private float volume;
    private String beatTypeKey;
    private int beatsPerMeasure;
    private double bpm;
    private int position;
    private String description;
    private int maxCount = Integer.MAX_VALUE;
    private boolean enabled = false;
    private boolean locked = false;

    public TempoSettings(String title, String label, float volume, String beatTypeKey, String description,
                         int beatsPerMeasure, double bpm, int position) {
        this.title = title;
        this.label = label;
        this.volume = volume;
        this.beatTypeKey = beatTypeKey;
        this.description = description;
        this.beatsPerMeasure = beatsPerMeasure;
        this.bpm = bpm;
        this.position = position;
    }

    /**
     * The id is set after delegating; the other constructor leaves it at 0.
     */
    public TempoSettings(int id, String title, String label, float volume, String beatTypeKey, String description,
                         int beatsPerMeasure, double bpm, int position) {
        this(title, label, volume, beatTypeKey, description, beatsPerMeasure, bpm, position);
        this.id = id;
    }

    public static TempoSettings createDefault() {
        return new TempoSettings(OnOffOption2.getDefaultValue().getDisplayText(),
                OnOffSetting.getDefaultValue().getDisplayText(),
                DEFAULT_LEVEL,
                TimeSignature.getDefaultValue().getDisplayText(),
                AlertMode.getDefaultValue().getDisplayText(),
                CountInMeasure.getDefaultValue().getValue(),
                DEFAULT_TEMPO, 0);
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    public void setBeatsPerMeasure(int beatsPerMeasure) {
        this.beatsPerMeasure = beatsPerMeasure;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;

        notifyChanged();
    }

    public void setVolume(float value) {
        this.volume = value;

        notifyChanged();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the number of playable beats in one bar (打点数).
     *
     * @return For 6/8 time: half the numerator; for other time signatures: full numerator
     */
    public int getPlayableBeatCount() {
        TimeSignature ts = TimeSignature.getBeatType(beatTypeKey);
        if (ts == TimeSignature.SIX_EIGHT) {
            // Integer division, so 6/8 gives 6 / 2 = 3 playable beats.
            return ts.getNumerator() / 2;
        }
        return ts.getNumerator();
    }

    /**
     * Calculates the duration of one beat based on the quarter note
     * (TimingState.MINUTE_SECONDS / BPM), scaled by TimingState.SECOND_MS.
     * - d=4 (quarter note): 1 beat = 1 quarter note
     * - d=8 (eighth note): 1 beat = 0.5 quarter note
     * - d=16 (sixteenth note): 1 beat = 0.25 quarter note
     */
    public double getBeatDurationSeconds() {
        TimeSignature ts = TimeSignature.getBeatType(beatTypeKey);
        // This is double division, so a bpm of 0 does not throw. The result is already multiplied
        // by TimingState.SECOND_MS, which lets getBarDurationMillis cast it directly.
        double quarterNoteSec = (TimingState.MINUTE_SECONDS / bpm);
        return quarterNoteSec * 4.0 / ts.getDenominator() * TimingState.SECOND_MS;
    }

    /**
     * Calculates the duration of one bar: the beat duration times the numerator.
     */
    public long getBarDurationMillis() {
        // The cast truncates toward zero.
        return (long) (getBeatDurationSeconds() * getNumerator());
    }

    /**
     * Calculates the length of one bar, scaled by TimingState.SECOND_MICROS.
     */
    public int getFramesPerBar() {
        TimeSignature ts = TimeSignature.getBeatType(beatTypeKey);
        double quarterNoteSec = (TimingState.MINUTE_SECONDS / bpm);
        // Same formula as getBeatDurationSeconds, with SECOND_MICROS and the numerator folded in.
        // The int cast truncates and saturates at Integer.MAX_VALUE for very slow tempos.
        return (int) (quarterNoteSec * 4.0 / ts.getDenominator() * TimingState.SECOND_MICROS * ts.getNumerator());
    }

    public String getBeatTypeKey() {
        return beatTypeKey;
    }

    public double getBpm() {
        return bpm;
    }

    public int getPosition() {
        return position;
    }

    public int getBeatsPerMeasure() {
        return beatsPerMeasure;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public float getVolume() {
        return volume;
    }

    public int getId() {
        return id;
    }

    /**
     * Unlike getPlayableBeatCount, this returns the full numerator, so 6/8 gives 6.
     */
    public int getNumerator() {
        return TimeSignature.getBeatType(beatTypeKey).getNumerator();
    }

    /**
     * Aligns a milliseconds value to the start of the bar that contains it.
     *
     * @param millis The millisecond value to align
     * @return The millisecond value aligned to the bar start
     */
    public int alignToBar(long millis) {
        long barDuration = getBarDurationMillis();
        // With a 2000 ms bar, 4500 leaves remainder 500 and aligns to 4000. Negative input rounds
        // toward zero (-500 gives 0). A bar that truncates to 0 ms makes % throw
        // ArithmeticException.
        long remainder = millis % barDuration;
        // Results beyond the int range wrap when cast.
        return (int) (millis - remainder);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLabel(String label) {
        this.label = label;

        notifyChanged();
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    public void setBeatTypeKey(String beatTypeKey) {
        this.beatTypeKey = beatTypeKey;

        notifyChanged();
    }

    public void setBpm(double bpm) {
        this.bpm = bpm;

        notifyChanged();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The metronome's on/off (metronome_state, the OnOffOption2 text kept in title): while it is on,
     * the player and the preview mix the clicks (ProjectPlayItem.isCountInOn), as the metronome's own
     * loop pauses while they play. A count-in (metronome_count_in, kept in beatsPerMeasure) belongs
     * to a take: the player and the preview count in only while a take's count-in plays
     * (MetronomeController.setSoundEnabled: the recording screen's punch-in state, the video record
     * screen's take), so a plain playback has no clicks unless the metronome is on.
     */
    public String getCountInMode() {
        return title;
    }

    public boolean isCountInForPlayer() {
        return enabled;
    }

    public boolean isCountInForPreview() {
        return enabled;
    }

    public interface ChangeListener {
        void onChanged();
    }
}
