/*
 * Holds the current recording settings (sample rate, encoding, channel mode and gain in dB) in one
 * lazily created shared instance. The constructor seeds each field from its type's default and the
 * gain from DecibelConverter.UNITY_LEVEL. Setters overwrite fields with no checks, so callers read
 * back exactly what they last wrote.
 */
package jp.co.draratro.mc.musicpro.setting;

import jp.co.draratro.mc.musicpro.util.DecibelConverter;

/**
 * 録音設定。
 */
public final class RecordingFileConfig {

    /**
     * サンプルレート
     */
    private SampleRate sampleRate;

    /**
     * 音声エンコード方式
     */
    private AudioEncoding encoding;

    /**
     * 録音チャンネル
     */
    private ChannelMode channel;

    /**
     * ゲイン(dB)
     */
    private float gain;

    /**
     * RecordingFileConfigのインスタンス。
     */
    private static RecordingFileConfig instance;

    private RecordingFileConfig() {
        this.sampleRate = SampleRate.getDefaultValue();
        this.encoding = AudioEncoding.getDefaultValue();
        this.channel = ChannelMode.getDefaultValue();
        // Gain starts at the unity level's gain value rather than zero by literal.
        this.gain = DecibelConverter.UNITY_LEVEL.getGain();
    }

    /**
     * RecordingFileConfigのインスタンスを取得。
     * @return RecordingFileConfigインスタンス
     */
    public static RecordingFileConfig getInstance() {
        // The first call creates the instance and every later call returns that same object.
        // Values written through the setters are therefore seen by all later callers of
        // getInstance.
        if (instance == null) {
            instance = new RecordingFileConfig();
        }
        return instance;
    }

    /**
     * 録音チャンネルを取得。
     * @return 録音チャンネル
     */
    public ChannelMode getChannel() {
        return channel;
    }

    /**
     * 音声エンコード方式を取得。
     * @return 音声エンコード方式
     */
    public AudioEncoding getEncoding() {
        return encoding;
    }

    /**
     * ゲイン(dB)を取得。
     * @return ゲイン(dB)
     */
    public float getGain() {
        return gain;
    }

    /**
     * 録音チャンネルのデフォルト値を取得。
     * @return 録音チャンネルのデフォルト値
     */
    public ChannelMode getDefaultChannel() {
        // Returns a fixed constant, independent of the current channel field and of any setChannel
        // call.
        return ChannelMode.CHANNEL_MONO;
    }

    /**
     * 音声エンコード方式のデフォルト値を取得。
     * @return 音声エンコード方式のデフォルト値
     */
    public AudioEncoding getDefaultEncoding() {
        // Also a fixed constant, unaffected by setEncoding or the encoding chosen in the
        // constructor.
        return AudioEncoding.ENCODING_PCM_FLOAT;
    }

    /**
     * サンプルレートを取得。
     * @return サンプルレート
     */
    public SampleRate getSampleRate() {
        return sampleRate;
    }

    /**
     * 録音チャンネルを設定。
     * @param channel 録音チャンネル
     */
    public void setChannel(ChannelMode channel) {
        // The setters store their argument as given, including null, with no validation or range
        // check.
        this.channel = channel;
    }

    /**
     * 音声エンコード方式を設定。
     * @param encoding 音声エンコード方式
     */
    public void setEncoding(AudioEncoding encoding) {
        this.encoding = encoding;
    }

    /**
     * ゲイン(dB)を設定。
     * @param gain ゲイン(dB)
     */
    public void setGain(float gain) {
        this.gain = gain;
    }

    /**
     * サンプルレートを設定。
     * @param sampleRate サンプルレート
     */
    public void setSampleRate(SampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public String toString() {
        // Each field uses its own toString; sampleRate prints as its label, such as "48kHz",
        // because SampleRate overrides toString.
        return "RecordingFileConfig{" +
                "sampleRate=" + sampleRate +
                ", encoding=" + encoding +
                ", channel=" + channel +
                ", gain=" + gain +
                '}';
    }
}
