/*
 * Holds the settings of one scene: mix values, tempo and key, frame and loop markers, routing
 * numbers and the list of tracks it owns. Beyond its plain accessors, several named getters read
 * another field: monitoring reads key, the reverb values read fadeIn, fadeOut and delay, the
 * camera id reads and writes startFrame, the pitch values read channel, outputBus, inputBus and
 * ratio, and type reads index. Writing one of those fields through its plain setter therefore
 * changes the other getter's result as well. The duration is not stored; it is derived from the
 * track list on each call.
 */
package jp.co.draratro.mc.musicpro.data;

import java.util.List;

import jp.co.draratro.mc.musicpro.util.AudioDataUtils;

public class Scene {
    /**
     * Final and assigned only in the constructors; getSceneId and getId both return it.
     */
    private final int sceneId;
    private String title;
    private int index;
    private int length;

    private int volume;
    private int pan;

    private int tempo;
    private int key;
    private float speed;
    private String artist;
    private String album;

    private int rating;
    private boolean enabled;
    /**
     * Starts at 1 rather than 0, so a scene built with the short constructor still reports a gain
     * of 1.
     */
    private float gain = 1;

    private boolean muted;
    private int fadeIn;
    private int fadeOut;

    private int reverb;

    private int delay;
    private boolean active;
    /**
     * The frame and loop markers start at -1 and keep that value under the short constructor; the
     * full constructor overwrites all four with whatever it is given.
     */
    private int startFrame = -1;
    private int endFrame = -1;
    private int loopStart = -1;
    private int loopEnd = -1;
    private float stretch = 1;

    private int channel;
    private int outputBus;
    private int inputBus;
    private float ratio;

    /**
     * Null until setTracks assigns a list; neither constructor sets it, and getDuration reads it.
     */
    private List<Project> tracks;

    private int position;

    private boolean locked = false;
    private boolean selected;
    private boolean visible;


    /**
     * Sets only id, title and enabled; every other field keeps its default of 0, false or null,
     * except the markers at -1 and gain and stretch at 1.
     */
    public Scene(int sceneId, String title, boolean enabled) {
        this.sceneId = sceneId;
        this.title = title;
        this.enabled = enabled;
    }
    /**
     * Each argument is copied into the field of the same position; the long runs of int and float
     * parameters mean two swapped arguments still compile and land in the wrong fields.
     */
    public Scene(int sceneId, String title, int index, int length, int volume, int pan, int tempo, int key, float speed,
                 String artist, String album, int rating, boolean enabled, float gain, boolean mute, int fadeIn, int fadeOut, int reverb, int delay, boolean active,
                 int startFrame, int endFrame, int loopStart, int loopEnd, float stretch, int channel, int outputBus, int inputBus, float ratio) {
        this.sceneId = sceneId;
        this.title = title;
        this.index = index;
        this.length = length;

        this.volume = volume;
        this.pan = pan;

        this.tempo = tempo;
        this.key = key;
        this.speed = speed;
        this.artist = artist;
        this.album = album;

        this.rating = rating;
        this.enabled = enabled;
        this.gain = gain;

        this.muted = mute;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;

        this.reverb = reverb;
        this.delay = delay;
        this.active = active;

        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.loopStart = loopStart;
        this.loopEnd = loopEnd;
        this.stretch = stretch;
        this.channel = channel;
        this.outputBus = outputBus;
        this.inputBus = inputBus;
        this.ratio = ratio;
    }

    public int getLength() {
        return length;
    }

    public List<Project> getTracks() {
        return tracks;
    }

    /**
     * Recomputed on every call by passing the current track list to AudioDataUtils.getMaxValue, so
     * it follows whatever list setTracks last installed.
     */
    public long getDuration() {
        return AudioDataUtils.getMaxValue(getTracks());
    }

    public int getIndex() {
        return index;
    }

    public int getTempo() {
        return tempo;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isActive() {
        return active;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPan(int pan) {
        this.pan = pan;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setOutputBus(int outputBus) {
        this.outputBus = outputBus;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setInputBus(int inputBus) {
        this.inputBus = inputBus;
    }

    public void setLoopEnd(int loopEnd) {
        this.loopEnd = loopEnd;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public void setLoopStart(int loopStart) {
        this.loopStart = loopStart;
    }

    public void setFadeOut(int fadeOut) {
        this.fadeOut = fadeOut;
    }

    public void setFadeIn(int fadeIn) {
        this.fadeIn = fadeIn;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getPan() {
        return pan;
    }

    public void setReverb(int reverb) {
        this.reverb = reverb;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The int argument is widened into the float field, so a fractional gain such as 0.5 can only
     * come from the full constructor.
     */
    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getKey() {
        return key;
    }

    public void setTracks(List<Project> tracks) {
        this.tracks = tracks;
    }

    public String getArtist() {
        return artist;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getSpeed() {
        return speed;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public float getRatio() {
        return ratio;
    }

    public int getOutputBus() {
        return outputBus;
    }

    public int getChannel() {
        return channel;
    }

    public int getInputBus() {
        return inputBus;
    }

    public float getStretch() {
        return stretch;
    }

    public int getLoopEnd() {
        return loopEnd;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public int getLoopStart() {
        return loopStart;
    }

    public int getFadeOut() {
        return fadeOut;
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getDelay() {
        return delay;
    }

    public int getReverb() {
        return reverb;
    }

    public int getRating() {
        return rating;
    }

    public float getGain() {
        return gain;
    }

    public int getVolume() {
        return volume;
    }

    /** ID (_id), as getSceneId */
    public int getId() {
        return sceneId;
    }

    /** モニタリング (monitoring_enabled), stored in key */
    public int getMonitoringEnabled() {
        return key;
    }

    /** リバーブ1 (reverb1_type, reverb1_on), stored in fadeIn and fadeOut */
    public int getReverbType() {
        // Reverb type and reverb on share fadeIn and fadeOut, so setFadeIn(2) makes getReverbType
        // return 2 and setFadeOut changes getReverbEnabled.
        return fadeIn;
    }

    public int getReverbEnabled() {
        return fadeOut;
    }

    /** リバーブ2 (reverb2_on), stored in delay */
    public int getReverb2On() {
        return delay;
    }

    /** カメラ (record_camera), stored in startFrame */
    public int getCameraId() {
        return startFrame;
    }

    /**
     * Overwrites startFrame, so after setCameraId(3) getStartFrame also returns 3.
     */
    public void setCameraId(int cameraId) {
        this.startFrame = cameraId;
    }

    /** ピッチ (pitch_on, pitch_key, pitch_scale, pitch_freq), stored in channel, outputBus, inputBus and ratio */
    public int getPitchMode() {
        return channel;
    }

    public int getPitchShift() {
        return outputBus;
    }

    public int getScale() {
        return inputBus;
    }

    public float getPitchFreq() {
        return ratio;
    }

    /**
     * Returns the same field as getPitchFreq; setRatio changes both.
     */
    public float getFrequency() {
        return ratio;
    }

    /** 種類 (type: 0 audio, 1 video), as getIndex */
    public int getType() {
        // Shares index with getIndex, so setIndex(1) also makes getType return 1.
        return index;
    }
}
