package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

/**
 * 音频播放器接口
 */
public interface AudioPlayer {
    /**
     * 播放器监听器
     */
    public interface Listener {
        /**
         * 停止播放
         */
        void stop();

        /**
         * 播放进度更新
         *
         * @param writePosition   播放位置
         * @param totalFrameCount 总帧数
         */
        void onProgress(int writePosition, int totalFrameCount);
    }

    /**
     * 获取音频时间戳
     *
     * @return 音频时间戳
     */
    AudioTimestamp getTimestamp();

    /**
     * 是否未初始化
     *
     * @return 是否未初始化
     */
    boolean isUninitialized();

    /**
     * 设置播放位置更新监听器
     *
     * @param listener 播放位置更新监听器
     */
    void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener listener);

    /**
     * 写入浮点数 Write the specified float audio data to the audio hardware for playback
     * in blocking mode.
     *
     * @param audioData       an array of floats containing the audio data.
     * @param offsetInFloats  the offset, expressed as a number of floats, in audioData where the data to
     *                        write starts.
     * @param sizeInFloats    the number of floats to read from audioData.
     * @return number of floats written, negative in case of an error.
     */
     int writeFloats(float[] audioData, int offsetInFloats,
               int sizeInFloats);

    /**
     * 写入浮点数
     *
     * @param audioData       an array of floats containing the audio data.
     * @param offsetInFloats  the offset, expressed as a number of floats, in audioData where the data to
     *                        write starts.
     * @param sizeInFloats    the number of floats to read from audioData.
     * @param writeMode   one of {@link AudioTrack#WRITE_BLOCKING} or
     *                        {@link AudioTrack#WRITE_NON_BLOCKING}.
     * @return 写入的数字（负数表示错误）
     */
     int writeFloatsWithMode(float[] audioData, int offsetInFloats,
               int sizeInFloats,
               int writeMode);

    /**
     * 刷新数据 Flushes the audio data currently queued for playback.
     */
     void flush();

    /**
     * Returns the buffer capacity in frames of the audio track.
     */
    int getBufferFrames();

    /**
     * 获取播放状态
     *
     * @return 播放状态
     */
    int getPlayState();

    /**
     * 获取播放头位置
     *
     * @return 播放头位置
     */
    int getHeadPosition();

    /**
     * 释放播放器资源
     */
    void release();

    /**
     * 开始播放
     */
    void play();

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 停止播放
     */
    void stop();

    /**
     * 获取采样率
     *
     * @return 采样率
     */
    int getSampleRate();

    /**
     * 获取最后的音频时间戳
     *
     * @return 最后的音频时间戳
     */
    AudioTimestamp getLastTimestamp();

    /**
     * 写入数据 Write the specified byte array to AudioTrack for playback.
     *
     * @param data   array that holds the data to play
     * @param offset start position in data
     * @param length number of bytes to be written
     * @return correct length or error information
     */
    int write(byte[] data, int offset, int length);

    /**
     * 是否使能
     *
     * @return 是否使能
     */
    boolean isEnabled();

    /**
     * 重置播放器
     */
    void reset();

    /**
     * 设置标记位置
     *
     * @param i 标记位置
     */
    void setMarkerPosition(int i);
}
